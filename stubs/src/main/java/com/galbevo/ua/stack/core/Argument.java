// Stand-in: replacement of the OPC UA SDK, written from the project's calls.
package com.galbevo.ua.stack.core;

import com.galbevo.ua.stack.builtintypes.LocalizedText;
import com.galbevo.ua.stack.builtintypes.NodeId;
import com.galbevo.ua.stack.builtintypes.UnsignedInteger;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Definition of a method argument (InputArguments / OutputArguments property).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Argument implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private NodeId dataType;
    private Integer valueRank;
    private UnsignedInteger[] arrayDimensions;
    private LocalizedText description;
}
