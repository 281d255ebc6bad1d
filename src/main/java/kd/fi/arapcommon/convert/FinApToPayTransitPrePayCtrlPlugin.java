/*
 * Runs as a BOTP convert plugin after links from financial payable bills to payment bills are
 * created, and aborts the conversion with a KDBizException when an upstream bill's prepayment is
 * not yet fully paid. It reads core bill ids from the target entries and source payable ids from
 * their link rows, then loads the payable detail rows that match both. It sorts those rows into
 * purchase orders, purchase contracts and subcontract orders, and sums the prepay amounts of bills
 * that do not allow overpayment. It also sums net paid amounts from payment bills for the same
 * ids, and compares the two per row once the organisation and supplier key of the payable agrees
 * with the core bill. Setting the config key "ignorepretransit" to "true" skips every check.
 */
package kd.fi.arapcommon.convert;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterCreateLinkEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.util.StdConfig;

/**
 * @description: 财务应付单下推付款单时，对采购订单、采购合同、委外采购订单上已变更的预付款信息进行管控：
 * 上游单据的已付预付金额未达到其预付金额时，阻止生成付款单。
 */
public class FinApToPayTransitPrePayCtrlPlugin extends AbstractConvertPlugIn {

    @Override
    public void afterCreateLink(AfterCreateLinkEventArgs e) {
        //如果配置了忽略预付在途管控，直接退出
        String ignorePreTransit = StdConfig.get("ignorepretransit");
        // Only the exact string "true" disables the control; a missing or other value lets the
        // checks run.
        if ("true".equals(ignorePreTransit)) return;
        // 取目标单据
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        // Picks the target main entity's data packages, so only target bills built in this
        // conversion are checked.
        ExtendedDataEntity[] extendEntites = entitySet.FindByEntityKey(getTgtMainType().getExtendName());
        List<DynamicObject> entities = new ArrayList<>(extendEntites.length);
        for (ExtendedDataEntity extendEntity : extendEntites) {
            entities.add(extendEntity.getDataEntity());
        }
        // 收集核心单据ID及源财务应付单ID
        List<Long> coreBillIds = new ArrayList<>(16);
        List<Long> finApBillIds = new ArrayList<>(16);
        for (final DynamicObject bill : entities) {
            DynamicObjectCollection entry = bill.getDynamicObjectCollection("entry");
            for (DynamicObject row : entry) {
                long coreBillId = row.getLong("e_corebillid");
                // A zero id means the entry has no core bill, and such entries add nothing to
                // either list.
                if (coreBillId == 0L) continue;
                coreBillIds.add(coreBillId);
                DynamicObjectCollection entrylk = row.getDynamicObjectCollection("entry_lk");
                if (!ObjectUtils.isEmpty(entrylk)) {
                    // Only the first link row is read, so each entry contributes at most one
                    // source payable id.
                    Long finApBillId = (Long)entrylk.get(0).get("entry_lk_sbillid");
                    finApBillIds.add(finApBillId);
                }
            }
        }
        // Without any core bill nothing can be controlled, so the payable query is not run.
        if (coreBillIds.size() == 0) return;
        // The query needs both the source payable id and the core bill id to match, and each
        // returned row is read as one payable detail entry with its header fields.
        DynamicObjectCollection finApBills = QueryServiceHelper.query("ap_finapbill",
                "id,billno,org,asstact.masterid,detailentry.corebilltype,detailentry.corebillid,"
                        + "detailentry.e_conbillid,detailentry.e_expensebillids_tag,detailentry.e_conbillnumber,detailentry.corebillno",
                new QFilter[]{
                        new QFilter("id", "in", finApBillIds),
                        new QFilter("detailentry.corebillid", "in", coreBillIds)
                });
        List<Long> purBillIds = new ArrayList<>(16);
        List<Long> conmBillIds = new ArrayList<>(16);
        List<Long> sctmBillIds = new ArrayList<>(16);
        for (DynamicObject bill : finApBills) {
            String expenseBillIds = bill.getString("detailentry.e_expensebillids_tag");
            // A non-empty expense tag marks an expense-type row, which is left out of prepayment
            // control here and again in the final loop.
            boolean isExpenseBill = expenseBillIds != null && !"".equals(expenseBillIds);
            if (isExpenseBill) continue;
            String coreBillType = bill.getString("detailentry.corebilltype");
            Long coreBillId = bill.getLong("detailentry.corebillid");
            //类型不等于费用类型的核心单据
            if ("pm_purorderbill".equals(coreBillType)) {
                // A purchase order row also passes on its linked contract id when it has one, so
                // the contract's prepayment can be checked later as well.
                purBillIds.add(coreBillId);
                Long conBillId = bill.getLong("detailentry.e_conbillid");
                if (conBillId != 0L) {
                    conmBillIds.add(conBillId);
                }
            }
            if ("conm_purcontract".equals(coreBillType)) {
                conmBillIds.add(coreBillId);
            }
            if ("sctm_scpo".equals(coreBillType)) {
                sctmBillIds.add(coreBillId);
            }
        }
        List<Long> havePreAmtPurBillIds = new ArrayList<>(16);
        List<Long> havePreAmtConmBillIds = new ArrayList<>(16);
        List<Long> havePreAmtSctmBillIds = new ArrayList<>(16);
        List<Long> havePreAmtCoreBillIds = new ArrayList<>(16);
        Map<Long, BigDecimal> coreBillPrePayAmt = new HashMap<>(16);   // 记录业务上游单据携带的预付金额
        // Starting with empty collections keeps the size check below valid when a type has no ids
        // and its query is skipped.
        DynamicObjectCollection hadChangePurBills = new DynamicObjectCollection();
        DynamicObjectCollection hadChangeConmBills = new DynamicObjectCollection();
        DynamicObjectCollection hadChangeSctmBills = new DynamicObjectCollection();
        if (purBillIds.size() > 0) {
            // Finds purchase orders that are in change status C, have prepay payment rows and do
            // not allow overpayment.
            hadChangePurBills = QueryServiceHelper.query("pm_purorderbill", "id",
                    new QFilter[] {new QFilter("id", "in", purBillIds),
                                    new QFilter("changestatus", "=", "C"),
                                    new QFilter("purbillentry_pay.isprepay", "=", Boolean.TRUE),
                                    new QFilter("isallowoverpay", "=", Boolean.FALSE)});
        }
        if (conmBillIds.size() > 0) {
            hadChangeConmBills = QueryServiceHelper.query("conm_purcontract", "id",
                    new QFilter[] {new QFilter("id", "in", conmBillIds),
                            new QFilter("changestatus", "=", "C"),
                            new QFilter("payentry.isprepay", "=", Boolean.TRUE),
                            new QFilter("isallowoverpay", "=", Boolean.FALSE)});
        }
        if (sctmBillIds.size() > 0) {
            hadChangeSctmBills = QueryServiceHelper.query("sctm_scpo", "id",
                    new QFilter[] {new QFilter("id", "in", sctmBillIds),
                            new QFilter("changestatus", "=", "C"),
                            new QFilter("billentry_pay.isprepay", "=", Boolean.TRUE),
                            new QFilter("isallowoverpay", "=", Boolean.FALSE)});
        }
        // Control applies only when at least one bill of any type passes the change-status query;
        // otherwise the conversion goes ahead.
        if (hadChangeConmBills.size() == 0 && hadChangePurBills.size() == 0 && hadChangeSctmBills.size() == 0) {
            return;
        }
        if (purBillIds.size() > 0) {
            // Unlike the contract and subcontract queries below, this one has no change-status
            // filter, so any listed order with prepay rows and no overpay contributes its amount.
            DynamicObjectCollection purBills = QueryServiceHelper.query("pm_purorderbill", "id,billno,purbillentry_pay.payamount",
                    new QFilter[] {new QFilter("id", "in", purBillIds),
                            new QFilter("purbillentry_pay.isprepay", "=", Boolean.TRUE),
                            new QFilter("isallowoverpay", "=", Boolean.FALSE)});
            // An id can come back once for each matching pay row, so amounts are added per id; for
            // example, rows of 300 and 200 for one order give 500.
            for (DynamicObject purBill : purBills) {
                Long purBillId = purBill.getLong("id");
                havePreAmtPurBillIds.add(purBillId);
                havePreAmtCoreBillIds.add(purBillId);
                BigDecimal sumPurPerAmt = coreBillPrePayAmt.get(purBillId);
                if (sumPurPerAmt == null) {
                    coreBillPrePayAmt.put(purBillId, purBill.getBigDecimal("purbillentry_pay.payamount"));
                } else {
                    coreBillPrePayAmt.put(purBillId, sumPurPerAmt.add(purBill.getBigDecimal("purbillentry_pay.payamount")));
                }
            }
        }
        if (conmBillIds.size() > 0) {
            // The same summing as above applies to contracts, using the payentry amount of each
            // row.
            DynamicObjectCollection conmBills = QueryServiceHelper.query("conm_purcontract", "id,billno,payentry.payamount",
                    new QFilter[] {new QFilter("id", "in", conmBillIds),
                            new QFilter("changestatus", "=", "C"),
                            new QFilter("payentry.isprepay", "=", Boolean.TRUE),
                            new QFilter("isallowoverpay", "=", Boolean.FALSE)});
            for (DynamicObject conmBill : conmBills) {
                Long conmBillId = conmBill.getLong("id");
                havePreAmtConmBillIds.add(conmBillId);
                havePreAmtCoreBillIds.add(conmBillId);
                BigDecimal sumConmPerAmt = coreBillPrePayAmt.get(conmBillId);
                if (sumConmPerAmt == null) {
                    coreBillPrePayAmt.put(conmBillId, conmBill.getBigDecimal("payentry.payamount"));
                } else {
                    coreBillPrePayAmt.put(conmBillId, sumConmPerAmt.add(conmBill.getBigDecimal("payentry.payamount")));
                }
            }
        }
        if (sctmBillIds.size() > 0) {
            // Subcontract orders are summed the same way, using the billentry_pay amount of each
            // row.
            DynamicObjectCollection sctmBills = QueryServiceHelper.query("sctm_scpo", "id,billno,billentry_pay.payamount",
                    new QFilter[] {new QFilter("id", "in", sctmBillIds),
                            new QFilter("changestatus", "=", "C"),
                            new QFilter("billentry_pay.isprepay", "=", Boolean.TRUE),
                            new QFilter("isallowoverpay", "=", Boolean.FALSE)});
            for (DynamicObject sctmBill : sctmBills) {
                Long sctmBillId = sctmBill.getLong("id");
                havePreAmtSctmBillIds.add(sctmBillId);
                havePreAmtCoreBillIds.add(sctmBillId);
                BigDecimal sumConmPerAmt = coreBillPrePayAmt.get(sctmBillId);
                if (sumConmPerAmt == null) {
                    coreBillPrePayAmt.put(sctmBillId, sctmBill.getBigDecimal("billentry_pay.payamount"));
                } else {
                    coreBillPrePayAmt.put(sctmBillId, sumConmPerAmt.add(sctmBill.getBigDecimal("billentry_pay.payamount")));
                }
            }
        }
        // An empty map means no listed bill has a prepayment under control, so no match keys or
        // payment sums are loaded.
        if (coreBillPrePayAmt.size() == 0) {
            return;
        }
        // 获取业务单据的匹配键
        Map<Long, String> coreBillKeys = getCoreBillMatchKey(havePreAmtPurBillIds, havePreAmtConmBillIds, havePreAmtSctmBillIds);
        // 查询业务单据的已经发起的预付单占用的金额
        Map<Long, BigDecimal> coreBillSumPrePayMap = loadPayedPreBillAmt(havePreAmtCoreBillIds);

        // 核心单据已付预付金额未达到预付金额时，阻止生成付款单
        for (final DynamicObject apBill : finApBills) {
            String expenseBillIds = apBill.getString("detailentry.e_expensebillids_tag");
            boolean isExpenseBill = !ObjectUtils.isEmpty(expenseBillIds);
            if (isExpenseBill) continue;
            String coreBillType = apBill.getString("detailentry.corebilltype");
            Long coreBillId = apBill.getLong("detailentry.corebillid");
            Long conBillId = apBill.getLong("detailentry.e_conbillid");
            Long masterId = apBill.getLong("asstact.masterid");
            String billNo = apBill.getString("billno");
            String coreBillNo = apBill.getString("detailentry.corebillno");
            String conmBillNo = apBill.getString("detailentry.e_conbillnumber");
            // The payable key joins the organisation id and the supplier master id; for example,
            // org 10 and master 20 give "10_20", which must equal the key built for the core bill.
            String apMatchKey = apBill.getLong("org") + "_" + masterId;
            String coreMatchKey = coreBillKeys.get(coreBillId);
            // A null key means the core bill carries no controlled prepayment, and a different key
            // means another organisation or supplier; both rows are skipped.
            if (!apMatchKey.equals(coreMatchKey)) {
                continue;
            }
            BigDecimal corePreAmt = coreBillPrePayAmt.get(coreBillId);
            // When the row has no contract its id is 0, and the lookup simply finds no amount.
            BigDecimal conmPreAmt = coreBillPrePayAmt.get(conBillId);
            if (corePreAmt == null && conmPreAmt == null) {
                //采购单或者合同上没有携带预付金额，不需管控
                continue;
            }
            // A null sum means no payment bill in a counted status refers to this core bill, so
            // the row goes on to the type checks below.
            BigDecimal coreSumPreAmt = coreBillSumPrePayMap.get(coreBillId);
            String coreBillName = "pm_purorderbill".equals(coreBillType) ?
                    ResManager.loadKDString("采购订单","FinApToPayTransitPrePayCtrlPlugin_0", "fi-arapcommon") :
                    ResManager.loadKDString("采购合同","FinApToPayTransitPrePayCtrlPlugin_1", "fi-arapcommon");
            if (coreSumPreAmt != null && coreSumPreAmt.compareTo(corePreAmt) >= 0) {
                // 已付预付金额不小于预付金额，不需管控
                continue;
            }
            // A purchase order short of its own prepayment passes only through its linked
            // contract; for example, a contract prepayment of 800 with 800 paid lets the row
            // through, while 600 paid throws.
            if ("pm_purorderbill".equals(coreBillType)) {
                // 采购订单未关联采购合同时直接报错
                if (conBillId == 0) {
                    throw new KDBizException(ResManager
                            .loadKDString("单据编号%1$s：%2$s %3$s变更的预付款信息未能将财务应付单同步至最新的冻结状态。请前往流程服务云>业务事件中心>监控中心>事件日志查看详细信息或检查流程服务云>业务事件中心>事件订阅“采购单据预付金额变更事件”是否已启用。"
                                    , "FinApToPayTransitPrePayCtrlPlugin_2", "fi-arapcommon", new Object[]{billNo, coreBillName, coreBillNo}));
                }
                BigDecimal conSumPreAmt = coreBillSumPrePayMap.get(conBillId);
                if (conmPreAmt == null || conSumPreAmt == null || conSumPreAmt.compareTo(conmPreAmt) < 0) {
                    // 关联采购合同的已付预付金额也不足时报错
                    throw new KDBizException(ResManager
                            .loadKDString("单据编号%1$s：采购合同 %2$s变更的预付款信息未能将财务应付单同步至最新的冻结状态。请前往流程服务云>业务事件中心>监控中心>事件日志查看详细信息或检查流程服务云>业务事件中心>事件订阅“采购单据预付金额变更事件”是否已启用。"
                                    , "FinApToPayTransitPrePayCtrlPlugin_3", "fi-arapcommon", new Object[]{billNo, conmBillNo}));
                }
            }
            // A contract row that gets here has paid less than its prepayment, so the error is
            // raised at once.
            if ("conm_purcontract".equals(coreBillType)) {
                throw new KDBizException(ResManager
                        .loadKDString("单据编号%1$s：%2$s %3$s变更的预付款信息未能将财务应付单同步至最新的冻结状态。请前往流程服务云>业务事件中心>监控中心>事件日志查看详细信息或检查流程服务云>业务事件中心>事件订阅“采购单据预付金额变更事件”是否已启用。"
                                , "FinApToPayTransitPrePayCtrlPlugin_2", "fi-arapcommon", new Object[]{billNo, coreBillName, coreBillNo}));
            }
            // A subcontract order that gets here is short of its prepayment in the same way and is
            // also rejected.
            if ("sctm_scpo".equals(coreBillType)) {
                throw new KDBizException(ResManager
                        .loadKDString("单据编号%1$s：委外采购订单%2$s变更的预付款信息未能将财务应付单同步至最新的冻结状态。请前往流程服务云>业务事件中心>监控中心>事件日志查看详细信息或检查流程服务云>业务事件中心>事件订阅“采购单据预付金额变更事件”是否已启用。"
                                , "FinApToPayTransitPrePayCtrlPlugin_4", "fi-arapcommon", new Object[]{billNo, coreBillNo}));
            }
        }
    }


