// Stand-in: a stand-in for the IoT platform's server, written for the gateway's calls.
package standin.platform;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Managed objects with their child-device links, external ids and binaries. Every managed object
 * is answered with its `childDevices` and `deviceParents` references; updates merge fragments and
 * a `null` value removes one.
 */
final class Inventory {

    /** Keys the stand-in keeps itself; a request body cannot set them. */
    private static final Set<String> OWN_KEYS =
            Set.of("id", "self", "creationTime", "lastUpdated", "childDevices", "deviceParents");

    private final PlatformStandIn platform;
    private final Map<String, Map<String, Object>> objects = new LinkedHashMap<>();
    private final Map<String, List<String>> children = new HashMap<>();
    private final Map<String, List<String>> parents = new HashMap<>();
    /** External ids by "type\nvalue"; each is {type, externalId, managedObjectId}. */
    private final Map<String, String[]> externalIds = new LinkedHashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();

    Inventory(PlatformStandIn platform) {
        this.platform = platform;
    }

    /** Serves /inventory/** and /identity/**; false when the request is not one of these. */
    boolean handle(Call c) throws IOException {
        if (c.is("GET", "inventory")) {
            // The platform answers GET /inventory with links to its collections; this stub answers
            // an empty object.
            c.send(200, Map.of());
        } else if (c.is("GET", "inventory", "managedObjects")) {
            List<Map<String, Object>> list = new ArrayList<>();
            for (Map<String, Object> mo : select(c)) {
                list.add(render(c, mo));
            }
            c.send(200, c.page("managedObjects", list));
        } else if (c.is("GET", "inventory", "managedObjects", "count")) {
            c.send(200, select(c).size());
        } else if (c.is("POST", "inventory", "managedObjects")) {
            c.send(201, render(c, create(c.json(), c.user)));
        } else if (c.is("GET", "inventory", "managedObjects", "*")) {
            c.send(200, render(c, find(c.seg(2))));
        } else if (c.is("PUT", "inventory", "managedObjects", "*")) {
            Map<String, Object> mo = find(c.seg(2));
            merge(mo, c.json());
            mo.put("lastUpdated", Call.now());
            c.send(200, render(c, mo));
        } else if (c.is("DELETE", "inventory", "managedObjects", "*")) {
            find(c.seg(2));
            delete(c.seg(2), "true".equals(c.params.get("cascade")), new HashSet<>());
            c.send(204, null);
        } else if (c.is("POST", "inventory", "managedObjects", "*", "childDevices")) {
            addChild(c, find(c.seg(2)));
        } else if (c.is("GET", "inventory", "managedObjects", "*", "supportedMeasurements")) {
            find(c.seg(2));
            c.send(200, Map.of("c8y_SupportedMeasurements", platform.measurements.series(c.seg(2), false)));
        } else if (c.is("GET", "inventory", "managedObjects", "*", "supportedSeries")) {
            find(c.seg(2));
            c.send(200, Map.of("c8y_SupportedSeries", platform.measurements.series(c.seg(2), true)));
        } else if (c.is("POST", "inventory", "binaries")) {
            upload(c);
        } else if (c.is("GET", "inventory", "binaries", "*")) {
            Map<String, Object> mo = find(c.seg(2));
            byte[] bytes = files.get(c.seg(2));
            if (bytes == null) {
                throw Call.notFound("Binary " + c.seg(2));
            }
            c.exchange.getResponseHeaders().set("Content-Type", String.valueOf(mo.get("contentType")));
            c.sendBytes(200, bytes);
        } else if (c.is("GET", "identity", "externalIds", "*", "*")) {
            String[] externalId = externalIds.get(c.seg(2) + "\n" + c.seg(3));
            if (externalId == null) {
                throw Call.notFound("External id " + c.seg(2) + "/" + c.seg(3));
            }
            c.send(200, renderExternalId(c, externalId));
        } else if (c.is("POST", "identity", "globalIds", "*", "externalIds")) {
            find(c.seg(2));
            Map<String, Object> body = c.json();
            Object type = body.get("type");
            Object value = body.get("externalId");
            if (type == null || value == null) {
                throw new Call.Failure(400, "badRequest", "type and externalId are required");
            }
            String[] existing = externalIds.get(type + "\n" + value);
            if (existing != null && !existing[2].equals(c.seg(2))) {
                throw new Call.Failure(409, "conflict", "External id " + type + "/" + value
                        + " belongs to managed object " + existing[2]);
            }
            c.send(201, renderExternalId(c, addExternalId(String.valueOf(type), String.valueOf(value), c.seg(2))));
        } else if (c.is("GET", "identity", "globalIds", "*", "externalIds")) {
            find(c.seg(2));
            List<Object> list = externalIds.values().stream().filter(e -> e[2].equals(c.seg(2)))
                    .map(e -> renderExternalId(c, e)).collect(Collectors.toList());
            c.send(200, c.page("externalIds", list));
        } else {
            return false;
        }
        return true;
    }

