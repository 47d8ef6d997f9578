package matrix.db;

/**
 * Stand-in for the platform's path: an ordered list of elements owned by a connection.
 */
public class Path
{
	/**
	 * One element of a path: an object (kind 1) or a connection (kind 2); the stand-in keeps the
	 * elements in the order given.
	 */
	public static class Element
	{
		final short		kind;
		final String	type, physicalId, majorId, logicalId, updateStamp;

		public Element(int order, short kind, String type, String physicalId, String majorId, String logicalId, String updateStamp, boolean unused)
		{
			this.kind = kind;
			this.type = type;
			this.physicalId = physicalId;
			this.majorId = majorId;
			this.logicalId = logicalId;
			this.updateStamp = updateStamp;
		}
	}
}
