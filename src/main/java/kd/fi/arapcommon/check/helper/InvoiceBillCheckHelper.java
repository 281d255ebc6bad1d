/*
 * Rechecks ap_invoice bills after write-back. It loads the bills named by ids with just the amount
 * fields listed, then walks each entry row. For every row it confirms that the related and
 * unrelated amounts follow the sign of the row's price-tax total and add up to it exactly, and it
 * sums the unrelated amounts to compare against the header. The first mismatch throws
 * AmountCheckExecption with the bill number and row seq, so later rows and bills go unchecked.
 */
package kd.fi.arapcommon.check.helper;

import java.math.BigDecimal;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.exception.AmountCheckExecption;

public class InvoiceBillCheckHelper {
    public static void checkRelateAmountField(Set<Long> ids){
        // Null or empty ids, or no bills found, end the check without error.
        if(ObjectUtils.isEmpty(ids)){
            return;
        }
        DynamicObject[] bills = BusinessDataServiceHelper.load("ap_invoice", "billno,pricetaxtotal,unrelatedamt,entry.seq,e_pricetaxtotal,e_relatedamt,e_unrelatedamt"
                , new QFilter[]{new QFilter("id", "in", ids)});
        if (ObjectUtils.isEmpty(bills)) {
            return;
        }
        for (DynamicObject bill : bills) {
            String billNo = bill.getString("billno");
            // 统计明细未关联金额
            BigDecimal sumEunRelatedAmt = BigDecimal.ZERO;
            DynamicObjectCollection entry = bill.getDynamicObjectCollection("entry");
            for (DynamicObject row : entry) {
                // 行号
                int seq = row.getInt("seq");
                // 金额与价税合计
                BigDecimal e_pricetaxtotal = row.getBigDecimal("e_pricetaxtotal");
                BigDecimal e_relatedamt = row.getBigDecimal("e_relatedamt");
                BigDecimal e_unrelatedamt = row.getBigDecimal("e_unrelatedamt");
                // 明细已关联金额与价税合计同向
                if (e_pricetaxtotal.multiply(e_relatedamt).compareTo(BigDecimal.ZERO) < 0) {
                    ErrorCode errorCode = new ErrorCode("ExecCtrlHelper_0", String.format(ResManager.loadKDString("%1$s：明细第%2$s行反写异常，已关联金额与价税合计方向不一致或超过价税合计，操作失败。", "InvoiceBillCheckHelper_0", "fi-arapcommon"), billNo, seq));
                    throw new AmountCheckExecption(errorCode);
                }

                // 明细未关联金额与价税合计同向
                if (e_pricetaxtotal.multiply(e_unrelatedamt).compareTo(BigDecimal.ZERO) < 0) {
                    ErrorCode errorCode = new ErrorCode("ExecCtrlHelper_0", String.format(ResManager.loadKDString("%1$s：明细第%2$s行反写异常，未关联金额与价税合计方向不一致或超过价税合计，操作失败。", "InvoiceBillCheckHelper_1", "fi-arapcommon"), billNo, seq));
                    throw new AmountCheckExecption(errorCode);
                }

                // 明细价税合计等于明细已关联金额+明细未关联金额
                if (e_pricetaxtotal.compareTo(e_relatedamt.add(e_unrelatedamt)) != 0) {
                    ErrorCode errorCode = new ErrorCode("ExecCtrlHelper_0", String.format(ResManager.loadKDString("%1$s：明细第%2$s行反写异常，未关联金额+已关联金额不等于价税合计，操作失败。", "InvoiceBillCheckHelper_2", "fi-arapcommon"), billNo, seq));
                    throw new AmountCheckExecption(errorCode);
                }
                // 累加明细未关联金额
                sumEunRelatedAmt = sumEunRelatedAmt.add(e_unrelatedamt);
            }

            // 明细未关联金额汇总不等于表头未关联金额
            if (bill.getBigDecimal("unrelatedamt").compareTo(sumEunRelatedAmt) != 0) {
                ErrorCode errorCode = new ErrorCode("ExecCtrlHelper_0", String.format(ResManager.loadKDString("%1$s：反写异常，明细未关联金额汇总不等于表头未关联金额，操作失败。", "InvoiceBillCheckHelper_3", "fi-arapcommon"), billNo));
                throw new AmountCheckExecption(errorCode);
            }
        }
    }
}
