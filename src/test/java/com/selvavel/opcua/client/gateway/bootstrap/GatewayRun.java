package com.selvavel.opcua.client.gateway.bootstrap;

import com.selvavel.opcua.client.gateway.GatewayApplication;
import com.selvavel.opcua.client.gateway.bootstrap.model.BootstrapReadyEvent;
import com.selvavel.rest.representation.inventory.ManagedObjectRepresentation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.PayloadApplicationEvent;

/**
 * One run of the gateway in this JVM with its own settings (a mode, its own db dir), as
 * GatewayApplication starts it; closing it stops the gateway as a shutdown would.
 */
class GatewayRun implements AutoCloseable {

    final ConfigurableApplicationContext context;
    private final CompletableFuture<ManagedObjectRepresentation> ready = new CompletableFuture<>();
    private final AtomicInteger readyEvents = new AtomicInteger();

    GatewayRun(Map<String, String> settings) {
        List<String> args = new ArrayList<>(List.of("--commandline.enabled=false", "--gateway.bootstrap.delay=300",
                "--gateway.operation.autoScanAddressSpace=false"));
        settings.forEach((key, value) -> args.add("--" + key + "=" + value));
        context = new SpringApplicationBuilder(GatewayApplication.class)
                .listeners((ApplicationEvent event) -> {
                    if (event instanceof PayloadApplicationEvent
                            && ((PayloadApplicationEvent<?>) event).getPayload() instanceof BootstrapReadyEvent) {
                        readyEvents.incrementAndGet();
                        ready.complete(((BootstrapReadyEvent) ((PayloadApplicationEvent<?>) event).getPayload()).getGatewayDevice());
                    }
                })
                .run(args.toArray(new String[0]));
    }

    /** The gateway device of the BootstrapReadyEvent, once the gateway has published it. */
    ManagedObjectRepresentation awaitReady() throws Exception {
        return ready.get(60, TimeUnit.SECONDS);
    }

    /** How many BootstrapReadyEvents the gateway has published. */
    int readyEvents() {
        return readyEvents.get();
    }

    @Override
    public void close() {
        context.close();
    }
}
