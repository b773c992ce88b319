/*
 * Sends one POST over HttpURLConnection and returns the response body as a UTF-8 string. The
 * three-argument form fixes both timeouts at 5000 ms and hands over to the five-argument form.
 * That form opens the connection, writes the body, checks the status class and reads the whole
 * response. With form set, only the text after the first '=' is URL-encoded, so the body is taken
 * to be a single name=value field.
 */
package com.zentezo.commons.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * HTTP请求工具
 *
 */
public class HttpClientUtil {
    /**
     * 以默认超时发送POST请求
     * 
     * @param url
     *            请求的url
     * @param body
     *            请求内容
     * @param form
     *            是否为表单内容(name=value)
     * @return    返回响应内容
     * @throws IOException    连接失败、超时或响应不是2xx
     */
    public static String post(String url, String body, boolean form) throws IOException {
        return post(url, body, 5000, 5000, form);
    }

    /**
     * 发送POST请求
     * 
     * @param url
     *            请求的url
     * @param body
     *            请求内容
     * @param connectTimeout
     *            连接超时(毫秒)
     * @param readTimeout
     *            读取超时(毫秒)
     * @param form
     *            是否为表单内容(name=value)
     * @return    返回响应内容
     * @throws IOException    连接失败、超时或响应不是2xx
     */
    public static String post(String url, String body, int connectTimeout, int readTimeout,
            boolean form) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(connectTimeout);
        conn.setReadTimeout(readTimeout);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        if (form) {
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // The split is the index just past the first '='; with no '=' indexOf gives -1, so the
            // split is 0 and the body goes out unchanged. For "jsonStr={\"a\":1}" the split is 8
            // and only the JSON is encoded, so any '&' or '=' inside it cannot start a new field.
            int split = body.indexOf('=') + 1;
            if (split > 0) {
                body = body.substring(0, split) + URLEncoder.encode(body.substring(split), "UTF-8");
            }
        }
        // Closing the stream here ends the request body before the response code is read.
        try (OutputStream out = conn.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        int code = conn.getResponseCode();
        // Integer division keeps only the status class: 200 and 204 give 2 and pass, while 302
        // gives 3 and 404 gives 4, both of which throw.
        if (code / 100 != 2) {
            throw new IOException("HTTP " + code + " from " + url);
        }
        ByteArrayOutputStream res = new ByteArrayOutputStream();
        try (InputStream in = conn.getInputStream()) {
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) != -1;) {
                res.write(buf, 0, n);
            }
        }
        // The bytes are decoded as UTF-8 whatever charset the response declares.
        return new String(res.toByteArray(), StandardCharsets.UTF_8);
    }
}
