package matrix.db;

/**
 * Stand-in for a list of interfaces to add to a connection; the stand-in keeps none.
 */
public class BusinessInterfaceList
{
}
