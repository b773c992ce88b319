package com.zentezo.interfaceMonitor;

/**
 * 接口监控主要类
 * 
 *
 */
public interface InterfaceMonitorService {
    /**
     * 接口监控入口
     * 
     * @param url
     *            请求的url
     * @param time
     *            处理耗时(毫秒)
     * @param result
     *            处理结果
     */
    void processor(String url, int time, final int result);
}
