/*
 * Registers the two alternate-management REST resource classes under the
 * /resources/v1/alternateManagement application path by returning them from the overridden
 * getServices hook of the base modeler.
 */
package com.lanvebex.alternatemanagement.rest.v1.common;

import com.lanvebex.alternatemanagement.rest.v1.services.AlternateItemWebServices;
import com.lanvebex.alternatemanagement.rest.v1.services.AlternateManagementWebServices;
import com.lanvebex.platform.restServices.ModelerBase;

import jakarta.ws.rs.ApplicationPath;

@ApplicationPath("/resources/v1/alternateManagement")
public class AlternateManagementWebServiceModeler extends ModelerBase {
		
	/**
	 * Just specify the list of services exposed by this modeler
	 */
	@Override
	public Class<?>[] getServices() {
		return new Class[] { AlternateItemWebServices.class,AlternateManagementWebServices.class };
	}
}
