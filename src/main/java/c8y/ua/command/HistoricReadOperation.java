/*
 * Historic read operation with a mappings flag that defaults to true and a tag type that defaults
 * to "TAG". Its helper methods are left out of JSON.
 */
package c8y.ua.command;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.svenson.JSONProperty;

@Data
@EqualsAndHashCode(callSuper = false)
public class HistoricReadOperation extends BaseHistoricReadOperation {

    private static final Logger log = LoggerFactory.getLogger(HistoricReadOperation.class);

    private static final String TAGGING = "TAG";
    private static final String NO_TAGGING = "NO_TAG";

    private boolean processMappings = true;
    private String tagType = TAGGING;

    @JSONProperty(ignore = true)
    public boolean isProcessMappings() {
        return processMappings;
    }

    @JSONProperty(ignore = true)
    public boolean useTagging() {
        // Any value other than "TAG" in any case, null included, returns false. "NO_TAG" and
        // invalid values therefore look alike here, and isValidTaggingType tells them apart.
        return TAGGING.equalsIgnoreCase(tagType);
    }

    @JSONProperty(ignore = true)
    public boolean isValidTaggingType() {
        // Matching ignores case, so "tag" and "No_Tag" pass, while "none" or null return false.
        if (TAGGING.equalsIgnoreCase(tagType)) {
            return true;
        }
        if (NO_TAGGING.equalsIgnoreCase(tagType)) {
            return true;
        }
        return false;
    }
}
