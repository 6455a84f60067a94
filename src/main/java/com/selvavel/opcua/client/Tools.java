/*
 * Builds OPC UA identities from binary certificate and private-key data: one for the client
 * application and one for the user. Both methods load a Cert from the certificate bytes and a
 * PrivKey from the key bytes and password, then pair them. The application identity also gets the
 * fixed APP_URN and the Client application type. Its load failures are logged and rethrown as
 * OpcuaClientException, while the user-identity method passes every checked load error straight to
 * the caller.
 */
package com.selvavel.opcua.client;

import com.selvavel.opcua.client.exception.OpcuaClientException;
import com.galbevo.ua.UserIdentity;
import com.galbevo.ua.stack.common.ServiceResultException;
import com.galbevo.ua.stack.core.ApplicationType;
import com.galbevo.ua.stack.transport.security.Cert;
import com.galbevo.ua.stack.transport.security.PrivKey;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Tools {
	private static final Logger log = LoggerFactory.getLogger(Tools.class);
	/**
	 * Used as both the application URI and the product URI of every application identity built
	 * here.
	 */
	public static final String APP_URN = "urn:selvavel:opcua:gateway";
	
	public static SelvavelApplicationIdentity createApplicationIdentity(byte[] cert, byte[] privateKey, String password) throws OpcuaClientException {
		log.info("Creating application identity from binary cert and private key");
		
		try {
			
			Cert crt = new Cert(cert);
			PrivKey pk = PrivKey.load(privateKey, password);
			
			SelvavelApplicationIdentity applicationIdentity = new SelvavelApplicationIdentity(crt, pk);
			applicationIdentity.getApplicationDescription().setApplicationUri(APP_URN);
			applicationIdentity.getApplicationDescription().setProductUri(APP_URN);
			applicationIdentity.getApplicationDescription().setApplicationType(ApplicationType.Client);
			
			return applicationIdentity;
		} catch (Exception e) {
			log.error("Couldn't create identity: " + e.getMessage(), e);
			throw new OpcuaClientException(e.getMessage());
		}
	}
	
	public static UserIdentity createUserIdentity(byte[] userCert, byte[] userPrivateKey, String userPkPassword) throws ServiceResultException, InvalidAlgorithmParameterException, NoSuchPaddingException, IllegalBlockSizeException, IOException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, InvalidParameterSpecException, InvalidKeyException {
		Cert crt = new Cert(userCert);
		PrivKey privKey = PrivKey.load(userPrivateKey, userPkPassword);
		
		return new UserIdentity(crt, privKey);
	}

}
