/*
 * Registers the serializer returned by OpcuaSerializer.getInstance as a Spring bean so other
 * components can have it injected.
 */
package com.selvavel.opcua.client.gateway.configuration;

import com.selvavel.opcua.client.serialization.OpcuaSerializer;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class SerializationConfiguration {
    @Bean
    public OpcuaSerializer opcuaSerializer() {
        return OpcuaSerializer.getInstance();
    }
}
