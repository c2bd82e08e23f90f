/*
 * Packs a purchase's sku, token and data into a form map, one value per key, in insertion order.
 */
package com.evtevan.navigation.api.outgoing;

import org.springframework.util.LinkedMultiValueMap;

public class PurchaseMessage extends LinkedMultiValueMap<String, String> {

	public PurchaseMessage(String sku, String token, String data) {
		super();

		// Append elements we want to send
		add("sku", sku);
		add("token", token);
		add("data", data);
	}
}
