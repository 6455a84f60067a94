// Stand-in: replacement of the OPC UA SDK, written from the project's calls.
package com.galbevo.ua.stack.builtintypes;

import com.galbevo.ua.stack.encoding.DecodingException;
import com.galbevo.ua.stack.encoding.EncoderContext;

import java.io.Serializable;

/**
 * OPC UA ExtensionObject: an encoded structure. Structures this SDK knows (HistoryData,
 * Argument, ModelChange structures, ...) are decoded when they arrive and are returned by
 * {@link #decode(EncoderContext)}; others keep only their type id and binary body.
 */
public final class ExtensionObject implements Serializable {

    private static final long serialVersionUID = 1L;

    private final ExpandedNodeId typeId;
    private final ByteString body;
    private final Object object;

    public ExtensionObject(ExpandedNodeId typeId, ByteString body) {
        this(typeId, body, null);
    }

    public ExtensionObject(ExpandedNodeId typeId, ByteString body, Object decoded) {
        this.typeId = typeId;
        this.body = body;
        this.object = decoded;
    }

    public ExpandedNodeId getTypeId() {
        return typeId;
    }

    public ByteString getBody() {
        return body;
    }

    public Object getObject() {
        return object;
    }

    public Object decode(EncoderContext context) throws DecodingException {
        if (object == null) {
            throw new DecodingException("Unknown structure type: " + typeId);
        }
        return object;
    }

    @Override
    public String toString() {
        return object != null ? object.toString() : "ExtensionObject(typeId=" + typeId + ", body=" + body + ")";
    }
}
