// Stand-in: replacement of the OPC UA SDK, written from the project's calls.
package com.galbevo.ua.stack.core;

import com.galbevo.ua.stack.builtintypes.DataValue;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Raw history values of one node.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class HistoryData implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private DataValue[] dataValues;
}
