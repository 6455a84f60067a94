/*
 * Abstract base for dynamic-property objects that carry a browse path as a list of strings, which
 * Bean Validation requires to be non-null.
 */
package c8y.ua.data;

import jakarta.validation.constraints.NotNull;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.svenson.AbstractDynamicProperties;

@Data
@NoArgsConstructor
@AllArgsConstructor
public abstract class BrowsePathProperty extends AbstractDynamicProperties {
    @NotNull(message = "Browse path must not be empty")
    protected List<String> browsePath;
}
