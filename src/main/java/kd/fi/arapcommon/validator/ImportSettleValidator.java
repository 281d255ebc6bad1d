/*
 * Checks imported opening settlement records by comparing the counterparty stored on the main bill
 * and on each auxiliary entry row with the one the referenced source bill currently holds.
 * getAsstIdMap runs once for the whole batch before any record is checked. It sorts every main and
 * auxiliary bill number into four sets according to the settlement relation, queries each bill
 * type in bulk, and maps bill number to counterparty id. validate then compares each record
 * against that map and also rejects any record whose settle result is "1". Bill numbers are the
 * only key, so a number found in more than one queried type keeps the value put last.
 */
package kd.fi.arapcommon.validator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 期初结算单据导入校验器
 *
 */
public class ImportSettleValidator extends AbstractValidator {

    @Override
    public void validate() {
        // Built once before the loop so that every record reuses the same bulk query results.
        Map<String, Long> asstactIdMap = getAsstIdMap();
        for (ExtendedDataEntity entity : dataEntities) {
            DynamicObject bill = entity.getDataEntity();
            // 结算结果
            String settleResult = bill.getString("settleresult");
            // This error does not stop the counterparty checks below, so the same record can also
            // collect mismatch messages.
            if ("1".equals(settleResult)) {
                String message = ResManager.loadKDString("导入结算编号%s：结算结果为未结算或失败才可以结算。",
                        "ImportSettleValidator_0", "fi-arapcommon",  bill.getString("billno"));
                addErrorMessage(entity, message);
            }

            String mainBillNum = bill.getString("mainbillnum");
            Long mainAsstActId = asstactIdMap.get(mainBillNum);
            // When the main bill number was not found in any queried bill type, an error is added
            // and the auxiliary rows are not checked. An unknown settle relation also ends up here.
            if (mainAsstActId != null) {
                // A missing counterparty on the record makes equals return false, which is
                // reported as a mismatch.
                Long modelMainAsstId = bill.getLong("mainasstactid.id");
                // 如果单据中主结算单的往来户与导入时的往来户不一致，则提示
                if (!mainAsstActId.equals(modelMainAsstId)) {
                    String message = ResManager.loadKDString("导入结算编号%s：主方往来户与导入时不一致，请检查。",
                            "ImportSettleValidator_1", "fi-arapcommon",  bill.getString("billno"));
                    addErrorMessage(entity, message);
                }

                // 同主方校验
                // 如果单据中辅结算单的往来户与导入时的往来户不一致，则提示
                DynamicObjectCollection asstEntry = bill.getDynamicObjectCollection("entry");
                // Every mismatching or unknown row adds its own copy of the same message, so one
                // record can receive several.
                for (DynamicObject entry : asstEntry) {
                    String asstBillNum = entry.getString("billnum");
                    Long asstactId = asstactIdMap.get(asstBillNum);
                    Long modelAsstId = entry.getLong("asstactid.id");
                    // 如果有单据不存在了，或者往来户不一致，则提示
                    if (asstactId == null || !asstactId.equals(modelAsstId)) {
                        String message = ResManager.loadKDString("导入结算编号%s：辅方往来户与导入时不一致，请检查。",
                                "ImportSettleValidator_2", "fi-arapcommon",  bill.getString("billno"));
                        addErrorMessage(entity, message);
                    }
                }
            } else {
                String message = ResManager.loadKDString("导入结算编号%s：主方往来户与导入时不一致，请检查。",
                        "ImportSettleValidator_1", "fi-arapcommon",  bill.getString("billno"));
                addErrorMessage(entity, message);
            }

        }
    }

