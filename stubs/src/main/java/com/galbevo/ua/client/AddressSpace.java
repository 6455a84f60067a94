// Stand-in: replacement of the OPC UA SDK, written from the project's calls.
package com.galbevo.ua.client;

import com.galbevo.ua.ServiceException;
import com.galbevo.ua.StatusException;
import com.galbevo.ua.nodes.UaNode;
import com.galbevo.ua.nodes.UaReference;
import com.galbevo.ua.nodes.UaReferenceType;
import com.galbevo.ua.nodes.UaType;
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
import com.galbevo.ua.stack.builtintypes.XmlElement;
import com.galbevo.ua.stack.common.NamespaceTable;
import com.galbevo.ua.stack.core.Attributes;
import com.galbevo.ua.stack.core.BrowseDirection;
import com.galbevo.ua.stack.core.DataTypeAttributes;
import com.galbevo.ua.stack.core.Identifiers;
import com.galbevo.ua.stack.core.MethodAttributes;
import com.galbevo.ua.stack.core.NodeAttributes;
import com.galbevo.ua.stack.core.NodeClass;
import com.galbevo.ua.stack.core.ObjectAttributes;
import com.galbevo.ua.stack.core.ObjectTypeAttributes;
import com.galbevo.ua.stack.core.ReadValueId;
import com.galbevo.ua.stack.core.ReferenceDescription;
import com.galbevo.ua.stack.core.ReferenceTypeAttributes;
import com.galbevo.ua.stack.core.TimestampsToReturn;
import com.galbevo.ua.stack.core.VariableAttributes;
import com.galbevo.ua.stack.core.VariableTypeAttributes;
import com.galbevo.ua.stack.core.ViewAttributes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.milo.opcua.sdk.client.OpcUaClient;
import org.eclipse.milo.opcua.stack.core.UaException;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UInteger;
import org.eclipse.milo.opcua.stack.core.types.structured.BrowseDescription;
import org.eclipse.milo.opcua.stack.core.types.structured.BrowseResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The server's address space as the client sees it: browsing (following continuation points),
 * whole nodes with their attributes and references, type definitions and data types.
 */
public class AddressSpace {

    private static final Logger log = LoggerFactory.getLogger(AddressSpace.class);

    /** All node classes, all result fields. */
    private static final UInteger ALL_NODE_CLASSES = UInteger.valueOf(0);
    private static final UInteger ALL_RESULT_FIELDS = UInteger.valueOf(63);
    private static final int LAST_ATTRIBUTE = 22;
    /** Bit of each attribute id (1..22) in NodeAttributes.specifiedAttributes (NodeAttributesMask). */
    private static final int[] SPECIFIED_BITS = {-1, 14, 13, 2, 6, 5, 20, 18, 11, 15, 10, 3, 7, 21, 4, 19, 1, 0, 16, 12, 9, 8, 17};

    private static final Map<Integer, Class<?>> BUILTIN_CLASSES = new HashMap<>();

    static {
        Class<?>[] classes = {Boolean.class, Byte.class, UnsignedByte.class, Short.class, UnsignedShort.class,
                Integer.class, UnsignedInteger.class, Long.class, UnsignedLong.class, Float.class, Double.class,
                String.class, DateTime.class, UUID.class, ByteString.class, XmlElement.class, NodeId.class,
                ExpandedNodeId.class, StatusCode.class, QualifiedName.class, LocalizedText.class,
                ExtensionObject.class, DataValue.class, Object.class, Object.class, Double.class, Long.class,
                UnsignedLong.class, Integer.class};
        for (int i = 0; i < classes.length; i++) {
            BUILTIN_CLASSES.put(i + 1, classes[i]);
        }
    }

    private final UaClient client;
    private final DataTypeConverter dataTypeConverter = new DataTypeConverter(this);
    private final Map<NodeId, UaReferenceType> referenceTypes = new ConcurrentHashMap<>();
    private final Map<NodeId, Class<?>> dataTypeClasses = new ConcurrentHashMap<>();

