// Stand-in: replacement of the OPC UA SDK, written from the project's calls.
package com.galbevo.ua.client;

import com.galbevo.ua.DataTypeConversionException;
import com.galbevo.ua.stack.builtintypes.ByteString;
import com.galbevo.ua.stack.builtintypes.DateTime;
import com.galbevo.ua.stack.builtintypes.ExpandedNodeId;
import com.galbevo.ua.stack.builtintypes.LocalizedText;
import com.galbevo.ua.stack.builtintypes.NodeId;
import com.galbevo.ua.stack.builtintypes.QualifiedName;
import com.galbevo.ua.stack.builtintypes.StatusCode;
import com.galbevo.ua.stack.builtintypes.UnsignedByte;
import com.galbevo.ua.stack.builtintypes.UnsignedInteger;
import com.galbevo.ua.stack.builtintypes.UnsignedLong;
import com.galbevo.ua.stack.builtintypes.UnsignedShort;
import com.galbevo.ua.stack.builtintypes.Variant;
import com.galbevo.ua.stack.builtintypes.XmlElement;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.Base64;
import java.util.UUID;

/**
 * Converts values (mostly text typed by a user, or plain Java numbers) to the Java class of an
 * OPC UA data type, e.g. "12" to UnsignedInteger for UInt32, or "1,2" split by the caller into a
 * String[] to Integer[] for Int32 arrays.
 */
public class DataTypeConverter {

    private final AddressSpace addressSpace;

    DataTypeConverter(AddressSpace addressSpace) {
        this.addressSpace = addressSpace;
    }

    /**
     * The value converted to the class (an array class converts element by element).
     */
    public Variant convert(Variant value, Class<?> targetClass) throws DataTypeConversionException {
        try {
            return new Variant(convertValue(value == null ? null : value.getValue(), targetClass));
        } catch (RuntimeException e) {
            throw new DataTypeConversionException("Cannot convert " + value + " to " + targetClass.getSimpleName()
                    + ": " + e.getMessage(), e);
        }
    }

    /**
     * The value converted to the Java class of the data type (scalar or array, as the value is).
     */
    public Variant convert(Variant value, NodeId dataTypeId) throws DataTypeConversionException {
        Class<?> target;
        try {
            target = addressSpace.getType(dataTypeId).getJavaClass();
        } catch (Exception e) {
            throw new DataTypeConversionException("Unknown data type: " + dataTypeId, e);
        }
        if (value != null && value.isArray()) {
            target = Array.newInstance(target, 0).getClass();
        }
        return convert(value, target);
    }

    /**
     * The text parsed as a value of the data type; "[a, b]" gives an array. Fails with an
     * IllegalArgumentException.
     */
    public Variant parseVariant(String text, NodeId dataTypeId) {
        Class<?> target;
        try {
            target = addressSpace.getType(dataTypeId).getJavaClass();
        } catch (Exception e) {
            throw new IllegalArgumentException("Unknown data type: " + dataTypeId, e);
        }
        if (text == null) {
            return Variant.NULL;
        }
        String trimmed = text.trim();
        if (trimmed.startsWith("[") && trimmed.endsWith("]") && target != String.class) {
            String inner = trimmed.substring(1, trimmed.length() - 1).trim();
            String[] parts = inner.isEmpty() ? new String[0] : inner.split(",");
            Object array = Array.newInstance(target, parts.length);
            for (int i = 0; i < parts.length; i++) {
                Array.set(array, i, convertValue(parts[i].trim().replaceAll("^\"|\"$", ""), target));
            }
            return new Variant(array);
        }
        return new Variant(convertValue(text, target));
    }

