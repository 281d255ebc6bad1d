/*
 * Turns the entry rows of the bills picked for freezing into the rows shown in the list, and fills
 * in each row's freeze amount. Clicks and query fields pass through unchanged. handleEntryDataObj
 * edits and removes rows in the collection it is given, then returns that same collection. Payable
 * bills ("ap_finapbill") are either filtered to the chosen entries or rolled up to one row per
 * bill id; other bills are merged by bill number when entries are hidden.
 */
package kd.fi.arapcommon.form;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.arapcommon.service.freeze.template.AbstractFreezeList;
import kd.fi.arapcommon.service.freeze.vo.FreezeVO;

/**
 * 挂起/解挂已选单据列表编辑插件
 */
public class FreezeListEditPlugin extends AbstractFreezeList {
    @Override
    public void click(EventObject evt) {
        super.click(evt);
    }

    /**
     * 处理查询字段
     */
    @Override
    protected List<String> handleSelector(FreezeVO freezeVO, List<String> selector) {
        // Returns the given field list unchanged, so no extra fields are queried.
        return selector;
    }

    /**
     * 处理单据分录数据
     */
    @Override
    protected DynamicObjectCollection handleEntryDataObj(FreezeVO freezeVO, DynamicObjectCollection bills) {
        DynamicObject keptBill = null;
        // Keyed by e_billid; the first row met for each payable bill becomes that bill's summary
        // row.
        Map<Long, DynamicObject> freezeBills = new HashMap<>(16);
        if ("ap_finapbill".equals(freezeVO.getBillEntity())) {
            List<Long> entryIds = freezeVO.getEntryIds();
            Iterator<DynamicObject> iterator = bills.iterator();
            while (iterator.hasNext()) {
                DynamicObject bill = iterator.next();
                if (freezeVO.isEntryFreeze()) {
                    if (entryIds.contains(bill.getLong("e_billentryid"))) {
                        // The freezable amount is the entry amount less its locked amount, e.g.
                        // 100 - 30 = 70; rows of entries that were not chosen are removed.
                        bill.set("e_freezeamt", bill.getBigDecimal("e_amount").subtract(bill.getBigDecimal("e_lockedamt")));
                    } else {
                        iterator.remove();
                    }
                } else {
                    //把同一个单据的分录值相加变为单据，去除行ID、行号
                    Long billId = bill.getLong("e_billid");
                    DynamicObject freezeBill = freezeBills.get(billId);
                    // The entry id must be read here, before the first row's e_billentryid is
                    // reset to 0 below.
                    Long entryId = bill.getLong("e_billentryid");
                    if (freezeBill == null) {
                        //该单据首次出现
                        if (entryIds.contains(entryId)) {
                            bill.set("e_freezeamt", bill.getBigDecimal("e_amount").subtract(bill.getBigDecimal("e_lockedamt")));
                        } else {
                            bill.set("e_freezeamt", BigDecimal.ZERO);
                        }
                        // The summary row stands for the whole bill, so its entry id and line
                        // number are cleared.
                        bill.set("e_billentryid", 0);
                        bill.set("e_lineno", 0);
                        freezeBills.put(billId, bill);
                    } else {
                        if (entryIds.contains(entryId)) {
                            freezeBill.set("e_freezeamt", freezeBill.getBigDecimal("e_freezeamt")
                                    .add(bill.getBigDecimal("e_amount").subtract(bill.getBigDecimal("e_lockedamt"))));
                        }
                        // Example: a chosen entry with amount 100 and locked 20, plus an unchosen
                        // entry with amount 50 and locked 0, give a summary row with freeze 80,
                        // locked 20 and amount 150.
                        freezeBill.set("e_lockedamt", freezeBill.getBigDecimal("e_lockedamt").add(bill.getBigDecimal("e_lockedamt")));
                        freezeBill.set("e_amount", freezeBill.getBigDecimal("e_amount").add(bill.getBigDecimal("e_amount")));
                        iterator.remove();
                    }
                }
            }
        } else {
            // 不显示分录时同一个单据只显示一行
            Map<String, DynamicObject> keptBills = new HashMap<>(bills.size());
            // Scanning from the end lets bills.remove(i) drop a row without shifting the rows
            // still to be visited.
            for (int i = bills.size() - 1; i >= 0; i--) {
                DynamicObject bill = bills.get(i);
                // Every row, whether kept or merged, has its locked amount taken off its freeze
                // amount first.
                bill.set("e_freezeamt", bill.getBigDecimal("e_freezeamt").subtract(bill.getBigDecimal("e_lockedamt")));
                // The first row met for a bill number, scanning from the end, becomes the one kept
                // and is recorded in keptBills.
                if (keptBill == null || !keptBills.containsKey(bill.getString("e_billno"))) {
                    keptBill = bill;
                    keptBills.put(bill.getString("e_billno"), keptBill);
                } else {
                    // When entries are shown, every row stays. When they are hidden, later rows
                    // fold into the kept row: rows with freeze 50/locked 0 and freeze 100/locked
                    // 30 give one row with freeze 120 and locked 30.
                    if (!freezeVO.isEntryShow()) {
                        keptBill = keptBills.get(bill.getString("e_billno"));
                        keptBill.set("e_freezeamt", keptBill.getBigDecimal("e_freezeamt").add(bill.getBigDecimal("e_freezeamt")));
                        keptBill.set("e_lockedamt", keptBill.getBigDecimal("e_lockedamt").add(bill.getBigDecimal("e_lockedamt")));
                        keptBill.set("e_amount", keptBill.getBigDecimal("e_amount").add(bill.getBigDecimal("e_amount")));
                        //移除重复
                        bills.remove(i);
                    }
                }
            }
        }
        return bills;
    }

}
