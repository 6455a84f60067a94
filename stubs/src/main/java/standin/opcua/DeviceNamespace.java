// Stand-in: a stand-in for an OPC UA device, written for the gateway's calls.
package standin.opcua;

import org.eclipse.milo.opcua.sdk.core.AccessLevel;
import org.eclipse.milo.opcua.sdk.core.Reference;
import org.eclipse.milo.opcua.sdk.core.ValueRanks;
import org.eclipse.milo.opcua.sdk.server.AddressSpace;
import org.eclipse.milo.opcua.sdk.server.EventListener;
import org.eclipse.milo.opcua.sdk.server.ManagedNamespaceWithLifecycle;
import org.eclipse.milo.opcua.sdk.server.OpcUaServer;
import org.eclipse.milo.opcua.sdk.server.items.DataItem;
import org.eclipse.milo.opcua.sdk.server.items.EventItem;
import org.eclipse.milo.opcua.sdk.server.items.MonitoredItem;
import org.eclipse.milo.opcua.sdk.server.methods.AbstractMethodInvocationHandler;
import org.eclipse.milo.opcua.sdk.server.methods.MethodInvocationHandler;
import org.eclipse.milo.opcua.sdk.server.model.objects.AlarmConditionTypeNode;
import org.eclipse.milo.opcua.sdk.server.model.objects.BaseEventTypeNode;
import org.eclipse.milo.opcua.sdk.server.model.objects.FileTypeNode;
import org.eclipse.milo.opcua.sdk.server.model.objects.GeneralModelChangeEventTypeNode;
import org.eclipse.milo.opcua.sdk.server.nodes.UaFolderNode;
import org.eclipse.milo.opcua.sdk.server.nodes.UaMethodNode;
import org.eclipse.milo.opcua.sdk.server.nodes.UaNode;
import org.eclipse.milo.opcua.sdk.server.nodes.UaObjectNode;
import org.eclipse.milo.opcua.sdk.server.nodes.UaObjectTypeNode;
import org.eclipse.milo.opcua.sdk.server.nodes.UaVariableNode;
import org.eclipse.milo.opcua.sdk.server.util.SubscriptionModel;
import org.eclipse.milo.opcua.stack.core.AttributeId;
import org.eclipse.milo.opcua.stack.core.NodeIds;
import org.eclipse.milo.opcua.stack.core.StatusCodes;
import org.eclipse.milo.opcua.stack.core.UaException;
import org.eclipse.milo.opcua.stack.core.types.builtin.ByteString;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.DateTime;
import org.eclipse.milo.opcua.stack.core.types.builtin.ExpandedNodeId;
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.eclipse.milo.opcua.stack.core.types.builtin.QualifiedName;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UInteger;
import org.eclipse.milo.opcua.stack.core.types.enumerated.NodeClass;
import org.eclipse.milo.opcua.stack.core.types.enumerated.TimestampsToReturn;
import org.eclipse.milo.opcua.stack.core.types.structured.Argument;
import org.eclipse.milo.opcua.stack.core.types.structured.HistoryReadDetails;
import org.eclipse.milo.opcua.stack.core.types.structured.HistoryReadResult;
import org.eclipse.milo.opcua.stack.core.types.structured.HistoryReadValueId;
import org.eclipse.milo.opcua.stack.core.types.structured.ModelChangeStructureDataType;
import org.eclipse.milo.opcua.stack.core.types.structured.ReadRawModifiedDetails;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.LongFunction;

import static org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned.ubyte;
import static org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned.uint;
import static org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned.ulong;
import static org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned.ushort;

/**
 * The stand-in's namespace `urn:standin:opcua:device` (index 2). Under Objects/StandIn it holds:
 * Variables (writable variables of many built-in types that keep what is written, and ReadOnly),
 * Simulation (variables that a timer changes, a variable whose status turns Uncertain and Bad, and
 * the historized variable), NodeIdKinds (numeric, GUID and opaque node ids), Methods (Add, Reverse),
 * Machine (of MachineType, whose method Multiply is declared only on the type; an event notifier
 * linked from Server by HasNotifier, the source of the periodic events and of the alarm), File (a
 * FileType object), Dynamic (where AddNode puts variables) and Control (methods that drive the
 * stand-in). Temperature is reached from both Simulation and Machine.
 */
final class DeviceNamespace extends ManagedNamespaceWithLifecycle {

    static final String NAMESPACE_URI = "urn:standin:opcua:device";

    private static final Logger log = LoggerFactory.getLogger(DeviceNamespace.class);

