/*
 * Wraps a single OPC UA server connection behind the OpcuaClient interface. configure stores the
 * connection settings, connect builds a fresh UaClient from them, and most other methods hand that
 * client to injected helper beans for reads, writes, history reads, method calls, address-space
 * scans and subscriptions. The live client and a cached namespace table are shared by all these
 * methods. The namespace table is refreshed on connect, when the server reaches Running, after a
 * successful reconnect and on a forced reload. configure must run before connect, and connect must
 * run before any server operation.
 */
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
import com.galbevo.ua.ServiceException;
import com.galbevo.ua.StatusException;
import com.galbevo.ua.UserIdentity;
import com.galbevo.ua.client.AddressSpaceException;
import com.galbevo.ua.client.ServerStatusListener;
import com.galbevo.ua.client.UaClient;
import com.galbevo.ua.nodes.UaMethod;
import com.galbevo.ua.nodes.UaNode;
import com.galbevo.ua.stack.application.Session;
import com.galbevo.ua.stack.builtintypes.DataValue;
import com.galbevo.ua.stack.builtintypes.ExpandedNodeId;
import com.galbevo.ua.stack.builtintypes.LocalizedText;
import com.galbevo.ua.stack.builtintypes.NodeId;
import com.galbevo.ua.stack.builtintypes.QualifiedName;
import com.galbevo.ua.stack.builtintypes.StatusCode;
import com.galbevo.ua.stack.builtintypes.UnsignedInteger;
import com.galbevo.ua.stack.common.NamespaceTable;
import com.galbevo.ua.stack.core.Identifiers;
import com.galbevo.ua.stack.core.NodeAttributes;
import com.galbevo.ua.stack.core.ServerState;
import com.galbevo.ua.stack.core.ServerStatusDataType;
import com.galbevo.ua.stack.core.UserTokenType;
import com.galbevo.ua.stack.core.WriteResponse;
import com.galbevo.ua.stack.transport.security.AllowAllCertificatesValidator;
import com.galbevo.ua.stack.transport.security.SecurityMode;

import java.net.URISyntaxException;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives every bean request a separate instance, so each server connection keeps
 * its own settings, UaClient and namespace cache.
 */
@Component
@Scope("prototype")
public class OpcuaClientImpl implements OpcuaClient {

    private static final Logger log = LoggerFactory.getLogger(OpcuaClientImpl.class);

    /**
     * Null until connect runs; each later connect disconnects the previous client and replaces it.
     */
    private UaClient client;

    /**
     * connect parses this with UserTokenType.valueOf, so it must spell an enum constant exactly,
     * such as "UserName" or "Certificate". Other constants give an anonymous (null) identity. A
     * string that matches no constant makes valueOf throw, and connect wraps that as an
     * OpcuaClientException.
     */
    private String userIdentityMode;
    private String serverUrl;

    private String userName, userPassword;
    private IdentityConfig applicationIdentityConfig, userIdentityConfig;
    private SecurityMode securityMode;
    /**
     * Both are in seconds and applied with TimeUnit.SECONDS. A null argument to configure keeps
     * the current value: these defaults on the first call, or an earlier configured value on a
     * repeat call.
     */
    private long timeout = 10, statusCheckInterval = 3;
    private boolean autoReconnect = true;
    /**
     * Handed to setMaxResponseMessageSize on connect; configure leaves it unchanged when given
     * null.
     */
    private int maxResponseMessageSize = 30000000; // default 30 MB
    /**
     * Boxed so configure can pass a caller's null through unchanged to
     * setValidateDiscoveredEndpoints.
     */
    private Boolean validateEndpoints;

    /**
     * Cache used to turn string node ids into NodeIds; getNamespaceTable fills it lazily when
     * still null.
     */
    private NamespaceTable namespaceTable;

    /**
     * Only the configure overloads set this to true; connect checks it through ensureConfigured.
     */
    private boolean configured = false;


    @Autowired
    private OpcuaSubscriber subscriber;

    @Autowired
    private ApplicationContext context;

    @Autowired
    private OpcuaAddressSpaceReader addressSpaceReader;

    @Autowired
    private OpcuaMethodCallExecutor methodCallExecutor;

    @Autowired
    private OpcuaAttributeWriter attributeWriter;

    @Autowired
    private OpcuaAttributeReader attributeReader;
    @Autowired
    private OpcuaHistoryReader historyReader;

