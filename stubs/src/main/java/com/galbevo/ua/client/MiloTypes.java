// Stand-in: replacement of the OPC UA SDK, written from the project's calls.
package com.galbevo.ua.client;

import com.galbevo.ua.ServiceException;
import com.galbevo.ua.stack.builtintypes.ByteString;
import com.galbevo.ua.stack.builtintypes.DataValue;
import com.galbevo.ua.stack.builtintypes.DateTime;
import com.galbevo.ua.stack.builtintypes.ExpandedNodeId;
import com.galbevo.ua.stack.builtintypes.ExtensionObject;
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
import com.galbevo.ua.stack.core.Argument;
import com.galbevo.ua.stack.core.BuildInfo;
import com.galbevo.ua.stack.core.HistoryData;
import com.galbevo.ua.stack.core.ModelChangeStructureDataType;
import com.galbevo.ua.stack.core.NodeClass;
import com.galbevo.ua.stack.core.ReferenceDescription;
import com.galbevo.ua.stack.core.ResponseHeader;
import com.galbevo.ua.stack.core.SemanticChangeStructureDataType;
import com.galbevo.ua.stack.core.ServerState;
import com.galbevo.ua.stack.core.ServerStatusDataType;
import com.galbevo.ua.stack.core.SimpleAttributeOperand;
import com.galbevo.ua.stack.core.TimestampsToReturn;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.eclipse.milo.opcua.stack.core.UaException;
import org.eclipse.milo.opcua.stack.core.encoding.EncodingContext;
import org.eclipse.milo.opcua.stack.core.types.UaStructuredType;
import org.eclipse.milo.opcua.stack.core.types.builtin.Matrix;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UByte;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UInteger;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.ULong;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UShort;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Conversion between this SDK's value types and Milo's, used only where the SDK hands work to
 * Milo and takes results back. Values Milo decodes from the wire (structures in
 * ExtensionObjects included) come back as this SDK's plain types.
 */
public final class MiloTypes {

    private static final Logger log = LoggerFactory.getLogger(MiloTypes.class);

    /** Element classes of arrays, Milo to this SDK, for arrays that come back empty. */
    private static final Map<Class<?>, Class<?>> FROM_MILO_CLASS = new HashMap<>();
    /** Element classes of arrays, this SDK to Milo. */
    private static final Map<Class<?>, Class<?>> TO_MILO_CLASS = new HashMap<>();

    static {
        pair(UnsignedByte.class, UByte.class);
        pair(UnsignedShort.class, UShort.class);
        pair(UnsignedInteger.class, UInteger.class);
        pair(UnsignedLong.class, ULong.class);
        pair(NodeId.class, org.eclipse.milo.opcua.stack.core.types.builtin.NodeId.class);
        pair(ExpandedNodeId.class, org.eclipse.milo.opcua.stack.core.types.builtin.ExpandedNodeId.class);
        pair(QualifiedName.class, org.eclipse.milo.opcua.stack.core.types.builtin.QualifiedName.class);
        pair(LocalizedText.class, org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText.class);
        pair(DateTime.class, org.eclipse.milo.opcua.stack.core.types.builtin.DateTime.class);
        pair(ByteString.class, org.eclipse.milo.opcua.stack.core.types.builtin.ByteString.class);
        pair(XmlElement.class, org.eclipse.milo.opcua.stack.core.types.builtin.XmlElement.class);
        pair(StatusCode.class, org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode.class);
        pair(Variant.class, org.eclipse.milo.opcua.stack.core.types.builtin.Variant.class);
        pair(DataValue.class, org.eclipse.milo.opcua.stack.core.types.builtin.DataValue.class);
        pair(ExtensionObject.class, org.eclipse.milo.opcua.stack.core.types.builtin.ExtensionObject.class);
    }

    private static void pair(Class<?> ours, Class<?> milo) {
        FROM_MILO_CLASS.put(milo, ours);
        TO_MILO_CLASS.put(ours, milo);
    }

    private MiloTypes() {
    }

