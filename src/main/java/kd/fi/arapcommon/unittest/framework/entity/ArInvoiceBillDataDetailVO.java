/*
 * Carries one row of input for a receivable invoice test bill. Its fields are a sequence, a
 * quantity, a tax-exclusive price, a tax rate id and a decimal tax rate. Unlike the accrued-bill
 * row objects, it has no New() factory, so a chain starts from the constructor.
 */
package kd.fi.arapcommon.unittest.framework.entity;

import java.math.BigDecimal;

/**
 * Value object for one detail row of a receivable invoice (ar_invoice) test bill. Setters
 * return this so they can be chained.
 */
public class ArInvoiceBillDataDetailVO {

    /**
     * 序号
     */
    private int seq;

    /**
     * 数量
     */
    private BigDecimal quantity;

    /**
     * 单价（不含税）
     */
    private BigDecimal price;

    /**
     * 税率id
     */
    private long taxrateid;

    /**
     * 税率（小数，如 0.09）
     */
    private BigDecimal e_taxrate;

    /**
     * An unset seq reads 0, and an unset taxrateid also reads 0. The BigDecimal fields stay null
     * until set.
     */
    public int getSeq() {
        return this.seq;
    }

    public ArInvoiceBillDataDetailVO setSeq(int seq) {
        this.seq = seq;
        return this;
    }

    public BigDecimal getQuantity() {
        return this.quantity;
    }

    public ArInvoiceBillDataDetailVO setQuantity(BigDecimal quantity) {
        this.quantity = quantity;
        return this;
    }

    public BigDecimal getPrice() {
        return this.price;
    }

    public ArInvoiceBillDataDetailVO setPrice(BigDecimal price) {
        this.price = price;
        return this;
    }

    public long getTaxrateid() {
        return this.taxrateid;
    }

    public ArInvoiceBillDataDetailVO setTaxrateid(long taxrateid) {
        this.taxrateid = taxrateid;
        return this;
    }

    public BigDecimal getE_taxrate() {
        return this.e_taxrate;
    }

    public ArInvoiceBillDataDetailVO setE_taxrate(BigDecimal e_taxrate) {
        this.e_taxrate = e_taxrate;
        return this;
    }
}
