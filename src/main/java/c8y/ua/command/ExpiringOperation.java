package c8y.ua.command;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an operation type that honours an expiration time. OperationHandler fails an expired
 * operation of such a type before running it, and rejects an expiration time on any other type.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ExpiringOperation {
}
