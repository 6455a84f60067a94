/*
 * Supplies Gson type adapters that turn OPC UA built-in values into plain JSON scalars and back.
 * Unsigned integers and status codes become numbers, node ids and localized texts become strings,
 * and non-finite floating values become the strings NaN, Infinity and -Infinity. Every adapter
 * extends UASimpleTypeAdapter. For a top-level value, that class handles JSON null in both
 * directions and array values on write, and it passes each single value to the subclass's
 * writeSingle or readSingle. getType tells OpcuaSerializer which class to register each adapter
 * under, and getUATypeAdapters builds the set on demand.
 */
package com.selvavel.opcua.client.serialization;

import com.selvavel.opcua.client.NodeIds;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.galbevo.ua.stack.builtintypes.DateTime;
import com.galbevo.ua.stack.builtintypes.LocalizedText;
import com.galbevo.ua.stack.builtintypes.NodeId;
import com.galbevo.ua.stack.builtintypes.StatusCode;
import com.galbevo.ua.stack.builtintypes.UnsignedByte;
import com.galbevo.ua.stack.builtintypes.UnsignedInteger;
import com.galbevo.ua.stack.builtintypes.UnsignedLong;
import com.galbevo.ua.stack.builtintypes.UnsignedShort;
import com.galbevo.ua.stack.builtintypes.XmlElement;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Objects;

/**
 * Provides gson TypeAdapters for a list of UA data types.
 * All adapters implement a TypeAdapter for printing and parsing.
 */
public final class UATypeAdapters {

    private UATypeAdapters() {

    }

    /**
     * Generic super TypeAdapter class for implementations in this class
     * @param <T> the UA type this adapter is used for
     */
    public abstract class UASimpleTypeAdapter<T> extends TypeAdapter<T> {
        @Override
        public void write(JsonWriter out, T value) throws IOException {
            // A null value is written as JSON null, so writeSingle never receives a null top-level
            // value.
            if (Objects.isNull(value)) {
                out.nullValue();
                return;
            }
            // Array handling depends on the runtime class of the value; for an array, each element
            // goes through writeSingle between beginArray and endArray.
            boolean isArray = value.getClass().isArray();
            if (isArray) {

                out.beginArray();
                for (T each : (T[]) value) {
                    writeSingle(out, each);
                }
            }
            writeSingle(out, value);
            if (isArray) {
                out.endArray();
            }
        }

        /**
         * Write a single instance of the type to the json stream.
         *
         * @param out   opened json writer
         * @param value value to write
         * @throws IOException
         */
        protected abstract void writeSingle(JsonWriter out, T value) throws IOException;

        /**
         * Read a single instance of the type from the json stream.
         *
         * @param in opened json reader
         * @return read value
         * @throws IOException
         */
        protected abstract T readSingle(JsonReader in) throws IOException;

        public abstract Class<T> getType();

