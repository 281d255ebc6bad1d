/*
 * Holds the parameters of one write-off run: the financial and business entity names, the
 * financial bill ids, the rule id, the write-off mode, and a map from financial entry id to the
 * business bill and entry it writes off.
 */
package kd.fi.arapcommon.service.buswoff;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.botp.runtime.BFRowId;
import kd.fi.arapcommon.service.bus.WoffModeEnum;

public class BusWoffParam {

    // 源单财务实体
    private String finEntity;

    // 源单业务实体
    private String busEntity;

    // 源单单据id集合
    private Set<Long> billIds;

    // 核销规则
    private String woffRuleId;

    // 核销类型
    private WoffModeEnum woffMode;

    // key为财务单分录主键，value为当前财务单据要核销的业务单单据和具体分录
    private Map<Long, BFRowId> sourceBusBFRowMap = new HashMap<>(2);

    /**
     * The constructor is package-private, so only the services in this package create it;
     * sourceBusBFRowMap is not set here and starts as an empty map.
     */
    BusWoffParam(String finEntity, String busEntity, Set<Long> billIds,
                 String woffRuleId, WoffModeEnum woffMode) {
        this.finEntity = finEntity;
        this.busEntity = busEntity;
        this.billIds = billIds;
        this.woffRuleId = woffRuleId;
        this.woffMode = woffMode;
    }

    public String getFinEntity() {
        return finEntity;
    }

    public void setFinEntity(String finEntity) {
        this.finEntity = finEntity;
    }

    public String getBusEntity() {
        return busEntity;
    }

    public void setBusEntity(String busEntity) {
        this.busEntity = busEntity;
    }

    public Set<Long> getBillIds() {
        return billIds;
    }

    public void setBillIds(Set<Long> billIds) {
        this.billIds = billIds;
    }

    public String getWoffRuleId() {
        return woffRuleId;
    }

    public void setWoffRuleId(String woffRuleId) {
        this.woffRuleId = woffRuleId;
    }

    public WoffModeEnum getWoffMode() {
        return woffMode;
    }

    public void setWoffMode(WoffModeEnum woffMode) {
        this.woffMode = woffMode;
    }

    /**
     * Returns the live map rather than a copy: callers such as the prepaid service put derived
     * relations into it and later read them back.
     */
    public Map<Long, BFRowId> getSourceBusBFRowMap() {
        return sourceBusBFRowMap;
    }

    /**
     * Replaces the whole map; any relations put into the previous map are dropped.
     */
    public void setSourceBusBFRowMap(Map<Long, BFRowId> sourceBusBFRowMap) {
        this.sourceBusBFRowMap = sourceBusBFRowMap;
    }

}
