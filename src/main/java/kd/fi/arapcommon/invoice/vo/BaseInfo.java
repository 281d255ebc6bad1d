/*
 * Serializable value object carrying the invoice type and bill number of an invoicing request,
 * with plain getters and setters and no validation.
 */
package kd.fi.arapcommon.invoice.vo;

import java.io.Serializable;

/**
 * 开票基础信息：发票类型和单据编号
 */
public class BaseInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 发票类型（26、27 为全电发票）
     */
    private String invoiceType;

    /**
     * 单据编号
     */
    private String billNo;

    public String getInvoiceType() {
        return invoiceType;
    }

    /**
     * Any string is accepted; no check against the known type codes is made here.
     */
    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }
}