        /**
         * Reading handles a single value only. A JSON null token is consumed with nextNull so the
         * reader moves past it, and any other token goes to readSingle.
         */
        public T read(JsonReader in) throws IOException {
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                return null;
            }
            return readSingle(in);
        }
    }

    /**
     * Helper for UA types that can be serialized to string via toString().
     *
     * @param <T> related UA type
     */
    abstract class ToStringTypeAdapter<T> extends UASimpleTypeAdapter<T> {

        /**
         * Writes the value as its toString text; each subclass must parse that text back in its
         * own readSingle.
         */
        @Override
        protected void writeSingle(JsonWriter out, T value) throws IOException {
            out.value(value.toString());
        }
    }

    /**
     * JSON has no literal for NaN or the infinities, so these are written as strings; for example,
     * 1.0/0 becomes "Infinity" and -1.0/0 becomes "-Infinity", while finite values stay numbers.
     */
    class DoubleTypeAdapter extends UASimpleTypeAdapter<Double> {

        @Override
        protected void writeSingle(JsonWriter out, Double value) throws IOException {
            if (value.isNaN()) {
                out.value("NaN");
            } else if (value.isInfinite()) {
                if (value < 0) {
                    out.value("-Infinity");
                } else {
                    out.value("Infinity");
                }
            } else {
                out.value(value);
            }
        }

        @Override
        protected Double readSingle(JsonReader in) throws IOException {
            // nextDouble reads a number token and also tries to parse a string token as a double.
            return in.nextDouble();
        }

        @Override
        public Class<Double> getType() {
            return Double.class;
        }
    }

    /**
     * Uses the same scheme as DoubleTypeAdapter, applied to float values.
     */
    class FloatTypeAdapter extends UASimpleTypeAdapter<Float> {

        @Override
        protected void writeSingle(JsonWriter out, Float value) throws IOException {
            if (value.isNaN()) {
                out.value("NaN");
            } else if (value.isInfinite()) {
                if (value < 0) {
                    out.value("-Infinity");
                } else {
                    out.value("Infinity");
                }
            } else {
                out.value(value);
            }
        }

        @Override
        protected Float readSingle(JsonReader in) throws IOException {
            // The double read from JSON is narrowed to float, so a value such as 0.1 comes back as
            // the nearest float rather than the nearest double.
            return (float)in.nextDouble();
        }

        @Override
        public Class<Float> getType() {
            return Float.class;
        }
    }

    /**
     * TypeAdapter for {@link UnsignedByte}.
     */
    class UnsignedByteTypeAdapter extends UASimpleTypeAdapter<UnsignedByte> {

        @Override
        protected void writeSingle(JsonWriter out, UnsignedByte value) throws IOException {
            out.value(value.intValue());
        }


        @Override
        protected UnsignedByte readSingle(JsonReader in) throws IOException {
            return UnsignedByte.valueOf(in.nextInt());
        }

        @Override
        public Class<UnsignedByte> getType() {
            return UnsignedByte.class;
        }
    }

    /**
     * TypeAdapter for {@link UnsignedInteger}.
     */
    class UnsignedIntegerTypeAdapter extends UASimpleTypeAdapter<UnsignedInteger> {

        @Override
        protected void writeSingle(JsonWriter out, UnsignedInteger value) throws IOException {
            // The value is written through longValue because an unsigned 32-bit value can reach
            // 4294967295, which is beyond Integer.MAX_VALUE; readSingle uses nextLong for the same
            // reason.
            out.value(value.longValue());
        }


        @Override
        protected UnsignedInteger readSingle(JsonReader in) throws IOException {
            return UnsignedInteger.valueOf(in.nextLong());
        }

        @Override
        public Class<UnsignedInteger> getType() {
            return UnsignedInteger.class;
        }
    }

    /**
     * TypeAdapter for {@link UnsignedShort}.
     */
    class UnsignedShortTypeAdapter extends UASimpleTypeAdapter<UnsignedShort> {

        @Override
        protected void writeSingle(JsonWriter out, UnsignedShort value) throws IOException {
            // The value is written as a long but read back with nextInt, which covers the unsigned
            // 16-bit range up to 65535.
            out.value(value.longValue());
        }

        @Override
        protected UnsignedShort readSingle(JsonReader in) throws IOException {
            return UnsignedShort.valueOf(in.nextInt());
        }

        @Override
        public Class<UnsignedShort> getType() {
            return UnsignedShort.class;
        }
    }

    /**
     * TypeAdapter for {@link UnsignedLong}.
     */
    class UnsignedLongTypeAdapter extends UASimpleTypeAdapter<UnsignedLong> {

        @Override
        protected void writeSingle(JsonWriter out, UnsignedLong value) throws IOException {
            // The value is written as a BigInteger number because unsigned 64-bit values above
            // Long.MAX_VALUE do not fit in a long.
            out.value(value.bigIntegerValue());
        }

        @Override
        protected UnsignedLong readSingle(JsonReader in) throws IOException {
            // nextString returns the literal text of a number token, so BigInteger parses the
            // exact digits, for example 18446744073709551615, with no rounding through double.
            return new UnsignedLong(new BigInteger(in.nextString()));
        }

        @Override
        public Class<UnsignedLong> getType() {
            return UnsignedLong.class;
        }
    }

    /**
     * TypeAdapter for {@link NodeId}.
     */
    class NodeIdTypeAdapter extends ToStringTypeAdapter<NodeId> {
        @Override
        protected NodeId readSingle(JsonReader in) throws IOException {
            // Reading relies on NodeIds.parseNodeId accepting the text that NodeId.toString
            // produced when writing.
            return NodeIds.parseNodeId(in.nextString());
        }

        @Override
        public Class<NodeId> getType() {
            return NodeId.class;
        }
    }

    /**
     * TypeAdapter for {@link LocalizedText}.
     */
    class LocalizedTextTypeAdapter extends ToStringTypeAdapter<LocalizedText> {
        @Override
        protected LocalizedText readSingle(JsonReader in) throws IOException {
            // The whole JSON string is passed to LocalizedText.english; no separate locale is read
            // from the JSON.
            return LocalizedText.english(in.nextString());
        }

        @Override
        public Class<LocalizedText> getType() {
            return LocalizedText.class;
        }
    }

    /**
     * TypeAdapter for {@link StatusCode}.
     */
    class StatusCodeTypeAdapter extends UASimpleTypeAdapter<StatusCode> {
        @Override
        protected void writeSingle(JsonWriter out, StatusCode value) throws IOException {
            // Only the numeric code is kept: the UnsignedInteger inside the StatusCode is written
            // as a long, and readSingle wraps the number back into a new StatusCode.
            out.value(value.getValue().longValue());
        }

        @Override
        protected StatusCode readSingle(JsonReader in) throws IOException {
            return new StatusCode(UnsignedInteger.valueOf(in.nextLong()));
        }

        @Override
        public Class<StatusCode> getType() {
            return StatusCode.class;
        }
    }

    /**
     * TypeAdapter for {@link DateTime}.
     */
    class DateTimeTypeAdapter extends UASimpleTypeAdapter<DateTime> {
        @Override
        protected void writeSingle(JsonWriter out, DateTime value) throws IOException {
            // The value from getValue is written as a JSON number, and readSingle passes the
            // number read by nextLong to the DateTime constructor.
            out.value(value.getValue());
        }

        @Override
        protected DateTime readSingle(JsonReader in) throws IOException {
            return new DateTime(in.nextLong());
        }

        @Override
        public Class<DateTime> getType() {
            return DateTime.class;
        }
    }

    /**
     * TypeAdapter for {@link XmlElement}.
     */
    class XmlElementTypeAdapter extends UASimpleTypeAdapter<XmlElement> {
        @Override
        protected void writeSingle(JsonWriter out, XmlElement value) throws IOException {
            out.value(value.getValue());
        }

        @Override
        protected XmlElement readSingle(JsonReader in) throws IOException {
            // TODO implement
            throw new RuntimeException("Not implemented yet!");
        }

        @Override
        public Class<XmlElement> getType() {
            return XmlElement.class;
        }
    }

    /**
     * Builds a fresh set of eleven adapters on every call; OpcuaSerializer registers each one
     * under the class its getType returns.
     */
    public static UASimpleTypeAdapter[] getUATypeAdapters() {
        // The adapters are inner, not static, classes, so each needs an enclosing instance; this
        // one throwaway UATypeAdapters serves as the outer object for all of them.
        UATypeAdapters _instance = new UATypeAdapters();
        return new UASimpleTypeAdapter[]{
                _instance.new DoubleTypeAdapter(),
                _instance.new FloatTypeAdapter(),
                _instance.new UnsignedByteTypeAdapter(),
                _instance.new UnsignedIntegerTypeAdapter(),
                _instance.new UnsignedShortTypeAdapter(),
                _instance.new UnsignedLongTypeAdapter(),
                _instance.new NodeIdTypeAdapter(),
                _instance.new LocalizedTextTypeAdapter(),
                _instance.new StatusCodeTypeAdapter(),
                _instance.new DateTimeTypeAdapter(),
                _instance.new XmlElementTypeAdapter()
        };
    }
}
