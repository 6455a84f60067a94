/*
 * Parses, compares and converts OPC UA node identifiers and browse path elements given as strings.
 * parseNodeId matches the text against regular expressions for numeric, string, GUID and opaque
 * ids, with or without a namespace index. parseExpandedNodeId first strips leading svr=, ns= and
 * nsu= parts and hands the rest to parseNodeId. Browse path helpers resolve "index:name" or
 * "uri:name" into a qualified name through a namespace table and render it back with an index or a
 * URI, keeping any "regex(...)" wrapper. The equality methods normalise both sides this way before
 * comparing. Shared state is limited to constants and patterns, filled in once by the static
 * initialiser.
 */
package com.selvavel.opcua.client;

import com.galbevo.ua.stack.builtintypes.ByteString;
import com.galbevo.ua.stack.builtintypes.ExpandedNodeId;
import com.galbevo.ua.stack.builtintypes.NodeId;
import com.galbevo.ua.stack.builtintypes.QualifiedName;
import com.galbevo.ua.stack.builtintypes.UnsignedInteger;
import com.galbevo.ua.stack.common.NamespaceTable;
import com.galbevo.ua.stack.common.ServiceResultException;
import com.galbevo.ua.stack.core.Identifiers;
import com.galbevo.ua.stack.utils.CryptoUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

/**
 * Utility class to handle NodeIDs.
 */
public final class NodeIds {

    private static final Logger log = LoggerFactory.getLogger(NodeIds.class);

    private NodeIds() {}

    /**
     * Marker that opens a browse path element holding a regular expression, e.g.
     * "regex(2:Temp.*)"; isRegexUsed checks it together with REGEX_ENDS_WITH.
     */
    public static final String REGEX_STARTS_WITH = "regex(";

    public static final String REGEX_ENDS_WITH = ")";

    /**
     * Prefix of a node id that names its namespace by URI; isNodeIdWithNsUri matches it
     * case-insensitively.
     */
    private static final String NS_URI_PREFIX = "nsu=";

    /**
     * Prefix of a node id that names its namespace by index; toNodeIdWithNsUri replaces it with
     * NS_URI_PREFIX plus the URI.
     */
    private static final String NS_INDEX_PREFIX = "ns=";

    /**
     * Holds the eight node id patterns below, added by the static initialiser; isValidNodeId
     * accepts a string that matches any one of them.
     */
    private static final Set<Pattern> VALID_NODE_PATTERNS_ACCEPTS_WILDCARD = new HashSet<Pattern>();
    /**
     * Matches "<digits>:<name>" with optional "*" at either end; assigned in the static
     * initialiser.
     */
    private static final Pattern VALID_BROWSE_PATH_WITH_NS_INDEX_PATTERN_ACCEPTS_WILDCARD;

    /**
     * The root folder as an expanded id in namespace index 0, and the same id keyed by the
     * standard OPC UA namespace URI; isRootFolderNodeId accepts either form.
     */
    private static final ExpandedNodeId EXPANDED_ROOT_FOLDER_NODE_ID =  new ExpandedNodeId(Identifiers.RootFolder);
    private static final ExpandedNodeId EXPANDED_ROOT_FOLDER_NODE_ID_W_URI =  new ExpandedNodeId(NamespaceTable.OPCUA_NAMESPACE, Identifiers.RootFolder.getValue());

    /**
     * INT_ variants require an "ns=<digits>;" prefix and NONE_ variants have none; the letter that
     * follows picks a numeric (i=), string (s=), GUID (g=, 8-4-4-4-12 hex digits) or base64 opaque
     * (b=) id, and each pattern allows one "*" at the start and one at the end.
     */
    static final Pattern INT_INT = Pattern.compile("^[\\*]?ns=(\\d*);i=(\\d*)[\\*]?$");
    static final Pattern NONE_INT = Pattern.compile("^[\\*]?i=(\\d*)[\\*]?$");

