/*
 * Serializable settings for querying a date range in segments. They cover whether segmenting is
 * allowed, start and end dates each with a string kept beside them, a split day count, the date
 * field to filter on, and whether rows before the start date are also wanted. It only stores
 * values; any splitting is done by its callers.
 */
package kd.fi.arapcommon.vo;

import java.io.Serializable;
import java.util.Date;

/**
 * 分段数据查询信息
 */
public class DateSegmentQueryInfo implements Serializable {
    /**
     * 是否可以日期分段查询
     */
    private boolean canDateSegmentQuery = true;
    /**
     * 查询结束时间
     */
    private Date maxDate;
    /**
     * Kept beside maxDate as a separate String; setting one never changes the other, so callers
     * must keep the pair consistent.
     */
    private String maxDateCp;
    /**
     * 查询开始时间
     */
    private Date minDate;
    /**
     * Same pairing with minDate: the string and the Date are set and read independently.
     */
    private String minDateCp;
    /**
     * 开始到结束日期之间拆分的天数
     */
    private int splitDays;
    /**
     * 日期查询字段
     */
    private String dateField;
    /**
     * 是否查询小于开始时间的数据
     */
    private boolean queryLessMinDate=false;

    /**
     * canDateSegmentQuery starts true, so segmented querying is on unless a caller turns it off.
     */
    public boolean isCanDateSegmentQuery() {
        return canDateSegmentQuery;
    }

    public void setCanDateSegmentQuery(boolean canDateSegmentQuery) {
        this.canDateSegmentQuery = canDateSegmentQuery;
    }

    public Date getMaxDate() {
        return maxDate;
    }

    public void setMaxDate(Date maxDate) {
        this.maxDate = maxDate;
    }

    public Date getMinDate() {
        return minDate;
    }

    public void setMinDate(Date minDate) {
        this.minDate = minDate;
    }

    public String getMaxDateCp() {
        return maxDateCp;
    }

    public void setMaxDateCp(String maxDateCp) {
        this.maxDateCp = maxDateCp;
    }

    public String getMinDateCp() {
        return minDateCp;
    }

    public void setMinDateCp(String minDateCp) {
        this.minDateCp = minDateCp;
    }

    public int getSplitDays() {
        return splitDays;
    }

    /**
     * splitDays has no initializer, so it reads 0 until set, and this setter accepts zero or
     * negative values without a check.
     */
    public void setSplitDays(int splitDays) {
        this.splitDays = splitDays;
    }

    public String getDateField() {
        return dateField;
    }

    public void setDateField(String dateField) {
        this.dateField = dateField;
    }

    public boolean isQueryLessMinDate() {
        return queryLessMinDate;
    }

    /**
     * queryLessMinDate is false until a caller sets it.
     */
    public void setQueryLessMinDate(boolean queryLessMinDate) {
        this.queryLessMinDate = queryLessMinDate;
    }

    @Override
    public String toString() {
        // Quotes the three strings and prints both dates through Date.toString; unset values print
        // as null.
        return "DateSegmentQueryInfo{" +
                "canDateSegmentQuery=" + canDateSegmentQuery +
                ", maxDate=" + maxDate +
                ", maxDateCp='" + maxDateCp + '\'' +
                ", minDate=" + minDate +
                ", minDateCp='" + minDateCp + '\'' +
                ", splitDays=" + splitDays +
                ", dateField='" + dateField + '\'' +
                ", queryLessMinDate=" + queryLessMinDate +
                '}';
    }
}