    // ---- this SDK -> Milo ----

    public static org.eclipse.milo.opcua.stack.core.types.builtin.NodeId toMilo(NodeId id) {
        if (id == null) {
            return null;
        }
        int ns = id.getNamespaceIndex();
        Object v = id.getValue();
        if (v instanceof UnsignedInteger) {
            return new org.eclipse.milo.opcua.stack.core.types.builtin.NodeId(ns, org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UInteger.valueOf(((UnsignedInteger) v).longValue()));
        } else if (v instanceof String) {
            return new org.eclipse.milo.opcua.stack.core.types.builtin.NodeId(ns, (String) v);
        } else if (v instanceof UUID) {
            return new org.eclipse.milo.opcua.stack.core.types.builtin.NodeId(ns, (UUID) v);
        }
        return new org.eclipse.milo.opcua.stack.core.types.builtin.NodeId(ns, toMilo((ByteString) v));
    }

    public static org.eclipse.milo.opcua.stack.core.types.builtin.ExpandedNodeId toMilo(ExpandedNodeId id) {
        if (id == null) {
            return null;
        }
        Object v = id.getValue();
        Object identifier = v instanceof UnsignedInteger ? org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UInteger.valueOf(((UnsignedInteger) v).longValue())
                : v instanceof ByteString ? toMilo((ByteString) v) : v;
        return new org.eclipse.milo.opcua.stack.core.types.builtin.ExpandedNodeId(org.eclipse.milo.opcua.stack.core.types.builtin.ExpandedNodeId.ServerReference.of(id.getServerIndex().longValue()),
                id.hasNamespaceUri() ? org.eclipse.milo.opcua.stack.core.types.builtin.ExpandedNodeId.NamespaceReference.of(id.getNamespaceUri())
                        : org.eclipse.milo.opcua.stack.core.types.builtin.ExpandedNodeId.NamespaceReference.of(id.getNamespaceIndex()),
                identifier);
    }

    public static org.eclipse.milo.opcua.stack.core.types.builtin.QualifiedName toMilo(QualifiedName qn) {
        return qn == null ? null : new org.eclipse.milo.opcua.stack.core.types.builtin.QualifiedName(qn.getNamespaceIndex(), qn.getName());
    }

    public static org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText toMilo(LocalizedText lt) {
        return lt == null ? null : new org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText(lt.getLocale(), lt.getText());
    }

    public static org.eclipse.milo.opcua.stack.core.types.builtin.DateTime toMilo(DateTime dt) {
        return dt == null ? null : new org.eclipse.milo.opcua.stack.core.types.builtin.DateTime(dt.getValue());
    }

    public static org.eclipse.milo.opcua.stack.core.types.builtin.ByteString toMilo(ByteString bs) {
        return bs == null ? null : new org.eclipse.milo.opcua.stack.core.types.builtin.ByteString(bs.getValue());
    }

    public static org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode toMilo(StatusCode sc) {
        return sc == null ? null : new org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode(sc.getValue().longValue());
    }

    public static org.eclipse.milo.opcua.stack.core.types.builtin.Variant toMilo(Variant v) {
        return v == null ? org.eclipse.milo.opcua.stack.core.types.builtin.Variant.NULL_VALUE : new org.eclipse.milo.opcua.stack.core.types.builtin.Variant(toMiloValue(v.getValue()));
    }

    public static org.eclipse.milo.opcua.stack.core.types.builtin.DataValue toMilo(DataValue dv) {
        if (dv == null) {
            return null;
        }
        return new org.eclipse.milo.opcua.stack.core.types.builtin.DataValue(toMilo(dv.getValue()),
                dv.getStatusCode() == null ? org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode.GOOD : toMilo(dv.getStatusCode()),
                toMilo(dv.getSourceTimestamp()),
                dv.getSourcePicoseconds() == null ? null : org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UShort.valueOf(dv.getSourcePicoseconds().intValue()),
                toMilo(dv.getServerTimestamp()),
                dv.getServerPicoseconds() == null ? null : org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UShort.valueOf(dv.getServerPicoseconds().intValue()));
    }

