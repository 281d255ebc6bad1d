/*
 * Automatically freezes or unfreezes approved payable bills (ap_finapbill) whose purchase core
 * documents still have prepayment in transit, either whole bills or single payment-plan entries.
 * freeze runs a fixed pipeline: the subclass maps core bill ids to payable bills,
 * queryFinBillNeedFreezeEntry narrows them to plan entries or whole bills, filterCanFreezeData
 * drops bills already in the target state or last changed by a different operation,
 * buildFreezeParams turns the rest into FreezeParam objects, and freezeService applies them.
 * Between steps a map from payable bill id to plan entry ids is passed on, where an empty entry
 * set means the whole bill. Two instance caches, settleModelMap and supplierMasterIds, fill lazily
 * and keep their values across calls on the same instance.
 */
package kd.fi.arapcommon.service.freeze;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.api.freeze.FinApBillFreezeService;
import kd.fi.arapcommon.api.freeze.IFreezeService;
import kd.fi.arapcommon.api.param.FreezeParam;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.util.StdConfig;

/**
 * 应付单提前付款冻结、解冻 抽象类
 * 或者物料核算模式下的 冻结/解冻 
 */
public  abstract class AbstractFinApPrePayFreezeService {

    /**
     * Receives the FreezeParam list built at the end of freeze and performs the actual freeze or
     * unfreeze.
     */
    protected IFreezeService freezeService = new FinApBillFreezeService();

    //组织 => 应付结算模式（1：按物料结算，整单冻结/解冻）
    protected Map<Long,Integer> settleModelMap = new HashMap<>(16);
    /**
     * Cache from supplier id to supplier master id, filled from bd_supplier by getCoreBillMatchKey
     * and by the unfreeze check in queryFinBillNeedFreezeEntry; suppliers that are not found are
     * not cached and are looked up again on each occurrence.
     */
    protected Map<Long,Long> supplierMasterIds = new HashMap<>(16);

    protected static final Log logger = LogFactory.getLog(AbstractFinApPrePayFreezeService.class);

    /**
     * 根据源单id 冻结解冻
     * @param ids
     * @param freeze
     */
    public void freeze(Set<Long> ids, boolean freeze) {
        // When the config switch ignorepretransit is exactly "true", the whole routine does
        // nothing; any other value, including none, lets the pipeline run.
        String ignorePreTransit = StdConfig.get("ignorepretransit");
        if("true".equals(ignorePreTransit)){
            logger.info("ignorepretransit："+ignorePreTransit);
            return;
        }

        //根据核心单据查询到 需要冻结/解冻的单据
        Map<Long,Set<Long>> needFreezeBillToCoreBillIdMap = findNeedFreezeBill(ids,freeze);
        //根据查询到的应付单查询需要冻结/解冻的分录
        Map<Long,Set<Long>> finBlllIdToEntryIds = queryFinBillNeedFreezeEntry(needFreezeBillToCoreBillIdMap,freeze);
        //过滤处理真正需要冻结/解冻的单据和分录
        Map<Long,Set<Long>> canFreezeBills = filterCanFreezeData(finBlllIdToEntryIds,freeze);
        //组装需要处理的数据参数
        List<FreezeParam> billParams = buildFreezeParams(canFreezeBills,freeze);
        //执行冻结/解冻
        freezeService.freeze(billParams,freeze);
    }

    /**
     * 根据核心单id list 去 应付单上查询需要进行冻结/解冻的单据
     * @param ids
     * @param freeze
     * @return 应付单id => 核心单据id集合
     */
    protected  abstract Map<Long,Set<Long>> findNeedFreezeBill(Set<Long> ids, boolean freeze);

