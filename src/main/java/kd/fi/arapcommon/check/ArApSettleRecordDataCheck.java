/*
 * Per-bill check of a settlement record's amounts: the header settlement currency must be set.
 * When every entry row uses that same currency, the header total settlement amount must also agree
 * with the sum of the entries' settleamt. Agreement means equality for relations in
 * DataCheckUtils.listSettleRelation and a zero sum for relations in listOppositeSettleRelation;
 * any other relation passes. Batch mode is off, so only the single-bill dataCheck does any work.
 */
package kd.fi.arapcommon.check;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.fi.arapcommon.check.base.AbstractDataCheck;
import kd.fi.arapcommon.check.base.DataCheckResult;
import kd.fi.arapcommon.util.DataCheckUtils;
import kd.fi.arapcommon.util.EmptyUtils;

public class ArApSettleRecordDataCheck extends AbstractDataCheck {
    @Override
    public String getEntityName() {
        return null;
    }

    @Override
    public List<String> listSelector() {
        List<String> selector = new ArrayList<>(16);
        selector.add("id");
        selector.add("billno");
        selector.add("maincurrency");
        selector.add("totalsettleamt");
        selector.add("settlerelation");
        selector.add("entry.id");
        selector.add("entry.seq");
        selector.add("entry.currency");
        selector.add("entry.settleamt");
        return selector;
    }

    @Override
    public QFilter getExtendQFilter() {
        return null;
    }

    @Override
    public boolean isBatch() {
        return false;
    }

    @Override
    public void setQFilter(QFilter filter) {
        if (EmptyUtils.isEmpty(filter)) {
            return;
        }
        this.defaultFilter = DataCheckUtils.generateNewSettleQFilter(filter);
    }

    @Override
    public DataCheckResult dataCheck(DynamicObject bill) {
        DynamicObject headCurrency = bill.getDynamicObject("maincurrency");
        if (EmptyUtils.isEmpty(headCurrency)) {
            return new DataCheckResult(ResManager.loadKDString("主单结算币为空。", "ArApSettleDataCheck_0", "fi-arapcommon", new Object[0]));
        }
        BigDecimal headSettleAmt = bill.getBigDecimal("totalsettleamt");
        BigDecimal totalSettleAmt = BigDecimal.ZERO;
        boolean currencyUnique = true;
        // Currency ids are compared row by row. A missing or different currency on any row stops
        // the summing, and the bill passes without an amount check. With no entry rows the sum
        // stays zero, so the header amount must also be zero for a listed relation.
        for (DynamicObject row : bill.getDynamicObjectCollection("entry")) {
            DynamicObject rowCurrency = row.getDynamicObject("currency");
            if (EmptyUtils.isEmpty(rowCurrency) || rowCurrency.getLong("id") != headCurrency.getLong("id")) {
                // 结算币不一致时不校验金额
                currencyUnique = false;
                break;
            }
            totalSettleAmt = totalSettleAmt.add(row.getBigDecimal("settleamt"));
        }
        if (!currencyUnique) {
            return new DataCheckResult();
        }
        String settleRelation = bill.getString("settlerelation");
        boolean settleAmtNormal = isSettleAmtNormal(settleRelation, headSettleAmt, totalSettleAmt);
        // 主单本次结算金额与辅单原币合计相等：（同向）
        // 主单本次结算金额+辅单原币合计=0 （无向）
        if (!settleAmtNormal) {
            return new DataCheckResult(ResManager.loadKDString("主单本次结算金额与辅单合计不相等。", "ArApSettleDataCheck_1", "fi-arapcommon", new Object[0]));
        }
        return new DataCheckResult();
    }

    private boolean isSettleAmtNormal(String settleRelation, BigDecimal headSettleAmt, BigDecimal entryTotalSettleAmt) {
        // The opposite-direction list is checked first, so a relation in both lists follows the
        // zero-sum rule. For example, header 100 with entries 60 and 40 passes a same-direction
        // relation, but an opposite relation needs a header of -100.
        if (DataCheckUtils.listOppositeSettleRelation().contains(settleRelation)) {
            // 无向结算
            return headSettleAmt.add(entryTotalSettleAmt).compareTo(BigDecimal.ZERO) == 0;
        }
        // 同向结算
        if (DataCheckUtils.listSettleRelation().contains(settleRelation)) {
            return headSettleAmt.compareTo(entryTotalSettleAmt) == 0;
        }
        // Relations in neither list are not amount-checked.
        return true;
    }

    @Override
    public List<DataCheckResult> dataCheck(List<DynamicObject> billList) {
        // 不启用批量
        return null;
    }
}
