// Stand-in: replacement of the platform client SDK, written from the gateway's calls.
package com.selvavel.sdk.client.identity;

import com.selvavel.model.ID;
import com.selvavel.model.idtype.GId;
import com.selvavel.rest.representation.identity.ExternalIDRepresentation;
import com.selvavel.sdk.client.SDKException;

/**
 * External ids of managed objects (/identity).
 */
public interface IdentityApi {

    /**
     * Raises SDKException with status 404 when the external id is unknown.
     */
    ExternalIDRepresentation getExternalId(ID id) throws SDKException;

    /**
     * Links the external id to its managed object.
     */
    ExternalIDRepresentation create(ExternalIDRepresentation externalId) throws SDKException;

    ExternalIDCollection getExternalIdsOfGlobalId(GId id) throws SDKException;
}
