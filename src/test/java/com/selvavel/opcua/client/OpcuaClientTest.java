/*
 * Integration tests of the OPC UA client against a test device. Each test takes a new OpcuaClient
 * from the Spring context, configures it with the gateway's application identity and connects it.
 * The tests then cover security modes, sessions, reads and writes, browsing, method calls, paged
 * history and subscriptions. Every client made through the helpers is recorded in a list, and the
 * @AfterEach hook disconnects all of them. Callback results are collected in CopyOnWriteArrayList
 * instances, and PlatformApi.await polls them with the shared time limit.
 */
package com.selvavel.opcua.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import c8y.ua.IdentityConfig;
import c8y.ua.Node;
import c8y.ua.data.MethodArgument;
import c8y.ua.data.MethodDescription;
import c8y.ua.data.MethodRequest;
import c8y.ua.data.MethodResponse;
import c8y.ua.data.RangedValue;

import com.galbevo.ua.stack.builtintypes.DataValue;
import com.galbevo.ua.stack.builtintypes.ExtensionObject;
import com.galbevo.ua.stack.builtintypes.LocalizedText;
import com.galbevo.ua.stack.builtintypes.NodeId;
import com.galbevo.ua.stack.builtintypes.QualifiedName;
import com.galbevo.ua.stack.builtintypes.StatusCode;
import com.galbevo.ua.stack.builtintypes.UnsignedInteger;
import com.galbevo.ua.stack.builtintypes.Variant;
import com.galbevo.ua.stack.core.Attributes;
import com.galbevo.ua.stack.core.Identifiers;
import com.galbevo.ua.stack.core.ServerState;
import com.galbevo.ua.stack.core.ServerStatusDataType;
import com.galbevo.ua.stack.core.TimestampsToReturn;
import com.galbevo.ua.stack.core.VariableAttributes;
import com.galbevo.ua.stack.transport.security.KeyPair;
import com.galbevo.ua.stack.transport.security.SecurityMode;
import com.galbevo.ua.stack.utils.CertificateUtils;
import com.selvavel.opcua.client.exception.OpcuaClientException;
import com.selvavel.opcua.client.gateway.GatewayManager;
import com.selvavel.opcua.client.gateway.support.GatewayTest;
import com.selvavel.opcua.client.gateway.support.PlatformApi;
import com.selvavel.opcua.client.listener.OpcuaClientListener;
import com.selvavel.opcua.client.listener.OpcuaSubscriptionNotificationListener;
import com.selvavel.opcua.client.model.HistoricReadResult;
import com.selvavel.opcua.client.model.MonitoredDataItemConfig;
import com.selvavel.opcua.client.model.MonitoredEventItemConfig;
import com.selvavel.opcua.client.model.ReadConfig;
import com.selvavel.opcua.client.model.ReadResult;
import com.selvavel.opcua.client.model.SubscriptionConfig;
import com.selvavel.opcua.client.model.SubscriptionResult;
import com.selvavel.opcua.client.model.WriteData;

import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

import standin.opcua.OpcuaDeviceStandIn;

/**
 * The OPC UA client layer as the gateway's context creates it (the OpcuaClient prototype bean),
 * against the OPC UA device stand-in.
 */
class OpcuaClientTest extends GatewayTest {

    /**
     * The time limit passed to every PlatformApi.await below. It bounds how long a test waits for
     * a status, value, keep-alive, event or timeout before failing.
     */
    private static final Duration WAIT = Duration.ofSeconds(20);

    @Autowired
    private ApplicationContext context;

    /**
     * Filled by the client(...) helpers and by refusesWrongPassword, so the hook below also
     * reaches clients that never managed to connect.
     */
    private final List<OpcuaClient> clients = new ArrayList<>();

    @AfterEach
    void disconnect() {
        // Runs after each test, failed or not. Clients that a test already disconnected get
        // disconnect() called a second time here.
        clients.forEach(OpcuaClient::disconnect);
    }

