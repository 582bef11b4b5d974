/*
 * Thrown when no registered service matches the module and service name a request gives; the
 * message names both.
 */
package com.drarenor.app.container.exceptions;

public class DWHeaderNotFoundException extends DWException {
	private static final long serialVersionUID = 1L;

	public DWHeaderNotFoundException(String moduleName, String serviceName) {
		super(createMessage(moduleName, serviceName));
	}

	private static String createMessage(String moduleName, String serviceName) {
		StringBuilder sb = new StringBuilder();
		// For module "sales" and service "IOrder" the message is the fixed title followed by ":{
		// module: sales, service: IOrder, }"; a null name prints as "null".
		sb.append("Service找不到:{ ");
		sb.append(String.format("module: %s, service: %s,", moduleName, serviceName));
		sb.append(" }");

		String message = sb.toString();
		return message;
	}
}
