package com.selvavel.opcua.client.serialization;

import com.selvavel.model.JSONBase;
import com.selvavel.model.idtype.GId;
import com.selvavel.rest.representation.operation.OperationRepresentation;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.Type;

/**
 * Gson adapters for the platform types that pass through OpcuaSerializer: a GId is a plain
 * string, and an operation is read and written with the platform's own JSON mapping, so that its
 * fragments keep their classes and names.
 */
public final class SelvavelTypeAdapters {

    private SelvavelTypeAdapters() {
    }

    public static GsonBuilder registerAll(GsonBuilder builder) {
        builder.registerTypeAdapter(GId.class, new GIdTypeAdapter());
        builder.registerTypeAdapter(OperationRepresentation.class, new OperationRepresentationAdapter());
        return builder;
    }

    static class GIdTypeAdapter extends TypeAdapter<GId> {

        @Override
        public void write(JsonWriter out, GId value) throws IOException {
            if (value == null) {
                out.nullValue();
            } else {
                out.value(value.getValue());
            }
        }

        /**
         * Takes a string or a number; null gives null.
         */
        @Override
        public GId read(JsonReader in) throws IOException {
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                return null;
            }
            return GId.asGId(in.nextString());
        }
    }

    static class OperationRepresentationAdapter implements JsonSerializer<OperationRepresentation>,
            JsonDeserializer<OperationRepresentation> {

        @Override
        public JsonElement serialize(OperationRepresentation src, Type typeOfSrc, JsonSerializationContext context) {
            return JsonParser.parseString(JSONBase.getJSONGenerator().forValue(src));
        }

        /**
         * An operation whose fragments do not fit their classes is read with its id, device and
         * status only, so that one bad operation does not hide the others of a page; the executor
         * fetches it again and fails it there.
         */
        @Override
        public OperationRepresentation deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            try {
                return JSONBase.getJSONParser().parse(OperationRepresentation.class, json.toString());
            } catch (RuntimeException e) {
                JsonObject object = json.getAsJsonObject();
                OperationRepresentation operation = new OperationRepresentation();
                operation.setId(GId.asGId(object.get("id").getAsString()));
                operation.setDeviceId(GId.asGId(object.get("deviceId").getAsString()));
                operation.setStatus(object.get("status").getAsString());
                return operation;
            }
        }
    }
}