    /**
     * Connects to the shared device's endpoint. The overload below takes any URL, which the
     * subscription test uses for a device of its own.
     */
    private OpcuaClient client(SecurityMode mode, String identityMode, OpcuaClientListener listener) throws Exception {
        return client(standIns.device.getEndpointUrl(), mode, identityMode, listener);
    }

    private OpcuaClient client(String url, SecurityMode mode, String identityMode, OpcuaClientListener listener) throws Exception {
        // Called before the application identity is fetched; its return value is not used.
        gatewayId();
        IdentityConfig appIdentity = context.getBean(GatewayManager.class).getApplicationIdentity();
        // Each getBean call returns a new client because of the prototype scope. The client is
        // added to the list before configure and connect, so it is still disconnected afterwards
        // if connect throws.
        OpcuaClient client = context.getBean(OpcuaClient.class);
        clients.add(client);
        // A "Certificate" identity gets a newly generated certificate and private key,
        // Base64-encoded into an IdentityConfig. Every other mode uses the overload with the fixed
        // user name and password.
        if ("Certificate".equals(identityMode)) {
            KeyPair user = CertificateUtils.createApplicationInstanceCertificate("opcuauser", "test", "urn:test:opcuauser", 30);
            IdentityConfig userIdentity = new IdentityConfig(Base64.getEncoder().encodeToString(user.getCertificate().getEncoded()),
                    Base64.getEncoder().encodeToString(user.getPrivateKey().getEncodedPrivateKey()), null, null);
            // The trailing 10L, 1L, true, null, null match the other branch, so the identity is
            // the only thing that differs between the two configure calls.
            client.configure(url, mode, identityMode, appIdentity, userIdentity, 10L, 1L, true, null, null);
        } else {
            client.configure(url, mode, identityMode, "opcua", "opcua-secret", appIdentity,
                    10L, 1L, true, null, null);
        }
        client.connect(listener);
        return client;
    }

    /**
     * The plainest connected client: no security, an anonymous identity and no listener.
     */
    private OpcuaClient client() throws Exception {
        return client(SecurityMode.NONE, "Anonymous", null);
    }

    @Test
    void connectsWithEachSecurityModeAndUserIdentity() throws Exception {
        // Seven security modes are used, and each identity appears three times: once without
        // security, once among the sign-only modes and once among the sign-and-encrypt modes.
        Object[][] cases = {
                {SecurityMode.NONE, "Anonymous"}, {SecurityMode.NONE, "UserName"}, {SecurityMode.NONE, "Certificate"},
                {SecurityMode.BASIC128RSA15_SIGN, "Anonymous"}, {SecurityMode.BASIC128RSA15_SIGN_ENCRYPT, "UserName"},
                {SecurityMode.BASIC256_SIGN, "Certificate"}, {SecurityMode.BASIC256_SIGN_ENCRYPT, "Anonymous"},
                {SecurityMode.BASIC256SHA256_SIGN, "UserName"}, {SecurityMode.BASIC256SHA256_SIGN_ENCRYPT, "Certificate"}};
        for (Object[] c : cases) {
            OpcuaClient client = client((SecurityMode) c[0], (String) c[1], null);
            assertTrue(client.isConnected(), c[0] + "/" + c[1]);
            // A namespace lookup after connecting shows that the session answers requests, not
            // just that it opened. The pair is used as the failure message.
            assertEquals("urn:standin:opcua:device", client.getNamespaceTable().getUri(2), c[0] + "/" + c[1]);
            // Disconnecting inside the loop keeps only one session open at a time.
            client.disconnect();
            assertFalse(client.isConnected());
        }
    }

