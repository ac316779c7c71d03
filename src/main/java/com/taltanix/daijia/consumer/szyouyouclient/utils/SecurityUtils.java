/*
 * Signs request parameters by hashing a key-sorted query string with SHA-256.
 */
package com.taltanix.daijia.consumer.szyouyouclient.utils;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;

/**
 * 请求签名
 */
public class SecurityUtils {

    /**
     * 参数按名字排序，拼成 "k1=v1&k2=v2"，取其 SHA-256（小写十六进制）
     */
    public static String getToken(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        // The TreeMap copy sorts by key, so {b=2, a=1} and {a=1, b=2} both give "a=1&b=2"; a null
        // value is written as "null".
        for (Map.Entry<String, String> entry : new TreeMap<>(params).entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(entry.getKey()).append('=').append(entry.getValue());
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(sb.toString().getBytes("UTF-8"));
            // %064x adds leading zeros, because BigInteger drops zero bytes from the front and the
            // hex text would otherwise come out shorter than 64 characters.
            return String.format("%064x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