    static final Pattern INT_STRING = Pattern.compile("^[\\*]?ns=(\\d*);s=(.*)[\\*]?$");
    static final Pattern NONE_STRING = Pattern.compile("^[\\*]?s=(.*)[\\*]?$");
    static final Pattern INT_GUID = Pattern
            .compile("^[\\*]?ns=(\\d*);g=([0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12})[\\*]?$");
    static final Pattern NONE_GUID = Pattern
            .compile("^[\\*]?g=([0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12})[\\*]?$");

    static final Pattern INT_OPAQUE = Pattern
            .compile("^[\\*]?ns=(\\d*);b=([0-9a-zA-Z\\+/=]*)[\\*]?$");
    static final Pattern NONE_OPAQUE = Pattern.compile("^[\\*]?b=([0-9a-zA-Z\\+/=]*)[\\*]?$");

    static {
        NodeIds.VALID_NODE_PATTERNS_ACCEPTS_WILDCARD.addAll(Arrays.asList(INT_INT, NONE_INT,
            INT_STRING, NONE_STRING, INT_OPAQUE, NONE_OPAQUE, INT_GUID, NONE_GUID));

        VALID_BROWSE_PATH_WITH_NS_INDEX_PATTERN_ACCEPTS_WILDCARD = Pattern.compile("^[\\*]?(\\d*):(.+)[\\*]?$");
    }

    /**
     * Parse a NodeId from its string representation.
     *
     * @param nodeIdRef String representation of the NodeId
     * @return the parsed NodeId
     * @throws IllegalArgumentException if the argument is null or not a valid nodeId
     */
    public static NodeId parseNodeId(String nodeIdRef) throws IllegalArgumentException {
        // Null is rejected up front because Pattern.matcher would otherwise fail with a
        // NullPointerException instead of the documented IllegalArgumentException.
        if (nodeIdRef == null) {
            throw new IllegalArgumentException("null arg");
        }
        // Index-less forms are tried first, so "s=ns=2;i=5" becomes the string id "ns=2;i=5" in
        // namespace 0 rather than a numeric id. A leading "*" matches but is not captured, so
        // "*i=5" parses like "i=5".
        Matcher m = NONE_STRING.matcher(nodeIdRef);
        if (m.matches()) {
            String stringId = m.group(1);
            return new NodeId(0, stringId);
        }

        m = NONE_INT.matcher(nodeIdRef);
        if (m.matches()) {
            // Parsing through long keeps ids above Integer.MAX_VALUE, e.g. "i=3000000000"; an
            // empty digit group makes parseLong throw NumberFormatException, which is an
            // IllegalArgumentException.
            UnsignedInteger numericId = UnsignedInteger.valueOf(Long.parseLong(m.group(1)));
            return new NodeId(0, numericId);
        }
        m = NONE_GUID.matcher(nodeIdRef);
        if (m.matches()) {
            UUID guidId = UUID.fromString(m.group(1));
            return new NodeId(0, guidId);
        }
        m = NONE_OPAQUE.matcher(nodeIdRef);
        if (m.matches()) {
            // The captured text is base64, so "b=AQI=" yields the two bytes 1 and 2.
            byte[] opaqueId = CryptoUtil.base64Decode(m.group(1));
            return new NodeId(0, ByteString.valueOf(opaqueId));
        }

        m = INT_INT.matcher(nodeIdRef);
        if (m.matches()) {
            // Integer.valueOf throws NumberFormatException for an empty or out-of-range index,
            // again an IllegalArgumentException.
            Integer namespaceIndex = Integer.valueOf(m.group(1));
            UnsignedInteger numericId = UnsignedInteger.valueOf(Long.parseLong(m.group(2)));
            return new NodeId(namespaceIndex.intValue(), numericId);
        }
        m = INT_STRING.matcher(nodeIdRef);
        if (m.matches()) {
            Integer namespaceIndex = Integer.valueOf(m.group(1));
            String stringId = m.group(2);
            return new NodeId(namespaceIndex.intValue(), stringId);
        }
        m = INT_GUID.matcher(nodeIdRef);
        if (m.matches()) {
            Integer namespaceIndex = Integer.valueOf(m.group(1));
            UUID guidId = UUID.fromString(m.group(2));
            return new NodeId(namespaceIndex.intValue(), guidId);
        }
        m = INT_OPAQUE.matcher(nodeIdRef);
        if (m.matches()) {
            Integer namespaceIndex = Integer.valueOf(m.group(1));
            byte[] opaqueId = CryptoUtil.base64Decode(m.group(2));
            return new NodeId(namespaceIndex.intValue(), ByteString.valueOf(opaqueId));
        }
        // Reached only when none of the eight patterns matched in full.
        throw new IllegalArgumentException("Invalid string representation of a nodeId: " + nodeIdRef);
    }