    private static final Set<AccessLevel> READ_WRITE = AccessLevel.READ_WRITE;
    private static final Set<AccessLevel> READ_ONLY = AccessLevel.READ_ONLY;
    private static final Set<NodeId> HIERARCHICAL = Set.of(NodeIds.Organizes, NodeIds.HasComponent, NodeIds.HasProperty);
    private static final int NODE_ADDED = 1;
    private static final int NODE_DELETED = 2;
    private static final int REFERENCE_ADDED = 4;
    private static final int REFERENCE_DELETED = 8;

    /** A variable that the timer sets to value(tick) on every tick. */
    private static final class Simulated {
        final UaVariableNode node;
        final LongFunction<Object> value;
        final boolean statusCycles;

        Simulated(UaVariableNode node, LongFunction<Object> value, boolean statusCycles) {
            this.node = node;
            this.value = value;
            this.statusCycles = statusCycles;
        }
    }

    /** What a method does: takes the input values, gives the output values. */
    private interface Body {
        Object[] call(Variant[] inputs) throws UaException;
    }

    private final SubscriptionModel subscriptionModel;
    private final Path dataDir;
    private final int fileSize;
    private final long simulationInterval;
    private final long eventInterval;
    private final List<Simulated> simulated = new ArrayList<>();
    private final Map<NodeId, ValueHistory> histories = new ConcurrentHashMap<>();
    private final Map<NodeId, StatusCode> statusOverrides = new ConcurrentHashMap<>();
    private final Map<EventItem, EventListener> eventListeners = new ConcurrentHashMap<>();
    private ScheduledExecutorService timer;
    private NodeId eventTypeId;
    private NodeId machineId;
    private NodeId temperatureId;
    private UaFolderNode dynamicFolder;
    private long tick;
    private int eventCount;
    private int alarmStep;

    DeviceNamespace(OpcUaServer server, Path dataDir, int fileSize, long simulationInterval, long eventInterval) {
        super(server, NAMESPACE_URI);
        this.dataDir = dataDir;
        this.fileSize = fileSize;
        this.simulationInterval = simulationInterval;
        this.eventInterval = eventInterval;
        this.subscriptionModel = new SubscriptionModel(server, this);
        getLifecycleManager().addLifecycle(subscriptionModel);
        getLifecycleManager().addStartupTask(this::createNodes);
        getLifecycleManager().addStartupTask(this::startTimer);
        getLifecycleManager().addShutdownTask(() -> timer.shutdownNow());
    }

