package kd.fi.arapcommon.unittest.framework.entity;

import java.math.BigDecimal;

/**
 * Builder-style value object for one detail row of an outsourcing inbound test bill. Setters
 * return this for chaining after New().
 */
public class OmInBillDataDetailVO {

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
     * Static factory that starts a setter chain on a fresh object.
     */
    public static OmInBillDataDetailVO New() {
        // Fresh row with seq 0 and null quantity and price.
        return new OmInBillDataDetailVO();
    }

    public int getSeq() {
        return this.seq;
    }

    public OmInBillDataDetailVO setSeq(int seq) {
        this.seq = seq;
        return this;
    }

    public BigDecimal getQuantity() {
        return this.quantity;
    }

    /**
     * Held as given; no amount is computed here, so the caller multiplies, e.g. 4 at 2.50 gives
     * 10.00.
     */
    public OmInBillDataDetailVO setQuantity(BigDecimal quantity) {
        this.quantity = quantity;
        return this;
    }

    public BigDecimal getPrice() {
        return this.price;
    }

    public OmInBillDataDetailVO setPrice(BigDecimal price) {
        this.price = price;
        return this;
    }
}
