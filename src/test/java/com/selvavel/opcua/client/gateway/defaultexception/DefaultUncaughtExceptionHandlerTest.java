package com.selvavel.opcua.client.gateway.defaultexception;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * An out-of-memory error ends the process with status 1 without running the shutdown hooks,
 * so the data store is not closed and keeps the crash key for the next start.
 */
class DefaultUncaughtExceptionHandlerTest {

    @Test
    void outOfMemoryEndsProcessWithoutShutdownHooks() throws Exception {
        Process process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), OutOfMemoryMain.class.getName())
                .redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);

        assertTrue(process.waitFor(30, TimeUnit.SECONDS));
        assertEquals(1, process.exitValue(), output);
        assertTrue(output.contains("OUT OF MEMORY DETECTED"), output);
        assertFalse(output.contains("shutdown hook ran"), output);
    }
}
