/*
 * Manages the gateway's client connections to OPC UA servers and tracks them in a concurrent map
 * from server identifier to the client and the config it connected with. connect builds a client
 * from a server config: it settles endpoint validation, application identity and security mode,
 * decrypts the password and picks a certificate or user-name identity. It then connects unless the
 * target state is disabled, may re-encrypt the password and write the config to the inventory, and
 * finally registers the client and publishes a connected event. disconnect removes the map entry
 * first, then closes the client and publishes a disconnected event. Event listeners answer a
 * dropped connection with an optional manual reconnect, and an established connection by
 * persisting the server's namespace table with retries; on bean shutdown every stored client is
 * closed and the map cleared.
 */
package com.selvavel.opcua.client.gateway.connection;

import c8y.ua.ClientConfig;
import c8y.ua.IdentityConfig;
import c8y.ua.data.DeviceTypeMappedNodeCollection;

import com.selvavel.model.idtype.GId;
import com.selvavel.opcua.client.OpcuaClient;
import com.selvavel.opcua.client.SecurityModeParser;
import com.selvavel.opcua.client.exception.OpcuaClientException;
import com.selvavel.opcua.client.gateway.GatewayManager;
import com.selvavel.opcua.client.gateway.ServerIdentifier;
import com.selvavel.opcua.client.gateway.configuration.GatewayGeneralConfiguration;
import com.selvavel.opcua.client.gateway.configuration.InventoryUpdateProcessingModeConfiguration;
import com.selvavel.opcua.client.gateway.connection.exception.OpcuaConnectionException;
import com.selvavel.opcua.client.gateway.connection.model.ConnectionEstablishedEvent;
import com.selvavel.opcua.client.gateway.connection.model.NamespaceTableChangedEvent;
import com.selvavel.opcua.client.gateway.connection.model.ServerConnectedEvent;
import com.selvavel.opcua.client.gateway.connection.model.ServerConnectionDroppedEvent;
import com.selvavel.opcua.client.gateway.connection.model.ServerConnectionFailedEvent;
import com.selvavel.opcua.client.gateway.connection.model.ServerDisconnectedEvent;
import com.selvavel.opcua.client.gateway.connection.security.KeystoreRetriever;
import com.selvavel.opcua.client.gateway.encryption.EncryptionService;
import com.selvavel.opcua.client.gateway.exception.ServerNotConnectedException;
import com.selvavel.opcua.client.gateway.jmx.ServerMonitoringMBean;
import com.selvavel.opcua.client.gateway.monitoring.OpcuaServerStateChangeListener;
import com.selvavel.opcua.client.gateway.platform.configuration.PlatformProvider;
import com.selvavel.opcua.client.gateway.platform.repository.MappedNodesRepository;
import com.selvavel.opcua.common.repository.InventoryRepository;
import com.selvavel.rest.representation.inventory.ManagedObjectRepresentation;
import com.galbevo.ua.stack.common.NamespaceTable;
import com.galbevo.ua.stack.core.UserTokenType;
import com.galbevo.ua.stack.transport.security.SecurityMode;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PreDestroy;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Component
public class ConnectionManager {

    private static final Logger log = LoggerFactory.getLogger(ConnectionManager.class);

    @Autowired
    private EncryptionService encryptionService;

    @Autowired
    private PlatformProvider platformProvider;

    @Autowired
    private ApplicationContext context;

    /**
     * Holds only servers whose target state is not disabled and whose connect succeeded; entries
     * are added at the end of connect and removed by disconnect, disconnectOnDestroy and the
     * shutdown clear.
     */
    private Map<ServerIdentifier, ClientWithConfig> clientMap;

    @Autowired
    @Qualifier("pmAwareInventoryRepository")
    private InventoryRepository inventoryRepository;

    @Autowired
    @Qualifier("mappedNodesRepository")
    private MappedNodesRepository mappedNodesRepository;

    @Autowired
    private ApplicationEventPublisher eventPublisher;

    @Autowired
    private KeystoreRetriever keystoreRetriever;

    @Autowired
    private ServerMonitoringMBean mbean;

    @Autowired
    private GatewayGeneralConfiguration gatewayGeneralConfiguration;

    @Autowired
    private InventoryUpdateProcessingModeConfiguration processingModeConfiguration;


