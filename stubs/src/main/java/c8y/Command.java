// Stand-in: replacement of the platform client SDK, written from the gateway's calls.
package c8y;

import org.svenson.AbstractDynamicProperties;
import org.svenson.JSONProperty;

/**
 * The c8y_Command fragment of an operation: the command text and the result written back by the
 * device; other properties (such as matchedNodes) are kept as dynamic properties.
 */
public class Command extends AbstractDynamicProperties {

    private String text;
    private String result;

    public Command() {
    }

    public Command(String text) {
        this.text = text;
    }

    @JSONProperty(ignoreIfNull = true)
    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    @JSONProperty(ignoreIfNull = true)
    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    @Override
    public String toString() {
        return "Command{text=" + text + ", result=" + result + "}";
    }
}
