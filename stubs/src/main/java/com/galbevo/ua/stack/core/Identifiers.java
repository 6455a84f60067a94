// Stand-in: replacement of the OPC UA SDK, written from the project's calls.
package com.galbevo.ua.stack.core;

import com.galbevo.ua.stack.builtintypes.NodeId;

/**
 * Standard node ids of namespace 0 that the project and this SDK use.
 */
public final class Identifiers {

    private Identifiers() {
    }

    public static final NodeId Boolean = new NodeId(0, 1);
    public static final NodeId SByte = new NodeId(0, 2);
    public static final NodeId Byte = new NodeId(0, 3);
    public static final NodeId Int16 = new NodeId(0, 4);
    public static final NodeId UInt16 = new NodeId(0, 5);
    public static final NodeId Int32 = new NodeId(0, 6);
    public static final NodeId UInt32 = new NodeId(0, 7);
    public static final NodeId Int64 = new NodeId(0, 8);
    public static final NodeId UInt64 = new NodeId(0, 9);
    public static final NodeId Float = new NodeId(0, 10);
    public static final NodeId Double = new NodeId(0, 11);
    public static final NodeId String = new NodeId(0, 12);
    public static final NodeId DateTime = new NodeId(0, 13);
    public static final NodeId Guid = new NodeId(0, 14);
    public static final NodeId ByteString = new NodeId(0, 15);
    public static final NodeId XmlElement = new NodeId(0, 16);
    public static final NodeId NodeId = new NodeId(0, 17);
    public static final NodeId ExpandedNodeId = new NodeId(0, 18);
    public static final NodeId StatusCode = new NodeId(0, 19);
    public static final NodeId QualifiedName = new NodeId(0, 20);
    public static final NodeId LocalizedText = new NodeId(0, 21);
    public static final NodeId Structure = new NodeId(0, 22);
    public static final NodeId DataValue = new NodeId(0, 23);
    public static final NodeId BaseDataType = new NodeId(0, 24);
    public static final NodeId DiagnosticInfo = new NodeId(0, 25);
    public static final NodeId Enumeration = new NodeId(0, 29);

    public static final NodeId References = new NodeId(0, 31);
    public static final NodeId HierarchicalReferences = new NodeId(0, 33);
    public static final NodeId Organizes = new NodeId(0, 35);
    public static final NodeId HasTypeDefinition = new NodeId(0, 40);
    public static final NodeId HasSubtype = new NodeId(0, 45);
    public static final NodeId HasProperty = new NodeId(0, 46);
    public static final NodeId HasComponent = new NodeId(0, 47);

    public static final NodeId RootFolder = new NodeId(0, 84);
    public static final NodeId ObjectsFolder = new NodeId(0, 85);

    public static final NodeId BaseEventType = new NodeId(0, 2041);
    public static final NodeId BaseModelChangeEventType = new NodeId(0, 2132);
    public static final NodeId GeneralModelChangeEventType = new NodeId(0, 2133);
    public static final NodeId SemanticChangeEventType = new NodeId(0, 2738);

    public static final NodeId Server = new NodeId(0, 2253);
    public static final NodeId Server_NamespaceArray = new NodeId(0, 2255);
    public static final NodeId Server_ServerStatus = new NodeId(0, 2256);
}
