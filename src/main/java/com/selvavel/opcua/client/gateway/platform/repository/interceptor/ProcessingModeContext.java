/*
 * Holds a processing mode per thread so that code further down the call, such as the HTTP
 * interceptor, can read it without it being passed along. The two instance methods set the mode
 * around one unit of work and clear it afterwards, even when the work throws.
 */
package com.selvavel.opcua.client.gateway.platform.repository.interceptor;

import com.selvavel.sdk.client.ProcessingMode;

import java.util.Optional;
import java.util.concurrent.Callable;

import org.springframework.stereotype.Component;

@Component
public class ProcessingModeContext {

  public void executeInPMContext(ProcessingMode processingMode, Runnable runnable) {
    PMContext.setPM(processingMode);
    try {
      runnable.run();
    } finally {
      PMContext.remove();
    }
  }

  public <T> T callInPMContext(ProcessingMode processingMode, Callable<T> callable)
      throws Exception {
    PMContext.setPM(processingMode);
    try {
      return callable.call();
    } finally {
      PMContext.remove();
    }
  }

  public static boolean isInPMContext() {
    return PMContext.getPM().isPresent();
  }

  public static final class PMContext {

    /**
     * Inheritable, so threads created while a mode is set start with a copy of it; pooled threads
     * keep whatever they inherited at creation, which is why pooled tasks set the mode themselves.
     */
    private static ThreadLocal<ProcessingMode> pmThreadLocal = new InheritableThreadLocal<>();

    public static void setPM(ProcessingMode pm) {
      pmThreadLocal.set(pm);
    }

    public static Optional<ProcessingMode> getPM() {
      return Optional.ofNullable(pmThreadLocal.get());
    }

    public static void remove() {
      pmThreadLocal.remove();
    }

  }

}
