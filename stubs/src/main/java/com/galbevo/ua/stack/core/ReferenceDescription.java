// Stand-in: replacement of the OPC UA SDK, written from the project's calls.
package com.galbevo.ua.stack.core;

import com.galbevo.ua.stack.builtintypes.ExpandedNodeId;
import com.galbevo.ua.stack.builtintypes.LocalizedText;
import com.galbevo.ua.stack.builtintypes.NodeId;
import com.galbevo.ua.stack.builtintypes.QualifiedName;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One reference returned by Browse.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ReferenceDescription implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private NodeId referenceTypeId;
    private Boolean isForward;
    private ExpandedNodeId nodeId;
    private QualifiedName browseName;
    private LocalizedText displayName;
    private NodeClass nodeClass;
    private ExpandedNodeId typeDefinition;
}