    private void createNodes() {
        try {
            UaFolderNode root = folder(null, newNodeId("StandIn"), "StandIn");
            root.addReference(new Reference(root.getNodeId(), NodeIds.Organizes, NodeIds.ObjectsFolder.expanded(), false));

            UaFolderNode variables = folder(root, newNodeId("Variables"), "Variables");
            Object[][] types = {
                {"Boolean", NodeIds.Boolean, true},
                {"Byte", NodeIds.Byte, ubyte(8)},
                {"Int16", NodeIds.Int16, (short) -16},
                {"UInt16", NodeIds.UInt16, ushort(16)},
                {"Int32", NodeIds.Int32, -32},
                {"UInt32", NodeIds.UInt32, uint(32)},
                {"Int64", NodeIds.Int64, -64L},
                {"UInt64", NodeIds.UInt64, ulong(64)},
                {"Float", NodeIds.Float, 3.5f},
                {"Double", NodeIds.Double, 6.25},
                {"String", NodeIds.String, "hello"},
                {"DateTime", NodeIds.DateTime, DateTime.now()},
                {"ByteString", NodeIds.ByteString, ByteString.of(new byte[]{1, 2, 3, 4})},
                {"LocalizedText", NodeIds.LocalizedText, LocalizedText.english("text")},
                {"Int32Array", NodeIds.Int32, new Integer[]{1, 2, 3}},
                {"StringArray", NodeIds.String, new String[]{"a", "b", "c"}},
            };
            for (Object[] type : types) {
                String name = (String) type[0];
                variables.addOrganizes(variable(newNodeId("Variables/" + name), name, (NodeId) type[1], type[2], READ_WRITE));
            }
            UaVariableNode readOnly = variable(newNodeId("Variables/ReadOnly"), "ReadOnly", NodeIds.Int32, 42, READ_ONLY);
            // Milo answers Bad_UserAccessDenied when UserAccessLevel forbids a write; with it open,
            // the write reaches the AccessLevel check and gets Bad_NotWritable, as from a device
            readOnly.setUserAccessLevel(AccessLevel.toValue(READ_WRITE));
            variables.addOrganizes(readOnly);

            UaFolderNode simulation = folder(root, newNodeId("Simulation"), "Simulation");
            simulate(simulation, "Boolean", NodeIds.Boolean, t -> t % 2 == 0, false);
            simulate(simulation, "Int32", NodeIds.Int32, t -> (int) t, false);
            simulate(simulation, "Double", NodeIds.Double, t -> Math.round(Math.sin(t / 10.0) * 5000) / 100.0, false);
            simulate(simulation, "String", NodeIds.String, t -> "tick " + t, false);
            simulate(simulation, "Int32Array", NodeIds.Int32, t -> new Integer[]{(int) t, (int) t + 1, (int) t + 2}, false);
            simulate(simulation, "Float", NodeIds.Float, t -> t * 0.5f, false);
            simulate(simulation, "UInt64", NodeIds.UInt64, t -> ulong(t * 1000), false);
            simulate(simulation, "DateTime", NodeIds.DateTime, t -> DateTime.now(), false);
            simulate(simulation, "Status", NodeIds.Double, t -> (double) t, true);
            UaVariableNode historized = simulate(simulation, "Historized", NodeIds.Double, DeviceNamespace::level, false);
            historized.setHistorizing(true);
            historized.setAccessLevel(AccessLevel.toValue(AccessLevel.CurrentRead, AccessLevel.CurrentWrite, AccessLevel.HistoryRead));
            historized.setUserAccessLevel(historized.getAccessLevel());
            ValueHistory history = new ValueHistory();
            long now = System.currentTimeMillis();
            for (int i = 1000; i > 0; i--) {
                DateTime time = new DateTime(Instant.ofEpochMilli(now - i * 1000L));
                history.add(new DataValue(new Variant(level(-i)), StatusCode.GOOD, time, time));
            }
            histories.put(historized.getNodeId(), history);
            historized.addAttributeObserver((node, attribute, value) -> {
                if (attribute == AttributeId.Value) {
                    history.add((DataValue) value);
                }
            });

            UaFolderNode kinds = folder(root, newNodeId(1000), "NodeIdKinds");
            kinds.addOrganizes(variable(newNodeId(1001), "NumericId", NodeIds.UInt32, uint(1001), READ_WRITE));
            kinds.addOrganizes(variable(newNodeId(UUID.fromString("5f1c3b4e-0b6a-4c1e-9d8f-2a7b3c4d5e6f")), "GuidId",
                    NodeIds.Double, 1.5, READ_WRITE));
            kinds.addOrganizes(variable(newNodeId(ByteString.of("standin".getBytes(StandardCharsets.UTF_8))), "OpaqueId",
                    NodeIds.String, "opaque", READ_WRITE));

            UaObjectNode methods = object(root, newNodeId("Methods"), "Methods", NodeIds.BaseObjectType);
            method(methods, "Methods/Add", "Add", args(arg("a", NodeIds.Int32, "first summand"), arg("b", NodeIds.Int32, "second summand")),
                    args(arg("sum", NodeIds.Int32, "a + b")),
                    in -> new Object[]{(Integer) in[0].getValue() + (Integer) in[1].getValue()});
            method(methods, "Methods/Reverse", "Reverse", args(arg("text", NodeIds.String, "text to reverse")),
                    args(arg("reversed", NodeIds.String, "the text backwards")),
                    in -> new Object[]{new StringBuilder(String.valueOf(in[0].getValue())).reverse().toString()});

            createMachine(root, simulation);

            FileTypeNode file = (FileTypeNode) getNodeFactory().createNode(newNodeId("File"), NodeIds.FileType);
            file.setBrowseName(newQualifiedName("File"));
            file.setDisplayName(LocalizedText.english("File"));
            root.addOrganizes(file);
            byte[] content = DeviceFile.content(fileSize);
            Files.createDirectories(dataDir);
            Files.write(dataDir.resolve("device-file.txt"), content);
            new DeviceFile(file, content);

            dynamicFolder = folder(root, newNodeId("Dynamic"), "Dynamic");

            UaFolderNode control = folder(root, newNodeId("Control"), "Control");
            method(control, "Control/AddNode", "AddNode", args(arg("name", NodeIds.String, "browse name of the new variable")),
                    args(arg("nodeId", NodeIds.String, "node id of the new variable")),
                    in -> new Object[]{addNode(String.valueOf(in[0].getValue()))});
            method(control, "Control/RemoveNode", "RemoveNode", args(arg("nodeId", NodeIds.String, "node id of the variable to remove")),
                    args(), in -> {
                        removeNode(String.valueOf(in[0].getValue()));
                        return new Object[0];
                    });
            method(control, "Control/FireEvent", "FireEvent", args(), args(), in -> {
                fireEvent();
                return new Object[0];
            });
            method(control, "Control/FireAlarm", "FireAlarm", args(), args(), in -> {
                fireAlarm();
                return new Object[0];
            });
            method(control, "Control/SetStatus", "SetStatus",
                    args(arg("nodeId", NodeIds.String, "node id of a variable"), arg("statusCode", NodeIds.UInt32, "status code, 0 = Good")),
                    args(), in -> {
                        setStatus(String.valueOf(in[0].getValue()), ((UInteger) in[1].getValue()).longValue());
                        return new Object[0];
                    });
        } catch (Exception e) {
            throw new IllegalStateException("Could not build the stand-in's address space", e);
        }
    }

