// Stand-in: replacement of the OPC UA SDK, written from the project's calls.
package com.galbevo.ua.stack.core;

/**
 * Base of the history read kinds.
 */
public abstract class HistoryReadDetails implements java.io.Serializable {

    private static final long serialVersionUID = 1L;
}
