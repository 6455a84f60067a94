// Stand-in: a stand-in for the IoT platform's server, written for the gateway's calls.
package standin.platform;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One HTTP request as the stand-in sees it: the decoded path segments, the decoded query
 * parameters, the body and the user it runs as, plus the helpers that write the answer.
 */
final class Call {

    static final ObjectMapper JSON = new ObjectMapper().disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);

    private static final DateTimeFormatter ISO =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").withZone(ZoneOffset.UTC);

    final HttpExchange exchange;
    final String method;
    /** Path segments, each percent-decoded on its own, so an encoded '/' stays inside its segment. */
    final List<String> path = new ArrayList<>();
    final Map<String, String> params = new LinkedHashMap<>();
    /** Scheme, host and, for requests that came in under /c8y, that prefix: the base of `self` links. */
    final String base;
    final boolean viaProxy;
    String user;
    private byte[] body;

    Call(HttpExchange exchange) {
        this.exchange = exchange;
        this.method = exchange.getRequestMethod().toUpperCase();
        String rawPath = exchange.getRequestURI().getRawPath();
        boolean proxy = false;
        for (String segment : rawPath.split("/")) {
            if (segment.isEmpty()) {
                continue;
            }
            if (path.isEmpty() && !proxy && segment.equals("c8y")) {
                proxy = true;
                continue;
            }
            path.add(decodeSegment(segment));
        }
        this.viaProxy = proxy;
        String rawQuery = exchange.getRequestURI().getRawQuery();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                try {
                    params.putIfAbsent(URLDecoder.decode(key, StandardCharsets.UTF_8),
                            URLDecoder.decode(value, StandardCharsets.UTF_8));
                } catch (IllegalArgumentException e) {
                    throw new Failure(400, "badRequest", "Bad query parameter: " + pair);
                }
            }
        }
        String host = exchange.getRequestHeaders().getFirst("Host");
        this.base = "http://" + (host == null ? "localhost" : host) + (proxy ? "/c8y" : "");
    }

    /** True when the method matches and the path has exactly these segments; "*" matches any one. */
    boolean is(String method, String... segments) {
        if (!this.method.equals(method) || segments.length != path.size()) {
            return false;
        }
        for (int i = 0; i < segments.length; i++) {
            if (!segments[i].equals("*") && !segments[i].equals(path.get(i))) {
                return false;
            }
        }
        return true;
    }

    String seg(int i) {
        return path.get(i);
    }

    String header(String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    byte[] body() throws IOException {
        if (body == null) {
            try (InputStream in = exchange.getRequestBody()) {
                body = in.readAllBytes();
            }
        }
        return body;
    }

    /** The body as a JSON object; an empty body gives an empty map. */
    @SuppressWarnings("unchecked")
    Map<String, Object> json() throws IOException {
        byte[] bytes = body();
        if (bytes.length == 0) {
            return new LinkedHashMap<>();
        }
        try {
            return JSON.readValue(bytes, LinkedHashMap.class);
        } catch (IOException e) {
            throw new Failure(400, "badRequest", "Body is not a JSON object: " + e.getMessage());
        }
    }

    void send(int status, Object json) throws IOException {
        byte[] bytes = JSON.writeValueAsBytes(json);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        sendBytes(status, bytes);
    }

    void sendBytes(int status, byte[] bytes) throws IOException {
        if (bytes.length == 0 || status == 204) {
            exchange.sendResponseHeaders(status, -1);
        } else {
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }

    /**
     * One page of a collection: {"name":[…],"statistics":{…},"next":url}, with pageSize (default 5,
     * at most 2000) and the 1-based currentPage. `next` is there only when more items follow.
     */
    Map<String, Object> page(String name, List<?> all) {
        int pageSize = Math.min(2000, Math.max(1, intParam("pageSize", 5)));
        int currentPage = Math.max(1, intParam("currentPage", 1));
        int from = (int) Math.min(all.size(), (long) (currentPage - 1) * pageSize);
        int to = Math.min(all.size(), from + pageSize);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put(name, new ArrayList<>(all.subList(from, to)));
        Map<String, Object> statistics = new LinkedHashMap<>();
        // Statistics carry only currentPage and pageSize, because this stub ignores
        // withTotalPages, whereas the platform adds totalPages when that parameter is true.
        statistics.put("currentPage", currentPage);
        statistics.put("pageSize", pageSize);
        result.put("statistics", statistics);
        String self = base + "/" + String.join("/", path);
        result.put("self", self);
        if (to < all.size()) {
            StringBuilder next = new StringBuilder(self).append('?');
            String rawQuery = exchange.getRequestURI().getRawQuery();
            if (rawQuery != null) {
                for (String pair : rawQuery.split("&")) {
                    if (!pair.startsWith("pageSize=") && !pair.startsWith("currentPage=") && !pair.isEmpty()) {
                        next.append(pair).append('&');
                    }
                }
            }
            result.put("next", next.append("pageSize=").append(pageSize)
                    .append("&currentPage=").append(currentPage + 1).toString());
        }
        return result;
    }

    int intParam(String name, int fallback) {
        String value = params.get(name);
        if (value == null || value.isEmpty()) {
            return fallback;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            throw new Failure(400, "badRequest", name + " is not a number: " + value);
        }
    }

    static String now() {
        return ISO.format(Instant.now());
    }

    static String format(Instant instant) {
        return ISO.format(instant);
    }

    /** Parses an ISO-8601 time with offset; a '+' that a query decoder turned into a space is put back. */
    static Instant parseTime(String text) {
        if (text == null) {
            return null;
        }
        try {
            return OffsetDateTime.parse(text.trim().replace(' ', '+')).toInstant();
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    static String idOf(Object reference) {
        if (reference instanceof Map) {
            Object id = ((Map<?, ?>) reference).get("id");
            return id == null ? null : String.valueOf(id);
        }
        return reference == null ? null : String.valueOf(reference);
    }

    /** Decodes %XX escapes as UTF-8; unlike form decoding, '+' stays a plus. */
    static String decodeSegment(String segment) {
        if (segment.indexOf('%') < 0) {
            return segment;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < segment.length(); i++) {
            int c = segment.codePointAt(i);
            if (c == '%' && i + 2 < segment.length() && isHex(segment.charAt(i + 1)) && isHex(segment.charAt(i + 2))) {
                out.write(Integer.parseInt(segment.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                byte[] bytes = new String(Character.toChars(c)).getBytes(StandardCharsets.UTF_8);
                out.write(bytes, 0, bytes.length);
                i += Character.charCount(c) - 1;
            }
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    private static boolean isHex(char c) {
        return Character.digit(c, 16) >= 0;
    }

    /** An error answer: status plus the body {"error":kind,"message":text}. */
    static final class Failure extends RuntimeException {
        final int status;
        final String kind;

        Failure(int status, String kind, String message) {
            super(message);
            this.status = status;
            this.kind = kind;
        }
    }

    static Failure notFound(String what) {
        return new Failure(404, "notFound", what + " not found");
    }
}
