/*
 * Drives the monitor as a web application would. It feeds six calls to a service whose report span
 * is 1000 ms, including one call with result 0 and one URL outside the watch list.
 */
package com.zentezo.interfaceMonitor;

import com.zentezo.interfaceMonitor.impl.InterfaceMonitorServiceImpl;

/**
 * 接口监控示例:像web应用一样调用接口监控,并等待一次上报
 *
 */
public class MonitorExample {
    /**
     * 示例入口
     * @param args    监控服务端地址和客户端ID
     * @throws InterruptedException    等待被中断
     */
    public static void main(String[] args) throws InterruptedException {
        InterfaceMonitorService monitor = new InterfaceMonitorServiceImpl(1000, args[1],
                "127.0.0.1", args[0], 60000);
        monitor.processor("/order/create", 50, 1);
        monitor.processor("/order/create", 150, 1);
        monitor.processor("/order/create", 350, 1);
        monitor.processor("/order/create", 80, 0);
        monitor.processor("/order/query", 30, 1);
        monitor.processor("/not/watched", 10, 1);
        // 1500 ms is more than one 1000 ms span, so one report can go out before the exit.
        Thread.sleep(1500);
        // The service's threads never end.
        System.exit(0);
    }
}
