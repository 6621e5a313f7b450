/*
 * Runs a synchronous GET, a form POST whose JSON text is sent as form fields, and an asynchronous
 * GET, all against the URL in the first argument, and prints the two synchronous results.
 */
import com.af.v4.system.common.plugins.http.core.HttpAsyncConnectionPoolUtil;
import com.af.v4.system.common.plugins.http.core.HttpConnectionPoolUtil;

import org.apache.hc.client5.http.async.methods.SimpleRequestBuilder;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpPost;

/**
 * 示例：同步 GET、表单 POST、异步 GET（默认回调记录结果）
 */
public class Example {

    public static void main(String[] args) throws Exception {
        // The URL argument is required; with no arguments this throws
        // ArrayIndexOutOfBoundsException.
        String url = args[0];
        System.out.println("GET: " + HttpConnectionPoolUtil.request(null, null, null, new HttpGet(url)));
        System.out.println("form POST: " + HttpConnectionPoolUtil.requestFormUrlEncoded(
                "{\"name\":\"a b\",\"n\":1}", null, null, new HttpPost(url)));
        HttpAsyncConnectionPoolUtil.request(null, null, null, SimpleRequestBuilder.get(url).build(), null, null);
        // Gives the asynchronous request up to two seconds to finish before the client is closed,
        // since the call above returns without waiting.
        Thread.sleep(2000);
        HttpAsyncConnectionPoolUtil.getHttpClient().close();
    }
}