    @Test
    void refusesWrongPassword() throws Exception {
        // Configured by hand instead of through client(...), because that helper connects at once
        // and the failure has to happen inside assertThrows.
        gatewayId();
        OpcuaClient client = context.getBean(OpcuaClient.class);
        clients.add(client);
        client.configure(standIns.device.getEndpointUrl(), SecurityMode.NONE, "UserName", "opcua", "wrong",
                context.getBean(GatewayManager.class).getApplicationIdentity(), 10L, 1L, true, null, null);

        // A rejected password must surface as OpcuaClientException and leave the client not
        // connected.
        assertThrows(OpcuaClientException.class, client::connect);
        assertFalse(client.isConnected());
    }

    @Test
    void keepsSessionTestsAndReconnectsWithStatusReachingListener() throws Exception {
        // The status callback appends to this list while await and the assertions read it.
        List<ServerStatusDataType> statuses = new CopyOnWriteArrayList<>();
        OpcuaClient client = client(SecurityMode.NONE, "Anonymous", new OpcuaClientListener() {
            public void onShutdown(OpcuaClient c, long secondsTillShutdown, LocalizedText reason) {
            }

            public void onStateChange(OpcuaClient c, ServerState oldState, ServerState currentState) {
            }

            public void onStatusChange(OpcuaClient c, ServerStatusDataType status, StatusCode statusCode) {
                statuses.add(status);
            }
        });

        // The first session id is kept so it can be compared with the one after reconnect;
        // orElseThrow fails the test if no session exists.
        NodeId session = client.getSessionId().orElseThrow();
        client.testConnection();
        PlatformApi.await(() -> statuses, s -> !s.isEmpty(), WAIT, "a server status");
        assertEquals(ServerState.Running, statuses.get(0).getState());

        // After disconnect there is no session id and testConnection throws, so the session really
        // ended.
        client.disconnect();
        assertEquals(Optional.empty(), client.getSessionId());
        assertThrows(OpcuaClientException.class, client::testConnection);

        // reconnect() must return true and open a different session.
        assertTrue(client.reconnect());
        assertNotEquals(session, client.getSessionId().orElseThrow());
        // Three namespace entries are expected after reconnecting, with the device's URI at index
        // 2 as checked in the first test.
        assertEquals(3, client.getNamespaceTable(true).toArray().length);
        client.testConnection();
    }

    @Test
    void readsAttributesValuesAndNodes() throws Exception {
        OpcuaClient client = client();

        VariableAttributes attributes = (VariableAttributes) client.readAttributes("ns=2;s=Variables/Int32");
        assertEquals(Identifiers.Int32, attributes.getDataType());
        assertEquals(-32, attributes.getValue().getValue());

        // Reads the Value attribute of two nodes, then edits the per-node attribute maps. The
        // array node's Value gets the index range "1:2", which selects the elements at indices 1
        // and 2, giving {2, 3} below. The string node also gets DisplayName, with no range.
        ReadConfig config = ReadConfig.attributeOfNodes(Attributes.Value, null, "ns=2;s=Variables/String", "ns=2;s=Variables/Int32Array");
        config.getNodeAttributesMap().get("ns=2;s=Variables/Int32Array").put(Attributes.Value.toString(), "1:2");
        config.getNodeAttributesMap().get("ns=2;s=Variables/String").put(Attributes.DisplayName.toString(), null);
        config.setTimestampsToReturn(TimestampsToReturn.Both);
        ReadResult result = client.read(config);
        // Results are keyed first by parsed NodeId, then by attribute id, so each node yields one
        // DataValue per requested attribute.
        Map<UnsignedInteger, DataValue> string = result.getResults().get(new NodeId(2, "Variables/String"));
        assertEquals("hello", string.get(Attributes.Value).getValue().getValue());
        assertEquals("String", ((LocalizedText) string.get(Attributes.DisplayName).getValue().getValue()).getText());
        assertArrayEquals(new Integer[]{2, 3}, (Object[]) result.getResults().get(new NodeId(2, "Variables/Int32Array"))
                .get(Attributes.Value).getValue().getValue());

        assertEquals(6.25, client.readValue("ns=2;s=Variables/Double", 0.0).getValue().getValue());
        // The nsu= form names the namespace by its URI instead of its index and reaches the same
        // namespace 2 node.
        assertEquals("SN-0001", client.readValue("nsu=urn:standin:opcua:device;s=Machine/SerialNumber", 1000.0).getValue().getValue());
        // Values come back in the order of the ids. An unknown node yields a DataValue with a bad
        // status rather than an exception, so one bad id does not fail the batch.
        DataValue[] values = client.readValues(List.of("ns=2;s=Variables/Boolean", "ns=2;i=1001", "ns=2;s=Nowhere"), 0.0);
        assertEquals(true, values[0].getValue().getValue());
        assertEquals(UnsignedInteger.valueOf(1001), values[1].getValue().getValue());
        assertTrue(values[2].getStatusCode().isBad());
        // The NodeId[] overload takes ids that are already parsed, here one in the b= byte-string
        // form, and accepts null as its second argument.
        assertEquals("opaque", client.readValues(new NodeId[]{NodeIds.parseNodeId("ns=2;b=c3RhbmRpbg==")}, null)[0].getValue().getValue());

        assertTrue(client.doesNodeExist("ns=2;s=Machine"));
        assertFalse(client.doesNodeExist("ns=2;s=Nowhere"));
        // Value is supported on the Int32 variable but not on its parent Variables node.
        assertTrue(client.supportsAttribute("ns=2;s=Variables/Int32", Attributes.Value));
        assertFalse(client.supportsAttribute("ns=2;s=Variables", Attributes.Value));
    }