    /**
     * Machine (an instance of MachineType, which alone holds the method Multiply), with Temperature
     * (HasComponent, also organised by Simulation) and SerialNumber (a read-only HasProperty). It is
     * an event notifier under Server and the source of the periodic events and of the alarm, whose
     * event type StandInEventType adds the property Counter to BaseEventType.
     */
    private void createMachine(UaFolderNode root, UaFolderNode simulation) throws UaException {
        UaObjectTypeNode machineType = new UaObjectTypeNode.UaObjectTypeNodeBuilder(getNodeContext())
                .setNodeId(newNodeId("MachineType"))
                .setBrowseName(newQualifiedName("MachineType"))
                .setDisplayName(LocalizedText.english("MachineType"))
                .setIsAbstract(false)
                .build();
        getNodeManager().addNode(machineType);
        machineType.addReference(new Reference(machineType.getNodeId(), NodeIds.HasSubtype, NodeIds.BaseObjectType.expanded(), false));
        method(machineType, "MachineType/Multiply", "Multiply", args(arg("a", NodeIds.Double, "first factor"), arg("b", NodeIds.Double, "second factor")),
                args(arg("product", NodeIds.Double, "a * b")),
                in -> new Object[]{(Double) in[0].getValue() * (Double) in[1].getValue()});

        UaObjectNode machine = object(root, newNodeId("Machine"), "Machine", machineType.getNodeId());
        machine.setEventNotifier(ubyte(1));
        machine.addReference(new Reference(machine.getNodeId(), NodeIds.HasNotifier, NodeIds.Server.expanded(), false));
        machineId = machine.getNodeId();
        UaVariableNode temperature = simulate(null, "Temperature", NodeIds.Double,
                t -> Math.round((20 + 5 * Math.sin(t / 20.0)) * 100) / 100.0, false);
        machine.addComponent(temperature);
        simulation.addOrganizes(temperature);
        temperatureId = temperature.getNodeId();
        UaVariableNode serial = variable(newNodeId("Machine/SerialNumber"), "SerialNumber", NodeIds.String, "SN-0001",
                READ_ONLY, NodeIds.PropertyType);
        machine.addReference(new Reference(machineId, NodeIds.HasProperty, serial.getNodeId().expanded(), true));

        UaObjectTypeNode eventType = new UaObjectTypeNode.UaObjectTypeNodeBuilder(getNodeContext())
                .setNodeId(newNodeId("StandInEventType"))
                .setBrowseName(newQualifiedName("StandInEventType"))
                .setDisplayName(LocalizedText.english("StandInEventType"))
                .setIsAbstract(false)
                .build();
        getNodeManager().addNode(eventType);
        eventType.addReference(new Reference(eventType.getNodeId(), NodeIds.HasSubtype, NodeIds.BaseEventType.expanded(), false));
        UaVariableNode counter = variable(newNodeId("StandInEventType/Counter"), "Counter", NodeIds.Int32, 0, READ_ONLY,
                NodeIds.PropertyType);
        counter.addReference(new Reference(counter.getNodeId(), NodeIds.HasModellingRule, NodeIds.ModellingRule_Mandatory.expanded(), true));
        eventType.addReference(new Reference(eventType.getNodeId(), NodeIds.HasProperty, counter.getNodeId().expanded(), true));
        eventTypeId = eventType.getNodeId();
        getServer().getObjectTypeManager().registerObjectType(eventTypeId, BaseEventTypeNode.class, BaseEventTypeNode::new);
        getServer().updateObjectTypeTree();
        acceptInheritedSelectClauses();
        allowRestrictedNodesOverNone();
    }

    /**
     * Sixteen of Milo's standard nodes (ServerConfiguration's certificate methods and
     * DefaultApplicationGroup, the PubSub security-key methods and folders, the PubSub
     * ConfigurationFile, Server's RequestServerStateChange, SessionSecurityDiagnosticsArray ...)
     * carry AccessRestrictions that ask for a signed or encrypted channel, so over None every read
     * of them is Bad_SecurityModeInsufficient, and a full address-space scan waits through its
     * retries for each. Devices serve them over None, so their restrictions are dropped here.
     */
    private void allowRestrictedNodesOverNone() {
        getServer().getOpcUaNamespace().getNodeManager().getNodes().stream()
                .filter(node -> node.getAccessRestrictions() != null)
                .forEach(node -> node.setAccessRestrictions(null));
    }

