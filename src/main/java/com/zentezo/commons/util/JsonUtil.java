package com.zentezo.commons.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * JSON转换工具
 *
 */
public class JsonUtil {
    /**
     * 对象转换为JSON
     * 
     * @param object
     *            要转换的对象
     * @return    返回JSON字符串
     */
    public static String toJson(Object object) {
        try {
            return MAPPER.writeValueAsString(object);
        } catch (JsonProcessingException e) {
            // Writing failures are rethrown unchecked, so callers of toJson need no throws clause.
            // toBean still throws the checked IOException.
            throw new UncheckedIOException(e);
        }
    }

    /**
     * JSON转换为对象
     * 
     * @param json
     *            JSON字符串
     * @param type
     *            对象类型
     * @return    返回转换后的对象
     * @throws IOException    JSON格式错误
     */
    public static <T> T toBean(String json, Class<T> type) throws IOException {
        return MAPPER.readValue(json, type);
    }

    /** 共用的JSON转换器 **/
    private static final ObjectMapper MAPPER = new ObjectMapper();
}
