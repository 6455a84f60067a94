/*
 * Immutable serializable search hit naming a node by id, display name and class, with every
 * absolute path and ancestor id chain leading to it.
 */
package c8y.ua.data;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

import lombok.Value;

@Value
public class SearchResultData implements Serializable {
    private final String nodeId;
    private final String displayName;
    private final String nodeClassName;
    /**
     * Each inner list is one path, so the set drops duplicate paths.
     */
    private final Set<List<String>> absolutePaths;
    private final Set<List<String>> ancestorNodeIds;

    /**
     * Every final field must be assigned, so this private constructor sets all of them to null.
     */
    private SearchResultData() {
        nodeId = null;
        displayName = null;
        nodeClassName = null;
        absolutePaths = null;
        ancestorNodeIds = null;
    }

    /**
     * The sets are stored as passed, not copied.
     */
    public SearchResultData(final String nodeId, final String displayName, final String nodeClassName,
            final Set<List<String>> absolutePaths, final Set<List<String>> ancestorNodeIds) {
        this.nodeId = nodeId;
        this.displayName = displayName;
        this.nodeClassName = nodeClassName;
        this.absolutePaths = absolutePaths;
        this.ancestorNodeIds = ancestorNodeIds;
    }
}
