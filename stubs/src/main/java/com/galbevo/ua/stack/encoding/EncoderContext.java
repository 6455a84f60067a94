// Stand-in: replacement of the OPC UA SDK, written from the project's calls.
package com.galbevo.ua.stack.encoding;

import org.eclipse.milo.opcua.stack.core.channel.EncodingLimits;
import org.eclipse.milo.opcua.stack.core.encoding.DefaultEncodingContext;
import org.eclipse.milo.opcua.stack.core.encoding.EncodingContext;
import org.eclipse.milo.opcua.stack.core.encoding.EncodingManager;
import org.eclipse.milo.opcua.stack.core.types.DataTypeManager;

/**
 * What the binary encoder and decoder need to know: the data types and the limits. The default
 * instance knows the standard types and lifts the size limits, because history payloads are
 * encoded locally and can be large.
 */
public class EncoderContext {

    private static final EncoderContext DEFAULT = new EncoderContext(new LocalEncodingContext());

    private final EncodingContext context;

    public EncoderContext(EncodingContext context) {
        this.context = context;
    }

    public static EncoderContext getDefaultInstance() {
        return DEFAULT;
    }

    public EncodingContext getEncodingContext() {
        return context;
    }

    private static final class LocalEncodingContext extends DefaultEncodingContext {
        private static final EncodingLimits LIMITS =
                new EncodingLimits(Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, 64);

        @Override
        public EncodingLimits getEncodingLimits() {
            return LIMITS;
        }

        @Override
        public DataTypeManager getDataTypeManager() {
            return DefaultEncodingContext.INSTANCE.getDataTypeManager();
        }

        @Override
        public EncodingManager getEncodingManager() {
            return DefaultEncodingContext.INSTANCE.getEncodingManager();
        }
    }
}
