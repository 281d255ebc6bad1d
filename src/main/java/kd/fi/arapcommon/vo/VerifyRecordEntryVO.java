/*
 * Row-level record for a verification task that extends the settle record entry with several
 * additions. These are quantities, amounts, unit and material ids, and links to a main bill, a
 * contract bill and a revenue-confirmation bill. It only stores values: callers fill it through
 * the setters and read it back. toString reports a subset of the fields, four of them inherited
 * from the parent.
 */
package kd.fi.arapcommon.vo;

import java.math.BigDecimal;

/**
 * 核销任务实体VO<br>
 * 详细记录使用到的单据实体行
 */
public class VerifyRecordEntryVO extends SettleRecordEntryVO {

    private static final long serialVersionUID = 9132908731102651554L;

    /** 基础币ID */
    private long baseCurrencyId;

    /** 组织ID */
    private long orgId;

    /** 费用项目 */
    private long expenseItemId;

    /** 物料 */
    private Long materielId;

    /** 计量单位 */
    private Long measureunitId;

    /**
     * Writes revcfmBillId, which is declared further down; Java allows a method to use a field
     * declared later. The revenue-confirmation id and row id are primitives and stay 0 until set.
     */
    public void setRevcfmBillId(long revcfmBillId) {
        this.revcfmBillId = revcfmBillId;
    }

    public void setRevcfmBillEntryId(long revcfmBillEntryId) {
        this.revcfmBillEntryId = revcfmBillEntryId;
    }

    /**
     * Returns 0 when no revenue-confirmation bill was linked, since the field is a primitive long.
     */
    public long getRevcfmBillId() {
        return revcfmBillId;
    }

    public long getRevcfmBillEntryId() {
        return revcfmBillEntryId;
    }

    /** 基本计量单位 */
    private Long baseunitId;

    /** 要核销的数量/数量1 */
    private BigDecimal qty;

    /** 已核销数量 */
    private BigDecimal verifyQty = BigDecimal.ZERO;

    /** 已核销基本单位数量 */
    private BigDecimal verifyBaseQty = BigDecimal.ZERO;

    /** 要核销的金额 */
    private BigDecimal verifyAmt;

    /** 暂估含税未付金额 */
    private BigDecimal asstIntercostAmt;

    /** 主单实体标标识 */
    private String mainBillEntity;

    /** 主单单据编号 */
    private String mainBillNumber;

    /** 主单ID **/
    private long mainBillId;

    /** 主单核算项目行ID **/
    private long mainBillEntryId;

    /** 主单核算项目行序号 **/
    private long mainBillEntrySeq;

    /** 合同单实体标标识 */
    private String conBillEntity;

    /** 合同单单据编号 */
    private String conBillNumber;

    /** 合同单据行号 */
    private String conBillRowNum;

    /** 合同单ID **/
    private long conBillId;

    /** 合同单费用行ID **/
    private long conBillEntryId;

    /** 收入确认ID **/
    private long revcfmBillId;

    /** 收入确认行ID **/
    private long revcfmBillEntryId;

    /**
     * 物料
     */
    public Long getMaterielId() {
        // Boxed Long, so null means never set, unlike the primitive id fields, which default to 0.
        return materielId;
    }

    public void setMaterielId(Long materielId) {
        this.materielId = materielId;
    }

    /**
     * 计量单位
     */
    public Long getMeasureunitId() {
        return measureunitId;
    }

    public void setMeasureunitId(Long measureunitId) {
        this.measureunitId = measureunitId;
    }

    /**
     * 要核销的数量/数量1
     */
    public BigDecimal getQty() {
        // qty has no default, so this returns null until setQty is called, unlike verifyQty below.
        return qty;
    }

    public void setQty(BigDecimal qty) {
        this.qty = qty;
    }

    /**
     * 已核销数量
     */
    public BigDecimal getVerifyQty() {
        // verifyQty starts at BigDecimal.ZERO, so a fresh row reports zero verified quantity
        // rather than null; only an explicit setVerifyQty(null) would make it null.
        return verifyQty;
    }

    public void setVerifyQty(BigDecimal verifyQty) {
        this.verifyQty = verifyQty;
    }

    /**
     * 费用项目
     */
    @Override
    public long getExpenseItemId() {
        // Overrides the parent's accessor to return the expenseItemId field declared in this
        // class, and the overriding setter below writes the same field.
        return expenseItemId;
    }

    @Override
    public void setExpenseItemId(long expenseItemId) {
        this.expenseItemId = expenseItemId;
    }

    /**
     * 已核销基本单位数量
     */
    public BigDecimal getVerifyBaseQty() {
        // Same zero default as verifyQty, kept separately for the quantity in base units.
        return verifyBaseQty;
    }

    public void setVerifyBaseQty(BigDecimal verifyBaseQty) {
        this.verifyBaseQty = verifyBaseQty;
    }

