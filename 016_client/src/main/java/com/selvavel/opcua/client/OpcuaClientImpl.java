/*
 * Holds the settings given to configure, builds a fresh UaClient from them in connect, and then
 * passes each read, write, history, method call, subscription, node lookup and scan request to an
 * injected helper bean along with the current UaClient. configure must run before connect, which
 * throws if it has not. Most other operations use the client that connect creates. The namespace
 * table is cached in a field and refreshed after connect, after a successful reconnect, and when
 * the status listener reports the Running state. Prototype scope makes Spring create a separate
 * instance, with its own settings and client, for each lookup.
 */
package com.selvavel.opcua.client;

import c8y.ua.Node;
import c8y.ua.data.MethodDescription;
import c8y.ua.data.MethodRequest;
import c8y.ua.data.MethodResponse;

import com.selvavel.opcua.client.exception.OpcuaClientException;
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
import com.galbevo.ua.client.ServerStatusListener;
import com.galbevo.ua.client.UaClient;

import java.net.URISyntaxException;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.opcfoundation.ua.application.Session;
import org.opcfoundation.ua.builtintypes.DataValue;
import org.opcfoundation.ua.builtintypes.LocalizedText;
import org.opcfoundation.ua.builtintypes.NodeId;
import org.opcfoundation.ua.builtintypes.UnsignedInteger;
import org.opcfoundation.ua.common.NamespaceTable;
import org.opcfoundation.ua.core.Identifiers;
import org.opcfoundation.ua.core.NodeAttributes;
import org.opcfoundation.ua.core.ServerState;
import org.opcfoundation.ua.core.ServerStatusDataType;
import org.opcfoundation.ua.core.WriteResponse;
import org.opcfoundation.ua.transport.security.AllowAllCertificatesValidator;
import org.opcfoundation.ua.transport.security.SecurityMode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * An implementation of the {@link OpcuaClient} interface, which is an adapter for the {@link UaClient}.
 */
@Component
@Scope("prototype")
public class OpcuaClientImpl implements OpcuaClient {
    private static final Logger log = LoggerFactory.getLogger(OpcuaClientImpl.class);

    /**
     * Null until the first connect. Each later connect disconnects it and replaces it with a new
     * UaClient.
     */
    private UaClient client;
    /**
     * Read by the switch in connect: "userAndPassword" uses the name and password, "certificate"
     * uses the user certificate, key and password, and any other value passes null to
     * setUserIdentity.
     */
    private String userIdentityMode;

    private String serverUrl;
    private String userName;
    private String userPassword;
    private byte[] applicationCert;
    private byte[] applicationPrivateKey;
    private String applicationPkPassword;
    private byte[] userCert;
    private byte[] userPrivateKey;
    private String userPkPassword;
    private SecurityMode securityMode;
    /**
     * In seconds. Stays at 10 when configure receives a null timeout.
     */
    private long timeout = 10;
    /**
     * Seconds between server status checks. Stays at 3 when configure receives null.
     */
    private long statusCheckInterval = 3;
    private boolean autoReconnect = true;
    /**
     * Passed to setMaxResponseMessageSize on each connect. Stays at 30000000 unless configure
     * gives a non-null value.
     */
    private int maxResponseMessageSize = 30000000;
    /**
     * Cached table used by getNamespaceTable. It is set after connect, after a successful
     * reconnect, and when the listener sees the Running state.
     */
    private NamespaceTable namespaceTable;
    /**
     * Set to true only by configure and never cleared. connect checks it through ensureConfigured.
     */
    private boolean configured = false;

    /**
     * Each helper bean below receives the current client as an argument, so the helpers keep no
     * connection of their own.
     */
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
     * Configures the parameters of the client.
     *
     * @param serverUrl            The URL of the server
     * @param securityMode         The secure channel mode
     * @param userIdentityMode     The user identity mode
     * @param userName             The user identity username
     * @param userPassword         The user identity password
     * @param applicationCert      The OPC UA application identity certificate
     * @param applicationPrivateKey The private key for the OPC UA application identity
     * @param applicationPkPassword The password for the private key for the OPC UA application identity
     * @param userCert             The user identity X509 certificate
     * @param userPrivateKey       The user identity X509 private key
     * @param userPkPassword       The user identity X509 private key password
     * @param timeout              The client timeout in seconds
     * @param statusCheckInterval  The status check interval in seconds
     * @param autoReconnect        The auto reconnect option
     * @param maxResponseMessageSize The maximum response message size
     */
    public void configure(String serverUrl, SecurityMode securityMode, String userIdentityMode, String userName, String userPassword,
                          byte[] applicationCert, byte[] applicationPrivateKey, String applicationPkPassword,
                          byte[] userCert, byte[] userPrivateKey, String userPkPassword, Long timeout,
                          Long statusCheckInterval, boolean autoReconnect,  Integer maxResponseMessageSize) {
        // Values are stored as given and nothing is checked here. Errors in certificates, keys or
        // identity mode only surface when connect uses them.
        this.serverUrl = serverUrl;
        this.userName = userName;
        this.userPassword = userPassword;
        this.applicationCert = applicationCert;
        this.applicationPrivateKey = applicationPrivateKey;
        this.applicationPkPassword = applicationPkPassword;
        this.userCert = userCert;
        this.userPrivateKey = userPrivateKey;
        this.userPkPassword = userPkPassword;
        this.securityMode = securityMode;
        // A null boxed option keeps the field default. For example, passing null for timeout and 5
        // for statusCheckInterval leaves the timeout at 10 s and checks status every 5 s.
        if (timeout != null) {
            this.timeout = timeout;
        }
        if (statusCheckInterval != null) {
            this.statusCheckInterval = statusCheckInterval;
        }
        this.autoReconnect = autoReconnect;
        this.userIdentityMode = userIdentityMode;
        if(maxResponseMessageSize != null){
            this.maxResponseMessageSize = maxResponseMessageSize;
        }
        configured = true;
    }

