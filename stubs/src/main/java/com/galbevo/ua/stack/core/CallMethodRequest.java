// Stand-in: replacement of the OPC UA SDK, written from the project's calls.
package com.galbevo.ua.stack.core;

import com.galbevo.ua.stack.builtintypes.NodeId;
import com.galbevo.ua.stack.builtintypes.Variant;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One method to call.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class CallMethodRequest implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private NodeId objectId;
    private NodeId methodId;
    private Variant[] inputArguments;
}
