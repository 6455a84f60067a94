// Stand-in: replacement of the OPC UA SDK, written from the project's calls.
package com.galbevo.ua.stack.core;

import com.galbevo.ua.stack.builtintypes.StatusCode;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Result of a Write: one status per written item, in request order.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class WriteResponse implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private ResponseHeader responseHeader;
    private StatusCode[] results;
}
