/*
 * Blocks approval of bills that are not yet fully verified against their upstream inventory bills.
 * The arguments are an entity name and a set of bill ids. Each bill is read with its entry rows
 * and flagged when its verify status, or any entry's unverified quantity, shows it as open. For
 * ar_revcfmbill, bills whose source is a borrow-type ar_finarbill are exempted. Any bill numbers
 * still flagged are joined into one KDBizException.
 */
package kd.fi.arapcommon.excecontrol;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.consts.BillTypeConsts;

/**
 * 校验单据是否已与上游库存单据完全核销
 */
public class VerifyCheckBillCtrlService implements IExecCtrlService<Object> {

    @Override
    public Object execute(Object... param) {
        // Requires exactly two arguments; otherwise, or when the id set is empty, nothing is
        // checked.
        if (param == null || param.length != 2) {
            return null;
        }
        String billEntity = (String) param[0];
        Set<Long> billIds = (Set<Long>) param[1];
        if (ObjectUtils.isEmpty(billIds)) {
            return null;
        }
        Set<String> billNos = new HashSet<>(2);
        Map<Long, Set<String>> srcBillIdToBillNoMap = new HashMap<>(2);
        // ar_revcfmbill keeps its unverified quantity in an entry field with a different name.
        String unVerifyQtyFiled = "detailentry.unverifyquantity";
        if ("ar_revcfmbill".equals(billEntity)) {
            unVerifyQtyFiled = "entry.e_unverifyqty";
        }
        DataSet rows = QueryServiceHelper.queryDataSet("queryUnVerify",
                billEntity,
                "id,billno,verifystatus,sourcebillid," + unVerifyQtyFiled,
                new QFilter[]{new QFilter("id", "in", billIds)},
                "");
        try {
            for (Row row : rows) {
                String verifyStatus = row.getString("verifystatus");
                BigDecimal unVerifyQty = row.getBigDecimal(unVerifyQtyFiled);
                // Each row is one entry line, so a bill is flagged if its status is "10" or
                // "unverify", or if any single line still has a non-zero quantity. The set keeps
                // each bill number only once.
                if ("10".equals(verifyStatus) || "unverify".equals(verifyStatus) || unVerifyQty.compareTo(BigDecimal.ZERO) != 0) {
                    billNos.add(row.getString("billno"));
                    // The source bill id is kept so that borrow-type sources can be exempted below. If
                    // several flagged bills share a source, all of their bill numbers are kept.
                    srcBillIdToBillNoMap.computeIfAbsent(row.getLong("sourcebillid"), k -> new HashSet<>(2)).add(row.getString("billno"));
                }
            }
        } finally {
            rows.close();
        }
        if ("ar_revcfmbill".equals(billEntity)) {
            //源单为借款类型的单据不要求完全核销
            DynamicObjectCollection finArBills = QueryServiceHelper.query("ar_finarbill", "id,billtype", new QFilter[]{new QFilter("id", "in", srcBillIdToBillNoMap.keySet())});
            for (DynamicObject bill : finArBills) {
                if (BillTypeConsts.ARFIN_BORROW.longValue() == bill.getLong("billtype")) {
                    // Exempting a source removes the numbers of every flagged bill that shares it.
                    billNos.removeAll(srcBillIdToBillNoMap.get(bill.getLong("id")));
                }
            }
        }
        // All remaining numbers go into one message, joined by commas in the set's iteration
        // order.
        if (!billNos.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("单据审核失败：[%s]未与上游库存单据完全核销，请检查。", "VerifyCheckBillCtrlService_0", "fi-arapcommon", String.join(",", billNos)));
        }
        return null;
    }

}
