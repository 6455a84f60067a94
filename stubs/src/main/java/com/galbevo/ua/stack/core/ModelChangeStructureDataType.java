// Stand-in: replacement of the OPC UA SDK, written from the project's calls.
package com.galbevo.ua.stack.core;

import com.galbevo.ua.stack.builtintypes.NodeId;
import com.galbevo.ua.stack.builtintypes.UnsignedByte;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One change of a GeneralModelChangeEvent.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ModelChangeStructureDataType implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private NodeId affected;
    private NodeId affectedType;
    private UnsignedByte verb;
}
