/*
 * Builds an application identity from a certificate and private key, handing both unchanged to the
 * inherited constructor.
 */
package com.selvavel.opcua.client;

import com.galbevo.ua.ApplicationIdentity;
import com.galbevo.ua.stack.transport.security.Cert;
import com.galbevo.ua.stack.transport.security.PrivKey;

public class SelvavelApplicationIdentity extends ApplicationIdentity {

    public SelvavelApplicationIdentity(final Cert cert, final PrivKey privateKey) {
        super(cert, privateKey);
    }

}