    /**
     * Builds the bill number to counterparty id map used by validate, running at most six queries
     * for the batch; a number that no query returns is simply absent from the map.
     */
    private Map<String, Long> getAsstIdMap() {
        Map<String, Long> asstIdMap = new HashMap<>(dataEntities.length);
        Set<String> finApNos = new HashSet<>(dataEntities.length);
        Set<String> finArNos = new HashSet<>(dataEntities.length);
        Set<String> payNos = new HashSet<>(dataEntities.length);
        Set<String> resNos = new HashSet<>(dataEntities.length);
        for (ExtendedDataEntity entity : dataEntities) {
            DynamicObject bill = entity.getDataEntity();
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entry");
            // An unmatched relation falls to default and adds no numbers, so that record's main
            // bill is later reported as mismatched.
            String relation = bill.getString("settlerelation");
            switch (relation) {
                case "appaysettle":
                    // 应付付款结算：主方取财务应付单编号，辅方取付款单编号
                    getSettleBillNo(bill, entrys, finApNos, payNos);
                    break;
                case "payself":
                    // Relations where both sides are the same bill type put the main and auxiliary
                    // numbers into one set.
                    getSettleBillNo(bill, entrys, payNos, payNos);
                    break;
                case "apself":
                    getSettleBillNo(bill, entrys, finApNos, finApNos);
                    break;
                case "aparsettle":
                    getSettleBillNo(bill, entrys, finApNos, finArNos);
                    break;
                case "payrecsettle":
                    getSettleBillNo(bill, entrys, payNos, resNos);
                    break;
                case "aprecsettle":
                    getSettleBillNo(bill, entrys, finApNos, resNos);
                    break;
                case "recsettle":
                    getSettleBillNo(bill, entrys, finArNos, resNos);
                    break;
                case "arself":
                    getSettleBillNo(bill, entrys, finArNos, finArNos);
                    break;
                case "arapsettle":
                    getSettleBillNo(bill, entrys, finArNos, finApNos);
                    break;
                case "recself":
                    getSettleBillNo(bill, entrys, resNos, resNos);
                    break;
                case "recpaysettle":
                    getSettleBillNo(bill, entrys, resNos, payNos);
                    break;
                case "arpaysettle":
                    getSettleBillNo(bill, entrys, finArNos, payNos);
                    break;
                default:
                    break;
            }
        }
        // Each query runs only when its set is non-empty, so no empty "in" filter is sent.
        if (finApNos.size() > 0) {
            DynamicObjectCollection apBills = QueryServiceHelper.query("ap_finapbill", "billno,asstact.id",
                    new QFilter[] {new QFilter("billno", "in", finApNos)});
            for (DynamicObject apBill : apBills) {
                asstIdMap.put(apBill.getString("billno"), apBill.getLong("asstact.id"));
            }
        }
        if (finArNos.size() > 0) {
            DynamicObjectCollection arBills = QueryServiceHelper.query("ar_finarbill", "billno,asstact.id",
                    new QFilter[] {new QFilter("billno", "in", finArNos)});
            for (DynamicObject arBill : arBills) {
                asstIdMap.put(arBill.getString("billno"), arBill.getLong("asstact.id"));
            }
        }
        // Payment numbers are looked up in both cas_paybill and ap_paidbill; when both hold the
        // same number, the ap_paidbill payee overwrites the earlier entry.
        if (payNos.size() > 0) {
            DynamicObjectCollection payBills = QueryServiceHelper.query("cas_paybill", "billno,payee",
                    new QFilter[] {new QFilter("billno", "in", payNos)});
            for (DynamicObject payBill : payBills) {
                asstIdMap.put(payBill.getString("billno"), payBill.getLong("payee"));
            }
            DynamicObjectCollection paidBills = QueryServiceHelper.query("ap_paidbill", "billno,payee",
                    new QFilter[] {new QFilter("billno", "in", payNos)});
            for (DynamicObject paidBill : paidBills) {
                asstIdMap.put(paidBill.getString("billno"), paidBill.getLong("payee"));
            }
        }
        // Receipt numbers go through the same two-step lookup, reading payer from cas_recbill and
        // then asstact from ar_receivedbill, and the later value wins.
        if (resNos.size() > 0) {
            DynamicObjectCollection resBills = QueryServiceHelper.query("cas_recbill", "billno,payer",
                    new QFilter[] {new QFilter("billno", "in", resNos)});
            for (DynamicObject resBill : resBills) {
                asstIdMap.put(resBill.getString("billno"), resBill.getLong("payer"));
            }
            DynamicObjectCollection receivedBills = QueryServiceHelper.query("ar_receivedbill", "billno,asstact",
                    new QFilter[] {new QFilter("billno", "in", resNos)});
            for (DynamicObject receivedBill : receivedBills) {
                asstIdMap.put(receivedBill.getString("billno"), receivedBill.getLong("asstact"));
            }
        }
        return asstIdMap;
    }
    
    /**
     * Adds the record's main number and every entry row's number to the given sets; because they
     * are sets, numbers shared across records are queried once.
     */
    private void getSettleBillNo(DynamicObject bill, DynamicObjectCollection entrys, Set<String> mainNos, Set<String> asstNos) {
        String mainBillNum = bill.getString("mainbillnum");
        mainNos.add(mainBillNum);
        for (DynamicObject entry : entrys) {
            String asstBillNum = entry.getString("billnum");
            asstNos.add(asstBillNum);
        }
    }
}
