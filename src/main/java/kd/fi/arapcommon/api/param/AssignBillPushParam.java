/*
 * Serializable, script-annotated argument for pushing a source bill, or one of its entries, into a
 * target bill. It carries target field values, invoice entry maps, a transfer type, adjust-push
 * arguments and a flag that asks for recalculation after settlement. Constructors set the ids and
 * can seed one target field. Getters return the stored collections themselves, so a caller's
 * changes to them are seen by whoever reads this object later; setters replace the references.
 */
package kd.fi.arapcommon.api.param;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;

@KSObject
public class AssignBillPushParam implements Serializable {

    private long sourBillId;

    /**
     * Stays 0 when a constructor without an entry id is used.
     */
    private long sourBillEntryId;

    /**
     * Starts empty and non-null, but setTarFieldValueMap can replace it with any map, including
     * null.
     */
    private Map<String, Object> tarFieldValueMap = new HashMap<>(2);

    // 不再使用
    @Deprecated
    private Set<String> invSerialNoSet = new HashSet<>(2);

    /**
     * Each element is a map of field values for one invoice entry.
     */
    private List<Map<String,Object>> tarInvEntrys =new ArrayList<>(2);

    private String transferType;

    private Map<String, String> adjustPushArgsMap = new HashMap<>(2);

    /**
     * 结算后是否需要重新核算
     */
    private boolean reCalculate = true;

    public Map<String, String> getAdjustPushArgsMap() {
        return adjustPushArgsMap;
    }

    public void setAdjustPushArgsMap(Map<String, String> adjustPushArgsMap) {
        this.adjustPushArgsMap = adjustPushArgsMap;
    }

    /**
     * Every constructor requires a source bill id; the class has no no-arg constructor.
     */
    public AssignBillPushParam(long sourBillId) {
        this.sourBillId = sourBillId;
    }

    public AssignBillPushParam(long sourBillId, long sourBillEntryId) {
        this.sourBillId = sourBillId;
        this.sourBillEntryId = sourBillEntryId;
    }

    /**
     * Seeds a single target field; more can be added through getTarFieldValueMap().put, because
     * the getter returns the map itself.
     */
    public AssignBillPushParam(long sourBillId, String tarFieldKey, Object tarFieldValue) {
        this.sourBillId = sourBillId;
        this.tarFieldValueMap.put(tarFieldKey, tarFieldValue);
    }

    public AssignBillPushParam(long sourBillId, long sourBillEntryId, String tarFieldKey, Object tarFieldValue) {
        this.sourBillId = sourBillId;
        this.sourBillEntryId = sourBillEntryId;
        this.tarFieldValueMap.put(tarFieldKey, tarFieldValue);
    }

    @KSMethod
    public long getSourBillId() {
        return sourBillId;
    }

    @KSMethod
    public void setSourBillId(long sourBillId) {
        this.sourBillId = sourBillId;
    }

    @KSMethod
    public long getSourBillEntryId() {
        return sourBillEntryId;
    }

    @KSMethod
    public void setSourBillEntryId(long sourBillEntryId) {
        this.sourBillEntryId = sourBillEntryId;
    }

    @KSMethod
    public Map<String, Object> getTarFieldValueMap() {
        return tarFieldValueMap;
    }

    @KSMethod
    public void setTarFieldValueMap(Map<String, Object> tarFieldValueMap) {
        this.tarFieldValueMap = tarFieldValueMap;
    }

    @KSMethod
    @Deprecated
    public Set<String> getInvSerialNoSet() {
        return invSerialNoSet;
    }

    @KSMethod
    @Deprecated
    public void setInvSerialNoSet(Set<String> invSerialNoSet) {
        this.invSerialNoSet = invSerialNoSet;
    }

    @KSMethod
    public String getTransferType() {
        return transferType;
    }

    @KSMethod
    public void setTransferType(String transferType) {
        this.transferType = transferType;
    }

    @KSMethod
    public List<Map<String, Object>> getTarInvEntrys() {
        return tarInvEntrys;
    }

    @KSMethod
    public void setTarInvEntrys(List<Map<String, Object>> tarInvEntrys) {
        this.tarInvEntrys = tarInvEntrys;
    }

    @KSMethod
    public boolean isReCalculate() {
        return reCalculate;
    }

    @KSMethod
    public void setReCalculate(boolean reCalculate) {
        this.reCalculate = reCalculate;
    }
}