    public static ExpandedNodeId parseExpandedNodeId(String s) {
        // The -1 limit keeps trailing empty parts, so "ns=2;s=a;" still ends in an empty part, and
        // the rejoined node text becomes "s=a;".
        String[] parts = s.split(";", -1);
        NodeIds.assertExpandedNodeIdParts(s, parts, 1);

        // AtomicReference serves as a mutable out-parameter, so collectExtendedParts can return
        // the consumed part count and fill in the three prefixes at once; null means that prefix
        // was absent.
        AtomicReference<Integer> svrIndex = new AtomicReference<>();
        AtomicReference<Integer> nsIndex = new AtomicReference<>();
        AtomicReference<String> nsu = new AtomicReference<>();

        int extendedParts = NodeIds.collectExtendedParts(parts, svrIndex, nsIndex, nsu);
        // Parts after the consumed prefixes are joined back with ";" because a string id may
        // contain semicolons: "ns=2;s=a;b" gives ns=2 and node text "s=a;b".
        StringBuilder nodeValue = new StringBuilder();
        for (int i = extendedParts; i < parts.length; i++) {
            if (!StringUtils.isEmpty(nodeValue)) {
                nodeValue.append(";");
            }
            nodeValue.append(parts[i]);
        }
        // Only the identifier value of this parse is used below; the namespace comes from the ns=
        // or nsu= prefix.
        NodeId nodeIdValue = NodeIds.parseNodeId(nodeValue.toString());

        // A missing svr= part means server index 0.
        int serverIndexValue = Objects.isNull(svrIndex.get()) ? 0 : svrIndex.get().intValue();
        Integer nsIndexValue = nsIndex.get();
        String nsuValue = nsu.get();
        // With neither ns= nor nsu=, namespace index 0 is assumed; when both are present the index
        // wins because it is checked first below.
        if (Objects.isNull(nsIndexValue) && Objects.isNull(nsuValue)) {
            nsIndexValue = 0;
        }
        if (Objects.nonNull(nsIndexValue)) {
            return new ExpandedNodeId(UnsignedInteger.valueOf(serverIndexValue), nsIndexValue.intValue(), nodeIdValue.getValue());
        } else {
            return new ExpandedNodeId(UnsignedInteger.valueOf(serverIndexValue), nsuValue, nodeIdValue.getValue());
        }
    }

