/*
 * Declares a Bean Validation constraint checked at runtime by NodeIdValidator on fields, method
 * return values and parameters.
 */
package com.selvavel.opcua.common.validation;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The annotated string must be empty or a node id that NodeIdValidator accepts.
 */
@Documented
@Constraint(validatedBy = NodeIdValidator.class)
@Target({ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
public @interface ValidNodeId {

    // Used when validation fails; groups and payload are the members Jakarta constraint
    // annotations are required to declare.
    String message() default "Invalid node id";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
