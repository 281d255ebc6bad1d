/*
 * Decides whether a main settlement entry and an auxiliary entry may be settled against each
 * other. match() joins five checks with short-circuit && in a fixed order: the subclass's core
 * check, organization, amount direction, an optional extra check, and the extension callback. The
 * first false result stops the chain, so the extension callback runs only when every earlier check
 * has passed. The currency and source-entry checks are helpers that subclasses call from their own
 * checks; match() does not call them.
 */
package kd.fi.arapcommon.service.match;

import java.math.BigDecimal;

import kd.fi.arapcommon.helper.BizExtendHelper;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * 核销匹配抽象类，用于定义核销匹配逻辑，返回匹配结果
 */
public abstract class AbstractMatchService implements IMatchService {

    @Override
    public boolean match(BillSettleVO main, BillSettleVO asst, SettleSchemeVO schemeVO) {
        // coreMatch always runs first, so any side effect it has on the scheme happens for every
        // pair, while later checks may be skipped.
        return coreMatch(main, asst, schemeVO)
                && orgMatch(main, asst, schemeVO)
                && directionMatch(main, asst, schemeVO)
                && otherMatch(main, asst, schemeVO)
                && extMatch(main, asst, schemeVO);
    }

    /**
     * 核心匹配逻辑，必须由子类实现
     */
    protected abstract boolean coreMatch(BillSettleVO main, BillSettleVO asst, SettleSchemeVO schemeVO);

    /**
     * 其他匹配逻辑，可选实现，默认返回true
     */
    protected boolean otherMatch(BillSettleVO main, BillSettleVO asst, SettleSchemeVO schemeVO) {
        // The default accepts every pair, leaving the decision to the other checks.
        return true;
    }

    /**
     * 由业务扩展模块扩展的匹配逻辑
     */
    protected boolean extMatch(BillSettleVO main, BillSettleVO asst, SettleSchemeVO schemeVO) {
        // The business extension module can veto a pair here even after all built-in checks have
        // accepted it.
        return BizExtendHelper.settleMatchCallbackExt(main, asst, schemeVO);
    }

    /**
     * 币别的匹配逻辑
     */
    protected boolean currencyMatch(BillSettleVO main, BillSettleVO asst, SettleSchemeVO schemeVO) {
        // Only subclasses that call this from coreMatch require equal currencies.
        return main.getCurrencyId() == asst.getCurrencyId();
    }

    /**
     * 组织的匹配逻辑
     */
    protected boolean orgMatch(BillSettleVO main, BillSettleVO asst, SettleSchemeVO schemeVO) {
        return main.getOrgId() == asst.getOrgId();
    }

    /**
     * 方向的匹配逻辑
     */
    protected boolean directionMatch(BillSettleVO main, BillSettleVO asst, SettleSchemeVO schemeVO) {
        // Returns false when the main entry has no bill entity, and also when either unsettled
        // amount is zero, because every branch needs a strictly positive or negative amount.
        boolean match = false;
        if (main.getBillEntity() != null) {
            // Different bill types that do not settle against themselves need the same sign, for
            // example main 100 and auxiliary 50 gives true. The same type, or self-settlement,
            // needs opposite signs, for example main 100 and auxiliary -30 gives true.
            if (!schemeVO.isSettleSelf()
                    && !main.getBillEntity().equals(asst.getBillEntity())) {
                match = (main.getEntryUnSettleAmt().compareTo(BigDecimal.ZERO) > 0
                        && asst.getEntryUnSettleAmt().compareTo(BigDecimal.ZERO) > 0)
                        || (main.getEntryUnSettleAmt().compareTo(BigDecimal.ZERO) < 0
                        && asst.getEntryUnSettleAmt().compareTo(BigDecimal.ZERO) < 0);
            } else {
                match = (main.getEntryUnSettleAmt().compareTo(BigDecimal.ZERO) > 0
                        && asst.getEntryUnSettleAmt().compareTo(BigDecimal.ZERO) < 0)
                        || (main.getEntryUnSettleAmt().compareTo(BigDecimal.ZERO) < 0
                        && asst.getEntryUnSettleAmt().compareTo(BigDecimal.ZERO) > 0);
            }
//          应收单与付款单、应付单与收款单核销时，主方为负、辅方为正
            if (("ar_finarbill".equals(main.getBillEntity()) && "cas_paybill".equals(asst.getBillEntity()))
                    || ("ap_finapbill".equals(main.getBillEntity()) && "cas_recbill".equals(asst.getBillEntity()))) {
                // This replaces the result above: main 100 with auxiliary 50 would have matched,
                // but here it gives false.
                match = (main.getEntryUnSettleAmt().compareTo(BigDecimal.ZERO) < 0
                        && asst.getEntryUnSettleAmt().compareTo(BigDecimal.ZERO) > 0);
            }
        }
        return match;
    }

    /**
     * 源分录id的匹配逻辑
     */
    protected boolean sourceEntryIdMatch(BillSettleVO main, BillSettleVO asst, SettleSchemeVO schemeVO) {
        // Links the main entry to an auxiliary entry whose source bill id holds the main entry's
        // id.
        return main.getEntryId() == asst.getEntrySouBillId();
    }
}
