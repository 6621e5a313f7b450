/*
 * Sends blocking HTTP requests through pooled Apache HttpClient 5 classic clients and returns each
 * response as a string. One default client is created lazily and shared; the overload that takes
 * an SSL socket factory builds a separate client on each call. request applies timeouts, headers
 * and body with the inherited helpers, executes, and converts the response with getResponseData.
 * It turns I/O or parse failures into a JSON error string, so callers get a string for those
 * instead of an exception. requestFormUrlEncoded sets a form body first and then delegates to
 * request.
 */
package com.af.v4.system.common.plugins.http.core;

import com.af.v4.system.common.plugins.http.config.HttpClientConfig;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import org.apache.hc.client5.http.ConnectTimeoutException;
import org.apache.hc.client5.http.ConnectionKeepAliveStrategy;
import org.apache.hc.client5.http.HttpHostConnectException;
import org.apache.hc.client5.http.classic.methods.HttpUriRequestBase;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.DefaultHttpRequestRetryStrategy;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManager;
import org.apache.hc.client5.http.protocol.HttpClientContext;
import org.apache.hc.client5.http.socket.ConnectionSocketFactory;
import org.apache.hc.client5.http.socket.LayeredConnectionSocketFactory;
import org.apache.hc.client5.http.socket.PlainConnectionSocketFactory;
import org.apache.hc.client5.http.ssl.NoopHostnameVerifier;
import org.apache.hc.client5.http.ssl.SSLConnectionSocketFactory;
import org.apache.hc.client5.http.ssl.TrustSelfSignedStrategy;
import org.apache.hc.core5.http.HeaderElement;
import org.apache.hc.core5.http.HttpHeaders;
import org.apache.hc.core5.http.HttpStatus;
import org.apache.hc.core5.http.ParseException;
import org.apache.hc.core5.http.config.Registry;
import org.apache.hc.core5.http.config.RegistryBuilder;
import org.apache.hc.core5.http.message.BasicHeaderElementIterator;
import org.apache.hc.core5.ssl.SSLContexts;
import org.apache.hc.core5.util.TimeValue;
import org.apache.hc.core5.util.Timeout;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 连接池 请求工具类
 */