    /** Stores a new managed object owned by the given user. */
    Map<String, Object> create(Map<String, Object> body, String owner) {
        Map<String, Object> mo = new LinkedHashMap<>();
        String id = platform.nextId();
        String now = Call.now();
        mo.put("id", id);
        merge(mo, body);
        mo.put("owner", owner);
        mo.put("creationTime", now);
        mo.put("lastUpdated", now);
        objects.put(id, mo);
        return mo;
    }

    String[] addExternalId(String type, String value, String moId) {
        String[] externalId = {type, value, moId};
        externalIds.put(type + "\n" + value, externalId);
        return externalId;
    }

    private Map<String, Object> find(String id) {
        Map<String, Object> mo = objects.get(id);
        if (mo == null) {
            throw Call.notFound("Managed object " + id);
        }
        return mo;
    }

    private static void merge(Map<String, Object> mo, Map<String, Object> body) {
        body.forEach((key, value) -> {
            if (OWN_KEYS.contains(key)) {
                return;
            }
            if (value == null) {
                mo.remove(key);
            } else {
                mo.put(key, value);
            }
        });
    }

    /** Filters by type, fragmentType, ids, owner and query, in creation order. */
    private List<Map<String, Object>> select(Call c) {
        // Only type, fragmentType, owner, ids and query narrow the list; other parameters of the
        // platform's list call, such as text, have no effect in this stub.
        String type = c.params.get("type");
        String fragmentType = c.params.get("fragmentType");
        String owner = c.params.get("owner");
        String ids = c.params.get("ids");
        Set<String> idSet = ids == null ? null : new HashSet<>(Arrays.asList(ids.split("\\s*,\\s*")));
        String query = c.params.get("query");
        Predicate<Map<String, Object>> test = query == null ? mo -> true : InventoryQuery.parse(query);
        return objects.values().stream()
                .filter(mo -> type == null || type.equals(mo.get("type")))
                .filter(mo -> fragmentType == null || mo.get(fragmentType) != null)
                .filter(mo -> owner == null || owner.equals(mo.get("owner")))
                .filter(mo -> idSet == null || idSet.contains(mo.get("id")))
                .filter(test)
                .collect(Collectors.toList());
    }

    private Map<String, Object> render(Call c, Map<String, Object> mo) {
        String id = (String) mo.get("id");
        Map<String, Object> copy = new LinkedHashMap<>(mo);
        copy.put("self", c.base + "/inventory/managedObjects/" + id);
        copy.put("childDevices", references(c, id, "childDevices", children.get(id)));
        copy.put("deviceParents", references(c, id, "deviceParents", parents.get(id)));
        return copy;
    }