    static Object convertValue(Object value, Class<?> target) {
        if (value == null) {
            return null;
        }
        if (target.isArray()) {
            Class<?> component = target.getComponentType();
            if (!value.getClass().isArray()) {
                Object array = Array.newInstance(component, 1);
                Array.set(array, 0, convertValue(value, component));
                return array;
            }
            int length = Array.getLength(value);
            Object array = Array.newInstance(component, length);
            for (int i = 0; i < length; i++) {
                Array.set(array, i, convertValue(Array.get(value, i), component));
            }
            return array;
        }
        if (value.getClass().isArray()) {
            throw new IllegalArgumentException("An array cannot be converted to a scalar");
        }
        if (target.isInstance(value)) {
            return value;
        }
        if (value instanceof String) {
            return parse((String) value, target);
        }
        if (value instanceof Number) {
            return fromNumber((Number) value, target);
        }
        if (value instanceof Boolean) {
            return target == String.class ? value.toString() : fromNumber(((Boolean) value) ? 1 : 0, target);
        }
        if (target == String.class) {
            return value.toString();
        }
        throw new IllegalArgumentException(value.getClass().getSimpleName() + " is not convertible");
    }

    private static Object parse(String text, Class<?> target) {
        String s = text.trim();
        if (target == String.class || target == Object.class) {
            return text;
        } else if (target == Boolean.class) {
            if ("true".equalsIgnoreCase(s) || "1".equals(s)) {
                return Boolean.TRUE;
            } else if ("false".equalsIgnoreCase(s) || "0".equals(s)) {
                return Boolean.FALSE;
            }
            throw new IllegalArgumentException("Not a boolean: " + text);
        } else if (target == DateTime.class) {
            return DateTime.fromMillis(parseInstant(s).toEpochMilli());
        } else if (target == UUID.class) {
            return UUID.fromString(s);
        } else if (target == ByteString.class) {
            return ByteString.valueOf(Base64.getDecoder().decode(s));
        } else if (target == XmlElement.class) {
            return new XmlElement(text);
        } else if (target == NodeId.class) {
            return NodeId.parseNodeId(s);
        } else if (target == ExpandedNodeId.class) {
            return ExpandedNodeId.parseExpandedNodeId(s);
        } else if (target == StatusCode.class) {
            return StatusCode.valueOf(Long.decode(s));
        } else if (target == QualifiedName.class) {
            return QualifiedName.parseQualifiedName(s);
        } else if (target == LocalizedText.class) {
            return LocalizedText.english(text);
        }
        return fromNumber(new BigDecimal(s), target);
    }

    private static Instant parseInstant(String s) {
        try {
            return Instant.parse(s);
        } catch (DateTimeParseException e) {
            try {
                return OffsetDateTime.parse(s).toInstant();
            } catch (DateTimeParseException e2) {
                return LocalDateTime.parse(s).toInstant(ZoneOffset.UTC);
            }
        }
    }

    private static Object fromNumber(Number n, Class<?> target) {
        BigDecimal d = n instanceof BigDecimal ? (BigDecimal) n : new BigDecimal(n.toString());
        if (target == Double.class || target == Object.class) {
            return d.doubleValue();
        } else if (target == Float.class) {
            return d.floatValue();
        } else if (target == Byte.class) {
            return d.byteValueExact();
        } else if (target == Short.class) {
            return d.shortValueExact();
        } else if (target == Integer.class) {
            return d.intValueExact();
        } else if (target == Long.class) {
            return d.longValueExact();
        } else if (target == UnsignedByte.class) {
            return UnsignedByte.valueOf(d.longValueExact());
        } else if (target == UnsignedShort.class) {
            return UnsignedShort.valueOf(d.longValueExact());
        } else if (target == UnsignedInteger.class) {
            return UnsignedInteger.valueOf(d.longValueExact());
        } else if (target == UnsignedLong.class) {
            return UnsignedLong.valueOf(d.toBigIntegerExact());
        } else if (target == Boolean.class) {
            return d.signum() != 0;
        } else if (target == String.class) {
            return n.toString();
        } else if (target == StatusCode.class) {
            return StatusCode.valueOf(d.longValueExact());
        } else if (target == DateTime.class) {
            return new DateTime(d.longValueExact());
        }
        throw new IllegalArgumentException("A number cannot be converted to " + target.getSimpleName());
    }
}
