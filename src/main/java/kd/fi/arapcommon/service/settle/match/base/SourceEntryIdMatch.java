/*
 * Passes when the assistant's source-bill ID field equals the main row's entry ID; the check is
 * one-directional, so swapping the rows can change the result.
 */
package kd.fi.arapcommon.service.settle.match.base;

import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 *
 * 源单分录是否一致
 */
public class SourceEntryIdMatch implements ISettleMatch {
    @Override
    public boolean match(BillSettleVO main, BillSettleVO asst, SettleSchemeVO scheme) {
        return main.getEntryId() == asst.getEntrySouBillId();
    }
}