    private Map<String, Object> references(Call c, String id, String name, List<String> ids) {
        List<Object> references = new ArrayList<>();
        if (ids != null) {
            for (String other : ids) {
                references.add(reference(c, id, name, objects.get(other)));
            }
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("self", c.base + "/inventory/managedObjects/" + id + "/" + name);
        result.put("references", references);
        return result;
    }

    private Map<String, Object> reference(Call c, String id, String name, Map<String, Object> other) {
        Map<String, Object> managedObject = new LinkedHashMap<>();
        managedObject.put("id", other.get("id"));
        managedObject.put("name", other.get("name"));
        managedObject.put("self", c.base + "/inventory/managedObjects/" + other.get("id"));
        Map<String, Object> reference = new LinkedHashMap<>();
        reference.put("self", c.base + "/inventory/managedObjects/" + id + "/" + name + "/" + other.get("id"));
        reference.put("managedObject", managedObject);
        return reference;
    }

    /** A body with managedObject.id links that object; any other body is a new object to create and link. */
    private void addChild(Call c, Map<String, Object> parent) throws IOException {
        Map<String, Object> body = c.json();
        String parentId = (String) parent.get("id");
        String childId = body.get("managedObject") instanceof Map ? Call.idOf(body.get("managedObject")) : null;
        if (childId != null) {
            Map<String, Object> child = find(childId);
            link(parentId, childId);
            c.send(201, reference(c, parentId, "childDevices", child));
        } else {
            Map<String, Object> child = create(body, c.user);
            link(parentId, (String) child.get("id"));
            c.send(201, render(c, child));
        }
    }

    void link(String parentId, String childId) {
        List<String> childList = children.computeIfAbsent(parentId, k -> new ArrayList<>());
        if (!childList.contains(childId)) {
            childList.add(childId);
            parents.computeIfAbsent(childId, k -> new ArrayList<>()).add(parentId);
        }
    }

    /** Removes the object, its links, external ids and file; with cascade its child devices too. */
    private void delete(String id, boolean cascade, Set<String> done) {
        if (!done.add(id) || objects.remove(id) == null) {
            return;
        }
        List<String> childList = children.remove(id);
        List<String> parentList = parents.remove(id);
        if (parentList != null) {
            parentList.forEach(p -> children.getOrDefault(p, new ArrayList<>()).remove(id));
        }
        if (childList != null) {
            childList.forEach(ch -> parents.getOrDefault(ch, new ArrayList<>()).remove(id));
            if (cascade) {
                childList.forEach(ch -> delete(ch, true, done));
            }
        }
        externalIds.values().removeIf(e -> e[2].equals(id));
        files.remove(id);
    }

    /** Multipart with parts `object` (the managed object's JSON) and `file` (the bytes). */
    @SuppressWarnings("unchecked")
    private void upload(Call c) throws IOException {
        Map<String, Multipart.Part> parts = new HashMap<>();
        for (Multipart.Part part : Multipart.parse(c.body(), c.header("Content-Type"))) {
            parts.put(part.name, part);
        }
        Multipart.Part file = parts.get("file");
        if (file == null) {
            throw new Call.Failure(400, "badRequest", "Multipart part 'file' is missing");
        }
        Map<String, Object> body = new LinkedHashMap<>();
        if (parts.containsKey("object")) {
            body = Call.JSON.readValue(parts.get("object").data, LinkedHashMap.class);
        }
        body.putIfAbsent("name", file.filename);
        String contentType = file.contentType != null ? file.contentType
                : (String) body.getOrDefault("contentType", "application/octet-stream");
        body.put("contentType", contentType);
        body.put("length", file.data.length);
        body.put("c8y_IsBinary", new LinkedHashMap<>());
        Map<String, Object> mo = create(body, c.user);
        files.put((String) mo.get("id"), file.data);
        c.send(201, render(c, mo));
    }

    private static Map<String, Object> renderExternalId(Call c, String[] externalId) {
        Map<String, Object> managedObject = new LinkedHashMap<>();
        managedObject.put("id", externalId[2]);
        managedObject.put("self", c.base + "/inventory/managedObjects/" + externalId[2]);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("externalId", externalId[1]);
        result.put("type", externalId[0]);
        result.put("self", c.base + "/identity/externalIds/" + encode(externalId[0]) + "/" + encode(externalId[1]));
        result.put("managedObject", managedObject);
        return result;
    }

    private static String encode(String segment) {
        return URLEncoder.encode(segment, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
