// Stand-in: replacement of the OPC UA SDK, written from the project's calls.
package com.galbevo.ua.stack.core;

import com.galbevo.ua.stack.builtintypes.UnsignedByte;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Attributes of a View node.
 */
@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class ViewAttributes extends NodeAttributes {

    private static final long serialVersionUID = 1L;

    private Boolean containsNoLoops;
    private UnsignedByte eventNotifier;
}
