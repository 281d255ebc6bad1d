/*
 * Collects everything one aging analysis query needs as plain mutable properties, with no checks
 * or derived values. This covers the source entity and entry, selected fields and filters, the
 * org, counterparty and currency scope, the query date and compare field, the amount fields, the
 * aging groups and the summary passes. List properties start as empty lists and the three flags
 * start false. The query date, compare field, amount fields, counterparty type and the three
 * SumParam values start null and stay null until set, so readers must handle null for them.
 */
package kd.fi.arapcommon.report.acctage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.fi.arapcommon.report.SumParam;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 账龄分析取数参数：单据、取数字段、账龄分组、比较日期和汇总方式
 */
public class AcctageRptParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 单据实体标识
     */
    private String entity;

    /**
     * 分录标识，有值时取分录ID（entryid）
     */
    private String entryName;

    /**
     * 取数字段：key 为单据字段，value 为别名
     */
    private List<Pair<String, String>> selectors = new ArrayList<>(16);

    /**
     * 取数条件
     */
    private List<QFilter> filters = new ArrayList<>(8);

    /**
     * 组织ID
     */
    private List<Object> orgIds = new ArrayList<>(4);

    /**
     * 往来类型
     */
    private String asstactType;

    /**
     * 往来户ID
     */
    private List<Object> asstactPks = new ArrayList<>(4);

    /**
     * 币别ID
     */
    private List<Object> currencyIds = new ArrayList<>(4);

    /**
     * 查询日期
     */
    private Date queryDate;

    /**
     * 比较日期字段：key 为单据字段，value 为别名
     */
    private Pair<String, String> compareDateField;

    /**
     * 分析金额字段：key 为单据字段，value 为别名（也是分组金额列名的前缀）；第二个为本位币
     */
    private Pair<String, String>[] analysisAmtFields;

    /**
     * 账龄分组
     */
    private List<AcctageGroup> groups = new ArrayList<>(8);

    /**
     * 是否逆算历史余额
     */
    private boolean recoverHistoryData;

    /**
     * 是否由分组金额联查打开（只显示余额不为 0 的行）
     */
    private boolean isHyperLinkClick;

    /**
     * 是否自动汇总（小计、合计）
     */
    private boolean autoSum;

    /**
     * 统计维度汇总参数
     */
    private SumParam statisticalSumParam;

    /**
     * 小计参数
     */
    private SumParam sumParam;

    /**
     * 合计参数
     */
    private SumParam totalSumParam;

    public String getEntity() {
        return entity;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    public String getEntryName() {
        return entryName;
    }

    public void setEntryName(String entryName) {
        this.entryName = entryName;
    }

    public List<Pair<String, String>> getSelectors() {
        return selectors;
    }

    /**
     * Keeps the given list itself rather than a copy, as every list setter here does, so caller
     * and parameter share it; passing null replaces the empty default with null.
     */
    public void setSelectors(List<Pair<String, String>> selectors) {
        this.selectors = selectors;
    }

    public List<QFilter> getFilters() {
        return filters;
    }

    public void setFilters(List<QFilter> filters) {
        this.filters = filters;
    }

    public List<Object> getOrgIds() {
        return orgIds;
    }

    public void setOrgIds(List<Object> orgIds) {
        this.orgIds = orgIds;
    }

    public String getAsstactType() {
        return asstactType;
    }

    public void setAsstactType(String asstactType) {
        this.asstactType = asstactType;
    }

    public List<Object> getAsstactPks() {
        return asstactPks;
    }

    public void setAsstactPks(List<Object> asstactPks) {
        this.asstactPks = asstactPks;
    }

    public List<Object> getCurrencyIds() {
        return currencyIds;
    }

    public void setCurrencyIds(List<Object> currencyIds) {
        this.currencyIds = currencyIds;
    }

    public Date getQueryDate() {
        return queryDate;
    }

    /**
     * Holds the given Date object itself. Since java.util.Date is mutable, changing that object
     * afterwards changes the query date seen here.
     */
    public void setQueryDate(Date queryDate) {
        this.queryDate = queryDate;
    }

    public Pair<String, String> getCompareDateField() {
        return compareDateField;
    }

    public void setCompareDateField(Pair<String, String> compareDateField) {
        this.compareDateField = compareDateField;
    }

    /**
     * Returns the stored array itself, so writes to its elements change this parameter.
     */
    public Pair<String, String>[] getAnalysisAmtFields() {
        return analysisAmtFields;
    }

    public void setAnalysisAmtFields(Pair<String, String>[] analysisAmtFields) {
        this.analysisAmtFields = analysisAmtFields;
    }

    public List<AcctageGroup> getGroups() {
        return groups;
    }

    public void setGroups(List<AcctageGroup> groups) {
        this.groups = groups;
    }

    public boolean isRecoverHistoryData() {
        return recoverHistoryData;
    }

    public void setRecoverHistoryData(boolean recoverHistoryData) {
        this.recoverHistoryData = recoverHistoryData;
    }

    public boolean getIsHyperLinkClick() {
        return isHyperLinkClick;
    }

    public void setIsHyperLinkClick(boolean isHyperLinkClick) {
        this.isHyperLinkClick = isHyperLinkClick;
    }

    public boolean isAutoSum() {
        return autoSum;
    }

    /**
     * Defaults to false, and the three SumParam slots are set independently of it.
     */
    public void setAutoSum(boolean autoSum) {
        this.autoSum = autoSum;
    }

    public SumParam getStatisticalSumParam() {
        return statisticalSumParam;
    }

    /**
     * Each SumParam carries its own SumType, which sets the summary row level; none of these
     * setters checks that the type suits the slot it is stored in.
     */
    public void setStatisticalSumParam(SumParam statisticalSumParam) {
        this.statisticalSumParam = statisticalSumParam;
    }

    public SumParam getSumParam() {
        return sumParam;
    }

    public void setSumParam(SumParam sumParam) {
        this.sumParam = sumParam;
    }

    public SumParam getTotalSumParam() {
        return totalSumParam;
    }

    public void setTotalSumParam(SumParam totalSumParam) {
        this.totalSumParam = totalSumParam;
    }
}
