/*
 * Finds the finance AP bills to freeze or unfreeze when the prepay amount of given purchase
 * contracts changes. It builds a match key per contract from its id, its settlement org and its
 * invoice supplier's master id. It then keeps AP bill entries whose contract id, org and supplier
 * master give the same key. The result maps each AP bill id to the core bill ids of its matching
 * entries.
 */
package kd.fi.arapcommon.service.freeze;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.helper.ArApHelper;

/**
 * <p>
 * 平台_合同预付金额变化影响应付冻结
 * </p>
 */
public class ConmBillPrePayChangeFreeze extends AbstractFinApPrePayFreezeService {

    @Override
    protected Map<Long, Set<Long>> findNeedFreezeBill(Set<Long> ids, boolean freeze) {
        Map<Long, Set<Long>> finApFreezeInfo = new HashMap<>(16);
        Map<Long, String> coreBillKeys = new HashMap<>(16);

        // Only the first row per contract sets its key. For example, contract 201 with settlement
        // org 5 and supplier master 9 gives 201_5_9.
        DataSet coreBillDataSet = QueryServiceHelper.queryDataSet("finapfreeze", "conm_purcontract", "id,invoicesupplier,billentry.entrysettleorg", new QFilter[]{new QFilter("id", "in", ids)}, null);
        for (Row row : coreBillDataSet) {
            Long billId = row.getLong("id");
            if (coreBillKeys.get(billId) == null) {
                Long asstactId = row.getLong("invoicesupplier");
                Long masterId = supplierMasterIds.get(asstactId);
                if (masterId == null) {
                    DynamicObject supplier = BusinessDataServiceHelper.loadSingleFromCache("bd_supplier",
                            "id,masterid", new QFilter[]{new QFilter("id", "=", asstactId)});
                    // A contract whose supplier can't be loaded gets no key and so matches
                    // nothing.
                    if (supplier == null) {
                        continue;
                    }
                    masterId = supplier.getLong("masterid");
                    supplierMasterIds.put(supplier.getLong("id"), masterId);
                }

                coreBillKeys.put(billId, billId + "_" + row.getLong("billentry.entrysettleorg") + "_" + masterId);
            }
        }
        // There is no billstatus filter here, so AP bills in any status are considered as long as
        // neither written-off flag is set.
        DataSet finApBills = QueryServiceHelper.queryDataSet("apfreeze", "ap_finapbill", "id,org.id,asstact.id,detailentry.corebillid,detailentry.e_conbillid,detailentry.e_expensebillids_tag," +
                        "detailentry.e_pricetaxtotal,detailentry.unsettleamt",
                new QFilter[]{new QFilter("detailentry.e_conbillid", "in",
                        coreBillKeys.keySet()), new QFilter("iswrittenoff", "=", Boolean.FALSE), new QFilter("hadwrittenoff", "=", Boolean.FALSE)

                },
                null);
        for (Row row : finApBills) {

            // Negative price-tax totals are skipped here, and entries tied to expense bills just
            // below.
            BigDecimal pricetaxtotal = row.getBigDecimal("detailentry.e_pricetaxtotal");
            if (pricetaxtotal.compareTo(BigDecimal.ZERO) < 0) {
                continue;
            }

            String expenseBillIds = row.getString("detailentry.e_expensebillids_tag");
            if (expenseBillIds != null && !"".equals(expenseBillIds)) {
                continue;
            }

            Long finApBillId = row.getLong("id");
            Long coreBillId = row.getLong("detailentry.corebillid");
            Long conBillId = row.getLong("detailentry.e_conbillid");
            Long orgId = row.getLong("org.id");
            BigDecimal unSettleAmt = row.getBigDecimal("detailentry.unsettleamt");

            // The settle parameter is cached per org in the inherited map.
            Integer settleModel = settleModelMap.get(orgId);
            if (settleModel == null) {
                settleModel = ArApHelper.getApSettleParam(orgId);
                settleModelMap.put(orgId, settleModel);
            }

            // Only when freezing, entries with nothing left to settle are skipped if the org's
            // settle parameter is 1.
            if (freeze) {
                if (1 == settleModel && unSettleAmt.compareTo(BigDecimal.ZERO) <= 0) {
                    continue;
                }
            }

            Long asstactId = row.getLong("asstact.id");
            Long masterId = supplierMasterIds.get(asstactId);
            if (masterId == null) {
                DynamicObject supplier = BusinessDataServiceHelper.loadSingleFromCache("bd_supplier",
                        "id,masterid", new QFilter[]{new QFilter("id", "=", asstactId)});
                if (supplier == null) {
                    continue;
                }
                masterId = supplier.getLong("masterid");
                supplierMasterIds.put(supplier.getLong("id"), masterId);
            }


            // The match uses the contract id, but the recorded value is the entry's core bill id,
            // so one AP bill can collect several core bills.
            String matchKey = conBillId + "_" + orgId + "_" + masterId;
            if (matchKey.equals(coreBillKeys.get(conBillId))) {
                // 是要冻结的单据，需要将这个单据相应的下游冻结
                Set<Long> coreBillIds = finApFreezeInfo.get(finApBillId);
                if (coreBillIds == null) {
                    coreBillIds = new HashSet<>(16);
                    coreBillIds.add(coreBillId);
                    finApFreezeInfo.put(finApBillId, coreBillIds);
                } else {
                    coreBillIds.add(coreBillId);
                }
            }
        }

        return finApFreezeInfo;
    }
}
