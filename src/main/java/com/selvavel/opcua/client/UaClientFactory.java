/*
 * The default method builds a new UaClient for the given server URL on each call.
 */
package com.selvavel.opcua.client;

import com.galbevo.ua.client.UaClient;

public interface UaClientFactory {
	default UaClient newClient(String url) {
		return new UaClient(url);
	}
}
