/*
 * Finds business bills that share a source bill with a financial bill rather than being its direct
 * source, and decides how much of each to write off. getBusBills traces the financial bill's
 * upstream bills of sourceBillType. It then loads audited, not written-off business bills of the
 * same org whose entries point at those upstream bills. getBusEntries matches on the upstream bill
 * and entry ids, recording both the business ids and the shared source ids. getSrcBusEntries later
 * matches on those shared source ids to set each BusEntryInfo's write-off flag or trimmed quantity
 * or amount.
 */
package kd.fi.arapcommon.service.woff.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.fi.arapcommon.enums.BillStatusEnum;
import kd.fi.arapcommon.service.woff.AbstractWriteOff;
import kd.fi.arapcommon.service.woff.info.BusEntryInfo;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 * 源单一致核销
 *
 */
@Deprecated
public class SrcBillSameImpl extends AbstractWriteOff {
    
    /**
     * Used as the key into the tracker result, so only upstream bills of this type are considered.
     */
    private String sourceBillType;

    public SrcBillSameImpl(boolean isAr, String sourceBillType, boolean isAmt) {
        // The parent constructor used here takes no amount flag, so isAmt is assigned directly on
        // the inherited field afterwards.
        super(isAr ? "ar_busbill" : "ap_busbill", isAr);
        this.sourceBillType = sourceBillType;
        this.isAmt = isAmt;
    }

    /**
     * Returns null when the tracker lists no upstream bills of sourceBillType.
     */
    @SuppressWarnings("unchecked")
    @Override
    public List<BusEntryInfo> getBusBills(DynamicObject finBill) {

        List<BusEntryInfo> busList = null;

        long finPk = (Long) finBill.getPkValue();
        // The org restricts matches to business bills of the financial bill's own organisation.
        long orgId = (Long) finBill.getDynamicObject("org").getPkValue();

        // 追查对应的业务单id
        Map<String, HashSet<Long>> linkBills = BFTrackerServiceHelper
                .findSourceBills(isAr ? "ar_finarbill" : "ap_finapbill", new Long[] {finPk});
        
        if(EmptyUtils.isEmpty(linkBills.get(sourceBillType))) {
            return null;
        }

        List<Long> imSrcPks = new ArrayList<>(linkBills.get(sourceBillType));

        String sql4bus =
                "id, entry.id, e_quantity, e_uninvoicedqty, e_srcbillid, e_srcentryid, e_iswriteoff, e_tax, e_taxlocalamt, e_amount, e_localamt, "
                        + recAmountKey + "," + recLocAmtKey;

        // Business bills must be in the same org, audited, and have an entry whose e_srcbillid is
        // one of the traced upstream ids.
        QFilter qFilter = new QFilter("org", "=", orgId);
        //已审核
        qFilter.and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
        //只查找源单为追查到的单据
        qFilter.and(new QFilter("entry.e_srcbillid", "in", imSrcPks));
        
        // Unlike push write-off, this filter is always applied, so business bills must match isAmt
        // in both modes.
        QFilter amtFilter = new QFilter("payproperty.isbasedonamt", "=", isAmt);

        QFilter wFilter = new QFilter("entry.e_iswriteoff", "=", Boolean.FALSE);

        // The three filters are passed together, so a bill must satisfy org, audit, write-off flag
        // and amount basis at once.
        DynamicObject[] busBills =
                BusinessDataServiceHelper.load(busEntityKey, sql4bus, new QFilter[] {qFilter, wFilter, amtFilter});
        busList = getBusEntries(finBill, busBills);

        return busList;
    }

    /**
     * Matches on srcPk/srcEntryPk, not on the business bill's own pk, and ignores e_isallverify.
     * In amount mode it compares the received amount: received 500 against a line amount of 300 is
     * not an overflow, so the amount becomes 300.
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
            BigDecimal amount = finEntry.getBigDecimal("e_amount");

            // 遍历业务单找到对应的分录并进行校验
            for (BusEntryInfo beInfo : calcBusBills) {
                if (e_srcId.equals(beInfo.getSrcPk()) && e_srcEntryId.equals(beInfo.getSrcEntryPk())) {
                    BigDecimal unInvoicedQty = beInfo.getQuantity();
                    BigDecimal unInvoicedAmt = beInfo.getRecAmount();
                    // 判断数量派工和金额派工
                    if (!isAmt) {
                        boolean overflow = unInvoicedQty.abs().compareTo(finInvoiceQty.abs()) <= 0;
                        if (overflow) {
                            beInfo.setIsWoff(true);
                        } else {
                            beInfo.setQuantity(finInvoiceQty);
                        }
                    } else {
                        boolean overflow = unInvoicedAmt.abs().compareTo(amount.abs()) <= 0;
                        if (overflow) {
                            beInfo.setIsWoff(true);
                        } else {
                            beInfo.setAmount(amount);
                        }
                    }
                }
            }
        }

        return calcBusBills;
    }

    /**
     * 根据源单信息，获取业务数据集合
     * 
     * @param finBill 财务单
     * @param busBills 业务单
     * @return 业务单分录集合
     */
    private List<BusEntryInfo> getBusEntries(DynamicObject finBill, DynamicObject[] busBills) {
        // For each financial line, each business bill contributes at most one entry. Several
        // business bills that share the same upstream entry can each add one.
        List<BusEntryInfo> busList = new ArrayList<>();
        DynamicObjectCollection finEntrys = finBill.getDynamicObjectCollection(isAr ? "entry" : "detailentry");
        for (DynamicObject finEntry : finEntrys) {
            long e_srcId = finEntry.getLong(isAr ? "e_srcid" : "e_sourcebillid");
            long e_srcEntryId = finEntry.getLong(isAr ? "e_srcentryid" : "e_sourcebillentryid");

            for (DynamicObject busBill : busBills) {
                for (DynamicObject busEntry : busBill.getDynamicObjectCollection("entry")) {
                    // Both sides are primitive longs, so this compares values.
                    if (busEntry.getLong("e_srcbillid") == e_srcId && busEntry.getLong("e_srcentryid") == e_srcEntryId) {
                        BusEntryInfo beInfo = new BusEntryInfo();
                        beInfo.setPk(busBill.getLong("id"));
                        beInfo.setEntryPk(busEntry.getLong("id"));
                        beInfo.setIsAmt(isAmt);
                        beInfo.setSrcPk(e_srcId);
                        beInfo.setSrcEntryPk(e_srcEntryId);

                        beInfo.setQuantity(busEntry.getBigDecimal("e_quantity"));
                        beInfo.setTax(busEntry.getBigDecimal("e_tax"));
                        beInfo.setTaxLocAmt(busEntry.getBigDecimal("e_taxlocalamt"));
                        beInfo.setAmount(busEntry.getBigDecimal("e_amount"));
                        beInfo.setLocalAmt(busEntry.getBigDecimal("e_localamt"));
                        beInfo.setRecAmount(busEntry.getBigDecimal(recAmountKey));
                        beInfo.setRecLocAmt(busEntry.getBigDecimal(recLocAmtKey));
                        busList.add(beInfo);
                        // Leaves only the entry loop; the next business bill is still searched.
                        break;
                    }
                }
            }
        }
        return busList;
    }

    /**
     * Unlike the push and verify variants, this one reports true.
     */
    @Override
    public boolean setIsSelfwoff() {
        // 是否自核销
        return true;
    }

}
