// Stand-in: replacement of the OPC UA SDK, written from the project's calls.
package com.galbevo.ua.stack.core;

import com.galbevo.ua.stack.builtintypes.LocalizedText;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Attributes of a ReferenceType node.
 */
@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class ReferenceTypeAttributes extends NodeAttributes {

    private static final long serialVersionUID = 1L;

    private Boolean isAbstract;
    private Boolean symmetric;
    private LocalizedText inverseName;
}
