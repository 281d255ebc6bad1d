/*
 * Reuses SrcBillSameImpl's upstream lookup and entry building, changing only how write-off is
 * decided and reporting false from setIsSelfwoff. Its getSrcBusEntries also lets a final-invoice
 * line (e_isallverify) force a full write-off.
 */
package kd.fi.arapcommon.service.woff.impl;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.arapcommon.service.woff.info.BusEntryInfo;

/**
 * 源单一致，走核销方案的核销类
 *
 */
@Deprecated
public class SrcSame4VerifyImpl extends SrcBillSameImpl {


    /**
     * All lookup state, including sourceBillType and isAmt, is set by the parent constructor.
     */
    public SrcSame4VerifyImpl(boolean isAr, String sourceBillType, boolean isAmt) {
        super(isAr, sourceBillType, isAmt);
    }

    /**
     * Same matching as the parent, on the shared source bill and entry ids. Here a final-invoice
     * line marks the entry written off even when quantity remains: 10 uninvoiced against an
     * invoice line of 4 is marked written off instead of trimmed to 4.
     */
    @SuppressWarnings("unchecked")
    @Override
    public List<BusEntryInfo> getSrcBusEntries(DynamicObject finBill, List<BusEntryInfo> calcBusBills) {

        DynamicObjectCollection finEntrys = finBill.getDynamicObjectCollection(isAr ? "entry" : "detailentry");
        String quantityKey = isAr ? "e_quantity" : "quantity";

        for (DynamicObject finEntry : finEntrys) {
            Long e_srcId = finEntry.getLong(isAr ? "e_srcid" : "e_sourcebillid");
            Long e_srcEntryId = finEntry.getLong(isAr ? "e_srcentryid" : "e_sourcebillentryid");
            BigDecimal finInvoiceQty = finEntry.getBigDecimal(quantityKey);
            boolean isallverify = finEntry.getBoolean("e_isallverify");
            BigDecimal amt = finEntry.getBigDecimal("e_amount");
            
            // 遍历业务单找到对应的分录并进行校验
            for (BusEntryInfo beInfo : calcBusBills) {
                if (e_srcId.equals(beInfo.getSrcPk()) && e_srcEntryId.equals(beInfo.getSrcEntryPk())) {
                    BigDecimal unInvoicedQty = beInfo.getQuantity();
                    BigDecimal unInvoicedAmt = beInfo.getRecAmount();
                    // 判断数量派工和金额派工
                    if (!isAmt) {
                        boolean overflow = unInvoicedQty.abs().compareTo(finInvoiceQty.abs()) <= 0;
                        if (overflow || isallverify) {
                            beInfo.setIsWoff(true);
                        } else {
                            beInfo.setQuantity(finInvoiceQty);
                        }
                    } else {
                        // Amount mode compares the received amount, as in the parent, not
                        // e_amount.
                        boolean overflow = unInvoicedAmt.abs().compareTo(amt.abs()) <= 0;
                        if (overflow || isallverify) {
                            beInfo.setIsWoff(true);
                        } else {
                            beInfo.setAmount(amt);
                        }
                    }
                }
            }
        }

        return calcBusBills;
    }

    /**
     * Reports false where the parent reports true.
     */
    @Override
    public boolean setIsSelfwoff() {
        // 是否自核销
        return false;
    }

}
