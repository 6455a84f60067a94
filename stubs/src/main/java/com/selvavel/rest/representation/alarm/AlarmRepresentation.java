// Stand-in: replacement of the platform client SDK, written from the gateway's calls.
package com.selvavel.rest.representation.alarm;

import com.selvavel.rest.representation.SourcedRepresentation;

import org.joda.time.DateTime;
import org.svenson.JSONProperty;

/**
 * An alarm of a source device: type, text, severity (CRITICAL, MAJOR, MINOR, WARNING), status
 * (ACTIVE, ACKNOWLEDGED, CLEARED) and time, plus fragments.
 */
public class AlarmRepresentation extends SourcedRepresentation {

    private String text;
    private String severity;
    private String status;
    private DateTime creationDateTime;

    @JSONProperty(ignoreIfNull = true)
    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    @JSONProperty(ignoreIfNull = true)
    public String getSeverity() {
        return severity;
    }

    public void setSeverity(String severity) {
        this.severity = severity;
    }

    @JSONProperty(ignoreIfNull = true)
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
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
