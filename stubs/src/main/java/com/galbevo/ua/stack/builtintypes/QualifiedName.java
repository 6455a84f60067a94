// Stand-in: replacement of the OPC UA SDK, written from the project's calls.
package com.galbevo.ua.stack.builtintypes;

import java.io.Serializable;
import java.util.Objects;

/**
 * OPC UA QualifiedName: a namespace index and a name. The text form is "n:Name" (namespace 0
 * included), which the gateway stores and parses back.
 */
public final class QualifiedName implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final QualifiedName NULL = new QualifiedName(0, null);
    private final int namespaceIndex;
    private final String name;

    public QualifiedName(int namespaceIndex, String name) {
        this.namespaceIndex = namespaceIndex;
        this.name = name;
    }

    /**
     * "n:Name" gives namespace n; text without a numeric prefix is a name in namespace 0.
     */
    public static QualifiedName parseQualifiedName(String text) {
        if (text == null) {
            return NULL;
        }
        int colon = text.indexOf(':');
        if (colon > 0) {
            String prefix = text.substring(0, colon);
            if (prefix.chars().allMatch(Character::isDigit)) {
                return new QualifiedName(Integer.parseInt(prefix), text.substring(colon + 1));
            }
        }
        return new QualifiedName(0, text);
    }

    public int getNamespaceIndex() {
        return namespaceIndex;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof QualifiedName)) {
            return false;
        }
        QualifiedName other = (QualifiedName) o;
        return namespaceIndex == other.namespaceIndex && Objects.equals(name, other.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(namespaceIndex, name);
    }

    @Override
    public String toString() {
        return namespaceIndex + ":" + name;
    }
}