    /**
     * 根据核心单据类型和单据id 查询在途预付款金额（仅不允许超额付款的单据）
     * @param purOrderBillIds
     * @param conBillIds
     * @param scpoBillIds
     * @param pmomBillIds
     * @param freeze
     * @return 核心单据id => 预付款金额
     */
    public Map<Long,BigDecimal> queryHadPrePayInTranSit(Set<Long> purOrderBillIds,
                                                        Set<Long> conBillIds, Set<Long> scpoBillIds,
                                                        Set<Long> pmomBillIds, boolean freeze) {
        // Core bill id => summed prepayment plan amount; a core bill with no qualifying payment
        // rows is absent rather than zero, and the caller reads absence as "no prepayment
        // required". All four blocks below write into this one map keyed only by id.
        Map<Long,BigDecimal> coreBillPrePayAmt = new HashMap<>(16);
        // Only purchase orders with isallowoverpay false are read, and only their payment-plan
        // rows marked prepay with a positive amount; one row comes back per such payment entry, so
        // the amounts are summed per order. Example: rows (100, 30) and (100, 20) leave 100 => 50.
        if(purOrderBillIds!=null && purOrderBillIds.size()>0){
            QFilter q = new QFilter("id","in",purOrderBillIds);
            q.and("isallowoverpay","=",Boolean.FALSE);
            q.and(new QFilter("purbillentry_pay.payamount",">",BigDecimal.ZERO));
            q.and(new QFilter("purbillentry_pay.isprepay","=",Boolean.TRUE));
            //采购订单预付款id,金额
            DataSet purDataSet = QueryServiceHelper.queryDataSet("finapfreeze","pm_purorderbill",
                    "id,isallowoverpay,purbillentry_pay.payamount",
                    new QFilter[]{q},null);
            //相同的 就累加起来
            for(Row row:purDataSet){
                // First row for an id stores its amount and later rows add to it.
                Long purBillId = row.getLong("id");
                BigDecimal purPerAmt = coreBillPrePayAmt.get(purBillId);
                if(purPerAmt==null){
                    coreBillPrePayAmt.put(purBillId,row.getBigDecimal("purbillentry_pay.payamount"));
                }else {
                    coreBillPrePayAmt.put(purBillId,purPerAmt.add(row.getBigDecimal("purbillentry_pay.payamount")));
                }
            }
        }
        // Same rule for purchase contracts, using their payentry payment plan.
        if(conBillIds!=null && conBillIds.size()>0){
            QFilter q = new QFilter("id","in",conBillIds);
            q.and("isallowoverpay","=",Boolean.FALSE);
            q.and(new QFilter("payentry.payamount",">",BigDecimal.ZERO));
            q.and(new QFilter("payentry.isprepay","=",Boolean.TRUE));
            //合同预付款 id,金额
            DataSet conDataSet = QueryServiceHelper.queryDataSet("finapfreeze","conm_purcontract",
                    "id,payentry.payamount",
                    new QFilter[]{q},null);
            //相同的 就累加起来
            for(Row row:conDataSet){
                Long conBillId = row.getLong("id");
                BigDecimal purPerAmt = coreBillPrePayAmt.get(conBillId);
                if(purPerAmt==null){
                    coreBillPrePayAmt.put(conBillId,row.getBigDecimal("payentry.payamount"));
                }else {
                    coreBillPrePayAmt.put(conBillId,purPerAmt.add(row.getBigDecimal("payentry.payamount")));
                }
            }
        }
        // Same rule for subcontract orders (sctm_scpo), using billentry_pay.
        if(scpoBillIds!=null && scpoBillIds.size()>0) {
            QFilter q = new QFilter("id","in",scpoBillIds);
            q.and("isallowoverpay","=",Boolean.FALSE);
            q.and(new QFilter("billentry_pay.payamount",">",BigDecimal.ZERO));
            q.and(new QFilter("billentry_pay.isprepay","=",Boolean.TRUE));
            //委外预付款 id,金额
            DataSet scpoDataSet = QueryServiceHelper.queryDataSet("finapfreeze","sctm_scpo",
                    "id,billentry_pay.payamount",
                    new QFilter[]{q},null);
            //相同的 就累加起来
            for(Row row:scpoDataSet){
                Long scpoBillId = row.getLong("id");
                BigDecimal purPerAmt = coreBillPrePayAmt.get(scpoBillId);
                if(purPerAmt==null){
                    coreBillPrePayAmt.put(scpoBillId,row.getBigDecimal("billentry_pay.payamount"));
                }else {
                    coreBillPrePayAmt.put(scpoBillId,purPerAmt.add(row.getBigDecimal("billentry_pay.payamount")));
                }
            }
        }
        // Same rule for pm_om_purorderbill, which uses the same purbillentry_pay fields as the
        // purchase order.
        if(pmomBillIds!=null && pmomBillIds.size()>0){
            QFilter q = new QFilter("id","in",pmomBillIds);
            q.and("isallowoverpay","=",Boolean.FALSE);
            q.and(new QFilter("purbillentry_pay.payamount",">",BigDecimal.ZERO));
            q.and(new QFilter("purbillentry_pay.isprepay","=",Boolean.TRUE));
            //委外订单预付款 id,金额
            DataSet pmomDataSet = QueryServiceHelper.queryDataSet("finapfreeze","pm_om_purorderbill",
                    "id,purbillentry_pay.payamount",
                    new QFilter[]{q},null);
            //相同的 就累加起来
            for(Row row:pmomDataSet){
                Long pmomBillId = row.getLong("id");
                BigDecimal purPerAmt = coreBillPrePayAmt.get(pmomBillId);
                if(purPerAmt==null){
                    coreBillPrePayAmt.put(pmomBillId,row.getBigDecimal("purbillentry_pay.payamount"));
                }else {
                    coreBillPrePayAmt.put(pmomBillId,purPerAmt.add(row.getBigDecimal("purbillentry_pay.payamount")));
                }
            }
        }

        return coreBillPrePayAmt;
    }