    /**
     * Username/password variant: credentials for the UserName token come from userName and
     * userPassword. userIdentityConfig is replaced with a new, empty IdentityConfig.
     */
    @Override
    public void configure(String serverUrl, SecurityMode securityMode, String userIdentityMode, String userName, String userPassword,
                          IdentityConfig applicationIdentityConfig, Long timeout, Long statusCheckInterval,
                          boolean autoReconnect, Integer maxResponseMessageSize, Boolean validateEndpoints) {
        this.serverUrl = serverUrl;
        this.userName = userName;
        this.userPassword = userPassword;
        this.applicationIdentityConfig = applicationIdentityConfig;
        this.userIdentityConfig = new IdentityConfig();
        this.securityMode = securityMode;
        if (timeout != null) {
            this.timeout = timeout;
        }
        if (statusCheckInterval != null) {
            this.statusCheckInterval = statusCheckInterval;
        }

        this.autoReconnect = autoReconnect;
        this.userIdentityMode = userIdentityMode;
        if (maxResponseMessageSize != null) {
            this.maxResponseMessageSize = maxResponseMessageSize;
        }
        this.validateEndpoints = validateEndpoints;

        this.configured = true;
    }

    /**
     * Certificate variant: the user certificate, key and password come from userIdentityConfig.
     * userName becomes the empty string and userPassword keeps whatever value it already had.
     */
    @Override
    public void configure(String serverUrl, SecurityMode securityMode, String userIdentityMode, IdentityConfig identityConfig,
            IdentityConfig userIdentityConfig, Long timeout, Long statusCheckInterval, boolean autoReconnect,
            Integer maxResponseMessageSize, Boolean validateEndpoints) {
        this.serverUrl = serverUrl;
        this.userName = "";
        this.applicationIdentityConfig = identityConfig;
        this.userIdentityConfig = userIdentityConfig;
        this.securityMode = securityMode;
        if (timeout != null) {
            this.timeout = timeout;
        }
        if (statusCheckInterval != null) {
            this.statusCheckInterval = statusCheckInterval;
        }

        this.autoReconnect = autoReconnect;
        this.userIdentityMode = userIdentityMode;
        if (maxResponseMessageSize != null) {
            this.maxResponseMessageSize = maxResponseMessageSize;
        }
        this.validateEndpoints = validateEndpoints;

        this.configured = true;

    }

    /**
     * Throws an unchecked exception, so callers that skip configure fail before any UaClient is
     * built.
     */
    private void ensureConfigured() {
        if (!configured) {
            throw new RuntimeException("Client was not configured! Use configure method first.");
        }
    }

    @Override
    public void connect() throws OpcuaClientException, URISyntaxException {
        connect(null);
    }

    /**
     * Order matters: tear down any old client, create a new one, register the listener, set
     * security and user identity, apply the tuning settings, then connect and load the namespace
     * table.
     */
    @Override
    public void connect(OpcuaClientListener listener) throws OpcuaClientException, URISyntaxException {
        ensureConfigured();

        // Auto-reconnect is switched off before disconnecting so the discarded client is not left
        // trying to re-establish its session.
        if (client != null) {
            client.setAutoReconnect(false);
            client.disconnect();
        }

        client = new UaClient(serverUrl);

        // Only one listener is attached per client. A null listener means no server status events
        // are forwarded.
        if (listener != null) {
            client.addServerStatusListener(internalListener(listener));
        }

        // Any mode other than NONE needs an application identity built from
        // applicationIdentityConfig. A failure there is wrapped, whatever its type.
        if (this.securityMode != SecurityMode.NONE) {
            client.setSecurityMode(this.securityMode);
            try {
                client.setApplicationIdentity(buildApplicationIdentity(applicationIdentityConfig));
            } catch (Exception e) {
                throw new OpcuaClientException("Error creating application identity", e);
            }
        } else {
            client.setSecurityMode(SecurityMode.NONE);
        }

        try {
            // The switch has three outcomes: UserName sends the trimmed user name with the
            // password as given, Certificate builds an identity from userIdentityConfig, and every
            // other token type leaves the identity null.
            switch (UserTokenType.valueOf(this.userIdentityMode)) {
            case UserName:
                client.setUserIdentity(new UserIdentity(userName.trim(), userPassword));
                break;
            case Certificate:
                client.setUserIdentity(Tools.createUserIdentity(userIdentityConfig.getCertificate(),
                           userIdentityConfig.getPrivateKey(), userIdentityConfig.getPassword()));
                break;
            default:
                client.setUserIdentity(null);
                break;
            }
        } catch (Exception e) {
            throw new OpcuaClientException("Error creating user identity", e);
        }

        client.setTimeout(timeout, TimeUnit.SECONDS);
        client.setAutoReconnect(autoReconnect);
        client.setStatusCheckInterval(statusCheckInterval, TimeUnit.SECONDS);
        client.setMaxResponseMessageSize(maxResponseMessageSize);
        // Every server certificate is accepted by this validator, regardless of the security mode.
        client.setCertificateValidator(new AllowAllCertificatesValidator());
        client.setValidateDiscoveredEndpoints(validateEndpoints);

        // The namespace table is read right after connecting, so string node ids resolve against
        // this server's table. Only a ServiceException from connect is wrapped here.
        try {
            client.connect();
            namespaceTable = client.getNamespaceTable();
        } catch (ServiceException e) {
            throw new OpcuaClientException("Couldn't connect to OPC UA server", e);
        }
    }

