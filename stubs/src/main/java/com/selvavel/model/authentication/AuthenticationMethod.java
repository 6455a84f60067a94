// Stand-in: replacement of the platform client SDK, written from the gateway's calls.
package com.selvavel.model.authentication;

/**
 * How credentials travel with a request. Only the Authorization header is used here.
 */
public enum AuthenticationMethod {
    HEADER
}
