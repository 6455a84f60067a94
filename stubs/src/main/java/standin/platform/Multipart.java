// Stand-in: a stand-in for the IoT platform's server, written for the gateway's calls.
package standin.platform;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Splits a multipart/form-data body into its parts. */
final class Multipart {

    private static final Pattern BOUNDARY = Pattern.compile("(?i)boundary=(\"([^\"]*)\"|[^;\\s]+)");
    private static final Pattern NAME = Pattern.compile("(?i);\\s*name=(\"([^\"]*)\"|[^;\\s]+)");
    private static final Pattern FILENAME = Pattern.compile("(?i);\\s*filename=(\"([^\"]*)\"|[^;\\s]+)");

    /** One part: its form name, file name and content type (each may be null) and its bytes. */
    static final class Part {
        String name;
        String filename;
        String contentType;
        byte[] data;
    }

    private Multipart() {
    }

    static boolean is(String contentType) {
        return contentType != null && contentType.toLowerCase().startsWith("multipart/");
    }

    static List<Part> parse(byte[] body, String contentType) {
        String boundary = contentType == null ? null : value(BOUNDARY.matcher(contentType));
        if (!is(contentType) || boundary == null) {
            throw new Call.Failure(400, "badRequest", "Expected multipart/form-data with a boundary");
        }
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] nextDelimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blankLine = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        List<Part> parts = new ArrayList<>();
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            // Exactly two bytes after the delimiter are skipped, taken to be the CRLF that ends
            // the delimiter line. RFC 2046 also allows spaces or tabs before that CRLF, and this
            // parser does not skip them.
            start += 2;
            int headerEnd = indexOf(body, blankLine, start);
            int end = headerEnd < 0 ? -1 : indexOf(body, nextDelimiter, headerEnd + 4);
            if (end < 0) {
                throw new Call.Failure(400, "badRequest", "Multipart body is cut short");
            }
            Part part = new Part();
            for (String line : new String(body, start, headerEnd - start, StandardCharsets.UTF_8).split("\r\n")) {
                int colon = line.indexOf(':');
                String name = colon < 0 ? "" : line.substring(0, colon).trim();
                String value = colon < 0 ? "" : line.substring(colon + 1).trim();
                if (name.equalsIgnoreCase("Content-Disposition")) {
                    part.name = value(NAME.matcher(value));
                    part.filename = value(FILENAME.matcher(value));
                } else if (name.equalsIgnoreCase("Content-Type")) {
                    part.contentType = value;
                }
            }
            part.data = Arrays.copyOfRange(body, headerEnd + 4, end);
            parts.add(part);
            pos = end + 2;
        }
        return parts;
    }

    private static String value(Matcher matcher) {
        if (!matcher.find()) {
            return null;
        }
        return matcher.group(2) != null ? matcher.group(2) : matcher.group(1);
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