    /**
     * This method tries to parse extended parts (svr=; ns=; nsu=)
     *
     * @return number of parts that were consumed for extended part
     */
    private static int collectExtendedParts(String[] parts, AtomicReference<Integer> serverIndex, AtomicReference<Integer> nsi, AtomicReference<String> nsu) {
        // A single part can only be the node id itself, so nothing is consumed.
        if (parts.length == 1) {
            return 0;
        }
        int nbOfExtendedParts = 0;
        // Dropping the last element keeps at least one part for the node id; for "ns=2;i=5" only
        // "ns=2" is examined.
        String[] extendedPartCandidates = Arrays.copyOf(parts, parts.length - 1);
        for (String singlePart : extendedPartCandidates) {
            if (Objects.nonNull(singlePart)) {
                //Check for svr= part
                if (Objects.isNull(serverIndex.get()) && singlePart.toLowerCase().startsWith("svr=") && singlePart.length() > 4) {
                    String svrIndexPart = singlePart.substring(4); //cut svr=
                    if (StringUtils.isNumeric(svrIndexPart)) {
                        serverIndex.set(Integer.parseInt(svrIndexPart));
                        nbOfExtendedParts++;
                    }
                //Check for ns= part
                } else if (Objects.isNull(nsi.get()) && singlePart.toLowerCase().startsWith("ns=") && singlePart.length() > 3) {
                    String nsIndexPart = singlePart.substring(3); //cut ns=
                    if (StringUtils.isNumeric(nsIndexPart)) {
                        nsi.set(Integer.parseInt(nsIndexPart));
                        nbOfExtendedParts++;
                    }
                //Check for nsu= part
                } else if (Objects.isNull(nsu.get()) && singlePart.toLowerCase().startsWith("nsu=") && singlePart.length() > 4) {
                    String nsuPart = singlePart.substring(4); //cut nsu=
                    // The URI is kept verbatim; it is resolved against a namespace table only
                    // later, e.g. in toNodeId.
                    nsu.set(nsuPart);
                    nbOfExtendedParts++;
                } else {
                    // The first part that is not an accepted prefix marks where the node id
                    // begins, e.g. "s=a" in "ns=2;s=a;b", which makes the returned count 1.
                    return nbOfExtendedParts;
                }
            }
        }
        return nbOfExtendedParts;
    }

    private static void assertExpandedNodeIdParts(String s, String[] parts, int n) throws ClassCastException {
        if (parts.length < n) {
            throwExpandedNodeIdCastException(s);
        }
    }

    private static void throwExpandedNodeIdCastException(String s) throws ClassCastException {
        throw new ClassCastException("String is not a valid ExpandedNodeId: " + s);
    }
    /**
     * Compares two given nodeIds for equality. Unless they are equal ignoring
     * case, both are parsed as expanded nodeIds and compared using the
     * namespace table.
     *
     * Namespace Index of 0 will be assumed in case a nodeId has neither a namespace
     * index nor namespace URI!
     *
     * @return true if both are blank or both are equal
     */
    public static boolean nodeIdEquals(NamespaceTable namespaceTable, String left, String right) {
        // A blank left side equals only a blank right side, so null, "" and " " all compare equal
        // to one another.
        if (StringUtils.isBlank(left)) {
            return StringUtils.isBlank(right);
        }
        // Text that is identical ignoring case counts as equal without parsing, which also covers
        // ids that no pattern accepts.
        if (left.equalsIgnoreCase(right)) {
            return true;
        }

        // left is non-blank here, so a null right can never be equal; returning early keeps
        // parseExpandedNodeId from being called with null.
        if (right == null) {
            return false;
        }
        // A NumberFormatException from either parse is an IllegalArgumentException and is caught
        // below, so malformed input yields false instead of propagating.
        try {
            ExpandedNodeId thisExpandedNodeId = NodeIds.parseExpandedNodeId(left);
            ExpandedNodeId thatExpandedNodeId = NodeIds.parseExpandedNodeId(right);
            return namespaceTable.nodeIdEquals(thisExpandedNodeId, thatExpandedNodeId);
        } catch (IllegalArgumentException e) {
            NodeIds.log.warn("Attempt to compare invalid node ids: {}, {}", left, right);
            return false;
        }
    }

    /**
     * Compares two given browse paths for equality. In case the given browse
     * paths contain namespace URI instead of namespace index, they both will
     * be converted to string representation with namespace index BEFORE the
     * comparison.
     *
     * Namespace Index of 0 will be assumed in case a browse path has neither a
     * namespace index nor namespace URI!
     *
     * @return true if both are blank or both are equal
     */
    public static boolean browsePathEquals(NamespaceTable namespaceTable, String left, String right) {
        if (StringUtils.isBlank(left)) {
            return StringUtils.isBlank(right);
        }
        if (left.equalsIgnoreCase(right)) {
            return true;
        }
        // Both sides are normalised to "index:name" before a case-insensitive compare, so with
        // urn:x at index 2, "urn:x:Temp" equals "2:temp".
        return NodeIds.toBrowsePath(namespaceTable, left).equalsIgnoreCase(toBrowsePath(namespaceTable, right));
    }