    @Test
    void writesValues() throws Exception {
        OpcuaClient client = client();

        // A new node name per run, taken from System.nanoTime(), so a value left by an earlier run
        // cannot make the check for 77 pass.
        String node = standIns.device.addNode("write-" + System.nanoTime());
        WriteData data = new WriteData();
        // RangedValue pairs an index range with the text of the value. This write uses an empty
        // range, and the one to the read-only node uses null.
        data.addRangedAttributeValue(node, Attributes.Value.toString(), new RangedValue("", "77"));
        data.addRangedAttributeValue("ns=2;s=Variables/ReadOnly", Attributes.Value.toString(), new RangedValue(null, "1"));
        StatusCode[] results = client.write(data).getResults();

        assertEquals(2, results.length);
        // Both items go in one request and come back as one status each. Only one is good, because
        // the read-only node refuses the write and keeps 42.
        assertEquals(1, Arrays.stream(results).filter(StatusCode::isGood).count());
        assertEquals(77, client.readValue(node, 0.0).getValue().getValue());
        assertEquals(42, client.readValue("ns=2;s=Variables/ReadOnly", 0.0).getValue().getValue());
    }

    @Test
    void browsesAndScansSubTrees() throws Exception {
        OpcuaClient client = client();

        // Element 0 of scanReverse is the start node itself. The rest are its ancestors, up
        // through the standard Objects (i=85) and Root (i=84) folders.
        List<Node> ancestors = client.scanReverse(Node.builder().nodeId("ns=2;s=Variables/Double").build());
        assertEquals("ns=2;s=Variables/Double", ancestors.get(0).getNodeId());
        Set<String> ancestorIds = ancestors.stream().map(Node::getNodeId).collect(Collectors.toSet());
        assertTrue(ancestorIds.containsAll(Set.of("ns=2;s=Variables", "ns=2;s=StandIn", "i=85", "i=84")), ancestorIds.toString());
        // Absolute paths are lists of "namespaceIndex:browseName" segments starting at Root, and
        // this node has exactly one path.
        assertEquals(Set.of(List.of("0:Root", "0:Objects", "2:StandIn", "2:Variables", "2:Double")), ancestors.get(0).getAbsolutePaths());

        // The node returned by scanReverse, rather than a bare builder node, is used as the
        // starting point of scan.
        Node machine = client.scanReverse(Node.builder().nodeId("ns=2;s=Machine").build()).get(0);
        List<Node> full = client.scan(machine, false);
        // The merge function keeps the first entry when an id occurs twice, since toMap would
        // otherwise throw on duplicate keys.
        Map<String, Node> byId = full.stream().collect(Collectors.toMap(Node::getNodeId, n -> n, (a, b) -> a));
        assertTrue(byId.keySet().containsAll(Set.of("ns=2;s=Machine", "ns=2;s=Machine/Temperature", "ns=2;s=Machine/SerialNumber")), byId.keySet().toString());
        // The full scan (false) fills node attributes such as dataTypeLabel.
        assertEquals("Double", byId.get("ns=2;s=Machine/Temperature").getAttributes().get("dataTypeLabel"));
        assertTrue(byId.get("ns=2;s=Machine/Temperature").getAbsolutePaths()
                .contains(List.of("0:Root", "0:Objects", "2:StandIn", "2:Machine", "2:Temperature")));

        Node variables = client.scanReverse(Node.builder().nodeId("ns=2;s=Variables").build()).get(0);
        List<Node> light = client.scan(variables, true);
        // 18 nodes are expected from the Variables sub-tree scanned with true. If the count
        // differs, the message lists the ids that were found.
        assertEquals(18, light.size(), light.stream().map(Node::getNodeId).collect(Collectors.toList()).toString());
    }

