// Stand-in: replacement of the platform client SDK, written from the gateway's calls.
package com.selvavel.sdk.client.buffering;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

/**
 * The pending result of an asynchronous create.
 */
public class Future {

    private final CompletableFuture<?> delegate;

    public Future(CompletableFuture<?> delegate) {
        this.delegate = delegate;
    }

    /**
     * Waits for the request and returns the created object.
     */
    public Object get() throws InterruptedException, ExecutionException {
        return delegate.get();
    }
}
