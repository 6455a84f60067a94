/*
 * Generates a fresh RSA key pair in a temporary JKS keystore by running the JDK's keytool as a
 * child process. It then sends the file in a hand-built multipart/form-data POST to
 * /inventory/binaries and returns the id from the response. The two password constants are the
 * ones given to keytool, and they must also go into the server config that names the binary.
 */
package com.selvavel.opcua.client.gateway.connection;

import com.selvavel.opcua.client.gateway.support.PlatformApi;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

/**
 * A JKS keystore with the user certificate under the alias the gateway reads ("opcuauser"), made
 * with the JDK's keytool and uploaded to the platform stand-in as a binary, as a person does.
 */
final class UserKeystore {

    static final String KEYSTORE_PASS = "keystore-secret";
    static final String CERTIFICATE_PASS = "certificate-secret";

    /**
     * The private constructor leaves only the static members for use.
     */
    private UserKeystore() {
    }

    /** Makes the keystore, uploads it and returns the binary's id. */
    static String upload(String baseUrl) throws IOException, InterruptedException {
        Path dir = Files.createTempDirectory("user-keystore");
        Path keystore = dir.resolve("opcuauser.jks");
        // keytool is taken from the running JDK's java.home, so no PATH lookup is needed. The key
        // password differs from the store password, so callers must pass both.
        Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "opcuauser", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                "-dname", "CN=opcuauser", "-storetype", "JKS", "-keystore", keystore.toString(),
                "-storepass", KEYSTORE_PASS, "-keypass", CERTIFICATE_PASS)
                .redirectErrorStream(true).start();
        // The output is read in full before waitFor, with stderr merged into it. A full pipe
        // therefore cannot stall keytool, and its messages end up in the exception.
        String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (keytool.waitFor() != 0) {
            throw new IllegalStateException("keytool failed: " + output);
        }

        // A random UUID boundary keeps the separator from matching any text in the parts.
        String boundary = UUID.randomUUID().toString();
        // The first part is the binary's JSON metadata, named object, and the second is the file
        // part. The keystore bytes go between head and tail.
        byte[] head = ("--" + boundary + "\r\nContent-Disposition: form-data; name=\"object\"\r\n"
                + "Content-Type: application/json\r\n\r\n{\"name\":\"opcuauser.jks\",\"type\":\"application/octet-stream\"}\r\n"
                + "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"opcuauser.jks\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8);
        byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
        HttpRequest request = HttpRequest.newBuilder(URI.create(baseUrl + "/inventory/binaries"))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("t100/admin:admin".getBytes(StandardCharsets.UTF_8)))
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofByteArrays(List.of(head, Files.readAllBytes(keystore), tail)))
                .build();
        HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
        // Only 201 Created counts as success. Any other status throws with the status and the
        // body.
        if (response.statusCode() != 201) {
            throw new IllegalStateException("Upload failed: " + response.statusCode() + " " + response.body());
        }
        return PlatformApi.json(response.body()).get("id").asText();
    }
}
