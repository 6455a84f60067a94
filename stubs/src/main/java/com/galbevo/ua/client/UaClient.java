// Stand-in: replacement of the OPC UA SDK, written from the project's calls.
package com.galbevo.ua.client;

import com.galbevo.ua.ApplicationIdentity;
import com.galbevo.ua.ServiceException;
import com.galbevo.ua.StatusException;
import com.galbevo.ua.UserIdentity;
import com.galbevo.ua.stack.application.Session;
import com.galbevo.ua.stack.builtintypes.DataValue;
import com.galbevo.ua.stack.builtintypes.NodeId;
import com.galbevo.ua.stack.builtintypes.StatusCode;
import com.galbevo.ua.stack.builtintypes.UnsignedInteger;
import com.galbevo.ua.stack.builtintypes.Variant;
import com.galbevo.ua.stack.common.NamespaceTable;
import com.galbevo.ua.stack.core.CallMethodRequest;
import com.galbevo.ua.stack.core.CallMethodResult;
import com.galbevo.ua.stack.core.CallResponse;
import com.galbevo.ua.stack.core.HistoryReadDetails;
import com.galbevo.ua.stack.core.HistoryReadResult;
import com.galbevo.ua.stack.core.HistoryReadValueId;
import com.galbevo.ua.stack.core.Identifiers;
import com.galbevo.ua.stack.core.ReadRawModifiedDetails;
import com.galbevo.ua.stack.core.ReadResponse;
import com.galbevo.ua.stack.core.ReadValueId;
import com.galbevo.ua.stack.core.ServerState;
import com.galbevo.ua.stack.core.ServerStatusDataType;
import com.galbevo.ua.stack.core.StatusCodes;
import com.galbevo.ua.stack.core.TimestampsToReturn;
import com.galbevo.ua.stack.core.WriteResponse;
import com.galbevo.ua.stack.core.WriteValue;
import com.galbevo.ua.stack.encoding.EncoderContext;
import com.galbevo.ua.stack.transport.security.AllowAllCertificatesValidator;
import com.galbevo.ua.stack.transport.security.Cert;
import com.galbevo.ua.stack.transport.security.CertificateValidator;
import com.galbevo.ua.stack.transport.security.SecurityMode;

import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.eclipse.milo.opcua.sdk.client.DiscoveryClient;
import org.eclipse.milo.opcua.sdk.client.OpcUaClient;
import org.eclipse.milo.opcua.sdk.client.OpcUaClientConfig;
import org.eclipse.milo.opcua.sdk.client.OpcUaClientConfigBuilder;
import org.eclipse.milo.opcua.sdk.client.SessionActivityListener;
import org.eclipse.milo.opcua.sdk.client.UaSession;
import org.eclipse.milo.opcua.sdk.client.identity.AnonymousProvider;
import org.eclipse.milo.opcua.sdk.client.identity.UsernameProvider;
import org.eclipse.milo.opcua.sdk.client.identity.X509IdentityProvider;
import org.eclipse.milo.opcua.stack.core.UaException;
import org.eclipse.milo.opcua.stack.core.channel.EncodingLimits;
import org.eclipse.milo.opcua.stack.core.encoding.EncodingContext;
import org.eclipse.milo.opcua.stack.core.security.CertificateValidator.InsecureCertificateValidator;
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UInteger;
import org.eclipse.milo.opcua.stack.core.types.enumerated.MessageSecurityMode;
import org.eclipse.milo.opcua.stack.core.types.structured.EndpointDescription;
import org.eclipse.milo.opcua.stack.core.util.EndpointUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An OPC UA client connection to one server, handing the work to Eclipse Milo's client.
 * Configure it (security mode, identities, timeouts), connect, then read, write, browse, call,
 * read history and subscribe. While connected it reads the server status every status check
 * interval and tells the ServerStatusListeners.
 */
public class UaClient {

    private static final Logger log = LoggerFactory.getLogger(UaClient.class);

    private static final String DEFAULT_APPLICATION_URI = "urn:selvavel:opcua:gateway";

