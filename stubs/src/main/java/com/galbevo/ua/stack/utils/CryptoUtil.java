// Stand-in: replacement of the OPC UA SDK, written from the project's calls.
package com.galbevo.ua.stack.utils;

import java.util.Base64;

/**
 * Base64 helpers.
 */
public final class CryptoUtil {

    private CryptoUtil() {
    }

    public static byte[] base64Decode(String text) {
        return Base64.getDecoder().decode(text);
    }

}
