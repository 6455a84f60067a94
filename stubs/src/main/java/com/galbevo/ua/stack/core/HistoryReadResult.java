// Stand-in: replacement of the OPC UA SDK, written from the project's calls.
package com.galbevo.ua.stack.core;

import com.galbevo.ua.stack.builtintypes.ByteString;
import com.galbevo.ua.stack.builtintypes.ExtensionObject;
import com.galbevo.ua.stack.builtintypes.StatusCode;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * History of one node; a continuation point means more data is available.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class HistoryReadResult implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private StatusCode statusCode;
    private ByteString continuationPoint;
    private ExtensionObject historyData;
}
