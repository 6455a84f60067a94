// Stand-in: a stand-in for the IoT platform's server, written for the gateway's calls.
package standin.platform;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The recording sink for custom actions and external uploads: any method on /sink/** is recorded
 * and answered with the set status. GET /sink-records lists the records (newest last),
 * DELETE /sink-records clears them, PUT /sink-status {"status":500} sets the status. No auth.
 */
final class Sink {

    private final List<Map<String, Object>> records = new ArrayList<>();
    private int status = 200;

    synchronized boolean handle(Call c) throws IOException {
        if (!c.path.isEmpty() && c.seg(0).equals("sink")) {
            record(c);
            c.sendBytes(status, new byte[0]);
        } else if (c.is("GET", "sink-records")) {
            c.send(200, Map.of("records", records));
        } else if (c.is("DELETE", "sink-records")) {
            records.clear();
            c.send(204, null);
        } else if (c.is("PUT", "sink-status")) {
            Object value = c.json().get("status");
            if (!(value instanceof Integer) || (Integer) value < 100 || (Integer) value > 599) {
                throw new Call.Failure(400, "badRequest", "status must be an HTTP status number");
            }
            status = (Integer) value;
            c.send(200, Map.of("status", status));
        } else {
            return false;
        }
        return true;
    }

    private void record(Call c) throws IOException {
        Map<String, Object> record = new LinkedHashMap<>();
        record.put("time", Call.now());
        record.put("method", c.method);
        record.put("path", c.exchange.getRequestURI().getRawPath());
        record.put("query", c.exchange.getRequestURI().getRawQuery());
        Map<String, String> headers = new LinkedHashMap<>();
        c.exchange.getRequestHeaders().forEach((name, values) -> headers.put(name, String.join(", ", values)));
        record.put("headers", headers);
        String contentType = c.header("Content-Type");
        record.put("contentType", contentType);
        if (Multipart.is(contentType)) {
            List<Map<String, Object>> parts = new ArrayList<>();
            for (Multipart.Part part : Multipart.parse(c.body(), contentType)) {
                Map<String, Object> described = new LinkedHashMap<>();
                described.put("name", part.name);
                described.put("filename", part.filename);
                described.put("contentType", part.contentType);
                described.put("size", part.data.length);
                parts.add(described);
            }
            record.put("parts", parts);
        } else {
            record.put("body", new String(c.body(), StandardCharsets.UTF_8));
        }
        records.add(record);
    }
}
