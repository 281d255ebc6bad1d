/*
 * Works out which business bill entries a financial bill was pushed from, and for each one whether
 * it is fully written off or how much quantity or amount is still to be written off. getBusBills
 * collects the source business bill ids and loads those bills. It takes the ids either from the
 * financial bill's own entry fields, when its sourcebilltype equals busEntityKey, or from the BOTP
 * tracker. getBusEntries then pairs each financial entry with the business entry whose bill id and
 * entry id it references, and builds a BusEntryInfo for it. getSrcBusEntries takes that list and
 * updates each item in place, using the inherited flags isAr and isAmt and the inherited keys
 * recAmountKey and recLocAmtKey.
 */
package kd.fi.arapcommon.service.woff.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.fi.arapcommon.service.woff.AbstractWriteOff;
import kd.fi.arapcommon.service.woff.info.BusEntryInfo;

/**
 * 下推核销（包含采销下推和应收应付下推）
 *
 */
@Deprecated
public class BusPushImpl extends AbstractWriteOff {

    /**
     * The business entity key is chosen from isAr, and both flags are passed to the parent so the
     * inherited fields are set before any lookup runs.
     */
    public BusPushImpl(boolean isAr, boolean isAmt) {
        super(isAr ? "ar_busbill" : "ap_busbill", isAr, isAmt);
    }

    /**
     * Returns null, not an empty list, when no source business bill ids can be found.
     */
    @SuppressWarnings("unchecked")
    @Override
    public List<BusEntryInfo> getBusBills(DynamicObject finBill) {

        Set<Long> idSet = null;
        // 单据来源是业务单
        if (busEntityKey.equals(finBill.getString("sourcebilltype"))) {
            idSet = new HashSet<>();
            // Financial bills keep their lines in "entry" when isAr is true and in "detailentry"
            // otherwise, and the source id field names differ the same way.
            DynamicObjectCollection finEntrys = finBill.getDynamicObjectCollection(isAr ? "entry" : "detailentry");
            for (DynamicObject finEntry : finEntrys) {
                long e_srcId = finEntry.getLong(isAr ? "e_srcid" : "e_sourcebillid");
                // The set collapses duplicates, so several lines pushed from one business bill
                // produce a single id in the query.
                idSet.add(e_srcId);
            }
        } else {// 源单不是业务单

            long finPk = (Long) finBill.getPkValue();
            // 追查对应的业务单id
            Map<String, HashSet<Long>> linkBills = BFTrackerServiceHelper
                    .findSourceBills(isAr ? "ar_finarbill" : "ap_finapbill", new Long[] {finPk});

            // This is null when the tracker finds no bills of busEntityKey upstream, which leads
            // to the null return below.
            idSet = linkBills.get(busEntityKey);
        }

        List<BusEntryInfo> busList = null;
        if (idSet != null && idSet.size() > 0) {
            // sourcebilltype and e_srcentryid are loaded because getBusEntries needs them for the
            // final-invoice case.
            String sql4bus =
                    "id, sourcebilltype, entry.id, e_quantity, e_srcentryid,e_iswriteoff, e_tax, e_taxlocalamt, e_amount, e_localamt,"
                            + recAmountKey + "," + recLocAmtKey;
            QFilter qFilter = new QFilter("id", "in", idSet);
            qFilter.and(new QFilter("entry.e_iswriteoff", "=", Boolean.FALSE));
            // 仅在基于金额时使用
            QFilter amtFilter = new QFilter("payproperty.isbasedonamt", "=", isAmt);

            DynamicObject[] busBills = null;
            if (isAmt) {
                busBills = BusinessDataServiceHelper.load(busEntityKey, sql4bus, new QFilter[] {qFilter, amtFilter});
            } else {
                busBills = BusinessDataServiceHelper.load(busEntityKey, sql4bus, new QFilter[] {qFilter});
            }
            busList = getBusEntries(finBill, busBills);
        }
        return busList;
    }

