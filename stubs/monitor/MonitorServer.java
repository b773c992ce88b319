/*
 * Stand-in for the monitoring server, for the tests and the README's example: it serves each
 * client's watch list from a JSON conf file and keeps the reports that the library posts.
 */
package monitor;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * 监控服务端替身
 *
 */
public class MonitorServer {
    /**
     * 启动服务端
     * @param args    端口和配置文件
     * @throws IOException    端口无法监听
     */
    public static void main(String[] args) throws IOException {
        new MonitorServer(Integer.parseInt(args[0]), args[1]);
    }

    /**
     * 构造函数
     * @param port        监听的端口(0为任意空闲端口)
     * @param confFile    配置文件:客户端ID对应的接口监控清单
     * @throws IOException    端口无法监听
     */
    public MonitorServer(int port, String confFile) throws IOException {
        this.confFile = confFile;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/gatherstandard/get.action", this::getConf);
        server.createContext("/data/put.action", this::putData);
        server.start();
    }

    /**
     * 服务端地址
     * @return    返回服务端地址
     */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * 停止服务端
     */
    public void stop() {
        server.stop(0);
    }

    /**
     * 取下一条监控上报,最多等待3秒
     * @return    返回上报内容,超时返回null
     * @throws InterruptedException    等待被中断
     */
    public Map<?, ?> nextReport() throws InterruptedException {
        return reports.poll(3, TimeUnit.SECONDS);
    }

    private void getConf(HttpExchange exchange) throws IOException {
        Map<?, ?> req = MAPPER.readValue(jsonStr(exchange), Map.class);
        Object conf = MAPPER.readValue(new File(confFile), Map.class)
                .get(String.valueOf(req.get("clientId")));
        Map<String, Object> res = new HashMap<String, Object>();
        // A client that the file lacks is refused.
        res.put("result", conf == null ? "0" : "1");
        if (conf != null) {
            res.put("p1killerClientConf", conf);
        }
        answer(exchange, res);
    }

    private void putData(HttpExchange exchange) throws IOException {
        String json = jsonStr(exchange);
        // An empty body is the heartbeat: it is answered and nothing is kept.
        if (json != null) {
            System.out.println("report " + json);
            reports.add(MAPPER.readValue(json, Map.class));
        }
        answer(exchange, Collections.singletonMap("result", "1"));
    }

    private static String jsonStr(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) != -1;) {
                body.write(buf, 0, n);
            }
        }
        for (String field : new String(body.toByteArray(), StandardCharsets.UTF_8).split("&")) {
            if (field.startsWith("jsonStr=")) {
                return URLDecoder.decode(field.substring("jsonStr=".length()), "UTF-8");
            }
        }
        return null;
    }

    private static void answer(HttpExchange exchange, Object res) throws IOException {
        byte[] bytes = MAPPER.writeValueAsBytes(res);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** JSON转换器 **/
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /** 配置文件 **/
    private final String confFile;
    /** HTTP服务 **/
    private final HttpServer server;
    /** 收到的监控上报 **/
    private final BlockingQueue<Map<?, ?>> reports = new LinkedBlockingQueue<Map<?, ?>>();
}