    public static UInteger toMilo(UnsignedInteger u) {
        return u == null ? null : org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UInteger.valueOf(u.longValue());
    }

    public static org.eclipse.milo.opcua.stack.core.types.enumerated.TimestampsToReturn toMilo(TimestampsToReturn ttr) {
        return org.eclipse.milo.opcua.stack.core.types.enumerated.TimestampsToReturn.from(ttr == null ? TimestampsToReturn.Both.getValue() : ttr.getValue());
    }

    public static org.eclipse.milo.opcua.stack.core.types.structured.SimpleAttributeOperand toMilo(SimpleAttributeOperand op) {
        QualifiedName[] path = op.getBrowsePath();
        org.eclipse.milo.opcua.stack.core.types.builtin.QualifiedName[] miloPath = new org.eclipse.milo.opcua.stack.core.types.builtin.QualifiedName[path == null ? 0 : path.length];
        for (int i = 0; i < miloPath.length; i++) {
            miloPath[i] = toMilo(path[i]);
        }
        return new org.eclipse.milo.opcua.stack.core.types.structured.SimpleAttributeOperand(toMilo(op.getTypeDefinitionId()), miloPath,
                toMilo(op.getAttributeId()), op.getIndexRange());
    }

    /**
     * A value of this SDK's types as Milo's: scalars one by one, arrays element by element, and
     * nested arrays as a Milo Matrix.
     */
    public static Object toMiloValue(Object value) {
        if (value == null) {
            return null;
        }
        Class<?> c = value.getClass();
        if (c.isArray()) {
            if (c.getComponentType().isPrimitive()) {
                return value;
            }
            if (c.getComponentType().isArray()) {
                return new Matrix(toMiloArray(value));
            }
            return toMiloArray(value);
        }
        if (value instanceof UnsignedByte) {
            return org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UByte.valueOf(((UnsignedByte) value).intValue());
        } else if (value instanceof UnsignedShort) {
            return org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UShort.valueOf(((UnsignedShort) value).intValue());
        } else if (value instanceof UnsignedInteger) {
            return org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UInteger.valueOf(((UnsignedInteger) value).longValue());
        } else if (value instanceof UnsignedLong) {
            return org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.ULong.valueOf(((UnsignedLong) value).bigIntegerValue());
        } else if (value instanceof NodeId) {
            return toMilo((NodeId) value);
        } else if (value instanceof ExpandedNodeId) {
            return toMilo((ExpandedNodeId) value);
        } else if (value instanceof QualifiedName) {
            return toMilo((QualifiedName) value);
        } else if (value instanceof LocalizedText) {
            return toMilo((LocalizedText) value);
        } else if (value instanceof DateTime) {
            return toMilo((DateTime) value);
        } else if (value instanceof ByteString) {
            return toMilo((ByteString) value);
        } else if (value instanceof XmlElement) {
            return new org.eclipse.milo.opcua.stack.core.types.builtin.XmlElement(((XmlElement) value).getValue());
        } else if (value instanceof StatusCode) {
            return toMilo((StatusCode) value);
        } else if (value instanceof Variant) {
            return toMilo((Variant) value);
        } else if (value instanceof DataValue) {
            return toMilo((DataValue) value);
        } else if (value instanceof ExtensionObject) {
            ExtensionObject xo = (ExtensionObject) value;
            ExpandedNodeId typeId = xo.getTypeId();
            return org.eclipse.milo.opcua.stack.core.types.builtin.ExtensionObject.of(toMilo(xo.getBody()),
                    toMilo(NodeId.get(typeId.getIdType(), typeId.getNamespaceIndex(), typeId.getValue())));
        } else if (value instanceof BigDecimal) {
            return ((BigDecimal) value).doubleValue();
        } else if (value instanceof BigInteger) {
            return ((BigInteger) value).longValue();
        }
        return value;
    }

