/*
 * Turns a JSON value read by fastjson into a java.util.Date. deserialze lets the parser read the
 * raw value and passes it to toDate. toDate returns Date values unchanged and reads numbers as
 * epoch milliseconds. It reads all-digit text as yyyyMMdd when it has eight digits and as
 * milliseconds otherwise, and any other text is tried against each entry of PATTERNS in turn
 * through parse. parse builds a fresh non-lenient SimpleDateFormat per call and accepts a result
 * only when the whole text was consumed.
 */
package kd.fi.arapcommon.business.piaozone.cv;

import java.lang.reflect.Type;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

import com.alibaba.fastjson.parser.DefaultJSONParser;
import com.alibaba.fastjson.parser.deserializer.ObjectDeserializer;

/**
 * 发票云返回日期的解析器：支持毫秒时间戳（数字或数字文本）、yyyyMMdd 及常见的
 * yyyy-MM-dd[ HH:mm[:ss]]、yyyy/MM/dd[ HH:mm:ss]、yyyy年MM月dd日 文本；空值解析为 null，其他文本抛出异常
 */
public class DateFormatDeserializer implements ObjectDeserializer {

    /**
     * Shared singleton handed out by getInstance; it holds no state, so it can serve every field.
     */
    private static final DateFormatDeserializer INSTANCE = new DateFormatDeserializer();

    /** 按长度由长到短尝试的日期格式 */
    private static final String[] PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy/MM/dd HH:mm:ss", "yyyy-MM-dd HH:mm",
            "yyyy-MM-dd", "yyyy/MM/dd", "yyyy年MM月dd日"};

    private DateFormatDeserializer() {
    }

    public static DateFormatDeserializer getInstance() {
        return INSTANCE;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T deserialze(DefaultJSONParser parser, Type type, Object fieldName) {
        // parser.parse() yields the raw JSON value (number, text or null), so a field converts the
        // same way whether it arrives as a number or as a string.
        return (T) toDate(parser.parse());
    }

    /**
     * 把 JSON 值转换为日期
     */
    static Date toDate(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return null;
        }
        if (text.chars().allMatch(Character::isDigit)) {
            // Eight digits are a compact date (20230115); longer numbers are epoch milliseconds.
            if (text.length() == 8) {
                // Non-lenient parsing makes an invalid compact date such as 20231301 come back as
                // null here rather than raise an exception.
                return parse(text, "yyyyMMdd");
            }
            // Long.parseLong throws NumberFormatException for digit strings beyond the long range.
            return new Date(Long.parseLong(text));
        }
        for (String pattern : PATTERNS) {
            Date date = parse(text, pattern);
            if (date != null) {
                return date;
            }
        }
        // Reached only when no entry of PATTERNS matched the full text.
        throw new IllegalArgumentException("unparseable date: " + text);
    }

    private static Date parse(String text, String pattern) {
        // A new instance per call keeps the shared INSTANCE usable from several threads, since
        // SimpleDateFormat holds mutable parse state.
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        // Rejects out-of-range fields such as month 13 or February 30 instead of rolling them into
        // the next month.
        format.setLenient(false);
        // The whole text must match the pattern, so "2023-01-15 10:20" does not pass as a plain
        // date with trailing text.
        ParsePosition position = new ParsePosition(0);
        Date date = format.parse(text, position);
        if (date == null || position.getIndex() != text.length()) {
            return null;
        }
        return date;
    }
}
