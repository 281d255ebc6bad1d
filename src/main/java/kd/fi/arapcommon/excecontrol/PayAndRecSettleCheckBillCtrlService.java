/*
 * Checks that payment or receipt bills are fully settled with the upstream payable or receivable
 * bills they were pushed from. The first argument is a Set of bill ids, the second the settle
 * relation value. For payment settlement it reads cas_paybill, for receipt settlement cas_recbill.
 * Any other relation checks nothing. One flattened row per entry is read, and BOTPNewHelper maps
 * each entry id to its nearest source row in ap_finapbill or ar_finarbill. The first entry with a
 * non-zero unsettled amount and a source row aborts the whole call with an exception naming its
 * bill.
 */
package kd.fi.arapcommon.excecontrol;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.helper.BOTPNewHelper;

/**
 * 校验付款单/收款单与上游财务应付单/应收单是否已完全结算
 */
public class PayAndRecSettleCheckBillCtrlService implements IExecCtrlService<Object> {


    @Override
    public <T> T execute(Object... param) {
        if (param == null || param.length != 2) {
            return null;
        }
        Set<Long> asstIdSet = (Set<Long>) param[0];
        String settleRelation = (String) param[1];
        if (SettleRelationEnum.APPAYSETTLE.getValue().equals(settleRelation)) {
            // The query flattens the entry, so a bill with three entries gives three rows sharing
            // id and billno.
            DynamicObjectCollection payBillColl = QueryServiceHelper.query("cas_paybill",
                    "id,billno,entry.id,entry.e_unsettledamt", new QFilter[]{new QFilter("id", "in", asstIdSet)});
            Set<Long> entryIdList = new HashSet<>(payBillColl.size());
            Set<Long> idList = new HashSet<>(payBillColl.size());
            for(DynamicObject payBill : payBillColl){
                long entryId = payBill.getLong("entry.id");
                entryIdList.add(entryId);
                idList.add(payBill.getLong("id"));
            }

            // 查询付款单分录关联的上游财务应付单分录id
            Map<Long, Long> payEntryIdAndFinEntryIdMap = BOTPNewHelper.loadNearSourceRowIds("cas_paybill", "entry",
                    idList.toArray(new Long[0]), entryIdList.toArray(new Long[0]), "ap_finapbill");
            // Iteration stops at the first failing entry, so only one bill number is ever reported
            // per call.
            for(DynamicObject payBill : payBillColl){
                BigDecimal unSettleAmt  = payBill.getBigDecimal("entry.e_unsettledamt");
                long entryId = payBill.getLong("entry.id");
                String billNo = payBill.getString("billno");

                Long finApEntryId = payEntryIdAndFinEntryIdMap.get(entryId);

                // An entry without an upstream payable row passes even when unsettled, and a zero
                // unsettled amount passes whether or not it is linked.
                if (BigDecimal.ZERO.compareTo(unSettleAmt) != 0 && finApEntryId != null){
                    throw new KDBizException(String.format(ResManager.loadKDString("付款单%s与上游没有完全结算，请检查。","PayAndRecSettleCheckBillCtrlService_0","fi-arapcommon", new Object[0]),
                            billNo));
                }
            }
        } else if (SettleRelationEnum.RECSETTLE.getValue().equals(settleRelation)) {
            // Mirrors the payment branch, with the source entity ar_finarbill.
            DynamicObjectCollection recBillColl = QueryServiceHelper.query("cas_recbill",
                    "id,billno,entry.id,entry.e_unsettledamt", new QFilter[]{new QFilter("id", "in", asstIdSet)});

            Set<Long> entryIdList = new HashSet<>(recBillColl.size());
            Set<Long> idList = new HashSet<>(recBillColl.size());
            for(DynamicObject recBill : recBillColl){
                long entryId = recBill.getLong("entry.id");
                entryIdList.add(entryId);
                idList.add(recBill.getLong("id"));
            }

            // 查询收款单分录关联的上游财务应收单分录id
            Map<Long, Long> recEntryIdAndFinEntryIdMap = BOTPNewHelper.loadNearSourceRowIds("cas_recbill", "entry",
                    idList.toArray(new Long[0]), entryIdList.toArray(new Long[0]), "ar_finarbill");
            for(DynamicObject recBill : recBillColl){
                BigDecimal unSettleAmt  = recBill.getBigDecimal("entry.e_unsettledamt");
                long recEntryId = recBill.getLong("entry.id");
                String billNo = recBill.getString("billno");

                Long finArEntryId = recEntryIdAndFinEntryIdMap.get(recEntryId);

                if (BigDecimal.ZERO.compareTo(unSettleAmt) != 0 && finArEntryId != null){
                    throw new KDBizException(String.format(ResManager.loadKDString("收款单%s与上游没有完全结算，请检查。","PayAndRecSettleCheckBillCtrlService_1","fi-arapcommon", new Object[0]),
                            billNo));
                }
            }
        }
        return null;
    }
}
