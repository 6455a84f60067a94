// Stand-in: replacement of the OPC UA SDK, written from the project's calls.
package com.galbevo.ua.stack.core;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Filter of an event monitored item: the event fields to return.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class EventFilter implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private SimpleAttributeOperand[] selectClauses;
}
