// Stand-in: replacement of the platform client SDK, written from the gateway's calls.
package com.selvavel.rest.representation.inventory;

import com.selvavel.rest.representation.BaseResourceRepresentation;

import org.svenson.JSONProperty;

/**
 * A reference from one managed object to another: {"managedObject": {"id": ...}}.
 */
public class ManagedObjectReferenceRepresentation extends BaseResourceRepresentation {

    private ManagedObjectRepresentation managedObject;

    @JSONProperty(ignoreIfNull = true)
    public ManagedObjectRepresentation getManagedObject() {
        return managedObject;
    }

    public void setManagedObject(ManagedObjectRepresentation managedObject) {
        this.managedObject = managedObject;
    }
}
