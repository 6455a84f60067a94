// Stand-in: replacement of the OPC UA SDK, written from the project's calls.
package com.galbevo.ua.stack.encoding.binary;

import com.galbevo.ua.client.MiloTypes;
import com.galbevo.ua.stack.builtintypes.DataValue;
import com.galbevo.ua.stack.encoding.DecodingException;
import com.galbevo.ua.stack.encoding.EncoderContext;

import io.netty.buffer.Unpooled;

import org.eclipse.milo.opcua.stack.core.encoding.binary.OpcUaBinaryDecoder;

/**
 * Reads values in standard OPC UA binary encoding (Milo's decoder does the decoding).
 */
public class BinaryDecoder {

    private final byte[] input;
    private EncoderContext encoderContext = EncoderContext.getDefaultInstance();

    public BinaryDecoder(byte[] input) {
        this.input = input;
    }

    public void setEncoderContext(EncoderContext encoderContext) {
        this.encoderContext = encoderContext;
    }

    /**
     * The DataValue array written by {@link BinaryEncoder#putDataValueArray}; null for a null
     * array.
     */
    public DataValue[] getDataValueArray(String fieldName) throws DecodingException {
        try {
            OpcUaBinaryDecoder decoder = new OpcUaBinaryDecoder(encoderContext.getEncodingContext())
                    .setBuffer(Unpooled.wrappedBuffer(input));
            org.eclipse.milo.opcua.stack.core.types.builtin.DataValue[] milo =
                    decoder.decodeArray(decoder::decodeDataValue, org.eclipse.milo.opcua.stack.core.types.builtin.DataValue.class);
            return milo == null ? null : MiloTypes.fromMilo(milo, encoderContext.getEncodingContext());
        } catch (RuntimeException e) {
            throw new DecodingException("Unable to decode " + fieldName + ": " + e.getMessage(), e);
        }
    }
}
