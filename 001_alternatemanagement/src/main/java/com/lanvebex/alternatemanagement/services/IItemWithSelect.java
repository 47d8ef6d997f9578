package com.lanvebex.alternatemanagement.services;

/**
 * Interface to convey Physical object information on BusinessObjectWithSelect.
 * 
 * 
 */
public interface IItemWithSelect {
	String getType();

	/**
	 * Compared with equals against caller id lists, so the format must match those lists exactly.
	 */
	String getPhysicalId();

	String getLogicalId();

	String getMajorId();

	String getUpdateStamp();

	boolean isInstance();

}
