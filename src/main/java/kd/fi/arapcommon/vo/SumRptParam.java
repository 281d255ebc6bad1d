/*
 * Holds the filter and display options for a receivable or payable summary report query: which
 * system's data to read, organizations, counterparty type and ids, currencies, a date range, a
 * bill scope and switches for zero or empty balances. Each field is only set and read through its
 * accessor; nothing is checked or derived, and lists and maps are stored as the caller passed
 * them. Booleans default to false, so an instance whose apSys was never set reads the receivable
 * side.
 */
package kd.fi.arapcommon.vo;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class SumRptParam implements Serializable {

    private boolean apSys;//true: 应付系统取数  false：应收系统取数

    private List<Long> orgIds;//组织ID集合

    private String asstactType;//往来类型

    /**
     * The elements are untyped here, unlike orgIds and currencyIds, which hold Long values.
     */
    private List<Object> asstactIds;//往来单位

    private List<Long> currencyIds;//币别ID

    /**
     * Nothing here keeps startDate before stopDate, and either one may be null until set.
     */
    private Date startDate;//开始日期

    private Date stopDate;//结束日期

    /**
     * The comment lists single letters, but the field is a free String, so any other value passes
     * through unchanged.
     */
    private String billScope;//单据范围(A所有,B已审核,C未审核,D暂存)

    private boolean isdetail;//是否明细、true是、false否

    private boolean notShowZero;//是否不显示零余额

    private boolean notShowNull;//是否不显示空余额

    /**
     * Held apart from notShowZero and notShowNull; this class does not derive it from them or them
     * from it, so each flag must be set on its own.
     */
    private boolean notShowNullAndZero;//是否不显示零与空余额

    private boolean showMainCurrency;//是否本位币统计

    private boolean containsPrepaid;

    private boolean onlyContainsAmount;

    /**
     * key=>org  vlaue=> Map<asstType,date>
     */
    private Map<Long, Map<Long, Date>> closeInfoMap;

    /**
     * Stored on its own; nothing here computes it from closeInfoMap, so the two agree only if the
     * caller sets both.
     */
    private Date minCloseDate;

    public boolean isApSys() {
        return apSys;
    }

    public void setApSys(boolean apSys) {
        this.apSys = apSys;
    }

    public List<Long> getOrgIds() {
        return orgIds;
    }

    public void setOrgIds(List<Long> orgIds) {
        this.orgIds = orgIds;
    }

    public String getAsstactType() {
        return asstactType;
    }

    public void setAsstactType(String asstactType) {
        this.asstactType = asstactType;
    }

    public List<Object> getAsstactIds() {
        return asstactIds;
    }

    public void setAsstactIds(List<Object> asstactIds) {
        this.asstactIds = asstactIds;
    }

    public List<Long> getCurrencyIds() {
        return currencyIds;
    }

    public void setCurrencyIds(List<Long> currencyIds) {
        this.currencyIds = currencyIds;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getStopDate() {
        return stopDate;
    }

    public void setStopDate(Date stopDate) {
        this.stopDate = stopDate;
    }

    public String getBillScope() {
        return billScope;
    }

    public void setBillScope(String billScope) {
        this.billScope = billScope;
    }

    /**
     * The accessor pair isIsdetail and setIsdetail follows the field name, so the JavaBeans
     * property is "isdetail".
     */
    public boolean isIsdetail() {
        return isdetail;
    }

    public void setIsdetail(boolean isdetail) {
        this.isdetail = isdetail;
    }

    public boolean isNotShowZero() {
        return notShowZero;
    }

    public void setNotShowZero(boolean notShowZero) {
        this.notShowZero = notShowZero;
    }

    public boolean isNotShowNull() {
        return notShowNull;
    }

    public void setNotShowNull(boolean notShowNull) {
        this.notShowNull = notShowNull;
    }

    public boolean isNotShowNullAndZero() {
        return notShowNullAndZero;
    }

    public void setNotShowNullAndZero(boolean notShowNullAndZero) {
        this.notShowNullAndZero = notShowNullAndZero;
    }

    public boolean isShowMainCurrency() {
        return showMainCurrency;
    }

    public void setShowMainCurrency(boolean showMainCurrency) {
        this.showMainCurrency = showMainCurrency;
    }

    public boolean isContainsPrepaid() {
        return containsPrepaid;
    }

    public void setContainsPrepaid(boolean containsPrepaid) {
        this.containsPrepaid = containsPrepaid;
    }

    public boolean isOnlyContainsAmount() {
        return onlyContainsAmount;
    }

    public void setOnlyContainsAmount(boolean onlyContainsAmount) {
        this.onlyContainsAmount = onlyContainsAmount;
    }

    /**
     * The outer key is a Long, and each inner map goes from a Long to a Date; the map is null
     * until setCloseInfoMap is called.
     */
    public Map<Long, Map<Long, Date>> getCloseInfoMap() {
        return closeInfoMap;
    }

    public void setCloseInfoMap(Map<Long, Map<Long, Date>> closeInfoMap) {
        this.closeInfoMap = closeInfoMap;
    }

    public Date getMinCloseDate() {
        return minCloseDate;
    }

    public void setMinCloseDate(Date minCloseDate) {
        this.minCloseDate = minCloseDate;
    }
}