    /**
     * 基本计量单位
     */
    public Long getBaseunitId() {
        return baseunitId;
    }

    public void setBaseunitId(Long baseunitId) {
        this.baseunitId = baseunitId;
    }

    @Override
    public String toString() {
        // Mixes inherited fields (billNum, materialId, billId, billEntryId) with this class's own,
        // so both the parent's materialId and this class's materielId are printed. Amounts and the
        // main-bill, contract and revenue-confirmation links are not part of the output.
        return "VerifyRecordEntryVO [billNum=" + billNum + ", materialId=" + materialId + ", billId=" + billId + ", billEntryId=" + billEntryId
            + ", materielId=" + materielId + ", measureunitId=" + measureunitId + ", baseunitId=" + baseunitId + ", qty=" + qty + ", verifyQty="
            + verifyQty + ", verifyBaseQty=" + verifyBaseQty + "]";
    }

    /**
     * 基础币ID
     */
    public long getBaseCurrencyId() {
        return baseCurrencyId;
    }

    public void setBaseCurrencyId(long baseCurrencyId) {
        this.baseCurrencyId = baseCurrencyId;
    }

    /**
     * 要核销的金额
     */
    public BigDecimal getVerifyAmt() {
        // verifyAmt has no default and returns null until set, so arithmetic on it needs a prior
        // setVerifyAmt.
        return verifyAmt;
    }

    public void setVerifyAmt(BigDecimal verifyAmt) {
        this.verifyAmt = verifyAmt;
    }

    /**
     * 主单实体标标识
     */
    public String getMainBillEntity() {
        return mainBillEntity;
    }

    public void setMainBillEntity(String mainBillEntity) {
        this.mainBillEntity = mainBillEntity;
    }

    /**
     * 主单单据编号
     */
    public String getMainBillNumber() {
        return mainBillNumber;
    }

    public void setMainBillNumber(String mainBillNumber) {
        this.mainBillNumber = mainBillNumber;
    }

    /**
     * 获取主单ID
     */
    public long getMainBillId() {
        // A primitive long, so it is 0 when no main bill was set.
        return mainBillId;
    }

    /**
     * 设置主单ID
     */
    public void setMainBillId(long mainBillId) {
        this.mainBillId = mainBillId;
    }

    /**
     * 获取主单核算项目行ID
     */
    public long getMainBillEntryId() {
        return mainBillEntryId;
    }

    /**
     * 设置主单核算项目行ID
     */
    public void setMainBillEntryId(long mainBillEntryId) {
        this.mainBillEntryId = mainBillEntryId;
    }

    /**
     * 获取主单核算项目行序号
     */
    public long getMainBillEntrySeq() {
        return mainBillEntrySeq;
    }

    /**
     * 设置主单核算项目行序号
     */
    public void setMainBillEntrySeq(long mainBillEntrySeq) {
        this.mainBillEntrySeq = mainBillEntrySeq;
    }

    /**
     * 合同单实体标标识
     */
    public String getConBillEntity() {
        return conBillEntity;
    }

    public void setConBillEntity(String conBillEntity) {
        this.conBillEntity = conBillEntity;
    }

    /**
     * 获取合同单单据编号
     */
    public String getConBillNumber() {
        return conBillNumber;
    }

    /**
     * 设置合同单单据编号
     */
    public void setConBillNumber(String conBillNumber) {
        this.conBillNumber = conBillNumber;
    }

    /**
     * 获取合同单据行号
     */
    public String getConBillRowNum() {
        // The contract row number is held as a String, unlike the numeric row ids.
        return conBillRowNum;
    }

    /**
     * 设置合同单据行号
     */
    public void setConBillRowNum(String conBillRowNum) {
        this.conBillRowNum = conBillRowNum;
    }

    /**
     * 获取合同单ID
     */
    public long getConBillId() {
        return conBillId;
    }

    /**
     * 设置合同单ID
     */
    public void setConBillId(long conBillId) {
        this.conBillId = conBillId;
    }

    /**
     * 获取合同单费用行ID
     */
    public long getConBillEntryId() {
        return conBillEntryId;
    }

    /**
     * 设置合同单费用行ID
     */
    public void setConBillEntryId(long conBillEntryId) {
        this.conBillEntryId = conBillEntryId;
    }

    /**
     * 暂估含税未付金额
     */
    public BigDecimal getAsstIntercostAmt() {
        // No default; this returns null until setAsstIntercostAmt is called.
        return asstIntercostAmt;
    }

    public void setAsstIntercostAmt(BigDecimal asstIntercostAmt) {
        this.asstIntercostAmt = asstIntercostAmt;
    }

    public long getOrgId() {
        // orgId and baseCurrencyId are declared here, not inherited, and both read 0 until set.
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }
}
