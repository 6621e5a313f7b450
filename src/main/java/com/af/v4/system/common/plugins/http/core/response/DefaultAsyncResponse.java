/*
 * Logs the outcome of an asynchronous HTTP request: a completed response is turned into text by
 * BaseHttpPoolUtil.getResponseData and logged at info, a failure is logged at error, and a
 * cancellation at warn.
 */
package com.af.v4.system.common.plugins.http.core.response;

import com.af.v4.system.common.plugins.http.core.BaseHttpPoolUtil;

import java.io.IOException;

import org.apache.hc.client5.http.async.methods.SimpleHttpResponse;
import org.apache.hc.core5.concurrent.FutureCallback;
import org.apache.hc.core5.http.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 异步请求的默认回调：记录响应结果
 */
public class DefaultAsyncResponse implements FutureCallback<SimpleHttpResponse> {

    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultAsyncResponse.class);

    /**
     * Set when the callback is constructed and passed to getResponseData as the start time, so
     * each request needs its own instance.
     */
    private final long begin = System.currentTimeMillis();

    @Override
    public void completed(SimpleHttpResponse response) {
        try {
            String result = BaseHttpPoolUtil.getResponseData(begin, response);
            LOGGER.info("异步请求完成，response: {}", result);
        } catch (IOException | ParseException e) {
            LOGGER.error("异步请求结果解析失败", e);
        }
    }

    @Override
    public void failed(Exception e) {
        LOGGER.error("异步请求失败", e);
    }

    @Override
    public void cancelled() {
        LOGGER.warn("异步请求已取消");
    }
}
