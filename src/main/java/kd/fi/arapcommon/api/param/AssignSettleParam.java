/*
 * Parameters for an assigned settlement. It extends the base settlement fields with a detail type
 * and two lists of SettleDetailParam, one for main bills and one for counterpart bills. The
 * three-argument constructor sets only the org, settle type and detail type, so entity names and
 * every inherited flag keep their defaults until set.
 */
package kd.fi.arapcommon.api.param;

import java.util.ArrayList;
import java.util.List;

import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;

/**
 * 指定结算的参数
 */
@KSObject
public class AssignSettleParam extends BaseSettleParam {

    /**
     * Leaves both detail lists empty and every string null.
     */
    public AssignSettleParam() {
    }

    public AssignSettleParam(long orgId, String settleType, String settleDetailType) {
        this.orgId = orgId;
        this.settleType = settleType;
        this.settleDetailType = settleDetailType;
    }

    // 结算明细类型
    private String settleDetailType;
    // 主单据结算明细集合
    private List<SettleDetailParam> mainDetailParamList = new ArrayList<>(1);
    // 对方单据结算明细集合
    private List<SettleDetailParam> asstDetailParamList = new ArrayList<>(1);

    @KSMethod
    public List<SettleDetailParam> getMainDetailParamList() {
        return mainDetailParamList;
    }

    @KSMethod
    public AssignSettleParam setMainDetailParamList(List<SettleDetailParam> mainDetailParamList) {
        this.mainDetailParamList = mainDetailParamList;
        return this;
    }

    @KSMethod
    public List<SettleDetailParam> getAsstDetailParamList() {
        return asstDetailParamList;
    }

    @KSMethod
    public void setAsstDetailParamList(List<SettleDetailParam> asstDetailParamList) {
        this.asstDetailParamList = asstDetailParamList;
    }

    @KSMethod
    public String getSettleDetailType() {
        return settleDetailType;
    }

    @KSMethod
    public void setSettleDetailType(String settleDetailType) {
        this.settleDetailType = settleDetailType;
    }

    @Override
    public String toString() {
        return "AssignSettleParam{" +
                "orgId=" + orgId +
                ", settleDetailType='" + settleDetailType + '\'' +
                ", mainDetailParamList=" + mainDetailParamList +
                ", asstDetailParamList=" + asstDetailParamList +
                ", settleType='" + settleType + '\'' +
                ", mainEntity='" + mainEntity + '\'' +
                ", asstEntity='" + asstEntity + '\'' +
                ", onlyByCoreBill=" + onlyByCoreBill +
                ", matchServiceClass='" + matchServiceClass + '\'' +
                ", lockWait=" + lockWait +
                '}';
    }
}
