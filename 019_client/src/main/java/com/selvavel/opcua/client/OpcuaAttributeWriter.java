/*
 * Turns string-encoded write requests into one OPC UA Write service call. write walks the
 * node-to-attribute map in WriteData, resolves each node id through the inherited toNodeId, and
 * builds one WriteValue per attribute with an optional index range. getDataValue picks the target
 * type. For the Value attribute it reads the node's DataType attribute through the client and
 * converts with the address space's converter. Every other attribute uses a fixed
 * attribute-id-to-class table that the static block fills once. stringToVariant splits
 * comma-separated input first, so array targets receive a String array to convert.
 */
package com.selvavel.opcua.client;

import c8y.ua.data.RangedValue;

import com.selvavel.opcua.client.exception.OpcuaClientException;
import com.selvavel.opcua.client.model.WriteData;
import com.galbevo.ua.ServiceException;
import com.galbevo.ua.StatusException;
import com.galbevo.ua.client.AddressSpaceException;
import com.galbevo.ua.client.UaClient;

import java.lang.reflect.Array;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;

import org.opcfoundation.ua.builtintypes.DataValue;
import org.opcfoundation.ua.builtintypes.LocalizedText;
import org.opcfoundation.ua.builtintypes.NodeId;
import org.opcfoundation.ua.builtintypes.QualifiedName;
import org.opcfoundation.ua.builtintypes.UnsignedByte;
import org.opcfoundation.ua.builtintypes.UnsignedInteger;
import org.opcfoundation.ua.builtintypes.UnsignedLong;
import org.opcfoundation.ua.builtintypes.Variant;
import org.opcfoundation.ua.common.ServiceResultException;
import org.opcfoundation.ua.core.Attributes;
import org.opcfoundation.ua.core.Identifiers;
import org.opcfoundation.ua.core.WriteResponse;
import org.opcfoundation.ua.core.WriteValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

@Component
public class OpcuaAttributeWriter extends NodeIdConvertible {

    private static final Logger log = LoggerFactory.getLogger(OpcuaAttributeWriter.class);

    /**
     * Holds the only target classes for attributes other than Value. Value is deliberately absent
     * because its type comes from the node itself. Any attribute id that is neither Value nor
     * listed here is rejected with "Unknown data type".
     */
    private static final Map<UnsignedInteger, Class<?>> ATTRIBUTEID_TO_JAVACLASS_MAP = new HashMap<>();

    static {
        addAttributeMapping(Attributes.AccessLevel, UnsignedByte.class);
        addAttributeMapping(Attributes.ArrayDimensions, UnsignedInteger[].class);
        addAttributeMapping(Attributes.BrowseName, QualifiedName.class);
        addAttributeMapping(Attributes.ContainsNoLoops, Boolean.class);
        addAttributeMapping(Attributes.DataType, NodeId.class);
        addAttributeMapping(Attributes.Description, LocalizedText.class);
        addAttributeMapping(Attributes.DisplayName, LocalizedText.class);
        addAttributeMapping(Attributes.EventNotifier, UnsignedByte.class);
        addAttributeMapping(Attributes.Executable, Boolean.class);
        addAttributeMapping(Attributes.Historizing, Boolean.class);
        addAttributeMapping(Attributes.InverseName, LocalizedText.class);
        addAttributeMapping(Attributes.IsAbstract, Boolean.class);
        addAttributeMapping(Attributes.MinimumSamplingInterval, Double.class);
        addAttributeMapping(Attributes.NodeClass, Integer.class);
        addAttributeMapping(Attributes.NodeId, NodeId.class);
        addAttributeMapping(Attributes.Symmetric, Boolean.class);
        addAttributeMapping(Attributes.UserAccessLevel, UnsignedByte.class);
        addAttributeMapping(Attributes.UserExecutable, Boolean.class);
        addAttributeMapping(Attributes.UserWriteMask, UnsignedInteger.class);
        addAttributeMapping(Attributes.ValueRank, Integer.class);
        addAttributeMapping(Attributes.WriteMask, UnsignedInteger.class);

    }

    /**
     * Throwing Error makes a repeated attribute id fail class initialization, instead of letting a
     * later mapping silently replace an earlier one.
     */
    private static void addAttributeMapping(UnsignedInteger attributeId, Class<?> clazz) {
        Class<?> existing = ATTRIBUTEID_TO_JAVACLASS_MAP.put(attributeId, clazz);
        if (existing != null) {
            throw new Error(
                    "Duplication mapping for AttributeId " + attributeId + " existing: " + existing + ", new:" + clazz);
        }
    }

