package com.drarenor.app.container;

/**
 * Names a registered service: its module, its service name (the simple name of its interface)
 * and the interface itself.
 */
public class DWHeader {

	private final String moduleName;
	private final String serviceName;
	private final Class<?> serviceType;

	public DWHeader(String moduleName, String serviceName, Class<?> serviceType) {
		this.moduleName = moduleName;
		this.serviceName = serviceName;
		this.serviceType = serviceType;
	}

	public String getModuleName() {
		return moduleName;
	}

	public String getServiceName() {
		return serviceName;
	}

	public Class<?> getServiceType() {
		return serviceType;
	}
}
