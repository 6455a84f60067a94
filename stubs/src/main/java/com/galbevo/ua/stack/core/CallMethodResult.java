// Stand-in: replacement of the OPC UA SDK, written from the project's calls.
package com.galbevo.ua.stack.core;

import com.galbevo.ua.stack.builtintypes.StatusCode;
import com.galbevo.ua.stack.builtintypes.Variant;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Result of one method call.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class CallMethodResult implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private StatusCode statusCode;
    private StatusCode[] inputArgumentResults;
    private Variant[] outputArguments;
}
