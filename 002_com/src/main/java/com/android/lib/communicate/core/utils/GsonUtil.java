package com.android.lib.communicate.core.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.Arrays;
import java.util.List;

/**
 * 1. JSON 处理 <br>
 * <p>
 * 2.
 **/
public class GsonUtil {

    /**
     * 1. 自定义序列化方式 <br>
     * <p>
     * 2.
     */
    private final static String PATTERN = "yyyy-MM-dd HH:mm:ss";
    private final static Gson gson =
            new GsonBuilder()
                    .setDateFormat(PATTERN)
                    .disableHtmlEscaping()
                    .create();

    /**
     * 1. 将对象转为Json <br>
     * <p>
     * 2.
     *
     * @param src 对象
     * @return JSON字符串
     */
    public static String toJson(Object src) {
        return gson.toJson(src);
    }

    /**
     * 1. 将Json数据解析成相应的映射对象 <br>
     * <p>
     * 2.
     *
     * @param jsonData   JSON数据
     * @param entityType 对象类型
     * @param <T>        对象
     * @return 对象
     */
    public static <T> T parseJson(String jsonData, Class<T> entityType) {
        return gson.fromJson(jsonData, entityType);
    }

    /**
     * 1. 将Json数组解析成相应的映射数组对象 <br>
     * <p>
     * 2.
     *
     * @param jsonArrayData JSON数组数据
     * @param typeToken     对象类型数组 如：TypeToken<List<User>> {(com.google.gson.reflect.)}
     * @param <T>           对象
     * @return 对象列表
     */
    public static <T> List<T> parseJsonArray(String jsonArrayData, TypeToken<List<T>> typeToken) {

        return gson.fromJson(jsonArrayData, typeToken.getType());
    }

    /**
     * 1. 将Json数组格式的字符串转换为List<T>对象：
     *        先按数组类型（如 MyBean[].class）解析，再转为列表
     * <p>
     * 2.
     *
     * @param json json字符串（json数组格式）
     * @param type 解析后的数组类型 （json数组中对象的属性）
     * @return 对象列表
     */
    public static <T> List<T> parseJsonArray(String json, Class<T[]> type) {

        T[] list = gson.fromJson(json, type);

        return Arrays.asList(list);


    }
}