    public ConnectionManager() {
        // A ConcurrentHashMap lets closeAllConnections remove entries while iterating its key set,
        // and lets callers and listeners read it without extra locking.
        clientMap = new ConcurrentHashMap<>();
    }

    /**
     * Mutates clientConfig: the encrypted flag is defaulted to false, the password may be
     * decrypted in place and later re-encrypted, and this same object is stored in the map. The
     * client is returned even when the target state is disabled, in which case it is configured
     * but neither connected nor stored.
     */
    public OpcuaClient connect(ServerIdentifier serverIdentifier, ClientConfig clientConfig) throws OpcuaConnectionException {

        // Keeps the password exactly as received, so an encrypted value can be restored on the
        // client after connecting with the decrypted one.
        String passwordSafe = clientConfig.getUserPassword();

        // The key parts are fetched up front because they serve both the decrypt branch before
        // connecting and the encrypt branch after it.
        String secret = encryptionService.fetchSecret();
        String salt = encryptionService.fetchSalt();
        String iv = encryptionService.fetchIv();

        log.info("Configuring connection to OPC-UA Server: {}", serverIdentifier.getName());

        Boolean endpointValidation = gatewayGeneralConfiguration.getValidateDiscoveredEndpoints();
        // A non-null server setting overrides the global one: global true with server null gives
        // true, global true with server false gives false, and if both are null the result stays
        // null.
        endpointValidation = Objects.nonNull(clientConfig.getValidateDiscoveredEndpoints()) ? clientConfig.getValidateDiscoveredEndpoints() : endpointValidation;
        log.info("Endpoint validation: Global setting {} / Server setting {} ==>  {}",
                getLabel(gatewayGeneralConfiguration.getValidateDiscoveredEndpoints()),
                getLabel(clientConfig.getValidateDiscoveredEndpoints()),
                getLabel(endpointValidation));

        IdentityConfig applicationIdentity;
        try {
            // Any failure getting the application identity, including the bean lookup, is wrapped
            // as OpcuaConnectionException before the server is registered with the monitoring
            // bean.
            GatewayManager gatewayManager = context.getBean(GatewayManager.class);
            applicationIdentity = gatewayManager.getApplicationIdentity();
        } catch (Exception e) {
            log.error("Error getting gateways application identity");
            throw new OpcuaConnectionException(e);
        }
        SecurityMode securityMode = SecurityModeParser.parse(clientConfig.getSecurityMode());


        // Registration with the monitoring bean happens before connecting, so disabled servers and
        // failed connections are registered too; within this class removeServer is called only
        // from disconnect, and only for servers present in the map.
        mbean.addServer(serverIdentifier.getName(), clientConfig);
        // A client bean is obtained from the context on every call to connect.
        OpcuaClient client = context.getBean(OpcuaClient.class);

        // A null flag is normalised to false so the unboxing check after connecting cannot throw;
        // a true flag means the stored password is AES-GCM ciphertext, which is decrypted into the
        // config before the client is configured.
        if (Objects.isNull(clientConfig.getPasswordEncrypted())) {
            clientConfig.setPasswordEncrypted(false);
        } else if (clientConfig.getPasswordEncrypted()) {
            try {
                passwordSafe = clientConfig.getUserPassword();
                clientConfig.setUserPassword(new String(EncryptionService.decryptAESGCM(secret, salt, iv, passwordSafe)));
            } catch (Exception ex) {
                log.error("Problems while trying to decrypt, cause: {}", ex.getMessage());
                throw new OpcuaConnectionException(ex);
            }
        }

        // Set the authentication
        if (UserTokenType.Certificate.toString().equalsIgnoreCase(clientConfig.getUserIdentityMode())) {
            log.info("New client config with Certificate");
            // Certificate mode is matched case-insensitively against the token type name; the user
            // certificate and key come from the keystore read in getUserIdentity.
            IdentityConfig userIdentity;
            try {
                userIdentity = getUserIdentity(clientConfig);
            } catch (Exception e) {
                log.error("Error reading user identity from client config!");
                throw new OpcuaConnectionException(e);
            }
            client.configure(clientConfig.getServerUrl(), securityMode, clientConfig.getUserIdentityMode(), applicationIdentity, userIdentity, clientConfig.getTimeout(),
                    clientConfig.getStatusCheckInterval(), clientConfig.isAutoReconnect(), clientConfig.getMaxResponseMessageSize(), endpointValidation);
        } else {
            // IssuedToken is rejected here with a case-sensitive comparison; every other mode,
            // anonymous and user name included, goes to the user-name overload of configure.
            if (UserTokenType.IssuedToken.toString().equals(clientConfig.getUserIdentityMode())) {
                log.error("Not supported UserIdentityMode {} used", clientConfig.getUserIdentityMode());
                throw new OpcuaConnectionException( new Throwable("Not supported UserIdentityMode"+ clientConfig.getUserIdentityMode()+"used"));
            }
            log.info("New client config with userName or Anonymous");
            client.configure(clientConfig.getServerUrl(), securityMode, clientConfig.getUserIdentityMode(), clientConfig.getUserName(), clientConfig.getUserPassword(),
                    applicationIdentity, clientConfig.getTimeout(), clientConfig.getStatusCheckInterval(), clientConfig.isAutoReconnect(), clientConfig.getMaxResponseMessageSize(),
                    endpointValidation);
        }

        // A listener bean is created with the server identifier and monitoring bean as arguments
        // and handed to the client when connecting.
        OpcuaServerStateChangeListener serverStatusListener = context.getBean(OpcuaServerStateChangeListener.class,
                serverIdentifier, mbean);

        // Any target state other than the literal disabled, null included, leads to a connection
        // attempt; a failure bumps the failed-attempt counter, publishes a failure event and
        // aborts connect, so the password write-back and map registration below are skipped.
        if (!"disabled".equals(clientConfig.getTargetConnectionState())) {
            try {
                client.connect(serverStatusListener);
                log.info("Connection is being established to server: {}", serverIdentifier);
            } catch (Exception e) {
                log.error("Connection to server {} failed, cause {}.", serverIdentifier.getName(), e.getMessage());
                mbean.increaseFailedConnectionAttemptsForServer(serverIdentifier.getName());
                eventPublisher.publishEvent(new ServerConnectionFailedEvent(serverIdentifier, e.getMessage()));
                throw new OpcuaConnectionException(e);
            }
            log.info("Connected to server {} successfully", serverIdentifier);
        }

        // If the password arrived encrypted, the client is given back the ciphertext kept in
        // passwordSafe after connecting with the plaintext. Otherwise, when platform credentials
        // exist, a non-empty password is encrypted into the config and the whole config is written
        // to the server's managed object, so the next connect takes the decrypt branch.
        if (clientConfig.getPasswordEncrypted()) {
            client.setUserPassword(passwordSafe);
        } else if (platformProvider.isCredentialsAvailable()) {
            try {
                if (StringUtils.isNotEmpty(client.getUserPassword())) {
                    clientConfig.setUserPassword(EncryptionService.encryptAESGCM(secret, salt, clientConfig.getUserPassword().getBytes()));
                    clientConfig.setPasswordEncrypted(true);
                    log.info("Encrypted password set");
                }

                ManagedObjectRepresentation serverMO = new ManagedObjectRepresentation();
                serverMO.set(clientConfig, "c8y_ua_ClientConfig");
                serverMO.setId(serverIdentifier.getInventoryIdentifier());
                // The update runs even when no password was present, persisting the config as it
                // is; any failure is only logged and does not abort the connection.
                inventoryRepository.update(serverMO, processingModeConfiguration.getServerUpdateProcessingMode());
                log.info("Inventory updated with new password");
            } catch (Exception ex) {
                log.error("Problems while trying to encrypt, cause: {}", ex.getMessage());
            }
        }
        // Registration and the connected event come last, so listeners of ServerConnectedEvent see
        // the config with the password already re-encrypted when that branch ran.
        if(!"disabled".equals(clientConfig.getTargetConnectionState())) {
            clientMap.put(serverIdentifier, ClientWithConfig.from(client, clientConfig));
            eventPublisher.publishEvent(new ServerConnectedEvent(serverIdentifier, clientConfig));
        }
        return client;
    }