    /**
     * @description: 获取单据匹配键值，由 结算组织 + 开票供应商 组成
     */
    private Map<Long, String> getCoreBillMatchKey(List<Long> purOrderBillIds, List<Long> conBillIds, List<Long> stcmBillIds) {
        // Maps each core bill id to "settlement org_supplier master" in the same format as the
        // payable key built in the caller.
        Map<Long, String> coreBillMapKey = new HashMap<>(16);
        if (purOrderBillIds.size() > 0) {
            DynamicObjectCollection hadPrePurBills = QueryServiceHelper.query("pm_purorderbill",
                    "id,invoicesupplier.masterid,billentry.entrysettleorg", new QFilter[] {new QFilter("id", "in", purOrderBillIds)}, null);
            for (DynamicObject row : hadPrePurBills) {
                Long billId = row.getLong("id");
                Long masterId = row.getLong("invoicesupplier.masterid");
                // When a bill has several entries, the first row read sets the key and later rows
                // are ignored; ids already keyed by an earlier type are not overwritten either.
                if (coreBillMapKey.get(billId) == null) {
                    coreBillMapKey.put(billId, row.getLong("billentry.entrysettleorg") + "_" + masterId);
                }
            }
        }
        if (conBillIds.size() > 0) {
            DynamicObjectCollection hadPreConBills = QueryServiceHelper.query("conm_purcontract",
                    "id,invoicesupplier.masterid,billentry.entrysettleorg", new QFilter[] {new QFilter("id", "in", conBillIds)}, null);
            for (DynamicObject row : hadPreConBills) {
                Long billId = row.getLong("id");
                Long masterId = row.getLong("invoicesupplier.masterid");
                if (coreBillMapKey.get(billId) == null) {
                    coreBillMapKey.put(billId, row.getLong("billentry.entrysettleorg") + "_" + masterId);
                }
            }
        }
        if (stcmBillIds.size() > 0) {
            // Subcontract orders fill the same map, so one lookup by core bill id serves all three
            // types.
            DynamicObjectCollection hadPrePurBills = QueryServiceHelper.query("sctm_scpo",
                    "id,invoicesupplier.masterid,billentry.entrysettleorg", new QFilter[] {new QFilter("id", "in", stcmBillIds)}, null);
            for (DynamicObject row : hadPrePurBills) {
                Long billId = row.getLong("id");
                Long masterId = row.getLong("invoicesupplier.masterid");
                if (coreBillMapKey.get(billId) == null) {
                    coreBillMapKey.put(billId, row.getLong("billentry.entrysettleorg") + "_" + masterId);
                }
            }
        }
        return coreBillMapKey;
    }

