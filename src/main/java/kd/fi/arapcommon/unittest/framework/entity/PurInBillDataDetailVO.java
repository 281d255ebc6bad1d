package kd.fi.arapcommon.unittest.framework.entity;

import java.math.BigDecimal;

/**
 * Value object for one detail row of a purchase-inbound (im_purinbill) test bill. Setters
 * return this for chaining.
 */
public class PurInBillDataDetailVO {

    /**
     * 序号
     */
    private int seq;

    /**
     * 数量（主数量）
     */
    private BigDecimal quantity;

    /**
     * 单价
     */
    private BigDecimal price;

    /**
     * There is no New() here, so chains start from the constructor, e.g. new
     * PurInBillDataDetailVO().setSeq(1).
     */
    public int getSeq() {
        return this.seq;
    }

    public PurInBillDataDetailVO setSeq(int seq) {
        this.seq = seq;
        return this;
    }

    public BigDecimal getQuantity() {
        return this.quantity;
    }

    /**
     * Held as given; no amount is computed from quantity and price here.
     */
    public PurInBillDataDetailVO setQuantity(BigDecimal quantity) {
        this.quantity = quantity;
        return this;
    }

    public BigDecimal getPrice() {
        return this.price;
    }

    public PurInBillDataDetailVO setPrice(BigDecimal price) {
        this.price = price;
        return this;
    }
}
