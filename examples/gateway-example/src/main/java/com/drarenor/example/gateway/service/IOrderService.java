package com.drarenor.example.gateway.service;

import com.drarenor.app.service.DWEai;
import com.drarenor.app.service.restful.DWRequestMethod;
import com.drarenor.app.service.restful.DWRestfulPath;

import java.util.Map;

public interface IOrderService {

	/**
	 * RPC: POST /restful/service/demo/IOrderService/create {"item": "pen", "quantity": 2}
	 */
	Map<String, Object> create(String item, int quantity);

	/**
	 * REST style: GET /restful/service/demo/order?id=1
	 */
	Map<String, Object> get(String id);

	/**
	 * REST style, a sub-resource: GET /restful/service/demo/order/status?id=1
	 */
	String getStatus(String id);

	/**
	 * Restful standard: GET /restful/standard/demo/orders/1?field=item
	 */
	@DWRestfulPath(value = "orders/{id}", method = DWRequestMethod.GET)
	Object findOrder(String id, String field);

	/**
	 * EAI service: POST /eai with digi-service {"name": "demo.order.summary"}
	 */
	@DWEai(service = "demo.order.summary")
	Map<String, Object> summary();

	/**
	 * EAI callback: POST /eai/callback with digi-callback-callback: demo.order.confirmed
	 */
	@DWEai(callback = "demo.order.confirmed")
	int confirmAll();
}