    @Test
    void findsDescribesAndCallsMethods() throws Exception {
        OpcuaClient client = client();

        // Finds a method by browse name under an object. For Machine, Multiply is found on
        // MachineType, so methods declared on the object's type count too.
        assertEquals("ns=2;s=Methods/Add", client.findMethodNode("ns=2;s=Methods", new QualifiedName(2, "Add")).getNodeId());
        Node multiply = client.findMethodNode("ns=2;s=Machine", new QualifiedName(2, "Multiply"));
        assertEquals("ns=2;s=MachineType/Multiply", multiply.getNodeId());
        // An unknown method name throws instead of returning null.
        assertThrows(OpcuaClientException.class, () -> client.findMethodNode("ns=2;s=Methods", new QualifiedName(2, "Nothing")));

        // The description gives the owning object, the input argument names in declared order and
        // the output data type names. A node that is not a method gives null.
        MethodDescription add = client.getMethodDescription("ns=2;s=Methods/Add");
        assertEquals("ns=2;s=Methods", add.getParentNodeId());
        assertEquals(List.of("a", "b"), List.of(add.getInputArguments()[0].getName(), add.getInputArguments()[1].getName()));
        assertEquals("Int32", add.getOutputArguments()[0].getDataType());
        assertNull(client.getMethodDescription("ns=2;s=Methods"));

        // Argument values are passed as text with data type i=6, the standard Int32 id, so "2" and
        // "3" come back as the text "5".
        MethodRequest request = new MethodRequest();
        request.setNodeId("ns=2;s=Methods/Add");
        request.setObjectNodeId("ns=2;s=Methods");
        request.addArgument(MethodArgument.builder().dataTypeId("i=6").value("2").build());
        request.addArgument(MethodArgument.builder().dataTypeId("i=6").value("3").build());
        MethodResponse response = client.call(request);
        assertTrue(response.getStatusCode().isGood());
        assertEquals("5", response.getResult().get(0).getValue());

        // rawResponse takes the object id, the method id and typed arguments, and getRawValue
        // gives the Double 2.5 × 4 = 10.0.
        MethodResponse product = client.call(MethodRequest.rawResponse("ns=2;s=Machine", multiply.getNodeId(),
                MethodArgument.basic(Identifiers.Double, "a", 2.5),
                MethodArgument.basic(Identifiers.Double, "b", 4)));
        assertEquals(10.0, product.getResult().get(0).getRawValue());
    }

