package com.selvavel.opcua.client.gateway.datastore.kryo;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.esotericsoftware.kryo.pool.KryoFactory;
import com.esotericsoftware.kryo.pool.KryoPool;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides utility methods for serializing/Deserializing an object to/from a
 * file
 */
public class KryoContext {

	private static final Logger log = LoggerFactory.getLogger(KryoContext.class);
	/**
	 * 1024 * 100 = 102400 bytes are buffered before each flush to the file.
	 */
	private static final int DEFAULT_BUFFER_SIZE = 1024 * 100;
	/**
	 * Soft references let the GC reclaim idle Kryo instances under memory pressure. The factory
	 * then recreates them and runs the registrar again.
	 */
	private KryoPool pool;

	public KryoContext(KryoClassRegistrar registrar) {
		KryoFactory factory = new KryoFactoryImpl(registrar);
		pool = new KryoPool.Builder(factory).softReferences().build();
	}

	/**
	 * Serializes an object to file
	 * 
	 * @param file   The file to which Object needs to be serialized.
	 * @param object The object to be serialized
	 * @throws KryoException        This exception is used by Kryo to indicate that
	 *                              something went wrong during a serialization or
	 *                              deserialization.
	 * @throws FileNotFoundException
	 */
	public void serializeToFile(File file, Object object) throws FileNotFoundException {
		Output output = null;
		Kryo kryo = null;
		try {
			// The stream is opened before a Kryo is borrowed. An unopenable file throws
			// FileNotFoundException with nothing to release.
			output = new Output(new FileOutputStream(file), DEFAULT_BUFFER_SIZE);
			kryo = pool.borrow();
			log.debug("Serializing object to binary...");
			kryo.writeObject(output, object);
		} finally {
			// Closing flushes the last buffered bytes. Without it the file can be left truncated.
			if (Objects.nonNull(output)) {
				output.close();
			}
			// Released in finally, so a failed write still returns the instance to the pool.
			if (Objects.nonNull(kryo)) {
				pool.release(kryo);
			}
		}
	}

	/**
	 * Deserializes a file to an Object
	 * 
	 * @param file      The file from which Object needs to be recreated.
	 * @param classType The type of object to be deserialized
	 * @return Object The deserialized object of type Object
	 * @throws KryoException        This exception is used by Kryo to indicate that
	 *                              something went wrong during a serialization or
	 *                              deserialization.
	 * @throws FileNotFoundException
	 */

	public Object deserializeFromFile(File file, @SuppressWarnings("rawtypes") Class classType)
			throws FileNotFoundException {

		Input input = null;
		Kryo kryo = null;
		try {
			input = new Input(new FileInputStream(file));
			kryo = pool.borrow();
			log.debug("De-serializing object from binary...");
			// writeObject stores no class tag, so classType must be the type that was written.
			// Otherwise reading fails or misreads.
			return kryo.readObject(input, classType);
		} finally {
			if (Objects.nonNull(input)) {
				input.close();
			}
			if (Objects.nonNull(kryo)) {
				pool.release(kryo);
			}
		}
	}

}
