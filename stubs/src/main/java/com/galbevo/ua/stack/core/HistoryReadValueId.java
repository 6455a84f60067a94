// Stand-in: replacement of the OPC UA SDK, written from the project's calls.
package com.galbevo.ua.stack.core;

import com.galbevo.ua.stack.builtintypes.ByteString;
import com.galbevo.ua.stack.builtintypes.NodeId;
import com.galbevo.ua.stack.builtintypes.QualifiedName;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One node to read history for; a continuation point resumes an earlier read.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class HistoryReadValueId implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private NodeId nodeId;
    private String indexRange;
    private QualifiedName dataEncoding;
    private ByteString continuationPoint;
}
