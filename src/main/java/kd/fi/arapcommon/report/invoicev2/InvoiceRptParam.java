/*
 * Serializable carrier of the report filter: InvoiceForm.buildReportParam fills it and
 * InvoiceRptHandle turns it into query filters. A field left null means the filter was not set.
 */
package kd.fi.arapcommon.report.invoicev2;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class InvoiceRptParam implements Serializable {

    //结算组织
    private List<Long> orgIds;

    //往来户类型
    private String asstactType;

    //往来户
    private List<Object> asstactIds;

    //开票日期范围（起）
    private Date invoiceStartDate;

    //开票日期范围（止）
    private Date invoiceStopDate;

    //单据日期范围（起）
    private Date bizStartDate;

    //单据日期范围（止）
    private Date bizStopDate;

    //发票类型id
    private List<Long> invoiceTypeIds;

    //0否 1是 其他不限
    private String isVoucherStr;

    /**
     * Used in an "in" filter on org.
     */
    public List<Long> getOrgIds() {
        return orgIds;
    }

    public void setOrgIds(List<Long> orgIds) {
        this.orgIds = orgIds;
    }

    /**
     * Also the filter key of the chosen partners. When empty, InvoiceRptHandle limits rows to
     * supplier, customer and user types.
     */
    public String getAsstactType() {
        return asstactType;
    }

    public void setAsstactType(String asstactType) {
        this.asstactType = asstactType;
    }

    /**
     * Set only together with a partner type. When empty, no partner id filter is added.
     */
    public List<Object> getAsstactIds() {
        return asstactIds;
    }

    public void setAsstactIds(List<Object> asstactIds) {
        this.asstactIds = asstactIds;
    }

    /**
     * The invoice date bounds apply in the join blocks as ">=" and "<=".
     */
    public Date getInvoiceStartDate() {
        return invoiceStartDate;
    }

    public void setInvoiceStartDate(Date invoiceStartDate) {
        this.invoiceStartDate = invoiceStartDate;
    }

    public Date getInvoiceStopDate() {
        return invoiceStopDate;
    }

    public void setInvoiceStopDate(Date invoiceStopDate) {
        this.invoiceStopDate = invoiceStopDate;
    }

    /**
     * The business date bounds apply in the base filter as ">=" and "<=".
     */
    public Date getBizStartDate() {
        return bizStartDate;
    }

    public void setBizStartDate(Date bizStartDate) {
        this.bizStartDate = bizStartDate;
    }

    public Date getBizStopDate() {
        return bizStopDate;
    }

    public void setBizStopDate(Date bizStopDate) {
        this.bizStopDate = bizStopDate;
    }

    /**
     * When empty, no invoice type filter is added.
     */
    public List<Long> getInvoiceTypeIds() {
        return invoiceTypeIds;
    }

    public void setInvoiceTypeIds(List<Long> invoiceTypeIds) {
        this.invoiceTypeIds = invoiceTypeIds;
    }

    /**
     * "0" keeps rows without a voucher, "1" keeps rows with one, and any other value adds no
     * filter.
     */
    public String getIsVoucherStr() {
        return isVoucherStr;
    }

    public void setIsVoucherStr(String isVoucherStr) {
        this.isVoucherStr = isVoucherStr;
    }
}