    /**
     * Compares two given browse paths that are represented as list for
     * equality. In case, the given browse paths contain namespace URI instead
     * of namespace index, they both will be converted to string representation
     * with namespace index BEFORE the comparison.
     *
     * Namespace Index equal 0 will be assumed in case a browse path has neither
     * a namespace index nor namespace URI!
     *
     * @return TRUE if both browse paths are null or empty, or if they have the
     *         same size AND ALL corresponding path elements are equal
     */
    public static boolean browsePathsEqual(NamespaceTable namespaceTable, List<String> left, List<String> right) {
        if (CollectionUtils.isEmpty(left)) {
            return CollectionUtils.isEmpty(right);
        }
        // Lists of different length are unequal without looking at elements; otherwise elements
        // are compared pairwise, in order.
        if (CollectionUtils.isEmpty(right) || (left.size() != right.size())) {
            return false;
        }
        for (int i = 0; i < left.size(); i++) {
            if (!browsePathEquals(namespaceTable, left.get(i), right.get(i))) {
                return false;
            }
        }
        return true;
    }

    public static List<String> toBrowsePath(NamespaceTable namespaceTable, List<String> browsePath) {
        // Each element is converted on its own by the single-path overload, and the order is kept.
        List<String> result = new ArrayList<>(browsePath.size());
        for (String relative : browsePath) {
            result.add(NodeIds.toBrowsePath(namespaceTable, relative));
        }
        return result;
    }

    public static String toBrowsePath(NamespaceTable namespaceTable, String singleBrowsePath) {
        // For a regex element only the inner text is normalised and the wrapper is put back, so
        // "regex(urn:x:Te.*)" becomes "regex(2:Te.*)" when urn:x has index 2.
        if (NodeIds.isRegexUsed(singleBrowsePath)) {
            String plainBrowsePath = NodeIds.extractRegex(singleBrowsePath);
            QualifiedName browsePath = NodeIds.toQualifiedName(namespaceTable, plainBrowsePath);

            return NodeIds.REGEX_STARTS_WITH
                    + String.format("%d:%s",
                            Integer.valueOf(browsePath.getNamespaceIndex()),
                            browsePath.getName())
                    + NodeIds.REGEX_ENDS_WITH;
        }
        // Text without a resolvable namespace keeps its whole text as the name in index 0, e.g.
        // "Temp" becomes "0:Temp".
        QualifiedName browsePath = NodeIds.toQualifiedName(namespaceTable, singleBrowsePath);
        return String.format("%d:%s", Integer.valueOf(browsePath.getNamespaceIndex()), browsePath.getName());
    }

    public static List<String> toBrowsePathWithNsUri(NamespaceTable namespaceTable, List<String> browsePath) {
        return browsePath.stream()
                .map(path -> toBrowsePathWithNsUri(namespaceTable, path))
                .collect(Collectors.toList());
    }

    public static String toBrowsePathWithNsUri(NamespaceTable namespaceTable, String singleBrowsePath) {
        // This overload never quotes the URI; a regex-safe URI needs the three-argument overload.
        boolean quoteNsUri = false;
        if (NodeIds.isRegexUsed(singleBrowsePath)) {
            String plainBrowsePath = NodeIds.extractRegex(singleBrowsePath);
            return NodeIds.REGEX_STARTS_WITH
                    + NodeIds.toBrowsePathWithNsUri(namespaceTable, plainBrowsePath, quoteNsUri)
                    + NodeIds.REGEX_ENDS_WITH;
        }
        return toBrowsePathWithNsUri(namespaceTable, singleBrowsePath, quoteNsUri);
    }

