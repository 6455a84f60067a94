package com.selvavel.opcua.client;

import c8y.ua.IdentityConfig;
import c8y.ua.Node;
import c8y.ua.data.MethodDescription;
import c8y.ua.data.MethodRequest;
import c8y.ua.data.MethodResponse;

import com.selvavel.opcua.client.exception.OpcuaClientException;
import com.selvavel.opcua.client.exception.OpcuaDataValueStatusException;
import com.selvavel.opcua.client.listener.OpcuaClientListener;
import com.selvavel.opcua.client.listener.OpcuaSubscriptionNotificationListener;
import com.selvavel.opcua.client.model.HistoricReadResult;
import com.selvavel.opcua.client.model.MonitoredItemConfig;
import com.selvavel.opcua.client.model.ReadConfig;
import com.selvavel.opcua.client.model.ReadResult;
import com.selvavel.opcua.client.model.SubscriptionConfig;
import com.selvavel.opcua.client.model.SubscriptionResult;
import com.selvavel.opcua.client.model.WriteData;
import com.galbevo.ua.stack.builtintypes.DataValue;
import com.galbevo.ua.stack.builtintypes.NodeId;
import com.galbevo.ua.stack.builtintypes.QualifiedName;
import com.galbevo.ua.stack.builtintypes.UnsignedInteger;
import com.galbevo.ua.stack.common.NamespaceTable;
import com.galbevo.ua.stack.core.NodeAttributes;
import com.galbevo.ua.stack.core.WriteResponse;
import com.galbevo.ua.stack.transport.security.SecurityMode;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.joda.time.DateTime;

/**
 * Contract for one OPC UA client connection: configuration, connection state, reads, writes,
 * browsing, method calls, subscriptions and namespace table access.
 */
public interface OpcuaClient {
	
	/**
	 * 
	 * @param endpointUrl server endpoint
	 * @param securityMode endpoint security mode
	 * @param certificateAlias certificate alias
	 * @param applicationName the opc ua client name
	 * @param applicationUri URI that is used as 'urn' in the server certificate. The URI should be configured in the OPC UA server
	 * @param identityConfig user ID strategy and credentials
	 * @param connectTimeout connect timeout
	 * @param requestTimeout request timeout
	 * @param autoReconnect is auto reconnect enabled
	 * @param reconnectDelay reconnect delay
	 * @param validateEndpoints true: use the endpoint URL the server reports; false or null: keep the configured host and port
	 */
	void configure(String endpointUrl, SecurityMode securityMode, String certificateAlias, String applicationName,
			String applicationUri, IdentityConfig identityConfig, Long connectTimeout, Long requestTimeout,
			boolean autoReconnect, Integer reconnectDelay, Boolean validateEndpoints);
	
	/**
	 * 
	 * @param endpointUrl
	 * @param securityMode
	 * @param certificateAlias
	 * @param identityConfig user ID and credentials configured via Selvavel UI
	 * @param fallbackIdentityConfig fallback user ID and credentials that client itself supports
	 * @param connectTimeout
	 * @param requestTimeout
	 * @param autoReconnect
	 * @param reconnectDelay
	 * @param validateEndpoints
	 */
	void configure(String endpointUrl, SecurityMode securityMode, String certificateAlias,
			IdentityConfig identityConfig, IdentityConfig fallbackIdentityConfig, Long connectTimeout, Long requestTimeout,
			boolean autoReconnect, Integer reconnectDelay, Boolean validateEndpoints);

    /**
     * Counterpart of getUserPassword.
     */
    void setUserPassword(String password);
	
	/**
	 * Get password
	 * @return the password that is used in user / password authentication
	 */
	String getUserPassword();
	
	/**
	 * Besides OpcuaClientException, failure can surface as URISyntaxException or IOException, so
	 * callers must handle all three.
	 */
	void connect() throws OpcuaClientException, URISyntaxException, IOException;

    void connect(OpcuaClientListener listener) throws OpcuaClientException, URISyntaxException, IOException;

    void disconnect();

    boolean isConnected();
    
    /**
     * Returns an Optional rather than null when no session id is available.
     */
    Optional<NodeId> getSessionId();

    /**
     * The outcome is reported as a boolean, but the call may also throw OpcuaClientException, so
     * callers must handle both paths.
     */
    boolean reconnect() throws OpcuaClientException;
    
    boolean isAutoReconnect();
    
    /**
     * Reads node attributes. 
     */
    NodeAttributes readAttributes(String nodeId) throws OpcuaClientException;

    /**
     * Synchronous read.
     * @param config containing AttributeId, DateTime; etc
     * @throws OpcuaClientException if the Session is not connected
     */
    ReadResult read(ReadConfig config) throws OpcuaClientException;