    private final String serverUrl;
    private SecurityMode securityMode = SecurityMode.NONE;
    private ApplicationIdentity applicationIdentity;
    private UserIdentity userIdentity;
    private long timeoutMillis = 10_000;
    private volatile boolean autoReconnect = true;
    private long statusCheckIntervalMillis = 3_000;
    private int maxResponseMessageSize;
    private CertificateValidator certificateValidator = new AllowAllCertificatesValidator();
    private Boolean validateDiscoveredEndpoints;

    private final List<ServerStatusListener> serverStatusListeners = new CopyOnWriteArrayList<>();
    private final List<Subscription> subscriptions = new CopyOnWriteArrayList<>();
    private final AddressSpace addressSpace = new AddressSpace(this);

    private volatile OpcUaClient milo;
    private volatile UaSession session;
    private volatile ServerState serverState;
    private volatile NamespaceTable namespaceTable = new NamespaceTable();
    private ScheduledExecutorService statusChecks;

    public UaClient(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public void setSecurityMode(SecurityMode securityMode) {
        this.securityMode = securityMode == null ? SecurityMode.NONE : securityMode;
    }

    public void setApplicationIdentity(ApplicationIdentity applicationIdentity) {
        this.applicationIdentity = applicationIdentity;
    }

    /**
     * The user of the session; null means anonymous.
     */
    public void setUserIdentity(UserIdentity userIdentity) {
        this.userIdentity = userIdentity;
    }

    /**
     * Timeout of connecting and of every request.
     */
    public void setTimeout(long timeout, TimeUnit unit) {
        this.timeoutMillis = unit.toMillis(timeout);
    }

    /**
     * With auto reconnect the client restores a lost session by itself (subscriptions are
     * transferred, or created again). Without it a lost connection stays closed until
     * {@link #reconnect()}.
     */
    public void setAutoReconnect(boolean autoReconnect) {
        this.autoReconnect = autoReconnect;
    }

    public boolean isAutoReconnect() {
        return autoReconnect;
    }

    public void setStatusCheckInterval(long interval, TimeUnit unit) {
        this.statusCheckIntervalMillis = Math.max(100, unit.toMillis(interval));
    }

    public void setMaxResponseMessageSize(int maxResponseMessageSize) {
        this.maxResponseMessageSize = maxResponseMessageSize;
    }

    public void setCertificateValidator(CertificateValidator certificateValidator) {
        this.certificateValidator = certificateValidator;
    }

    /**
     * True: connect to the endpoint URL as the server describes it. False or not set: connect to
     * the host and port of the configured URL, whatever host name the server's endpoints carry.
     */
    public void setValidateDiscoveredEndpoints(Boolean validateDiscoveredEndpoints) {
        this.validateDiscoveredEndpoints = validateDiscoveredEndpoints;
    }

    public void addServerStatusListener(ServerStatusListener listener) {
        serverStatusListeners.add(listener);
    }

    public AddressSpace getAddressSpace() {
        return addressSpace;
    }

    // ---- connection ----

    /**
     * Finds the server's endpoint for the security mode and opens a session on it.
     */
    public synchronized void connect() throws ServiceException {
        if (isConnected()) {
            return;
        }
        closeMilo();
        OpcUaClient client = openMilo();
        milo = client;
        serverState = ServerState.Running;
        refreshNamespaceTable(client);
        startStatusChecks();
        log.info("Connected to {} ({})", serverUrl, securityMode);
    }

    private OpcUaClient openMilo() throws ServiceException {
        EndpointDescription endpoint = selectEndpoint();
        OpcUaClient client;
        try {
            client = OpcUaClient.create(buildConfig(endpoint),
                    transport -> transport.setConnectTimeout(UInteger.valueOf(timeoutMillis)));
        } catch (UaException e) {
            throw MiloTypes.serviceException("Unable to create client for " + serverUrl, e);
        }
        client.addSessionActivityListener(new SessionActivityListener() {
            @Override
            public void onSessionActive(UaSession s) {
                session = s;
            }

            @Override
            public void onSessionInactive(UaSession s) {
                session = null;
                if (!autoReconnect && milo == client) {
                    log.info("Session to {} lost, auto reconnect is off: closing the connection", serverUrl);
                    client.disconnectAsync();
                }
            }
        });
        try {
            client.connect();
            session = client.getSession();
        } catch (UaException e) {
            try {
                client.disconnect();
            } catch (UaException ignored) {
                // the session never came up
            }
            throw MiloTypes.serviceException("Unable to connect to " + serverUrl, e);
        }
        return client;
    }

    private EndpointDescription selectEndpoint() throws ServiceException {
        List<EndpointDescription> endpoints;
        try {
            endpoints = DiscoveryClient.getEndpoints(serverUrl).get(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            throw new ConnectException(new StatusCode(StatusCodes.Bad_CommunicationError),
                    "Unable to get endpoints of " + serverUrl + ": " + e.getMessage(), e);
        }
        EndpointDescription endpoint = endpoints.stream()
                .filter(e -> securityMode.getSecurityPolicyUri().equals(e.getSecurityPolicyUri()))
                .filter(e -> e.getSecurityMode() == MessageSecurityMode.valueOf(securityMode.getMessageSecurityMode()))
                .findFirst()
                .orElseThrow(() -> new ServiceException(new StatusCode(StatusCodes.Bad_SecurityModeRejected),
                        "Server " + serverUrl + " has no endpoint with security mode " + securityMode));
        if (!Boolean.TRUE.equals(validateDiscoveredEndpoints)) {
            endpoint = EndpointUtil.updateUrl(endpoint, EndpointUtil.getHost(serverUrl), EndpointUtil.getPort(serverUrl));
        }
        return endpoint;
    }

    private OpcUaClientConfig buildConfig(EndpointDescription endpoint) throws ServiceException {
        String applicationUri = DEFAULT_APPLICATION_URI;
        OpcUaClientConfigBuilder builder = new OpcUaClientConfigBuilder();
        if (applicationIdentity != null) {
            X509Certificate certificate = applicationIdentity.getCertificate().getCertificate();
            builder.setCertificate(certificate)
                    .setCertificateChain(new X509Certificate[]{certificate})
                    .setKeyPair(new KeyPair(certificate.getPublicKey(), applicationIdentity.getPrivateKey().getPrivateKey()));
            if (applicationIdentity.getApplicationDescription().getApplicationUri() != null) {
                applicationUri = applicationIdentity.getApplicationDescription().getApplicationUri();
            }
        } else if (securityMode != SecurityMode.NONE) {
            throw new ServiceException(new StatusCode(StatusCodes.Bad_SecurityModeRejected),
                    "Security mode " + securityMode + " needs an application identity");
        }
        builder.setEndpoint(endpoint)
                .setApplicationName(LocalizedText.english("OPC UA gateway"))
                .setApplicationUri(applicationUri)
                .setProductUri(applicationUri)
                .setRequestTimeout(UInteger.valueOf(timeoutMillis))
                .setIdentityProvider(identityProvider());
        if (certificateValidator == null || certificateValidator instanceof AllowAllCertificatesValidator) {
            builder.setCertificateValidator(new InsecureCertificateValidator());
        } else {
            builder.setCertificateValidator((chain, applicationUriOfServer, hostNames) -> {
                if (chain.isEmpty() || !certificateValidator.validate(new Cert(chain.get(0)))) {
                    throw new UaException(org.eclipse.milo.opcua.stack.core.StatusCodes.Bad_SecurityChecksFailed,
                            "Server certificate rejected");
                }
            });
        }
        if (maxResponseMessageSize > 0) {
            EncodingLimits defaults = EncodingLimits.DEFAULT;
            int chunkCount = Math.max(defaults.getMaxChunkCount(), maxResponseMessageSize / defaults.getMaxChunkSize() + 1);
            builder.setMaxResponseMessageSize(UInteger.valueOf(maxResponseMessageSize))
                    .setEncodingLimits(new EncodingLimits(defaults.getMaxChunkSize(), chunkCount,
                            Math.max(defaults.getMaxMessageSize(), maxResponseMessageSize), defaults.getMaxRecursionDepth()));
        }
        return builder.build();
    }

    private org.eclipse.milo.opcua.sdk.client.identity.IdentityProvider identityProvider() {
        if (userIdentity == null) {
            return new AnonymousProvider();
        }
        switch (userIdentity.getType()) {
            case UserName:
                return new UsernameProvider(userIdentity.getName(), userIdentity.getPassword());
            case Certificate:
                return new X509IdentityProvider(userIdentity.getCertificate().getCertificate(),
                        userIdentity.getPrivateKey().getPrivateKey());
            default:
                return new AnonymousProvider();
        }
    }

    /**
     * Closes the session; the client can connect again later.
     */
    public synchronized void disconnect() {
        stopStatusChecks();
        subscriptions.forEach(Subscription::stopWatchdog);
        subscriptions.clear();
        closeMilo();
        log.info("Disconnected from {}", serverUrl);
    }

    private void closeMilo() {
        OpcUaClient client = milo;
        milo = null;
        session = null;
        if (client != null) {
            try {
                // Bounded: with the server gone Milo's disconnect would wait for it forever.
                client.disconnectAsync().get(timeoutMillis, TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                log.debug("Disconnect from {} failed: {}", serverUrl, e.getMessage());
            }
        }
    }

    /**
     * True while a session with the server is active.
     */
    public boolean isConnected() {
        return milo != null && session != null;
    }

    /**
     * Opens a new connection and session unless one is active, and creates the subscriptions
     * again on it. True when a new session was opened.
     */
    public synchronized boolean reconnect() throws ServiceException {
        if (isConnected()) {
            return false;
        }
        closeMilo();
        OpcUaClient client = openMilo();
        milo = client;
        refreshNamespaceTable(client);
        if (statusChecks == null) {
            startStatusChecks();
        }
        for (Subscription subscription : subscriptions) {
            try {
                subscription.recreate(client);
            } catch (ServiceException e) {
                log.warn("Unable to create subscription again on {}: {}", serverUrl, e.getMessage());
            }
        }
        return true;
    }

    public Session getSession() {
        UaSession s = session;
        return s == null ? null : new Session(MiloTypes.fromMilo(s.getSessionId()), s.getSessionName());
    }

    /**
     * Milo's client, or a ConnectException when not connected.
     */
    OpcUaClient milo() throws ConnectException {
        OpcUaClient client = milo;
        if (client == null) {
            throw new ConnectException(new StatusCode(StatusCodes.Bad_ServerNotConnected), "Not connected to " + serverUrl);
        }
        return client;
    }

    private EncodingContext encodingContext() {
        OpcUaClient client = milo;
        return client == null ? EncoderContext.getDefaultInstance().getEncodingContext() : client.getStaticEncodingContext();
    }

    public EncoderContext getEncoderContext() {
        return new EncoderContext(encodingContext());
    }

    // ---- namespace table ----

    /**
     * The namespace table as last read (at connect and at each new session).
     */
    public NamespaceTable getNamespaceTable() {
        OpcUaClient client = milo;
        if (client != null) {
            String[] uris = client.getNamespaceTable().toArray();
            if (uris.length > 0) {
                namespaceTable = new NamespaceTable(uris);
            }
        }
        return namespaceTable;
    }

    /**
     * The namespace table, read again from the server when refresh is true.
     */
    public NamespaceTable getNamespaceTable(boolean refresh) throws ServiceException, StatusException {
        if (refresh) {
            try {
                namespaceTable = new NamespaceTable(milo().readNamespaceTable().toArray());
            } catch (UaException e) {
                throw MiloTypes.serviceException("Unable to read the namespace table", e);
            }
            return namespaceTable;
        }
        return getNamespaceTable();
    }

    private void refreshNamespaceTable(OpcUaClient client) {
        try {
            namespaceTable = new NamespaceTable(client.readNamespaceTable().toArray());
        } catch (UaException e) {
            log.warn("Unable to read the namespace table of {}: {}", serverUrl, e.getMessage());
        }
    }

    // ---- attribute services ----

    /**
     * The Value of the node; a bad status gives a StatusException.
     */
    public DataValue readValue(NodeId nodeId, Double maxAge) throws ServiceException, StatusException {
        return readAttribute(nodeId, com.galbevo.ua.stack.core.Attributes.Value, maxAge);
    }

    /**
     * One attribute of the node; a bad status gives a StatusException.
     */
    public DataValue readAttribute(NodeId nodeId, UnsignedInteger attributeId) throws ServiceException, StatusException {
        return readAttribute(nodeId, attributeId, 0.0);
    }

    private DataValue readAttribute(NodeId nodeId, UnsignedInteger attributeId, Double maxAge) throws ServiceException, StatusException {
        DataValue value = read(maxAge, TimestampsToReturn.Both, new ReadValueId(nodeId, attributeId, null, null)).getResults()[0];
        if (value.getStatusCode() != null && value.getStatusCode().isBad()) {
            throw new StatusException(value.getStatusCode(), "Reading " + nodeId + " attribute " + attributeId
                    + " failed: " + value.getStatusCode().getName());
        }
        return value;
    }

    /**
     * Reads the attributes; each result has its own status. maxAge is in milliseconds (null: 0,
     * read from the device).
     */
    public ReadResponse read(Double maxAge, TimestampsToReturn timestampsToReturn, ReadValueId... ids) throws ServiceException {
        List<org.eclipse.milo.opcua.stack.core.types.structured.ReadValueId> list = new ArrayList<>();
        for (ReadValueId id : ids) {
            list.add(new org.eclipse.milo.opcua.stack.core.types.structured.ReadValueId(MiloTypes.toMilo(id.getNodeId()),
                    MiloTypes.toMilo(id.getAttributeId()), id.getIndexRange(),
                    id.getDataEncoding() == null ? org.eclipse.milo.opcua.stack.core.types.builtin.QualifiedName.NULL_VALUE
                            : MiloTypes.toMilo(id.getDataEncoding())));
        }
        try {
            org.eclipse.milo.opcua.stack.core.types.structured.ReadResponse r = milo().read(
                    maxAge == null ? 0.0 : maxAge, MiloTypes.toMilo(timestampsToReturn), list);
            return new ReadResponse(MiloTypes.fromMilo(r.getResponseHeader()), MiloTypes.fromMilo(r.getResults(), encodingContext()));
        } catch (UaException e) {
            throw MiloTypes.serviceException("Read failed", e);
        }
    }

    public WriteResponse write(WriteValue... values) throws ServiceException {
        List<org.eclipse.milo.opcua.stack.core.types.structured.WriteValue> list = new ArrayList<>();
        for (WriteValue v : values) {
            list.add(new org.eclipse.milo.opcua.stack.core.types.structured.WriteValue(MiloTypes.toMilo(v.getNodeId()),
                    MiloTypes.toMilo(v.getAttributeId()), v.getIndexRange(), MiloTypes.toMilo(v.getValue())));
        }
        try {
            org.eclipse.milo.opcua.stack.core.types.structured.WriteResponse r = milo().write(list);
            StatusCode[] results = new StatusCode[r.getResults() == null ? 0 : r.getResults().length];
            for (int i = 0; i < results.length; i++) {
                results[i] = MiloTypes.fromMilo(r.getResults()[i]);
            }
            return new WriteResponse(MiloTypes.fromMilo(r.getResponseHeader()), results);
        } catch (UaException e) {
            throw MiloTypes.serviceException("Write failed", e);
        }
    }

    // ---- method service ----

    public CallResponse call(CallMethodRequest... requests) throws ServiceException {
        List<org.eclipse.milo.opcua.stack.core.types.structured.CallMethodRequest> list = new ArrayList<>();
        for (CallMethodRequest request : requests) {
            Variant[] in = request.getInputArguments() == null ? new Variant[0] : request.getInputArguments();
            org.eclipse.milo.opcua.stack.core.types.builtin.Variant[] miloIn = new org.eclipse.milo.opcua.stack.core.types.builtin.Variant[in.length];
            for (int i = 0; i < in.length; i++) {
                miloIn[i] = MiloTypes.toMilo(in[i]);
            }
            list.add(new org.eclipse.milo.opcua.stack.core.types.structured.CallMethodRequest(
                    MiloTypes.toMilo(request.getObjectId()), MiloTypes.toMilo(request.getMethodId()), miloIn));
        }
        try {
            org.eclipse.milo.opcua.stack.core.types.structured.CallResponse r = milo().call(list);
            CallMethodResult[] results = new CallMethodResult[r.getResults() == null ? 0 : r.getResults().length];
            for (int i = 0; i < results.length; i++) {
                org.eclipse.milo.opcua.stack.core.types.structured.CallMethodResult m = r.getResults()[i];
                org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode[] inResults = m.getInputArgumentResults();
                StatusCode[] argumentResults = new StatusCode[inResults == null ? 0 : inResults.length];
                for (int j = 0; j < argumentResults.length; j++) {
                    argumentResults[j] = MiloTypes.fromMilo(inResults[j]);
                }
                results[i] = new CallMethodResult(MiloTypes.fromMilo(m.getStatusCode()), argumentResults,
                        MiloTypes.fromMilo(m.getOutputArguments(), encodingContext()));
            }
            return new CallResponse(MiloTypes.fromMilo(r.getResponseHeader()), results);
        } catch (UaException e) {
            throw MiloTypes.serviceException("Call failed", e);
        }
    }

    // ---- history ----

    /**
     * Reads raw history; a result with a continuation point has more values, which the next call
     * with that point returns (releaseContinuationPoints frees it instead).
     */
    public HistoryReadResult[] historyRead(HistoryReadDetails details, TimestampsToReturn timestampsToReturn,
                                           boolean releaseContinuationPoints, HistoryReadValueId[] nodesToRead)
            throws ServerConnectionException, ServiceException {
        // Only ReadRawModifiedDetails is passed on to the server here; any other kind of history
        // read details is rejected before any request is sent. The public client this class
        // imitates sends whatever details it is given, including processed, at-time and event
        // reads.
        if (!(details instanceof ReadRawModifiedDetails)) {
            throw new ServiceException(new StatusCode(UnsignedInteger.valueOf(0x80710000L)),
                    "Only raw history reads are supported");
        }
        ReadRawModifiedDetails raw = (ReadRawModifiedDetails) details;
        OpcUaClient client = milo;
        if (client == null) {
            throw new ServerConnectionException("Not connected to " + serverUrl);
        }
        List<org.eclipse.milo.opcua.stack.core.types.structured.HistoryReadValueId> list = new ArrayList<>();
        for (HistoryReadValueId id : nodesToRead) {
            list.add(new org.eclipse.milo.opcua.stack.core.types.structured.HistoryReadValueId(MiloTypes.toMilo(id.getNodeId()),
                    id.getIndexRange(), id.getDataEncoding() == null
                    ? org.eclipse.milo.opcua.stack.core.types.builtin.QualifiedName.NULL_VALUE : MiloTypes.toMilo(id.getDataEncoding()),
                    id.getContinuationPoint() == null ? org.eclipse.milo.opcua.stack.core.types.builtin.ByteString.NULL_VALUE
                            : MiloTypes.toMilo(id.getContinuationPoint())));
        }
        try {
            org.eclipse.milo.opcua.stack.core.types.structured.HistoryReadResponse r = client.historyRead(
                    new org.eclipse.milo.opcua.stack.core.types.structured.ReadRawModifiedDetails(
                            Boolean.TRUE.equals(raw.getIsReadModified()), MiloTypes.toMilo(raw.getStartTime()),
                            MiloTypes.toMilo(raw.getEndTime()), MiloTypes.toMilo(raw.getNumValuesPerNode()),
                            Boolean.TRUE.equals(raw.getReturnBounds())),
                    MiloTypes.toMilo(timestampsToReturn), releaseContinuationPoints, list);
            EncodingContext context = encodingContext();
            HistoryReadResult[] results = new HistoryReadResult[r.getResults() == null ? 0 : r.getResults().length];
            for (int i = 0; i < results.length; i++) {
                org.eclipse.milo.opcua.stack.core.types.structured.HistoryReadResult h = r.getResults()[i];
                results[i] = new HistoryReadResult(MiloTypes.fromMilo(h.getStatusCode()),
                        MiloTypes.fromMilo(h.getContinuationPoint()), MiloTypes.toExtensionObject(h.getHistoryData(), context));
            }
            return results;
        } catch (UaException e) {
            throw MiloTypes.serviceException("History read failed", e);
        }
    }

    // ---- subscriptions ----

    /**
     * Creates the subscription (and the items already added to it) on the server.
     */
    public Subscription addSubscription(Subscription subscription) throws ServiceException, StatusException {
        subscription.create(milo());
        subscriptions.add(subscription);
        return subscription;
    }

    public Subscription getSubscriptionById(UnsignedInteger subscriptionId) {
        for (Subscription s : subscriptions) {
            if (Objects.equals(s.getSubscriptionId(), subscriptionId)) {
                return s;
            }
        }
        return null;
    }

    /**
     * Deletes the subscription on the server; the status of the deletion is returned.
     */
    public StatusCode removeSubscription(Subscription subscription) throws ServiceException {
        if (subscription == null) {
            throw new ServiceException(new StatusCode(StatusCodes.Bad_SubscriptionIdInvalid), "No such subscription");
        }
        subscriptions.remove(subscription);
        return subscription.delete();
    }

    // ---- server status ----

    private synchronized void startStatusChecks() {
        stopStatusChecks();
        statusChecks = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "ua-status-" + serverUrl);
            t.setDaemon(true);
            return t;
        });
        statusChecks.scheduleWithFixedDelay(this::checkStatus, statusCheckIntervalMillis, statusCheckIntervalMillis,
                TimeUnit.MILLISECONDS);
    }