    private static Object toMiloArray(Object array) {
        int length = Array.getLength(array);
        Class<?> component = array.getClass().getComponentType();
        Class<?> target;
        if (component.isArray()) {
            target = Object.class;
            Object[] converted = new Object[length];
            for (int i = 0; i < length; i++) {
                converted[i] = toMiloArray(Array.get(array, i));
            }
            return commonArray(converted, target);
        }
        target = TO_MILO_CLASS.getOrDefault(component, component);
        if (target == BigDecimal.class) {
            target = Double.class;
        }
        Object result = Array.newInstance(target, length);
        for (int i = 0; i < length; i++) {
            Array.set(result, i, toMiloValue(Array.get(array, i)));
        }
        return result;
    }

    // ---- Milo -> this SDK ----

    public static NodeId fromMilo(org.eclipse.milo.opcua.stack.core.types.builtin.NodeId id) {
        if (id == null) {
            return null;
        }
        int ns = id.getNamespaceIndex().intValue();
        Object v = id.getIdentifier();
        if (v instanceof UInteger) {
            return new NodeId(ns, UnsignedInteger.valueOf(((UInteger) v).longValue()));
        } else if (v instanceof String) {
            return new NodeId(ns, (String) v);
        } else if (v instanceof UUID) {
            return new NodeId(ns, (UUID) v);
        }
        return new NodeId(ns, fromMilo((org.eclipse.milo.opcua.stack.core.types.builtin.ByteString) v));
    }

    public static ExpandedNodeId fromMilo(org.eclipse.milo.opcua.stack.core.types.builtin.ExpandedNodeId id) {
        if (id == null) {
            return null;
        }
        Object v = id.getIdentifier();
        Object identifier = v instanceof UInteger ? UnsignedInteger.valueOf(((UInteger) v).longValue())
                : v instanceof org.eclipse.milo.opcua.stack.core.types.builtin.ByteString ? fromMilo((org.eclipse.milo.opcua.stack.core.types.builtin.ByteString) v) : v;
        UnsignedInteger server = UnsignedInteger.valueOf(id.getServerIndex().longValue());
        if (id.isAbsolute()) {
            return new ExpandedNodeId(server, id.getNamespaceUri(), identifier);
        }
        return new ExpandedNodeId(server, id.getNamespaceIndex().intValue(), identifier);
    }

    public static QualifiedName fromMilo(org.eclipse.milo.opcua.stack.core.types.builtin.QualifiedName qn) {
        return qn == null ? null : new QualifiedName(qn.getNamespaceIndex().intValue(), qn.getName());
    }

    public static LocalizedText fromMilo(org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText lt) {
        return lt == null ? null : new LocalizedText(lt.getText(), lt.getLocale());
    }

    public static DateTime fromMilo(org.eclipse.milo.opcua.stack.core.types.builtin.DateTime dt) {
        return dt == null ? null : new DateTime(dt.getUtcTime());
    }

    public static ByteString fromMilo(org.eclipse.milo.opcua.stack.core.types.builtin.ByteString bs) {
        return bs == null || bs.isNull() ? null : new ByteString(bs.bytes());
    }

    public static StatusCode fromMilo(org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode sc) {
        return sc == null ? null : StatusCode.valueOf(sc.getValue());
    }

    public static UnsignedInteger fromMilo(UInteger u) {
        return u == null ? null : UnsignedInteger.valueOf(u.longValue());
    }

    public static Variant fromMilo(org.eclipse.milo.opcua.stack.core.types.builtin.Variant v, EncodingContext context) {
        return v == null ? Variant.NULL : new Variant(fromMiloValue(v.getValue(), context));
    }

    public static DataValue fromMilo(org.eclipse.milo.opcua.stack.core.types.builtin.DataValue dv, EncodingContext context) {
        if (dv == null) {
            return null;
        }
        return new DataValue(fromMilo(dv.getValue(), context),
                dv.getStatusCode() == null ? StatusCode.GOOD : fromMilo(dv.getStatusCode()),
                fromMilo(dv.getSourceTime()),
                dv.getSourcePicoseconds() == null ? null : UnsignedShort.valueOf(dv.getSourcePicoseconds().intValue()),
                fromMilo(dv.getServerTime()),
                dv.getServerPicoseconds() == null ? null : UnsignedShort.valueOf(dv.getServerPicoseconds().intValue()));
    }

