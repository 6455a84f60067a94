// Stand-in: replacement of the platform client SDK, written from the gateway's calls.
package com.selvavel.sdk.client.identity;

import com.selvavel.model.idtype.GId;
import com.selvavel.rest.representation.identity.ExternalIDRepresentation;
import com.selvavel.sdk.client.PagedCollectionResource;
import com.selvavel.sdk.client.RestConnector;

/**
 * The external ids of one managed object, by pages.
 */
public class ExternalIDCollection
        extends PagedCollectionResource<ExternalIDRepresentation, PagedExternalIDCollectionRepresentation> {

    public ExternalIDCollection(RestConnector rest, GId id) {
        super(rest, IdentityApiImpl.externalIdsOf(id), null, PagedExternalIDCollectionRepresentation.class);
    }
}
