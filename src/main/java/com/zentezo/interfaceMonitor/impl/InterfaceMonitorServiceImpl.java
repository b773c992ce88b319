/*
 * Collects per-url, per-result timing counts from processor calls and pushes them to a remote
 * collector, keeping all state in static fields shared by every instance. The constructor stores
 * the connection settings and loads the list of monitored url and result pairs through initConf.
 * It then starts three daemon threads: one reloads that list every reflashDelta milliseconds, one
 * sends a heartbeat every five minutes, and one posts and resets the counts every spanTime
 * milliseconds. Failed sends raise failCount, and once it is past ten, p1killerStatus turns off,
 * which stops both recording and sending until a heartbeat succeeds.
 */
package com.zentezo.interfaceMonitor.impl;

import com.zentezo.commons.util.HttpClientUtil;
import com.zentezo.commons.util.JsonUtil;
import com.zentezo.interfaceMonitor.InterfaceMonitorService;
import com.zentezo.interfaceMonitor.MonitorBean;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 调用接口
 * 
 * 
 */
public class InterfaceMonitorServiceImpl implements InterfaceMonitorService {
    private static final Logger logger = LoggerFactory
            .getLogger(InterfaceMonitorServiceImpl.class);

    /**
     * spanTime, clientId, ip and host are static and set by the constructor for the background
     * threads. clientId must parse as an int, because both the config request and the send request
     * call Integer.parseInt on it.
     */
    private static long spanTime;
    
    private static String clientId;
    private static String ip;
    private static String host;
    /**
     * Keyed by MonitorBean.getKey. It is volatile because initConf swaps in a whole new map, which
     * processor and send read without locking.
     */
    private static volatile Map<String, MonitorBean> monitorBeanMap =
            new ConcurrentHashMap<String, MonitorBean>();
    /**
     * These flags are static, so every instance shares one state.
     */
    private static volatile boolean p1killerStatus = true;
    /**
     * Counts send failures since the last successful heartbeat; checkP1killerStatus compares it
     * with 10.
     */
    private static AtomicInteger failCount = new AtomicInteger(0);
    private long reflashDelta;

    /**
     * 构造函数
     * @param spanTimeValue       请求时间间隔
     * @param clientIdValue       客户端ID
     * @param ipValue             IP地址
     * @param hostValue           主机地址
     * @param reflashDelta        初始化的时间间隔
     */
    public InterfaceMonitorServiceImpl(long spanTimeValue, String clientIdValue,
            String ipValue, String hostValue, long reflashDelta) {
        // These assignments write shared static state, so a second instance replaces the settings
        // of the first and starts its own three threads.
        spanTime = spanTimeValue;
        clientId = clientIdValue;
        ip = ipValue;
        host = hostValue;
        this.reflashDelta = reflashDelta;
        // Runs the first load on the caller's thread before any thread starts, so if the request
        // succeeds, processor can match keys as soon as the constructor returns.
        initConf();
        // Daemon threads, so they do not keep the JVM from exiting.
        Thread initConfThread = new Thread(new InitConfTask(reflashDelta));
        initConfThread.setDaemon(true);
        initConfThread.start();
        Thread heartbeatThread = new Thread(new ChangeP1KillerStatusOnTask());
        heartbeatThread.setDaemon(true);
        heartbeatThread.start();
        Thread sendThread = new Thread(sendToP1KillerTask);
        sendThread.setDaemon(true);
        sendThread.start();
    }

    /**
     * 初始化配置
     */
    public static void initConf() {
        // The new map replaces the old one only once the request succeeds. A bean whose url and
        // result are still listed moves to it with its unsent counts and takes the new levels.
        try {
            //新的接口监控时间记录
            Map<String, MonitorBean> newMap = new ConcurrentHashMap<String, MonitorBean>();

            //推送接口监控的内容
            String req = "jsonStr={\"clientId\":" + Integer.parseInt(clientId)
                    + "}";
            //返回接口监控请求响应信息
            String res = HttpClientUtil.post(host + "/gatherstandard/get.action", req, true);
            // A missing or wrongly typed field throws here or below and lands in the same catch,
            // so the current map stays in use.
            Map resMap = JsonUtil.toBean(res, Map.class);
            //请求失败，抛出错误信息
            if (((String) resMap.get("result")).equals("0")) {
                // A result of "0" means the server refused the request; throwing skips the swap
                // below.
                throw new Exception(res);
            }

            //记录接口监控清单
            ArrayList<Map> monitorTimes = (ArrayList<Map>)resMap.get("p1killerClientConf");
            // Each entry's numeric fields are cast to int, so they must arrive from the JSON
            // parser as Integer values.
            for (Map oneMap : monitorTimes) {
                //接口url
                String url = (String) oneMap.get("name");
                //处理结果
                int result = (int)oneMap.get("result");
                //处理耗时TP1
                int t1 = (int)oneMap.get("timeOutLevel1");
                //处理耗时TP2
                int t2 = (int)oneMap.get("timeOutLevel2");
                //处理耗时TP3
                int t3 = (int)oneMap.get("timeOutLevel3");
                //生成接口监控记录
                MonitorBean bean = monitorBeanMap.get(MonitorBean.getKey(url, result));
                // A new pair starts with zero counts, while a pair that is already listed keeps
                // its unsent counts.
                if (bean == null) {
                    bean = new MonitorBean(url, result, t1, t2, t3);
                } else {
                    bean.setLevels(t1, t2, t3);
                }
                newMap.put(bean.getKey(), bean);
            }
            // Pairs left out of the response are dropped here, together with any counts not yet
            // sent.
            monitorBeanMap = newMap;
            logger.info("finish init monitor :" + monitorBeanMap);
        } catch (Exception ex) {
            logger.error("监控模块初始化失败:", ex);
        }
    }

