/*
 * Keeps orders in memory and serves the RPC, REST-style, restful standard and EAI calls that
 * IOrderService publishes. create takes ids from an AtomicLong and stores each order map in a
 * ConcurrentHashMap. get parses the id and looks the order up, and getStatus and findOrder build
 * on get. summary counts the stored orders, and confirmAll rewrites the status of every one of
 * them.
 */
package com.drarenor.example.gateway.service;

import com.drarenor.app.container.exceptions.DWException;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class OrderService implements IOrderService {

	private final Map<Long, Map<String, Object>> orders = new ConcurrentHashMap<>();
	private final AtomicLong lastId = new AtomicLong();

	@Override
	public Map<String, Object> create(String item, int quantity) {
		// The DWException reaches the caller as a Business error with status 400, so quantity 0 is
		// refused there.
		if (item == null || quantity <= 0) {
			throw new DWException("an order needs an item and a positive quantity");
		}
		Map<String, Object> order = new HashMap<>();
		order.put("id", lastId.incrementAndGet());
		order.put("item", item);
		order.put("quantity", quantity);
		order.put("status", "created");
		// The id is read back as the Long that incrementAndGet boxed; the first order gets id 1.
		orders.put((Long) order.get("id"), order);
		return order;
	}

	/**
	 * An id that is no number is not caught: it fails as an unexpected error.
	 */
	@Override
	public Map<String, Object> get(String id) {
		Map<String, Object> order = orders.get(Long.parseLong(id));
		if (order == null) {
			throw new DWException("no order " + id);
		}
		return order;
	}

	@Override
	public String getStatus(String id) {
		return (String) get(id).get("status");
	}

	@Override
	public Object findOrder(String id, String field) {
		return field == null ? get(id) : get(id).get(field);
	}

	@Override
	public Map<String, Object> summary() {
		Map<String, Object> summary = new HashMap<>();
		summary.put("orders", orders.size());
		summary.put("confirmed", orders.values().stream().filter(order -> "confirmed".equals(order.get("status"))).count());
		return summary;
	}

	@Override
	public int confirmAll() {
		orders.values().forEach(order -> order.put("status", "confirmed"));
		return orders.size();
	}
}