    /**
     * Reads single value if it is valid
     * @param nodeId
     * @param maxAgeSeconds
     * @return
     * @throws OpcuaClientException
     * @throws OpcuaDataValueStatusException
     */
    DataValue readValue(String nodeId, Double maxAgeSeconds) throws OpcuaClientException, OpcuaDataValueStatusException;

    /**
     * Both overloads take node ids, either as strings or as NodeId objects. Unlike readValue,
     * neither declares OpcuaDataValueStatusException, so a bad status stays inside the returned
     * DataValue for the caller to check.
     */
    DataValue[] readValues(Collection<String> nodeId, Double maxAge) throws OpcuaClientException;
    
    DataValue[] readValues(NodeId[] nodeId, Double maxAge) throws OpcuaClientException;

    /**
     * Reads data from historic DB
     * @param startTimestamp
     * @param endTimestamp
     * @param nodeIdString
     * @param aggregateType
     * @param rowLimit
     * @param continuationPoint
     * @return HistoricReadResult containing continuation point and HistoricalDataValue sample list  
     * @throws OpcuaClientException
     */
    HistoricReadResult historyRead(DateTime startTimestamp, DateTime endTimestamp, String nodeIdString, String aggregateType, int rowLimit, Optional<byte[]> continuationPoint) throws OpcuaClientException;

    /**
     * An OPC UA WriteResponse holds one status per written item, so a call that returns normally
     * can still contain failed writes.
     */
    WriteResponse write(WriteData data) throws OpcuaClientException;

    /**
     * Tests OPC UA client connection
     * @throws OpcuaClientException if OPC UA client is not connected
     */
    void testConnection() throws OpcuaClientException;

    /**
     * Method returns unorganized variable nodes. 
     * @param recursive is recursive or is not
     * @return a list with all server variables (all levels) or just variables within the Objects folder
     * @throws OpcuaClientException
     */
	List<Node> scan(boolean recursive) throws OpcuaClientException;

	/**
	 * Method returns mappable Nodes (only variables)
	 * @param recursive - do you want the whole hierarchy or not
	 * @param parent where is the browse path node path which is checked for mappable Nodes (variables only atm!)
	 * @return List of mappable Nodes per device type
	 */
	List<Node> scan(Node parent, boolean recursive) throws OpcuaClientException;
	
	List<Node> scanReverse(Node node) throws OpcuaClientException;

	/**
     * Call method
     * @param methodRequest OPC Ua method request including endpoint url and method ids
     * @return OPC Ua method response
     * @throws OpcuaClientException if server is not connected or call fails
     */
    MethodResponse call(MethodRequest methodRequest) throws OpcuaClientException;

    MethodDescription getMethodDescription(String nodeId) throws OpcuaClientException;
	
    /**
     * Subscription ids passed to unsubscribe, addMonitoredItems and removeMonitoredDataItems are
     * UnsignedInteger, as in the OPC UA protocol.
     */
    SubscriptionResult subscribe(SubscriptionConfig subscriptionConfig, OpcuaSubscriptionNotificationListener listener) throws OpcuaClientException;
    
    void unsubscribe(UnsignedInteger subscriptionId) throws OpcuaClientException;
    
    /**
     * Returns UnsignedInteger values, the same type that removeMonitoredDataItems takes as
     * monitored item ids.
     */
    List<UnsignedInteger> addMonitoredItems(
			UnsignedInteger subscriptionId, List<MonitoredItemConfig> monitoredItems)
			throws OpcuaClientException;
    
    void removeMonitoredDataItems(UnsignedInteger subscriptionId, List<UnsignedInteger> monitoredItemIds) throws OpcuaClientException;
    
	/**
	 * Declares no checked exception, unlike the refreshing variant below.
	 */
	NamespaceTable getNamespaceTable();
	
	/**
	 * Method return the latest OPCUA server NamespaceTable. <br>
	 * IMPORTANT !!! If reason to refresh is mainly that node IDs at server side
	 * are modified you should reconnect the client instead (reconnected sets 
	 * NamespaceTable implicitly)
	 */
	NamespaceTable getNamespaceTable(boolean refresh) throws OpcuaClientException;

	/**
	 * Declares no checked exception, so any failure must show as false or as an unchecked
	 * exception.
	 */
	boolean doesNodeExist(String actNodeIdInt);

	boolean supportsAttribute(String newNodeId, UnsignedInteger attributeId) throws OpcuaClientException;

	/**
	 * The method is looked up by QualifiedName, which pairs a namespace index with a name, so the
	 * name must carry the index from the current namespace table.
	 */
	Node findMethodNode(String parentNodeId, QualifiedName methodName) throws OpcuaClientException;
}
