package kd.fi.arapcommon.util;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 发票云报文加密：AES-128-GCM。
 * <p>
 * 密钥为 16 个字符（UTF-8 编码后 16 字节）；每次加密随机生成 12 字节 IV，密文带 128 位认证标签。
 * 结果为 Base64(IV + 密文)。密钥长度不是 16 字节时返回空串，调用方据此提示密钥长度错误。
 */
public class AES128 {

    private static final int KEY_LENGTH = 16;

    private static final int IV_LENGTH = 12;

    private static final int TAG_BITS = 128;

    private static final SecureRandom RANDOM = new SecureRandom();

    private AES128() {
    }

    /**
     * 加密查询报文
     *
     * @param content 明文（JSON 报文）
     * @param key 16 位密钥
     * @return Base64 密文；密钥长度不对时为空串
     * @throws GeneralSecurityException 加密失败
     */
    public static String encrypt(String content, String key) throws GeneralSecurityException {
        // Length is checked in bytes after UTF-8 encoding, so 16 characters that include non-ASCII
        // ones are rejected. Rejection returns an empty string, not an exception.
        if (key == null || key.getBytes(StandardCharsets.UTF_8).length != KEY_LENGTH) {
            return "";
        }
        byte[] iv = new byte[IV_LENGTH];
        // A fresh random IV is drawn for every call; GCM loses confidentiality if an IV is reused
        // with the same key.
        RANDOM.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
                new GCMParameterSpec(TAG_BITS, iv));
        // Output is the ciphertext followed by the 16-byte tag. A 20-byte plaintext gives 12 + 20
        // + 16 = 48 bytes, which is 64 Base64 characters.
        byte[] encrypted = cipher.doFinal(content.getBytes(StandardCharsets.UTF_8));
        ByteBuffer buffer = ByteBuffer.allocate(iv.length + encrypted.length);
        // The IV goes first, so the receiver splits off the first 12 bytes before decrypting.
        buffer.put(iv).put(encrypted);
        return Base64.getEncoder().encodeToString(buffer.array());
    }

    /**
     * 加密下载接口的报文，格式同 {@link #encrypt(String, String)}
     *
     * @param content 明文（JSON 报文）
     * @param key 16 位密钥
     * @return Base64 密文；密钥长度不对时为空串
     * @throws GeneralSecurityException 加密失败
     */
    public static String encrypt4Download(String content, String key) throws GeneralSecurityException {
        return encrypt(content, key);
    }
}