    /**
     * 核心单据id => 核心单据id_结算组织id_供应商主档id
     * @param purOrderBillIds
     * @param conBillIds
     * @param scpoBillIds
     * @param pmomBillIds 委外订单
     * @return
     */
    public Map<Long,String> getCoreBillMatchKey(Set<Long> purOrderBillIds,Set<Long> conBillIds,
                                                Set<Long> scpoBillIds, Set<Long> pmomBillIds){
        // Builds the key "coreBillId_settleOrgId_supplierMasterId" for each core bill so the
        // unfreeze check can require that a payable entry has the same org and supplier master as
        // its core bill. Example: bill 100 with settle org 5 and invoice supplier 7 whose master
        // is 70 gives "100_5_70".
        Map<Long,String> coreBillMapKey = new HashMap<>(16);

            // Each set is read without a null check, so callers must pass non-null sets; the
            // caller in this class always creates them with new HashSet.
            if (purOrderBillIds.size() > 0) {
                DataSet hadPrePurDataSet = QueryServiceHelper.queryDataSet("finapfreeze", "pm_purorderbill",
                        "id,invoicesupplier,billentry.entrysettleorg",
                        new QFilter[]{new QFilter("id", "in", purOrderBillIds)}, null);
                for (Row row : hadPrePurDataSet) {
                    Long billId = row.getLong("id");
                    Long supplierId = row.getLong("invoicesupplier");
                    // Master id comes from the cache first, then from a cached single load of
                    // bd_supplier; if the supplier is not found the row is skipped, the bill gets
                    // no key, and later matching on it fails.
                    Long masterId = supplierMasterIds.get(supplierId);
                    if(masterId==null){
                        DynamicObject supplier = BusinessDataServiceHelper.loadSingleFromCache("bd_supplier", "id,masterid",
                                new QFilter[]{new QFilter("id", "=", supplierId)});
                        if(supplier==null)
                            continue;
                        masterId = supplier.getLong("masterid");
                        supplierMasterIds.put(supplier.getLong("id"),masterId);
                    }
                    // Only the first returned row per bill sets the key, so when entries carry
                    // different settle orgs the key uses whichever row the query returns first.
                    if (coreBillMapKey.get(billId) == null) {
                        coreBillMapKey.put(billId, billId + "_" + row.getLong("billentry.entrysettleorg") +
                                "_" + masterId);
                    }
                }
            }

            // Same key building for purchase contracts.
            if (conBillIds.size() > 0) {
                DataSet hadPrePurDataSet = QueryServiceHelper.queryDataSet("finapfreeze", "conm_purcontract",
                        "id,invoicesupplier,billentry.entrysettleorg",
                        new QFilter[]{new QFilter("id", "in", conBillIds)}, null);
                for (Row row : hadPrePurDataSet) {
                    Long billId = row.getLong("id");
                    Long supplierId = row.getLong("invoicesupplier");
                    Long masterId = supplierMasterIds.get(supplierId);
                    if(masterId==null){
                        DynamicObject supplier = BusinessDataServiceHelper.loadSingleFromCache("bd_supplier", "id,masterid",
                                new QFilter[]{new QFilter("id", "=", supplierId)});
                        if(supplier==null)
                            continue;
                        masterId = supplier.getLong("masterid");
                        supplierMasterIds.put(supplier.getLong("id"),masterId);
                    }
                    if (coreBillMapKey.get(billId) == null) {
                        coreBillMapKey.put(billId, billId + "_" + row.getLong("billentry.entrysettleorg") +
                                "_" + masterId);
                    }
                }
            }
            // Same key building for subcontract orders.
            if (scpoBillIds.size() > 0) {
                DataSet hadPrePurDataSet = QueryServiceHelper.queryDataSet("finapfreeze", "sctm_scpo",
                        "id,invoicesupplier,billentry.entrysettleorg",
                        new QFilter[]{new QFilter("id", "in", scpoBillIds)}, null);
                for (Row row : hadPrePurDataSet) {
                    Long billId = row.getLong("id");
                    Long supplierId = row.getLong("invoicesupplier");
                    Long masterId = supplierMasterIds.get(supplierId);
                    if(masterId==null){
                        DynamicObject supplier = BusinessDataServiceHelper.loadSingleFromCache("bd_supplier", "id,masterid",
                                new QFilter[]{new QFilter("id", "=", supplierId)});
                        if(supplier==null)
                            continue;
                        masterId = supplier.getLong("masterid");
                        supplierMasterIds.put(supplier.getLong("id"),masterId);
                    }
                    if (coreBillMapKey.get(billId) == null) {
                        coreBillMapKey.put(billId, billId + "_" + row.getLong("billentry.entrysettleorg") +
                                "_" + masterId);
                    }
                }
            }
            // Same key building for pm_om_purorderbill.
            if (pmomBillIds.size() > 0) {
                DataSet hadPrePurDataSet = QueryServiceHelper.queryDataSet("finapfreeze", "pm_om_purorderbill",
                        "id,invoicesupplier,billentry.entrysettleorg",
                        new QFilter[]{new QFilter("id", "in", pmomBillIds)}, null);
                for (Row row : hadPrePurDataSet) {
                    Long billId = row.getLong("id");
                    Long supplierId = row.getLong("invoicesupplier");
                    Long masterId = supplierMasterIds.get(supplierId);
                    if(masterId==null){
                        DynamicObject supplier = BusinessDataServiceHelper.loadSingleFromCache("bd_supplier", "id,masterid",
                                new QFilter[]{new QFilter("id", "=", supplierId)});
                        if(supplier==null)
                            continue;
                        masterId = supplier.getLong("masterid");
                        supplierMasterIds.put(supplier.getLong("id"),masterId);
                    }
                    if (coreBillMapKey.get(billId) == null) {
                        coreBillMapKey.put(billId, billId + "_" + row.getLong("billentry.entrysettleorg") +
                                "_" + masterId);
                    }
                }
            }
        return coreBillMapKey;
    }


