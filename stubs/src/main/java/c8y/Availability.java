// Stand-in: replacement of the platform client SDK, written from the gateway's calls.
package c8y;

import java.io.Serializable;

/**
 * The c8y_Availability fragment the platform keeps on a device: when it last sent data and whether
 * it is counted as AVAILABLE or UNAVAILABLE. The time is kept as the ISO-8601 text it came as.
 */
public class Availability implements Serializable {

    private static final long serialVersionUID = 1L;

    private String lastMessage;
    private String status;

    public String getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(String lastMessage) {
        this.lastMessage = lastMessage;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    @Override
    public String toString() {
        return "Availability{status=" + status + ", lastMessage=" + lastMessage + "}";
    }
}
