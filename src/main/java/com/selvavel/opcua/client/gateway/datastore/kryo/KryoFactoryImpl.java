package com.selvavel.opcua.client.gateway.datastore.kryo;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.pool.KryoFactory;

public class KryoFactoryImpl implements KryoFactory {

	private KryoClassRegistrar registrar;

	public KryoFactoryImpl(KryoClassRegistrar registrar) {
		this.registrar = registrar;
	}

	/**
	 * Each new instance goes through the same registrar, so all pooled instances agree on
	 * registered classes.
	 */
	@Override
	public Kryo create() {
		Kryo kryo = new Kryo();
		registrar.register(kryo);
		return kryo;
	}

}
