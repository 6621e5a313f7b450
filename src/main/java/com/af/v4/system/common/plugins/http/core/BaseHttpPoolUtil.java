/*
 * Shared static helpers that prepare Apache HttpClient 5 requests and turn responses into strings
 * for the classic and async pool subclasses. Callers set timeouts with setRequestConfig, headers
 * from JSON object text with setHeaders, and a raw or form-encoded body with setBody or
 * setUrlEncodedBody. They then pass the response and a start time to getResponseData, which
 * returns a 2xx body unchanged, wraps any other status in a JSON error object, and logs the
 * elapsed time. buildHeader produces header JSON whose Content-Type defaults to application/json.
 */
package com.af.v4.system.common.plugins.http.core;

import com.af.v4.system.common.plugins.http.config.HttpClientConfig;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.hc.client5.http.async.methods.SimpleHttpRequest;
import org.apache.hc.client5.http.async.methods.SimpleHttpResponse;
import org.apache.hc.client5.http.classic.methods.HttpUriRequestBase;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.entity.UrlEncodedFormEntity;
import org.apache.hc.core5.http.ClassicHttpRequest;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.HttpHeaders;
import org.apache.hc.core5.http.HttpRequest;
import org.apache.hc.core5.http.HttpResponse;
import org.apache.hc.core5.http.HttpStatus;
import org.apache.hc.core5.http.NameValuePair;
import org.apache.hc.core5.http.ParseException;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.apache.hc.core5.http.message.BasicClassicHttpRequest;
import org.apache.hc.core5.http.message.BasicNameValuePair;
import org.apache.hc.core5.util.Timeout;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract only to stop direct instantiation; it declares no abstract methods and holds no
 * instance state.
 */
public abstract class BaseHttpPoolUtil {

	private static final Logger LOGGER = LoggerFactory.getLogger(HttpConnectionPoolUtil.class);

	/**
	 * Threshold in milliseconds at or above which getResponseData logs the elapsed time at warn
	 * instead of info.
	 */
	private static final Long FINAL_SLOW_TIME_VALUE = 2000L;

	/**
	 * 设置 请求配置
	 */
	protected static void setRequestConfig(HttpClientConfig config, HttpUriRequestBase httpRequestBase) {

        // A null config falls back to the builder defaults, so every request still gets explicit
        // timeouts.
        if (config == null) {
            config = new HttpClientConfig.Builder().build();
        }

        // The connect timeout also bounds the wait for a pooled connection, and the socket timeout
        // bounds the wait for the response.
        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectionRequestTimeout(Timeout.ofMilliseconds(config.getConnectTimeout()))
                .setConnectTimeout(Timeout.ofMilliseconds(config.getConnectTimeout()))
                .setResponseTimeout(Timeout.ofMilliseconds(config.getSocketTimeout()))
                .build();

        httpRequestBase.setConfig(requestConfig);
    }

	protected static void setHeaders(HttpRequest base, String headersStr) {

        // Null or empty text adds nothing; otherwise the text must be a JSON object, or org.json
        // throws JSONException. Each value is stringified, so {"X-Id":5} sends X-Id: 5, and
        // setHeader replaces any header with the same name.
        if (headersStr != null && !headersStr.isEmpty()) {
            JSONObject headers = new JSONObject(headersStr);
            Iterator<String> keys = headers.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                String val = String.valueOf(headers.get(key));
                base.setHeader(key, val);
            }
        }
    }

	protected static List<NameValuePair> paramsConverter(JSONObject params) {

        // Nested values become their JSON text through String.valueOf, and pair order follows the
        // JSONObject key set.
        List<NameValuePair> nameValuePairs = new LinkedList<>();
        Set<String> paramsSet = params.keySet();
        for (String key: paramsSet) {
            nameValuePairs.add(new BasicNameValuePair(key, String.valueOf(params.get(key))));
        }

        return nameValuePairs;
    }

	protected static void setBody(HttpRequest base, String body) {

        // Only the two request kinds below get a body, encoded as UTF-8; any other HttpRequest is
        // left unchanged. HttpUriRequestBase is a BasicClassicHttpRequest, so classic requests
        // take the second branch.
        if (body != null && !body.isEmpty()) {
            if (base instanceof SimpleHttpRequest) {
                SimpleHttpRequest request = (SimpleHttpRequest) base;
                request.setBody(body, ContentType.TEXT_PLAIN.withCharset(StandardCharsets.UTF_8));
            } else if (base instanceof BasicClassicHttpRequest){
                BasicClassicHttpRequest request = (BasicClassicHttpRequest) base;
                request.setEntity(new StringEntity(body, StandardCharsets.UTF_8));
            }
        }
    }

    protected static void setUrlEncodedBody(ClassicHttpRequest base, String body) {

        // The body must be JSON object text; {"a":1,"b":"x"} becomes the form a=1&b=x.
        if (body != null && !body.isEmpty()) {
            base.setEntity(new UrlEncodedFormEntity(paramsConverter(new JSONObject(body)), StandardCharsets.UTF_8));
        }
    }

    /**
     * begin is the caller's currentTimeMillis from before sending; the timing log runs in finally,
     * so it is written even if reading the body throws.
     */
    public static String getResponseData(long begin, HttpResponse response) throws IOException, ParseException {

        String result = null;

        try  {
            String code = String.valueOf(response.getCode());
            // A classic response without an entity leaves result null; an async SimpleHttpResponse
            // already holds its body as bytes.
            if (response instanceof ClassicHttpResponse) {
                ClassicHttpResponse classicHttpResponse = (ClassicHttpResponse) response;
                HttpEntity entity = classicHttpResponse.getEntity();
                if (entity != null) {
                    result = EntityUtils.toString(entity, StandardCharsets.UTF_8);
                }
            } else if (response instanceof SimpleHttpResponse) {
                SimpleHttpResponse simpleHttpResponse = (SimpleHttpResponse) response;
                result = new String(simpleHttpResponse.getBodyBytes(), StandardCharsets.UTF_8);
            }
            // Only the first digit is compared with that of 200, so any 2xx status passes the body
            // through. A 404 with body b becomes {"code":"404","data":b,"msg":"Not Found"}, and
            // code is a string.
            if (!code.startsWith(String.valueOf(HttpStatus.SC_OK).substring(0, 1))) {
                String reasonPhrase = response.getReasonPhrase();
                JSONObject errorResult = new JSONObject();
                errorResult.put("code", code)
                        .put("data", result)
                        .put("msg", reasonPhrase);

                result = errorResult.toString();
            }
        } finally {
            long end = System.currentTimeMillis();
            long time = end - begin;

            String text = "请求接口耗时：" + time + "ms";
            if (time >= FINAL_SLOW_TIME_VALUE) {
                LOGGER.warn(text);
            } else {
                LOGGER.info(text);
            }
        }

        return result;
    }

    public static JSONObject buildHeader(String headers) {

        JSONObject headerJson;
        if (null != headers && !headers.isEmpty()) {
            headerJson = new JSONObject(headers);
        } else {
            headerJson = new JSONObject();
        }

        // The has check is case-sensitive, so a lowercase content-type key still gets a separate
        // Content-Type entry added.
        if (!headerJson.has(HttpHeaders.CONTENT_TYPE)) {
            headerJson.put(HttpHeaders.CONTENT_TYPE, ContentType.APPLICATION_JSON.getMimeType());
        }

        return headerJson;
    }

}
