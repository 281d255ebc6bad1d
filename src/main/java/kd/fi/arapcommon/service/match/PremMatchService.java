/*
 * Applies the same currency-only test as the default matcher; coreMatch itself does no
 * proportional split.
 */
package kd.fi.arapcommon.service.match;

import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * 大账户预收预付下推自动核销匹配：按比例分摊核销，币别相同即可核销
 */
public class PremMatchService extends AbstractMatchService {

    @Override
    protected boolean coreMatch(BillSettleVO main, BillSettleVO asst, SettleSchemeVO schemeVO) {
        return currencyMatch(main, asst, schemeVO);
    }
}
