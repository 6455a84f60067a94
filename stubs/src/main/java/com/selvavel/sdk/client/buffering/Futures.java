// Stand-in: replacement of the platform client SDK, written from the gateway's calls.
package com.selvavel.sdk.client.buffering;

import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the asynchronous creates on the common pool; a failure is logged, as the callers do not
 * wait for the result.
 */
public final class Futures {

    private static final Logger log = LoggerFactory.getLogger(Futures.class);

    private Futures() {
    }

    public static Future run(String what, Supplier<?> request) {
        CompletableFuture<?> future = CompletableFuture.supplyAsync(request);
        future.whenComplete((result, failure) -> {
            if (failure != null) {
                log.warn("Asynchronous {} failed: {}", what, failure.getMessage());
            }
        });
        return new Future(future);
    }
}
