/*
 * Mutable carrier for one counter-side bill line within a settlement: identifiers, counterparty,
 * amounts in transaction and local currency, exchange data, settle type and optional extension
 * fields. Every field has a plain getter and setter with no validation or derived values. The
 * fields are protected, so subclasses can read and write them directly without going through the
 * setters.
 */
package kd.fi.arapcommon.vo;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

/**
 * 结算记录分录：一条对方单据（行）在本次结算中的结算结果。字段对子类（如核销记录分录）可见。
 */
public class SettleRecordEntryVO implements Serializable {

    /**
     * Fixed at 1L; changing it stops instances serialized before the change from deserializing.
     */
    private static final long serialVersionUID = 1L;

    /**
     * billId and the other primitive ids default to 0, so an unset id shows as 0 rather than null.
     */
    protected long billId;

    protected long billEntryId;

    /**
     * 单据编号
     */
    protected String billNum;

    protected Date billDate;

    protected String billType;

    protected String billEntity;

    protected long currencyId;

    protected String asstActType;

    protected long asstActId;

    /**
     * 往来户名称
     */
    protected String asstAct;

    protected long materialId;

    protected long expenseItemId;

    /**
     * 应付（应收）金额
     */
    protected BigDecimal payableAmt = BigDecimal.ZERO;

    /**
     * 汇率折算方式：0 直接汇率，1 间接汇率
     */
    protected String quotation;

    /**
     * Unlike the amount fields, exchangeRate has no initializer and stays null until set.
     */
    protected BigDecimal exchangeRate;

    /**
     * 本位币精度
     */
    protected Integer basePrecision;

    /**
     * 本次结算金额
     */
    protected BigDecimal settleAmt = BigDecimal.ZERO;

    /**
     * 本次结算本位币金额
     */
    protected BigDecimal localSettleAmt = BigDecimal.ZERO;

    /**
     * 汇兑损益
     */
    protected BigDecimal swapPL = BigDecimal.ZERO;

    protected String settleType;

    protected String autoSettleType;

    protected Date planDueDate;

    /**
     * 结算分录：1 明细分录，2 计划分录
     */
    protected int settleEntry = 1;

    protected String payPropertyType;

    protected long payPropertyField;

    /**
     * 可扩展字段：字段名 -> 值，保存时写到结算记录分录的 e_字段名
     */
    protected Map<String, Object> extFields;

    public long getBillId() {
        return billId;
    }

    public void setBillId(long billId) {
        this.billId = billId;
    }

    public long getBillEntryId() {
        return billEntryId;
    }

    public void setBillEntryId(long billEntryId) {
        this.billEntryId = billEntryId;
    }

    public String getBillNum() {
        return billNum;
    }

    public void setBillNum(String billNum) {
        this.billNum = billNum;
    }

    public Date getBillDate() {
        return billDate;
    }

    public void setBillDate(Date billDate) {
        this.billDate = billDate;
    }

    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    public String getBillEntity() {
        return billEntity;
    }

    public void setBillEntity(String billEntity) {
        this.billEntity = billEntity;
    }

    public long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(long currencyId) {
        this.currencyId = currencyId;
    }

    public String getAsstActType() {
        return asstActType;
    }

    public void setAsstActType(String asstActType) {
        this.asstActType = asstActType;
    }

    public long getAsstActId() {
        return asstActId;
    }

    /**
     * asstActId holds the counterparty id while asstAct holds its name; asstActType is a separate
     * string, and all three are set independently.
     */
    public void setAsstActId(long asstActId) {
        this.asstActId = asstActId;
    }

    public String getAsstAct() {
        return asstAct;
    }

    public void setAsstAct(String asstAct) {
        this.asstAct = asstAct;
    }

    public long getMaterialId() {
        return materialId;
    }

    public void setMaterialId(long materialId) {
        this.materialId = materialId;
    }

    public long getExpenseItemId() {
        return expenseItemId;
    }

    public void setExpenseItemId(long expenseItemId) {
        this.expenseItemId = expenseItemId;
    }

    /**
     * payableAmt starts at BigDecimal.ZERO, as do the settle, local settle and swapPL amounts, so
     * adding them needs no null check unless a setter stored null.
     */
    public BigDecimal getPayableAmt() {
        return payableAmt;
    }

    public void setPayableAmt(BigDecimal payableAmt) {
        this.payableAmt = payableAmt;
    }

    public String getQuotation() {
        return quotation;
    }

    public void setQuotation(String quotation) {
        this.quotation = quotation;
    }

    public BigDecimal getExchangeRate() {
        return exchangeRate;
    }

    public void setExchangeRate(BigDecimal exchangeRate) {
        this.exchangeRate = exchangeRate;
    }

    public Integer getBasePrecision() {
        return basePrecision;
    }

    /**
     * basePrecision is an Integer that stays null until set; unboxing it to int before then throws
     * NullPointerException.
     */
    public void setBasePrecision(Integer basePrecision) {
        this.basePrecision = basePrecision;
    }

    public BigDecimal getSettleAmt() {
        return settleAmt;
    }

    /**
     * Stores the reference as given; no rounding to basePrecision happens here.
     */
    public void setSettleAmt(BigDecimal settleAmt) {
        this.settleAmt = settleAmt;
    }

    public BigDecimal getLocalSettleAmt() {
        return localSettleAmt;
    }

    /**
     * localSettleAmt is kept apart from settleAmt; nothing here converts one into the other with
     * exchangeRate.
     */
    public void setLocalSettleAmt(BigDecimal localSettleAmt) {
        this.localSettleAmt = localSettleAmt;
    }

    public BigDecimal getSwapPL() {
        return swapPL;
    }

    public void setSwapPL(BigDecimal swapPL) {
        this.swapPL = swapPL;
    }

    public String getSettleType() {
        return settleType;
    }

    /**
     * settleType and autoSettleType are free strings, and no enum check is made here.
     */
    public void setSettleType(String settleType) {
        this.settleType = settleType;
    }

    public String getAutoSettleType() {
        return autoSettleType;
    }

    public void setAutoSettleType(String autoSettleType) {
        this.autoSettleType = autoSettleType;
    }

    public Date getPlanDueDate() {
        return planDueDate;
    }

    /**
     * planDueDate, like billDate, is a mutable Date stored by reference and null until set.
     */
    public void setPlanDueDate(Date planDueDate) {
        this.planDueDate = planDueDate;
    }

    public int getSettleEntry() {
        return settleEntry;
    }

    /**
     * Defaults to 1 (detail entry); any int is accepted.
     */
    public void setSettleEntry(int settleEntry) {
        this.settleEntry = settleEntry;
    }

    public String getPayPropertyType() {
        return payPropertyType;
    }

    public void setPayPropertyType(String payPropertyType) {
        this.payPropertyType = payPropertyType;
    }

    public long getPayPropertyField() {
        return payPropertyField;
    }

    public void setPayPropertyField(long payPropertyField) {
        this.payPropertyField = payPropertyField;
    }

    /**
     * extFields has no initializer, so it is null until setExtFields is called; check it before
     * reading it or adding to it.
     */
    public Map<String, Object> getExtFields() {
        return extFields;
    }

    /**
     * Keeps the caller's map itself, so later changes the caller makes show through here.
     */
    public void setExtFields(Map<String, Object> extFields) {
        this.extFields = extFields;
    }
}
