// Stand-in: replacement of the platform client SDK, written from the gateway's calls.
package com.selvavel.rest.representation;

import com.selvavel.model.idtype.GId;
import com.selvavel.rest.representation.inventory.ManagedObjectRepresentation;

import org.joda.time.DateTime;
import org.svenson.JSONProperty;

/**
 * What measurements, events and alarms share: id, source device, type and time.
 */
public abstract class SourcedRepresentation extends AbstractExtensibleRepresentation {

    private GId id;
    private ManagedObjectRepresentation source;
    private String type;
    private DateTime dateTime;

    @JSONProperty(ignoreIfNull = true)
    public GId getId() {
        return id;
    }

    public void setId(GId id) {
        this.id = id;
    }

    @JSONProperty(ignoreIfNull = true)
    public ManagedObjectRepresentation getSource() {
        return source;
    }

    public void setSource(ManagedObjectRepresentation source) {
        this.source = source;
    }

    @JSONProperty(ignoreIfNull = true)
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @JSONProperty(value = "time", ignoreIfNull = true)
    public DateTime getDateTime() {
        return dateTime;
    }

    @JSONProperty(value = "time", ignoreIfNull = true)
    public void setDateTime(DateTime dateTime) {
        this.dateTime = dateTime;
    }
}
