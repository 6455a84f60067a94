// Stand-in: replacement of the platform client SDK, written from the gateway's calls.
package com.selvavel.exception.resource;

import jakarta.ws.rs.core.Response;

/**
 * The request was wrong: status 400 with the entity "Bad Request"; the message says what was
 * wrong.
 */
public class ResourceBadRequestException extends SelvavelResourceException {

    private static final long serialVersionUID = 1L;

    public ResourceBadRequestException(String message) {
        super(Response.Status.BAD_REQUEST, Response.Status.BAD_REQUEST.getReasonPhrase(), null, message);
    }
}
