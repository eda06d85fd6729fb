/*
 * Adds a running HTTP server to StandInTest's static setup, plus helpers that send GET or JSON
 * POST requests to baseUri plus a path, with an optional Authorization header. JUnit runs
 * superclass @BeforeAll methods first, so the injector exists when startServer calls Main.start.
 */
package com.selleza.rest;

import com.selleza.Main;
import com.selleza.StandInTest;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.glassfish.grizzly.http.server.HttpServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

/**
 * Serves the program on the stand-in and sends it HTTP requests.
 */
abstract class ServerTest extends StandInTest {
    private static final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
    private static HttpServer server;

    @BeforeAll
    static void startServer() {
        server = Main.start(injector);
    }

    @AfterAll
    static void stopServer() {
        server.shutdownNow();
    }

    static String basic(String login, String password) {
        // basic("a", "b") encodes "a:b" as UTF-8 and then Base64, which gives the header value
        // "Basic YTpi".
        return "Basic " + Base64.getEncoder().encodeToString((login + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    static HttpResponse<String> get(String path, String authorization) throws Exception {
        return send(HttpRequest.newBuilder(uri(path)).GET(), authorization);
    }

    static HttpResponse<String> post(String path, String authorization, String json) throws Exception {
        return send(HttpRequest.newBuilder(uri(path)).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(json)), authorization);
    }

    private static URI uri(String path) {
        // path is appended as it is and baseUri already ends with a slash, so paths must not start
        // with one.
        return URI.create(settings.getProperty("baseUri") + path);
    }

    private static HttpResponse<String> send(HttpRequest.Builder request, String authorization) throws Exception {
        // A null authorization sends no header, which the tests use to get 401.
        if (authorization != null) {
            request.header("Authorization", authorization);
        }
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }
}
