// Stand-in: replacement of the OPC UA SDK, written from the project's calls.
package com.galbevo.ua;

/**
 * A value could not be converted to the requested data type.
 */
public class DataTypeConversionException extends UaException {

    private static final long serialVersionUID = 1L;

    public DataTypeConversionException(String message) {
        super(message);
    }

    public DataTypeConversionException(String message, Throwable cause) {
        super(message, cause);
    }
}