    /**
     * Counts only registered clients, so disabled servers and failed connects are not included.
     */
    public int clientMapSize() {
        return clientMap.size();
    }

    public OpcuaClient getClient(String serverId) throws ServerNotConnectedException {
        // A server not in the map, whether disabled, failed or disconnected, raises
        // ServerNotConnectedException.
        Optional<OpcuaClient> connection = this.getConnection(new ServerIdentifier(GId.asGId(serverId)));
        if (connection.isEmpty()) {
            throw new ServerNotConnectedException(serverId);
        }
        return connection.get();
    }

    /**
     * With no keystore binary id the returned identity is empty. Otherwise the binary is loaded as
     * a JKS keystore with the keystore password, and the entry under alias opcuauser supplies the
     * certificate and private key, each as Base64 text of its encoded bytes; the certificate
     * password both unlocks the key and is copied into the identity.
     */
    private IdentityConfig getUserIdentity(ClientConfig clientConfig) throws CertificateException, NoSuchAlgorithmException, IOException, KeyStoreException, UnrecoverableKeyException {
        IdentityConfig identity = new IdentityConfig();
        if (clientConfig.getKeystoreBinaryId() != null) {
            byte[] keystore = keystoreRetriever.readKeystoreFromBinary(clientConfig.getKeystoreBinaryId());
            KeyStore ks = KeyStore.getInstance("JKS");
            ks.load(new ByteArrayInputStream(keystore), clientConfig.getKeystorePass().toCharArray());
            if (ks.containsAlias("opcuauser")) {
                Certificate certificate = ks.getCertificate("opcuauser");
                identity.setCert(new String(Base64.getEncoder().encode(certificate.getEncoded())));

                Key privateKey = ks.getKey("opcuauser", clientConfig.getCertificatePass().toCharArray());
                identity.setPk(new String(Base64.getEncoder().encode(privateKey.getEncoded())));
                identity.setPassword(clientConfig.getCertificatePass());
            } else {
                // A keystore without that alias is reported as CertificateException, which connect
                // wraps into OpcuaConnectionException.
                throw new CertificateException("Keystore doesn't contain certificate with alias: " + "opcuauser");
            }
        }
        return identity;
    }

