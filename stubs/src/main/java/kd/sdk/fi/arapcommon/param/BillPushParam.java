/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.sdk.fi.arapcommon.param;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One bill to push through the AR/AP SDK: the source bill (and entry), target field values to
 * assign, invoice entries, the transfer type and whether amounts are recalculated.
 */
public class BillPushParam {

    private long sourBillId;
    private long sourBillEntryId;
    // the defaults of the project's AssignBillPushParam, which SDKServiceHelper copies these into
    private Map<String, Object> tarFieldValueMap = new HashMap<>(2);
    private List<Map<String, Object>> tarInvEntrys = new ArrayList<>(2);
    private String transferType;
    private Map<String, String> adjustPushArgsMap = new HashMap<>(2);
    private boolean reCalculate = true;

    public BillPushParam() {
    }

    public BillPushParam(long sourBillId) {
        this.sourBillId = sourBillId;
    }

    public long getSourBillId() {
        return sourBillId;
    }

    public void setSourBillId(long sourBillId) {
        this.sourBillId = sourBillId;
    }

    public long getSourBillEntryId() {
        return sourBillEntryId;
    }

    public void setSourBillEntryId(long sourBillEntryId) {
        this.sourBillEntryId = sourBillEntryId;
    }

    public Map<String, Object> getTarFieldValueMap() {
        return tarFieldValueMap;
    }

    public void setTarFieldValueMap(Map<String, Object> tarFieldValueMap) {
        this.tarFieldValueMap = tarFieldValueMap;
    }

    public List<Map<String, Object>> getTarInvEntrys() {
        return tarInvEntrys;
    }

    public void setTarInvEntrys(List<Map<String, Object>> tarInvEntrys) {
        this.tarInvEntrys = tarInvEntrys;
    }

    public String getTransferType() {
        return transferType;
    }

    public void setTransferType(String transferType) {
        this.transferType = transferType;
    }

    public Map<String, String> getAdjustPushArgsMap() {
        return adjustPushArgsMap;
    }

    public void setAdjustPushArgsMap(Map<String, String> adjustPushArgsMap) {
        this.adjustPushArgsMap = adjustPushArgsMap;
    }

    public boolean isReCalculate() {
        return reCalculate;
    }

    public void setReCalculate(boolean reCalculate) {
        this.reCalculate = reCalculate;
    }
}
