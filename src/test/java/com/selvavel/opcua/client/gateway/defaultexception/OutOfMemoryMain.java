package com.selvavel.opcua.client.gateway.defaultexception;

/**
 * Run in a separate JVM by DefaultUncaughtExceptionHandlerTest: installs the handler and a
 * shutdown hook, then lets a thread end with an out-of-memory error.
 */
public class OutOfMemoryMain {

    public static void main(String[] args) throws Exception {
        new DefaultUncaughtExceptionHandler();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> System.out.println("shutdown hook ran")));
        Thread thread = new Thread(() -> {
            throw new OutOfMemoryError("test");
        });
        thread.start();
        thread.join();
        Thread.sleep(10_000);
    }
}
