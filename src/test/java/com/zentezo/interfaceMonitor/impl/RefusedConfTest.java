/*
 * Client 2002 is absent from the conf file, so the server answers result "0". The service is still
 * expected to send reports, but with an empty monitorInfos list.
 */
package com.zentezo.interfaceMonitor.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zentezo.interfaceMonitor.InterfaceMonitorService;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import monitor.MonitorServer;

/**
 * 监控清单被拒绝测试
 *
 */
class RefusedConfTest {

    @Test
    void countsNothingForAClientThatTheServerRefuses() throws Exception {
        MonitorServer server = new MonitorServer(0, "stubs/monitor-conf.json");
        InterfaceMonitorService monitor = new InterfaceMonitorServiceImpl(200, "2002",
                "127.0.0.1", server.url(), 60000);
        monitor.processor("/order/create", 150, 1);
        assertEquals(Collections.emptyList(), server.nextReport().get("monitorInfos"));
    }
}
