// Stand-in: replacement of the OPC UA SDK, written from the project's calls.
package com.galbevo.ua.stack.core;

import com.galbevo.ua.stack.builtintypes.DateTime;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Build information of a server (part of ServerStatus).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class BuildInfo implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private String productUri;
    private String manufacturerName;
    private String productName;
    private String softwareVersion;
    private String buildNumber;
    private DateTime buildDate;
}
