package kd.fi.arapcommon.unittest.framework.entity;

import java.math.BigDecimal;

/**
 * Builder-style value object for one row of a purchase or outsourcing order test bill.
 * Setters return this for chaining.
 */
public class PurOrderBillDataDetailVO {

    /**
     * 序号
     */
    private int seq;

    /**
     * 数量
     */
    private BigDecimal quantity;

    /**
     * 含税单价
     */
    private BigDecimal price;

    /**
     * 行类型id
     */
    private long lineTypeId;

    /**
     * There is no New() here, so chains start from the constructor.
     */
    public int getSeq() {
        return this.seq;
    }

    public PurOrderBillDataDetailVO setSeq(int seq) {
        this.seq = seq;
        return this;
    }

    public BigDecimal getQuantity() {
        return this.quantity;
    }

    public PurOrderBillDataDetailVO setQuantity(BigDecimal quantity) {
        this.quantity = quantity;
        return this;
    }

    public BigDecimal getPrice() {
        return this.price;
    }

    /**
     * Tax-inclusive unit price; no line amount is computed from it and quantity here.
     */
    public PurOrderBillDataDetailVO setPrice(BigDecimal price) {
        this.price = price;
        return this;
    }

    /**
     * Primitive long, so an unset line type reads as 0 rather than null.
     */
    public long getLineTypeId() {
        return this.lineTypeId;
    }

    public PurOrderBillDataDetailVO setLineTypeId(long lineTypeId) {
        this.lineTypeId = lineTypeId;
        return this;
    }
}
