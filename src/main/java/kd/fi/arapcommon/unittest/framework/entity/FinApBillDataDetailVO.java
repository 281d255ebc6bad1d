/*
 * Holds the values of one detail row of a payable test bill and hands them back through getters;
 * nothing here computes or checks them. Each setter changes the same instance and returns it, so
 * one chain started at New() builds one row. Text fields start as "" and core-bill and contract
 * Long fields as 0L, so an unset one reads as that value rather than null. Quantity, price and
 * material start as null.
 */
package kd.fi.arapcommon.unittest.framework.entity;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Builder-style value object for one detail row of a payable (ap_finapbill) test bill.
 * Setters return this for chaining after New(); a null material falls back to the default one.
 */
public class FinApBillDataDetailVO {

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
     * 物料
     */
    private DynamicObject material;

    /**
     * 赠品标记
     */
    private boolean present = false;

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
     * 合同编号
     */
    private String conbillno = "";

    /**
     * 合同行号
     */
    private Long conbillentryseq = 0L;

    /**
     * 分组编号
     */
    private String groupnumber = "";

    /**
     * 分组序号
     */
    private String groupseq = "";

    /**
     * Static factory that starts a setter chain on a fresh object.
     */
    public static FinApBillDataDetailVO New() {
        // Same as the no-argument constructor, and each call yields a separate object. Rows of one
        // bill need their own New() calls, since reusing one chain overwrites a single shared row.
        return new FinApBillDataDetailVO();
    }

    public int getSeq() {
        return this.seq;
    }

    public FinApBillDataDetailVO setSeq(int seq) {
        this.seq = seq;
        return this;
    }

    public BigDecimal getQuantity() {
        return this.quantity;
    }

    public FinApBillDataDetailVO setQuantity(BigDecimal quantity) {
        this.quantity = quantity;
        return this;
    }

    public BigDecimal getPrice() {
        return this.price;
    }

    public FinApBillDataDetailVO setPrice(BigDecimal price) {
        this.price = price;
        return this;
    }

    /**
     * No method in this class assigns material, so on an instance built here this returns null.
     */
    public DynamicObject getMaterial() {
        return this.material;
    }

    /**
     * Always false on instances built here, since no method in this class changes present.
     */
    public boolean isPresent() {
        return this.present;
    }

    /**
     * corebilltype, corebillid, corebillentryid, conbillno and conbillentryseq have getters only,
     * so they keep their initial "" or 0L values.
     */
    public String getCorebilltype() {
        return this.corebilltype;
    }

    public String getCorebillno() {
        return this.corebillno;
    }

    public FinApBillDataDetailVO setCorebillno(String corebillno) {
        this.corebillno = corebillno;
        return this;
    }

    public Long getCorebillid() {
        return this.corebillid;
    }

    public Long getCorebillentryseq() {
        return this.corebillentryseq;
    }

    /**
     * Takes a boxed Long, so a null passed here replaces the 0L default with null.
     */
    public FinApBillDataDetailVO setCorebillentryseq(Long corebillentryseq) {
        this.corebillentryseq = corebillentryseq;
        return this;
    }

    public Long getCorebillentryid() {
        return this.corebillentryid;
    }

    public String getConbillno() {
        return this.conbillno;
    }

    public Long getConbillentryseq() {
        return this.conbillentryseq;
    }

    public String getGroupnumber() {
        return this.groupnumber;
    }

    /**
     * groupnumber and groupseq are plain strings defaulting to ""; a null passed in is stored as
     * is.
     */
    public FinApBillDataDetailVO setGroupnumber(String groupnumber) {
        this.groupnumber = groupnumber;
        return this;
    }

    public String getGroupseq() {
        return this.groupseq;
    }

    public FinApBillDataDetailVO setGroupseq(String groupseq) {
        this.groupseq = groupseq;
        return this;
    }
}
