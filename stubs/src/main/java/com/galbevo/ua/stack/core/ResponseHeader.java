// Stand-in: replacement of the OPC UA SDK, written from the project's calls.
package com.galbevo.ua.stack.core;

import com.galbevo.ua.stack.builtintypes.DateTime;
import com.galbevo.ua.stack.builtintypes.StatusCode;
import com.galbevo.ua.stack.builtintypes.UnsignedInteger;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Header of a service response.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ResponseHeader implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private DateTime timestamp;
    private UnsignedInteger requestHandle;
    private StatusCode serviceResult;
}
