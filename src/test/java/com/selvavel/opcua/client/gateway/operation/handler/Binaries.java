/*
 * Fetches the raw bytes of a stored binary from the test platform over HTTP, using Basic
 * authentication for a fixed admin account. Tests use it to compare uploaded files or chunks with
 * their source.
 */
package com.selvavel.opcua.client.gateway.operation.handler;

import com.selvavel.opcua.client.gateway.support.StandIns;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Downloads the bytes of a binary from the platform stand-in, as the admin user.
 */
public final class Binaries {

    private Binaries() {
    }

    public static byte[] download(String id) throws IOException, InterruptedException {
        HttpRequest request = HttpRequest.newBuilder(URI.create(StandIns.get().baseUrl() + "/inventory/binaries/" + id))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("t100/admin:admin".getBytes(StandardCharsets.UTF_8)))
                .build();
        HttpResponse<byte[]> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofByteArray());
        // Any status other than 200, including other 2xx codes, throws. Otherwise an error body
        // could be returned as if it were the binary and then misread by a byte comparison.
        if (response.statusCode() != 200) {
            throw new IllegalStateException("GET binary " + id + " -> " + response.statusCode());
        }
        return response.body();
    }
}
