/*
 * Turns a configured security mode string into a SecurityMode by normalising it and looking it up
 * in a fixed table, and reports whether a string names a known mode.
 */
package com.selvavel.opcua.client;

import com.galbevo.ua.stack.transport.security.SecurityMode;

import java.util.HashMap;

public class SecurityModeParser {
    
    /**
     * Keys are all upper case, matching what getSecurityModeKey produces.
     */
    private static final HashMap<String, SecurityMode> securityModes = new HashMap<String, SecurityMode>() {
        {
            put("NONE", SecurityMode.NONE);
            put("BASIC128RSA15_SIGN", SecurityMode.BASIC128RSA15_SIGN);
            put("BASIC128RSA15_SIGN_ENCRYPT", SecurityMode.BASIC128RSA15_SIGN_ENCRYPT);
            put("BASIC256_SIGN", SecurityMode.BASIC256_SIGN);
            put("BASIC256_SIGN_ENCRYPT", SecurityMode.BASIC256_SIGN_ENCRYPT);
            put("BASIC256SHA256_SIGN", SecurityMode.BASIC256SHA256_SIGN);
            put("BASIC256SHA256_SIGN_ENCRYPT", SecurityMode.BASIC256SHA256_SIGN_ENCRYPT);
        }
    };

    public static SecurityMode parse(String sm) {
        String key = getSecurityModeKey(sm);
        SecurityMode securityMode = securityModes.get(key);
        if (securityMode != null)
            return securityMode;
        // An unknown name raises an unchecked exception carrying the caller's raw text, not the
        // normalised key.
        throw new RuntimeException("Invalid security mode in server configuration: "+sm);
    }

    public static boolean isValidSecurityMode(String secMode) {
        return securityModes.keySet().contains(getSecurityModeKey(secMode));
    }


    private static String getSecurityModeKey(String sm){
        // Trimming and upper-casing make lookup insensitive to case and surrounding whitespace, so
        // " basic256_sign " becomes BASIC256_SIGN. A null input throws NullPointerException here.
        return sm.trim().toUpperCase();
    }

}
