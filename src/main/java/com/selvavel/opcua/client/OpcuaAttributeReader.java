package com.selvavel.opcua.client;

import com.selvavel.opcua.client.exception.OpcuaClientException;
import com.selvavel.opcua.client.model.ReadConfig;
import com.selvavel.opcua.client.model.ReadResult;
import com.galbevo.ua.ServiceException;
import com.galbevo.ua.StatusException;
import com.galbevo.ua.client.AddressSpaceException;
import com.galbevo.ua.client.UaClient;
import com.galbevo.ua.nodes.UaNode;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.galbevo.ua.stack.builtintypes.DataValue;
import com.galbevo.ua.stack.builtintypes.NodeId;
import com.galbevo.ua.stack.builtintypes.UnsignedInteger;
import com.galbevo.ua.stack.core.Attributes;
import com.galbevo.ua.stack.core.NodeAttributes;
import com.galbevo.ua.stack.core.ReadValueId;
import com.galbevo.ua.stack.core.TimestampsToReturn;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * Class responsible for reading attributes
 */
@Component
public class OpcuaAttributeReader extends NodeIdConvertible {
    private static final Logger log = LoggerFactory.getLogger(OpcuaAttributeReader.class);

    @Autowired
    private OpcuaAddressSpaceReader addressSpaceReader;

    /**
     * Reads all attributes of given node.
     *
     * @param nodeId node id of interest.
     * @return {@link NodeAttributes}.
     * @throws OpcuaClientException if reading attributes failed or nodeId not found in address space.
     */
    NodeAttributes readAttributes(String nodeId, UaClient client) throws OpcuaClientException {
        NodeId node = toNodeId(client, nodeId);
        UaNode uaNode = null;
        try {
            uaNode = addressSpaceReader.getAddressSpaceNode(node, client);
        } catch (AddressSpaceException | ServiceException e) {
            throw new OpcuaClientException("Couldn't get node from address space: " + nodeId, e);
        }
        if (uaNode == null) {
            throw new OpcuaClientException("Couldn't get node from address space: " + nodeId);
        }
        return uaNode.getAttributes();
    }

    /**
     * Send read request for the specified attributes for specified nodes.
     *
     * @param readConfig see {@link ReadConfig}.
     * @return see {@link ReadResult}.
     * @throws OpcuaClientException if read failed or any error occurred.
     */
    ReadResult read(ReadConfig readConfig, UaClient client) throws OpcuaClientException {
        if (CollectionUtils.isEmpty(readConfig.getNodeAttributesMap())) {
            throw new OpcuaClientException("Invalid read config, nodeAttributesMap cannot be empty!");
        }

        List<ReadValueId> readValueIds = readConfig.getNodeAttributesMap().entrySet().stream()
                .map(entry -> entry.getValue().entrySet()
                        .stream()
                        .map(subEntry -> new ReadValueId(
                                        toNodeId(client, entry.getKey()),
                                        UnsignedInteger.parseUnsignedInteger(subEntry.getKey()),
                                        StringUtils.isEmpty(subEntry.getValue()) ? null : subEntry.getValue(),
                                        null
                                )
                        ).collect(Collectors.toList())
                ).flatMap(Collection::stream)
                .collect(Collectors.toList());

        DataValue[] values;
        try {
            values = client.read(readConfig.getMaxAge(), readConfig.getTimestampsToReturn(), readValueIds.toArray(new ReadValueId[0])).getResults();
        } catch (ServiceException e) {
            throw new OpcuaClientException("Couldn't read values", e);
        }

        ReadResult result = new ReadResult();
        for (int i = 0; i < values.length; i++) {
            DataValue value = values[i];
            ReadValueId readValueId = readValueIds.get(i);
            result.addDataValue(readValueId.getNodeId(), readValueId.getAttributeId(), value);
        }
        return result;
    }

    /**
     * Reads the {@code Value} attribute of a node.
     *
     * @param nodeId   the node id to read.
     * @param maxCacheAge see {@link UaClient#readValue(NodeId, Double)}.
     * @return the value.
     * @throws OpcuaClientException if any error occurred.
     */
    DataValue readValue(String nodeId, Double maxCacheAge, UaClient client) throws OpcuaClientException {
        try {
            return client.readValue(toNodeId(client, nodeId), maxCacheAge);
        } catch (ServiceException | StatusException e) {
            throw new OpcuaClientException(e.getMessage(), e);
        }
    }

    /**
     * Reads the {@code Value} attribute of several nodes in one request. A bad status stays in
     * the returned DataValue of that node.
     */
    DataValue[] readValues(Collection<String> nodeIds, Double maxAge, UaClient client) throws OpcuaClientException {
        return readValues(nodeIds.stream().map(nodeId -> toNodeId(client, nodeId)).toArray(NodeId[]::new), maxAge, client);
    }

    DataValue[] readValues(NodeId[] nodeIds, Double maxAge, UaClient client) throws OpcuaClientException {
        ReadValueId[] readValueIds = Stream.of(nodeIds)
                .map(nodeId -> new ReadValueId(nodeId, Attributes.Value, null, null))
                .toArray(ReadValueId[]::new);
        try {
            return client.read(maxAge, TimestampsToReturn.Both, readValueIds).getResults();
        } catch (ServiceException e) {
            throw new OpcuaClientException("Couldn't read values", e);
        }
    }
}
