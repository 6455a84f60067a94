// Stand-in: replacement of the OPC UA SDK, written from the project's calls.
package com.galbevo.ua.stack.core;

import com.galbevo.ua.stack.builtintypes.DateTime;
import com.galbevo.ua.stack.builtintypes.LocalizedText;
import com.galbevo.ua.stack.builtintypes.UnsignedInteger;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Value of Server_ServerStatus.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ServerStatusDataType implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private DateTime startTime;
    private DateTime currentTime;
    private ServerState state;
    private BuildInfo buildInfo;
    private UnsignedInteger secondsTillShutdown;
    private LocalizedText shutdownReason;
}
