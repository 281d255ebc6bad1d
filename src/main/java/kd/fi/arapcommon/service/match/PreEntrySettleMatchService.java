/*
 * Pairs entries whose extension field billId holds equal values; a missing main value never
 * matches.
 */
package kd.fi.arapcommon.service.match;

import java.util.Map;

import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * 按扩展字段 billId 相同进行核销匹配
 */
public class PreEntrySettleMatchService extends AbstractMatchService {


    @Override
    protected boolean coreMatch(BillSettleVO main, BillSettleVO asst, SettleSchemeVO schemeVO) {
        Map<String, Object> mainExtFields = main.getExtFields();
        Map<String, Object> asstExtFields = asst.getExtFields();
        Object mainBillId = mainExtFields.get("billId");
        Object asstBillId = asstExtFields.get("billId");

        // Other checks from match() still apply after this.
        return mainBillId != null && mainBillId.equals(asstBillId);
    }
}
