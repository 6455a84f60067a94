// Stand-in: replacement of the platform client SDK, written from the gateway's calls.
package com.selvavel.model;

import com.selvavel.model.idtype.GId;
import com.selvavel.model.util.ExtensibilityConverter;

import org.joda.time.DateTime;
import org.svenson.AbstractDynamicProperties;
import org.svenson.JSON;
import org.svenson.JSONParser;
import org.svenson.SvensonRuntimeException;
import org.svenson.TypeMapper;
import org.svenson.converter.DefaultTypeConverterRepository;
import org.svenson.tokenize.JSONTokenizer;

/**
 * Holds the svenson parser and generator set up for the platform's JSON: ids are plain strings,
 * times ISO-8601 strings, and a top-level key of an object that names a fragment class (see
 * {@link ExtensibilityConverter}) is parsed into that class. Other keys stay maps and lists;
 * integers come back as Long, decimals as BigDecimal. An object of a subclass also keeps the keys
 * that match none of its fields as dynamic properties, written back beside its fields.
 */
public class JSONBase extends AbstractDynamicProperties {

    private static final JSON GENERATOR = createGenerator();
    private static final JSONParser PARSER = createParser();

    public static JSON getJSONGenerator() {
        return GENERATOR;
    }

    public static JSONParser getJSONParser() {
        return PARSER;
    }

    /**
     * Parses the JSON text into the given class. Any failure, also one raised by a converter or a
     * setter, comes out as a SvensonRuntimeException.
     */
    public static <T> T parse(Class<T> type, String json) {
        try {
            return PARSER.parse(type, json);
        } catch (SvensonRuntimeException e) {
            throw e;
        } catch (RuntimeException e) {
            throw new SvensonRuntimeException("Cannot parse JSON into " + type.getSimpleName() + ": " + e.getMessage(), e);
        }
    }

    /**
     * The same as {@link #parse(Class, String)}, with the arguments the other way round.
     */
    public static <T> T fromJSON(String json, Class<T> type) {
        return parse(type, json);
    }

    /**
     * Turns a parsed value (usually a map) into the given class by writing it out and reading it
     * back; a value of that class is returned as it is.
     */
    public static <T> T convert(Object value, Class<T> type) {
        if (value == null || type.isInstance(value)) {
            return type.cast(value);
        }
        return parse(type, GENERATOR.forValue(value));
    }

    private static DefaultTypeConverterRepository converters() {
        DefaultTypeConverterRepository repository = new DefaultTypeConverterRepository();
        repository.addTypeConverter(new IDTypeConverter());
        repository.addTypeConverter(new DateTimeConverter());
        return repository;
    }

    private static JSON createGenerator() {
        JSON json = new JSON();
        json.setTypeConverterRepository(converters());
        json.registerJSONifier(GId.class, id -> json.quote(((GId) id).getValue()));
        json.registerJSONifier(DateTime.class, time -> json.quote(DateTimeConverter.date2String((DateTime) time)));
        return json;
    }

    private static JSONParser createParser() {
        JSONParser parser = new JSONParser();
        parser.setTypeConverterRepository(converters());
        parser.registerTypeConversion(GId.class, new IDTypeConverter());
        parser.registerTypeConversion(DateTime.class, new DateTimeConverter());
        parser.setTypeMapper(new FragmentTypeMapper());
        return parser;
    }

    /**
     * Picks the class of an object or list whose place has no declared type (a dynamic property,
     * or a value inside a map) from its key.
     */
    private static class FragmentTypeMapper implements TypeMapper {

        @Override
        public Class getTypeHint(JSONTokenizer tokenizer, String parsePathInfo, Class typeHint) {
            if (typeHint != null && typeHint != Object.class) {
                return null;
            }
            String key = parsePathInfo.substring(parsePathInfo.lastIndexOf('.') + 1);
            if (key.isEmpty() || key.endsWith("]")) {
                return null;
            }
            Class<?> fragmentClass = ExtensibilityConverter.stringRepresentationToClass(key);
            return fragmentClass != null && ExtensibilityConverter.isInstantiable(fragmentClass) ? fragmentClass : null;
        }
    }
}