    private synchronized void stopStatusChecks() {
        if (statusChecks != null) {
            statusChecks.shutdownNow();
            statusChecks = null;
        }
    }

    /**
     * Reads Server_ServerStatus and tells the listeners: every check onStatusChange, a changed
     * state onStateChange (CommunicationFault when the status cannot be read), and the
     * Shutdown state onShutdown.
     */
    private void checkStatus() {
        ServerStatusDataType status = null;
        StatusCode readStatus;
        ServerState state = ServerState.CommunicationFault;
        OpcUaClient client = milo;
        if (client == null || session == null) {
            readStatus = new StatusCode(StatusCodes.Bad_ServerNotConnected);
        } else {
            try {
                org.eclipse.milo.opcua.stack.core.types.builtin.DataValue dv = client.readValue(0.0,
                        org.eclipse.milo.opcua.stack.core.types.enumerated.TimestampsToReturn.Neither,
                        MiloTypes.toMilo(Identifiers.Server_ServerStatus));
                readStatus = MiloTypes.fromMilo(dv.getStatusCode());
                Object value = MiloTypes.fromMiloValue(dv.getValue().getValue(), client.getStaticEncodingContext());
                if (value instanceof ServerStatusDataType) {
                    status = (ServerStatusDataType) value;
                    state = status.getState() == null ? ServerState.Unknown : status.getState();
                }
            } catch (UaException | RuntimeException e) {
                readStatus = MiloTypes.fromMilo(UaException.extractStatusCode(e)
                        .orElse(org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode.BAD));
            }
        }
        ServerState oldState = serverState;
        serverState = state;
        for (ServerStatusListener listener : serverStatusListeners) {
            try {
                listener.onStatusChange(this, status, readStatus);
                if (oldState != state) {
                    listener.onStateChange(this, oldState, state);
                }
                if (state == ServerState.Shutdown && status != null) {
                    listener.onShutdown(this, status.getSecondsTillShutdown() == null ? 0
                            : status.getSecondsTillShutdown().longValue(), status.getShutdownReason());
                }
            } catch (RuntimeException e) {
                log.warn("Server status listener failed: {}", e.getMessage(), e);
            }
        }
    }

    @Override
    public String toString() {
        return "UaClient(" + serverUrl + ", " + securityMode + (isConnected() ? ", connected" : "") + ")";
    }
}