    private volatile NodeId referenceTypeId;
    private volatile BrowseDirection browseDirection = BrowseDirection.Forward;

    AddressSpace(UaClient client) {
        this.client = client;
    }

    /**
     * Reference type used by {@link #browse(NodeId)}; null means all references.
     */
    public void setReferenceTypeId(NodeId referenceTypeId) {
        this.referenceTypeId = referenceTypeId;
    }

    /**
     * Direction used by {@link #browse(NodeId)}.
     */
    public void setBrowseDirection(BrowseDirection browseDirection) {
        this.browseDirection = browseDirection;
    }

    public DataTypeConverter getDataTypeConverter() {
        return dataTypeConverter;
    }

    public List<ReferenceDescription> browse(NodeId nodeId) throws ServiceException, StatusException {
        return browse(nodeId, browseDirection, referenceTypeId);
    }

    /**
     * The node's references of the type (and its subtypes; null means all) in the direction. A
     * node the server does not know gives a StatusException.
     */
    public List<ReferenceDescription> browse(NodeId nodeId, BrowseDirection direction, NodeId referenceType)
            throws ServiceException, StatusException {
        OpcUaClient milo = client.milo();
        List<ReferenceDescription> result = new ArrayList<>();
        try {
            BrowseResult r = milo.browse(new BrowseDescription(MiloTypes.toMilo(nodeId),
                    org.eclipse.milo.opcua.stack.core.types.enumerated.BrowseDirection.from(direction.getValue()),
                    MiloTypes.toMilo(referenceType == null ? Identifiers.References : referenceType), true,
                    ALL_NODE_CLASSES, ALL_RESULT_FIELDS));
            while (true) {
                StatusCode status = MiloTypes.fromMilo(r.getStatusCode());
                if (status.isBad()) {
                    throw new StatusException(status, "Browse of " + nodeId + " failed: " + status.getName());
                }
                if (r.getReferences() != null) {
                    for (org.eclipse.milo.opcua.stack.core.types.structured.ReferenceDescription rd : r.getReferences()) {
                        result.add(MiloTypes.fromMilo(rd));
                    }
                }
                org.eclipse.milo.opcua.stack.core.types.builtin.ByteString cp = r.getContinuationPoint();
                if (cp == null || cp.isNullOrEmpty()) {
                    break;
                }
                r = milo.browseNext(false, Collections.singletonList(cp)).getResults()[0];
            }
        } catch (UaException e) {
            throw MiloTypes.serviceException("Browse of " + nodeId + " failed", e);
        }
        return result;
    }