    /**
     * 开启启用监控状态
     */
    public static void changeP1killerStatusOn() {
        try {

            // Posts an empty body with 500 ms timeouts. Any exception skips the lines below, so
            // the status and failCount change only on success.
            HttpClientUtil.post(host + "/data/put.action",
                    "", 500, 500, true);
            //更改接口监控状态
            p1killerStatus = true;
            failCount.set(0);
            logger.info("心跳成功");
        } catch (Exception ex) {
            //心跳失败，记录错误日志
            logger.error("心跳失败:", ex);
        }
    }

    /**
     * 检查接口监控状态
     */
    private static void checkP1killerStatus() {
        // Tracing from zero: failures one through eleven raise failCount to 11, and the twelfth
        // sees 11 > 10 and turns the status off. It then stays off until a heartbeat succeeds.
        if (failCount.get() > 10) {
            //更改接口监控启动状态
            p1killerStatus = false;
        } else {
            //发送失败累积+1
            failCount.incrementAndGet();
        }
    }

    /**
     * 接口监控入口
     * 
     * @param url
     *            请求的url
     * @param time
     *            处理耗时(毫秒)
     * @param result
     *            请求结果
     */
    public void processor(String url, int time, final int result) {
        try {
            // While the status is off, times are dropped and not counted.
            if (!p1killerStatus) {
                return;
            }
            if (monitorBeanMap == null || monitorBeanMap.isEmpty()) {
                return;
            }
            // A key that is not in the config, such as a result code not listed for that url, is
            // ignored.
            String key = MonitorBean.getKey(url, result);
            MonitorBean value = monitorBeanMap.get(key);
            //链接和结果不在监控范围内
            if (value == null) {
                return;
            }
            value.addOne(time);
        } catch (Exception ex) {
            logger.error("p1killer process error:", ex);
        }
    }

    /**
     * 接口监控统计线程
     */
    Runnable sendToP1KillerTask = new Runnable() {
        @Override
        public void run() {
            // send catches every Exception, so one failure does not end this loop.
            while (true) {
                send();
            }
        }
    };

    /**
     * 向p1killer发送监控信息
     */
    private void send() {
        try {
            //等待一个推送间隔
            Thread.sleep(spanTime);
            // While the status is off, the thread keeps sleeping one period at a time without
            // sending, and the counts are not reset.
            if (p1killerStatus) {
                StringBuffer req = new StringBuffer();
                req.append("jsonStr={\"requestId\":\"" + System.currentTimeMillis()
                        + "\",\"clientId\":" + Integer.parseInt(clientId) + ",\"ip\":\"" + ip
                        + "\",\"timestamp\":\"" + System.currentTimeMillis() + "\",");
                //统计结果
                req.append("\"monitorInfos\":[");
                // Each bean's figures are read and its counters zeroed in turn, so each batch
                // covers about one spanTime.
                for (MonitorBean bean : monitorBeanMap.values()) {
                    req.append(bean.getParam());
                    //重置接口链接耗时统计
                    bean.reset();
                    req.append(",");
                }
                // Removes the trailing comma left by the loop; for an empty map there is no comma,
                // and the array stays [].
                if (!monitorBeanMap.isEmpty()) {
                    req.replace(req.lastIndexOf(","), req.lastIndexOf(",") + 1,
                            "");
                }
                req.append("]");
                req.append("}");
                //推送总览信息
                String result = HttpClientUtil.post(host  + "/data/put.action", req.toString(), 500, 500, true);
                logger.debug("post{} response{}", req.toString(), result);
            }
        } catch (Exception ex) {
            //增加监控累积失败次数
            checkP1killerStatus();
            logger.error("deal monitorBeanMap error:", ex);
        }

    }

}
