/*
 * Decides matching by currency alone through the inherited currencyMatch check; no source or bill
 * relation is required.
 */
package kd.fi.arapcommon.service.match;

import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * 默认核销匹配：币别相同即可核销
 */
public class DefaultMatchService extends AbstractMatchService {

    @Override
    protected boolean coreMatch(BillSettleVO main, BillSettleVO asst, SettleSchemeVO schemeVO) {
        return currencyMatch(main, asst, schemeVO);
    }
}
