/*
 * Callback that registers classes on each Kryo instance the factory creates.
 */
package com.selvavel.opcua.client.gateway.datastore.kryo;

import com.esotericsoftware.kryo.Kryo;

public interface KryoClassRegistrar {

	void register(Kryo kryo);

}
