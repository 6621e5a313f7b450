/*
 * Holds immutable connect and socket timeouts in milliseconds, made only through the nested
 * Builder, which starts at 10000 and 60000, lets either be overridden, and copies both into the
 * instance in build(). The pool size and idle-time constants are static and do not depend on any
 * instance.
 */
package com.af.v4.system.common.plugins.http.config;

/**
 * HTTP客户端配置
 * <p>
 * 超时单位均为毫秒，未设置时：连接超时 10000ms，读取超时 60000ms
 */
public class HttpClientConfig {

    /**
     * 连接池最大连接数（同时为每个路由的最大连接数）
     */
    public static final int HTTP_MAX_POOL_SIZE = 200;

    /**
     * 空闲连接回收时间（毫秒）
     */
    public static final long HTTP_IDEL_TIME_OUT = 60 * 1000L;

    private final int connectTimeout;

    private final int socketTimeout;

    private HttpClientConfig(Builder builder) {
        this.connectTimeout = builder.connectTimeout;
        this.socketTimeout = builder.socketTimeout;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public int getSocketTimeout() {
        return socketTimeout;
    }

    public static class Builder {

        private int connectTimeout = 10 * 1000;

        private int socketTimeout = 60 * 1000;

        /**
         * Setters return the builder for chaining and do no range check, so zero or negative
         * timeouts reach the config unchanged.
         */
        public Builder connectTimeout(int connectTimeout) {
            this.connectTimeout = connectTimeout;
            return this;
        }

        public Builder socketTimeout(int socketTimeout) {
            this.socketTimeout = socketTimeout;
            return this;
        }

        public HttpClientConfig build() {
            return new HttpClientConfig(this);
        }
    }
}