@SuppressWarnings("AliControlFlowStatementWithoutBraces")
public class HttpConnectionPoolUtil extends BaseHttpPoolUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(HttpConnectionPoolUtil.class);

    private static final Object SYNC_LOCK = new Object();

    /**
     * Shared default client; it is volatile so the double-checked lock in getHttpClient()
     * publishes it fully to other threads.
     */
    private static volatile CloseableHttpClient httpClient;

    /**
     * Not cached: each call builds a new client and pool around the given factory. Its manager is
     * not marked shared, so closing that client also shuts down its pool.
     */
    public static CloseableHttpClient getHttpClient(LayeredConnectionSocketFactory sslSocketFactory) {

        return createHttpClient(sslSocketFactory);
    }

    private static CloseableHttpClient createHttpClient() {
        return createHttpClient(null);
    }

    private static CloseableHttpClient createHttpClient(LayeredConnectionSocketFactory sslSocketFactory) {

        // Only the default client marks its manager shared, which keeps the pool open if the
        // client itself is closed.
        boolean shared = sslSocketFactory == null;
        if (sslSocketFactory == null) {
            try {
                // The default https factory accepts self-signed certificates and skips host name
                // verification.
                sslSocketFactory = new SSLConnectionSocketFactory(SSLContexts.custom()
                        .loadTrustMaterial(null, new TrustSelfSignedStrategy())
                        .build(), NoopHostnameVerifier.INSTANCE);

            } catch (NoSuchAlgorithmException | KeyManagementException | KeyStoreException e) {
                throw new RuntimeException(e);
            }
        }

        Registry<ConnectionSocketFactory> registry = RegistryBuilder.<ConnectionSocketFactory>create()
                .register("http", PlainConnectionSocketFactory.INSTANCE)
                .register("https", sslSocketFactory)
                .build();

        PoolingHttpClientConnectionManager manager = new PoolingHttpClientConnectionManager(registry);

        manager.setMaxTotal(HttpClientConfig.HTTP_MAX_POOL_SIZE);
        manager.setDefaultMaxPerRoute(HttpClientConfig.HTTP_MAX_POOL_SIZE);

        // Uses the timeout parameter of a Keep-Alive response header, so "timeout=30, max=100"
        // keeps the connection for 30 s; a missing or non-numeric value gives 5 s.
        ConnectionKeepAliveStrategy keepAliveStrategy = (response, context) -> {

            // Honor 'keep-alive' header
            BasicHeaderElementIterator it = new BasicHeaderElementIterator(response.headerIterator(HttpHeaders.KEEP_ALIVE));
            while (it.hasNext()) {
                HeaderElement he = it.next();
                String param = he.getName();
                String value = he.getValue();
                if (value != null && "timeout".equalsIgnoreCase(param)) {
                    try {
                        return TimeValue.ofSeconds(Long.parseLong(value));
                    } catch (final NumberFormatException ignore) {
                        // ignore
                    }
                }
            }

            return TimeValue.ofSeconds(5L);
        };

        // Default builder values become the client-wide timeouts; request overrides them per
        // request through setRequestConfig.
        HttpClientConfig config = new HttpClientConfig.Builder().build();

        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectionRequestTimeout(Timeout.ofMilliseconds(config.getConnectTimeout()))
                .setConnectTimeout(Timeout.ofMilliseconds(config.getConnectTimeout()))
                .setResponseTimeout(Timeout.ofMilliseconds(config.getSocketTimeout())).build();

        // A retry count of 0 turns off automatic retries, and expired or idle pooled connections
        // are evicted in the background.
        return HttpClients.custom()
                .setKeepAliveStrategy(keepAliveStrategy)
                .setConnectionManagerShared(shared)
                .setConnectionManager(manager)
                .setRetryStrategy(new DefaultHttpRequestRetryStrategy(0, TimeValue.ofSeconds(1L)))
                .evictExpiredConnections()
                .evictIdleConnections(TimeValue.ofMilliseconds(HttpClientConfig.HTTP_IDEL_TIME_OUT))
                .setDefaultRequestConfig(requestConfig)
                .build();
    }

    public static CloseableHttpClient getHttpClient() {

        if (httpClient == null) {
            synchronized (SYNC_LOCK) {
                if (httpClient == null) {
                    httpClient = createHttpClient();
                }
            }
        }

        return httpClient;
    }

    /**
     * These shorter overloads pass a null client, so they use the shared default client.
     */
    public static String request(String value, String headersStr, HttpClientConfig config,
                                 HttpUriRequestBase base) {

        return request(value, headersStr, config, base, null);
    }

    public static String requestFormUrlEncoded (String value, String headersStr, HttpClientConfig config,
                                                HttpUriRequestBase base) {

        return requestFormUrlEncoded(value, headersStr, config, base, null);
    }

    public static String request(String value, String headersStr, HttpClientConfig config,
                                 HttpUriRequestBase base, CloseableHttpClient httpClient) {

        // The URL for the log is built from scheme, authority and path before execution.
        String url = base.getScheme() + "://" + base.getAuthority() + base.getPath();

        if (httpClient == null) {
            httpClient = getHttpClient();
        }

        setRequestConfig(config, base);
        setHeaders(base, headersStr);
        // An entity already on base, such as the form body from requestFormUrlEncoded, is kept, so
        // value is not sent a second time.
        if (base.getEntity() == null) {
            setBody(base, value);
        }

        String result = "";
        long begin = System.currentTimeMillis();
        // Try-with-resources closes the response after getResponseData has read the entity, which
        // returns the connection to the pool.
        try (CloseableHttpResponse response = httpClient.execute(base, HttpClientContext.create())) {

            result = getResponseData(begin, response);

        } catch (IOException | ParseException e) {
            // A refused or timed-out connection maps to 504 and any other I/O or parse failure to
            // 503, for example {"code":504,"msg":...}. Here code is a number, unlike the string
            // code from getResponseData. If execute itself fails, no timing line is logged.
            int code;
            if (e instanceof HttpHostConnectException || e instanceof ConnectTimeoutException) {
                code = HttpStatus.SC_GATEWAY_TIMEOUT;
            } else {
                code = HttpStatus.SC_SERVICE_UNAVAILABLE;
            }
            JSONObject errorResult = new JSONObject();
            errorResult.put("code", code);
            errorResult.put("msg", e.getMessage());

            result = errorResult.toString();
        } finally {
            // Logged in finally, so every call records the URL, its inputs, and the result or
            // error JSON.
            LOGGER.info("api: {}，header: {}，body: {}，response: {}，type: sync", url, headersStr, value, result);
        }

        return result;
    }

    public static String requestFormUrlEncoded(String value, String headersStr, HttpClientConfig config,
                                               HttpUriRequestBase base, CloseableHttpClient httpClient) {

        // value must be JSON object text, or null or empty for no form body. Invalid text throws
        // JSONException here, before any request is sent and outside the error mapping in request.
        setUrlEncodedBody(base, value);

        return request(value, headersStr, config, base, httpClient);
    }

}
