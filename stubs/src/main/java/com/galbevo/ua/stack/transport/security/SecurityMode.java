// Stand-in: replacement of the OPC UA SDK, written from the project's calls.
package com.galbevo.ua.stack.transport.security;

/**
 * Security of the secure channel: a security policy and a message security mode.
 */
public enum SecurityMode {
    NONE(SecurityMode.POLICY_NONE, "None"),
    BASIC128RSA15_SIGN(SecurityMode.POLICY_BASE + "Basic128Rsa15", "Sign"),
    BASIC128RSA15_SIGN_ENCRYPT(SecurityMode.POLICY_BASE + "Basic128Rsa15", "SignAndEncrypt"),
    BASIC256_SIGN(SecurityMode.POLICY_BASE + "Basic256", "Sign"),
    BASIC256_SIGN_ENCRYPT(SecurityMode.POLICY_BASE + "Basic256", "SignAndEncrypt"),
    BASIC256SHA256_SIGN(SecurityMode.POLICY_BASE + "Basic256Sha256", "Sign"),
    BASIC256SHA256_SIGN_ENCRYPT(SecurityMode.POLICY_BASE + "Basic256Sha256", "SignAndEncrypt");

    private static final String POLICY_BASE = "http://opcfoundation.org/UA/SecurityPolicy#";
    private static final String POLICY_NONE = POLICY_BASE + "None";

    private final String securityPolicyUri;
    private final String messageSecurityMode;

    SecurityMode(String securityPolicyUri, String messageSecurityMode) {
        this.securityPolicyUri = securityPolicyUri;
        this.messageSecurityMode = messageSecurityMode;
    }

    public String getSecurityPolicyUri() {
        return securityPolicyUri;
    }

    /**
     * "None", "Sign" or "SignAndEncrypt".
     */
    public String getMessageSecurityMode() {
        return messageSecurityMode;
    }
}
