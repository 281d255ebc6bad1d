/*
 * Carries the switches and lookup data that drive one settlement or reverse-settlement run.
 * SettleParam.genSchemeVO creates one with settle set to true and copies manual, onlyByBotp,
 * onlyByCoreBill, onlyByConBill and mainOp; every other field is filled, if at all, through its
 * own setter. The class holds no logic: booleans default to false, ints to 0 and object fields to
 * null, except paramList, which starts as an empty list. Setters return void, so unlike
 * SettleParam they cannot be chained.
 */
package kd.fi.arapcommon.vo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class SettleSchemeVO implements Serializable {

    /**
     * Serialization checks this fixed id, so instances stored earlier still deserialize after
     * compatible field changes; changing the number makes the previously stored form unreadable.
     */
    private static final long serialVersionUID = -5583007758166240491L;

    /**
     * 是否自动核销，false表示关闭，只做配置，不触发自动核销
     */
    private boolean settle;

    /**
     * 是否同单核销(同一单据进行的自相冲销)
     */
    private boolean settleSelf;

    /**
     * 是否人工核销
     */
    private boolean manual;

    /**
     * 仅匹配单据关系
     */
    private boolean onlyByBotp;

    /**
     * 仅核心业务单据参与核销匹配
     */
    private boolean onlyByCoreBill;

    /**
     * 仅合同下单据之间参与核销匹配
     */
    private boolean onlyByConBill;

    /**
     * 按物料匹配
     */
    private boolean byMaterial;

    /**
     * 核销顺序
     */
    private Integer settleSeq;
    /**
     * 付款单 - 转账核销业务
     */
    private boolean transferPay;

    /**
     * 折合汇率清算核销是否同时允许通过单据体来核销
     */
    private boolean liquidateSettle;

    /**
     * 是否应收方案驱动核销
     */
    private boolean schemeSettle;

    /**
     * rpa应收方案驱动核销新增字段
     */
    private boolean rpaSchemeSettle;

    /**
     * 币别不等处理
     */
    private boolean diffCurrencySettle;

    /**
     * 大账户预收预付下推自动核销标识
     */
    private boolean premAutoSettle;

    /**
     * 把业务CSHTRANSDETAIL，receivePayBillId和receivePayAsstId存到map
     */
    private List<Map<String, Object>> matchFieldMap;

    /**
     * Keyed by a Long, with one map of String keys to values per key; it stays null until set, so
     * readers must allow for a missing map.
     */
    private Map<Long, Map<String, Object>> mainFieldValueMap;

    /**
     * Has the same shape as mainFieldValueMap and is held for the assistant side.
     */
    private Map<Long, Map<String, Object>> asstFieldValueMap;

    /**
     * Stays 0 unless set here; genSchemeVO does not copy SettleParam's asstBillId into it.
     */
    private long asstBillId;

    private String asstEntity;
    /**
     * 是否主单操作（另一方为核销管理下推）
     */
    private boolean mainOp;

    /**
     * The field is named isAdjust, but its accessors are isAdjust() and setAdjust, so by JavaBeans
     * naming the property is "adjust".
     */
    private boolean isAdjust;

    /**
     * 是否跨币別
     */
    private boolean isMatchDiffCurrency;

    /**
     * genSchemeVO in SettleParam always sets this to true; per the field comment, a false value
     * keeps the scheme as configuration only and triggers no automatic settlement.
     */
    public boolean isSettle() {
        return settle;
    }

    public void setSettle(boolean settle) {
        this.settle = settle;
    }

    public boolean isOnlyByBotp() {
        return onlyByBotp;
    }

    public void setOnlyByBotp(boolean onlyByBotp) {
        this.onlyByBotp = onlyByBotp;
    }

    public boolean isOnlyByCoreBill() {
        return onlyByCoreBill;
    }

    public void setOnlyByCoreBill(boolean onlyByCoreBill) {
        this.onlyByCoreBill = onlyByCoreBill;
    }


    public boolean isOnlyByConBill() {
        return onlyByConBill;
    }

    public void setOnlyByConBill(boolean onlyByConBill) {
        this.onlyByConBill = onlyByConBill;
    }

    public boolean isByMaterial() {
        return byMaterial;
    }

    public void setByMaterial(boolean byMaterial) {
        this.byMaterial = byMaterial;
    }

    public boolean isManual() {
        return manual;
    }

    public void setManual(boolean manual) {
        this.manual = manual;
    }

    public boolean isSettleSelf() {
        return settleSelf;
    }

    public void setSettleSelf(boolean settleSelf) {
        this.settleSelf = settleSelf;
    }

    /**
     * Boxed, so an order that was never set is null rather than 0; unboxing the result into an int
     * without a check throws NullPointerException in that case.
     */
    public Integer getSettleSeq() {
        return settleSeq;
    }

    public void setSettleSeq(Integer settleSeq) {
        this.settleSeq = settleSeq;
    }

    public boolean isTransferPay() {
        return this.transferPay;
    }

    public void setTransferPay(boolean transferPay) {
        this.transferPay = transferPay;
    }

    public boolean isSchemeSettle() {
        return schemeSettle;
    }

    public void setSchemeSettle(boolean schemeSettle) {
        this.schemeSettle = schemeSettle;
    }

    public boolean isRpaSchemeSettle() {
        return rpaSchemeSettle;
    }

    public void setRpaSchemeSettle(boolean rpaSchemeSettle) {
        this.rpaSchemeSettle = rpaSchemeSettle;
    }

    /**
     * Null until setMatchFieldMap is called; the list and its maps are stored and returned as
     * given, so the caller's later changes show through.
     */
    public List<Map<String, Object>> getMatchFieldMap() {
        return matchFieldMap;
    }

    public void setMatchFieldMap(List<Map<String, Object>> matchFieldMap) {
        this.matchFieldMap = matchFieldMap;
    }

    public Map<Long, Map<String, Object>> getMainFieldValueMap() {
        return mainFieldValueMap;
    }

    public void setMainFieldValueMap(Map<Long, Map<String, Object>> mainFieldValueMap) {
        this.mainFieldValueMap = mainFieldValueMap;
    }

    public Map<Long, Map<String, Object>> getAsstFieldValueMap() {
        return asstFieldValueMap;
    }

    public void setAsstFieldValueMap(Map<Long, Map<String, Object>> asstFieldValueMap) {
        this.asstFieldValueMap = asstFieldValueMap;
    }


    public boolean isDiffCurrencySettle() {
        return diffCurrencySettle;
    }

    public void setDiffCurrencySettle(boolean diffCurrencySettle) {
        this.diffCurrencySettle = diffCurrencySettle;
    }


    //核销单分录实体逆向勾稽单据用到了这个字段，请勿删除
    private boolean unSettleByListOP;

    public boolean isUnSettleByListOP() {
        return unSettleByListOP;
    }

    public void setUnSettleByListOP(boolean unSettleByListOP) {
        this.unSettleByListOP = unSettleByListOP;
    }

    //清算核销用到下面两个，不要删除

    public boolean isLiquidateSettle() {
        return liquidateSettle;
    }

    public void setLiquidateSettle(boolean liquidateSettle) {
        this.liquidateSettle = liquidateSettle;
    }


    public boolean isPremAutoSettle() {
        return premAutoSettle;
    }

    public void setPremAutoSettle(boolean premAutoSettle) {
        this.premAutoSettle = premAutoSettle;
    }

    /**
     * Null until set; no default date is filled in here.
     */
    private Date settleDate;

    /**
     * Set explicitly to false, which is also the boolean default. The accessors isClaim() and
     * setClaim give the property name "claim", and toString prints it as isclaim.
     */
    private boolean isClaim = false;

    public Date getSettleDate() {
        return settleDate;
    }

    public void setSettleDate(Date settleDate) {
        this.settleDate = settleDate;
    }

    public long getAsstBillId() {
        return asstBillId;
    }

    public void setAsstBillId(long asstBillId) {
        this.asstBillId = asstBillId;
    }

    public String getAsstEntity() {
        return asstEntity;
    }

    public void setAsstEntity(String asstEntity) {
        this.asstEntity = asstEntity;
    }

    /**
     * 是否主单操作（另一方为核销管理下推）
     */
    public boolean isMainOp() {
        return mainOp;
    }

    /**
     * 设置是否主单操作（另一方为核销管理下推）
     *
     * @param mainOp 是否主单操作（另一方为核销管理下推）
     */
    public void setMainOp(boolean mainOp) {
        this.mainOp = mainOp;
    }

    private boolean confirmLogo;

    //核销管理 - 核销单 参数
    public boolean isConfirmLogo() {
        return confirmLogo;
    }

    public void setConfirmLogo(boolean confirmLogo) {
        this.confirmLogo = confirmLogo;
    }

    //核销辅助单据botp关系id
    private Map<Long, Long> botpMap;

    /**
     * Maps a Long to a Long, is null until setBotpMap is called, and is stored and returned as the
     * caller's own map.
     */
    public Map<Long, Long> getBotpMap() {
        return botpMap;
    }

    public void setBotpMap(Map<Long, Long> botpMap) {
        this.botpMap = botpMap;
    }

    //真实主表id和核销辅助单据id映射关系
    private Map<Long, Long> asstactIdToMasterIdMap;

    /**
     * Like botpMap, this map is held as given and stays null until set; the setter comes before
     * the getter here.
     */
    public void setAsstactIdToMasterIdMap(Map<Long, Long> asstactIdToMasterIdMap) {
        this.asstactIdToMasterIdMap = asstactIdToMasterIdMap;
    }

    public Map<Long, Long> getAsstactIdToMasterIdMap() {
        return asstactIdToMasterIdMap;
    }

    //红冲对方单据校验
    private boolean unSettleByReturn;

    private boolean redVerifyRecord;

    /**
     * 反核销退款
     */
    private List<Object> recordPks;


    public boolean isUnSettleByReturn() {
        return unSettleByReturn;
    }

    public void setUnSettleByReturn(boolean unSettleByReturn) {
        this.unSettleByReturn = unSettleByReturn;
    }

    public boolean isRedVerifyRecord() {
        return redVerifyRecord;
    }

    public void setRedVerifyRecord(boolean redVerifyRecord) {
        this.redVerifyRecord = redVerifyRecord;
    }

    /**
     * Null until set; the list is untyped, so the elements' types are fixed by whoever fills it.
     */
    public List<Object> getRecordPks() {
        return recordPks;
    }

    public void setRecordPks(List<Object> recordPks) {
        this.recordPks = recordPks;
    }


    /**
     * A plain int defaulting to 0; this class attaches no meaning to its values.
     */
    private int settleEntryParam;

    public int getSettleEntryParam() {
        return settleEntryParam;
    }

    public void setSettleEntryParam(int settleEntryParam) {
        this.settleEntryParam = settleEntryParam;
    }

    public boolean isAdjust() {
        return isAdjust;
    }

    public void setAdjust(boolean adjust) {
        isAdjust = adjust;
    }

    /**
     * 折减标识添加金额字段，放开单据整单核销限制时使用
     */
    private boolean allVerify;

    public boolean isAllVerify() {
        return this.allVerify;
    }

    public void setAllVerify(boolean allVerify) {
        this.allVerify = allVerify;
    }

    /**
     * Starts as an empty ArrayList with capacity 64, so getParamList returns a non-null list
     * unless setParamList(null) is called, while the other collection fields start null.
     */
    @Deprecated
    private List<Map<String, Object>> paramList = new ArrayList<>(64);


    @Deprecated
    public List<Map<String, Object>> getParamList() {
        return paramList;
    }

    @Deprecated
    public void setParamList(List<Map<String, Object>> paramList) {
        this.paramList = paramList;
    }

    /**
     * 自定字段匹配核销服务类
     */
    private String matchServiceClass;

    public String getMatchServiceClass() {
        return matchServiceClass;
    }

    public void setMatchServiceClass(String matchServiceClass) {
        this.matchServiceClass = matchServiceClass;
    }


    //资金管理单据参数
    private String settleRelation;

    public String getSettleRelation() {
        return settleRelation;
    }

    public void setSettleRelation(String settleRelation) {
        this.settleRelation = settleRelation;
    }

    public boolean isClaim() {
        return isClaim;
    }

    public void setClaim(boolean claim) {
        isClaim = claim;
    }

    /**
     * Backed by the field isMatchDiffCurrency; by JavaBeans naming, the property seen through
     * these accessors is "matchDiffCurrency".
     */
    public boolean isMatchDiffCurrency() {
        return isMatchDiffCurrency;
    }

    public void setMatchDiffCurrency(boolean matchDiffCurrency) {
        isMatchDiffCurrency = matchDiffCurrency;
    }

    /**
     * 反核销记录关联的核销单
     */
    private boolean unSettleByWriteOff;

    public boolean isUnSettleByWriteOff() {
        return unSettleByWriteOff;
    }

    public void setUnSettleByWriteOff(boolean unSettleByWriteOff) {
        this.unSettleByWriteOff = unSettleByWriteOff;
    }

    /**
     * 异步删除辅助核销单报文回传核销状态和已核销金额
     * 1：更新 0：删除
     */
    private int asstSettleEntryParam = 0;

    /**
     * Per the field comment, 1 means update and 0 means delete; since the field starts at 0, an
     * instance whose setter was never called reports delete.
     */
    public int getAsstSettleEntryParam() {
        return asstSettleEntryParam;
    }

    public void setAsstSettleEntryParam(int asstSettleEntryParam) {
        this.asstSettleEntryParam = asstSettleEntryParam;
    }

    @Override
    public String toString() {
        // Prints a subset of the fields; among those left out are the maps and lists, settleSeq,
        // transferPay, asstBillId, asstEntity and matchServiceClass, so log lines built from it do
        // not show them.
        return "SettleSchemeVO{" +
                "settle=" + settle +
                ", settleSelf=" + settleSelf +
                ", manual=" + manual +
                ", onlyByBotp=" + onlyByBotp +
                ", isclaim=" + isClaim +
                ", onlyByCoreBill=" + onlyByCoreBill +
                ", onlyByConBill=" + onlyByConBill +
                ", byMaterial=" + byMaterial +
                ", liquidateSettle=" + liquidateSettle +
                ", schemeSettle=" + schemeSettle +
                ", diffCurrencySettle=" + diffCurrencySettle +
                ", premAutoSettle=" + premAutoSettle +
                ", mainOp=" + mainOp +
                ", unSettleByListOP=" + unSettleByListOP +
                ", settleEntryParam=" + settleEntryParam +
                ", asstSettleEntryParam=" + asstSettleEntryParam +
                ", allVerify=" + allVerify +
                ", settleDate=" + settleDate +
                ", confirmLogo=" + confirmLogo +
                '}';
    }

}
