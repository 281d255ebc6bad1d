/*
 * Collects the inputs for a settlement call made through the script-exposed methods: bill numbers,
 * ids and entity numbers for a main side and an assistant side, plus the matching switches. Each
 * setter returns this, so calls can be chained, e.g. new
 * SettleParam().setMainEntity(a).setMainBillId(1L).setAsstBillId(2L). Setting a single id also
 * adds it to that side's id set, so the set gathers every single id passed in unless it is
 * replaced afterwards. genSchemeVO turns the switches into a SettleSchemeVO, while the bill
 * numbers, ids, entity numbers and matchServiceClass stay on this object.
 */
package kd.fi.arapcommon.vo;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;

/**
 * ks接口方法调用的入参对象，入参都需要在此类里定义
 * */
@KSObject
public class SettleParam implements Serializable {
    //主单据编号
    private String mainBillNo;
    //辅助单据编号
    private String asstBillNo;
    //主单据ID
    private long mainBillId;
    //辅助单据id
    private long asstBillId;
    //主单据ids
    private Set<Long> mainBillIds = new HashSet<>(8);
    //辅助单据ids
    private Set<Long> asstBillIds = new HashSet<>(8);
    //主单据实体编号
    private String mainEntity;
    //辅助单据实体编号
    private String asstEntity;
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
     * 自定字段匹配核销服务类
     */
    private String matchServiceClass;

    /**
     * 是否主单操作（另一方为核销管理下推）
     */
    private boolean mainOp = false;

    @KSMethod
    public String getMainEntity() {
        return mainEntity;
    }

    @KSMethod
    public SettleParam setMainEntity(String mainEntity) {
        this.mainEntity = mainEntity;
        return this;
    }
    @KSMethod
    public String getAsstEntity() {
        return asstEntity;
    }

    @KSMethod
    public SettleParam setAsstEntity(String asstEntity) {
        this.asstEntity = asstEntity;
        return this;
    }

    @KSMethod
    public String getMainBillNo() {
        return mainBillNo;
    }

    @KSMethod
    public SettleParam setMainBillNo(String mainBillNo) {
        this.mainBillNo = mainBillNo;
        return this;
    }
    @KSMethod
    public String getAsstBillNo() {
        return asstBillNo;
    }

    @KSMethod
    public SettleParam setAsstBillNo(String asstBillNo) {
        this.asstBillNo = asstBillNo;
        return this;
    }

    @KSMethod
    public long getMainBillId() {
        return mainBillId;
    }

    /**
     * Stores the id as the current one and also adds it to mainBillIds. A HashSet keeps one entry
     * per value, so calling this twice with 5 leaves {5}, and a later call with 7 gives {5, 7}
     * while getMainBillId returns 7. If setMainBillIds(null) ran earlier, this call throws
     * NullPointerException.
     */
    @KSMethod
    public SettleParam setMainBillId(long mainBillId) {
        this.mainBillId = mainBillId;
        mainBillIds.add(mainBillId);
        return this;
    }
    @KSMethod
    public long getAsstBillId() {
        return asstBillId;
    }

    /**
     * Works like setMainBillId for the assistant side: the id becomes the current asstBillId and
     * is added to asstBillIds.
     */
    @KSMethod
    public SettleParam setAsstBillId(long asstBillId) {
        this.asstBillId = asstBillId;
        asstBillIds.add(asstBillId);
        return this;
    }

    /**
     * Returns the held set itself, so adding to the returned set changes what this object holds.
     */
    @KSMethod
    public Set<Long> getMainBillIds() {
        return mainBillIds;
    }

    /**
     * Replaces the set and keeps the caller's instance. Ids added earlier through setMainBillId
     * are dropped unless the new set contains them, and later setMainBillId calls add into the
     * caller's set, so set single ids after this call when both are used.
     */
    @KSMethod
    public SettleParam setMainBillIds(Set<Long> mainBillIds) {
        this.mainBillIds = mainBillIds;
        return this;
    }

    @KSMethod
    public Set<Long> getAsstBillIds() {
        return asstBillIds;
    }

    /**
     * The same replacement rules as setMainBillIds apply here to the assistant side.
     */
    @KSMethod
    public SettleParam setAsstBillIds(Set<Long> asstBillIds) {
        this.asstBillIds = asstBillIds;
        return this;
    }

    @KSMethod
    public boolean isManual() {
        return manual;
    }
    @KSMethod
    public SettleParam setManual(boolean manual) {
        this.manual = manual;
        return this;
    }

    @KSMethod
    public boolean isOnlyByBotp() {
        return onlyByBotp;
    }
    @KSMethod
    public SettleParam setOnlyByBotp(boolean onlyByBotp) {
        this.onlyByBotp = onlyByBotp;
        return this;
    }

    @KSMethod
    public boolean isOnlyByCoreBill() {
        return onlyByCoreBill;
    }
    @KSMethod
    public SettleParam setOnlyByCoreBill(boolean onlyByCoreBill) {
        this.onlyByCoreBill = onlyByCoreBill;
        return this;
    }

    @KSMethod
    public boolean isOnlyByConBill() {
        return onlyByConBill;
    }
    @KSMethod
    public SettleParam setOnlyByConBill(boolean onlyByConBill) {
        this.onlyByConBill = onlyByConBill;
        return this;
    }

    @KSMethod
    public String getMatchServiceClass() {
        return matchServiceClass;
    }
    @KSMethod
    public SettleParam setMatchServiceClass(String matchServiceClass){
        this.matchServiceClass = matchServiceClass;
        return this;
    }

    public boolean isMainOp() {
        return mainOp;
    }

    /**
     * Starts false; genSchemeVO copies it into the scheme.
     */
    public SettleParam setMainOp(boolean mainOp) {
        this.mainOp = mainOp;
        return this;
    }

    /**
     * 构造核销参数对象
     * @return SettleSchemeVO核销参数
     * */
    @KSMethod
    public SettleSchemeVO genSchemeVO() {
        SettleSchemeVO schemeVO = new SettleSchemeVO();
        // Forced to true whatever the inputs, so every scheme built here is marked for settlement;
        // the scheme's other fields keep their defaults of false, null or zero.
        schemeVO.setSettle(true);
        // Only manual, the three only-by flags and mainOp are carried over; matchServiceClass is
        // not copied, although both classes hold it.
        schemeVO.setManual(manual);
        schemeVO.setOnlyByBotp(onlyByBotp);
        schemeVO.setOnlyByCoreBill(onlyByCoreBill);
        schemeVO.setOnlyByConBill(onlyByConBill);
        schemeVO.setMainOp(mainOp);
        return schemeVO;
    }

    @KSMethod
    @Override
    public String toString() {
        // A null string field prints inside quotes, e.g. mainBillNo='null', which reads the same
        // as the literal text null; the sets print through their own toString, e.g. [5, 7].
        return "SettleParam{" +
                "mainBillNo='" + mainBillNo + '\'' +
                ", asstBillNo='" + asstBillNo + '\'' +
                ", mainBillId=" + mainBillId +
                ", asstBillId=" + asstBillId +
                ", mainBillIds=" + mainBillIds +
                ", asstBillIds=" + asstBillIds +
                ", mainEntity='" + mainEntity + '\'' +
                ", asstEntity='" + asstEntity + '\'' +
                ", manual=" + manual +
                ", onlyByBotp=" + onlyByBotp +
                ", onlyByCoreBill=" + onlyByCoreBill +
                ", onlyByConBill=" + onlyByConBill +
                ", matchServiceClass='" + matchServiceClass + '\'' +
                '}';
    }
}
