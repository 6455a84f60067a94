// Stand-in: replacement of the platform client SDK, written from the gateway's calls.
package c8y;

import java.io.Serializable;

/**
 * The c8y_RequiredAvailability fragment: the interval, in minutes, within which a device is
 * expected to send data.
 */
public class RequiredAvailability implements Serializable {

    private static final long serialVersionUID = 1L;

    private int responseInterval;

    public RequiredAvailability() {
    }

    public RequiredAvailability(int responseInterval) {
        this.responseInterval = responseInterval;
    }

    public int getResponseInterval() {
        return responseInterval;
    }

    public void setResponseInterval(int responseInterval) {
        this.responseInterval = responseInterval;
    }

    @Override
    public String toString() {
        return "RequiredAvailability{responseInterval=" + responseInterval + "}";
    }
}
