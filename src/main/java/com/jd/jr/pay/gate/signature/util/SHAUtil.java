/*
 * Turns a string into a lowercase hexadecimal digest for the signing helpers.
 */
package com.jd.jr.pay.gate.signature.util;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 摘要工具类
 */
public class SHAUtil {

    /**
     * 计算字符串UTF-8字节的摘要，encName为空时用SHA-256，返回小写十六进制；算法不存在时返回null
     */
    public static String Encrypt(String strSrc, String encName) {
        try {
            byte[] digest = MessageDigest.getInstance(encName == null ? "SHA-256" : encName)
                    .digest(strSrc.getBytes(StandardCharsets.UTF_8));
            // The signum 1 keeps the value positive, and %0Nx pads with zeros to twice the byte
            // count, so leading zero bytes survive; a 32-byte SHA-256 result always gives 64
            // characters.
            return String.format("%0" + digest.length * 2 + "x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }
}
