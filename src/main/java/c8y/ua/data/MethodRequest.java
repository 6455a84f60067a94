/*
 * Describes a call of a method node on an object node, with ordered arguments and whether the
 * response should be parsed.
 */
package c8y.ua.data;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.svenson.JSONTypeHint;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class MethodRequest {

    private String nodeId;
    private String objectNodeId;
    /**
     * The builder does not use this initializer, so builder-made instances start with a null list.
     */
    private List<MethodArgument> arguments = new LinkedList<>();
    private boolean parseResponse = true;

    /**
     * The list is created here when null, so adding works whatever constructor or builder made the
     * request.
     */
    public void addArgument(final MethodArgument argument) {
        if (arguments == null) {
            arguments = new LinkedList<>();
        }
        arguments.add(argument);
    }

    /**
     * The hint tells svenson which element type to build when reading the list from JSON.
     */
    @JSONTypeHint(MethodArgument.class)
    public List<MethodArgument> getArguments() {
        return arguments;
    }

    /**
     * The varargs array is wrapped by Arrays.asList, a fixed-size list backed by it.
     */
    public static MethodRequest rawResponse(final String objectNodeId, final String methodNodeId, final MethodArgument... arguments) {
        return MethodRequest.builder().arguments(Arrays.asList(arguments)).objectNodeId(objectNodeId).nodeId(methodNodeId).parseResponse(false).build();
    }
}
