package com.selvavel.opcua.client.gateway.datastore.rocksdb;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.esotericsoftware.kryo.pool.KryoPool;

import org.objenesis.strategy.StdInstantiatorStrategy;

/**
 * Turns the values kept in RocksDB into bytes and back, with Kryo. Classes need not be registered
 * and need no no-argument constructor.
 */
public class RocksDBSerializer {

    private final KryoPool pool = new KryoPool.Builder(() -> {
        Kryo kryo = new Kryo();
        kryo.setInstantiatorStrategy(new Kryo.DefaultInstantiatorStrategy(new StdInstantiatorStrategy()));
        return kryo;
    }).softReferences().build();

    public byte[] serialize(Object value) {
        return pool.run(kryo -> {
            Output output = new Output(256, -1);
            kryo.writeObject(output, value);
            return output.toBytes();
        });
    }

    public <T> T deserialize(byte[] data, Class<T> type) {
        return pool.run(kryo -> kryo.readObject(new Input(data), type));
    }
}
