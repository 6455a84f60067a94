package com.selvavel.opcua.client.gateway.datastore.kryo;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.pool.KryoFactory;

import org.objenesis.strategy.StdInstantiatorStrategy;

public class KryoFactoryImpl implements KryoFactory {

	private KryoClassRegistrar registrar;

	public KryoFactoryImpl(KryoClassRegistrar registrar) {
		this.registrar = registrar;
	}

	/**
	 * Each new instance goes through the same registrar, so all pooled instances agree on
	 * registered classes. Classes without a no-arg constructor (the OPC UA value types kept in
	 * node attributes) are created without one.
	 */
	@Override
	public Kryo create() {
		Kryo kryo = new Kryo();
		kryo.setInstantiatorStrategy(new Kryo.DefaultInstantiatorStrategy(new StdInstantiatorStrategy()));
		registrar.register(kryo);
		return kryo;
	}

}
