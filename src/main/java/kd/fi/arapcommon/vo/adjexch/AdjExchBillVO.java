/*
 * Mutable header for the exchange adjustment of one source bill, holding the system, org, period,
 * date, source descriptors, rate data, and header-level balances and gain or loss, plus a list of
 * AdjExchBillEntryVO lines. All members are plain getters and setters, so every value, including
 * the gain and loss amounts, is set by the caller and none is derived here. Header amounts are
 * separate fields, not sums over the entries.
 */
package kd.fi.arapcommon.vo.adjexch;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 调汇单：一张源单的调汇结果，分录按源单分录（币别、物料等）拆分
 */
public class AdjExchBillVO implements Serializable {

    /**
     * Fixed at 1L; changing it stops earlier serialized instances from deserializing.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 作业系统：AR 或 AP
     */
    private String bizSystem;

    /**
     * orgId and periodId are nullable Longs and stay null until set.
     */
    private Long orgId;

    private Long periodId;

    /**
     * 调汇日期
     */
    private Date bizDate;

    /**
     * 源单 id
     */
    private String sourceBillId;

    /**
     * 本位币
     */
    private Long baseCurrencyId;

    /**
     * 本次调汇汇率
     */
    private BigDecimal exchangeRate;

    /**
     * 源单实体
     */
    private String sourceBillType;

    /**
     * 源单日期
     */
    private Date sourceBillDate;

    /**
     * 源单编号
     */
    private String billNo;

    private String asstactType;

    private Long asstactId;

    private Long departmentId;

    private String remark;

    /**
     * 是否有分录
     */
    private Boolean includeEntry;

    private Long currencyId;

    private Long exrateTableId;

    /**
     * 上次汇率
     */
    private BigDecimal lastExchangeRate;

    /**
     * 折算方式：0 直接汇率，1 间接汇率
     */
    private String quotation;

    /**
     * 源单上的折算方式
     */
    private String srcBillQuotation;

    /**
     * 余额
     */
    private BigDecimal balance = BigDecimal.ZERO;

    /**
     * 本位币余额
     */
    private BigDecimal localBalance = BigDecimal.ZERO;

    /**
     * 按期末汇率折算的本位币余额
     */
    private BigDecimal curLocalBalance = BigDecimal.ZERO;

    /**
     * 汇兑损益（累计）
     */
    private BigDecimal gainLoss = BigDecimal.ZERO;

    /**
     * 上次汇兑损益
     */
    private BigDecimal lastGainLoss = BigDecimal.ZERO;

    /**
     * 本次汇兑损益
     */
    private BigDecimal curGainLoss = BigDecimal.ZERO;

    /**
     * 表头扩展字段：字段 -> 值
     */
    private Map<String, Object> billMap = new HashMap<>(4);

    /**
     * 调汇单分录
     */
    private List<AdjExchBillEntryVO> entries = new ArrayList<>(4);

    public String getBizSystem() {
        return bizSystem;
    }

