/*
 * Each test writes its own conf file under a temp dir, and the server rereads that file on every
 * conf request. Edits made during a test therefore reach the service at its next reload. The first
 * test adds an interface after startup. The second checks that counts survive a successful reload
 * and that the watch list survives a refused one.
 */
package com.zentezo.interfaceMonitor.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.zentezo.interfaceMonitor.InterfaceMonitorService;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import monitor.MonitorServer;

/**
 * 定期重新加载监控清单测试
 *
 */
class ReloadTest {

    @Test
    void countsAnInterfaceAddedToTheConfAfterTheNextReload(@TempDir Path dir) throws Exception {
        Path conf = dir.resolve("conf.json");
        // Client 1001 is known but watches nothing, so the conf request succeeds with an empty
        // list.
        Files.write(conf, "{\"1001\": []}".getBytes(StandardCharsets.UTF_8));
        MonitorServer server = new MonitorServer(0, conf.toString());
        InterfaceMonitorService monitor = new InterfaceMonitorServiceImpl(200, "1001",
                "127.0.0.1", server.url(), 500);
        monitor.processor("/order/pay", 50, 1);
        // Null means the report holds no entry at all for /order/pay.
        assertEquals(null, ReportTest.infos(server.nextReport(), "/order/pay"));

        Files.write(conf, ("{\"1001\": [{\"name\": \"/order/pay\", \"result\": 1, "
                + "\"timeOutLevel1\": 100, \"timeOutLevel2\": 200, \"timeOutLevel3\": 300}]}")
                .getBytes(StandardCharsets.UTF_8));
        // The entry is counted only after the next reload, so call until a report holds it.
        Map<?, ?> infos = null;
        // The loop stops once a report holds the entry with a nonzero count, or after 20 rounds.
        // Each nextReport waits at most 3 seconds.
        for (int i = 0; i < 20 && (infos == null || infos.get("count").equals(0)); i++) {
            monitor.processor("/order/pay", 50, 1);
            infos = ReportTest.infos(server.nextReport(), "/order/pay");
        }
        assertNotNull(infos);
        assertEquals(1, infos.get("count"));
    }

    @Test
    void keepsCountsAcrossAReloadAndTheWatchListAcrossAFailedOne(@TempDir Path dir)
            throws Exception {
        Path conf = dir.resolve("conf.json");
        // The shared stub conf is copied so that this test can rewrite it without touching other
        // tests.
        Files.copy(Paths.get("stubs/monitor-conf.json"), conf);
        MonitorServer server = new MonitorServer(0, conf.toString());
        InterfaceMonitorService monitor = new InterfaceMonitorServiceImpl(1500, "1001",
                "127.0.0.1", server.url(), 200);
        monitor.processor("/order/create", 150, 1);
        // By now at least one reload has gone through while the file still lists client 1001.
        Thread.sleep(300);
        // The server now refuses the client, so the next reloads fail.
        Files.write(conf, "{}".getBytes(StandardCharsets.UTF_8));
        Thread.sleep(300);
        monitor.processor("/order/create", 250, 1);
        Map<?, ?> infos = ReportTest.infos(server.nextReport(), "/order/create");
        assertNotNull(infos);
        // A count of 2 means the first call kept its count through the reload and /order/create
        // stayed watched after the refused reloads.
        assertEquals(2, infos.get("count"));
    }
}
