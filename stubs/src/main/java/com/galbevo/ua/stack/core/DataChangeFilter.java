// Stand-in: replacement of the OPC UA SDK, written from the project's calls.
package com.galbevo.ua.stack.core;

import com.galbevo.ua.stack.builtintypes.UnsignedInteger;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Filter of a data monitored item: trigger and deadband.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DataChangeFilter implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private DataChangeTrigger trigger;
    private UnsignedInteger deadbandType;
    private Double deadbandValue;
}