    /**
     * Being in the map means connect succeeded for a non-disabled server and no disconnect has
     * happened since; the client's live state is not queried.
     */
    public boolean isServerConnected(ServerIdentifier serverIdentifier) {
        return clientMap.containsKey(serverIdentifier);
    }

    public Collection<ServerIdentifier> getAllServerIdentifiers() {
        // Returns the map's live key-set view, which reflects later connects and disconnects.
        return clientMap.keySet();
    }

    /**
     * An existing entry is returned as is and the given config is ignored; otherwise a full
     * connect runs, which can return an unregistered client when the target state is disabled.
     */
    public OpcuaClient getOrConnect(ServerIdentifier serverIdentifier, ClientConfig clientConfig) throws OpcuaConnectionException {
        if (isServerConnected(serverIdentifier)) {
            log.debug("Server already connected: " + serverIdentifier);
            return clientMap.get(serverIdentifier).client;
        } else {
            return connect(serverIdentifier, clientConfig);
        }
    }

    public Optional<OpcuaClient> getConnection(ServerIdentifier serverIdentifier) {
        // Empty when the server is not in the map.
        return Optional.ofNullable(clientMap.get(serverIdentifier)).map(clientWithConfig -> clientWithConfig.client);
    }

    public Optional<ClientConfig> getClientConfig(ServerIdentifier serverIdentifier) {
        return Optional.ofNullable(clientMap.get(serverIdentifier)).map(clientWithConfig -> clientWithConfig.config);
    }

    /**
     * Pairs a client with the config it was connected with, which may hold the re-encrypted
     * password.
     */
    protected static class ClientWithConfig {
        OpcuaClient client;
        ClientConfig config;

        static ClientWithConfig from(OpcuaClient client, ClientConfig config) {
            return new ClientWithConfig(client, config);
        }

        public ClientWithConfig(OpcuaClient client, ClientConfig config) {
            this.client = client;
            this.config = config;
        }
    }