    public static String toBrowsePathWithNsUri(NamespaceTable namespaceTable, String singleBrowsePath, boolean quoteNsUri) {
        QualifiedName browsePath = NodeIds.toQualifiedName(namespaceTable, singleBrowsePath);
        // The table maps the index back to its URI, so "2:Temp" with urn:x at index 2 gives
        // "urn:x:Temp".
        String indexUri = namespaceTable.getUri(browsePath.getNamespaceIndex());
        // An index the table has no URI for leaves only the name, with no namespace prefix at all.
        if (Objects.isNull(indexUri)) {
            return browsePath.getName();
        }
        // Pattern.quote wraps the URI in \Q...\E, so its dots and other characters match literally
        // inside a regex.
        return String.format("%s:%s", quoteNsUri ? Pattern.quote(indexUri) : indexUri, browsePath.getName());
    }

    private static QualifiedName toQualifiedName(NamespaceTable namespaceTable, String singleBrowsePath) {
        // Text without a colon is a plain name in namespace 0.
        if (!singleBrowsePath.contains(":")) {
            return new QualifiedName(0, singleBrowsePath);
        }
        int nsIndex = -1;
        // Colons are tried from right to left, so a URI that contains colons can still be split
        // from the name: for "urn:a:B:C" the prefix "urn:a:B" is tried first, then "urn:a" with
        // the name "B:C".
        int delimIndex = singleBrowsePath.lastIndexOf(":");
        String value = singleBrowsePath.substring(delimIndex + 1);

        while (nsIndex < 0 && delimIndex >= 0) {
            String nsIndexOrUri = singleBrowsePath.substring(0, delimIndex);
            value = singleBrowsePath.substring(delimIndex + 1);

            // A numeric prefix is used as the index without consulting the table; any other prefix
            // is looked up as a URI, and a negative result sends the loop on to the next colon to
            // the left.
            if (StringUtils.isNumeric(nsIndexOrUri)) {
                nsIndex = Integer.parseInt(nsIndexOrUri);
            } else {
                nsIndex = namespaceTable.getIndex(nsIndexOrUri);
            }

            delimIndex = nsIndexOrUri.lastIndexOf(":");
        }

        // No prefix resolved, so the whole original text, colons included, becomes the name in
        // namespace 0.
        if (nsIndex < 0) {
            return new QualifiedName(0, singleBrowsePath);
        }
        return new QualifiedName(nsIndex, value);
    }

    /**
     * Converts nodeId from nsuri to ns index
     */
    public static String toNodeId(NamespaceTable namespaceTable, String nodeIdString) {
        // Only strings that begin with "nsu=" (in any case) are converted; anything else,
        // including index-based ids, is returned as given.
        if (isNodeIdWithNsUri(nodeIdString)) {
            try {
                return namespaceTable.toNodeId(NodeIds.parseExpandedNodeId(nodeIdString)).toString();
            } catch (ServiceResultException e) {
                NodeIds.log.error("Unable to convert nodeId with ns uri to nodeId, most probably the nodeId string contains server index!", e);
                return nodeIdString;
            }
        }
        return nodeIdString;
    }

    /**
     * Converts nodeId from index to nsuri
     */
    public static String toNodeIdWithNsUri(NamespaceTable namespaceTable, String nodeIdString) {
        // URI-based ids are returned unchanged; any other text must be accepted by parseNodeId, or
        // its IllegalArgumentException propagates.
        if (NodeIds.isNodeIdWithNsUri(nodeIdString)) {
            return nodeIdString;
        }
        NodeId nodeId = NodeIds.parseNodeId(nodeIdString);

        // When the table has no URI for the index (null or empty), the input string is returned
        // unchanged.
        String nsUri = namespaceTable.getUri(nodeId.getNamespaceIndex());
        if (!StringUtils.isEmpty(nsUri)) {
            String parsedNodeId = nodeId.toString();
            String expandedNodeId;
            // If the library's rendering begins with "ns=<index>", that prefix is swapped for
            // "nsu=<uri>", so "ns=2;i=5" with urn:x at index 2 becomes "nsu=urn:x;i=5"; otherwise
            // "nsu=<uri>;" is put in front of the rendering.
            if (parsedNodeId.startsWith(NodeIds.NS_INDEX_PREFIX + nodeId.getNamespaceIndex())) {
                expandedNodeId = parsedNodeId.replaceFirst(NodeIds.NS_INDEX_PREFIX + nodeId.getNamespaceIndex(), NodeIds.NS_URI_PREFIX + nsUri);
            } else {
                expandedNodeId = (NodeIds.NS_URI_PREFIX + nsUri).concat(";").concat(parsedNodeId);
            }
            //just to be sure that the new nodeId is (1) correct and (2) can be parsed
            NodeIds.parseExpandedNodeId(expandedNodeId);
            return expandedNodeId;
        }
        return nodeIdString;
    }

