// Stand-in: replacement of the platform client SDK, written from the gateway's calls.
package com.selvavel.rest.representation.inventory;

import com.selvavel.rest.representation.BaseResourceRepresentation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.svenson.JSONTypeHint;

/**
 * The child devices or device parents of a managed object: {"references": [...]}.
 */
public class ManagedObjectReferenceCollectionRepresentation extends BaseResourceRepresentation
        implements Iterable<ManagedObjectReferenceRepresentation> {

    private List<ManagedObjectReferenceRepresentation> references = new ArrayList<>();

    @JSONTypeHint(ManagedObjectReferenceRepresentation.class)
    public List<ManagedObjectReferenceRepresentation> getReferences() {
        return references;
    }

    @JSONTypeHint(ManagedObjectReferenceRepresentation.class)
    public void setReferences(List<ManagedObjectReferenceRepresentation> references) {
        this.references = references;
    }

    @Override
    public Iterator<ManagedObjectReferenceRepresentation> iterator() {
        return references.iterator();
    }
}
