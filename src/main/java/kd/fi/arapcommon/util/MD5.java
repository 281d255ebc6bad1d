/*
 * Computes MD5 over the UTF-8 bytes and writes each byte as two lowercase hex digits.
 */
package kd.fi.arapcommon.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 摘要工具（发票云接口签名）
 */
public class MD5 {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private MD5() {
    }

    /**
     * 计算字符串（UTF-8）的 MD5 摘要
     *
     * @param source 原文
     * @return 32 位小写十六进制摘要，原文为 null 时为 null
     */
    public static String md5crypt(String source) {
        if (source == null) {
            return null;
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = digest.digest(source.getBytes(StandardCharsets.UTF_8));
            // Two characters per byte, so 16 digest bytes give 32 characters.
            char[] chars = new char[bytes.length * 2];
            for (int i = 0; i < bytes.length; i++) {
                // Java bytes are signed, so `>> 4` sign-extends and `& 0x0f` keeps the high
                // nibble; byte 0xAB (-85) gives 'a' then 'b'.
                chars[i * 2] = HEX[(bytes[i] >> 4) & 0x0f];
                chars[i * 2 + 1] = HEX[bytes[i] & 0x0f];
            }
            return new String(chars);
        } catch (NoSuchAlgorithmException e) {
            // Java platforms are required to provide MD5, so this branch only wraps the checked
            // exception.
            throw new IllegalStateException("MD5 is not available", e);
        }
    }
}
