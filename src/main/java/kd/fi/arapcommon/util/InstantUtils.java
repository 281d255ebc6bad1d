package kd.fi.arapcommon.util;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

/**
 * 时间点工具
 */
public class InstantUtils {

    private InstantUtils() {
    }

    /**
     * 按格式把时间点格式化为本地时区的文本
     *
     * @param instant 时间点
     * @param pattern 格式，如 yyyy-MM-dd HH:mm:ss
     * @return 文本，时间点为 null 时为 null
     */
    public static String getInstantString(Instant instant, String pattern) {
        if (instant == null) {
            return null;
        }
        // Uses the JVM default zone, so the same instant can print differently on servers in
        // different zones. A bad pattern throws IllegalArgumentException.
        return DateTimeFormatter.ofPattern(pattern).withZone(ZoneId.systemDefault()).format(instant);
    }
}