    /**
     * The node with all its attributes and references (both directions).
     */
    public UaNode getNode(NodeId nodeId) throws ServiceException, AddressSpaceException {
        ReadValueId[] ids = new ReadValueId[LAST_ATTRIBUTE];
        for (int i = 0; i < LAST_ATTRIBUTE; i++) {
            ids[i] = new ReadValueId(nodeId, UnsignedInteger.valueOf(i + 1), null, null);
        }
        DataValue[] values = client.read(0.0, TimestampsToReturn.Neither, ids).getResults();
        StatusCode nodeIdStatus = values[0].getStatusCode();
        if (nodeIdStatus != null && nodeIdStatus.isBad()) {
            throw new AddressSpaceException("Node " + nodeId + " not readable: " + nodeIdStatus.getName(),
                    new StatusException(nodeIdStatus));
        }
        Map<UnsignedInteger, StatusCode> status = new HashMap<>();
        Object[] v = new Object[LAST_ATTRIBUTE + 1];
        for (int i = 0; i < LAST_ATTRIBUTE; i++) {
            status.put(UnsignedInteger.valueOf(i + 1), values[i].getStatusCode());
            v[i + 1] = values[i].getStatusCode().isBad() || values[i].getValue() == null ? null : values[i].getValue().getValue();
        }
        NodeClass nodeClass = v[2] instanceof Number ? NodeClass.valueOf(((Number) v[2]).intValue()) : NodeClass.Unspecified;
        NodeAttributes attributes = attributesOf(nodeClass, v, values[12]);
        attributes.setDisplayName((LocalizedText) v[4]);
        attributes.setDescription((LocalizedText) v[5]);
        attributes.setWriteMask((UnsignedInteger) v[6]);
        attributes.setUserWriteMask((UnsignedInteger) v[7]);
        long specified = 0;
        for (int i = 1; i <= LAST_ATTRIBUTE; i++) {
            if (v[i] != null) {
                specified |= 1L << SPECIFIED_BITS[i];
            }
        }
        attributes.setSpecifiedAttributes(UnsignedInteger.valueOf(specified));

        List<UaReference> references = new ArrayList<>();
        ExpandedNodeId self = new ExpandedNodeId(nodeId);
        try {
            for (ReferenceDescription rd : browse(nodeId, BrowseDirection.Both, Identifiers.References)) {
                ExpandedNodeId other = local(rd.getNodeId());
                UaReferenceType type = getReferenceType(rd.getReferenceTypeId());
                boolean forward = !Boolean.FALSE.equals(rd.getIsForward());
                references.add(new UaReference(type, forward ? self : other, forward ? other : self,
                        rd.getNodeClass(), rd.getBrowseName()));
            }
        } catch (StatusException e) {
            throw new AddressSpaceException("Unable to browse node " + nodeId, e);
        }
        return new UaNode(nodeId, nodeClass, (QualifiedName) v[3], (LocalizedText) v[4], (LocalizedText) v[5],
                attributes, references, status);
    }

    private static NodeAttributes attributesOf(NodeClass nodeClass, Object[] v, DataValue value) {
        switch (nodeClass) {
            case Object: {
                ObjectAttributes a = new ObjectAttributes();
                a.setEventNotifier((UnsignedByte) v[12]);
                return a;
            }
            case Variable: {
                VariableAttributes a = new VariableAttributes();
                a.setValue(value.getStatusCode().isBad() ? null : value.getValue());
                a.setDataType((NodeId) v[14]);
                a.setValueRank((Integer) v[15]);
                a.setArrayDimensions((UnsignedInteger[]) v[16]);
                a.setAccessLevel((UnsignedByte) v[17]);
                a.setUserAccessLevel((UnsignedByte) v[18]);
                a.setMinimumSamplingInterval((Double) v[19]);
                a.setHistorizing((Boolean) v[20]);
                return a;
            }
            case Method: {
                MethodAttributes a = new MethodAttributes();
                a.setExecutable((Boolean) v[21]);
                a.setUserExecutable((Boolean) v[22]);
                return a;
            }
            case ObjectType: {
                ObjectTypeAttributes a = new ObjectTypeAttributes();
                a.setIsAbstract((Boolean) v[8]);
                return a;
            }
            case VariableType: {
                VariableTypeAttributes a = new VariableTypeAttributes();
                a.setValue(value.getStatusCode().isBad() ? null : value.getValue());
                a.setDataType((NodeId) v[14]);
                a.setValueRank((Integer) v[15]);
                a.setArrayDimensions((UnsignedInteger[]) v[16]);
                a.setIsAbstract((Boolean) v[8]);
                return a;
            }
            case ReferenceType: {
                ReferenceTypeAttributes a = new ReferenceTypeAttributes();
                a.setIsAbstract((Boolean) v[8]);
                a.setSymmetric((Boolean) v[9]);
                a.setInverseName((LocalizedText) v[10]);
                return a;
            }
            case DataType: {
                DataTypeAttributes a = new DataTypeAttributes();
                a.setIsAbstract((Boolean) v[8]);
                return a;
            }
            case View: {
                ViewAttributes a = new ViewAttributes();
                a.setContainsNoLoops((Boolean) v[11]);
                a.setEventNotifier((UnsignedByte) v[12]);
                return a;
            }
            default:
                return new NodeAttributes();
        }
    }