    /**
     * Ensures that the client was configured - {@link #configure} was called
     * @throws RuntimeException - when client was not properly configured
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

    @Override
    public void connect(OpcuaClientListener listener) throws OpcuaClientException, URISyntaxException {
        ensureConfigured();
        // Auto reconnect is turned off before disconnecting so the discarded client does not try
        // to reconnect after it has been replaced.
        if (client != null) {
            client.setAutoReconnect(false);
            client.disconnect();
        }

        // A new UaClient is built on every call, so settings changed through configure take effect
        // at the next connect.
        client = new UaClient(serverUrl);
        // Registered before client.connect(), so status callbacks from the new connection reach
        // the caller's listener.
        if (listener != null) {
            client.addServerStatusListener(internalListener(listener));
        }
        // Any mode other than NONE needs an application identity built from the application
        // certificate, key and password. Any failure while building it is wrapped in
        // OpcuaClientException.
        if (securityMode != SecurityMode.NONE) {
            client.setSecurityMode(securityMode);
            try {
                client.setApplicationIdentity(Tools.createApplicationIdentity(applicationCert, applicationPrivateKey, applicationPkPassword));
            } catch (Exception e) {
                throw new OpcuaClientException("Error creating application identity", e);
            }
        } else {
            client.setSecurityMode(SecurityMode.NONE);
        }

        try {
            // The user name is trimmed but the password is passed unchanged. An exception from
            // building either identity is wrapped as "Error creating user identity".
            switch (userIdentityMode) {
                case "userAndPassword":
                    client.setUserIdentity(new UserIdentity(userName.trim(), userPassword));
                    break;
                case "certificate":
                    client.setUserIdentity(Tools.createUserIdentity(userCert, userPrivateKey, userPkPassword));
                    break;
                default:
                    client.setUserIdentity(null);
            }
        } catch (Exception e) {
            throw new OpcuaClientException("Error creating user identity", e);
        }

        // Timeout and status check interval are both applied in seconds. For example, the defaults
        // give a 10 s timeout and a status check every 3 s.
        client.setTimeout(timeout, TimeUnit.SECONDS);
        client.setAutoReconnect(autoReconnect);
        client.setStatusCheckInterval(statusCheckInterval, TimeUnit.SECONDS);
        client.setMaxResponseMessageSize(maxResponseMessageSize);
        client.setCertificateValidator(new AllowAllCertificatesValidator());
        try {
            // The namespace table is read right after connecting so the cache matches this
            // connection. Only ServiceException is wrapped here.
            client.connect();
            namespaceTable = client.getNamespaceTable();
        } catch (ServiceException e) {
            throw new OpcuaClientException("Couldn't connect to OPC UA server", e);
        }
    }

    /**
     * Forwards every callback to the caller's listener with this OpcuaClientImpl in place of the
     * raw UaClient. onStateChange also reloads the cached namespace table whenever the new state
     * is Running.
     */
    private ServerStatusListener internalListener(OpcuaClientListener listener) {
        return new ServerStatusListener() {
            @Override
            public void onShutdown(UaClient uaClient, long l, LocalizedText localizedText) {
                listener.onShutdown(OpcuaClientImpl.this, l, localizedText);
            }

            @Override
            public void onStateChange(UaClient uaClient, ServerState oldState, ServerState newState) {
                if (newState == ServerState.Running) {
                    // Refresh the namespace table once the server is running again
                    namespaceTable = uaClient.getNamespaceTable();
                }
                listener.onStateChange(OpcuaClientImpl.this, oldState, newState);
            }

            @Override
            public void onStatusChange(UaClient uaClient, ServerStatusDataType serverStatusDataType) {
                listener.onStatusChange(OpcuaClientImpl.this, serverStatusDataType);
            }
        };
    }

    @Override
    public void disconnect() {
        // The client field is kept after disconnect, so isConnected then depends on
        // client.isConnected().
        log.info("Disconnecting client from server {}", serverUrl);
        if (client != null) {
            client.setAutoReconnect(false);
            client.disconnect();
        }
    }

    @Override
    public boolean isConnected() {
        // Returns false before the first connect, because client is still null.
        return client != null && client.isConnected();
    }

