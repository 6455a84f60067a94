package c8y.ua.data;

import com.galbevo.ua.stack.builtintypes.StatusCode;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * Outcome of a method call: the call's status and the output arguments, each a copy of its
 * definition with the value set.
 */
@Data
public class MethodResponse {

    private StatusCode statusCode;
    private List<MethodArgument> result = new ArrayList<>();

    public void addResult(MethodArgument argument) {
        result.add(argument);
    }
}
