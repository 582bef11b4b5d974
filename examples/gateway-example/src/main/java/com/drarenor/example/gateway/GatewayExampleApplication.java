/*
 * Boots a Spring application that hosts the gateway, then fills the container registry with the
 * example services. Spring calls the autowired registerServices method while it builds the
 * context, passing the imported DWContainerContext and TokenService beans. Each register call
 * files an implementation under a module name and its interface, which is how paths such as
 * /restful/service/demo/IOrderService/create reach it.
 */
package com.drarenor.example.gateway;

import com.drarenor.app.container.DWContainerContext;
import com.drarenor.example.gateway.service.FileService;
import com.drarenor.example.gateway.service.IFileService;
import com.drarenor.example.gateway.service.ILogService;
import com.drarenor.example.gateway.service.IOrderService;
import com.drarenor.example.gateway.service.IUserService;
import com.drarenor.example.gateway.service.LogService;
import com.drarenor.example.gateway.service.OrderService;
import com.drarenor.example.gateway.service.UserService;
import com.drarenor.gateway.controller.DWServiceController;
import com.drarenor.gateway.filter.FilterConfiguration;
import com.drarenor.gateway.token.TokenService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Import;

/**
 * An example host of the gateway. Its scan stays in this package: the gateway's parts are
 * imported, so the exception handler is defined once, by FilterConfiguration. The profiles in
 * application.properties choose the filter chains.
 */
@SpringBootApplication
@Import({FilterConfiguration.class, DWContainerContext.class, TokenService.class, DWServiceController.class})
public class GatewayExampleApplication {

	public static void main(String[] args) {
		SpringApplication.run(GatewayExampleApplication.class, args);
	}

	// Runs as bean setup, so every service is registered before the embedded server takes
	// requests. The three demo services sit under module "demo" and the log service under "DWSys",
	// matching the module segment of their request paths.
	@Autowired
	void registerServices(DWContainerContext containerContext, TokenService tokenService) {
		containerContext.register("demo", IOrderService.class, new OrderService());
		containerContext.register("demo", IFileService.class, new FileService());
		// UserService receives the TokenService bean, so its login can sign the token that later
		// calls present.
		containerContext.register("demo", IUserService.class, new UserService(tokenService));
		containerContext.register("DWSys", ILogService.class, new LogService());
	}
}
