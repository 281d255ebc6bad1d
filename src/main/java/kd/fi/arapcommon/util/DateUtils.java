/*
 * Date helpers for `java.util.Date` that rely on `Calendar` for field arithmetic and on
 * `java.time` for day comparisons, month bounds and construction. Every conversion goes through
 * epoch milliseconds and the system default zone, so results depend on the server's zone setting.
 * Some methods return null for a null date, while the others throw `NullPointerException`.
 */
package kd.fi.arapcommon.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具（按系统默认时区计算）
 */
public class DateUtils {

    private DateUtils() {
    }

    /**
     * 按格式把日期格式化为文本
     *
     * @return 文本，日期为 null 时为 null
     */
    public static String formatString(Date date, String pattern) {
        if (date == null) {
            return null;
        }
        // `SimpleDateFormat` keeps mutable state, so a new one per call lets concurrent callers
        // use this method.
        return new SimpleDateFormat(pattern).format(date);
    }

    /**
     * 按格式解析日期文本
     *
     * @return 日期，文本为空时为 null
     * @throws IllegalArgumentException 文本不符合格式
     */
    public static Date parseDate(String text, String pattern) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        try {
            // The format is lenient by default, so month 13 rolls into the next year instead of
            // failing, and text after a matching prefix is ignored.
            return new SimpleDateFormat(pattern).parse(text.trim());
        } catch (ParseException e) {
            throw new IllegalArgumentException("date '" + text + "' does not match pattern " + pattern, e);
        }
    }

    /**
     * 日期的当天开始或结束时刻
     *
     * @param date 日期
     * @param isStart true 取当天 00:00:00.000，false 取当天 23:59:59.999
     * @return 新日期，日期为 null 时为 null
     */
    public static Date getDataFormat(Date date, boolean isStart) {
        if (date == null) {
            return null;
        }
        // `Calendar.getInstance` uses the default zone, which matches the `java.time` helpers
        // below.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        if (isStart) {
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
        } else {
            calendar.set(Calendar.HOUR_OF_DAY, 23);
            calendar.set(Calendar.MINUTE, 59);
            calendar.set(Calendar.SECOND, 59);
            // 23:59:59.999 serves as an inclusive upper bound, so a filter of the form "<= end"
            // keeps every time on that day.
            calendar.set(Calendar.MILLISECOND, 999);
        }
        return calendar.getTime();
    }

    /**
     * 去掉时间部分，取当天 00:00:00.000
     */
    public static Date truncateDate(Date date) {
        return getDataFormat(date, true);
    }

    /**
     * 按年月日构造日期（当天 00:00:00）
     *
     * @param month 月份，1 到 12
     */
    public static Date getDate(int year, int month, int day) {
        // Unlike `Calendar`, `LocalDate.of` rejects invalid parts with `DateTimeException`, for
        // example day 31 in a 30-day month.
        return toDate(LocalDate.of(year, month, day));
    }

    /**
     * 按天比较两个日期，不比较时间
     *
     * @return 负数表示 first 早于 second，0 表示同一天，正数表示 first 晚于 second
     */
    public static int compareTo(Date first, Date second) {
        // Times are dropped in the default zone, so two times on the same local day compare as 0.
        return toLocalDate(first).compareTo(toLocalDate(second));
    }

    /**
     * 从 start 到 end 相差的整天数（按时刻计算，不足一天的部分舍去）
     *
     * @return end 晚于 start 时为正数，早于时为负数
     */
    public static int getDiffDays(Date start, Date end) {
        LocalDateTime from = toLocalDateTime(start);
        LocalDateTime to = toLocalDateTime(end);
        // Counts whole 24-hour spans: 23:00 to 01:00 the next morning gives 0, whereas the
        // ignore-time variant gives 1.
        return (int) ChronoUnit.DAYS.between(from, to);
    }

    /**
     * 从 start 到 end 相差的天数，只比较日期部分
     *
     * @return end 晚于 start 时为正数，早于时为负数，同一天为 0
     */
    public static int getDiffDaysIgnoreTime(Date start, Date end) {
        return (int) ChronoUnit.DAYS.between(toLocalDate(start), toLocalDate(end));
    }

    /**
     * 日期加若干天（可为负数），时间部分不变
     */
    public static Date getNextDay(Date date, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // `Calendar.add` carries into month and year, so the last day of a month plus 1 becomes
        // the 1st of the next month.
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }

    /**
     * 日期往前推若干天，时间部分不变
     */
    public static Date getLastDay(Date date, int days) {
        return getNextDay(date, -days);
    }

    /**
     * 上个月的同一天（上月没有这一天时取上月最后一天），时间部分不变
     */
    public static Date getLastMonthDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.MONTH, -1);
        return calendar.getTime();
    }

    /**
     * 所在月的第一天（00:00:00）
     */
    public static Date getMinMonthDate(Date date) {
        if (date == null) {
            return null;
        }
        return toDate(toLocalDate(date).withDayOfMonth(1));
    }

    /**
     * 所在月的最后一天（00:00:00）
     */
    public static Date getMaxMonthDate(Date date) {
        if (date == null) {
            return null;
        }
        LocalDate day = toLocalDate(date);
        // `lengthOfMonth` gives 28 or 29 for February depending on leap years, so the result is
        // always a real day.
        return toDate(day.withDayOfMonth(day.lengthOfMonth()));
    }

    /**
     * 两个日期是否在同一年的同一月；任一为 null 时为 false
     */
    public static boolean isSameMonth(Date first, Date second) {
        if (first == null || second == null) {
            return false;
        }
        LocalDate a = toLocalDate(first);
        LocalDate b = toLocalDate(second);
        return a.getYear() == b.getYear() && a.getMonthValue() == b.getMonthValue();
    }

    /**
     * 经毫秒数转换，java.sql.Date 也可用
     */
    private static LocalDateTime toLocalDateTime(Date date) {
        // `java.sql.Date.toInstant` throws `UnsupportedOperationException`, so the value goes
        // through `getTime()`, which every `Date` supports.
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(date.getTime()), ZoneId.systemDefault());
    }

    private static LocalDate toLocalDate(Date date) {
        return toLocalDateTime(date).toLocalDate();
    }

    private static Date toDate(LocalDate day) {
        // `atStartOfDay` with a zone takes the first valid time when a clock change skips
        // midnight.
        return Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