    public static DataValue[] fromMilo(org.eclipse.milo.opcua.stack.core.types.builtin.DataValue[] values, EncodingContext context) {
        DataValue[] result = new DataValue[values == null ? 0 : values.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = fromMilo(values[i], context);
        }
        return result;
    }

    public static Variant[] fromMilo(org.eclipse.milo.opcua.stack.core.types.builtin.Variant[] values, EncodingContext context) {
        Variant[] result = new Variant[values == null ? 0 : values.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = fromMilo(values[i], context);
        }
        return result;
    }

    public static ResponseHeader fromMilo(org.eclipse.milo.opcua.stack.core.types.structured.ResponseHeader h) {
        return h == null ? null : new ResponseHeader(fromMilo(h.getTimestamp()), fromMilo(h.getRequestHandle()),
                fromMilo(h.getServiceResult()));
    }

    public static ReferenceDescription fromMilo(org.eclipse.milo.opcua.stack.core.types.structured.ReferenceDescription r) {
        return new ReferenceDescription(fromMilo(r.getReferenceTypeId()), r.getIsForward(), fromMilo(r.getNodeId()),
                fromMilo(r.getBrowseName()), fromMilo(r.getDisplayName()), fromMilo(r.getNodeClass()),
                fromMilo(r.getTypeDefinition()));
    }

    public static NodeClass fromMilo(org.eclipse.milo.opcua.stack.core.types.enumerated.NodeClass nodeClass) {
        return nodeClass == null ? null : NodeClass.valueOf(nodeClass.getValue());
    }

    /**
     * A value Milo decoded as this SDK's types: unsigned numbers, builtin types, arrays (with
     * their element class), matrices as nested arrays, and the known structures in
     * ExtensionObjects.
     */
    public static Object fromMiloValue(Object value, EncodingContext context) {
        if (value == null) {
            return null;
        }
        Class<?> c = value.getClass();
        if (c.isArray()) {
            if (c.getComponentType().isPrimitive()) {
                return boxed(value);
            }
            int length = Array.getLength(value);
            Object[] converted = new Object[length];
            for (int i = 0; i < length; i++) {
                converted[i] = fromMiloValue(Array.get(value, i), context);
            }
            return commonArray(converted, FROM_MILO_CLASS.getOrDefault(c.getComponentType(), c.getComponentType()));
        }
        if (value instanceof UByte) {
            return UnsignedByte.valueOf(((UByte) value).intValue());
        } else if (value instanceof UShort) {
            return UnsignedShort.valueOf(((UShort) value).intValue());
        } else if (value instanceof UInteger) {
            return UnsignedInteger.valueOf(((UInteger) value).longValue());
        } else if (value instanceof ULong) {
            return UnsignedLong.valueOf(new BigInteger(value.toString()));
        } else if (value instanceof org.eclipse.milo.opcua.stack.core.types.builtin.NodeId) {
            return fromMilo((org.eclipse.milo.opcua.stack.core.types.builtin.NodeId) value);
        } else if (value instanceof org.eclipse.milo.opcua.stack.core.types.builtin.ExpandedNodeId) {
            return fromMilo((org.eclipse.milo.opcua.stack.core.types.builtin.ExpandedNodeId) value);
        } else if (value instanceof org.eclipse.milo.opcua.stack.core.types.builtin.QualifiedName) {
            return fromMilo((org.eclipse.milo.opcua.stack.core.types.builtin.QualifiedName) value);
        } else if (value instanceof org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText) {
            return fromMilo((org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText) value);
        } else if (value instanceof org.eclipse.milo.opcua.stack.core.types.builtin.DateTime) {
            return fromMilo((org.eclipse.milo.opcua.stack.core.types.builtin.DateTime) value);
        } else if (value instanceof org.eclipse.milo.opcua.stack.core.types.builtin.ByteString) {
            return fromMilo((org.eclipse.milo.opcua.stack.core.types.builtin.ByteString) value);
        } else if (value instanceof org.eclipse.milo.opcua.stack.core.types.builtin.XmlElement) {
            return new XmlElement(((org.eclipse.milo.opcua.stack.core.types.builtin.XmlElement) value).getFragment());
        } else if (value instanceof org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode) {
            return fromMilo((org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode) value);
        } else if (value instanceof org.eclipse.milo.opcua.stack.core.types.builtin.Variant) {
            return fromMilo((org.eclipse.milo.opcua.stack.core.types.builtin.Variant) value, context);
        } else if (value instanceof org.eclipse.milo.opcua.stack.core.types.builtin.DataValue) {
            return fromMilo((org.eclipse.milo.opcua.stack.core.types.builtin.DataValue) value, context);
        } else if (value instanceof Matrix) {
            return fromMiloValue(((Matrix) value).nestedArrayValue(), context);
        } else if (value instanceof org.eclipse.milo.opcua.stack.core.types.builtin.ExtensionObject) {
            return fromMilo((org.eclipse.milo.opcua.stack.core.types.builtin.ExtensionObject) value, context);
        } else if (value instanceof UaStructuredType) {
            Object structure = fromMiloStructure((UaStructuredType) value, context);
            return structure != null ? structure : value.toString();
        }
        return value;
    }

