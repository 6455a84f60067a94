// Stand-in: replacement of the OPC UA SDK, written from the project's calls.
package com.galbevo.ua.stack.core;

import com.galbevo.ua.stack.builtintypes.NodeId;
import com.galbevo.ua.stack.builtintypes.QualifiedName;
import com.galbevo.ua.stack.builtintypes.UnsignedInteger;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One attribute to read.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ReadValueId implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private NodeId nodeId;
    private UnsignedInteger attributeId;
    private String indexRange;
    private QualifiedName dataEncoding;
}
