/*
 * Mutable holder with no logic. Object fields start null and isBasedonAmt starts false until a
 * setter runs, so readers of ids, seq, price or quantity must allow for null.
 */
package kd.fi.arapcommon.validator.paysecurity;

import java.math.BigDecimal;

/**
 * 业务单据支付保障校验结果：一行目标单据分录及其校验提示，提示为空表示该分录校验通过
 */
public class BusValidatorResult {

    /**
     * billId, entryId, billNo and seq together locate the target row the message refers to.
     */
    private Long billId;

    private Long entryId;

    private String billNo;

    private Integer seq;

    private Long orgId;

    /**
     * price and quantity have no default and stay null if never set.
     */
    private BigDecimal price;

    private BigDecimal quantity;

    /** 款项性质是否基于金额 */
    private boolean isBasedonAmt;

    /** 来源业务单据编号 */
    private String srcBusNo;

    /** 校验提示，多条以换行分隔 */
    private String message;

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public Integer getSeq() {
        return seq;
    }

    public void setSeq(Integer seq) {
        this.seq = seq;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    public BigDecimal getQuantity() {
        return quantity;
    }

    public void setQuantity(BigDecimal quantity) {
        this.quantity = quantity;
    }

    public boolean isBasedonAmt() {
        return isBasedonAmt;
    }

    /**
     * The setter and getter drop the "is" of the field name, so the bean property is basedonAmt.
     */
    public void setBasedonAmt(boolean basedonAmt) {
        isBasedonAmt = basedonAmt;
    }

    public String getSrcBusNo() {
        return srcBusNo;
    }

    public void setSrcBusNo(String srcBusNo) {
        this.srcBusNo = srcBusNo;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Replaces the whole text. To add another message, append it to the current value after a
     * newline.
     */
    public void setMessage(String message) {
        this.message = message;
    }
}
