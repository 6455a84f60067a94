// Stand-in: replacement of the OPC UA SDK, written from the project's calls.
package com.galbevo.ua.stack.builtintypes;

import org.eclipse.milo.opcua.stack.core.StatusCodes;

import java.io.Serializable;
import java.util.Optional;

/**
 * OPC UA StatusCode: a 32-bit code whose top two bits give the severity (00 good, 01 uncertain,
 * 10 bad). Good results coming from the server are the {@link #GOOD} instance itself. Name and
 * description come from the standard status code table.
 */
public final class StatusCode implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final long SEVERITY_MASK = 0xC0000000L;
    private static final long SEVERITY_GOOD = 0x00000000L;
    private static final long SEVERITY_UNCERTAIN = 0x40000000L;
    private static final long SEVERITY_BAD = 0x80000000L;

    public static final StatusCode GOOD = new StatusCode(UnsignedInteger.ZERO);
    public static final StatusCode BAD = new StatusCode(UnsignedInteger.valueOf(SEVERITY_BAD));

    private final UnsignedInteger value;

    public StatusCode(UnsignedInteger value) {
        this.value = value;
    }

    public StatusCode(long value) {
        this(UnsignedInteger.valueOf(value));
    }

    /**
     * The GOOD instance for code 0, a new StatusCode otherwise.
     */
    public static StatusCode valueOf(long value) {
        return value == 0 ? GOOD : new StatusCode(value);
    }

    public UnsignedInteger getValue() {
        return value;
    }

    public boolean isGood() {
        return (value.longValue() & SEVERITY_MASK) == SEVERITY_GOOD;
    }

    public boolean isNotGood() {
        return !isGood();
    }

    public boolean isUncertain() {
        return (value.longValue() & SEVERITY_MASK) == SEVERITY_UNCERTAIN;
    }

    public boolean isBad() {
        return (value.longValue() & SEVERITY_MASK) == SEVERITY_BAD;
    }

    /**
     * The symbolic name, e.g. "Bad_NodeIdUnknown"; codes missing from the table give their hex
     * form.
     */
    public String getName() {
        return lookup().map(a -> a[0]).orElse(String.format("0x%08X", value.longValue()));
    }

    public String getDescription() {
        return lookup().map(a -> a[1]).orElse("");
    }

    private Optional<String[]> lookup() {
        // The lower 16 bits carry info flags; the table is keyed by the code without them.
        Optional<String[]> found = StatusCodes.lookup(value.longValue());
        return found.isPresent() ? found : StatusCodes.lookup(value.longValue() & 0xFFFF0000L);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StatusCode && ((StatusCode) o).value.equals(value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return String.format("%s (0x%08X) \"%s\"", getName(), value.longValue(), getDescription());
    }
}
