/*
 * Matches on currency only, through the inherited currencyMatch, and leaves the choice of bills to
 * whoever built the pair.
 */
package kd.fi.arapcommon.service.match;

import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * 手工核销匹配：用户已选定参与核销的单据，币别相同即可核销
 */
public class ManualMatchService extends AbstractMatchService {

    @Override
    protected boolean coreMatch(BillSettleVO main, BillSettleVO asst, SettleSchemeVO schemeVO) {
        return currencyMatch(main, asst, schemeVO);
    }
}
