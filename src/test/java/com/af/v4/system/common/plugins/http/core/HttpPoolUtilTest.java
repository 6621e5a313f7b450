/*
 * Tests the pooled synchronous and asynchronous HTTP helpers against an in-process HttpServer on a
 * free loopback port. One handler stores the last request body and exchange in static fields and
 * counts down a latch that each test replaces before sending. Tests then read what the server saw.
 * The asynchronous test waits on the latch because its call returns before the server answers.
 * Since the state is shared, the tests must not run concurrently.
 */
package com.af.v4.system.common.plugins.http.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.hc.client5.http.async.methods.SimpleRequestBuilder;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class HttpPoolUtilTest {

    private static HttpServer server;
    private static String url;
    /**
     * Volatile because the handler writes these on a server thread while the test thread reads
     * them.
     */
    private static volatile String body;
    private static volatile HttpExchange exchange;
    private static volatile CountDownLatch received;

    @BeforeAll
    static void start() throws IOException {
        // Port 0 lets the system pick a free port, and backlog 0 asks for the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            exchange = ex;
            // Path /missing answers 404 with "nope", and every other path echoes the body, so
            // "hello" comes back as "ok:hello".
            byte[] answer = (ex.getRequestURI().getPath().equals("/missing") ? "nope" : "ok:" + body)
                    .getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/missing") ? 404 : 200, answer.length);
            ex.getResponseBody().write(answer);
            ex.close();
            // Counted down only after the exchange is closed and the fields are set, so a waiting
            // test sees the complete request.
            received.countDown();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    @Test
    void syncRequestSendsBodyAndHeadersAndReturnsErrorsAsJson() throws IOException {
        received = new CountDownLatch(1);
        String result = HttpConnectionPoolUtil.request("hello", "{\"X-Test\":\"v1\"}", null, new HttpPost(url + "/echo"));
        assertEquals("ok:hello", result);
        assertEquals("hello", body);
        assertEquals("v1", exchange.getRequestHeaders().getFirst("X-Test"));

        String notFound = HttpConnectionPoolUtil.request(null, null, null, new HttpGet(url + "/missing"));
        // similar() ignores key order; the helper is expected to report the status as the string
        // "404", the body as data and the reason phrase as msg.
        assertTrue(new JSONObject("{\"code\":\"404\",\"data\":\"nope\",\"msg\":\"Not Found\"}").similar(new JSONObject(notFound)));

        int closedPort;
        // Binding and then closing a socket yields a port with no listener, so the request fails
        // to connect, which the helper is expected to report as code 504.
        try (ServerSocket socket = new ServerSocket(0, 1, server.getAddress().getAddress())) {
            closedPort = socket.getLocalPort();
        }
        String unreachable = HttpConnectionPoolUtil.request(null, null, null,
                new HttpGet("http://127.0.0.1:" + closedPort + "/"));
        assertEquals(504, new JSONObject(unreachable).getInt("code"));
    }

    @Test
    void formRequestSendsJsonAsUrlEncodedForm() {
        received = new CountDownLatch(1);
        HttpConnectionPoolUtil.requestFormUrlEncoded("{\"a\":1,\"b\":\"c d\"}", null, null, new HttpPost(url + "/form"));
        // Each JSON field becomes a form pair, with the space in "c d" encoded as '+'.
        assertEquals("a=1&b=c+d", body);
        assertTrue(exchange.getRequestHeaders().getFirst("Content-Type").startsWith("application/x-www-form-urlencoded"));
    }

    @Test
    void asyncRequestWithDefaultClientAndCallbackReachesServer() throws InterruptedException {
        received = new CountDownLatch(1);
        HttpAsyncConnectionPoolUtil.request("hi", "{\"X-Test\":\"v2\"}", null,
                SimpleRequestBuilder.post(url + "/async").build(), null, null);
        // Waits up to ten seconds, because the asynchronous call returns before the server handles
        // the request.
        assertTrue(received.await(10, TimeUnit.SECONDS));
        assertEquals("hi", body);
        assertEquals("v2", exchange.getRequestHeaders().getFirst("X-Test"));
    }

    @Test
    void buildHeaderAddsJsonContentTypeOnlyWhenMissing() {
        // With no headers given, Content-Type defaults to application/json, while a given
        // Content-Type is kept as is.
        assertEquals("application/json", BaseHttpPoolUtil.buildHeader(null).getString("Content-Type"));
        assertEquals("text/xml", BaseHttpPoolUtil.buildHeader("{\"Content-Type\":\"text/xml\"}").getString("Content-Type"));
    }
}
