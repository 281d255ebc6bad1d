/*
 * Pairs entries whose extension field entryidstr holds equal values; the organization, direction
 * and extension checks still apply through match().
 */
package kd.fi.arapcommon.service.match;

import java.util.Map;

import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * 按扩展字段 entryidstr 相同进行核销匹配
 */
public class AccuRateSettleMatchService extends AbstractMatchService {

    @Override
    protected boolean coreMatch(BillSettleVO main, BillSettleVO asst, SettleSchemeVO schemeVO) {
        Map<String, Object> mainExtFields = main.getExtFields();
        Map<String, Object> asstExtFields = asst.getExtFields();

        Object mainEntryStr = mainExtFields.get("entryidstr");
        Object asstEntryStr = asstExtFields.get("entryidstr");
        // A missing value on the main side never matches, even when the auxiliary value is also
        // missing.
        return mainEntryStr != null && mainEntryStr.equals(asstEntryStr);
    }

}