    /**
     * Milo takes a select clause only when its browse path is declared on the very type the clause
     * names (not on a supertype), and otherwise sends no events at all to the monitored item. The
     * gateway names its event type in every clause (EventType, Time, Message ... come from
     * BaseEventType) and selects Changes with BaseModelChangeEventType (i=2132) by default. So every
     * event type fired here, and its supertypes, also get forward references to the variables their
     * supertypes declare, and BaseModelChangeEventType one to GeneralModelChangeEventType's Changes.
     */
    private void acceptInheritedSelectClauses() {
        for (NodeId fired : List.of(eventTypeId, NodeIds.AlarmConditionType, NodeIds.GeneralModelChangeEventType)) {
            for (UaNode type = managed(fired); !type.getNodeId().equals(NodeIds.BaseEventType); type = supertype(type)) {
                Set<QualifiedName> declared = new HashSet<>();
                declarations(type).forEach(r -> declared.add(managed(target(r)).getBrowseName()));
                for (UaNode parent = supertype(type); parent != null; parent = supertype(parent)) {
                    for (Reference r : declarations(parent)) {
                        if (declared.add(managed(target(r)).getBrowseName())) {
                            type.getNodeContext().getNodeManager().addReference(
                                    new Reference(type.getNodeId(), r.getReferenceTypeId(), r.getTargetNodeId(), true));
                        }
                    }
                }
            }
        }
        UaNode base = managed(NodeIds.BaseModelChangeEventType);
        base.getNodeContext().getNodeManager().addReference(new Reference(base.getNodeId(), NodeIds.HasProperty,
                NodeIds.GeneralModelChangeEventType_Changes.expanded(), true));
    }

    private UaNode managed(NodeId id) {
        return getServer().getAddressSpaceManager().getManagedNode(id).orElseThrow();
    }

    private NodeId target(Reference reference) {
        return reference.getTargetNodeId().toNodeId(getServer().getNamespaceTable()).orElseThrow();
    }

    /** The variables a type declares by forward HasProperty or HasComponent. */
    private List<Reference> declarations(UaNode type) {
        List<Reference> found = new ArrayList<>();
        for (Reference r : type.getReferences()) {
            if (r.isForward() && (r.getReferenceTypeId().equals(NodeIds.HasProperty) || r.getReferenceTypeId().equals(NodeIds.HasComponent))
                    && managed(target(r)).getNodeClass() == NodeClass.Variable) {
                found.add(r);
            }
        }
        return found;
    }

    private UaNode supertype(UaNode type) {
        return type.getReferences().stream()
                .filter(r -> r.isInverse() && r.getReferenceTypeId().equals(NodeIds.HasSubtype))
                .findFirst().map(r -> managed(target(r))).orElse(null);
    }

    private void startTimer() {
        timer = Executors.newSingleThreadScheduledExecutor(task -> {
            Thread thread = new Thread(task, "opcua-device-stand-in");
            thread.setDaemon(true);
            return thread;
        });
        timer.scheduleAtFixedRate(this::simulate, simulationInterval, simulationInterval, TimeUnit.MILLISECONDS);
        if (eventInterval > 0) {
            timer.scheduleAtFixedRate(() -> {
                try {
                    fireEvent();
                    fireAlarm();
                } catch (Exception e) {
                    log.warn("Periodic event failed", e);
                }
            }, eventInterval, eventInterval, TimeUnit.MILLISECONDS);
        }
    }

    /** One timer tick: every simulated variable gets its next value; Status is Uncertain on ticks 6-7 and Bad on 8-9 of every 10. */
    private synchronized void simulate() {
        tick++;
        DateTime now = DateTime.now();
        for (Simulated s : simulated) {
            StatusCode status = StatusCode.GOOD;
            if (s.statusCycles && tick % 10 >= 8) {
                status = new StatusCode(StatusCodes.Bad_SensorFailure);
            } else if (s.statusCycles && tick % 10 >= 6) {
                status = new StatusCode(StatusCodes.Uncertain_LastUsableValue);
            }
            status = statusOverrides.getOrDefault(s.node.getNodeId(), status);
            s.node.setValue(new DataValue(new Variant(s.value.apply(tick)), status, now, now));
        }
    }

    private static double level(long t) {
        return Math.round((50 + 25 * Math.sin(t / 30.0)) * 100) / 100.0;
    }

    synchronized String addNode(String name) throws UaException {
        NodeId id = newNodeId("Dynamic/" + name);
        if (getNodeManager().containsNode(id)) {
            throw new UaException(StatusCodes.Bad_NodeIdExists, "Node exists: " + id.toParseableString());
        }
        dynamicFolder.addOrganizes(variable(id, name, NodeIds.Int32, 0, READ_WRITE));
        fireModelChange(List.of(
                new ModelChangeStructureDataType(id, NodeIds.BaseDataVariableType, ubyte(NODE_ADDED)),
                new ModelChangeStructureDataType(dynamicFolder.getNodeId(), NodeIds.FolderType, ubyte(REFERENCE_ADDED))));
        return id.toParseableString();
    }

