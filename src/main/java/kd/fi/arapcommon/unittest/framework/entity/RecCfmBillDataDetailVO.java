/*
 * Holds the values for one detail row of a bill: links to a source document and its entry,
 * grouping keys, price, quantity and two boolean flags. Every setter returns the same instance, so
 * a row is built by chaining calls that start from New(). Fields never set keep their
 * initializers: zero ids, empty strings, the fixed source type "pm_purorderbill" and false flags.
 * Price and quantity have no initializer and stay null until set.
 */
package kd.fi.arapcommon.unittest.framework.entity;

import java.math.BigDecimal;

public class RecCfmBillDataDetailVO {

    /**
     * 出库单序号
     */
    private int seq;

    /**
     * 价格（本位币）
     */
    private BigDecimal price;

    /**
     * 出库数量（基本单位）
     */
    private BigDecimal quantity;

    /**
     * 赠品标记，默认false
     */
    private boolean present = false;

    /**
     * 来源单据类型
     */
    private String corebilltype = "pm_purorderbill";

    /**
     * 来源单据编码
     */
    private String corebillno = "";

    /**
     * 来源单据id
     */
    private Long corebillid = 0L;

    /**
     * 来源单据分录行号
     */
    private Long corebillentryseq = 0L;

    /**
     * 来源单据分录id
     */
    private Long corebillentryid = 0L;

    /**
     * 分组编号字段
     */
    private String groupnumber = "";

    /**
     * 分组序号字段
     */
    private String groupseq = "";

    /**
     * 提前全部收票标记，默认false
     */
    private boolean isallverify = false;

    /**
     * Returns a fresh instance with every field default in place, so a chain such as
     * New().setSeq(1).setQuantity(BigDecimal.TEN) can begin here.
     */
    public static RecCfmBillDataDetailVO New() {
        return new RecCfmBillDataDetailVO();
    }

    /**
     * Null until setPrice is called, because the field has no initializer; callers doing
     * arithmetic on it must set it first.
     */
    public BigDecimal getPrice() {
        return price;
    }

    public RecCfmBillDataDetailVO setPrice(BigDecimal price) {
        this.price = price;
        return this;
    }

    /**
     * Null until setQuantity is called, for the same reason as price.
     */
    public BigDecimal getQuantity() {
        return quantity;
    }

    public RecCfmBillDataDetailVO setQuantity(BigDecimal quantity) {
        this.quantity = quantity;
        return this;
    }

    /**
     * Returns "pm_purorderbill" unless overridden. SalOutBillDataDetailVO defaults the same field
     * to an empty string, so the two row classes differ when the caller leaves it unset.
     */
    public String getCorebilltype() {
        return corebilltype;
    }

    public RecCfmBillDataDetailVO setCorebilltype(String corebilltype) {
        this.corebilltype = corebilltype;
        return this;
    }

    public String getCorebillno() {
        return corebillno;
    }

    public RecCfmBillDataDetailVO setCorebillno(String corebillno) {
        this.corebillno = corebillno;
        return this;
    }

    /**
     * The Long source ids start at 0L rather than null, so unboxing them into long is only at risk
     * if a caller explicitly passes null to the setter.
     */
    public Long getCorebillid() {
        return corebillid;
    }

    public RecCfmBillDataDetailVO setCorebillid(Long corebillid) {
        this.corebillid = corebillid;
        return this;
    }

    public Long getCorebillentryseq() {
        return corebillentryseq;
    }

    public RecCfmBillDataDetailVO setCorebillentryseq(Long corebillentryseq) {
        this.corebillentryseq = corebillentryseq;
        return this;
    }

    public Long getCorebillentryid() {
        return corebillentryid;
    }

    public RecCfmBillDataDetailVO setCorebillentryid(Long corebillentryid) {
        this.corebillentryid = corebillentryid;
        return this;
    }

    public String getGroupnumber() {
        return groupnumber;
    }

    public RecCfmBillDataDetailVO setGroupnumber(String groupnumber) {
        this.groupnumber = groupnumber;
        return this;
    }

    public String getGroupseq() {
        return groupseq;
    }

    public RecCfmBillDataDetailVO setGroupseq(String groupseq) {
        this.groupseq = groupseq;
        return this;
    }

    /**
     * seq is a primitive int, so a row whose sequence was never set reports 0.
     */
    public int getSeq() {
        return seq;
    }

    public RecCfmBillDataDetailVO setSeq(int seq) {
        this.seq = seq;
        return this;
    }

    public boolean isPresent() {
        return this.present;
    }

    public RecCfmBillDataDetailVO setPresent(boolean present) {
        this.present = present;
        return this;
    }

    /**
     * Returns false unless setIsallverify(true) was called on this instance.
     */
    public boolean getIsallverify() {
        return this.isallverify;
    }

    public RecCfmBillDataDetailVO setIsallverify(boolean isallverify) {
        this.isallverify = isallverify;
        return this;
    }
}
