/*
 * Declares the storage operations for alternate data. These cover adding alternates under a parent
 * context, reading an object's alternates or primaries, and removing, releasing or obsoleting
 * alternates by physical id. They also cover changing proposed-for, deleting all of an object's
 * alternates and cloning an alternate reference. Every state-changing operation returns an int
 * status, and add, release and obsolete also receive an IAlternateExtension.
 */
package com.lanvebex.alternatemanagement.services;

import com.lanvebex.alternatemanagement.content.datastorage.AlternateContextService;
import com.lanvebex.alternatemanagement.content.exceptions.AlternateFrameworkException;

import java.util.Hashtable;
import java.util.List;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Abstract Service to manage Alternate data along with relationship in storage.
 * 
 * 
 */
public interface IDataStorageService {
	int add(Context ctx, BusinessObject aParentContext,
			List<IAlternateItemInfo> aNextLevel_AlternateItemInfo_List, IAlternateExtension aAlternateExtension,
			BusinessObjectWithSelect aPrimaryBOWS, boolean isUniqueRevisionConstraint, Hashtable<String, Object> hParams)
			throws AlternateFrameworkException, MatrixException;

	/**
	 * The EKL completion helper calls this with isYetToUpdate false and an empty params table. It
	 * then reads each result's select data and context service.
	 */
	List<IAlternateItemInfo> getItems(Context ctx, BusinessObject aPrimaryObject, boolean isYetToUpdate,
			Hashtable<String, Object> hParams) throws AlternateFrameworkException, MatrixException;

	List<IAlternateItemInfo> getPrimaryItems(Context ctx, BusinessObject aPrimaryObject, Hashtable<String, Object> hParams)
			throws AlternateFrameworkException, MatrixException;

	/**
	 * Remove, release and obsolete address alternates by an array of physical ids rather than by
	 * business object.
	 */
	int remove(Context ctx, String[] slPhysicalIds, Hashtable<String, Object> hParams)
			throws AlternateFrameworkException, MatrixException;

	int release(Context ctx, String[] slPhysicalIds, IAlternateExtension aAlternateExtension, Hashtable<String, Object> hParams)
			throws AlternateFrameworkException, MatrixException;
	
	
	int obsolete(Context ctx, String[] slPhysicalIds, IAlternateExtension aAlternateExtension, Hashtable<String, Object> hParams)
			throws AlternateFrameworkException, MatrixException;
	

	int modifyProposeFor(Context ctx, final String sDummyItemID, final String sItemID,
			final AlternateContextService aAlternateContextService,Hashtable<String, Object> hParams) throws AlternateFrameworkException, MatrixException;
	
	int deleteAllAlternates(Context ctx, BusinessObject aPrimaryObject, Hashtable<String, Object> hParams)
			throws AlternateFrameworkException, MatrixException;

	BusinessObject cloneAlternateReference(Context ctx, BusinessObject aPrimaryObject, BusinessObject aAlternateObject,
			BusinessObjectWithSelect aRelBOWS, AlternateContextService aAlternateContextService)
			throws AlternateFrameworkException, MatrixException;
}
