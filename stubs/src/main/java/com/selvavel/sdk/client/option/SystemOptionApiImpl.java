// Stand-in: replacement of the platform client SDK, written from the gateway's calls.
package com.selvavel.sdk.client.option;

import com.selvavel.model.option.OptionPK;
import com.selvavel.rest.representation.tenant.OptionRepresentation;
import com.selvavel.sdk.client.RestConnector;
import com.selvavel.sdk.client.SDKException;

import jakarta.ws.rs.core.MediaType;

/**
 * {@link SystemOptionApi} over REST.
 */
public class SystemOptionApiImpl implements SystemOptionApi {

    private final RestConnector rest;

    public SystemOptionApiImpl(RestConnector rest) {
        this.rest = rest;
    }

    @Override
    public OptionRepresentation getOption(OptionPK key) throws SDKException {
        String path = "/tenant/system/options/" + RestConnector.encode(key.getCategory()) + "/" + RestConnector.encode(key.getKey());
        return rest.get(path, MediaType.APPLICATION_JSON_TYPE, OptionRepresentation.class);
    }
}
