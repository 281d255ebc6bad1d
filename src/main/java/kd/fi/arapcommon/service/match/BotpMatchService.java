/*
 * Matches a main and assistant settle record when the assistant line's source entry is the main
 * line and the currencies agree, using both checks inherited from AbstractMatchService.
 */
package kd.fi.arapcommon.service.match;

import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * 仅按关联关系匹配：辅方分录的源单分录为主方分录，且币别相同
 */
public class BotpMatchService extends AbstractMatchService {

    @Override
    protected boolean coreMatch(BillSettleVO main, BillSettleVO asst, SettleSchemeVO schemeVO) {
        // Both checks must pass, and the currency check is skipped when the source-entry check
        // fails.
        return sourceEntryIdMatch(main, asst, schemeVO) && currencyMatch(main, asst, schemeVO);
    }
}