    @Test
    void readsRawHistoryWithContinuation() throws Exception {
        OpcuaClient client = client();
        DateTime to = DateTime.now();
        DateTime from = to.minusMinutes(10);

        List<DataValue> all = new ArrayList<>();
        Optional<byte[]> continuation = Optional.empty();
        int pages = 0;
        // Each call passes the previous page's continuation point, starting from none, with 200 as
        // the limit argument. The 20-page cap stops the loop even if the server keeps returning
        // continuation points.
        do {
            HistoricReadResult page = client.historyRead(from, to, "ns=2;s=Simulation/Historized", null, 200, continuation);
            Collections.addAll(all, page.getDataValues());
            continuation = page.getContinuationPoint();
            pages++;
        } while (continuation.isPresent() && pages < 20);

        // At least three pages and 400 values show that continuation points were followed more
        // than once.
        assertTrue(pages >= 3, "pages: " + pages);
        assertTrue(all.size() >= 400, "values: " + all.size());
        // Source timestamps must never decrease, including across page boundaries, so the pages
        // join in time order.
        for (int i = 1; i < all.size(); i++) {
            assertTrue(all.get(i - 1).getSourceTimestamp().getValue() <= all.get(i).getSourceTimestamp().getValue());
        }
    }

    @Test
    void subscribesDataAndEventItemsWithNotificationsReachingListener() throws Exception {
        // a device of its own, stopped at the end for the subscription timeout
        OpcuaDeviceStandIn device = OpcuaDeviceStandIn.start(Map.of("port", "0", "eventInterval", "0", "simulationInterval", "100",
                "dataDir", Files.createTempDirectory("ua-subscription").toString()));
        try {
            OpcuaClient client = client(device.getEndpointUrl(), SecurityMode.NONE, "Anonymous", null);
            List<String> data = new CopyOnWriteArrayList<>();
            List<Variant[]> events = new CopyOnWriteArrayList<>();
            List<UnsignedInteger> alive = new CopyOnWriteArrayList<>();
            List<UnsignedInteger> created = new CopyOnWriteArrayList<>();
            List<UnsignedInteger> timedOut = new CopyOnWriteArrayList<>();
            OpcuaSubscriptionNotificationListener listener = new OpcuaSubscriptionNotificationListener() {
                public void onDataChanged(String nodeId, UnsignedInteger clientHandle, DataValue value) {
                    data.add(nodeId + "=" + value.getValue().getValue());
                }

                public void onBufferOverflow(UnsignedInteger subscriptionId, UnsignedInteger clientHandle, ExtensionObject[] event) {
                }

                public void onError(UnsignedInteger subscriptionId, Object ob, Exception e) {
                }

                public void onSubscriptionCreated(UnsignedInteger subscriptionId) {
                    created.add(subscriptionId);
                }

                public void onSubscriptionTimeout(UnsignedInteger subscriptionId) {
                    timedOut.add(subscriptionId);
                }

                public void onAlive(UnsignedInteger subscriptionId) {
                    alive.add(subscriptionId);
                }

                public void onEvent(UnsignedInteger subscriptionId, UnsignedInteger clientHandle, String nodeId, Variant[] eventFields) {
                    events.add(eventFields);
                }
            };
            // Publishes every 100 ms with keep-alive count 2 and lifetime count 30. One data item
            // is sampled every 50 ms with a queue of 10. One event item on Machine selects Message
            // and the namespaced field 2:Counter.
            SubscriptionConfig config = SubscriptionConfig.builder().publishingIntervalMils(100L).keepAliveCount(2L).lifetimeCount(30L)
                    .subscriptions(List.of(
                            MonitoredDataItemConfig.builder().nodeId("ns=2;s=Variables/Int32").samplingIntervalMils(50L).queueSize(10L).build(),
                            MonitoredEventItemConfig.builder().nodeId("ns=2;s=Machine").eventTypeId("ns=2;s=StandInEventType")
                                    .eventAttributes(List.of("Message", "2:Counter")).build()))
                    .build();

            SubscriptionResult result = client.subscribe(config, listener);
            // One item id comes back for each of the two monitored items in the config.
            assertEquals(2, result.getItemIds().size());
            // Data entries are "nodeId=value" strings, so the Int32 node's value -32 appears as
            // "ns=2;s=Variables/Int32=-32".
            PlatformApi.await(() -> data, d -> d.contains("ns=2;s=Variables/Int32=-32"), WAIT, "the initial value");
            PlatformApi.await(() -> alive, a -> !a.isEmpty(), WAIT, "a keep-alive");
            // onSubscriptionCreated fired exactly once, with this subscription's id.
            assertEquals(List.of(result.getSubscriptionId()), created);
            device.fireEvent();
            PlatformApi.await(() -> events, e -> !e.isEmpty(), WAIT, "an event");
            // Event fields follow the order of eventAttributes: index 0 is Message as
            // LocalizedText, and index 1 is Counter, which is 1 for the first event.
            assertEquals("Periodic event 1", ((LocalizedText) events.get(0)[0].getValue()).getText());
            assertEquals(1, events.get(0)[1].getValue());

            // The new item joins the existing subscription. More than two values are awaited, so
            // its changing values arrive, not only its first one.
            List<UnsignedInteger> added = client.addMonitoredItems(result.getSubscriptionId(),
                    List.of(MonitoredDataItemConfig.builder().nodeId("ns=2;s=Simulation/Int32").samplingIntervalMils(50L).build()));
            PlatformApi.await(() -> data, d -> d.stream().filter(v -> v.startsWith("ns=2;s=Simulation/Int32=")).count() > 2,
                    WAIT, "the added item's values");
            client.removeMonitoredDataItems(result.getSubscriptionId(), added);
            // The 300 ms let notifications already on their way arrive before the list is cleared.
            // The next 700 ms must then bring no value from the removed item.
            Thread.sleep(300);
            data.clear();
            Thread.sleep(700);
            assertTrue(data.stream().noneMatch(v -> v.startsWith("ns=2;s=Simulation/Int32=")), data.toString());
            client.unsubscribe(result.getSubscriptionId());
            // After unsubscribe, adding items to that subscription id throws.
            assertThrows(OpcuaClientException.class, () -> client.addMonitoredItems(result.getSubscriptionId(), List.of()));

            // A subscription with no items, used only to watch for its timeout once the device
            // stops.
            SubscriptionResult watched = client.subscribe(SubscriptionConfig.builder().publishingIntervalMils(100L)
                    .keepAliveCount(2L).lifetimeCount(30L).build(), listener);
            device.stop();
            // Stopping the device while the session is open must lead to onSubscriptionTimeout for
            // this subscription.
            PlatformApi.await(() -> timedOut, t -> t.contains(watched.getSubscriptionId()), WAIT, "the subscription timeout");
        } finally {
            // Also runs when an earlier assertion fails; on the normal path the device was already
            // stopped above, so stop() runs twice.
            device.stop();
        }
    }

    @Test
    void rejectsBadInput() throws Exception {
        OpcuaClient client = client();

        // A string without node id syntax fails with IllegalArgumentException, not with the
        // client's own exception type.
        assertThrows(IllegalArgumentException.class, () -> client.readValue("Variables/Double", null));
        // An empty read request and an empty write request both fail with OpcuaClientException.
        assertThrows(OpcuaClientException.class, () -> client.read(new ReadConfig()));
        assertThrows(OpcuaClientException.class, () -> client.write(new WriteData()));
        WriteData notANumber = new WriteData();
        // Text that cannot be converted to the node's number type makes the whole write throw. The
        // read-only node in writesValues, by contrast, only returned a bad status.
        notANumber.addRangedAttributeValue("ns=2;s=Variables/Int32", Attributes.Value.toString(), new RangedValue(null, "abc"));
        assertThrows(OpcuaClientException.class, () -> client.write(notANumber));
    }
}
