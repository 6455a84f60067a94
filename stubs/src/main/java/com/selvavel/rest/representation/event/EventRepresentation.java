// Stand-in: replacement of the platform client SDK, written from the gateway's calls.
package com.selvavel.rest.representation.event;

import com.selvavel.rest.representation.SourcedRepresentation;

import org.joda.time.DateTime;
import org.svenson.JSONProperty;

/**
 * An event of a source device: type, text and time, plus fragments.
 */
public class EventRepresentation extends SourcedRepresentation {

    private String text;
    private DateTime creationDateTime;

    @JSONProperty(ignoreIfNull = true)
    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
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
