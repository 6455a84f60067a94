/*
 * Converts a raw data value into a BigDecimal: infinite or NaN floating values give null, and
 * booleans map to 1 and 0.
 */
package com.selvavel.opcua.common.validation;

import java.math.BigDecimal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ValueLimitsValidator {

    private static final Logger log = LoggerFactory.getLogger(ValueLimitsValidator.class);

    public static BigDecimal readNumericValue(Object dataValue) throws NumberFormatException {
        if (dataValue instanceof BigDecimal) {
            return (BigDecimal) dataValue;
        }
        if (dataValue instanceof Double) {
            if (((Double) dataValue).isInfinite() || ((Double) dataValue).isNaN()) {
                log.debug("Skipped invalid value: {}", dataValue);
                return null;
            }
        } else if (dataValue instanceof Float) {
            if (((Float) dataValue).isInfinite() || ((Float) dataValue).isNaN()) {
                log.debug("Skipped invalid value: {}", dataValue);
                return null;
            }
        } else if (dataValue instanceof Boolean) {
            boolean boolVal = (Boolean) dataValue;
            return boolVal ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        // Everything else goes through toString, so a non-numeric value throws
        // NumberFormatException and a null dataValue throws NullPointerException.
        BigDecimal value = new BigDecimal(dataValue.toString());

        // Values outside the long range are rebuilt through double, keeping about 17 significant
        // digits, e.g. 123456789012345678901 becomes 1.2345678901234568E+20; a value too large for
        // double becomes infinity, which then throws NumberFormatException.
        if (value.compareTo(BigDecimal.valueOf(Long.MAX_VALUE)) > 0 ||
                value.compareTo(BigDecimal.valueOf(Long.MIN_VALUE)) < 0) {
            value = BigDecimal.valueOf(value.doubleValue());
        }

        return value;
    }

}
