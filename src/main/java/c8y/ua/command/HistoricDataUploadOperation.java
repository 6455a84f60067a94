/*
 * Historic read operation that also carries a chunk size and a compress flag.
 */
package c8y.ua.command;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = false)
public class HistoricDataUploadOperation extends BaseHistoricReadOperation {
    private Integer chunkSize;
    private Boolean compress;
}