    /**
     * Rejects a null or empty values map before any server call. Each attribute key must be a
     * numeric attribute id string. A conversion failure in getDataValue aborts the whole batch
     * before anything is sent.
     */
    WriteResponse write(WriteData writeData, UaClient client) throws OpcuaClientException {
        if (CollectionUtils.isEmpty(writeData.getValues())) {
            throw new OpcuaClientException("Invalid write data, values map cannot be empty!");
        }

        // The request array follows the input map's iteration order, so results in the response
        // line up with the input map.
        Collection<WriteValue> writes = new ArrayList<>();
        for (Entry<String, Map<String, RangedValue>> entry : writeData.getValues().entrySet()) {
            String nodeIdStr = entry.getKey();
            NodeId nodeId = toNodeId(client, nodeIdStr);

            Map<String, RangedValue> attributes = entry.getValue();
            for (Entry<String, RangedValue> attribute : attributes.entrySet()) {
                UnsignedInteger attributeKey = UnsignedInteger.parseUnsignedInteger(attribute.getKey());

				String ranges = attribute.getValue().getRanges();

				// An empty ranges string is sent as null, meaning no index range, so the whole
				// value is written.
				if (StringUtils.isEmpty(ranges)) {
					ranges = null;
				}

				WriteValue writeValue = new WriteValue(nodeId, attributeKey, ranges,
						getDataValue(nodeId, attributeKey, attribute.getValue().getValue(), client));
                writes.add(writeValue);
            }
        }
        try {
            // Per-item outcomes come back in the response rather than as exceptions; only a
            // service-level ServiceException is wrapped here.
            return client.write(writes.toArray(new WriteValue[] {}));
        } catch (ServiceException e) {
            throw new OpcuaClientException("Unable to write to node attribute", e);
        }
    }

    DataValue getDataValue(NodeId nodeId, UnsignedInteger attributeId, String value, UaClient client)
            throws OpcuaClientException {
        Variant variant;
        // The Value attribute's type depends on the node, so every Value write costs an extra
        // DataType read before conversion.
        if (Attributes.Value.equals(attributeId)) {
            try {
                NodeId dataTypeId = (NodeId) client.readAttribute(nodeId, Attributes.DataType).getValue().getValue();
                Variant stringVariant = stringToVariant(value);
                // For array input, the converter needs an array class. Array.newInstance with
                // length 0 exists only to obtain that class. For example, "1, 2" becomes
                // String[]{"1","2"} and is converted to an array of the data type's Java class.
                if (stringVariant.isArray()) {
                    Class<?> componentType = client.getAddressSpace().getType(dataTypeId).getJavaClass();
                    Object array = Array.newInstance(componentType, 0);
                    variant = client.getAddressSpace().getDataTypeConverter().convert(stringVariant, array.getClass());
                } else if (Identifiers.UInt64.equals(dataTypeId)) {
					// UInt64 values are parsed with BigInteger rather than the converter. A
					// non-numeric value throws NumberFormatException, which the catch below
					// wraps.
					variant = new Variant(new UnsignedLong(new BigInteger(value)));
				} else {
                    // Scalar values other than UInt64 are converted directly against the DataType
                    // NodeId.
                    variant = client.getAddressSpace().getDataTypeConverter().convert(stringVariant, dataTypeId);
                }
            } catch (ServiceResultException | AddressSpaceException | ServiceException | StatusException
                    | NumberFormatException e) {
                throw new OpcuaClientException("Cannot convert given value: " + value + " to node's  DataType", e);
            }
        } else {
            // The string is converted to the class mapped for the attribute, for example "true" to
            // Boolean for Historizing.
            Class<?> dataTypeClass = ATTRIBUTEID_TO_JAVACLASS_MAP.get(attributeId);
            if (dataTypeClass == null) {
                throw new OpcuaClientException("Unknown data type for AttributeId: " + attributeId);
            }
            try {
                // A comma inside the value also produces an array variant here, so the converter
                // receives a String array for these attributes too.
                variant = client.getAddressSpace().getDataTypeConverter().convert(stringToVariant(value), dataTypeClass);
            } catch (ServiceResultException e) {
                throw new OpcuaClientException("Cannot convert given value: " + value + " to class: " + dataTypeClass, e);
            }
        }
        return new DataValue(variant);
    }

	// A comma-separated value becomes a String array variant, otherwise a single String variant
	private Variant stringToVariant(String value) {
		// For example, "1, 2,3" yields three elements, each trimmed to "1", "2" and "3". Trailing
		// empty strings are dropped by split, so "5," has length 1 and is kept as the single,
		// untrimmed original string.
		String[] values = value.split(",");
		Variant variant;
		if (values.length == 1) {
			variant = new Variant(value);
		} else {
			Object array = Array.newInstance(String.class, values.length);
			for (int i = 0; i < values.length; i++) {
				Array.set(array, i, values[i].trim());
			}
			variant = new Variant(array);
		}
		return variant;
	}

}
