/*
 * Bean Validation check for strings annotated with ValidNodeId: null or empty strings pass, as do
 * strings that NodeIds.isValidNodeId accepts.
 */
package com.selvavel.opcua.common.validation;

import com.selvavel.opcua.client.NodeIds;
import com.galbevo.ua.stack.builtintypes.ExpandedNodeId;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import org.apache.commons.lang.StringUtils;

public class NodeIdValidator implements ConstraintValidator<ValidNodeId, String> {

    @Override
    public void initialize(ValidNodeId constraintAnnotation) {
        ConstraintValidator.super.initialize(constraintAnnotation);
    }

    @Override
    public boolean isValid(String nodeId, ConstraintValidatorContext constraintValidatorContext) {
        // Parsing as an expanded node id is the fallback for strings the plain check rejects;
        // IllegalArgumentException or ClassCastException means invalid, while other exceptions
        // propagate.
        if (StringUtils.isNotEmpty(nodeId) && !NodeIds.isValidNodeId(nodeId)) {
            try {
                ExpandedNodeId.parseExpandedNodeId(nodeId);
            } catch (
                    IllegalArgumentException | ClassCastException e
            ) {
                return false;
            }
        }

        return true;
    }
}
