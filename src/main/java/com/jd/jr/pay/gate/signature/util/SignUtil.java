/*
 * Builds the ordered name=value text that form signatures are computed over, taking it from either
 * a Map or an object's fields.
 */
package com.jd.jr.pay.gate.signature.util;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;

/**
 * 表单数据签名原文工具类
 */
public class SignUtil {

    /**
     * 生成签名原文：Map的各项或对象的非静态成员按名称排序，去掉unSignedKeyList中的字段和空值，以name=value&连接
     */
    public static String signString(Object obj, List<String> unSignedKeyList) throws IllegalAccessException {
        // The TreeMap sorts keys in natural String order, which sets the order of pairs in the
        // result.
        TreeMap<String, Object> map = new TreeMap<>();
        if (obj instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) obj).entrySet()) {
                // String.valueOf turns a null key into "null"; if two keys give the same string,
                // the one iterated later replaces the earlier.
                map.put(String.valueOf(entry.getKey()), entry.getValue());
            }
        } else {
            for (Map.Entry<String, Field> entry : JdPayXmlUtil.fields(obj.getClass()).entrySet()) {
                map.put(entry.getKey(), entry.getValue().get(obj));
            }
        }
        StringBuilder source = new StringBuilder();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            String value = Objects.toString(entry.getValue(), null);
            // Null and empty values are both skipped: {amount=1, note=, currency=CNY} yields
            // amount=1&currency=CNY. Values are not escaped, so an & or = inside a value passes
            // through as it is.
            if (!unSignedKeyList.contains(entry.getKey()) && StringUtils.isNotEmpty(value)) {
                // The separator is written only before the second and later pairs.
                source.append(source.length() == 0 ? "" : "&").append(entry.getKey()).append('=').append(value);
            }
        }
        return source.toString();
    }
}
