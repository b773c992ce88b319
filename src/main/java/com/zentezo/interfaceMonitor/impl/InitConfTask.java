/*
 * Reloads the monitoring configuration in an endless loop: each pass sleeps reflashDelta
 * milliseconds and then calls initConf. An interrupt only prints its stack trace, and the loop
 * goes on.
 */
package com.zentezo.interfaceMonitor.impl;

/**
 * 定期初始化配置
 * 
 * 
 */
public class InitConfTask implements Runnable {

    /**
     * 构造函数
     * @param reflashDelta    初始化的时间间隔
     */
    public InitConfTask(long reflashDelta) {
        this.reflashDelta = reflashDelta;
    }

    /**
     * 线程执行
     */
    public void run() {
        while (true) {
            try {
                Thread.sleep(reflashDelta);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            InterfaceMonitorServiceImpl.initConf();
        }
    }

    /** 刷新的时间间隔 **/
    private long reflashDelta;
}
