/*
 * Matches entries that carry the same importBillId in their extension fields, so entries from one
 * import batch settle together.
 */
package kd.fi.arapcommon.service.match;

import java.util.Map;

import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * 适用于"导入核销"的核销匹配
 */
public class ImportSettleMatchService extends AbstractMatchService {

    @Override
    protected boolean coreMatch(BillSettleVO main, BillSettleVO asst, SettleSchemeVO schemeVO) {
        Map<String, Object> mainExtFields = main.getExtFields();
        Map<String, Object> asstExtFields = asst.getExtFields();

        Object mainBillId = mainExtFields.get("importBillId");
        Object asstBillId = asstExtFields.get("importBillId");
        // A missing main value never matches.
        return mainBillId != null && mainBillId.equals(asstBillId);
    }
}
