package com.drarenor.app.container;

/**
 * The header of a service reached by a restful standard path.
 */
public class DWRestfulHeader extends DWHeader {

	public DWRestfulHeader(String moduleName, String serviceName, Class<?> serviceType) {
		super(moduleName, serviceName, serviceType);
	}
}
