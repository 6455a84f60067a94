package com.selvavel.opcua.common.expression;

import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.springframework.context.expression.MapAccessor;
import org.springframework.expression.Expression;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.DataBindingPropertyAccessor;
import org.springframework.expression.spel.support.SimpleEvaluationContext;

/**
 * A SpEL condition, parsed once, that is evaluated against a context object. Entries of a map
 * context can be named directly, e.g. "Severity > 500 and Retain == true", and the properties of
 * their values read, e.g. "AckedState.text == 'Acknowledged'". Two expressions are equal when
 * their text is.
 */
@EqualsAndHashCode(of = "expressionString")
@ToString(of = "expressionString")
public class BooleanExpression {

    private static final SpelExpressionParser PARSER = new SpelExpressionParser();

    private final String expressionString;
    private final Expression expression;

    /**
     * Throws a ParseException when the text is not a valid expression.
     */
    public BooleanExpression(String expressionString) {
        this.expressionString = expressionString;
        this.expression = PARSER.parseExpression(expressionString);
    }

    /**
     * Only reading is allowed (no type references, constructors or assignments). A null result
     * counts as false; an unknown name or a non-boolean result throws SpelEvaluationException.
     */
    public boolean evaluate(Object context) {
        SimpleEvaluationContext evaluationContext = SimpleEvaluationContext
                .forPropertyAccessors(new MapAccessor(), DataBindingPropertyAccessor.forReadOnlyAccess())
                .build();
        return Boolean.TRUE.equals(expression.getValue(evaluationContext, context, Boolean.class));
    }
}
