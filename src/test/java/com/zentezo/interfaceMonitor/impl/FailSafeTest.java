/*
 * A fresh service gets 100 ms spans, and then its server is stopped so that every report fails.
 * After 2500 ms, about 25 spans, a restarted server on the same port receives nothing until
 * changeP1killerStatusOn is called.
 */
package com.zentezo.interfaceMonitor.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zentezo.interfaceMonitor.InterfaceMonitorService;

import java.net.URI;
import java.util.Map;

import org.junit.jupiter.api.Test;

import monitor.MonitorServer;

/**
 * 连续上报失败后停止监控、心跳成功后恢复测试
 *
 */
class FailSafeTest {

    @Test
    void stopsAfterRepeatedFailuresUntilAHeartbeatSucceeds() throws Exception {
        MonitorServer server = new MonitorServer(0, "stubs/monitor-conf.json");
        String url = server.url();
        InterfaceMonitorService monitor = new InterfaceMonitorServiceImpl(100, "1001",
                "127.0.0.1", url, 60000);
        server.stop();
        // More than ten failed reports, one each span.
        Thread.sleep(2500);
        monitor.processor("/order/create", 150, 1);

        server = new MonitorServer(URI.create(url).getPort(), "stubs/monitor-conf.json");
        // Polling waits up to 3 seconds, and null means no report arrived in that time.
        assertEquals(null, server.nextReport());
        InterfaceMonitorServiceImpl.changeP1killerStatusOn();
        monitor.processor("/order/create", 350, 1);
        Map<?, ?> infos = ReportTest.infos(server.nextReport(), "/order/create");
        assertEquals(1, infos.get("count"));
        assertEquals(1, infos.get("level_3_count"));
    }
}
