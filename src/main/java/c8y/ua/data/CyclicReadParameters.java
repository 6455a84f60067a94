/*
 * Cyclic read settings whose rate defaults to the 50 minimum and whose max age defaults to zero.
 */
package c8y.ua.data;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.svenson.AbstractDynamicProperties;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class CyclicReadParameters extends AbstractDynamicProperties {
  public static final long MIN_CYCLIC_READ_RATE = 50L;
  private Long rate = MIN_CYCLIC_READ_RATE;
  private double maxAge = 0.0d;

  @JsonIgnore
  public boolean isValid() {
    // Example: rate null or 49 gives false and 50 gives true, and maxAge is never checked.
    return !Objects.isNull(this.rate) && this.rate >= MIN_CYCLIC_READ_RATE;
  }
}
