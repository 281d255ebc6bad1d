/*
 * Pairs records only when the assistant's source bill id equals the main bill's id, which is
 * checked first, and the inherited currency check also passes.
 */
package kd.fi.arapcommon.service.match;

import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * 转付、清理、调整核销匹配：辅方单据由主方单据生成（源单id为主方单据id），且币别相同
 */
public class TransferMatchService extends AbstractMatchService {

    @Override
    protected boolean coreMatch(BillSettleVO main, BillSettleVO asst, SettleSchemeVO schemeVO) {
        return main.getId() == asst.getSouBillId() && currencyMatch(main, asst, schemeVO);
    }
}
