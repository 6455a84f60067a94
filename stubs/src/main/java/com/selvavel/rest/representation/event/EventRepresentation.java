// Stand-in: replacement of the platform client SDK, written from the gateway's calls.
package com.selvavel.rest.representation.event;

import com.selvavel.model.idtype.GId;
import com.selvavel.rest.representation.AbstractExtensibleRepresentation;
import com.selvavel.rest.representation.inventory.ManagedObjectRepresentation;

import org.joda.time.DateTime;
import org.svenson.JSONProperty;

/**
 * An event of a source device: type, text and time, plus fragments.
 */
public class EventRepresentation extends AbstractExtensibleRepresentation {

    private GId id;
    private ManagedObjectRepresentation source;
    private String type;
    private String text;
    private DateTime dateTime;
    private DateTime creationDateTime;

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

    @JSONProperty(ignoreIfNull = true)
    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    @JSONProperty(value = "time", ignoreIfNull = true)
    public DateTime getDateTime() {
        return dateTime;
    }

    @JSONProperty(value = "time", ignoreIfNull = true)
    public void setDateTime(DateTime dateTime) {
        this.dateTime = dateTime;
    }

    @JSONProperty(value = "creationTime", ignoreIfNull = true)
    public DateTime getCreationDateTime() {
        return creationDateTime;
    }

    @JSONProperty(value = "creationTime", ignoreIfNull = true)
    public void setCreationDateTime(DateTime creationDateTime) {
        this.creationDateTime = creationDateTime;
    }
}