    synchronized void removeNode(String nodeId) throws UaException {
        NodeId id = NodeId.parse(nodeId);
        UaNode node = getNodeManager().getNode(id).filter(n -> n instanceof UaVariableNode)
                .orElseThrow(() -> new UaException(StatusCodes.Bad_NodeIdUnknown, "No variable " + nodeId));
        List<ModelChangeStructureDataType> changes = new ArrayList<>();
        changes.add(new ModelChangeStructureDataType(id, typeOf(id), ubyte(NODE_DELETED)));
        for (Reference reference : node.getReferences()) {
            if (reference.isInverse() && HIERARCHICAL.contains(reference.getReferenceTypeId())) {
                reference.getTargetNodeId().toNodeId(getServer().getNamespaceTable()).ifPresent(parent ->
                        changes.add(new ModelChangeStructureDataType(parent, typeOf(parent), ubyte(REFERENCE_DELETED))));
            }
        }
        node.delete();
        simulated.removeIf(s -> s.node.getNodeId().equals(id));
        histories.remove(id);
        statusOverrides.remove(id);
        fireModelChange(changes);
    }

    synchronized void setStatus(String nodeId, long statusCode) throws UaException {
        NodeId id = NodeId.parse(nodeId);
        UaVariableNode node = (UaVariableNode) getNodeManager().getNode(id).filter(n -> n instanceof UaVariableNode)
                .orElseThrow(() -> new UaException(StatusCodes.Bad_NodeIdUnknown, "No variable " + nodeId));
        StatusCode status = new StatusCode(statusCode);
        if (status.isGood()) {
            statusOverrides.remove(id);
        } else {
            statusOverrides.put(id, status);
        }
        DateTime now = DateTime.now();
        node.setValue(new DataValue(node.getValue().getValue(), status, now, now));
    }

    synchronized void fireEvent() throws UaException {
        eventCount++;
        BaseEventTypeNode event = getServer().getEventFactory().createEvent(newNodeId(UUID.randomUUID()), eventTypeId);
        fill(event, eventTypeId, machineId, "Machine", "Periodic event " + eventCount, 100 + (eventCount % 5) * 100);
        event.findNode(newQualifiedName("Counter"))
                .ifPresent(n -> ((UaVariableNode) n).setValue(new DataValue(new Variant(eventCount))));
        fire(event);
    }

    /** The alarm goes active (unacknowledged), then acknowledged, then inactive (no longer retained), and again. */
    synchronized void fireAlarm() throws UaException {
        // A client cannot acknowledge this alarm, unlike an OPC UA AlarmConditionType on a device,
        // where AckedState turns true only after a client calls the condition's Acknowledge
        // method. Here no Acknowledge method is served, and the state moves on only when fireAlarm
        // runs again. On calls 0, 1 and 2, step is 0, 1 and 2, giving active and unacknowledged,
        // then active and acknowledged, then inactive, with Retain false.
        int step = alarmStep++ % 3;
        boolean active = step < 2;
        boolean acked = step > 0;
        AlarmConditionTypeNode alarm = (AlarmConditionTypeNode) getServer().getEventFactory()
                .createEvent(newNodeId("Machine/HighTemperature"), NodeIds.AlarmConditionType);
        fill(alarm, NodeIds.AlarmConditionType, machineId, "Machine",
                active ? "Temperature is high" : "Temperature is back to normal", active ? 800 : 200);
        alarm.setConditionName("HighTemperature");
        alarm.setConditionClassId(NodeIds.BaseConditionClassType);
        alarm.setConditionClassName(LocalizedText.english("BaseConditionClassType"));
        alarm.setBranchId(NodeId.NULL_VALUE);
        alarm.setRetain(step < 2);
        alarm.setQuality(StatusCode.GOOD);
        alarm.setLastSeverity(ushort(active ? 200 : 800));
        alarm.setComment(LocalizedText.english(""));
        alarm.setClientUserId("");
        alarm.setInputNode(temperatureId);
        alarm.setSuppressedOrShelved(false);
        alarm.setEnabledState(LocalizedText.english("Enabled"));
        alarm.getEnabledStateNode().setId(true);
        alarm.setActiveState(LocalizedText.english(active ? "Active" : "Inactive"));
        alarm.getActiveStateNode().setId(active);
        alarm.setAckedState(LocalizedText.english(acked ? "Acknowledged" : "Unacknowledged"));
        alarm.getAckedStateNode().setId(acked);
        fire(alarm);
    }

