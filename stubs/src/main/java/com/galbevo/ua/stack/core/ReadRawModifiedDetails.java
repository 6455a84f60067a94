// Stand-in: replacement of the OPC UA SDK, written from the project's calls.
package com.galbevo.ua.stack.core;

import com.galbevo.ua.stack.builtintypes.DateTime;
import com.galbevo.ua.stack.builtintypes.UnsignedInteger;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Raw (or modified) history read between two times, at most numValuesPerNode values per call.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class ReadRawModifiedDetails extends HistoryReadDetails implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private Boolean isReadModified;
    private DateTime startTime;
    private DateTime endTime;
    private UnsignedInteger numValuesPerNode;
    private Boolean returnBounds;
}
