/*
 * Declares business write-off operations: setting the finance and business match fields, and
 * running assigned, automatic or reversing write-off for finance bill ids, each returning a
 * BusWoffResult.
 */
package kd.fi.arapcommon.service.buswoff;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.botp.runtime.BFRowId;

/**
 * 业务核销
 *
 */
public interface IBusWoffService {
    void initMatchSelector(final List<String> finMatchFields,final List<String> busMatchFields);

    BusWoffResult busAssignWoff(Set<Long> finBillIds, final Map<Long, BFRowId> rowIdMapByFinRowId);

    BusWoffResult busWoff(Set<Long> finBillIds);

    BusWoffResult busUnWoffBills(Set<Long> finBillIds);
}