    public void disconnect(ServerIdentifier serverIdentifier) {
        log.info("Disconnecting from server: {}", serverIdentifier);
        // Removing the entry first makes a repeated call return early, so the event and monitoring
        // removal happen once per registered connection.
        ClientWithConfig clientWithConfig = clientMap.remove(serverIdentifier);
        if (Objects.isNull(clientWithConfig)) {
            // already disconnected
            return;
        }
        OpcuaClient client = clientWithConfig.client;
        // The client is closed only if still connected; the event is published and the server
        // removed from monitoring in either case.
        if (client.isConnected()) {
            disconnect(client);
        } else {
            log.info("Client was already disconnected, skipping client disconnection.");
        }
        try {
            eventPublisher.publishEvent(new ServerDisconnectedEvent(serverIdentifier));
        } catch (Exception ex) {
            log.warn("Unable to publish event on server disconnected", ex);
        }
        mbean.removeServer(serverIdentifier.getName());
        log.info("Disconnected from server: {}", serverIdentifier);
    }

    public void removeServerFromLocal(ServerIdentifier serverIdentifier) {
        // Deletes only the stored node mappings keyed by the inventory id value; the client map
        // and monitoring bean are untouched.
        mappedNodesRepository.delete(serverIdentifier.getInventoryIdentifier().getValue());
        log.info("Removed server: {} from local storage", serverIdentifier);
    }

    @EventListener
    public void onConnectionDropped(ServerConnectionDroppedEvent droppedEvent) {
        // Only servers still in the map are handled, and nothing is done when the client has auto
        // reconnect on.
        Optional<OpcuaClient> connectionMaybe = this.getConnection(ServerIdentifier.of(droppedEvent.getServerId()));
        if (connectionMaybe.isPresent()) {
            OpcuaClient client = connectionMaybe.get();
            if (!client.isAutoReconnect()) {
                log.info("Auto reconnect is OFF on server {}, client SDK won't try to reconnect", droppedEvent.getServerId());
                if(isTriggerManualReconnectOnConnectionDropEnabled()) {
                    log.info("Triggering manual reconnect to server: {}", droppedEvent.getServerId());
                    try {
                        // A successful manual reconnect publishes ConnectionEstablishedEvent,
                        // which onConnectionEstablished in this class receives to persist the
                        // namespace table; the session id is null when the client reports none. A
                        // failed reconnect is only logged and is not retried here.
                        boolean sessionChanged = connectionMaybe.get().reconnect();
                        log.info("Server connection reestablished: {}, new session: {}", droppedEvent.getServerId(), sessionChanged);
                        eventPublisher.publishEvent(new ConnectionEstablishedEvent(
                                droppedEvent.getServerId(), connectionMaybe.get().getSessionId().orElse(null), sessionChanged));
                    } catch (Exception e) {
                        log.error("Unable to reconnect to server: {}", droppedEvent.getServerId(), e);
                    }
                } else {
                    log.info("Gateway is not configured to trigger manual reconnect.");
                }
            }
        }
    }

    public boolean isTriggerManualReconnectOnConnectionDropEnabled() {
        // A missing setting counts as enabled: null or true gives true, and only an explicit false
        // gives false.
        return (Objects.isNull(gatewayGeneralConfiguration.getTriggerManualReconnectOnConnectionDrop()) || gatewayGeneralConfiguration.getTriggerManualReconnectOnConnectionDrop());
    }

    @EventListener
    public void onConnectionEstablished(ConnectionEstablishedEvent reconnectedEvent) {
        Optional<OpcuaClient> connectionMaybe = this.getConnection(ServerIdentifier.of(reconnectedEvent.getServerId()));
        try {
            if (connectionMaybe.isPresent()) {
                // Ten retries allow up to eleven attempts about 500 ms apart; the last failure is
                // caught and logged below rather than propagated from the listener.
                tryPersistServerNamespaceTable(connectionMaybe.get(), reconnectedEvent.getServerId(), 10);
            }
        } catch (Exception e) {
            log.error("Unable to persist namespace table for server: {}", reconnectedEvent.getServerId(), e);
        }
    }

    public DeviceTypeMappedNodeCollection deviceTypeNodeMappingsByServerId(String serverId) {
        return mappedNodesRepository.get(serverId);
    }

