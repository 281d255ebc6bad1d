/*
 * Receipt-claim matcher that, after the base chain and amount direction, pairs rows whose
 * "entryidstr" ext fields are equal.
 */
package kd.fi.arapcommon.service.settle.match.service;

import java.util.Map;

import kd.fi.arapcommon.service.settle.match.base.AmtDirectionMatch;
import kd.fi.arapcommon.service.settle.match.base.ISettleMatch;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 *
 * 收款认领匹配器，按entryidstr扩展字段匹配
 */
public class RecepitClaimMatcher extends AbstractSettleMatcher {
    @Override
    protected void addMatchHandlers() {
        matchHandlers.add(new AmtDirectionMatch());
        ISettleMatch handlerImpl = (main, asst, scheme) -> {
            Map<String, Object> mainExtFields = main.getExtFields();
            Map<String, Object> asstExtFields = asst.getExtFields();
            Object mainEntryStr = mainExtFields.get("entryidstr");
            Object asstEntryStr = asstExtFields.get("entryidstr");
            // A missing main value never matches, even when the assistant's is also missing.
            // Values compare with equals, so a String and a number never match.
            return mainEntryStr != null && mainEntryStr.equals(asstEntryStr);
        };
        matchHandlers.add(handlerImpl);
    }
}