    /**
     * Attempts to convert provided expandable nodeId to nodeId
     *
     * @return nodeId or null
     */
    public static String expandableNodeIdToNodeId(NamespaceTable namespaceTable, ExpandedNodeId expandedNodeId) {
        // A ServiceResultException from the table is logged and swallowed, which leads to the null
        // return below; other exceptions propagate.
        try {
            return namespaceTable.toNodeId(expandedNodeId).toString();
        } catch (ServiceResultException e) {
            NodeIds.log.error("Unable to convert nodeId from expandable node id: {}", expandedNodeId.toString(), e);
        }
        return null;
    }

    /**
     * Checks if given string is a valid nodeId as returned by toString method
     * of NodeId object
     */
    public static boolean isValidNodeId(String maybeNodeId) {
        // A string is valid when any pattern in the set matches it in full; the HashSet's
        // iteration order does not matter because only the existence of a match counts.
        return VALID_NODE_PATTERNS_ACCEPTS_WILDCARD.stream()
                .anyMatch(pattern -> pattern.matcher(maybeNodeId).matches());
    }

    /**
     * Checks if given string is a valid browse path that contains namespace
     * index and separates namespace from actual path with ":" e.g. "2:Test"
     */
    public static boolean isValidBrowsePathWithNsIndex(String maybeBrowsePath) {
        // The index digits may be empty, so ":Test" and "*2:Test" both match, while "Test" without
        // a colon does not.
        return VALID_BROWSE_PATH_WITH_NS_INDEX_PATTERN_ACCEPTS_WILDCARD.matcher(maybeBrowsePath).matches();
    }

    public static boolean isRootFolderNodeId(String nodeId) {
        // URI-based ids are compared as expanded ids against both root folder forms; other strings
        // go through parseNodeId, which throws IllegalArgumentException on text it cannot parse.
        if (NodeIds.isNodeIdWithNsUri(nodeId)) {
            ExpandedNodeId expandedNodeId = NodeIds.parseExpandedNodeId(nodeId);
            return EXPANDED_ROOT_FOLDER_NODE_ID.equals(expandedNodeId) || EXPANDED_ROOT_FOLDER_NODE_ID_W_URI.equals(expandedNodeId);
        }
        return Identifiers.RootFolder.equals(parseNodeId(nodeId));
    }

    public static boolean isRegexUsed(String singleBrowsePath) {
        // Both markers must be present, so "regex(2:A" without the closing parenthesis is treated
        // as a plain path.
        return singleBrowsePath.startsWith(REGEX_STARTS_WITH) && singleBrowsePath.endsWith(REGEX_ENDS_WITH);
    }

    public static String extractRegex(String browsePath) {
        if (NodeIds.isRegexUsed(browsePath)) {
            // indexOf finds the parenthesis of the "regex(" prefix and length() - 1 drops the
            // closing one, so "regex(2:Temp.*)" yields "2:Temp.*".
            return browsePath.substring(browsePath.indexOf("(") + 1,
                    browsePath.length() - 1);
        }
        // Text without the regex wrapper passes through unchanged.
        return browsePath;
    }

    private static boolean isNodeIdWithNsUri(String nodeId) {
        // The check is case-insensitive, so "NSU=" also counts; it looks only at the prefix and
        // does not validate the rest.
        return nodeId.toLowerCase().startsWith(NS_URI_PREFIX);
    }
}
