// Stand-in: replacement of the OPC UA SDK, written from the project's calls.
package com.galbevo.ua.stack.core;

/**
 * Kind of user identity token.
 */
public enum UserTokenType {
    Anonymous(0), UserName(1), Certificate(2), IssuedToken(3);

    private final int value;

    UserTokenType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static UserTokenType valueOf(int value) {
        for (UserTokenType v : values()) {
            if (v.value == value) {
                return v;
            }
        }
        return null;
    }
}
