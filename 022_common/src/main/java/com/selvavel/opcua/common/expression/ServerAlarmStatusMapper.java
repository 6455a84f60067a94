/*
 * Maps a context object to an alarm status string using configured boolean expressions. The
 * constructor turns each non-default mapping into an expression paired with a status, and orders
 * the pairs by status rank, so ACTIVE rules come before ACKNOWLEDGED and CLEARED. map then
 * evaluates them in that order and the first match wins. The "default" entry is kept apart as the
 * fallback.
 */
package com.selvavel.opcua.common.expression;

import java.util.AbstractMap;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.expression.spel.SpelEvaluationException;

@EqualsAndHashCode
public class ServerAlarmStatusMapper {
    private static final Logger log = LoggerFactory.getLogger(ServerAlarmStatusMapper.class);

    private static final String DEFAULT_ALARM_STATUS_KEY = "default";

    /**
     * Insertion-ordered by status rank, which is the order map tests expressions in.
     */
    private Map<BooleanExpression, Status> expressionMap;
    private String defaultStatus;

    public ServerAlarmStatusMapper(@NonNull Map<String, String> alarmStatusMappings) {
        // A status value that is not ACTIVE, ACKNOWLEDGED or CLEARED in any case fails
        // Status.valueOf with IllegalArgumentException. When two keys collide, the merge function
        // keeps the first one, which is the lower rank.
        this.expressionMap = alarmStatusMappings.entrySet().stream()
                .filter(entry -> !DEFAULT_ALARM_STATUS_KEY.equalsIgnoreCase(entry.getKey()))
                .map(entry -> new AbstractMap.SimpleImmutableEntry<>(entry.getKey(), Status.valueOf(entry.getValue().toUpperCase())))
                .sorted(Comparator.comparingInt(entry -> entry.getValue().getRank()))
                .collect(Collectors.toMap(
                        entry -> new BooleanExpression(entry.getKey()),
                        entry -> entry.getValue(),
                        (v1, v2) -> v1,
                        LinkedHashMap::new
                ));
        // This is stored as written, not upper-cased. It is null when no "default" key is present.
        this.defaultStatus = alarmStatusMappings.get(DEFAULT_ALARM_STATUS_KEY);
    }

    /**
     * Example: with {"x > 5": "cleared", "x > 1": "active", "default": "ACKNOWLEDGED"} and x = 7,
     * "x > 1" is tested first because ACTIVE has rank 0, so the result is "ACTIVE". With no match
     * and no default, the result is empty.
     */
    public Optional<String> map(Object context) {
        try {
            return Optional.ofNullable(expressionMap.entrySet().stream()
                    .filter(entry -> entry.getKey().evaluate(context))
                    .findFirst()
                    .map(entry -> entry.getValue().toString())
                    .orElse(defaultStatus));
        } catch (SpelEvaluationException e) {
            // Any evaluation error abandons the whole mapping, including the default, rather than
            // skipping the failing rule.
            log.warn("Unable to evaluate server alarm status using mappings: {} and context: {}", expressionMap, context);
            return Optional.empty();
        }
    }

    @AllArgsConstructor
    private enum Status {
        ACTIVE(0),
        ACKNOWLEDGED(1),
        CLEARED(2);
        @Getter
        private final int rank;
    }
}
