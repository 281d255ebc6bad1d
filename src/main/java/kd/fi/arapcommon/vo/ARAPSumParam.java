/*
 * Serializable carrier of report filter settings with no behaviour. Orgs and currencies are
 * platform collections, the period bounds are Date values, and the switches are booleans that are
 * false until set.
 */
package kd.fi.arapcommon.vo;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 往来汇总（往来单位明细）报表的查询参数
 */
public class ARAPSumParam implements Serializable {

    /**
     * A fixed serial version keeps serialized instances readable as long as the fields stay
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 组织
     */
    private DynamicObjectCollection orgs;

    /**
     * 币别
     */
    private DynamicObjectCollection currencys;

    /**
     * 开始日期（当天开始）
     */
    private Date startDate;

    /**
     * 结束日期（当天结束）
     */
    private Date stopDate;

    /**
     * 单据范围
     */
    private String billScope;

    /**
     * 是否包含未审核单据
     */
    private boolean includUnAudit;

    /**
     * 是否不显示期初和期末金额都为 0 的记录
     */
    private boolean notShowZero;

    /**
     * 是否不显示没有发生业务的记录
     */
    private boolean notShowNull;

    /**
     * 是否显示本位币
     */
    private boolean showMainCurrency;

    /**
     * 往来单位对应的客户和供应商
     */
    private List<Long> cusAndPusPks;

    public DynamicObjectCollection getOrgs() {
        return orgs;
    }

    /**
     * The collection is stored by reference, so later changes by the caller show through here.
     */
    public void setOrgs(DynamicObjectCollection orgs) {
        this.orgs = orgs;
    }

    public DynamicObjectCollection getCurrencys() {
        return currencys;
    }

    public void setCurrencys(DynamicObjectCollection currencys) {
        this.currencys = currencys;
    }

    public Date getStartDate() {
        return startDate;
    }

    /**
     * The setter does not adjust the time, so the caller must pass a value already at the start of
     * the day.
     */
    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getStopDate() {
        return stopDate;
    }

    /**
     * Likewise, the time is not moved to the end of the day here; the caller passes it already
     * set.
     */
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
     * Left at its default of false, unaudited bills are excluded.
     */
    public boolean isIncludUnAudit() {
        return includUnAudit;
    }

    public void setIncludUnAudit(boolean includUnAudit) {
        this.includUnAudit = includUnAudit;
    }

    /**
     * notShowZero and notShowNull are independent switches and can both be on.
     */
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

    public boolean isShowMainCurrency() {
        return showMainCurrency;
    }

    public void setShowMainCurrency(boolean showMainCurrency) {
        this.showMainCurrency = showMainCurrency;
    }

    /**
     * Null until set; there is no empty default list.
     */
    public List<Long> getCusAndPusPks() {
        return cusAndPusPks;
    }

    public void setCusAndPusPks(List<Long> cusAndPusPks) {
        this.cusAndPusPks = cusAndPusPks;
    }
}
