/*
 * Stores the values of one detail row of a receivable test bill, including links to a core bill, a
 * group number and sequence, and a whole-bill verification flag. It only keeps and returns values;
 * nothing is validated or derived. Strings start as "", Long links as 0L and the flag as false,
 * while quantity and price stay null until set. Setters change and return the same instance.
 */
package kd.fi.arapcommon.unittest.framework.entity;

import java.math.BigDecimal;

/**
 * Builder-style value object for one detail row of a receivable (ar_finarbill) test bill.
 * Setters return this for chaining after New().
 */
public class FinArBillDataDetailVO {

    /**
     * 序号
     */
    private int seq;

    /**
     * 数量
     */
    private BigDecimal quantity;

    /**
     * 单价（含税）
     */
    private BigDecimal price;

    /**
     * 核心单据类型
     */
    private String corebilltype = "";

    /**
     * 核心单据编号
     */
    private String corebillno = "";

    /**
     * 核心单据id
     */
    private Long corebillid = 0L;

    /**
     * 核心单据行号
     */
    private Long corebillentryseq = 0L;

    /**
     * 核心单据分录id
     */
    private Long corebillentryid = 0L;

    /**
     * 分组编号
     */
    private String groupnumber = "";

    /**
     * 分组序号
     */
    private String groupseq = "";

    /**
     * 整单核销
     */
    private boolean isallverify = false;

    /**
     * Static factory that starts a setter chain on a fresh object.
     */
    public static FinArBillDataDetailVO New() {
        // Equivalent to the constructor; use one New() per row, since a chain changes a single
        // shared object.
        return new FinArBillDataDetailVO();
    }

    public int getSeq() {
        return this.seq;
    }

    public FinArBillDataDetailVO setSeq(int seq) {
        this.seq = seq;
        return this;
    }

    public BigDecimal getQuantity() {
        return this.quantity;
    }

    public FinArBillDataDetailVO setQuantity(BigDecimal quantity) {
        this.quantity = quantity;
        return this;
    }

    /**
     * Null until setPrice is called; nothing here multiplies price by quantity.
     */
    public BigDecimal getPrice() {
        return this.price;
    }

    public FinArBillDataDetailVO setPrice(BigDecimal price) {
        this.price = price;
        return this;
    }

    public String getCorebilltype() {
        return this.corebilltype;
    }

    public FinArBillDataDetailVO setCorebilltype(String corebilltype) {
        this.corebilltype = corebilltype;
        return this;
    }

    public String getCorebillno() {
        return this.corebillno;
    }

    public FinArBillDataDetailVO setCorebillno(String corebillno) {
        this.corebillno = corebillno;
        return this;
    }

    /**
     * corebillid and corebillentryid have no setters in this class, so both read 0L here.
     */
    public Long getCorebillid() {
        return this.corebillid;
    }

    public Long getCorebillentryseq() {
        return this.corebillentryseq;
    }

    /**
     * Boxed Long parameter: passing null replaces the 0L default with null.
     */
    public FinArBillDataDetailVO setCorebillentryseq(Long corebillentryseq) {
        this.corebillentryseq = corebillentryseq;
        return this;
    }

    public Long getCorebillentryid() {
        return this.corebillentryid;
    }

    public String getGroupnumber() {
        return this.groupnumber;
    }

    public FinArBillDataDetailVO setGroupnumber(String groupnumber) {
        this.groupnumber = groupnumber;
        return this;
    }

    public String getGroupseq() {
        return this.groupseq;
    }

    public FinArBillDataDetailVO setGroupseq(String groupseq) {
        this.groupseq = groupseq;
        return this;
    }

    /**
     * Uses a get prefix rather than is for a boolean; reads false unless setIsallverify(true) was
     * called.
     */
    public boolean getIsallverify() {
        return this.isallverify;
    }

    public FinArBillDataDetailVO setIsallverify(boolean isallverify) {
        this.isallverify = isallverify;
        return this;
    }
}
