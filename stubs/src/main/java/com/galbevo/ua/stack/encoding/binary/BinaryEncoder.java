// Stand-in: replacement of the OPC UA SDK, written from the project's calls.
package com.galbevo.ua.stack.encoding.binary;

import com.galbevo.ua.client.MiloTypes;
import com.galbevo.ua.stack.builtintypes.DataValue;
import com.galbevo.ua.stack.encoding.EncoderContext;
import com.galbevo.ua.stack.encoding.EncodingException;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.io.OutputStream;

import org.eclipse.milo.opcua.stack.core.encoding.binary.OpcUaBinaryEncoder;

/**
 * Writes values in standard OPC UA binary encoding to a stream (Milo's encoder does the
 * encoding). The field name is not part of the binary encoding.
 */
public class BinaryEncoder {

    private final OutputStream output;
    private EncoderContext encoderContext = EncoderContext.getDefaultInstance();

    public BinaryEncoder(OutputStream output) {
        this.output = output;
    }

    public void setEncoderContext(EncoderContext encoderContext) {
        this.encoderContext = encoderContext;
    }

    public EncoderContext getEncoderContext() {
        return encoderContext;
    }

    public OutputStream getOutput() {
        return output;
    }

    /**
     * An Int32 length (-1 for null) followed by each DataValue.
     */
    public void putDataValueArray(String fieldName, DataValue[] values) throws EncodingException {
        org.eclipse.milo.opcua.stack.core.types.builtin.DataValue[] milo = null;
        if (values != null) {
            milo = new org.eclipse.milo.opcua.stack.core.types.builtin.DataValue[values.length];
            for (int i = 0; i < values.length; i++) {
                milo[i] = MiloTypes.toMilo(values[i]);
            }
        }
        ByteBuf buffer = Unpooled.buffer();
        try {
            OpcUaBinaryEncoder encoder = new OpcUaBinaryEncoder(encoderContext.getEncodingContext()).setBuffer(buffer);
            if (milo == null) {
                encoder.encodeInt32(-1);
            } else {
                encoder.encodeArray(milo, encoder::encodeDataValue);
            }
            byte[] bytes = new byte[buffer.readableBytes()];
            buffer.readBytes(bytes);
            output.write(bytes);
        } catch (IOException | RuntimeException e) {
            throw new EncodingException("Unable to encode " + fieldName + ": " + e.getMessage(), e);
        } finally {
            buffer.release();
        }
    }
}
