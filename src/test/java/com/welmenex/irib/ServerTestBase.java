/*
 * Base for tests that run the app against a local HTTP server. Before each test it starts an
 * ApiServer on a free port, points BaseApiClient at it and clears the cached ApiClient instance;
 * after each test it stops the server and tears down Glide. settle lets asynchronous work finish
 * by stepping the main looper, and answerWith points the app at a server returning one fixed body.
 */
package com.welmenex.irib;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bumptech.glide.Glide;
import com.sun.net.httpserver.HttpServer;
import com.welmenex.irib.network.BaseApiClient;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.ApiServer;

/**
 * Runs the app under Robolectric against a fresh stand-in API server for each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {

    /**
     * Static so static helpers and subclasses reach it; each test's pointAtServer replaces it.
     */
    protected static ApiServer server;

    @Before
    public void pointAtServer() throws Exception {
        // Port 0 lets the system pick a free port, which address() then reports.
        server = ApiServer.start(0);
        BaseApiClient.apiAddress = server.address();
        // A fresh request queue for this test's application
        Field instance = Class.forName("com.welmenex.irib.network.ApiClient").getDeclaredField("instance");
        instance.setAccessible(true);
        // The field is static, so set takes a null target.
        instance.set(null, null);
    }

    @After
    public void tearDown() {
        server.stop();
        // Tearing down Glide's process-wide instance keeps image loads from one test out of the
        // next.
        Glide.tearDown();
    }

    /** Runs the main looper until done holds, for at most 10 s. */
    public static void settle(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // Each pass runs callbacks due within 10 ms of looper time, then sleeps 20 ms so network
        // threads can deliver; the final idle runs what they posted, and the assert fails if done
        // is still false after 10 s.
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Points the app at a server that answers every request with body */
    public static void answerWith(String body) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            // The length sent is the UTF-8 byte count, not the string length, so non-ASCII bodies
            // arrive whole.
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        http.start();
        BaseApiClient.apiAddress = "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public static Map<String, String> params(String... keysAndValues) {
        Map<String, String> params = new HashMap<>();
        // Reads key, value pairs: params("a", "1", "b", "2") gives {a=1, b=2}; a repeated key
        // keeps its last value and an odd count throws on the missing value.
        for (int i = 0; i < keysAndValues.length; i += 2)
            params.put(keysAndValues[i], keysAndValues[i + 1]);
        return params;
    }
}
