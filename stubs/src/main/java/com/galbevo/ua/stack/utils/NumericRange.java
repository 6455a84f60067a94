// Stand-in: replacement of the OPC UA SDK, written from the project's calls.
package com.galbevo.ua.stack.utils;

import com.galbevo.ua.stack.builtintypes.StatusCode;
import com.galbevo.ua.stack.builtintypes.UnsignedInteger;
import com.galbevo.ua.stack.common.ServiceResultException;

import java.io.Serializable;
import java.util.Objects;

/**
 * An OPC UA index range such as "2", "1:3" or "0:1,2:4" (one part per array dimension).
 */
public class NumericRange implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final StatusCode BAD_INDEX_RANGE_INVALID = new StatusCode(UnsignedInteger.valueOf(0x80360000L));

    private final String text;

    private NumericRange(String text) {
        this.text = text;
    }

    /**
     * Checks the syntax: each dimension is a number or "low:high" with low &lt; high.
     */
    public static NumericRange parse(String text) throws ServiceResultException {
        if (text == null || text.isEmpty()) {
            throw new ServiceResultException(BAD_INDEX_RANGE_INVALID, "Empty index range");
        }
        for (String dimension : text.split(",", -1)) {
            String[] bounds = dimension.split(":", -1);
            try {
                if (bounds.length == 1) {
                    checkIndex(bounds[0]);
                } else if (bounds.length == 2 && checkIndex(bounds[0]) < checkIndex(bounds[1])) {
                    continue;
                } else {
                    throw new ServiceResultException(BAD_INDEX_RANGE_INVALID, "Invalid index range: " + text);
                }
            } catch (NumberFormatException e) {
                throw new ServiceResultException(BAD_INDEX_RANGE_INVALID, "Invalid index range: " + text);
            }
        }
        return new NumericRange(text);
    }

    private static long checkIndex(String index) {
        if (index.isEmpty() || !index.chars().allMatch(Character::isDigit)) {
            throw new NumberFormatException(index);
        }
        return Long.parseLong(index);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NumericRange && Objects.equals(text, ((NumericRange) o).text);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(text);
    }

    /**
     * The range text, as sent to the server.
     */
    @Override
    public String toString() {
        return text;
    }
}
