/*
 * Parses a microservice API version string such as "v2" or "2" into a positive integer and
 * compares versions by that integer. Input that is null, malformed or too large to parse becomes
 * version 1; the last two cases are logged as a warning or an error. A value of 1 or lower counts
 * as both deprecated and privileged.
 */
package com.selvavel.model.application.microservice;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MicroserviceApiVersion {

    private static final Logger log = LoggerFactory.getLogger(MicroserviceApiVersion.class);

    public static final String MINIMUM_API_VERSION_KEY = "microservice.minimum.api-version";
    public static final String MINIMUM_API_VERSION_DEFAULT_VALUE = "v1";

    /**
     * An optional lowercase v, then a positive integer without leading zeros: "v12" and "12"
     * match, while "v0", "v01" and "V2" do not.
     */
    private static final String API_VERSION_FORMAT = "^v?([1-9]\\d*)$";
    private static final Pattern API_VERSION_PATTERN = Pattern.compile(API_VERSION_FORMAT);

    /**
     * Both this and V1 hold 1, so isDeprecated and isPrivileged give the same answer.
     */
    private static final MicroserviceApiVersion LAST_DEPRECATED_VERSION = new MicroserviceApiVersion(1);
    private static final MicroserviceApiVersion V1 = new MicroserviceApiVersion(1);

    private static final int API_VERSION_FALLBACK = 1;

    private final int value;

    MicroserviceApiVersion(int value) {
        this.value = value;
    }

    public static MicroserviceApiVersion from(String apiVersion) {
        int normalizedApiVersion = getNormalizedApiVersion(apiVersion);
        return new MicroserviceApiVersion(normalizedApiVersion);
    }

    public boolean atLeast(MicroserviceApiVersion apiVersion) {
        return this.getValue() >= apiVersion.getValue();
    }

    public boolean isDeprecated() {
        // The check runs from the constant's side, so it is true when this value is at most 1.
        return MicroserviceApiVersion.LAST_DEPRECATED_VERSION.atLeast(this);
    }

    public boolean isPrivileged() {
        return MicroserviceApiVersion.V1.atLeast(this);
    }

    private static int getNormalizedApiVersion(String apiVersion) {
        // Null falls back without any log entry.
        if (apiVersion == null) {
            return API_VERSION_FALLBACK;
        }

        Matcher matcher = API_VERSION_PATTERN.matcher(apiVersion);
        if (matcher.matches()) {
            String matchedApiVersion = matcher.group(1);
            try {
                // The pattern allows digits only, so the only failure is overflow, e.g.
                // "v3000000000" exceeds Integer.MAX_VALUE and falls back to 1.
                return Integer.parseInt(matchedApiVersion);
            } catch (NumberFormatException e) {
                log.error(
                        "Microservice apiVersion (input: {} -> matched: {}) could not be parsed. Falling back to apiVersion {}.",
                        apiVersion,
                        matchedApiVersion,
                        API_VERSION_FALLBACK
                );
                return API_VERSION_FALLBACK;
            }
        } else {
            log.warn(
                    "Microservice apiVersion (input: {}) could not be matched. Falling back to apiVersion {}.",
                    apiVersion,
                    API_VERSION_FALLBACK
            );
            return API_VERSION_FALLBACK;
        }
    }

    public int getValue() {
        return this.value;
    }

}