    /**
     * 根据源单信息，获取业务数据集合
     * 
     * @param finBill 财务单
     * @param busBills 业务单
     * @return 业务单分录集合
     */
    private List<BusEntryInfo> getBusEntries(DynamicObject finBill, DynamicObject[] busBills) {
        // Scans every loaded bill and entry for each financial line, so the cost is lines × bills
        // × entries. A match needs both the business bill pk to equal the line's source id and the
        // business entry pk to equal its source entry id.
        List<BusEntryInfo> busList = new ArrayList<>();
        DynamicObjectCollection finEntrys = finBill.getDynamicObjectCollection(isAr ? "entry" : "detailentry");
        for (DynamicObject finEntry : finEntrys) {
            long e_srcId = finEntry.getLong(isAr ? "e_srcid" : "e_sourcebillid");
            long e_srcEntryId = finEntry.getLong(isAr ? "e_srcentryid" : "e_sourcebillentryid");
            // e_isallverify marks a final invoice. It decides whether the upstream entry id is
            // recorded below.
            boolean isallverify = finEntry.getBoolean("e_isallverify");

            for (DynamicObject busBill : busBills) {
                String sourcebilltype = busBill.getString("sourcebilltype");
                // 判断业务单
                if (busBill.getPkValue().equals(e_srcId)) {
                    for (DynamicObject busEntry : busBill.getDynamicObjectCollection("entry")) {
                        // 判断分录
                        if (busEntry.getPkValue().equals(e_srcEntryId)) {
                            BusEntryInfo beInfo = new BusEntryInfo();
                            beInfo.setPk(e_srcId);
                            beInfo.setEntryPk(e_srcEntryId);
                            beInfo.setIsAmt(isAmt);
                            beInfo.setQuantity(busEntry.getBigDecimal("e_quantity"));
                            beInfo.setTax(busEntry.getBigDecimal("e_tax"));
                            beInfo.setTaxLocAmt(busEntry.getBigDecimal("e_taxlocalamt"));
                            beInfo.setAmount(busEntry.getBigDecimal("e_amount"));
                            beInfo.setLocalAmt(busEntry.getBigDecimal("e_localamt"));
                            beInfo.setRecAmount(busEntry.getBigDecimal(recAmountKey));
                            beInfo.setRecLocAmt(busEntry.getBigDecimal(recLocAmtKey));

                            // 如果是最终开票
                            if (isallverify && isScmcBill(sourcebilltype)) {
                                beInfo.setSrcImEntryPk(busEntry.getLong("e_srcentryid"));
                            }
                            busList.add(beInfo);
                        }
                    }
                }
            }
        }
        return busList;
    }

    /**
     * Mutates the BusEntryInfo objects it is given and returns the same list. In quantity mode,
     * with 10 uninvoiced and an invoice line of 4, |10| > |4|, so the quantity becomes 4. With an
     * invoice line of 12, the entry is marked written off and keeps 10.
     */
    @SuppressWarnings("unchecked")
    @Override
    public List<BusEntryInfo> getSrcBusEntries(DynamicObject finBill, List<BusEntryInfo> busBills) {

        DynamicObjectCollection finEntrys = finBill.getDynamicObjectCollection(isAr ? "entry" : "detailentry");

        // Quantity sits in e_quantity when isAr is true and in quantity otherwise.
        String quantityKey = isAr ? "e_quantity" : "quantity";

        for (DynamicObject finEntry : finEntrys) {
            Long e_srcId = finEntry.getLong(isAr ? "e_srcid" : "e_sourcebillid");
            Long e_srcEntryId = finEntry.getLong(isAr ? "e_srcentryid" : "e_sourcebillentryid");
            BigDecimal finInvoiceQty = finEntry.getBigDecimal(quantityKey);
            BigDecimal finAmount = finEntry.getBigDecimal("e_amount");
            Boolean isallverify = finEntry.getBoolean("e_isallverify");

            // 遍历业务单找到对应的分录并进行校验
            for (BusEntryInfo beInfo : busBills) {

                if (e_srcId.equals(beInfo.getPk()) && e_srcEntryId.equals(beInfo.getEntryPk())) {
                    BigDecimal unInvoicedQty = beInfo.getQuantity();
                    BigDecimal unInvoicedAmt = beInfo.getRecAmount();
                    // Amount mode compares against the business entry's e_amount, not the received
                    // amount.
                    BigDecimal unWoffAmt = beInfo.getAmount();
                    // 判断数量派工和金额派工
                    if (!isAmt) {
                        // 是否完全核销标志【如果是完全核销直接给true】
                        boolean overflow = unInvoicedQty.abs().compareTo(finInvoiceQty.abs()) <= 0;
                        // A final-invoice line forces a full write-off whatever is left. Absolute
                        // values let negative lines compare by size.
                        if (isallverify || overflow) {
                            beInfo.setIsWoff(true);
                        } else {
                            beInfo.setQuantity(finInvoiceQty);
                        }
                    } else {
                        boolean overflow = unWoffAmt.abs().compareTo(finAmount.abs()) <= 0;
                        if (isallverify || overflow) {
                            beInfo.setIsWoff(true);
                        } else {
                            beInfo.setAmount(finAmount);
                        }
                    }
                }
            }
        }

        return busBills;
    }

    @Override
    public boolean setIsSelfwoff() {
        // 是否自核销
        return false;
    }

    /**
     * 单据来源是否为采销的单据
     */
    private boolean isScmcBill(String sourceBillType) {
        // Only called when isallverify is true, through the short-circuit &&. A null type here
        // would throw NullPointerException.
        boolean isScmc = false;
        if (sourceBillType.startsWith("im_") || sourceBillType.startsWith("pm_") || sourceBillType.startsWith("sm_")) {
            isScmc = true;
        }
        return isScmc;
    }
}
