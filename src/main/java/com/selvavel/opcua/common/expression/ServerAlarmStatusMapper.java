/*
 * Maps a context object to an alarm status name by evaluating configured boolean expressions. The
 * constructor turns a string-to-string mapping into expressions ordered by status rank and sets
 * aside the entry keyed "default". map then returns the status of the first expression that holds,
 * or that default.
 */
package com.selvavel.opcua.common.expression;

import java.util.AbstractMap;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.EqualsAndHashCode;
import lombok.NonNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.expression.spel.SpelEvaluationException;

@EqualsAndHashCode
public class ServerAlarmStatusMapper {

    private static final Logger log = LoggerFactory.getLogger(ServerAlarmStatusMapper.class);

    private static final String DEFAULT_ALARM_STATUS_KEY = "default";

    private Map<BooleanExpression, Status> expressionMap;
    private String defaultStatus;

    public ServerAlarmStatusMapper(@NonNull Map<String, String> alarmStatusMappings) {
        // Each value must name a Status in any letter case, else valueOf throws
        // IllegalArgumentException. Sorting by rank makes ACTIVE expressions evaluate before
        // ACKNOWLEDGED and CLEARED ones, the LinkedHashMap keeps that order, and on a key
        // collision the first entry is kept.
        expressionMap = alarmStatusMappings.entrySet().stream()
                .filter(filtered -> !DEFAULT_ALARM_STATUS_KEY.equalsIgnoreCase(filtered.getKey()))
                .map(filtered -> new AbstractMap.SimpleImmutableEntry<>(filtered.getKey(), Status.valueOf(filtered.getValue().toUpperCase())))
                .sorted(Comparator.comparingInt(map -> map.getValue().getRank()))
                .collect(Collectors.toMap(entry -> new BooleanExpression(entry.getKey()), entry -> entry.getValue(), (v1, v2) -> v1, LinkedHashMap::new));
        // Read by the key "default" in any letter case; null when absent.
        defaultStatus = alarmStatusMappings.entrySet().stream()
                .filter(entry -> DEFAULT_ALARM_STATUS_KEY.equalsIgnoreCase(entry.getKey()))
                .map(Map.Entry::getValue)
                .findFirst()
                .orElse(null);
    }

    public Optional<String> map(Object context) {
        try {
            // For example, with {"a":"cleared","b":"active","default":"x"} and both expressions
            // true, the result is ACTIVE; with neither true it is "x", returned as given. With no
            // default the result is empty.
            return Optional.ofNullable(expressionMap.entrySet()
                    .stream()
                    .filter(entry -> entry.getKey().evaluate(context))
                    .findFirst()
                    .map(result -> result.getValue().toString())
                    .orElse(defaultStatus));
        }  catch (SpelEvaluationException e) {
            // An evaluation error yields empty rather than the default.
            log.warn("Unable to evaluate server alarm status using mappings: {} and context: {}", expressionMap, context);
            return Optional.empty();
        }
    }

    private enum Status {

        // Lower rank means higher importance (ACTIVE is checked before ACKNOWLEDGED and so on)
        ACTIVE(0), ACKNOWLEDGED(1), CLEARED(2);

        private final int rank;

        Status(int rank) {
            this.rank = rank;
        }

        public int getRank() {
            return rank;
        }
    }

}
