/*
 * Mutable header for one main-side bill line in a settlement, holding its ids, counterparty,
 * currency data, total amounts and settle details, plus a list of SettleRecordEntryVO lines for
 * the counter side. Callers fill it through setters, which store values as given, with no checks
 * and no derived totals. Amount fields start at zero, entrys starts as an empty list, mainVo
 * starts true and settleEntry starts at 1; the other object-typed fields start null.
 */
package kd.fi.arapcommon.vo;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 结算记录（表头）：一次结算中主方单据（行）的结算结果，分录为对方单据（行）的结算结果。
 * 保存时由 SettleRecordConverter 转成结算记录单据。
 */
public class SettleRecordVO implements Serializable {

    /**
     * Fixed at 1L; changing it stops previously serialized instances from deserializing.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 结算组织
     */
    private long orgId;

    /**
     * 创建人
     */
    private long creatorId;

    /**
     * 主方单据编号
     */
    private String billNo;

    /**
     * 主方业务日期
     */
    private Date billDate;

    /**
     * 主方单据类型
     */
    private String billType;

    /**
     * 主方单据实体
     */
    private String billEntity;

    /**
     * 主方往来类型
     */
    private String asstActType;

    /**
     * 主方往来户
     */
    private long asstActId;

    /**
     * 主方往来户名称
     */
    private String asstActName;

    /**
     * Primitive long ids such as this one default to 0 when not set, never null.
     */
    private long materialId;

    private long expenseItemId;

    private long currencyId;

    /**
     * 主方应付（应收）金额
     */
    private BigDecimal mainPayableAmt = BigDecimal.ZERO;

    /**
     * 汇率折算方式：0 直接汇率，1 间接汇率
     */
    private String quotation;

    /**
     * exchangeRate has no initializer and stays null until set, unlike the zero-initialized
     * amounts.
     */
    private BigDecimal exchangeRate;

    /**
     * 本位币精度
     */
    private Integer basePrecision;

    /**
     * 本次结算金额合计
     */
    private BigDecimal totalSettleAmt = BigDecimal.ZERO;

    /**
     * 本次结算本位币金额合计
     */
    private BigDecimal localTotalSettleamt = BigDecimal.ZERO;

    /**
     * 汇兑损益
     */
    private BigDecimal swapPL = BigDecimal.ZERO;

    /**
     * 结算关系
     */
    private String settleRela;

    /**
     * settleDate and billDate are separate Date fields, both null until set and both stored by
     * reference.
     */
    private Date settleDate;

    /**
     * 结算方式，见 SettleTypeEnum
     */
    private String settleType;

    /**
     * 自动结算方式
     */
    private String autoSettleType;

    /**
     * 结算序号，保存时按编码规则生成
     */
    private Integer settleSeq;

    /**
     * mainBillId and mainBillEntryId are primitives set apart from billNo; nothing here links them
     * or checks them against each other.
     */
    private long mainBillId;

    private long mainBillEntryId;

    /**
     * 核心单据
     */
    private long corebillId;

    /**
     * Paired with corebillId; both default to 0.
     */
    private long corebillEntryId;

    /**
     * 导入结算时结算日志的分录
     */
    private Long settleLogEntryId;

    /**
     * 预计到期日
     */
    private Date planDueDate;

    /**
     * 结算分录：1 明细分录，2 计划分录（SettleEntryEnum）
     */
    private int settleEntry = 1;

    /**
     * 收付属性
     */
    private String payPropertyType;

    private long payPropertyField;

    /**
     * 可扩展字段：字段名 -> 值，保存时写到结算记录的同名字段
     */
    private Map<String, Object> extFields;

    /**
     * 是否主方结算记录
     */
    private boolean mainVo = true;