    /**
     * Adapts SDK callbacks to OpcuaClientListener, passing this wrapper in place of the raw
     * UaClient so listeners work through the OpcuaClient interface.
     */
    private ServerStatusListener internalListener(OpcuaClientListener listener) {
        return new ServerStatusListener() {
            @Override
            public void onShutdown(UaClient client, long secondsTillShutdown, LocalizedText shutdownReason) {
                listener.onShutdown(OpcuaClientImpl.this, secondsTillShutdown, shutdownReason);
            }

            @Override
            public void onStateChange(UaClient client, ServerState oldState, ServerState newState) {
                // Reloading the table when the server returns to Running keeps namespace indices
                // aligned with what the server currently publishes.
                if (newState == ServerState.Running) {
                    namespaceTable = client.getNamespaceTable();
                }
                listener.onStateChange(OpcuaClientImpl.this, oldState, newState);
            }

            @Override
            public void onStatusChange(UaClient client, ServerStatusDataType status, StatusCode oldStatus) {
                listener.onStatusChange(OpcuaClientImpl.this, status, oldStatus);
            }
        };
    }

    /**
     * The UaClient object is kept after disconnect, so isConnected reports false but reconnect can
     * still be attempted on it.
     */
    @Override
    public void disconnect() {
        log.info("Disconnecting client from server {}", serverUrl);
        if (client != null) {
            client.setAutoReconnect(false);
            client.disconnect();
        }
    }

    @Override
    public boolean isConnected() {
        return client != null && client.isConnected();
    }

    /**
     * Browsing the root folder forces one real service round trip; any service or status failure
     * is reported as a failed test.
     */
    @Override
    public void testConnection() throws OpcuaClientException {
        try {
            client.getAddressSpace().browse(Identifiers.RootFolder);
        } catch (ServiceException | StatusException e) {
            throw new OpcuaClientException("Test connection failed", e);
        }
    }

    /**
     * Returns empty when the client is not connected, when there is no session, or when the
     * session has no id.
     */
    @Override
    public Optional<NodeId> getSessionId() {
        if (client.isConnected()) {
            final Session session = client.getSession();
            if (Objects.isNull(session)) {
                return Optional.empty();
            }
            return Optional.ofNullable(session.getSessionId());
        }
        return Optional.empty();
    }

    /**
     * Synchronized so concurrent callers don't run overlapping reconnects. After a successful
     * reconnect the namespace table is force-reloaded; if that reload fails, an
     * OpcuaClientException is thrown even though the reconnect itself succeeded.
     */
    @Override
    public synchronized boolean reconnect() throws OpcuaClientException {
        try {
            boolean result = client.reconnect();
            if (result) {
                getNamespaceTable(true);
            }
            return result;
        } catch (ServiceException e) {
            throw new OpcuaClientException("Unable to reconnect", e);
        }
    }

    @Override
    public boolean isAutoReconnect() {
        return autoReconnect;
    }

    /**
     * These read methods forward to attributeReader with the current client, so they need a prior
     * connect.
     */
    @Override
    public NodeAttributes readAttributes(String nodeId) throws OpcuaClientException {
        return attributeReader.readAttributes(nodeId, client);
    }

    @Override
    public ReadResult read(ReadConfig readConfig) throws OpcuaClientException {
        return attributeReader.read(readConfig, client);
    }

    @Override
    public DataValue readValue(String nodeId, Double maxCacheAge) throws OpcuaClientException, OpcuaDataValueStatusException {
        return attributeReader.readValue(nodeId, maxCacheAge, client);
    }