    /**
     * The target of the node's HasTypeDefinition reference, or null.
     */
    public ExpandedNodeId getTypeDefinition(NodeId nodeId) throws ServiceException, StatusException {
        List<ReferenceDescription> refs = browse(nodeId, BrowseDirection.Forward, Identifiers.HasTypeDefinition);
        return refs.isEmpty() ? null : local(refs.get(0).getNodeId());
    }

    /**
     * The data type with the Java class its values have here: the built-in type it derives from
     * (enumerations are Integer).
     */
    public UaType getType(NodeId dataTypeId) throws ServiceException, AddressSpaceException {
        Class<?> javaClass = dataTypeClasses.get(dataTypeId);
        if (javaClass == null) {
            NodeId current = dataTypeId;
            Set<NodeId> seen = new LinkedHashSet<>();
            while (javaClass == null) {
                if (current.getNamespaceIndex() == 0 && current.getValue() instanceof UnsignedInteger) {
                    javaClass = BUILTIN_CLASSES.get(((UnsignedInteger) current.getValue()).intValue());
                    if (javaClass != null) {
                        break;
                    }
                }
                if (!seen.add(current)) {
                    throw new AddressSpaceException("Data type loop at " + current);
                }
                NodeId parent = supertype(current);
                if (parent == null) {
                    throw new AddressSpaceException("Not a data type derived from a built-in type: " + dataTypeId);
                }
                current = parent;
            }
            dataTypeClasses.put(dataTypeId, javaClass);
        }
        return new UaType(dataTypeId, javaClass);
    }

    private NodeId supertype(NodeId typeId) throws ServiceException, AddressSpaceException {
        try {
            List<ReferenceDescription> refs = browse(typeId, BrowseDirection.Inverse, Identifiers.HasSubtype);
            return refs.isEmpty() ? null : toNodeId(local(refs.get(0).getNodeId()));
        } catch (StatusException e) {
            throw new AddressSpaceException("Unable to browse type " + typeId, e);
        }
    }

    /**
     * The reference type with its names and supertypes, read once and kept.
     */
    UaReferenceType getReferenceType(NodeId typeId) throws ServiceException {
        UaReferenceType type = referenceTypes.get(typeId);
        if (type != null) {
            return type;
        }
        Set<NodeId> chain = new LinkedHashSet<>();
        QualifiedName browseName = null;
        LocalizedText inverseName = null;
        try {
            DataValue[] names = client.read(0.0, TimestampsToReturn.Neither,
                    new ReadValueId(typeId, Attributes.BrowseName, null, null),
                    new ReadValueId(typeId, Attributes.InverseName, null, null)).getResults();
            browseName = (QualifiedName) names[0].getValue().getValue();
            inverseName = names[1].getStatusCode().isBad() ? null : (LocalizedText) names[1].getValue().getValue();
            NodeId current = typeId;
            while (current != null && chain.add(current)) {
                UaReferenceType known = referenceTypes.get(current);
                if (known != null && current != typeId) {
                    chain.addAll(known.getTypeAndSupertypes());
                    break;
                }
                current = supertype(current);
            }
        } catch (AddressSpaceException | RuntimeException e) {
            log.warn("Unable to read reference type {}: {}", typeId, e.getMessage());
            chain.add(typeId);
        }
        type = new UaReferenceType(typeId, browseName, inverseName, chain);
        referenceTypes.put(typeId, type);
        return type;
    }

    /**
     * The id with a namespace index instead of a URI when the URI is in the table.
     */
    private ExpandedNodeId local(ExpandedNodeId id) {
        if (id == null || !id.hasNamespaceUri()) {
            return id;
        }
        NamespaceTable table = client.getNamespaceTable();
        int index = table.getIndex(id.getNamespaceUri());
        return index < 0 ? id : new ExpandedNodeId(id.getServerIndex(), index, id.getValue());
    }

    private static NodeId toNodeId(ExpandedNodeId id) {
        return NodeId.get(id.getIdType(), id.getNamespaceIndex(), id.getValue());
    }
}
