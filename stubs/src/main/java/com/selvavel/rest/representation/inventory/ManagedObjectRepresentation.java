// Stand-in: replacement of the platform client SDK, written from the gateway's calls.
package com.selvavel.rest.representation.inventory;

import com.selvavel.model.idtype.GId;
import com.selvavel.rest.representation.AbstractExtensibleRepresentation;

import org.joda.time.DateTime;
import org.svenson.JSONProperty;

/**
 * A managed object of the inventory: its standard fields, its child and parent references, and its
 * fragments.
 */
public class ManagedObjectRepresentation extends AbstractExtensibleRepresentation {

    private GId id;
    private String name;
    private String type;
    private String owner;
    private DateTime creationDateTime;
    private DateTime lastUpdatedDateTime;
    /**
     * Only child devices and device parents are typed here. The platform SDK's managed object also
     * has typed child assets, child additions, asset parents and addition parents. Those keys fall
     * through to the fragment map in this stub and are held there as plain parsed values.
     */
    private ManagedObjectReferenceCollectionRepresentation childDevices;
    private ManagedObjectReferenceCollectionRepresentation deviceParents;

    @JSONProperty(ignoreIfNull = true)
    public GId getId() {
        return id;
    }

    public void setId(GId id) {
        this.id = id;
    }

    @JSONProperty(ignoreIfNull = true)
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @JSONProperty(ignoreIfNull = true)
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @JSONProperty(ignoreIfNull = true)
    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    @JSONProperty(value = "creationTime", ignoreIfNull = true)
    public DateTime getCreationDateTime() {
        return creationDateTime;
    }

    @JSONProperty(value = "creationTime", ignoreIfNull = true)
    public void setCreationDateTime(DateTime creationDateTime) {
        this.creationDateTime = creationDateTime;
    }

    @JSONProperty(value = "lastUpdated", ignoreIfNull = true)
    public DateTime getLastUpdatedDateTime() {
        return lastUpdatedDateTime;
    }

    @JSONProperty(value = "lastUpdated", ignoreIfNull = true)
    public void setLastUpdatedDateTime(DateTime lastUpdatedDateTime) {
        this.lastUpdatedDateTime = lastUpdatedDateTime;
    }

    @JSONProperty(ignoreIfNull = true)
    public ManagedObjectReferenceCollectionRepresentation getChildDevices() {
        return childDevices;
    }

    public void setChildDevices(ManagedObjectReferenceCollectionRepresentation childDevices) {
        this.childDevices = childDevices;
    }

    @JSONProperty(ignoreIfNull = true)
    public ManagedObjectReferenceCollectionRepresentation getDeviceParents() {
        return deviceParents;
    }

    public void setDeviceParents(ManagedObjectReferenceCollectionRepresentation deviceParents) {
        this.deviceParents = deviceParents;
    }
}
