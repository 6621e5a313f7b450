/*
 * Builds pooled Apache HttpClient 5 asynchronous clients, caches one shared default client, and
 * submits SimpleHttpRequest objects whose responses arrive through a FutureCallback. The
 * no-argument getHttpClient creates the shared client lazily under a lock and starts it. The
 * overload that takes a TLS strategy builds and starts a new, uncached client on each call.
 * request fills in timeouts, headers and body with the inherited helpers, then hands the request
 * to the client and returns without waiting.
 */
package com.af.v4.system.common.plugins.http.core;

import com.af.v4.system.common.plugins.http.config.HttpClientConfig;
import com.af.v4.system.common.plugins.http.core.response.DefaultAsyncResponse;

import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import org.apache.hc.client5.http.async.methods.SimpleHttpRequest;
import org.apache.hc.client5.http.async.methods.SimpleHttpResponse;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.async.CloseableHttpAsyncClient;
import org.apache.hc.client5.http.impl.async.HttpAsyncClients;
import org.apache.hc.client5.http.impl.nio.PoolingAsyncClientConnectionManager;
import org.apache.hc.client5.http.impl.nio.PoolingAsyncClientConnectionManagerBuilder;
import org.apache.hc.client5.http.ssl.DefaultClientTlsStrategy;
import org.apache.hc.client5.http.ssl.NoopHostnameVerifier;
import org.apache.hc.client5.http.ssl.TrustSelfSignedStrategy;
import org.apache.hc.core5.concurrent.FutureCallback;
import org.apache.hc.core5.http.config.Registry;
import org.apache.hc.core5.http.config.RegistryBuilder;
import org.apache.hc.core5.http.nio.ssl.TlsStrategy;
import org.apache.hc.core5.reactor.IOReactorConfig;
import org.apache.hc.core5.ssl.SSLContexts;
import org.apache.hc.core5.util.Timeout;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("AliControlFlowStatementWithoutBraces")
public class HttpAsyncConnectionPoolUtil extends BaseHttpPoolUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(HttpAsyncConnectionPoolUtil.class);

    private static final Object SYNC_LOCK = new Object();

    /**
     * Shared default client, created once by getHttpClient(); it is volatile so the double-checked
     * lock publishes it fully to other threads.
     */
    private static volatile CloseableHttpAsyncClient httpClient;

    /**
     * Each call returns a freshly started client with its own pool; closing it is up to the
     * caller.
     */
    public static CloseableHttpAsyncClient getHttpClient(DefaultClientTlsStrategy tlsStrategy) {

        CloseableHttpAsyncClient client = createHttpClient(tlsStrategy);
        client.start();
        return client;
    }

    private static CloseableHttpAsyncClient createHttpClient() {
        return createHttpClient(null);
    }

    private static CloseableHttpAsyncClient createHttpClient(DefaultClientTlsStrategy tlsStrategy) {

        // Without a strategy, TLS accepts self-signed certificates and skips host name
        // verification.
        if (tlsStrategy == null) {
            LOGGER.debug("创建HTTP异步客户端会话");
            try {
                tlsStrategy = new DefaultClientTlsStrategy(SSLContexts.custom()
                        .loadTrustMaterial(null, new TrustSelfSignedStrategy())
                        .build(), NoopHostnameVerifier.INSTANCE);

            } catch (NoSuchAlgorithmException | KeyManagementException | KeyStoreException e) {
                throw new RuntimeException(e);
            }
        } else {
            LOGGER.debug("创建https异步客户端会话");
        }
        Registry<TlsStrategy> registry = RegistryBuilder.<TlsStrategy>create()
                .register("https", tlsStrategy)
                .build();

        // Uses two I/O threads per processor, for example 16 on an 8-core machine, with TCP
        // keep-alive on.
        IOReactorConfig ioReactorConfig = IOReactorConfig.custom()
                .setIoThreadCount(Runtime.getRuntime().availableProcessors() * 2)
                .setSoKeepAlive(true)
                .build();

        PoolingAsyncClientConnectionManager manager = PoolingAsyncClientConnectionManagerBuilder.create()
                .setTlsStrategy(registry.lookup("https"))
                .build();

        // The per-route limit equals the total, so a single host may use the whole pool.
        manager.setMaxTotal(HttpClientConfig.HTTP_MAX_POOL_SIZE);
        manager.setDefaultMaxPerRoute(HttpClientConfig.HTTP_MAX_POOL_SIZE);

        // Sets client-wide defaults of 20 s to connect and 5 min for the response; request
        // replaces them only when it is given a config.
        HttpClientConfig config = new HttpClientConfig.Builder()
                .connectTimeout(20 * 1000)
                .socketTimeout(5 * 60 * 1000)
                .build();

        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectionRequestTimeout(Timeout.ofMilliseconds(config.getConnectTimeout()))
                .setConnectTimeout(Timeout.ofMilliseconds(config.getConnectTimeout()))
                .setResponseTimeout(Timeout.ofMilliseconds(config.getSocketTimeout()))
                .build();

        return HttpAsyncClients.custom()
                .setDefaultRequestConfig(requestConfig)
                .setIOReactorConfig(ioReactorConfig)
                .setConnectionManager(manager)
                .build();
    }

    public static CloseableHttpAsyncClient getHttpClient() {

        if (httpClient == null) {
            synchronized (SYNC_LOCK) {
                if (httpClient == null) {
                    httpClient = createHttpClient();
                }
            }
        }
        // start() runs on every call so the shared client is running before its first use; later
        // calls find it already started.
        httpClient.start();

        return httpClient;
    }

    public static void request(String value, String headersStr, HttpClientConfig config,
                               SimpleHttpRequest base, CloseableHttpAsyncClient httpClient,
                               FutureCallback<SimpleHttpResponse> futureCallback) {

        // A null client falls back to the shared one, and a null callback falls back to
        // DefaultAsyncResponse.
        if (httpClient == null) {
            httpClient = getHttpClient();
        }

        if (futureCallback == null) {
            futureCallback = new DefaultAsyncResponse();
        }

        if (config != null) {
            base.setConfig(RequestConfig.custom()
                    .setConnectionRequestTimeout(Timeout.ofMilliseconds(config.getConnectTimeout()))
                    .setConnectTimeout(Timeout.ofMilliseconds(config.getConnectTimeout()))
                    .setResponseTimeout(Timeout.ofMilliseconds(config.getSocketTimeout()))
                    .build());
        }
        setHeaders(base, headersStr);
        // A body already set on base wins; value is then only logged, not sent.
        if (base.getBody() == null) {
            setBody(base, value);
        }
        // execute returns at once and the outcome reaches futureCallback later. The log below
        // therefore records the submission rather than a response, and no timing is taken here.
        httpClient.execute(base, futureCallback);

        String url = base.getScheme() + "://" + base.getAuthority() + base.getPath();

        LOGGER.info("api: {}，header: {}，body: {}，type: async", url, headersStr, value);
    }
}