    /**
     * 对方单据结算明细
     */
    private List<SettleRecordEntryVO> entrys = new ArrayList<>(2);

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public long getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(long creatorId) {
        this.creatorId = creatorId;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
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

    public String getAsstActType() {
        return asstActType;
    }

    /**
     * asstActType, asstActId and asstActName are set independently, and nothing here keeps them
     * consistent.
     */
    public void setAsstActType(String asstActType) {
        this.asstActType = asstActType;
    }

    public long getAsstActId() {
        return asstActId;
    }

    public void setAsstActId(long asstActId) {
        this.asstActId = asstActId;
    }

    public String getAsstActName() {
        return asstActName;
    }

    public void setAsstActName(String asstActName) {
        this.asstActName = asstActName;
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

    public long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(long currencyId) {
        this.currencyId = currencyId;
    }

    /**
     * mainPayableAmt starts at BigDecimal.ZERO and is stored as given, with no rounding to
     * basePrecision.
     */
    public BigDecimal getMainPayableAmt() {
        return mainPayableAmt;
    }

    public void setMainPayableAmt(BigDecimal mainPayableAmt) {
        this.mainPayableAmt = mainPayableAmt;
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

    /**
     * basePrecision is an Integer and stays null until set.
     */
    public Integer getBasePrecision() {
        return basePrecision;
    }

    public void setBasePrecision(Integer basePrecision) {
        this.basePrecision = basePrecision;
    }

    /**
     * totalSettleAmt is stored as given; it is not recomputed from the amounts in entrys.
     */
    public BigDecimal getTotalSettleAmt() {
        return totalSettleAmt;
    }

    public void setTotalSettleAmt(BigDecimal totalSettleAmt) {
        this.totalSettleAmt = totalSettleAmt;
    }

    public BigDecimal getLocalTotalSettleamt() {
        return localTotalSettleamt;
    }

    public void setLocalTotalSettleamt(BigDecimal localTotalSettleamt) {
        this.localTotalSettleamt = localTotalSettleamt;
    }

    /**
     * swapPL starts at zero and is set directly; no formula here derives it from the local
     * amounts.
     */
    public BigDecimal getSwapPL() {
        return swapPL;
    }

    public void setSwapPL(BigDecimal swapPL) {
        this.swapPL = swapPL;
    }

    public String getSettleRela() {
        return settleRela;
    }

    /**
     * settleRela is a free string, and no value list is enforced here.
     */
    public void setSettleRela(String settleRela) {
        this.settleRela = settleRela;
    }

    public Date getSettleDate() {
        return settleDate;
    }

    public void setSettleDate(Date settleDate) {
        this.settleDate = settleDate;
    }

    public String getSettleType() {
        return settleType;
    }

    /**
     * settleType accepts any string; the SettleTypeEnum named in the field note is not checked
     * here.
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

    /**
     * settleSeq is an Integer and stays null until set; unboxing it before then throws
     * NullPointerException.
     */
    public Integer getSettleSeq() {
        return settleSeq;
    }

    public void setSettleSeq(Integer settleSeq) {
        this.settleSeq = settleSeq;
    }

    public long getMainBillId() {
        return mainBillId;
    }

    public void setMainBillId(long mainBillId) {
        this.mainBillId = mainBillId;
    }

    public long getMainBillEntryId() {
        return mainBillEntryId;
    }

    public void setMainBillEntryId(long mainBillEntryId) {
        this.mainBillEntryId = mainBillEntryId;
    }

    public long getCorebillId() {
        return corebillId;
    }

    public void setCorebillId(long corebillId) {
        this.corebillId = corebillId;
    }

    public long getCorebillEntryId() {
        return corebillEntryId;
    }

    public void setCorebillEntryId(long corebillEntryId) {
        this.corebillEntryId = corebillEntryId;
    }

    /**
     * settleLogEntryId is a nullable Long, unlike the primitive ids, so it can hold null where
     * those would hold 0.
     */
    public Long getSettleLogEntryId() {
        return settleLogEntryId;
    }

    public void setSettleLogEntryId(Long settleLogEntryId) {
        this.settleLogEntryId = settleLogEntryId;
    }

    public Date getPlanDueDate() {
        return planDueDate;
    }

    public void setPlanDueDate(Date planDueDate) {
        this.planDueDate = planDueDate;
    }

    public int getSettleEntry() {
        return settleEntry;
    }

    /**
     * Defaults to 1; any int is stored, including values other than 1 and 2.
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

    public Map<String, Object> getExtFields() {
        return extFields;
    }

    /**
     * extFields starts null, and the given map is kept by reference, so the caller's later changes
     * show through.
     */
    public void setExtFields(Map<String, Object> extFields) {
        this.extFields = extFields;
    }

    public boolean isMainVo() {
        return mainVo;
    }

    /**
     * mainVo defaults to true; set it to false for a record that is not the main-side one.
     */
    public void setMainVo(boolean mainVo) {
        this.mainVo = mainVo;
    }

    /**
     * Returns the live list, so callers add SettleRecordEntryVO lines to it directly.
     */
    public List<SettleRecordEntryVO> getEntrys() {
        return entrys;
    }

    /**
     * Replaces the list outright; passing null leaves getEntrys returning null until a list is set
     * again.
     */
    public void setEntrys(List<SettleRecordEntryVO> entrys) {
        this.entrys = entrys;
    }
}
