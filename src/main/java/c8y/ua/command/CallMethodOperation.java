/*
 * Wraps a method-call request as an operation, built either empty and filled by setter or directly
 * from a request.
 */
package c8y.ua.command;

import c8y.ua.data.MethodRequest;

import java.beans.ConstructorProperties;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@NoArgsConstructor
@Getter
@Setter
public class CallMethodOperation extends BaseOperation {

    private MethodRequest request;

    /**
     * Names the constructor argument so bean-aware tools can map it to the request property.
     */
    @ConstructorProperties("request")
    public CallMethodOperation(MethodRequest request) {
        this.request = request;
    }
}