    /**
     * @description:  获取业务单据的预付占用金额
     * 按核心单据汇总状态为 D、F、I 的付款单分录的 应付金额 减 退款金额
     */
    private Map<Long,BigDecimal> loadPayedPreBillAmt(List<Long> coreBillIds) {
        // Sums are kept per core bill id, and an id with no matching payment row has no entry,
        // which the caller treats as nothing paid.
        Map<Long,BigDecimal> coreBillSumPrePayMap = new HashMap<>(16);
        QFilter payBillFilter = new QFilter("entry.e_corebillid", "in", coreBillIds);
        payBillFilter.and("billstatus", "in", new String[] {"D", "F", "I"});
        DynamicObjectCollection prePayBills = QueryServiceHelper.query("cas_paybill", "id,entry.e_corebillid,entry.e_payableamt,entry.e_refundamt",
                new QFilter[] {payBillFilter}, null);
        for (DynamicObject row : prePayBills) {
            Long coreBillId = row.getLong("entry.e_corebillid");
            // Each row's amount is net of refunds; for example, a payable of 500 with 100 refunded
            // adds 400 to the sum.
            BigDecimal currentPayAmt = row.getBigDecimal("entry.e_payableamt").subtract(row.getBigDecimal("entry.e_refundamt"));
            BigDecimal coreBillSumPrePayAmt = coreBillSumPrePayMap.get(coreBillId);
            // Rows for the same core bill are added together, including rows from different
            // payment bills.
            if (coreBillSumPrePayAmt != null) {
                coreBillSumPrePayMap.put(coreBillId, coreBillSumPrePayAmt.add(currentPayAmt));
            } else {
                coreBillSumPrePayMap.put(coreBillId, currentPayAmt);
            }
        }
        return coreBillSumPrePayMap;
    }

}
