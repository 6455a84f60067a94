// Stand-in: replacement of the OPC UA SDK, written from the project's calls.
package com.galbevo.ua.stack.builtintypes;

import java.io.Serializable;
import java.util.Objects;

/**
 * OPC UA LocalizedText: a text and its locale. The text form is the text alone.
 */
public final class LocalizedText implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String NO_LOCALE = null;
    private final String text;
    private final String locale;

    public LocalizedText(String text, String locale) {
        this.text = text;
        this.locale = locale;
    }

    public LocalizedText(String text) {
        this(text, null);
    }

    public static LocalizedText english(String text) {
        return new LocalizedText(text, "en");
    }

    public String getText() {
        return text;
    }

    public String getLocale() {
        return locale;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof LocalizedText)) {
            return false;
        }
        LocalizedText other = (LocalizedText) o;
        return Objects.equals(text, other.text) && Objects.equals(locale, other.locale);
    }

    @Override
    public int hashCode() {
        return Objects.hash(text, locale);
    }

    @Override
    public String toString() {
        return text;
    }
}
