/*
 * Supplies Gson serializers and deserializers that give Variant and DataValue a fixed JSON shape
 * with named keys instead of their reflected fields. A Variant becomes an object with a single
 * value key. A DataValue becomes an object with value, statusCode, sourceTimestamp and
 * serverTimestamp keys. The contents of every key are delegated back to the Gson context, so the
 * registered UA type adapters format the inner values. When reading a Variant, the Java type is
 * inferred from the JSON itself, because the JSON carries no type information.
 */
package com.selvavel.opcua.client.serialization;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.galbevo.ua.stack.builtintypes.DataValue;
import com.galbevo.ua.stack.builtintypes.DateTime;
import com.galbevo.ua.stack.builtintypes.StatusCode;
import com.galbevo.ua.stack.builtintypes.Variant;
import lombok.Data;

import java.lang.reflect.Array;
import java.lang.reflect.Type;
import java.math.BigDecimal;

public final class UaFieldNameAdapter {

    private UaFieldNameAdapter() {

    }

    public static UAFieldNameSerializationAdapter<?>[] getUAFieldNameAdapters() {
        return new UAFieldNameSerializationAdapter[]{
                new VariantFieldNameSerializationAdapter(),
                new DataValueFieldNameSerializationAdapter()
        };
    }

    /**
     * Combines Gson's serializer and deserializer interfaces with getType, which OpcuaSerializer
     * uses as the registration key.
     */
    public abstract static class UAFieldNameSerializationAdapter<T> implements JsonSerializer<T>, JsonDeserializer<T> {
        public abstract JsonElement serialize(T src, Type typeOfSrc, JsonSerializationContext context);
        public abstract T deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context);
        public abstract Class<T> getType();
    }

    static class VariantFieldNameSerializationAdapter extends UAFieldNameSerializationAdapter<Variant> {
        private String valueFN = "value";

        @Override
        public JsonElement serialize(Variant src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject jObject = new JsonObject();
            // Delegating to the context lets the adapter registered for the value's runtime class,
            // such as a UA number type, format the value.
            jObject.add(valueFN, context.serialize(src.getValue()));
            return jObject;
        }

        @Override
        public Variant deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            JsonObject jObject = json.getAsJsonObject();

            Variant variant;

            JsonElement valueJsonElement = jObject.get(valueFN);
            // A missing or null value key gives a Variant holding null.
            if (valueJsonElement == null || valueJsonElement.isJsonNull()) {
                variant = new Variant((Object) null);
            } else if (valueJsonElement.isJsonArray()) {
                JsonArray valueJsonArray = valueJsonElement.getAsJsonArray();

                // Nesting depth and element type come only from the first element at each level.
                // For example, [[1,2],[3]] gives depth 2 and BigDecimal, and an empty array []
                // gives depth 1 and String.
                JsonArrayProperties jsonArrayProperties = getJsonArrayProperties(valueJsonArray, 0);

                int[] dimensions = new int[jsonArrayProperties.getDimensionCount()];
                // The dimensions array holds only zeros, and its length is the depth, so
                // newInstance creates an empty array whose class is the target type, for example
                // BigDecimal[][] for depth 2.
                Class clazzArray = Array.newInstance(jsonArrayProperties.getCompositeType(), dimensions).getClass();

                // JSON objects inside the array are turned into JSON text first so they can be
                // read as String elements, matching the single-value case below.
                variant = new Variant(context.deserialize(objectsToText(valueJsonArray), clazzArray));
            } else {
                Class clazz = getClassOfValue(valueJsonElement);
                // A non-primitive value such as {"a":1} is kept as its JSON text and stored as a
                // String, because it cannot be deserialized as a String directly.
                if (!valueJsonElement.isJsonPrimitive() && clazz == String.class) {
                    variant = new Variant(valueJsonElement.toString());
                } else {
                    // Numbers become BigDecimal, so 5 and 5.0 both arrive as BigDecimal rather
                    // than as a UA integer type.
                    variant = new Variant(context.deserialize(valueJsonElement, clazz));
                }
            }
            return variant;
        }

        @Data
        class JsonArrayProperties {
            Class compositeType;
            int dimensionCount;

            public JsonArrayProperties(Class compositeType, int dimensionCount) {
                this.compositeType = compositeType;
                this.dimensionCount = dimensionCount;
            }
        }

        /**
         * count is the depth so far and is incremented on entry, so the top call passes 0 and a
         * flat array returns a depth of 1.
         */
        private JsonArrayProperties getJsonArrayProperties(JsonArray jsonArray, int count) {
            count++;
            if (jsonArray.size() == 0)
                return new JsonArrayProperties(String.class, count);

            if (jsonArray.get(0).isJsonArray())
                return getJsonArrayProperties((JsonArray) jsonArray.get(0), count);

            return new JsonArrayProperties(getClassOfValue(jsonArray.get(0)), count);
        }

        /**
         * Copies the array with every JSON object replaced by its JSON text, as the single-value
         * path does.
         */
        private JsonElement objectsToText(JsonElement element) {
            if (element.isJsonArray()) {
                JsonArray copy = new JsonArray();
                for (JsonElement item : element.getAsJsonArray()) {
                    copy.add(objectsToText(item));
                }
                return copy;
            }
            if (element.isJsonObject()) {
                return new JsonPrimitive(element.toString());
            }
            return element;
        }

        /**
         * Numbers map to BigDecimal and booleans to Boolean; every other primitive and every
         * non-primitive maps to String.
         */
        private Class<?> getClassOfValue(JsonElement valueJsonElement) {
            if (valueJsonElement.isJsonPrimitive()) {
                if (valueJsonElement.getAsJsonPrimitive().isNumber()) {
                    return BigDecimal.class;
                }
                if (valueJsonElement.getAsJsonPrimitive().isBoolean()) {
                    return Boolean.class;
                }
                return String.class;
            } else {
                return String.class;
            }
        }

        @Override
        public Class<Variant> getType() {
            return Variant.class;
        }
    }

    static class DataValueFieldNameSerializationAdapter extends UAFieldNameSerializationAdapter<DataValue> {
        private String valueFN = "value";
        private String statusCode = "statusCode";
        private String sourceTimestampFN = "sourceTimestamp";
        private String serverTimestampFN = "serverTimestamp";

        @Override
        public JsonElement serialize(DataValue src, Type typeOfSrc, JsonSerializationContext context) {
            // These keys match the ones deserialize reads, so a DataValue written here can be read
            // back; no picosecond fields are written.
            JsonObject jObject = new JsonObject();
            jObject.add(valueFN, context.serialize(src.getValue()));
            jObject.add(statusCode, context.serialize(src.getStatusCode()));
            jObject.add(sourceTimestampFN, context.serialize(src.getSourceTimestamp()));
            jObject.add(serverTimestampFN, context.serialize(src.getServerTimestamp()));
            return jObject;
        }

        @Override
        public DataValue deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            JsonObject jObject = json.getAsJsonObject();
            DataValue dataValue = new DataValue();
            // Each key goes back through the context, so value uses the Variant adapter above,
            // while statusCode and the two timestamps use the UA type adapters.
            dataValue.setValue(context.deserialize(jObject.get(valueFN), Variant.class));
            dataValue.setStatusCode(context.deserialize(jObject.get(statusCode), StatusCode.class));
            dataValue.setSourceTimestamp(context.deserialize(jObject.get(sourceTimestampFN), DateTime.class));
            dataValue.setServerTimestamp(context.deserialize(jObject.get(serverTimestampFN), DateTime.class));
            return dataValue;
        }

        @Override
        public Class<DataValue> getType() {
            return DataValue.class;
        }
    }
}
