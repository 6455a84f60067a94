// Stand-in: replacement of the platform client SDK, written from the gateway's calls.
package com.selvavel.rest.representation.identity;

import com.selvavel.rest.representation.BaseResourceRepresentation;
import com.selvavel.rest.representation.inventory.ManagedObjectRepresentation;

import org.svenson.JSONProperty;

/**
 * An external id of a managed object: {"type", "externalId", "managedObject": {"id"}}.
 */
public class ExternalIDRepresentation extends BaseResourceRepresentation {

    private String externalId;
    private String type;
    private ManagedObjectRepresentation managedObject;

    @JSONProperty(ignoreIfNull = true)
    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    @JSONProperty(ignoreIfNull = true)
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @JSONProperty(ignoreIfNull = true)
    public ManagedObjectRepresentation getManagedObject() {
        return managedObject;
    }

    public void setManagedObject(ManagedObjectRepresentation managedObject) {
        this.managedObject = managedObject;
    }

    @Override
    public String toString() {
        return "ExternalIDRepresentation{type=" + type + ", externalId=" + externalId + ", managedObject="
                + (managedObject == null ? null : managedObject.getId()) + "}";
    }
}
