// Stand-in: replacement of the OPC UA SDK, written from the project's calls.
package com.galbevo.ua.stack.core;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Result of a Call.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class CallResponse implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private ResponseHeader responseHeader;
    private CallMethodResult[] results;
}
