package c8y.ua.data;

import java.util.List;

import javax.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.svenson.AbstractDynamicProperties;

/**
 * Extending AbstractDynamicProperties keeps unknown JSON properties alongside browsePath instead
 * of dropping them.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public abstract class BrowsePathProperty extends AbstractDynamicProperties {

    /**
     * List of strings, representing an OPC UA node on the server.
     */
    @NotNull(message = "Browse path must not be empty")
    protected List<String> browsePath;

}
