// Stand-in: replacement of the OPC UA SDK, written from the project's calls.
package com.galbevo.ua.stack.core;

import com.galbevo.ua.stack.builtintypes.NodeId;
import com.galbevo.ua.stack.builtintypes.QualifiedName;
import com.galbevo.ua.stack.builtintypes.UnsignedInteger;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Select clause of an event filter: an attribute reached by a browse path from an event type.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SimpleAttributeOperand implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private NodeId typeDefinitionId;
    private QualifiedName[] browsePath;
    private UnsignedInteger attributeId;
    private String indexRange;
}
