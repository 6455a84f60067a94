package com.selvavel.opcua.client.gateway.defaultexception;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class DefaultUncaughtExceptionHandler {

    private static final Logger log = LoggerFactory.getLogger(DefaultUncaughtExceptionHandler.class);

    public DefaultUncaughtExceptionHandler() {
        // Runs from the constructor, so this JVM-wide default handler replaces any earlier one as
        // soon as Spring creates the bean.
        configureOutOfMemoryHandler();
    }

    private static void configureOutOfMemoryHandler() {
        log.info("Configuring Default Exception Handler");
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {

                if (e instanceof OutOfMemoryError) {
                        log.error("OUT OF MEMORY DETECTED! Details: ", e);
                        log.error("FATAL ERROR, Shutting down gateway");
                        // Only an OutOfMemoryError ends the process, with exit status 1; other
                        // throwables are logged and only the failing thread ends. halt, not exit:
                        // exit would run the shutdown hooks, and closing the data store there
                        // removes the crash key that the next start reports.
                        Runtime.getRuntime().halt(1);


                } else {
                    log.error("Uncaught exception occured: {}", e);
                }

            }
        });

    }

}
