/*
 * Carries one freeze or unfreeze request through its steps. The caller fills in the entity, ids,
 * operation key and reason, and the steps write back success, whether to go on, and the message to
 * show. The flags success, next and showMessage start true, so a step only needs to clear them.
 * The id and bill lists start empty and are handed out directly, so callers may add to them in
 * place.
 */
package kd.fi.arapcommon.service.freeze.vo;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.annotation.JSONField;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 单据冻结（解冻）参数及结果
 */
public class FreezeVO {

    /** 单据实体标识 */
    private String billEntity;

    /** 冻结分录标识 */
    private String entryEntity;

    /** 组织id */
    private Long orgId;

    /** 单据id */
    private List<Object> pkIds = new ArrayList<>(8);

    /** 分录id（分录冻结时） */
    private List<Long> entryIds = new ArrayList<>(8);

    /** 待冻结（解冻）的单据 */
    private List<DynamicObject> bills = new ArrayList<>(8);

    /** 冻结列表中选择的数据 */
    private DynamicObjectCollection freezeDatas;

    /** 操作标识：freeze、unfreeze、m_unfreeze 等 */
    private String freezeOpKey;

    /** 冻结后的状态 */
    private String freezeState;

    /** 冻结（解冻）原因 */
    private String freezeMsg;

    /** 操作方式：manual 手工，auto 自动 */
    private String opType;

    /** 提示信息 */
    private String msg;

    /** 是否分录冻结 */
    private boolean entryFreeze;

    /** 是否显示分录 */
    private boolean entryShow;

    /** 是否成功 */
    private boolean success = true;

    /** 是否继续执行 */
    private boolean next = true;

    /** 是否显示提示信息 */
    private boolean showMessage = true;

    public String getBillEntity() {
        return billEntity;
    }

    public void setBillEntity(String billEntity) {
        this.billEntity = billEntity;
    }

    public String getEntryEntity() {
        return entryEntity;
    }

    public void setEntryEntity(String entryEntity) {
        this.entryEntity = entryEntity;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public List<Object> getPkIds() {
        // Returns the live list, not a copy; a setter call can replace it with null.
        return pkIds;
    }

    public void setPkIds(List<Object> pkIds) {
        this.pkIds = pkIds;
    }

    public List<Long> getEntryIds() {
        // Entry ids are kept as Long, while bill ids are kept as Object.
        return entryIds;
    }

    public void setEntryIds(List<Long> entryIds) {
        this.entryIds = entryIds;
    }

    /** 单据不随冻结原因窗口的参数序列化（窗口确认后按 pkIds 重新加载） */
    @JSONField(serialize = false)
    public List<DynamicObject> getBills() {
        return bills;
    }

    public void setBills(List<DynamicObject> bills) {
        // Because fastjson skips getBills, a copy of this object rebuilt from JSON keeps the empty
        // default list here.
        this.bills = bills;
    }

    public DynamicObjectCollection getFreezeDatas() {
        // Holds the rows chosen in the freeze list; unlike the id lists, it is null until set.
        return freezeDatas;
    }

    public void setFreezeDatas(DynamicObjectCollection freezeDatas) {
        this.freezeDatas = freezeDatas;
    }

    public String getFreezeOpKey() {
        return freezeOpKey;
    }

    public void setFreezeOpKey(String freezeOpKey) {
        this.freezeOpKey = freezeOpKey;
    }

    public String getFreezeState() {
        return freezeState;
    }

    public void setFreezeState(String freezeState) {
        this.freezeState = freezeState;
    }

    public String getFreezeMsg() {
        return freezeMsg;
    }

    public void setFreezeMsg(String freezeMsg) {
        this.freezeMsg = freezeMsg;
    }

    public String getOpType() {
        return opType;
    }

    public void setOpType(String opType) {
        this.opType = opType;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public boolean isEntryFreeze() {
        // Starts false, so bill-level freezing is the default.
        return entryFreeze;
    }

    public void setEntryFreeze(boolean entryFreeze) {
        this.entryFreeze = entryFreeze;
    }

    public boolean isEntryShow() {
        return entryShow;
    }

    public void setEntryShow(boolean entryShow) {
        this.entryShow = entryShow;
    }

    public boolean isSuccess() {
        // Starts true, so a new instance reports success until a step sets it false.
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public boolean isNext() {
        // Starts true, so processing continues unless a step stops it.
        return next;
    }

    public void setNext(boolean next) {
        this.next = next;
    }

    public boolean isShowMessage() {
        // Also starts true, so messages show unless a step turns them off.
        return showMessage;
    }

    public void setShowMessage(boolean showMessage) {
        this.showMessage = showMessage;
    }

    @Override
    public String toString() {
        // Leaves out orgId, bills, freeze rows, reasons and messages, so a logged request shows
        // only keys, ids and outcome.
        return "FreezeVO{billEntity=" + billEntity + ", freezeOpKey=" + freezeOpKey + ", freezeState=" + freezeState + ", pkIds=" + pkIds
            + ", entryIds=" + entryIds + ", entryFreeze=" + entryFreeze + ", success=" + success + '}';
    }
}
