/*
 * Passes when the assistant's source-bill ID equals the main row's bill ID, so only rows sourced
 * from that main bill match.
 */
package kd.fi.arapcommon.service.settle.match.base;

import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * 源单是否一致
 */
public class SourceIdMatch implements ISettleMatch {
    @Override
    public boolean match(BillSettleVO main, BillSettleVO asst, SettleSchemeVO scheme) {
        return main.getId() == asst.getSouBillId();
    }
}
