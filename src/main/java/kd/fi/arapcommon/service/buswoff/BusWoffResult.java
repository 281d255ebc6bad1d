/*
 * Collects the outcome of a write-off run: finance bill ids, source business bill ids, write-off
 * bill ids and error messages keyed by id. Each container starts empty rather than null, so
 * callers can add to the returned collections directly, and the setters replace a container
 * outright.
 */
package kd.fi.arapcommon.service.buswoff;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 暂估单核销结果
 *
 */
public class BusWoffResult {
    /**
     * 财务单据Id
     */
    private Set<Long> finBillIds = new HashSet<>(2);
    /**
     * 进行核销，业务单据Id
     */
    private Set<Long> srcBusBillIds = new HashSet<>(2);
    /**
     * 核销业务单据Id
     */
    private List<Object> woffBillIds = new ArrayList<>(2);
    /**
     * 返回核销错误消息
     */
    private Map<Long, String> errors = new HashMap<>(2);

    public Set<Long> getFinBillIds() {
        return finBillIds;
    }

    public void setFinBillIds(Set<Long> finBillIds) {
        this.finBillIds = finBillIds;
    }

    public Set<Long> getSrcBusBillIds() {
        return srcBusBillIds;
    }

    public void setSrcBusBillIds(Set<Long> srcBusBillIds) {
        this.srcBusBillIds = srcBusBillIds;
    }

    /**
     * Unlike the two id sets, this List of Object keeps duplicates and insertion order and accepts
     * non-Long entries.
     */
    public List<Object> getWoffBillIds() {
        return woffBillIds;
    }

    public void setWoffBillIds(List<Object> woffBillIds) {
        this.woffBillIds = woffBillIds;
    }

    /**
     * Holds one message per id; putting a second message for the same id replaces the first.
     */
    public Map<Long, String> getErrors() {
        return errors;
    }

    public void setErrors(Map<Long, String> errors) {
        this.errors = errors;
    }
}