    /**
     * 根据核心单据ids 查询提前付款单的金额
     * @param coreBillIds
     * @return 核心单据id =>付款金额 - 退款金额 sum(entry.e_payableamt)
     */
    public Map<Long,BigDecimal> queryPrePayBillByCoreBillId(Set<Long> coreBillIds){
        // Core bill id => net amount already paid as prepayment, summed over every payment bill
        // entry whose core bill id is in the set. Example: entries (payable 500, refund 0) and
        // (payable 200, refund 50) for core bill 9 give 9 => 650.
        Map<Long,BigDecimal> hadPayPreAmt = new HashMap<>(16);
        // Payment bills count only in the listed bill statuses and only with payment type biztype
        // "202".
        QFilter payBillFilter = new QFilter("entry.e_corebillid", "in", coreBillIds);
        payBillFilter.and("billstatus","in", new String[]{"D","F","I"});
        payBillFilter.and("paymenttype.biztype", "=", "202");
                DataSet prePayBills = QueryServiceHelper.queryDataSet("finapfreezepay", "cas_paybill",
                        "entry.e_corebillid,entry.e_payableamt,entry.e_refundamt",
                        new QFilter[]{payBillFilter}, null);
                // Each row is one payment bill entry; per row the refund is subtracted before
                // adding to the running total.
                for(Row row:prePayBills){
                    Long coreBillId = row.getLong("entry.e_corebillid");
                    //本次付款金额-退款金额
                    BigDecimal currentPayAmt = row.getBigDecimal("entry.e_payableamt").subtract(row.getBigDecimal("entry.e_refundamt"));
                    BigDecimal coreBillSumPrePayAmt = hadPayPreAmt.get(coreBillId);
                    if(coreBillSumPrePayAmt==null){
                        hadPayPreAmt.put(coreBillId,currentPayAmt);
                    }else{
                        hadPayPreAmt.put(coreBillId,coreBillSumPrePayAmt.add(currentPayAmt));
                    }
                }

        return hadPayPreAmt;

    }


