package com.evtevan.navigation.api.outgoing;

import i.b.a.f_2;

public class PurchaseMessage extends f_2<String, String> {

	/**
	 * All three values are passed through unchanged, with no conversion.
	 */
	public PurchaseMessage(String sku, String token, String data) {
		super();

		// Append elements we want to send
		add("sku", sku);
		add("token", token);
		add("data", data);
	}
}
