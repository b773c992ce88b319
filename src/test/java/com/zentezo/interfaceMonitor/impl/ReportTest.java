/*
 * One service with 300 ms spans is fed four watched calls, one call with result 0 and one
 * unwatched URL. The test then checks the first report's client fields and statistics, and checks
 * that the next span reports the same entry at zero. infos finds an interface's statistics in a
 * parsed report.
 */
package com.zentezo.interfaceMonitor.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zentezo.interfaceMonitor.InterfaceMonitorService;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import monitor.MonitorServer;

/**
 * 监控清单、计数和上报测试
 *
 */
class ReportTest {

    @Test
    void countsWatchedCallsAndReportsThemOncePerSpan() throws Exception {
        MonitorServer server = new MonitorServer(0, "stubs/monitor-conf.json");
        InterfaceMonitorService monitor = new InterfaceMonitorServiceImpl(300, "1001",
                "127.0.0.1", server.url(), 60000);
        // Times 50, 150, 250 and 350 give 3 above 100, 2 above 200 and 1 above 300. The mean is
        // 800/4 = 200.0.
        for (int time : new int[] {50, 150, 250, 350}) {
            monitor.processor("/order/create", time, 1);
        }
        // Neither this result-0 call nor /other is expected in the count of 4.
        monitor.processor("/order/create", 80, 0);
        monitor.processor("/other", 10, 1);

        Map<?, ?> report = server.nextReport();
        // The client ID is given as the string "1001" but must come back as a JSON number.
        assertEquals(1001, report.get("clientId"));
        assertEquals("127.0.0.1", report.get("ip"));
        Map<?, ?> infos = infos(report, "/order/create");
        assertEquals(4, infos.get("count"));
        assertEquals(3, infos.get("level_1_count"));
        assertEquals(2, infos.get("level_2_count"));
        assertEquals(1, infos.get("level_3_count"));
        assertEquals(200.0, infos.get("avg_time"));
        // The entry stays in the next report, but its count is back to 0 after the report.
        assertEquals(0, infos(server.nextReport(), "/order/create").get("count"));
    }

    /**
     * 取上报中某个接口的统计
     * @param report    上报内容
     * @param name      接口url
     * @return    返回统计内容,没有该接口返回null
     */
    static Map<?, ?> infos(Map<?, ?> report, String name) {
        Map<?, ?> found = null;
        for (Object one : (List<?>) report.get("monitorInfos")) {
            if (name.equals(((Map<?, ?>) one).get("name"))) {
                // Two entries with the same name fail the test rather than one hiding the other.
                assertEquals(null, found, "one entry for " + name);
                found = (Map<?, ?>) ((Map<?, ?>) one).get("infos");
            }
        }
        // Null when no entry has the name.
        return found;
    }
}
