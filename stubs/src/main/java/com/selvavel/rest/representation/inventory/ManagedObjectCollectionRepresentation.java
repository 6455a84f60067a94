// Stand-in: replacement of the platform client SDK, written from the gateway's calls.
package com.selvavel.rest.representation.inventory;

import com.selvavel.rest.representation.BaseCollectionRepresentation;

import java.util.ArrayList;
import java.util.List;

import org.svenson.JSONTypeHint;

/**
 * A page of managed objects: {"managedObjects": [...]}.
 */
public class ManagedObjectCollectionRepresentation extends BaseCollectionRepresentation<ManagedObjectRepresentation> {

    private List<ManagedObjectRepresentation> managedObjects = new ArrayList<>();

    @JSONTypeHint(ManagedObjectRepresentation.class)
    public List<ManagedObjectRepresentation> getManagedObjects() {
        return managedObjects;
    }

    @JSONTypeHint(ManagedObjectRepresentation.class)
    public void setManagedObjects(List<ManagedObjectRepresentation> managedObjects) {
        this.managedObjects = managedObjects;
    }

    @Override
    protected List<ManagedObjectRepresentation> elements() {
        return managedObjects;
    }
}
