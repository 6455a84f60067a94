// Stand-in: replacement of the OPC UA SDK, written from the project's calls.
package com.galbevo.ua.stack.core;

import com.galbevo.ua.stack.builtintypes.LocalizedText;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Description of an OPC UA application.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ApplicationDescription implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private String applicationUri;
    private String productUri;
    private LocalizedText applicationName;
    private ApplicationType applicationType;
}
