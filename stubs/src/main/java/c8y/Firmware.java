// Stand-in: replacement of the platform client SDK, written from the gateway's calls.
package c8y;

import java.io.Serializable;

/**
 * The c8y_Firmware fragment: name, version and download url of a device's firmware.
 */
public class Firmware implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String version;
    private String url;

    public Firmware() {
    }

    public Firmware(String name, String version, String url) {
        this.name = name;
        this.version = version;
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
