/*
 * Puts the session token and client details (a fixed app version, the platform, the Android SDK
 * level and the device maker and model) into the headers of each outgoing request. It then hands
 * the request on unchanged to the rest of the execution chain.
 */
package com.evtevan.navigation.api;

import android.os.Build;

import com.evtevan.navigation.preferences.UserPreferences;

import java.io.IOException;

import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;

/**
 * Adds the authentication token and client details to every request.
 */
class AuthHeaderInterceptor implements ClientHttpRequestInterceptor {

	/**
	 * Not set here. It must be assigned before the first request, as ContextAuthInterceptor does
	 * in its constructor, or reading the token fails with a NullPointerException.
	 */
	UserPreferences sessionStore;

	@Override
	public ClientHttpResponse intercept(HttpRequest request, byte[] body, ClientHttpRequestExecution execution)
			throws IOException {
		request.getHeaders().set("X-MRA-Authentication", sessionStore.getToken().get());
		request.getHeaders().set("version", "1.6.10");
		request.getHeaders().set("platform", "android");
		request.getHeaders().set("platformversion", "" + Build.VERSION.SDK_INT);
		// Manufacturer and model joined by one space, so a device reports one header value such as
		// maker name followed by model name.
		String device = Build.MANUFACTURER + " " + Build.MODEL;
        request.getHeaders().set("device", device);
        request.getHeaders().set("Accepts", "application/json");
		return execution.execute(request, body);
	}

}