    /**
     * Recurses with retries decremented after a 500 ms sleep: with retries 2, a call that keeps
     * failing is tried three times and the third failure is rethrown.
     */
    private void tryPersistServerNamespaceTable(OpcuaClient uaClient, String serverId, int retries) throws OpcuaClientException, InterruptedException {
        try {
            persistServerNamespaceTable(uaClient, serverId);
        } catch (Exception e) {
            if (retries == 0) {
                throw e;
            }
            log.warn("Unable to persist namespace table for server: {}, still {} retries", serverId, retries, e);
            Thread.sleep(500);
            retries--;
            tryPersistServerNamespaceTable(uaClient, serverId, retries);
        }
    }

    private void persistServerNamespaceTable(OpcuaClient uaClient, String serverId) throws OpcuaClientException {
        // The namespace table is fetched with the argument true; when the client returns null
        // nothing is persisted or published.
        NamespaceTable serverNamespaceTable = uaClient.getNamespaceTable(true);
        if (serverNamespaceTable != null) {
            if (log.isTraceEnabled()) {
                log.trace("Namespace table: {}", serverNamespaceTable);
            }
            List<String> existingNsTable = null;
            try {
                // The server's managed object is read to compare the stored table with the new
                // one. The write below sits in finally, so it still runs if this read throws,
                // after which that exception propagates and the retry logic sees a failure.
                ManagedObjectRepresentation existingServerMO = inventoryRepository.get(GId.asGId(serverId));
                existingNsTable = (List<String>) existingServerMO.get("c8y_ua_NamespaceTable");
            } finally {
                // A change event is published only when a non-empty table was stored before and
                // differs element-wise from the new one, so storing a table for the first time
                // raises no event.
                if (!CollectionUtils.isEmpty(existingNsTable)) {
                    if (!existingNsTable.equals(new ArrayList<>(Arrays.asList(serverNamespaceTable.toArray())))) {
                        if (!CollectionUtils.isEmpty(existingNsTable)) {
                            eventPublisher.publishEvent(new NamespaceTableChangedEvent(ServerIdentifier.of(serverId)));
                        }
                    }
                }
                // A fresh managed object carrying only the id and the table fragment is written,
                // so no other properties are sent.
                ManagedObjectRepresentation serverMo = new ManagedObjectRepresentation();
                serverMo.setId(GId.asGId(serverId));
                serverMo.setProperty("c8y_ua_NamespaceTable", serverNamespaceTable.toArray());

                inventoryRepository.update(serverMo, processingModeConfiguration.getServerUpdateProcessingMode());
                log.info("Namespace table persisted for server: {}", serverId);
            }

        }
    }

    /**
     * Shutdown variant of disconnect: removes and closes the client but publishes no event and
     * leaves the monitoring bean as is.
     */
    private void disconnectOnDestroy(ServerIdentifier serverIdentifier) {
        ClientWithConfig clientWithConfig = clientMap.remove(serverIdentifier);
        if (Objects.isNull(clientWithConfig)) {
            // already disconnected
            return;
        }
        OpcuaClient client = clientWithConfig.client;
        if (client.isConnected()) {
            disconnect(client);
        } else {
            log.info("Client was already disconnected, skipping client disconnection.");
        }
    }

    @PreDestroy
    public void closeAllConnections() {
        log.info("Disconnecting from server(s)");
        try {
            // Each key is removed while the key set is being iterated, which the concurrent map's
            // weakly consistent iterator permits; the clear in finally empties the map even if a
            // disconnect throws partway.
            clientMap.keySet().forEach(this::disconnectOnDestroy);
        } finally {
            clientMap.clear();
        }
    }

    private void disconnect(OpcuaClient client) {
        // Null or already-disconnected clients are skipped, so callers may pass any client.
        if (!Objects.isNull(client)) {
            if (!client.isConnected()) {
                // already disconnected
                return;
            }
            client.disconnect();
        }
    }

    /**
     * Maps the three-state setting to the labels in the endpoint-validation log line: null, true
     * and false each get their own text.
     */
    private String getLabel(Boolean validateEndpoints) {
        if (Objects.isNull(validateEndpoints)) {
            return "NO SETTING";
        } else if (validateEndpoints) {
            return "FORCE ENABLE";
        } else {
            return "FORCE DISABLE";
        }
    }

    /**
     * Returns the internal map itself, so changes made by a caller affect connection tracking
     * directly.
     */
    public Map<ServerIdentifier, ClientWithConfig> getClientMap() {
        return this.clientMap;
    }

}
