/*
 * Generates write-off bills from a financial bill; the three caller-held lists carry business
 * entries, pre-write-offs and generated write-offs between calls.
 */
package kd.fi.arapcommon.service.woff;

import java.util.List;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.service.woff.info.BusEntryInfo;

@Deprecated
public interface IWriteOff {
    Tuple<List<DynamicObject>, List<BusEntryInfo>> genWoffBill(DynamicObject finBill, List<BusEntryInfo> lastBusBills, List<BusEntryInfo> lastPreWoffs, List<BusEntryInfo> lastGenWoffs);
}
