package matrix.db;

/**
 * Stand-in for display settings; the stand-in keeps none.
 */
public class Visuals
{
}
