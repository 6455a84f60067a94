/*
 * Builds a single pretty-printing Gson, shared through getInstance, that converts OPC UA values to
 * and from JSON. The private constructor runs once during class initialisation. It skips
 * picosecond and compositeClass fields and registers the UA value adapters, the Variant and
 * DataValue adapters and the SelvavelTypeAdapters set. It then adds the date-time converters and
 * builds the Gson that toJson and both fromJson overloads use.
 */
package com.selvavel.opcua.client.serialization;

import com.fatboyindustrial.gsonjodatime.Converters;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Type;

public class OpcuaSerializer {

    private OpcuaSerializer() {
        GsonBuilder builder = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping();

        builder.setExclusionStrategies(new ExclusionStrategy() {

            @Override
            public boolean shouldSkipField(FieldAttributes fieldAttributes) {
                // Fields are matched by name only, ignoring case and declaring class, so a field
                // with one of these names in any serialized class is left out.
                return fieldAttributes.getName().equalsIgnoreCase("compositeClass")
                        || fieldAttributes.getName().equalsIgnoreCase("sourcePicoseconds")
                        || fieldAttributes.getName().equalsIgnoreCase("serverPicoseconds");
            }

            @Override
            public boolean shouldSkipClass(Class<?> aClass) {
                return false;
            }
        });

        // register all type adapters for opcua types
        for (UATypeAdapters.UASimpleTypeAdapter<?> adapter : UATypeAdapters.getUATypeAdapters()) {
            builder.registerTypeAdapter(adapter.getType(), adapter);
        }

        // register all adapters for opcua fields that need custom field name serialization
        for (UaFieldNameAdapter.UAFieldNameSerializationAdapter<?> adapter : UaFieldNameAdapter.getUAFieldNameAdapters()) {
            builder.registerTypeAdapter(adapter.getType(), adapter);
        }

        SelvavelTypeAdapters.registerAll(builder);
        GSON = Converters.registerDateTime(builder).create();
    }

    private static OpcuaSerializer _instance = new OpcuaSerializer();
    private Gson GSON;

    public String toJson(Object src) {
        return GSON.toJson(src);
    }

    public <T> T fromJson(String json, Class<T> type) {
        return GSON.fromJson(json, type);
    }

    /**
     * Use this overload for generic targets such as a List of a UA type, which a Class object
     * cannot express.
     */
    public <T> T fromJson(String json, Type type) {
        return GSON.fromJson(json, type);
    }

    public static OpcuaSerializer getInstance() {
        return _instance;
    }
}
