/*
 * Pairs entries whose extension field matchId holds equal values; the inherited organization,
 * direction and extension checks still run.
 */
package kd.fi.arapcommon.service.match;

import java.util.Map;

import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * 按扩展字段 matchId 相同进行核销匹配
 */
public class RefundAndRenoteSettleMatchService extends AbstractMatchService {


    @Override
    protected boolean coreMatch(BillSettleVO main, BillSettleVO asst, SettleSchemeVO schemeVO) {
        Map<String, Object> mainExtFields = main.getExtFields();
        Map<String, Object> asstExtFields = asst.getExtFields();

        Object mainMatchId = mainExtFields.get("matchId");
        Object asstMatchId = asstExtFields.get("matchId");
        // A missing main value never matches.
        return mainMatchId != null && mainMatchId.equals(asstMatchId);
    }
}
