/*
 * Flags revaluation payable business bills whose entry quantity exceeds the not-yet-written-off
 * quantity of the matching entry on the bill they revalue. The bills are loaded by id, and the
 * revalued bills' entries are read in one query. Each entry is then compared through a bill id
 * plus source entry id key, producing one localized warning string per offending entry.
 */
package kd.fi.arapcommon.excecontrol;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class RevalBusQtyExcessService implements IExecCtrlService<Object> {

    private static final Log logger = LogFactory.getLog(BusApQtyExcessService.class);

    @Override
    public List<String> execute(Object... param) {
        // Exactly one argument, a list of bill ids, is accepted; anything else, or an empty list,
        // returns null.
        if (param == null || param.length != 1)
            return null;
        List<Object> billIds = (List<Object>)param[0];
        if (ObjectUtils.isEmpty(billIds))
            return null;
        QFilter filter = new QFilter("id", "in", billIds);
        // 仅重估单据
        filter.and(new QFilter("isrevaluation", "=", true));
        // Only bills with isrevaluation true are loaded, so ids of other bills simply produce no
        // messages.
        DynamicObject[] bills = BusinessDataServiceHelper.load("ap_busbill",
                "id,billno,revaluasrcbusbillid,entry.id,entry.e_srcentryid,entry.seq,entry.e_quantity", new QFilter[] {filter});
        return validate(bills);
    }

    /**
     * Bills without a revaluation source bill, and entries without a source entry id, are skipped
     * in both passes; an empty array yields an empty list.
     */
    public List<String> validate(DynamicObject[] bills) {
        logger.info("RevalBusQtyExcessService start");
        List<String> results = new ArrayList<>(16);
        List<Long> revalSrcBusBillIds = new ArrayList<>(16);
        List<Long> srcPurEntryIds = new ArrayList<>(16);
        Map<String, BigDecimal> revalSrcEntryUnWoffQtys = new HashMap<>(16);
        for (DynamicObject bill : bills) {
            Long revalSrcBusBillId = bill.getLong("revaluasrcbusbillid");
            if (revalSrcBusBillId == 0)
                continue;
            revalSrcBusBillIds.add(revalSrcBusBillId);
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entrys) {
                Long srcBillEntryId = entry.getLong("e_srcentryid");
                if (srcBillEntryId == 0) continue;
                srcPurEntryIds.add(srcBillEntryId);
            }
        }
        // The filter pairs any collected bill with any collected source entry id; the exact
        // bill/entry pairing is enforced later by the match key.
        DataSet revalSrcBusBills = QueryServiceHelper.queryDataSet("RevalBusQtyExcessService", "ap_busbill",
                "id,billno,entry.id,entry.e_unwoffqty,entry.e_srcentryid", new QFilter[] {
                        new QFilter("id", "in", revalSrcBusBillIds),
                        new QFilter("entry.e_srcentryid", "in", srcPurEntryIds)
                }, null);
        Map<Long, String> revalSrcBillNos = new HashMap<>(16);
        for (Row row : revalSrcBusBills) {
            Long id = row.getLong("id");
            Long srcEntryId = row.getLong("entry.e_srcentryid");
            // The key is "billId_srcEntryId", e.g. 100_200; if one revalued bill has two entries
            // with the same source entry id, the later row's quantity wins.
            String matchKey = id + "_" + srcEntryId;
            BigDecimal unWoffQty = row.getBigDecimal("entry.e_unwoffqty");
            revalSrcEntryUnWoffQtys.put(matchKey, unWoffQty);
            revalSrcBillNos.put(id, row.getString("billno"));
        }
        revalSrcBusBills.close();
        for (DynamicObject bill : bills) {
            Long revalSrcBusBillId = bill.getLong("revaluasrcbusbillid");
            if (revalSrcBusBillId == 0)
                continue;
            String billNo = bill.getString("billno");
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entrys) {
                Long srcBillEntryId = entry.getLong("e_srcentryid");
                if (srcBillEntryId == 0) continue;
                String matchKey = revalSrcBusBillId + "_" + srcBillEntryId;
                BigDecimal revalSrcUnWoffQty = revalSrcEntryUnWoffQtys.get(matchKey);
                if (revalSrcUnWoffQty == null) continue;
                BigDecimal currentBillQty = entry.getBigDecimal("e_quantity");
                String revalSrcBillNo = revalSrcBillNos.get(revalSrcBusBillId);
                if (revalSrcBillNo == null) continue;
                // Absolute values are compared so negative quantities are checked too: current -5
                // against an unwritten-off 3 is flagged (5 > 3), while equal magnitudes pass.
                if (currentBillQty.abs().compareTo(revalSrcUnWoffQty.abs()) > 0) {
                    int seq = entry.getInt("seq");
                    // The positional arguments are bill number, entry seq, entry quantity,
                    // revalued bill number and its unwritten-off quantity, in that order.
                    String message = String.format(ResManager.loadKDString("存在超额下推风险，单据编号%1$s分录第%2$s行的数量%3$s超过" +
                            "被重估暂估应付单%4$s的未冲回数量%5$s，请检查。", "RevalBusQtyExcessService_0", "fi-arapcommon", new Object[0]),
                            billNo, seq, currentBillQty, revalSrcBillNo, revalSrcUnWoffQty);
                    results.add(message);
                }
            }
        }
        return results;
    }
}
