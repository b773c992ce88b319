/*
 * Accumulates timing figures for one url and result pair. addOne adds each call's time to a
 * running total and count, and bumps the counter of every level the time exceeds. getParam renders
 * the totals and the average as a JSON object, and reset zeroes the counters for the next period.
 * The counters are AtomicInteger, so each single update is atomic, while url, result and the three
 * levels are plain fields.
 */
package com.zentezo.interfaceMonitor;

import com.zentezo.commons.util.JsonUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 接口监控bean
 *
 */
public class MonitorBean {
    /**
     * 构造函数
     */
    public MonitorBean() {
        // Leaves url null and all three levels at zero, so with this constructor any positive time
        // counts at all three levels.
        count = new AtomicInteger();
        sumTime = new AtomicInteger();
        t1Count = new AtomicInteger();
        t2Count = new AtomicInteger();
        t3Count = new AtomicInteger();
    }

    /**
     * 构造函数
     * 
     * @param url
     *            请求的url
     * @param result
     *            请求的结果
     * @param t1
     *            处理耗时TP1(毫秒)
     * @param t2
     *            处理耗时TP2(毫秒)
     * @param t3
     *            处理耗时TP3(毫秒)
     */
    public MonitorBean(String url, int result, int t1, int t2, int t3) {
        this.url = url;
        this.result = result;
        count = new AtomicInteger();
        sumTime = new AtomicInteger(0);
        t1Count = new AtomicInteger(0);
        t2Count = new AtomicInteger(0);
        t3Count = new AtomicInteger(0);
        this.t1 = t1;
        this.t2 = t2;
        this.t3 = t3;
    }

    /**
     * 生成key值
     * 
     * @param url
     *            请求的url
     * @param result
     *            请求的结果
     * @return    返回生成的key值
     */
    public static String getKey(String url, int result) {
        // Joins url and result with an underscore, e.g. url /a and result 1 give /a_1. The
        // instance getKey builds the same string, which is how a processor lookup finds the bean
        // that a config entry created.
        return url + "_" + result;
    }

    /**
     * 生成key值
     * @return    返回生成的key值
     */
    public String getKey() {
        return url + "_" + result;
    }

    /**
     * 新增一条接口监控记录
     * @param time    处理时间
     */
    public void addOne(int time) {
        sumTime.addAndGet(time);
        count.incrementAndGet();
        // flag is the highest level the time strictly exceeds, and a time equal to a level does
        // not exceed it: with levels 100, 200 and 500, a time of 300 gives flag 2.
        int flag = 0;
        if (time > t3) {
            flag = 3;
        } else if (time > t2) {
            flag = 2;
        } else if (time > t1) {
            flag = 1;
        }
        // The cases fall through, so each counter counts the calls slower than its own level: flag
        // 2 increments t2Count and then t1Count, and leaves t3Count unchanged.
        switch (flag) {
        case 3:
            t3Count.incrementAndGet();
        case 2:
            t2Count.incrementAndGet();
        case 1:
            t1Count.incrementAndGet();
        default:
        }
    }

    /**
     * 获取接口监控记录
     * @return    返回接口监控记录内容
     */
    public StringBuffer getParam() {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("count", count.get());
        map.put("level_1_count", t1Count.get());
        map.put("level_2_count", t2Count.get());
        map.put("level_3_count", t3Count.get());
        // Guards the division when nothing was recorded in the period, so the average reads 0.0
        // instead of NaN.
        if (count.get() == 0) {
            map.put("avg_time", 0.0);
        } else {
            // Multiplying by 100.0 and then dividing by 100.0 leaves the plain mean as a double: a
            // sumTime of 250 over a count of 4 gives 62.5.
            map.put("avg_time",
                    ((100.0 * sumTime.get() / count.get()) / 100.0));
        }
        // The outer object is assembled by hand around the serialized map, e.g.
        // {"name":"/a","result":"1","infos":{...}}, with result written as a string.
        StringBuffer one = new StringBuffer();
        one.append("{\"name\":\"");
        one.append(url);
        one.append("\",");

        one.append("\"result\":\"");
        one.append(result);
        one.append("\",");

        one.append("\"infos\":");
        one.append(JsonUtil.toJson(map));

        one.append("}");
        return one;
    }

    /**
     * 初始化数据
     */
    public void reset() {
        // Zeroes only the counters; url, result and the three levels stay, so the bean keeps
        // collecting in the next period.
        count.set(0);
        sumTime.set(0);
        t1Count.set(0);
        t2Count.set(0);
        t3Count.set(0);
    }

    /**
     * 修改处理耗时
     * @param t1    处理耗时TP1(毫秒)
     * @param t2    处理耗时TP2(毫秒)
     * @param t3    处理耗时TP3(毫秒)
     */
    public void setLevels(int t1, int t2, int t3) {
        // Existing counts are kept, so counts gathered under the old levels are reported together
        // with later ones.
        this.t1 = t1;
        this.t2 = t2;
        this.t3 = t3;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("MonitorBean [url=");
        builder.append(url);
        builder.append(", count=");
        builder.append(count);
        builder.append(", sumTime=");
        builder.append(sumTime);
        builder.append(", result=");
        builder.append(result);
        builder.append(", t1Count=");
        builder.append(t1Count);
        builder.append(", t2Count=");
        builder.append(t2Count);
        builder.append(", t3Count=");
        builder.append(t3Count);
        builder.append(", t1=");
        builder.append(t1);
        builder.append(", t2=");
        builder.append(t2);
        builder.append(", t3=");
        builder.append(t3);
        builder.append("]");
        return builder.toString();
    }

    /** 请求的url **/
    private String url;
    /** 请求的接口次数 **/
    private AtomicInteger count;
    /** 请求接口的总时间 **/
    private AtomicInteger sumTime;
    /** 请求的结果 **/
    private int result;
    /** 耗时超过TP1的次数 **/
    private AtomicInteger t1Count;
    /** 耗时超过TP2的次数 **/
    private AtomicInteger t2Count;
    /** 耗时超过TP3的次数 **/
    private AtomicInteger t3Count;

    /** 处理耗时TP1(毫秒) **/
    private int t1;
    /** 处理耗时TP2(毫秒) **/
    private int t2;
    /** 处理耗时TP3(毫秒) **/
    private int t3;
}
