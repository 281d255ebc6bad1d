/*
 * Holds one unit of the exchange adjustment calculation. It records which bill entry, settlement
 * record or write-off record the unit comes from, and its dimensions such as asstact, department,
 * currency, material, expense item and project. It also carries the bill rate and the period-end
 * rate with their quotation modes, the original and local balances, and extension values for the
 * adjustment bill head and entry, keyed by field. All state sits in fields behind getters and
 * setters. Both balances start at zero; the write-off id set and the two maps start empty and are
 * handed out as the live objects.
 */
package kd.fi.arapcommon.vo.adjexch;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 调汇计算单元：一条单据分录（或结算记录、冲销记录）的余额、汇率和扩展字段
 */
public class CalculateVO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 单据实体（结算记录为结算记录实体）
     */
    private String billType;

    /**
     * Primitive, so it defaults to 0 and can never be null, unlike the boxed ids below;
     * billEntryId is the same.
     */
    private long billId;

    private long billEntryId;

    /**
     * 冲销单分录 id
     */
    private Long woffBillEntryId;

    /**
     * 合并到本单元的冲销单分录 id
     */
    private Set<Long> woffBillEntryIdSet = new HashSet<>(4);

    private String billNo;

    private Date bizDate;

    private String asstactType;

    /**
     * Boxed, so null means not set; it is read together with asstactType.
     */
    private Long asstactId;

    private Long departmentId;

    private String remark;

    /**
     * Boxed like the other dimension ids, so it stays null until a setter runs.
     */
    private Long currencyId;

    private Long exrateTableId;

    /**
     * 单据汇率
     */
    private BigDecimal exchangeRate;

    /**
     * 期末汇率
     */
    private BigDecimal curExchangeRate;

    /**
     * 期末汇率的折算方式：0 直接汇率，1 间接汇率
     */
    private String quotation;

    /**
     * 单据上的折算方式
     */
    private String srcBillQuotation;

    private Long materialId;

    private Long expenseItemId;

    private Long projectId;

    /**
     * 余额
     */
    private BigDecimal balance = BigDecimal.ZERO;

    /**
     * 本位币余额
     */
    private BigDecimal localBalance = BigDecimal.ZERO;

    /**
     * 调汇单表头扩展字段：字段 -> 值
     */
    private Map<String, Object> billMap = new HashMap<>(4);

    /**
     * 调汇单分录扩展字段：字段 -> 值
     */
    private Map<String, Object> entryMap = new HashMap<>(4);

    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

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

    public Long getWoffBillEntryId() {
        return woffBillEntryId;
    }

    public void setWoffBillEntryId(Long woffBillEntryId) {
        this.woffBillEntryId = woffBillEntryId;
    }

    /**
     * There is no setter. Ids are added to the returned set itself, which starts empty and, being
     * a set, keeps a repeated id only once.
     */
    public Set<Long> getWoffBillEntryIdSet() {
        return woffBillEntryIdSet;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public Date getBizDate() {
        return bizDate;
    }

    public void setBizDate(Date bizDate) {
        this.bizDate = bizDate;
    }

    public String getAsstactType() {
        return asstactType;
    }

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

    public void setRemark(String remark) {
        this.remark = remark;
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

    public BigDecimal getExchangeRate() {
        return exchangeRate;
    }

    public void setExchangeRate(BigDecimal exchangeRate) {
        this.exchangeRate = exchangeRate;
    }

    /**
     * Nothing here ties this rate to exchangeRate. quotation describes this rate, while
     * srcBillQuotation belongs to the bill's own rate.
     */
    public BigDecimal getCurExchangeRate() {
        return curExchangeRate;
    }

    public void setCurExchangeRate(BigDecimal curExchangeRate) {
        this.curExchangeRate = curExchangeRate;
    }

    public String getQuotation() {
        return quotation;
    }

    public void setQuotation(String quotation) {
        this.quotation = quotation;
    }

    public String getSrcBillQuotation() {
        return srcBillQuotation;
    }

    public void setSrcBillQuotation(String srcBillQuotation) {
        this.srcBillQuotation = srcBillQuotation;
    }

    public Long getMaterialId() {
        return materialId;
    }

    public void setMaterialId(Long materialId) {
        this.materialId = materialId;
    }

    public Long getExpenseItemId() {
        return expenseItemId;
    }

    public void setExpenseItemId(Long expenseItemId) {
        this.expenseItemId = expenseItemId;
    }

    public Long getProjectId() {
        return projectId;
    }

    public void setProjectId(Long projectId) {
        this.projectId = projectId;
    }

    public BigDecimal getBalance() {
        return balance;
    }

    /**
     * Stores what it is given, null included, replacing the zero default; setLocalBalance behaves
     * the same way.
     */
    public void setBalance(BigDecimal balance) {
        this.balance = balance;
    }

    public BigDecimal getLocalBalance() {
        return localBalance;
    }

    public void setLocalBalance(BigDecimal localBalance) {
        this.localBalance = localBalance;
    }

    /**
     * Returns the map itself, so callers put head extension values straight into it.
     */
    public Map<String, Object> getBillMap() {
        return billMap;
    }

    /**
     * Swaps in the caller's map; from then on getBillMap returns that object and the default map
     * is dropped.
     */
    public void setBillMap(Map<String, Object> billMap) {
        this.billMap = billMap;
    }

    /**
     * Follows the same live-map rule as getBillMap, for adjustment bill entry extension values.
     */
    public Map<String, Object> getEntryMap() {
        return entryMap;
    }

    public void setEntryMap(Map<String, Object> entryMap) {
        this.entryMap = entryMap;
    }
}