    /**
     * The structure in an ExtensionObject as this SDK's type when it is one of those the project
     * reads; otherwise an ExtensionObject that keeps the type id and the binary body.
     */
    public static Object fromMilo(org.eclipse.milo.opcua.stack.core.types.builtin.ExtensionObject xo, EncodingContext context) {
        if (xo == null || xo.isNull()) {
            return null;
        }
        ExpandedNodeId typeId = new ExpandedNodeId(fromMilo(xo.getEncodingOrTypeId()));
        Object body = xo.getBody();
        ByteString bytes = body instanceof org.eclipse.milo.opcua.stack.core.types.builtin.ByteString ? fromMilo((org.eclipse.milo.opcua.stack.core.types.builtin.ByteString) body) : null;
        try {
            Object structure = fromMiloStructure(xo.decode(context), context);
            if (structure != null) {
                return structure;
            }
        } catch (Exception e) {
            log.debug("Structure {} not decoded: {}", typeId, e.getMessage());
        }
        return new ExtensionObject(typeId, bytes);
    }

    /**
     * The ExtensionObject as this SDK's ExtensionObject, its decodable content attached.
     */
    public static ExtensionObject toExtensionObject(org.eclipse.milo.opcua.stack.core.types.builtin.ExtensionObject xo, EncodingContext context) {
        if (xo == null || xo.isNull()) {
            return null;
        }
        Object converted = fromMilo(xo, context);
        if (converted instanceof ExtensionObject) {
            return (ExtensionObject) converted;
        }
        Object body = xo.getBody();
        return new ExtensionObject(new ExpandedNodeId(fromMilo(xo.getEncodingOrTypeId())),
                body instanceof org.eclipse.milo.opcua.stack.core.types.builtin.ByteString ? fromMilo((org.eclipse.milo.opcua.stack.core.types.builtin.ByteString) body) : null, converted);
    }

