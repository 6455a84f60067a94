// Stand-in: a stand-in for the IoT platform's server, written for the gateway's calls.
package standin.platform;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Measurements, events or alarms (one instance each): created singly or, for measurements, as
 * {"measurements":[…]}; listed and deleted by source, type, dateFrom and dateTo (alarms also by
 * status and resolved); events and alarms are updated by merge. An alarm's status defaults to ACTIVE;
 * a repeated open alarm (same source and type) counts up the open one.
 */
final class Records {

    private final PlatformStandIn platform;
    /** "measurement", "event" or "alarm": the first path segment. */
    private final String kind;
    /** "measurements", "events" or "alarms": the second path segment and the collection name. */
    private final String collection;
    private static final Set<String> ACTIVE_STATUSES = Set.of("ACTIVE", "ACKNOWLEDGED");

    private final Map<String, Map<String, Object>> items = new LinkedHashMap<>();

    Records(PlatformStandIn platform, String kind) {
        this.platform = platform;
        this.kind = kind;
        this.collection = kind + "s";
    }

    boolean handle(Call c) throws IOException {
        if (c.is("POST", kind, collection)) {
            Map<String, Object> body = c.json();
            // Data sent with "X-Selvavel-Processing-Mode: TRANSIENT" is answered but, as on the
            // platform, not kept.
            boolean transientMode = "TRANSIENT".equals(c.header("X-Selvavel-Processing-Mode"));
            if (kind.equals("measurement") && body.get("measurements") instanceof List) {
                List<Object> created = new ArrayList<>();
                for (Object item : (List<?>) body.get("measurements")) {
                    if (item instanceof Map) {
                        created.add(render(c, forget(create(toMap(item)), transientMode)));
                    }
                }
                c.send(201, Map.of(collection, created));
            } else {
                c.send(201, render(c, forget(create(body), transientMode)));
            }
        } else if (c.is("GET", kind, collection)) {
            List<Object> list = select(c).stream().map(r -> render(c, r)).collect(Collectors.toList());
            c.send(200, c.page(collection, list));
        } else if (c.is("DELETE", kind, collection)) {
            select(c).forEach(r -> items.remove(r.get("id")));
            c.send(204, null);
        } else if (c.is("GET", kind, collection, "*")) {
            c.send(200, render(c, find(c.seg(2))));
        } else if (c.is("PUT", kind, collection, "*") && !kind.equals("measurement")) {
            Map<String, Object> item = find(c.seg(2));
            c.json().forEach((key, value) -> {
                if (key.equals("id") || key.equals("self") || key.equals("creationTime")) {
                    return;
                }
                if (value == null) {
                    item.remove(key);
                } else {
                    item.put(key, value);
                }
            });
            item.put("lastUpdated", Call.now());
            c.send(200, render(c, item));
        } else if (c.is("DELETE", kind, collection, "*")) {
            find(c.seg(2));
            items.remove(c.seg(2));
            c.send(204, null);
        } else {
            return false;
        }
        return true;
    }

    private Map<String, Object> create(Map<String, Object> body) {
        Map<String, Object> active = kind.equals("alarm") ? activeAlarm(body) : null;
        if (active != null) {
            active.put("count", ((Number) active.getOrDefault("count", 1)).intValue() + 1);
            active.put("time", body.getOrDefault("time", Call.now()));
            active.put("lastUpdated", Call.now());
            return active;
        }
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("id", platform.nextId());
        body.forEach((key, value) -> {
            if (value != null && !key.equals("id") && !key.equals("self")) {
                item.put(key, value);
            }
        });
        item.putIfAbsent("time", Call.now());
        if (!kind.equals("measurement")) {
            item.put("creationTime", Call.now());
        }
        if (kind.equals("alarm")) {
            item.putIfAbsent("status", "ACTIVE");
            item.put("count", 1);
        }
        items.put((String) item.get("id"), item);
        return item;
    }

    /**
     * The platform keeps one open alarm per source and type: an ACTIVE or ACKNOWLEDGED alarm of
     * the same source and type takes a repeated one (its count goes up) instead of a new alarm.
     */
    private Map<String, Object> activeAlarm(Map<String, Object> body) {
        String status = String.valueOf(body.getOrDefault("status", "ACTIVE"));
        if (status.equals("CLEARED")) {
            return null;
        }
        for (Map<String, Object> item : items.values()) {
            if (String.valueOf(body.get("type")).equals(item.get("type"))
                    && Call.idOf(body.get("source")) != null && Call.idOf(body.get("source")).equals(Call.idOf(item.get("source")))
                    && (ACTIVE_STATUSES.contains(String.valueOf(item.get("status"))))) {
                return item;
            }
        }
        return null;
    }

    private Map<String, Object> find(String id) {
        Map<String, Object> item = items.get(id);
        if (item == null) {
            throw Call.notFound(kind + " " + id);
        }
        return item;
    }

    private List<Map<String, Object>> select(Call c) {
        String source = c.params.get("source");
        String type = c.params.get("type");
        String status = c.params.get("status");
        Set<String> statuses = status == null ? null : Set.of(status.split("\\s*,\\s*"));
        String resolved = c.params.get("resolved");
        Instant from = time(c, "dateFrom");
        Instant to = time(c, "dateTo");
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> item : items.values()) {
            Instant when = Call.parseTime(String.valueOf(item.get("time")));
            if ((source != null && !source.equals(Call.idOf(item.get("source"))))
                    || (type != null && !type.equals(item.get("type")))
                    || (statuses != null && !statuses.contains(String.valueOf(item.get("status"))))
                    || (resolved != null && Boolean.parseBoolean(resolved) != "CLEARED".equals(item.get("status")))
                    || (from != null && (when == null || when.isBefore(from)))
                    || (to != null && (when == null || !when.isBefore(to)))) {
                continue;
            }
            result.add(item);
        }
        return result;
    }

    private Map<String, Object> forget(Map<String, Object> item, boolean transientMode) {
        if (transientMode) {
            items.remove(item.get("id"));
        }
        return item;
    }

    private static Instant time(Call c, String name) {
        String text = c.params.get(name);
        if (text == null) {
            return null;
        }
        Instant instant = Call.parseTime(text);
        if (instant == null) {
            throw new Call.Failure(400, "badRequest", name + " is not an ISO-8601 time: " + text);
        }
        return instant;
    }

    /**
     * The measurement fragments of a source (`c8y_Temperature`), or with series the
     * `fragment.series` names, for the supportedMeasurements / supportedSeries resources.
     */
    List<String> series(String sourceId, boolean withSeries) {
        Set<String> names = new LinkedHashSet<>();
        for (Map<String, Object> item : items.values()) {
            if (!sourceId.equals(Call.idOf(item.get("source")))) {
                continue;
            }
            item.forEach((fragment, value) -> {
                if (!(value instanceof Map)) {
                    return;
                }
                ((Map<?, ?>) value).forEach((series, inner) -> {
                    if (inner instanceof Map && ((Map<?, ?>) inner).containsKey("value")) {
                        names.add(withSeries ? fragment + "." + series : fragment);
                    }
                });
            });
        }
        return new ArrayList<>(names);
    }

    private Map<String, Object> render(Call c, Map<String, Object> item) {
        Map<String, Object> copy = new LinkedHashMap<>(item);
        copy.put("self", c.base + "/" + kind + "/" + collection + "/" + item.get("id"));
        return copy;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> toMap(Object item) {
        return (Map<String, Object>) item;
    }
}
