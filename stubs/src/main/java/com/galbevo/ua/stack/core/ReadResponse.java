// Stand-in: replacement of the OPC UA SDK, written from the project's calls.
package com.galbevo.ua.stack.core;

import com.galbevo.ua.stack.builtintypes.DataValue;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Result of a Read: one DataValue per item, in request order.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ReadResponse implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private ResponseHeader responseHeader;
    private DataValue[] results;
}