    /**根据查询到的应付单查询需要冻结/解冻的分录
     *需要处理的有两种情况
     *    1.按计划行上引用的核心单据冻结/解冻对应分录
     *    2.按物料结算的组织，或计划行未引用核心单据的，冻结/解冻整张单子
     *@param finIdToNeedFreezeCoreBillIds 应付单id => 核心单据id集合
     *@param freeze 冻结：true  解冻：false
     *@return 应付单id => 计划行分录id集合，分录集合为空：整张单子冻结/解冻
     *
     * */
    public Map<Long,Set<Long>> queryFinBillNeedFreezeEntry(Map<Long,Set<Long>> finIdToNeedFreezeCoreBillIds,
                                                    boolean freeze){
        // Payable bill id => plan entry ids to handle; an empty set means the whole bill.
        Map<Long,Set<Long>> finBlllIdToPlanEntryIds = new HashMap<>(16);
        //如果查询为空，直接返回
        if(finIdToNeedFreezeCoreBillIds.size()==0)
            return finBlllIdToPlanEntryIds;
        logger.info("needfreebillid_corebillids:"+finIdToNeedFreezeCoreBillIds.toString());

        // Key set of the caller's map, used here only for reading.
        Set<Long> finApBillIds = finIdToNeedFreezeCoreBillIds.keySet();
        Map<Long,Long> finOrgMap = new HashMap<>(16);
        //本次涉及的核心单据id
        Set<Long> curCoreBillIds = new HashSet<>(16);

        // One row per plan entry of each requested payable bill with billstatus C; bills in other
        // statuses return no rows, never reach finOrgMap, and drop out of every later pass.
        DataSet finDataSet = QueryServiceHelper.queryDataSet("finfreeze", "ap_finapbill",
                "id,asstacttype,asstact.id,billno"
                        + ",org.id,planentity.id,planentity.plancorebillid,planentity.seq,planentity.planpricetax,planentity.plansettledamt",
                new QFilter[]{new QFilter("id", "in", finApBillIds),
                        new QFilter("billstatus", "=", "C")}, null);
        for(Row row:finDataSet){
            Long billId = row.getLong("id");
            BigDecimal planpricetax = row.getBigDecimal("planentity.planpricetax");
            BigDecimal plansettledamt = row.getBigDecimal("planentity.plansettledamt");
            // The org is recorded before the amount checks so a bill whose plan rows are all
            // skipped still has an org for the material-settlement pass below.
            finOrgMap.put(billId,row.getLong("org.id"));
            //如果是负数则不需要进行冻结/解冻
            if(planpricetax.compareTo(BigDecimal.ZERO)<0)
                continue;
            //冻结时，已全部结算的计划行跳过
            if(freeze && plansettledamt.compareTo(planpricetax)==0)
                continue;
            // Null only if the caller mapped a bill id to null.
            Set<Long> coreBillIds = finIdToNeedFreezeCoreBillIds.get(billId);
            if(coreBillIds==null)
                continue;

            // Core bills of every bill that has at least one plan row passing the amount checks;
            // the unfreeze check below leaves these core bills out of its in-transit test.
            curCoreBillIds.addAll(coreBillIds);

            // A value of 0 stands for a plan row without a core bill.
            Long planCoreBillId = row.getLong("planentity.plancorebillid");
            //计划行没有核心单据，标记要冻结整张单
            if(planCoreBillId.longValue()==0){
                // The empty set marks the whole bill; a later row of the same bill that matches a
                // core bill adds its entry id into this same set.
                finBlllIdToPlanEntryIds.put(billId,new HashSet<>(2));
            }
            //计划行的核心单据在本次处理范围内时，需要冻结/解冻分录
            if(coreBillIds.contains(planCoreBillId)){
                Set<Long> entryIds = finBlllIdToPlanEntryIds.get(billId);
                if(entryIds==null){
                    entryIds = new HashSet<>(16);
                    entryIds.add(row.getLong("planentity.id"));
                    finBlllIdToPlanEntryIds.put(billId,entryIds);
                }else{
                    entryIds.add(row.getLong("planentity.id"));
                }
            }
        }

        //按物料结算的组织，整张单冻结/解冻；其余组织分录为空的移除
        Set<Long> materialSettleBillIds = new HashSet<>(16);
        // For orgs that settle by material the entry set is cleared so the whole bill is handled;
        // in every other org a bill with an empty set is removed, so a bill marked only by a plan
        // row without core bill is dropped here.
        Iterator<Map.Entry<Long,Set<Long>>> iterator = finBlllIdToPlanEntryIds.entrySet().iterator();
        while (iterator.hasNext()){
            Map.Entry<Long,Set<Long>> entrySet = iterator.next();
            Long billId = entrySet.getKey();
            Long orgId = finOrgMap.get(billId);
            // The AP settle parameter is fetched once per org through ArApHelper.getApSettleParam
            // and kept in settleModelMap for later bills and later calls.
            Integer settleModle = settleModelMap.get(orgId);
            if(settleModle == null){
                settleModle = ArApHelper.getApSettleParam(orgId);
                settleModelMap.put(orgId,settleModle);
            }
            if(settleModle.intValue()==1){
                materialSettleBillIds.add(billId);
                entrySet.getValue().clear();
            }else if(entrySet.getValue().size()==0){
                iterator.remove();
            }
        }

        //按物料结算组织的应付单，整张单冻结/解冻
        for(Long id:finApBillIds){
            Long orgId = finOrgMap.get(id);
            if(orgId==null){
                continue;
            }
            Integer settleModle = settleModelMap.get(orgId);
            if(settleModle == null){
                settleModle = ArApHelper.getApSettleParam(orgId);
                settleModelMap.put(orgId,settleModle);
            }
            if(settleModle.intValue() == 1){
                materialSettleBillIds.add(id);
                finBlllIdToPlanEntryIds.put(id,new HashSet<>(2));
            }
        }

        //重要：如果是解冻，这里还要判断是否存在在途预付。若存在，则不解冻
        if(!freeze && materialSettleBillIds.size()>0){
            Set<Long> purOrderBillIds = new HashSet<>(16);
            Set<Long> conBillIds = new HashSet<>(16);
            Set<Long> scpoBillIds = new HashSet<>(16);
            Set<Long> pmomBillIds = new HashSet<>(16);
            Set<Long> otherCoreBillIds = new HashSet<>(16);
            // One row per detail entry of each such bill, with the core bill, its type, the
            // contract and the amount.
            DynamicObjectCollection finApBills = QueryServiceHelper.query("ap_finapbill",
                    "id,org.id,asstact.id,detailentry.corebillid" +
                            ",detailentry.e_conbillid,detailentry.e_pricetaxtotal,detailentry.corebilltype", new QFilter[]{new QFilter("id", "in", materialSettleBillIds)});
            for(DynamicObject bill:finApBills){
                String coreBillType = bill.getString("detailentry.corebilltype");
                Long coreBillId = bill.getLong("detailentry.corebillid");
                Long conBillId = bill.getLong("detailentry.e_conbillid");
                //应付单核心单据为空，则不处理
                if(coreBillId.longValue()==0)
                    continue;
                BigDecimal pricetaxtotal = bill.getBigDecimal("detailentry.e_pricetaxtotal");
                //负数分录不处理
                if(pricetaxtotal.compareTo(BigDecimal.ZERO)<0)
                    continue;
                // For purchase orders both the order and the contract referenced on the entry are
                // checked; for the other types only the core bill itself is sorted into its type
                // set. A core type not listed below still goes into otherCoreBillIds but gets
                // neither amount nor key, so it never blocks.
                if("pm_purorderbill".equals(coreBillType)){
                    //不在本次处理范围内的采购订单，待下面查询预付款
                    if(!curCoreBillIds.contains(coreBillId)){
                        purOrderBillIds.add(coreBillId);
                        otherCoreBillIds.add(coreBillId);
                    }
                    //应付单上的合同不为空，且不在本次处理范围内，则合同也加上
                    if(conBillId.longValue()!=0 && (!curCoreBillIds.contains(conBillId))){
                        conBillIds.add(conBillId);
                        otherCoreBillIds.add(conBillId);
                    }
                }else{
                    //如果核心单据在本次处理范围内，直接排除
                    if(curCoreBillIds.contains(coreBillId))
                        continue;
                    otherCoreBillIds.add(coreBillId);
                    if("conm_purcontract".equals(coreBillType)){
                        conBillIds.add(coreBillId);
                    }else if("sctm_scpo".equals(coreBillType)){
                        scpoBillIds.add(coreBillId);
                    }else if("pm_om_purorderbill".equals(coreBillType)){
                        pmomBillIds.add(coreBillId);
                    }
                }
            }

            //存在在途预付的应付单，不解冻
            Set<Long> hadPreInTransitBillIds = new HashSet<>(16);
            //核心单据id => 预付款金额
            Map<Long,BigDecimal> corePremAmtMap = queryHadPrePayInTranSit(purOrderBillIds,conBillIds,scpoBillIds,pmomBillIds,freeze);
            //核心单据匹配key：单据id_结算组织_供应商
            Map<Long,String> coreBillMatchKeys = getCoreBillMatchKey(purOrderBillIds,conBillIds,scpoBillIds,pmomBillIds);
            //查询核心单据已经生成提前付款单据的金额
            Map<Long,BigDecimal> prePayBillAmtMap = queryPrePayBillByCoreBillId(otherCoreBillIds);

            // Second pass over the same detail rows; a bill is blocked once any of its rows shows
            // prepayment in transit. Rows whose core bill is in this batch were never put into a
            // type set, so they have no key and fail the match below.
            for(DynamicObject bill:finApBills){
                Long id = bill.getLong("id");
                if(hadPreInTransitBillIds.contains(id))
                    continue;
                String coreBillType = bill.getString("detailentry.corebilltype");
                Long coreBillId = bill.getLong("detailentry.corebillid");
                if(coreBillId.longValue()==0)
                    continue;
                Long conBillId = bill.getLong("detailentry.e_conbillid");
                Long orgId = bill.getLong("org.id");
                Long asstactId = bill.getLong("asstact.id");
                // The payable bill's supplier is resolved to its master id the same way as in
                // getCoreBillMatchKey; an unknown supplier skips the row.
                Long masterId = supplierMasterIds.get(asstactId);
                if(masterId==null){
                    DynamicObject supplier = BusinessDataServiceHelper.loadSingleFromCache("bd_supplier", "id,masterid",
                            new QFilter[]{new QFilter("id", "=", asstactId)});
                    if(supplier==null)
                        continue;
                    masterId = supplier.getLong("masterid");
                    supplierMasterIds.put(supplier.getLong("id"),masterId);
                }
                // The payable bill's header org and supplier master must match the core bill's
                // settle org and supplier master. Example: core 100, org 5, master 70 gives
                // "100_5_70", which must equal the key from getCoreBillMatchKey.
                String matchKey = coreBillId + "_" + orgId + "_" + masterId;
                if(matchKey.equals(coreBillMatchKeys.get(coreBillId))){
                    BigDecimal coreBillPreAmt = corePremAmtMap.get(coreBillId);
                    BigDecimal conBillPreAmt = corePremAmtMap.get(conBillId);
                    // Neither the core bill nor its contract requires prepayment, so this row does
                    // not block.
                    if(coreBillPreAmt==null && conBillPreAmt==null){
                        continue;
                    }
                    // Null when no payment bill has prepaid this core bill yet.
                    BigDecimal corePreHadPayAmt = prePayBillAmtMap.get(coreBillId);

                    //已付预付款不小于预付款金额，则不算在途预付
                    if(coreBillPreAmt!=null && corePreHadPayAmt!=null && corePreHadPayAmt.compareTo(coreBillPreAmt)>=0){
                        continue;
                    }

                    // Purchase order without a contract and with prepayment still open blocks the
                    // bill.
                    if("pm_purorderbill".equals(coreBillType)){
                        //没有合同，采购订单存在在途预付，不解冻
                        if(conBillId.longValue()==0){
                            hadPreInTransitBillIds.add(id);
                            continue;
                        }
                        // With a contract the row is cleared only when the contract has a required
                        // prepayment and payment bills have covered it, e.g. required 300 and paid
                        // 300; in every other case the bill is blocked.
                        BigDecimal conSumPreAmt = prePayBillAmtMap.get(conBillId);
                        if(conBillPreAmt != null && conSumPreAmt!=null
                                && conSumPreAmt.compareTo(conBillPreAmt) >= 0){
                            continue;
                        }
                        hadPreInTransitBillIds.add(id);
                        continue;
                    }
                    //其他核心单据存在在途预付，不解冻
                    hadPreInTransitBillIds.add(id);
                }
            }

            // Blocked bills are removed from the result, so this call leaves them frozen.
            for(Long billId:hadPreInTransitBillIds){
                finBlllIdToPlanEntryIds.remove(billId);
            }
        }

        return finBlllIdToPlanEntryIds;
    }
    //可冻结/解冻的应付单以及分录
    public Map<Long,Set<Long>> filterCanFreezeData(Map<Long,Set<Long>> finBillIdToPlanEntryIds,
                                                   boolean freeze){
        // Result uses the same shape as the input: bill id => entry ids, an empty set meaning the
        // whole bill.
        Map<Long,Set<Long>> canFreezeBill = new HashMap<>(16);
        //如果查询为空，直接返回空
        if(finBillIdToPlanEntryIds.size()==0)
            return canFreezeBill;
        logger.info("freebillid_freebillentryids"+finBillIdToPlanEntryIds.toString());
        //整单处理的单据id
        Set<Long> billIds = new HashSet<>(16);
        //按分录处理的分录id
        Set<Long> billEntryIds = new HashSet<>(16);

        // String copies of the ids because ap_freezelog stores billid and billentryid as strings,
        // which are read with getString and parsed with Long.valueOf below.
        Set<String> billIdStrs = new HashSet<>(16);
        Set<String> billEntryIdStrs = new HashSet<>(16);

        // Bills with an empty set are checked at bill level, the rest at entry level.
        for(Map.Entry<Long,Set<Long>> entry:finBillIdToPlanEntryIds.entrySet()){
            Set<Long> entryIds = entry.getValue();
            if(entryIds.size()==0){
                Long billId = entry.getKey();
                billIds.add(billId);
                billIdStrs.add(String.valueOf(billId));
            }else{
                billEntryIds.addAll(entryIds);
                billEntryIdStrs.addAll(entryIds.stream().map(String::valueOf).collect(Collectors.toSet()));
            }
        }

        //获取单据、分录冻结解冻状态
        Map<Long,Boolean> billFreezeStatus = new HashMap<>(16);
        // A freezestate other than "unfreeze", including an empty one, counts as frozen; the same
        // rule holds for entries below.
        Map<Long,Boolean> entryFreezeStatus = new HashMap<>(16);

        // 整单冻结
        DynamicObjectCollection materialSettleBill = QueryServiceHelper.query("ap_finapbill",
                "id,freezestate", new QFilter[]{new QFilter("id", "in", billIds)});
        // Current bill-level freeze state for whole-bill candidates.
        for(DynamicObject bill:materialSettleBill){
            if("unfreeze".equals(bill.getString("freezestate"))){
                billFreezeStatus.put(bill.getLong("id"),Boolean.FALSE);
            }else{
                billFreezeStatus.put(bill.getLong("id"),Boolean.TRUE);
            }
        }

        //按分录冻结
        DynamicObjectCollection planSettleBill = QueryServiceHelper.query("ap_finapbill",
                "id,planentity.id,planentity.e_freezestate", new QFilter[]{
                        new QFilter("planentity.id", "in", billEntryIds)});
        // Current entry-level freeze state, keyed by plan entry id.
        for(DynamicObject bill:planSettleBill){
            if("unfreeze".equals(bill.getString("planentity.e_freezestate"))){
                entryFreezeStatus.put(bill.getLong("planentity.id"),Boolean.FALSE);
            }else{
                entryFreezeStatus.put(bill.getLong("planentity.id"),Boolean.TRUE);
            }
        }


        //获取单据、分录最后一次冻结日志
        //Tuple<业务类型，操作>
        Map<Long,Tuple<String,String>> billLastFreezeLogs = new HashMap<>(16);
        // Tuple item1 holds businessop and item2 holds optype, as built below.
        Map<Long,Tuple<String,String>> entryLastFreezeLogs = new HashMap<>(16);

        // Sorted by bill id and then newest operation first, so the first row seen per bill is its
        // latest log and later rows are ignored.
        DynamicObjectCollection materialSettleBillFreezeLogs = QueryServiceHelper
                .query("ap_freezelog", "billid,optype,businessop",
                        new QFilter[]{new QFilter("billid","in",billIdStrs)},"billid,optime desc");
        for(DynamicObject log:materialSettleBillFreezeLogs){
            Long billId = Long.valueOf(log.getString("billid"));
            //获取最大时间操作业务类型
            if(billLastFreezeLogs.get(billId)==null){
                String opType = log.getString("optype");
                String businessOp = log.getString("businessop");
                billLastFreezeLogs.put(billId,Tuple.create(businessOp,opType));
            }
        }
        // Entry logs use the same ordering per entry id, so the first row per entry is the latest.
        DynamicObjectCollection planSettleBillFreezeLogs = QueryServiceHelper
                .query("ap_freezelog", "billid,billentryid,optype,businessop",
                        new QFilter[]{new QFilter("billentryid","in",billEntryIdStrs)},"billentryid,optime desc");
        for(DynamicObject log:planSettleBillFreezeLogs){
            Long billEntryId = Long.valueOf(log.getString("billentryid"));
            if(entryLastFreezeLogs.get(billEntryId)==null){
                String opType = log.getString("optype");
                String businessOp = log.getString("businessop");
                entryLastFreezeLogs.put(billEntryId,Tuple.create(businessOp,opType));
            }
        }



        // Freezing skips bills and entries that are already frozen; a bill with entry ids is kept
        // only with its still-unfrozen entries and is left out when none remain.
        if(freeze){
            //冻结操作

            for(Map.Entry<Long,Set<Long>> entry:finBillIdToPlanEntryIds.entrySet()){
                Long billId = entry.getKey();
                Set<Long> entryIds = entry.getValue();
                Set<Long> canFreezeEntryIds = new HashSet<>(16);
                if(entryIds.size()==0){
                    Boolean freezeState = billFreezeStatus.get(billId);
                    //已经被冻结，等待解冻
                    if(freezeState){
                        continue;
                    }
                    canFreezeBill.put(billId,new HashSet<>(2));
                }else{
                    for(Long entryId:entryIds){
                        Boolean entryFreezeState = entryFreezeStatus.get(entryId);
                        //已经被冻结，等待解冻
                        if(entryFreezeState){
                            continue;
                        }
                        canFreezeEntryIds.add(entryId);
                    }
                    if(canFreezeEntryIds.size()!=0){
                        canFreezeBill.put(billId,canFreezeEntryIds);
                    }
                }
            }
        }else{
            //解冻操作

            //解冻逻辑：(1)非冻结状态直接排除(2)最后一次操作为自动全部冻结的才可以解冻,其余不处理
            for(Map.Entry<Long,Set<Long>> entrySet:finBillIdToPlanEntryIds.entrySet()){
                // Unfreezing needs the item to be frozen now and its last freeze log to be
                // businessop "allfreeze" with optype "auto".
                Long billId = entrySet.getKey();
                Set<Long> entryIds = entrySet.getValue();
                Set<Long> canFreezeEntryIds = new HashSet<>(16);
                if(entryIds.size()==0){
                    Boolean freezeState = billFreezeStatus.get(billId);
                    //原始数据已经为非冻结状态，不需要再解冻
                    if(!freezeState){
                        continue;
                    }
                    // A whole bill with no freeze log at all still qualifies, e.g. frozen with no
                    // log is unfrozen, while a last log of optype other than "auto" keeps it
                    // frozen.
                    Tuple<String,String> freezeLogTuple = billLastFreezeLogs.get(billId);
                    if(freezeLogTuple!=null &&
                            (!"allfreeze".equals(freezeLogTuple.item1) ||
                                    !"auto".equals(freezeLogTuple.item2))){
                        continue;
                    }
                    canFreezeBill.put(billId,new HashSet<>(2));
                }else{
                    for(Long entryId:entryIds){
                        Boolean entryFreezeState = entryFreezeStatus.get(entryId);
                        //原始数据已经为非冻结状态，不需要再解冻
                        if(!entryFreezeState){
                            continue;
                        }
                        // An entry qualifies only when a log exists; an entry with no freeze log
                        // stays frozen, unlike the whole-bill case.
                        Tuple<String,String> freezeLogTuple = entryLastFreezeLogs.get(entryId);
                        if(freezeLogTuple!=null &&
                                "allfreeze".equals(freezeLogTuple.item1) &&
                                "auto".equals(freezeLogTuple.item2)){
                            canFreezeEntryIds.add(entryId);
                        }
                    }

                    // A bill is listed only with the entries that passed; if none passed it is
                    // left out.
                    if(canFreezeEntryIds.size()!=0){
                        canFreezeBill.put(billId,canFreezeEntryIds);
                    }
                }
            }
        }

        return canFreezeBill;
    }