    /**
     * bizSystem is a free string; the AR and AP values in the field note are not checked.
     */
    public void setBizSystem(String bizSystem) {
        this.bizSystem = bizSystem;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public Date getBizDate() {
        return bizDate;
    }

    /**
     * bizDate and sourceBillDate are distinct dates, both stored by reference and null until set.
     */
    public void setBizDate(Date bizDate) {
        this.bizDate = bizDate;
    }

    public String getSourceBillId() {
        return sourceBillId;
    }

    /**
     * sourceBillId is a String here, while AdjExchBillEntryVO holds srcBillId as a Long, so
     * copying between them needs a conversion.
     */
    public void setSourceBillId(String sourceBillId) {
        this.sourceBillId = sourceBillId;
    }

    public Long getBaseCurrencyId() {
        return baseCurrencyId;
    }

    /**
     * baseCurrencyId and currencyId are separate nullable Longs, set independently.
     */
    public void setBaseCurrencyId(Long baseCurrencyId) {
        this.baseCurrencyId = baseCurrencyId;
    }

    public BigDecimal getExchangeRate() {
        return exchangeRate;
    }

    /**
     * exchangeRate and lastExchangeRate have no initializer and stay null until set.
     */
    public void setExchangeRate(BigDecimal exchangeRate) {
        this.exchangeRate = exchangeRate;
    }

    public String getSourceBillType() {
        return sourceBillType;
    }

    public void setSourceBillType(String sourceBillType) {
        this.sourceBillType = sourceBillType;
    }

    public Date getSourceBillDate() {
        return sourceBillDate;
    }

    public void setSourceBillDate(Date sourceBillDate) {
        this.sourceBillDate = sourceBillDate;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getAsstactType() {
        return asstactType;
    }

    /**
     * asstactType and asstactId are set independently, with no check that they match.
     */
    public void setAsstactType(String asstactType) {
        this.asstactType = asstactType;
    }

    public Long getAsstactId() {
        return asstactId;
    }

    public void setAsstactId(Long asstactId) {
        this.asstactId = asstactId;
    }

    public Long getDepartmentId() {
        return departmentId;
    }

    public void setDepartmentId(Long departmentId) {
        this.departmentId = departmentId;
    }

    public String getRemark() {
        return remark;
    }

    /**
     * remark is stored as given, with no length check here.
     */
    public void setRemark(String remark) {
        this.remark = remark;
    }

    public Boolean getIncludeEntry() {
        return includeEntry;
    }

    /**
     * includeEntry is a Boolean that can be null; unboxing it in a condition then throws
     * NullPointerException.
     */
    public void setIncludeEntry(Boolean includeEntry) {
        this.includeEntry = includeEntry;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public Long getExrateTableId() {
        return exrateTableId;
    }

    public void setExrateTableId(Long exrateTableId) {
        this.exrateTableId = exrateTableId;
    }

    public BigDecimal getLastExchangeRate() {
        return lastExchangeRate;
    }

    public void setLastExchangeRate(BigDecimal lastExchangeRate) {
        this.lastExchangeRate = lastExchangeRate;
    }

    public String getQuotation() {
        return quotation;
    }

    /**
     * quotation and srcBillQuotation are separate strings, so the header's quotation can differ
     * from the source bill's.
     */
    public void setQuotation(String quotation) {
        this.quotation = quotation;
    }

    public String getSrcBillQuotation() {
        return srcBillQuotation;
    }

    public void setSrcBillQuotation(String srcBillQuotation) {
        this.srcBillQuotation = srcBillQuotation;
    }

    /**
     * balance and the other amount fields start at BigDecimal.ZERO and are stored as given, with
     * no rounding here.
     */
    public BigDecimal getBalance() {
        return balance;
    }

    public void setBalance(BigDecimal balance) {
        this.balance = balance;
    }

    public BigDecimal getLocalBalance() {
        return localBalance;
    }

    public void setLocalBalance(BigDecimal localBalance) {
        this.localBalance = localBalance;
    }

    public BigDecimal getCurLocalBalance() {
        return curLocalBalance;
    }

    public void setCurLocalBalance(BigDecimal curLocalBalance) {
        this.curLocalBalance = curLocalBalance;
    }

    public BigDecimal getGainLoss() {
        return gainLoss;
    }

    /**
     * gainLoss, lastGainLoss and curGainLoss are set directly; unlike AdjExchBillEntryVO, this
     * class has no method that derives them.
     */
    public void setGainLoss(BigDecimal gainLoss) {
        this.gainLoss = gainLoss;
    }

    public BigDecimal getLastGainLoss() {
        return lastGainLoss;
    }

    public void setLastGainLoss(BigDecimal lastGainLoss) {
        this.lastGainLoss = lastGainLoss;
    }

    public BigDecimal getCurGainLoss() {
        return curGainLoss;
    }

    public void setCurGainLoss(BigDecimal curGainLoss) {
        this.curGainLoss = curGainLoss;
    }

    public Map<String, Object> getBillMap() {
        return billMap;
    }

    /**
     * billMap starts as an empty HashMap; the setter stores the given map by reference, so null
     * makes getBillMap return null.
     */
    public void setBillMap(Map<String, Object> billMap) {
        this.billMap = billMap;
    }

    /**
     * Returns the live list, so callers add AdjExchBillEntryVO lines to it directly.
     */
    public List<AdjExchBillEntryVO> getEntries() {
        return entries;
    }

    /**
     * Replaces the list outright; null is stored as given.
     */
    public void setEntries(List<AdjExchBillEntryVO> entries) {
        this.entries = entries;
    }
}