    @Override
    public DataValue[] readValues(Collection<String> nodeIds, Double maxAge) throws OpcuaClientException {
        return attributeReader.readValues(nodeIds, maxAge, client);
    }

    public DataValue[] readValues(final NodeId[] nodeIds, Double maxAge) throws OpcuaClientException {
        return attributeReader.readValues(nodeIds, maxAge, client);
    }

    @Override
    public WriteResponse write(final WriteData writeData) throws OpcuaClientException {
        return this.attributeWriter.write(writeData, client);
    }

    /**
     * historyReader expects continuationPoint before maxValues, so the arguments are reordered on
     * the way through.
     */
    @Override
    public HistoricReadResult historyRead(final DateTime dateFrom, final DateTime dateTo, final String nodeId,
            final String indexRange, final int maxValues, Optional<byte[]> continuationPoint) throws OpcuaClientException {
        return historyReader.historyRead(dateFrom, dateTo, nodeId, indexRange, continuationPoint, maxValues, client);
    }

    /**
     * The scanner is looked up from the application context on every call instead of being
     * injected. Only this whole-space scan is synchronized; the node-based scans below are not.
     */
    @Override
    public synchronized List<Node> scan(boolean cacheBrowse) throws OpcuaClientException {
        OpcuaAddressSpaceScanner addressSpaceScanner = context.getBean(OpcuaAddressSpaceScanner.class);
        return addressSpaceScanner.scan(getClient(), cacheBrowse);
    }

    @Override
    public List<Node> scan(Node node, boolean cacheBrowse) throws OpcuaClientException {
        OpcuaAddressSpaceScanner addressSpaceScanner = context.getBean(OpcuaAddressSpaceScanner.class);
        return addressSpaceScanner.scan(getClient(), node, cacheBrowse);
    }

    @Override
    public List<Node> scanReverse(Node node) throws OpcuaClientException {
        OpcuaAddressSpaceScanner addressSpaceScanner = context.getBean(OpcuaAddressSpaceScanner.class);
        return addressSpaceScanner.scanReverse(getClient(), node);
    }

    /**
     * Only ServiceException is caught and re-thrown with its own message. getMethodDescription
     * below catches every Exception the same way.
     */
    @Override
    public MethodResponse call(final MethodRequest methodRequest) throws OpcuaClientException {
        try {
            return methodCallExecutor.call(methodRequest, client);
        } catch (ServiceException e) {
            throw new OpcuaClientException(e.getMessage(), e);
        }
    }

    @Override
    public MethodDescription getMethodDescription(final String nodeId) throws OpcuaClientException {
        try {
            return methodCallExecutor.getMethodDescription(nodeId, client);
        } catch (Exception e) {
            throw new OpcuaClientException(e.getMessage(), e);
        }
    }

    /**
     * The subscription methods pass the current client, so subscriptions made before a new connect
     * stay tied to the old client.
     */
    @Override
    public SubscriptionResult subscribe(SubscriptionConfig config, OpcuaSubscriptionNotificationListener listener) throws OpcuaClientException {
        return subscriber.subscribe(getClient(), config, listener);
    }

    @Override
    public void unsubscribe(UnsignedInteger subscriptionId) throws OpcuaClientException {
        subscriber.unsubscribe(getClient(), subscriptionId);
    }

    @Override
    public List<UnsignedInteger> addMonitoredItems(UnsignedInteger subscriptionId, List<MonitoredItemConfig> monitoredItemConfigs) throws OpcuaClientException {
        return subscriber.addMonitoredItems(getClient(), subscriptionId, monitoredItemConfigs);
    }

    @Override
    public void removeMonitoredDataItems(UnsignedInteger subscriptionId, List<UnsignedInteger> monitoredItemsIds) throws OpcuaClientException {
        subscriber.removeMonitoredItems(getClient(), subscriptionId, monitoredItemsIds);
    }

    /**
     * Loads the table from the client only when none is cached; after that the cached table is
     * returned unchanged.
     */
    @Override
    public NamespaceTable getNamespaceTable() {
        if (Objects.isNull(namespaceTable)) {
            namespaceTable = client.getNamespaceTable();
        }
        return namespaceTable;
    }

