/*
 * Serializable carrier for the parameters collected from the exchange-adjustment screen: org ids,
 * business system, first-period flag, chosen period, a rate map, a quotation map and a mode
 * string. Getters hand back the same collections that were set, so changes made through them
 * affect this object.
 */
package kd.fi.arapcommon.vo.adjexch;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Map;
import java.util.Set;

/**
 * 调整汇兑损益传输对象（封装界面传递的参数）
 **/
public class AdjExchTransferObject implements Serializable {

    //核算组织
    private Set<Long> orgIds;
    //作业系统
    private String bizSystem;
    //是否首期
    private Boolean firstPeriod;
    //选择的期间
    private Long curPeriodId;
    //调整汇兑损益日汇率表
    private Map<String, BigDecimal> rateMap;
    /**
     * Keyed by String like rateMap and has no default, so it is null until setQuotationMap is
     * called.
     */
    private Map<String, String> quotationMap;
    private String adjExchMode;

    public String getAdjExchMode() {
        return adjExchMode;
    }

    public void setAdjExchMode(String adjExchMode) {
        this.adjExchMode = adjExchMode;
    }

    public Set<Long> getOrgIds() {
        return orgIds;
    }

    public void setOrgIds(Set<Long> orgIds) {
        this.orgIds = orgIds;
    }

    public String getBizSystem() {
        return bizSystem;
    }

    public void setBizSystem(String bizSystem) {
        this.bizSystem = bizSystem;
    }

    /**
     * Boxed Boolean: returns null when never set, and unboxing that null throws
     * NullPointerException.
     */
    public Boolean getFirstPeriod() {
        return firstPeriod;
    }

    public void setFirstPeriod(Boolean firstPeriod) {
        this.firstPeriod = firstPeriod;
    }

    public Long getCurPeriodId() {
        return curPeriodId;
    }

    public void setCurPeriodId(Long curPeriodId) {
        this.curPeriodId = curPeriodId;
    }

    public Map<String, BigDecimal> getRateMap() {
        return rateMap;
    }

    public void setRateMap(Map<String, BigDecimal> rateMap) {
        this.rateMap = rateMap;
    }

    public Map<String, String> getQuotationMap() {
        return quotationMap;
    }

    public void setQuotationMap(Map<String, String> quotationMap) {
        this.quotationMap = quotationMap;
    }
}
