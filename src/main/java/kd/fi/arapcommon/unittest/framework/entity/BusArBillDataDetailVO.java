package kd.fi.arapcommon.unittest.framework.entity;

import java.math.BigDecimal;

/**
 * Builder-style value object for one detail row of an accrued-receivable (ar_busbill) test bill. Setters return this for
 * chaining after New(); the core-bill and group fields default to zero or empty strings.
 */
public class BusArBillDataDetailVO {

    /**
     * 序号（0 表示未指定，由构建方按行号补齐）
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
     * Static factory that starts a setter chain on a fresh object.
     */
    public static BusArBillDataDetailVO New() {
        // Same as the constructor; quantity and price start null.
        return new BusArBillDataDetailVO();
    }

    public int getSeq() {
        return this.seq;
    }

    public BusArBillDataDetailVO setSeq(int seq) {
        this.seq = seq;
        return this;
    }

    /**
     * Null until set; the class gives no default.
     */
    public BigDecimal getQuantity() {
        return this.quantity;
    }

    public BusArBillDataDetailVO setQuantity(BigDecimal quantity) {
        this.quantity = quantity;
        return this;
    }

    public BigDecimal getPrice() {
        return this.price;
    }

    public BusArBillDataDetailVO setPrice(BigDecimal price) {
        this.price = price;
        return this;
    }

    /**
     * No setter exists, so this always returns "". Likewise corebillid and corebillentryid always
     * return 0L.
     */
    public String getCorebilltype() {
        return this.corebilltype;
    }

    public String getCorebillno() {
        return this.corebillno;
    }

    public BusArBillDataDetailVO setCorebillno(String corebillno) {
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
     * Accepts null, which replaces the 0L default; the getter then returns null.
     */
    public BusArBillDataDetailVO setCorebillentryseq(Long corebillentryseq) {
        this.corebillentryseq = corebillentryseq;
        return this;
    }

    public Long getCorebillentryid() {
        return this.corebillentryid;
    }

    public String getGroupnumber() {
        return this.groupnumber;
    }

    public BusArBillDataDetailVO setGroupnumber(String groupnumber) {
        this.groupnumber = groupnumber;
        return this;
    }

    /**
     * Held as a String, like groupnumber, not as a number.
     */
    public String getGroupseq() {
        return this.groupseq;
    }

    public BusArBillDataDetailVO setGroupseq(String groupseq) {
        this.groupseq = groupseq;
        return this;
    }
}
