/*
 * Tests MonitorBean's counting rules. Each test adds times, turns getParam() back into a map with
 * JsonUtil.toBean and reads the nested infos map.
 */
package com.zentezo.interfaceMonitor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zentezo.commons.util.JsonUtil;

import java.io.IOException;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * 接口监控bean的计数规则测试
 *
 */
class MonitorBeanTest {

    @Test
    void countsLevelsAboveEachThresholdAndGivesThePlainMean() throws IOException {
        // Thresholds are 100, 200 and 300. A level counts only times strictly above its threshold:
        // 150, 200, 300 and 350 give 4 for level 1, 300 and 350 give 2 for level 2, and 350 gives
        // 1 for level 3.
        MonitorBean bean = new MonitorBean("/order/create", 1, 100, 200, 300);
        for (int time : new int[] {100, 150, 200, 300, 350}) {
            bean.addOne(time);
        }
        Map<?, ?> param = JsonUtil.toBean(bean.getParam().toString(), Map.class);
        assertEquals("/order/create", param.get("name"));
        // The result is passed as the int 1 but is expected back as the string "1".
        assertEquals("1", param.get("result"));
        Map<?, ?> infos = (Map<?, ?>) param.get("infos");
        assertEquals(5, infos.get("count"));
        assertEquals(4, infos.get("level_1_count"));
        assertEquals(2, infos.get("level_2_count"));
        assertEquals(1, infos.get("level_3_count"));
        // The mean is (100+150+200+300+350)/5 = 1100/5 = 220.0.
        assertEquals(220.0, infos.get("avg_time"));
    }

    @Test
    void resetClearsEveryCount() throws IOException {
        MonitorBean bean = new MonitorBean("/order/create", 1, 100, 200, 300);
        bean.addOne(350);
        bean.reset();
        Map<?, ?> param = JsonUtil.toBean(bean.getParam().toString(), Map.class);
        Map<?, ?> infos = (Map<?, ?>) param.get("infos");
        for (String name : new String[] {"count", "level_1_count", "level_2_count", "level_3_count"}) {
            assertEquals(0, infos.get(name), name);
        }
        // After reset there are no calls, yet the mean is expected to be 0.0 rather than a
        // failure.
        assertEquals(0.0, infos.get("avg_time"));
    }

    @Test
    void givesTheMeanOfALargeTotal() throws IOException {
        MonitorBean bean = new MonitorBean("/order/create", 1, 100, 200, 300);
        bean.addOne(30000000);
        Map<?, ?> param = JsonUtil.toBean(bean.getParam().toString(), Map.class);
        // A single time of 30000000 must come back as exactly that mean.
        assertEquals(30000000.0, ((Map<?, ?>) param.get("infos")).get("avg_time"));
    }
}
