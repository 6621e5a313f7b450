/*
 * Tests HTTPS through the synchronous and asynchronous helpers against an in-process HttpsServer.
 * Its self-signed RSA key is generated at startup by the JDK keytool into a temporary PKCS12 file.
 * One test expects the helpers' default clients to accept that certificate unaided. The other
 * builds an SSLContext that trusts the same key store and passes clients made from it.
 * requestAsync turns the asynchronous callback into a CompletableFuture, so results and failures
 * surface on the test thread.
 */
package com.af.v4.system.common.plugins.http.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.hc.client5.http.async.methods.SimpleHttpResponse;
import org.apache.hc.client5.http.async.methods.SimpleRequestBuilder;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.impl.async.CloseableHttpAsyncClient;
import org.apache.hc.client5.http.ssl.DefaultClientTlsStrategy;
import org.apache.hc.client5.http.ssl.NoopHostnameVerifier;
import org.apache.hc.client5.http.ssl.SSLConnectionSocketFactory;
import org.apache.hc.core5.concurrent.FutureCallback;
import org.apache.hc.core5.ssl.SSLContexts;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HttpsPoolUtilTest {

    /**
     * Used both as keytool's -storepass and to load the store and its key, so the two must match.
     */
    private static final char[] PASSWORD = "changeit".toCharArray();

    @TempDir
    static Path dir;

    private static HttpsServer server;
    private static String url;
    private static File keyStore;

    @BeforeAll
    static void start() throws Exception {
        keyStore = dir.resolve("server.p12").toFile();
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "1",
                "-storetype", "PKCS12", "-keystore", keyStore.getPath(), "-storepass", "changeit")
                .inheritIO().start();
        // A nonzero keytool exit fails setup here, before the key store is read.
        assertEquals(0, keytool.waitFor());
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStore)) {
            store.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        // The server only presents its key; null trust managers and random source select the
        // platform defaults.
        context.init(keys.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", ex -> {
            byte[] answer = "secure".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, answer.length);
            ex.getResponseBody().write(answer);
            ex.close();
        });
        server.start();
        url = "https://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    private static String requestAsync(CloseableHttpAsyncClient client) throws Exception {
        CompletableFuture<String> result = new CompletableFuture<>();
        // A null client argument asks the helper for its default client, and the callback forwards
        // the outcome into the future.
        HttpAsyncConnectionPoolUtil.request(null, null, null, SimpleRequestBuilder.get(url).build(), client,
                new FutureCallback<>() {
                    @Override
                    public void completed(SimpleHttpResponse response) {
                        result.complete(response.getBodyText());
                    }

                    @Override
                    public void failed(Exception e) {
                        result.completeExceptionally(e);
                    }

                    @Override
                    public void cancelled() {
                        // cancel(false) makes the get below throw CancellationException.
                        result.cancel(false);
                    }
                });
        // Throws TimeoutException after ten seconds, or ExecutionException wrapping the exception
        // passed to failed().
        return result.get(10, TimeUnit.SECONDS);
    }

    @Test
    void defaultClientsTrustSelfSignedCertificate() throws Exception {
        assertEquals("secure", HttpConnectionPoolUtil.request(null, null, null, new HttpGet(url)));
        assertEquals("secure", requestAsync(null));
    }

    @Test
    void clientsOfOwnTlsSetUpReachServer() throws Exception {
        // Trusting the server's own key store accepts its self-signed certificate directly,
        // without any issuing authority.
        SSLContext trust = SSLContexts.custom().loadTrustMaterial(keyStore, PASSWORD).build();
        CloseableHttpAsyncClient asyncClient = HttpAsyncConnectionPoolUtil.getHttpClient(
                new DefaultClientTlsStrategy(trust, NoopHostnameVerifier.INSTANCE));
        assertEquals("secure", requestAsync(asyncClient));
        // Closes the asynchronous client built for this test once its request has finished.
        asyncClient.close();

        assertEquals("secure", HttpConnectionPoolUtil.request(null, null, null, new HttpGet(url),
                HttpConnectionPoolUtil.getHttpClient(new SSLConnectionSocketFactory(trust, NoopHostnameVerifier.INSTANCE))));
    }
}