    /** Fires GeneralModelChangeEventType from Server with the changes. */
    private void fireModelChange(List<ModelChangeStructureDataType> changes) throws UaException {
        GeneralModelChangeEventTypeNode event = (GeneralModelChangeEventTypeNode) getServer().getEventFactory()
                .createEvent(newNodeId(UUID.randomUUID()), NodeIds.GeneralModelChangeEventType);
        fill(event, NodeIds.GeneralModelChangeEventType, NodeIds.Server, "Server", "Address space changed", 100);
        event.setChanges(changes.toArray(new ModelChangeStructureDataType[0]));
        fire(event);
    }

    private void fill(BaseEventTypeNode event, NodeId type, NodeId source, String sourceName, String message, int severity) {
        event.setBrowseName(new QualifiedName(0, "Event"));
        event.setDisplayName(LocalizedText.english("Event"));
        event.setEventId(ByteString.of(UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8)));
        event.setEventType(type);
        event.setSourceNode(source);
        event.setSourceName(sourceName);
        event.setTime(DateTime.now());
        event.setReceiveTime(DateTime.now());
        event.setMessage(LocalizedText.english(message));
        event.setSeverity(ushort(severity));
    }

    private void fire(BaseEventTypeNode event) {
        try {
            getServer().getEventNotifier().fire(event);
        } finally {
            event.delete();
        }
    }

    private NodeId typeOf(NodeId id) {
        return getNodeManager().getNode(id)
                .flatMap(n -> n.getReferences().stream().filter(Reference.HAS_TYPE_DEFINITION_PREDICATE).findFirst())
                .flatMap(r -> r.getTargetNodeId().toNodeId(getServer().getNamespaceTable()))
                .orElse(NodeId.NULL_VALUE);
    }

    private UaFolderNode folder(UaFolderNode parent, NodeId id, String name) {
        UaFolderNode folder = new UaFolderNode(getNodeContext(), id, newQualifiedName(name), LocalizedText.english(name));
        getNodeManager().addNode(folder);
        if (parent != null) {
            parent.addOrganizes(folder);
        }
        return folder;
    }

    private UaObjectNode object(UaFolderNode parent, NodeId id, String name, NodeId type) {
        UaObjectNode object = new UaObjectNode.UaObjectNodeBuilder(getNodeContext())
                .setNodeId(id)
                .setBrowseName(newQualifiedName(name))
                .setDisplayName(LocalizedText.english(name))
                .setTypeDefinition(type)
                .build();
        getNodeManager().addNode(object);
        parent.addOrganizes(object);
        return object;
    }

    private UaVariableNode variable(NodeId id, String name, NodeId dataType, Object value, Set<AccessLevel> access) {
        return variable(id, name, dataType, value, access, NodeIds.BaseDataVariableType);
    }

    private UaVariableNode variable(NodeId id, String name, NodeId dataType, Object value, Set<AccessLevel> access,
                                    NodeId typeDefinition) {
        DateTime now = DateTime.now();
        UaVariableNode.UaVariableNodeBuilder builder = new UaVariableNode.UaVariableNodeBuilder(getNodeContext())
                .setNodeId(id)
                .setBrowseName(newQualifiedName(name))
                .setDisplayName(LocalizedText.english(name))
                .setDataType(dataType)
                .setTypeDefinition(typeDefinition)
                .setAccessLevel(access)
                .setUserAccessLevel(access)
                .setMinimumSamplingInterval(0.0)
                .setValue(new DataValue(new Variant(value), StatusCode.GOOD, now, now));
        if (value.getClass().isArray()) {
            builder.setValueRank(ValueRanks.OneDimension).setArrayDimensions(new UInteger[]{uint(0)});
        } else {
            builder.setValueRank(ValueRanks.Scalar);
        }
        UaVariableNode node = builder.build();
        getNodeManager().addNode(node);
        return node;
    }

    /** A writable variable in Simulation (or nowhere, when folder is null) that the timer changes. */
    private UaVariableNode simulate(UaFolderNode folder, String name, NodeId dataType, LongFunction<Object> value, boolean statusCycles) {
        String path = folder == null ? "Machine/" : "Simulation/";
        UaVariableNode node = variable(newNodeId(path + name), name, dataType, value.apply(0), READ_WRITE);
        if (folder != null) {
            folder.addOrganizes(node);
        }
        simulated.add(new Simulated(node, value, statusCycles));
        return node;
    }

    private UaMethodNode method(UaNode owner, String id, String name, Argument[] inputs, Argument[] outputs, Body body) {
        UaMethodNode method = new UaMethodNode.UaMethodNodeBuilder(getNodeContext())
                .setNodeId(newNodeId(id))
                .setBrowseName(newQualifiedName(name))
                .setDisplayName(LocalizedText.english(name))
                .setExecutable(true)
                .setUserExecutable(true)
                .build();
        getNodeManager().addNode(method);
        if (inputs.length > 0) {
            method.setInputArguments(inputs);
        }
        if (outputs.length > 0) {
            method.setOutputArguments(outputs);
        }
        method.setInvocationHandler(new AbstractMethodInvocationHandler(method) {
            @Override
            public Argument[] getInputArguments() {
                return inputs;
            }

            @Override
            public Argument[] getOutputArguments() {
                return outputs;
            }

            @Override
            protected Variant[] invoke(InvocationContext context, Variant[] in) throws UaException {
                Object[] out = body.call(in);
                Variant[] result = new Variant[out.length];
                for (int i = 0; i < out.length; i++) {
                    result[i] = new Variant(out[i]);
                }
                return result;
            }
        });
        owner.addReference(new Reference(owner.getNodeId(), NodeIds.HasComponent, method.getNodeId().expanded(), true));
        return method;
    }

    private static Argument arg(String name, NodeId dataType, String description) {
        return new Argument(name, dataType, ValueRanks.Scalar, null, LocalizedText.english(description));
    }

    private static Argument[] args(Argument... arguments) {
        return arguments;
    }

    /**
     * Milo finds a method only among the object's own components (or by the declaration id of one of
     * them). A method declared on the object's type, which the object does not copy, is run on the
     * object here.
     */
    @Override
    protected MethodInvocationHandler getInvocationHandler(NodeId objectId, NodeId methodId) throws UaException {
        try {
            return super.getInvocationHandler(objectId, methodId);
        } catch (UaException e) {
            Optional<UaNode> object = getNodeManager().getNode(objectId);
            Optional<UaNode> method = getNodeManager().getNode(methodId).filter(n -> n instanceof UaMethodNode);
            Optional<ExpandedNodeId> type = object.flatMap(o -> o.getReferences().stream()
                    .filter(Reference.HAS_TYPE_DEFINITION_PREDICATE).map(Reference::getTargetNodeId).findFirst());
            boolean declaredOnType = type.isPresent() && method.isPresent() && method.get().getReferences().stream()
                    .anyMatch(r -> r.isInverse() && r.getReferenceTypeId().equals(NodeIds.HasComponent)
                            && r.getTargetNodeId().equals(type.get()));
            if (declaredOnType) {
                return ((UaMethodNode) method.get()).getInvocationHandler();
            }
            throw e;
        }
    }

    /** Raw history of the historized variable; other details (modified, processed, at-time, events) are not supported. */
    @Override
    public List<HistoryReadResult> historyRead(AddressSpace.HistoryReadContext context, HistoryReadDetails details,
                                               TimestampsToReturn timestamps, List<HistoryReadValueId> nodes) {
        List<HistoryReadResult> results = new ArrayList<>();
        for (HistoryReadValueId node : nodes) {
            ValueHistory history = histories.get(node.getNodeId());
            if (history == null || !(details instanceof ReadRawModifiedDetails)
                    || Boolean.TRUE.equals(((ReadRawModifiedDetails) details).getIsReadModified())) {
                results.add(new HistoryReadResult(new StatusCode(StatusCodes.Bad_HistoryOperationUnsupported), null, null));
            } else {
                results.add(history.readRaw((ReadRawModifiedDetails) details, timestamps, node.getContinuationPoint(),
                        getServer().getStaticEncodingContext()));
            }
        }
        return results;
    }

    /** An event item on one of this namespace's notifiers gets the events whose SourceNode is that notifier. */
    @Override
    public void onEventItemsCreated(List<EventItem> items) {
        items.forEach(this::listen);
    }

    @Override
    public void onEventItemsModified(List<EventItem> items) {
        items.forEach(item -> {
            unlisten(item);
            listen(item);
        });
    }

    @Override
    public void onEventItemsDeleted(List<EventItem> items) {
        items.forEach(this::unlisten);
    }

    private void listen(EventItem item) {
        if (item.isSamplingEnabled()) {
            NodeId notifier = item.getReadValueId().getNodeId();
            EventListener listener = event -> {
                if (notifier.equals(event.getSourceNode())) {
                    item.onEvent(event);
                }
            };
            eventListeners.put(item, listener);
            getServer().getEventNotifier().register(listener);
        }
    }

    private void unlisten(EventItem item) {
        EventListener listener = eventListeners.remove(item);
        if (listener != null) {
            getServer().getEventNotifier().unregister(listener);
        }
    }

    @Override
    public void onDataItemsCreated(List<DataItem> items) {
        subscriptionModel.onDataItemsCreated(items);
    }

    @Override
    public void onDataItemsModified(List<DataItem> items) {
        subscriptionModel.onDataItemsModified(items);
    }

    @Override
    public void onDataItemsDeleted(List<DataItem> items) {
        subscriptionModel.onDataItemsDeleted(items);
    }

    @Override
    public void onMonitoringModeChanged(List<MonitoredItem> items) {
        subscriptionModel.onMonitoringModeChanged(items);
    }
}
