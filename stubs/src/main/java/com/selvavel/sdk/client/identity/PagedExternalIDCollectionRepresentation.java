// Stand-in: replacement of the platform client SDK, written from the gateway's calls.
package com.selvavel.sdk.client.identity;

import com.selvavel.rest.representation.BaseCollectionRepresentation;
import com.selvavel.rest.representation.identity.ExternalIDRepresentation;

import java.util.ArrayList;
import java.util.List;

import org.svenson.JSONTypeHint;

/**
 * A page of external ids: {"externalIds": [...]}.
 */
public class PagedExternalIDCollectionRepresentation extends BaseCollectionRepresentation<ExternalIDRepresentation> {

    private List<ExternalIDRepresentation> externalIds = new ArrayList<>();

    @JSONTypeHint(ExternalIDRepresentation.class)
    public List<ExternalIDRepresentation> getExternalIds() {
        return externalIds;
    }

    @JSONTypeHint(ExternalIDRepresentation.class)
    public void setExternalIds(List<ExternalIDRepresentation> externalIds) {
        this.externalIds = externalIds;
    }

    @Override
    protected List<ExternalIDRepresentation> elements() {
        return externalIds;
    }
}