    /**
     * With forceReload true, a fresh table is requested from the server and cached. With false,
     * this behaves exactly like the no-argument version.
     */
    @Override
    public NamespaceTable getNamespaceTable(boolean forceReload) throws OpcuaClientException {
        if (forceReload) {
            try {
                namespaceTable = client.getNamespaceTable(true);
            } catch (ServiceException | StatusException e) {
                throw new OpcuaClientException("Unable to get namespace table", e);
            }
        }
        return getNamespaceTable();
    }

    @Override
    public boolean doesNodeExist(String nodeId) {
        return addressSpaceReader.doesNodeExist(nodeId, client);
    }

    /**
     * The string id is resolved through the namespace table before the address-space lookup. An
     * unknown node surfaces as an AddressSpaceException, which is wrapped.
     */
    @Override
    public boolean supportsAttribute(String nodeId, UnsignedInteger attributeId) throws OpcuaClientException {
        try {
            return client.getAddressSpace()
                    .getNode(NodeIds.parseNodeId(NodeIds.toNodeId(getNamespaceTable(), nodeId)))
                    .supportsAttribute(attributeId);
        } catch (ServiceException | AddressSpaceException e) {
            throw new OpcuaClientException("Unable to validate node attribute support", e);
        }
    }


    /**
     * The search may also look in the node's type definition. For example, an instance node
     * without the method whose type declares it yields the type's method NodeId, returned as a
     * Node with only that id set.
     */
    @Override
    public Node findMethodNode(String itemId, QualifiedName browseName) throws OpcuaClientException {
        try {
            String methodNodeId = findMethodNodeId(itemId, browseName, true);
            if (Objects.isNull(methodNodeId)) {
                throw new OpcuaClientException(String.format("No method defined for given node: %s with browse name: %s", itemId, browseName));
            }
            if (log.isDebugEnabled()) {
                log.debug("Found method node: {} for node: {} and browse name: {}", methodNodeId, itemId, browseName);
            }
            return Node.builder().nodeId(methodNodeId).build();
        } catch (ServiceException | AddressSpaceException e) {
            throw new OpcuaClientException("Unable to get node method", e);
        }
    }

    public UaClient getClient() {
        return this.client;
    }

    /**
     * Searches the node for a method with the given browse name. If none is found and
     * findInTypeDefinition is true, it recurses once into the node's type definition with the flag
     * false, so the lookup never goes more than one type level deep.
     */
    private String findMethodNodeId(String itemId, QualifiedName browseName, boolean findInTypeDefinition)
            throws AddressSpaceException, ServiceException, OpcuaClientException {
        try {
            UaNode node = client.getAddressSpace()
                    .getNode(NodeIds.parseNodeId(NodeIds.toNodeId(getNamespaceTable(), itemId)));

            UaMethod method = node.getMethod(browseName);
            if (Objects.isNull(method) && findInTypeDefinition) {
                log.info("Searching method in type definition");
                ExpandedNodeId typeDefinition = client.getAddressSpace()
                        .getTypeDefinition(NodeIds.parseNodeId(NodeIds.toNodeId(getNamespaceTable(), itemId)));
                if (Objects.nonNull(typeDefinition)) {
                    return findMethodNodeId(NodeIds.expandableNodeIdToNodeId(getNamespaceTable(), typeDefinition), browseName, false);
                }
            }

            // Also reached when the type definition is null, in which case the result is null and
            // findMethodNode reports that no method is defined.
            return Objects.isNull(method) ? null : method.getNodeId().toString();
        } catch (Exception ex) {
            throw new OpcuaClientException("Unable to get NodeId", ex);
        }
    }

    /**
     * Used by connect for every security mode except NONE; it delegates to Tools with the
     * certificate, private key and password from the given config.
     */
    public SelvavelApplicationIdentity buildApplicationIdentity(IdentityConfig applicationIdentityConfig) throws OpcuaClientException {
        return Tools.createApplicationIdentity(applicationIdentityConfig.getCertificate(), applicationIdentityConfig.getPrivateKey(), applicationIdentityConfig.getPassword());
    }

    /**
     * These accessors expose the stored settings. Changing the password affects only the next
     * connect, because connect reads userPassword when it builds the user identity.
     */
    public String getUserPassword() {
        return userPassword;
    }

    public void setUserPassword(String userPassword) {
        this.userPassword = userPassword;
    }

    public IdentityConfig getApplicationIdentityConfig() {
        return applicationIdentityConfig;
    }

    public IdentityConfig getUserIdentityConfig() {
        return userIdentityConfig;
    }

    public boolean isConfigured() {
        return configured;
    }
}
