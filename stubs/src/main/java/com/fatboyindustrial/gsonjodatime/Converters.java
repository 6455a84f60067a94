// Stand-in: replacement of the gson-jodatime helper (not served by any registry), written from the
// gateway's one call in OpcuaSerializer.
package com.fatboyindustrial.gsonjodatime;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Teaches Gson joda-time's DateTime as an ISO-8601 string with milliseconds and offset.
 */
public final class Converters {

    private Converters() {
    }

    public static GsonBuilder registerDateTime(GsonBuilder builder) {
        return builder.registerTypeAdapter(DateTime.class, new DateTimeConverter());
    }

    private static class DateTimeConverter implements JsonSerializer<DateTime>, JsonDeserializer<DateTime> {

        private static final DateTimeFormatter PRINTER = ISODateTimeFormat.dateTime();
        private static final DateTimeFormatter PARSER = ISODateTimeFormat.dateTimeParser().withOffsetParsed();

        @Override
        public JsonElement serialize(DateTime src, Type typeOfSrc, JsonSerializationContext context) {
            return new JsonPrimitive(PRINTER.print(src));
        }

        /**
         * An empty string gives null; text that is not an ISO date-time raises JsonParseException.
         */
        @Override
        public DateTime deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            String text = json.getAsString();
            if (text == null || text.isEmpty()) {
                return null;
            }
            try {
                return PARSER.parseDateTime(text);
            } catch (IllegalArgumentException e) {
                throw new JsonParseException("Not an ISO-8601 date-time: " + text, e);
            }
        }
    }
}
