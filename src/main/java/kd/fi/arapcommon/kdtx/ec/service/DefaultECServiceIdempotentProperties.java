/*
 * Builds idempotency properties for an EC branch service call. The parameter is serialized to JSON
 * and hashed with SHA-256, and the hex digest is joined to the service name with a colon. The same
 * service called with equal parameters therefore always gets the same key.
 */
package kd.fi.arapcommon.kdtx.ec.service;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.kdtx.common.idemponent.properties.IdempotentProperties;

/**
 * EC 分支服务默认的幂等属性：幂等键 = 服务类名 + ":" + 调用参数（按字段排序的 JSON）的 SHA-256 摘要，
 * 同一服务以相同参数的调用视为同一次调用。
 */
public class DefaultECServiceIdempotentProperties {

    private DefaultECServiceIdempotentProperties() {
    }

    /**
     * 生成幂等属性
     *
     * @param serviceName 服务类名
     * @param param 调用参数
     * @return 幂等属性
     */
    public static IdempotentProperties generate(String serviceName, Object param) {
        // Sorting both map keys and bean fields makes the JSON, and so the hash, independent of
        // insertion or declaration order.
        String paramJson = JSON.toJSONString(param, SerializerFeature.MapSortField, SerializerFeature.SortField);
        return new IdempotentProperties(serviceName + ":" + sha256(paramJson));
    }

    private static String sha256(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = digest.digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(bytes.length * 2);
            for (byte b : bytes) {
                // Each byte becomes two lowercase hex digits, high nibble first, and the masks
                // drop the sign bits of negative bytes, so a 32-byte digest always gives 64
                // characters.
                sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 is a required algorithm on every Java platform, so this checked exception is
            // only rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }
}