    static Object fromMiloStructure(UaStructuredType s, EncodingContext context) {
        if (s instanceof org.eclipse.milo.opcua.stack.core.types.structured.HistoryData) {
            return new HistoryData(fromMilo(((org.eclipse.milo.opcua.stack.core.types.structured.HistoryData) s).getDataValues(), context));
        } else if (s instanceof org.eclipse.milo.opcua.stack.core.types.structured.Argument) {
            org.eclipse.milo.opcua.stack.core.types.structured.Argument a = (org.eclipse.milo.opcua.stack.core.types.structured.Argument) s;
            return new Argument(a.getName(), fromMilo(a.getDataType()), a.getValueRank(),
                    (UnsignedInteger[]) fromMiloValue(a.getArrayDimensions(), context), fromMilo(a.getDescription()));
        } else if (s instanceof org.eclipse.milo.opcua.stack.core.types.structured.ModelChangeStructureDataType) {
            org.eclipse.milo.opcua.stack.core.types.structured.ModelChangeStructureDataType m = (org.eclipse.milo.opcua.stack.core.types.structured.ModelChangeStructureDataType) s;
            return new ModelChangeStructureDataType(fromMilo(m.getAffected()), fromMilo(m.getAffectedType()),
                    m.getVerb() == null ? null : UnsignedByte.valueOf(m.getVerb().intValue()));
        } else if (s instanceof org.eclipse.milo.opcua.stack.core.types.structured.SemanticChangeStructureDataType) {
            org.eclipse.milo.opcua.stack.core.types.structured.SemanticChangeStructureDataType m = (org.eclipse.milo.opcua.stack.core.types.structured.SemanticChangeStructureDataType) s;
            return new SemanticChangeStructureDataType(fromMilo(m.getAffected()), fromMilo(m.getAffectedType()));
        } else if (s instanceof org.eclipse.milo.opcua.stack.core.types.structured.ServerStatusDataType) {
            org.eclipse.milo.opcua.stack.core.types.structured.ServerStatusDataType st = (org.eclipse.milo.opcua.stack.core.types.structured.ServerStatusDataType) s;
            org.eclipse.milo.opcua.stack.core.types.structured.BuildInfo b = st.getBuildInfo();
            return new ServerStatusDataType(fromMilo(st.getStartTime()), fromMilo(st.getCurrentTime()),
                    st.getState() == null ? null : ServerState.valueOf(st.getState().getValue()),
                    b == null ? null : new BuildInfo(b.getProductUri(), b.getManufacturerName(), b.getProductName(),
                            b.getSoftwareVersion(), b.getBuildNumber(), fromMilo(b.getBuildDate())),
                    fromMilo(st.getSecondsTillShutdown()), fromMilo(st.getShutdownReason()));
        }
        return null;
    }

    private static Object boxed(Object primitiveArray) {
        int length = Array.getLength(primitiveArray);
        Object[] boxed = new Object[length];
        for (int i = 0; i < length; i++) {
            boxed[i] = Array.get(primitiveArray, i);
        }
        Class<?> component = length > 0 ? boxed[0].getClass() : Object.class;
        return commonArray(boxed, component);
    }

    /**
     * The elements in an array of their common class, or of the fallback class when they have
     * none (empty, or mixed).
     */
    private static Object commonArray(Object[] elements, Class<?> fallback) {
        Class<?> common = null;
        for (Object e : elements) {
            if (e == null) {
                continue;
            }
            if (common == null) {
                common = e.getClass();
            } else if (common != e.getClass()) {
                common = null;
                break;
            }
        }
        Class<?> component = common != null ? common : fallback;
        for (Object e : elements) {
            if (e != null && !component.isInstance(e)) {
                component = Object.class;
                break;
            }
        }
        Object array = Array.newInstance(component, elements.length);
        for (int i = 0; i < elements.length; i++) {
            Array.set(array, i, elements[i]);
        }
        return array;
    }

    /**
     * Milo's failure as this SDK's ServiceException, keeping the status code.
     */
    public static ServiceException serviceException(String message, Exception e) {
        StatusCode status = UaException.extractStatusCode(e).map(MiloTypes::fromMilo)
                .orElse(new StatusCode(com.galbevo.ua.stack.core.StatusCodes.Bad_UnexpectedError));
        String detail = e.getMessage() == null ? status.getName() : e.getMessage();
        if (status.getValue().equals(com.galbevo.ua.stack.core.StatusCodes.Bad_ServerNotConnected)
                || status.getValue().equals(com.galbevo.ua.stack.core.StatusCodes.Bad_CommunicationError)) {
            return new ConnectException(status, message + ": " + detail, e);
        }
        return new ServiceException(status, message + ": " + detail, e);
    }
}
