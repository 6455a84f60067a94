/*
 * Builds and sends an OPC UA write request from a map that goes from node ids to attribute ids to
 * ranged string values. write walks each node entry and each attribute entry under it. It resolves
 * the node id through the inherited toNodeId and turns each string into a DataValue via
 * getDataValue. All resulting WriteValues go out in one client.write call. The Value attribute is
 * converted to the node's DataType as read from the server, while other attributes use the static
 * attribute-to-class table filled at class load, and stringToVariant turns comma-separated text
 * into a trimmed String array.
 */
package com.selvavel.opcua.client;

import c8y.ua.data.RangedValue;

import com.selvavel.opcua.client.exception.OpcuaClientException;
import com.selvavel.opcua.client.model.WriteData;
import com.galbevo.ua.DataTypeConversionException;
import com.galbevo.ua.ServiceException;
import com.galbevo.ua.StatusException;
import com.galbevo.ua.client.AddressSpaceException;
import com.galbevo.ua.client.UaClient;
import com.galbevo.ua.stack.builtintypes.DataValue;
import com.galbevo.ua.stack.builtintypes.LocalizedText;
import com.galbevo.ua.stack.builtintypes.NodeId;
import com.galbevo.ua.stack.builtintypes.QualifiedName;
import com.galbevo.ua.stack.builtintypes.UnsignedByte;
import com.galbevo.ua.stack.builtintypes.UnsignedInteger;
import com.galbevo.ua.stack.builtintypes.UnsignedLong;
import com.galbevo.ua.stack.builtintypes.Variant;
import com.galbevo.ua.stack.core.Attributes;
import com.galbevo.ua.stack.core.Identifiers;
import com.galbevo.ua.stack.core.WriteResponse;
import com.galbevo.ua.stack.core.WriteValue;

import java.lang.reflect.Array;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

@Component
public class OpcuaAttributeWriter extends NodeIdConvertible {

	private static final Logger log = LoggerFactory.getLogger(OpcuaAttributeWriter.class);
	
	/**
	 * Filled only by the static block below and never changed afterwards; Value has no entry
	 * because getDataValue handles it separately, and any other attribute missing here makes
	 * getDataValue throw OpcuaClientException.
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
     * Throwing Error here, inside static initialization, makes class loading fail, so a repeated
     * attribute id in the table surfaces the first time the class is used rather than silently
     * overwriting a mapping.
     */
    private static void addAttributeMapping(UnsignedInteger attributeType, Class<?> clazz) {
        final Class<?> existing = ATTRIBUTEID_TO_JAVACLASS_MAP.put(attributeType, clazz);
        if (existing != null) {
            throw new Error("Duplication mapping for AttributeId " + attributeType + " existing: " + existing + ", new:" + clazz);
        }
    }

	/**
	 * A null or empty values map is rejected before any server call; otherwise each node/attribute
	 * pair produces exactly one WriteValue, and all are sent together in a single request.
	 */
	WriteResponse write(WriteData writeData, UaClient client) throws OpcuaClientException {
		
		if (CollectionUtils.isEmpty(writeData.getValues())) {
			throw new OpcuaClientException("Invalid write data, values map cannot be empty!");
		}
		
		//request a node's attribute which should be changed 
		Collection<WriteValue> writes = new ArrayList<>();
		
		// Writes keep the input map's order, so WriteResponse results pair back to entries by
		// position.
		for(Map.Entry<String, Map<String, RangedValue>> entry : writeData.getValues().entrySet()) {
			String nodeIdStr = entry.getKey();
			NodeId nodeId = toNodeId(client, nodeIdStr);
			
			Map<String, RangedValue> attributes = entry.getValue();
			
			for (Map.Entry<String, RangedValue> attribute : attributes.entrySet()) {
				// Attribute keys are numeric attribute id strings, parsed into the UnsignedInteger
				// form that getDataValue compares against the Attributes constants.
				UnsignedInteger attributeKey = UnsignedInteger.parseUnsignedInteger(attribute.getKey());
				
				String ranges = attribute.getValue().getRanges();
				// An empty range string is turned into null so the WriteValue carries no index
				// range and the whole value is written.
				if (StringUtils.isEmpty(ranges))
					ranges = null;
				
				WriteValue writeValue = new WriteValue(nodeId, attributeKey, ranges, getDataValue(nodeId,
						attributeKey, attribute.getValue().getValue(), client));
				
				writes.add(writeValue);
			}
		}
		
		try {
			// Only a ServiceException from the call itself is wrapped; per-value status codes
			// inside the returned WriteResponse are left to the caller to inspect.
			return client.write(writes.toArray(new WriteValue[0]));
		} catch (ServiceException e) {
			throw new OpcuaClientException("Unable to write to node attribute", e);
		}
	}

	DataValue getDataValue(NodeId nodeId, UnsignedInteger attributeId, String value, UaClient client) throws OpcuaClientException {
		Variant variant;
		
		// For the Value attribute the node's DataType is read from the server on every call, one
		// extra read per written value, so the target type always matches the node.
		if (Attributes.Value.equals(attributeId)) {
			try {
				NodeId dataTypeId = (NodeId) client.readAttribute(nodeId, Attributes.DataType).getValue().getValue();
				Variant v = stringToVariant(value);
				if (v.isArray()) {
					Class<?> javaClass = client.getAddressSpace().getType(dataTypeId).getJavaClass();
					// The zero-length array exists only to obtain the array class, for example a
					// Double element class yields Double[].class, which the converter then
					// targets.
					Object array = Array.newInstance(javaClass, 0);
					variant = client.getAddressSpace().getDataTypeConverter().convert(v, array.getClass());
				} else {
					// UInt64 is built directly from the raw string with BigInteger, without the
					// converter. A non-numeric string throws NumberFormatException, wrapped below.
					if (Identifiers.UInt64.equals(dataTypeId)) {
						variant = new Variant(new UnsignedLong(new BigInteger(value)));
					} else {
						variant = client.getAddressSpace().getDataTypeConverter().convert(v, dataTypeId);					
					}
				}
			} catch (AddressSpaceException | ServiceException | StatusException | DataTypeConversionException
					| NumberFormatException e) {
				throw new OpcuaClientException("Cannot convert given value: " + value + " to node's  DataType", e);
			}
		} else {
			// Every attribute other than Value has a fixed type, so no server read is needed;
			// conversion relies only on the static table.
			Class<?> dataTypeClass = ATTRIBUTEID_TO_JAVACLASS_MAP.get(attributeId);
			if (dataTypeClass == null) {
				throw new OpcuaClientException("Unknown data type for AttributeId: " + attributeId);
			}
			try {
				variant = client.getAddressSpace().getDataTypeConverter().convert(stringToVariant(value), dataTypeClass);
			} catch (DataTypeConversionException e) {
				throw new OpcuaClientException("Cannot convert given value: " + value + " to class: " + dataTypeClass,
						e);
			}
		}
		return new DataValue(variant);
	}
	
	private Variant stringToVariant(String value) {
		// Because split drops trailing empty strings, "1," gives one element and falls into the
		// single-value branch with the untrimmed text "1,", while "1, 2" gives the trimmed array
		// ["1","2"]; a null value fails here with NullPointerException.
		String[] values = value.split(",");
		
		Variant variant;
		
		if(values.length == 1) {
			variant = new Variant(value);
		} else {
			Object array = Array.newInstance(String.class, values.length);
			for (int i=0; i < values.length; i++) {
				Array.set(array, i, values[i].trim());
			}
			variant = new Variant(array);
		}
		return variant;
	}
}
