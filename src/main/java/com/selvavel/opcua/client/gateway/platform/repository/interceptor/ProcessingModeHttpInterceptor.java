/*
 * Adds the processing-mode header, carrying the enum constant's name, to each request built while
 * the current thread has a mode set; otherwise the builder is returned unchanged.
 */
package com.selvavel.opcua.client.gateway.platform.repository.interceptor;

import com.selvavel.sdk.client.ProcessingMode;
import com.selvavel.sdk.client.interceptor.HttpClientInterceptor;

import java.util.Optional;

import jakarta.ws.rs.client.Invocation;

public final class ProcessingModeHttpInterceptor implements HttpClientInterceptor {

  public static final String X_SELVAVEL_PROCESSING_MODE = "X-Selvavel-Processing-Mode";

  @Override
  public Invocation.Builder apply(Invocation.Builder builder) {
    Optional<ProcessingMode> pm = ProcessingModeContext.PMContext.getPM();
    pm.ifPresent(pmObj -> builder.header(X_SELVAVEL_PROCESSING_MODE, pmObj.name()));
    return builder;
  }

}
