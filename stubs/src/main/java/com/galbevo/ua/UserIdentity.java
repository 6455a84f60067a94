// Stand-in: replacement of the OPC UA SDK, written from the project's calls.
package com.galbevo.ua;

import com.galbevo.ua.stack.core.UserTokenType;
import com.galbevo.ua.stack.transport.security.Cert;
import com.galbevo.ua.stack.transport.security.PrivKey;

/**
 * The user the session is activated for: a user name with password, or an X.509 certificate
 * with its key. No identity (null) means anonymous.
 */
public class UserIdentity {

    private final UserTokenType type;
    private final String name;
    private final String password;
    private final Cert certificate;
    private final PrivKey privateKey;

    public UserIdentity() {
        this(UserTokenType.Anonymous, null, null, null, null);
    }

    public UserIdentity(String name, String password) {
        this(UserTokenType.UserName, name, password, null, null);
    }

    public UserIdentity(Cert certificate, PrivKey privateKey) {
        this(UserTokenType.Certificate, null, null, certificate, privateKey);
    }

    private UserIdentity(UserTokenType type, String name, String password, Cert certificate, PrivKey privateKey) {
        this.type = type;
        this.name = name;
        this.password = password;
        this.certificate = certificate;
        this.privateKey = privateKey;
    }

    public UserTokenType getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getPassword() {
        return password;
    }

    public Cert getCertificate() {
        return certificate;
    }

    public PrivKey getPrivateKey() {
        return privateKey;
    }

    @Override
    public String toString() {
        return "UserIdentity(" + type + (name == null ? "" : ", " + name) + ")";
    }
}
