/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

/**
 * One row of a data set: values by field name (any case) or by index. The typed getters convert
 * between number types, strings and flags; a null value stays null.
 */
public interface Row {

    Object get(int index);

    Object get(String field);

    default String getString(String field) {
        return RowUtil.toStringValue(get(field));
    }

    default String getString(int index) {
        return RowUtil.toStringValue(get(index));
    }

    default Long getLong(String field) {
        return RowUtil.toLong(get(field));
    }

    default Long getLong(int index) {
        return RowUtil.toLong(get(index));
    }

    default Integer getInteger(String field) {
        return RowUtil.toInteger(get(field));
    }

    default Integer getInteger(int index) {
        return RowUtil.toInteger(get(index));
    }

    default BigDecimal getBigDecimal(String field) {
        return RowUtil.toBigDecimal(get(field));
    }

    default BigDecimal getBigDecimal(int index) {
        return RowUtil.toBigDecimal(get(index));
    }

    default Double getDouble(String field) {
        BigDecimal d = getBigDecimal(field);
        return d == null ? null : d.doubleValue();
    }

    default Boolean getBoolean(String field) {
        return RowUtil.toBoolean(get(field));
    }

    default Boolean getBoolean(int index) {
        return RowUtil.toBoolean(get(index));
    }

    default Date getDate(String field) {
        return RowUtil.toDate(get(field));
    }

    default Date getDate(int index) {
        return RowUtil.toDate(get(index));
    }

    default java.sql.Timestamp getTimestamp(String field) {
        Date d = getDate(field);
        return d == null ? null : new java.sql.Timestamp(d.getTime());
    }
}