    @Override
    public void testConnection() throws OpcuaClientException {
        try {
            // Browses the root folder as one round trip to the server. A ServiceException or
            // StatusException is rethrown as OpcuaClientException.
            client.getAddressSpace().browse(Identifiers.RootFolder);
        } catch (ServiceException | StatusException e) {
            throw new OpcuaClientException("Test connection failed", e);
        }
    }

    @Override
    public Optional<NodeId> getSessionId() {
        // Returns empty when the client is not connected, when there is no session, or when the
        // session has no id.
        if (client.isConnected()) {
            Session session = client.getSession();
            if (Objects.isNull(session)) {
                return Optional.empty();
            }
            return Optional.ofNullable(session.getSessionId());
        }
        return Optional.empty();
    }

    @Override
    public synchronized boolean reconnect() throws OpcuaClientException {
        try {
            boolean result = client.reconnect();
            if (result) {
                // On success the namespace table is re-read with refresh, so later node id
                // conversions use the table reported after reconnecting. A false result leaves the
                // cache as it was.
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

    @Override
    public NodeAttributes readAttributes(String nodeId) throws OpcuaClientException {
        // Each of these read and write methods passes the current client to a helper and returns
        // the helper's result unchanged.
        return attributeReader.readAttributes(nodeId, client);
    }

    @Override
    public ReadResult read(ReadConfig readConfig) throws OpcuaClientException {
        return attributeReader.read(readConfig, client);
    }

    @Override
    public DataValue readValue(String nodeId, Double maxCacheAge) throws OpcuaClientException {
        return attributeReader.readValue(nodeId, maxCacheAge, client);
    }

    @Override
    public WriteResponse write(WriteData writeData) throws OpcuaClientException {
        return attributeWriter.write(writeData, client);
    }

    @Override
    public HistoricReadResult historyRead(DateTime dateFrom, DateTime dateTo, String nodeId, String indexRange, int maxValues, Optional<byte[]> continuationPoint) throws OpcuaClientException {
        // Argument order changes here: the helper takes continuationPoint before maxValues.
        return historyReader.historyRead(dateFrom, dateTo, nodeId, indexRange, continuationPoint, maxValues, client);
    }

    @Override
    public synchronized List<Node> scan(boolean quick) throws OpcuaClientException {
        // The scanner bean is fetched from the application context on each scan and is handed the
        // current client.
        OpcuaAddressSpaceScanner scanner = context.getBean(OpcuaAddressSpaceScanner.class);
        return scanner.scan(getClient(), quick);
    }

    @Override
    public MethodResponse call(MethodRequest request) throws OpcuaClientException {
        try {
            return methodCallExecutor.call(request, client);
        } catch (ServiceException e) {
            // Only ServiceException is rewrapped, reusing its message. An OpcuaClientException
            // from the executor passes through as it is.
            throw new OpcuaClientException(e.getMessage(), e);
        }
    }

    @Override
    public MethodDescription getMethodDescription(String nodeIdString) throws OpcuaClientException {
        try {
            return methodCallExecutor.getMethodDescription(nodeIdString, client);
        } catch (Exception e) {
            // Any exception from building the description is wrapped, reusing its message.
            throw new OpcuaClientException(e.getMessage(), e);
        }
    }

    @Override
    public SubscriptionResult subscribe(SubscriptionConfig subscriptionConfig, OpcuaSubscriptionNotificationListener notificationListener) throws OpcuaClientException {
        // The subscription methods pass the current client to the subscriber along with their
        // arguments.
        return subscriber.subscribe(getClient(), subscriptionConfig, notificationListener);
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
    public void removeMonitoredDataItems(UnsignedInteger subscriptionId, List<UnsignedInteger> monitoredItemIds) throws OpcuaClientException {
        subscriber.removeMonitoredItems(getClient(), subscriptionId, monitoredItemIds);
    }

    @Override
    public NamespaceTable getNamespaceTable() {
        // Lazy load: the client is asked only while the cache is null, using its no-argument
        // getNamespaceTable.
        if (Objects.isNull(namespaceTable)) {
            namespaceTable = client.getNamespaceTable();
        }
        return namespaceTable;
    }

    @Override
    public NamespaceTable getNamespaceTable(boolean refresh) throws OpcuaClientException {
        // With refresh true, the table is re-read through getNamespaceTable(true) and a
        // ServiceException or StatusException is wrapped. With false, this behaves like the
        // no-argument method.
        if (refresh) {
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
        // Passes the node id string and the current client to the address space reader.
        return addressSpaceReader.doesNodeExist(nodeId, client);
    }

    @Override
    public UaClient getClient() {
        // Returns the current UaClient, which is null before connect. Each connect replaces it, so
        // a caller holding an older reference keeps a client that has been disconnected.
        return client;
    }

    /**
     * @return Returns <code>true</code> if client was properly configured - {@link #configure},
     *          otherwise returns <code>false</code>.
     */
    public boolean isConfigured() {
        // Becomes true at the first configure call and stays true, even if later calls pass
        // different settings.
        return configured;
    }
}
