/*
 * Mutable holder for one split row: the price-tax total, its local-currency counterpart and a due
 * date.
 */
package kd.fi.arapcommon.service.plan.split.entity;

import java.math.BigDecimal;
import java.util.Date;

/**
 * 按条件拆分出的一行：价税合计、本位币价税合计及到期日
 */
public class SplitRowData {

    /** 价税合计 */
    private BigDecimal priceTaxTotal = BigDecimal.ZERO;

    /** 价税合计本位币 */
    private BigDecimal priceTaxTotalLocal = BigDecimal.ZERO;

    /** 到期日 */
    private Date dueDate;

    public BigDecimal getPriceTaxTotal() {
        return priceTaxTotal;
    }

    /**
     * Both amounts start at zero rather than null; the setters store the argument as given, so
     * passing null replaces that default.
     */
    public void setPriceTaxTotal(BigDecimal priceTaxTotal) {
        this.priceTaxTotal = priceTaxTotal;
    }

    public BigDecimal getPriceTaxTotalLocal() {
        return priceTaxTotalLocal;
    }

    public void setPriceTaxTotalLocal(BigDecimal priceTaxTotalLocal) {
        this.priceTaxTotalLocal = priceTaxTotalLocal;
    }

    public Date getDueDate() {
        return dueDate;
    }

    public void setDueDate(Date dueDate) {
        this.dueDate = dueDate;
    }

    @Override
    public String toString() {
        // Prints all three fields, so a row can be logged whole.
        return "SplitRowData{priceTaxTotal=" + priceTaxTotal + ", priceTaxTotalLocal=" + priceTaxTotalLocal + ", dueDate=" + dueDate + '}';
    }
}
