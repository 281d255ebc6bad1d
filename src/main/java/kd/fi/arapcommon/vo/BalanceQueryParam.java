/*
 * Settings are collected through setters and add methods, then toString serializes the whole
 * object with fastjson for the balance service. selectors, groupBys and accountAssgrp start as
 * empty collections and are filled in place.
 */
package kd.fi.arapcommon.vo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

/**
 * 总账科目余额查询参数，toString 为传给余额服务的 JSON
 */
public class BalanceQueryParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 核算组织
     */
    private Long orgId;

    /**
     * 账簿类型
     */
    private Long bookTypeId;

    /**
     * 科目表
     */
    private long accountTableId;

    /**
     * 期间
     */
    private long periodId;

    /**
     * 查询的余额字段
     */
    private List<String> selectors = new ArrayList<>(8);

    /**
     * 分组字段
     */
    private List<String> groupBys = new ArrayList<>(4);

    /**
     * 科目 -> 核算维度取值（维度 -> 值，值为 null 时不限）
     */
    private Map<Long, List<Map<String, Long>>> accountAssgrp = new LinkedHashMap<>(4);

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getBookTypeId() {
        return bookTypeId;
    }

    public void setBookTypeId(Long bookTypeId) {
        this.bookTypeId = bookTypeId;
    }

    /**
     * accountTableId and periodId are primitive longs, so unset they serialize as 0. orgId and
     * bookTypeId stay null, and fastjson omits null fields by default.
     */
    public long getAccountTableId() {
        return accountTableId;
    }

    public void setAccountTableId(long accountTableId) {
        this.accountTableId = accountTableId;
    }

    public long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(long periodId) {
        this.periodId = periodId;
    }

    /**
     * Returns the live list, so adding through it has the same effect as addSelector.
     */
    public List<String> getSelectors() {
        return selectors;
    }

    public List<String> getGroupBys() {
        return groupBys;
    }

    /**
     * The LinkedHashMap keeps accounts in insertion order, which is also their order in the JSON.
     */
    public Map<Long, List<Map<String, Long>>> getAccountAssgrp() {
        return accountAssgrp;
    }

    public void addSelector(String selector) {
        selectors.add(selector);
    }

    public void addGroupBy(String groupBy) {
        groupBys.add(groupBy);
    }

    /**
     * 设置科目的核算维度取值
     */
    public void setAccountAssgrp(Long accountId, List<Map<String, Long>> asstTypeValues) {
        // Calling again for the same account replaces its earlier list instead of merging the two.
        accountAssgrp.put(accountId, asstTypeValues);
    }

    @Override
    public String toString() {
        // fastjson serializes through the public getters, so renaming a getter changes the JSON
        // key the service receives.
        return JSON.toJSONString(this);
    }
}