    /**
     * 构建冻结/解冻参数
     * @param canFreezeBills key为应付单id  value 为计划行分录id
     * @param freeze
     * @return
     */
    public List<FreezeParam> buildFreezeParams(Map<Long,Set<Long>> canFreezeBills,
                                               boolean freeze){
        // One FreezeParam per bill; an empty input yields an empty list.
        List<FreezeParam> params = new ArrayList<>(16);
        if(canFreezeBills.size()==0)
            return params;
        logger.info("canfreezebills"+canFreezeBills.toString());
        //需要冻结时的提示，解冻时的提示
        String freezeReason = freeze
                ?ResManager.loadKDString("采购业务存在在途预付，自动冻结。"
                ,"AbstractFinApPrePayFreezeService_0",
                "fi-arapcommon", new Object[0])
                :ResManager.loadKDString("采购业务按履约支付为“否”且已全部预付，或采购业务按履约支付为“是”，自动解冻。"
                ,"AbstractFinApPrePayFreezeService_1",
                "fi-arapcommon", new Object[0]);
        for(Map.Entry<Long,Set<Long>> entrySet:canFreezeBills.entrySet()){
            Long finApBillId = entrySet.getKey();
            Set<Long> entryIds = entrySet.getValue();
            FreezeParam param = new FreezeParam();
            param.setBillId(finApBillId);
            param.setFreezeReason(freezeReason);
            // "auto" is the optype that the unfreeze branch of filterCanFreezeData looks for in
            // the last freeze log.
            param.setOpType("auto");
            // A non-empty set makes this an entry-level operation on those plan entries; an empty
            // set leaves entryFreeze unset and the whole bill is handled.
            if(entryIds.size()!=0){
                param.setEntryFreeze(true);
                param.setEntryIds(entryIds);
            }
            params.add(param);
        }
        return params;
    }


}
