// Stand-in: replacement of the OPC UA SDK, written from the project's calls.
package com.galbevo.ua.stack.core;

import com.galbevo.ua.stack.builtintypes.LocalizedText;
import com.galbevo.ua.stack.builtintypes.UnsignedInteger;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Attributes every node has; the subclasses add those of each node class. Serialised to JSON by
 * the gateway, so the field names follow the OPC UA specification.
 */
@Data
@NoArgsConstructor
public class NodeAttributes implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private UnsignedInteger specifiedAttributes;
    private LocalizedText displayName;
    private LocalizedText description;
    private UnsignedInteger writeMask;
    private UnsignedInteger userWriteMask;
}
