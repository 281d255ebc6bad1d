/*
 * Post-processes payment-apply bills (ap_payapply) at the end of the operation transaction. The
 * operated bills are reloaded with a fixed field list, and a missing exchange-rate table is taken
 * from the ap_init record of the bill's settlement organization. Each bill then gets a bill type,
 * closed entries when its status is D, and a pay status from its summed entry paid amounts; the
 * whole array is then saved.
 */
package kd.fi.arapcommon.eas.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 *
 * 付款申请单迁移后处理。
 */
public class PayApplyAfterProcess4EasOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(PayApplyAfterProcess4EasOp.class);

    /**
     * Two fixed bill type ids: the first is the default and the second replaces it when any entry
     * has payment-type business type 999.
     */
    private static final Long AP_PAYAPPLY_BT_S = 668013607723766784L;
    private static final Long AP_PAYAPPLY_OTH_BT_S = 668016814621498368L;

    @Override
    public void onPreparePropertys( PreparePropertysEventArgs e ) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add( "org" );
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {

        logger.info( "PayApplyAfterProcess4EasOp endOperationTransaction begin.");

        // Reloaded bills replace the event entities, so settleorg, entry fields and aprseleamount
        // are all available; these are the objects that get saved.
        DynamicObject[] dataEntities = getPayApplyBills(e);

        Set<Long> orgIds = new HashSet<>(8);
        for (DynamicObject dataEntity : dataEntities) {
            // 收集单据的结算组织
            orgIds.add(dataEntity.getLong("settleorg.id"));
        }

        // 获取结算组织的初始化配置
        Map<Long, DynamicObject> initObjMap = getInitObjMap(orgIds);

        for (DynamicObject applypay : dataEntities) {

            long orgId = applypay.getLong("settleorg.id");
            DynamicObject initObj = initObjMap.get(orgId);
            // Only a missing rate table is filled, and only when the settlement org has an init
            // record.
            if (initObj != null && applypay.getDynamicObject("exratetable") == null)
                // 单据的汇率表
                applypay.set("exratetable", initObj.getDynamicObject("exratetable"));

            // Every bill is first reset to the default type; the entry loop may switch it, and
            // once switched it stays switched even if later entries have other payment types.
            applypay.set("billtype", AP_PAYAPPLY_BT_S); //单据类型设置

            //单据状态
            String billstatus = applypay.getString("billstatus");

            BigDecimal payAmt = BigDecimal.ZERO;
            DynamicObjectCollection entrys = applypay.getDynamicObjectCollection("entry"); //获取分录数据包
            for (DynamicObject entry : entrys){

                String payType = entry.getString("e_paymenttype.biztype");  //分录付款类型为999时设为其他单据类型
                if("999".equals(payType)) {
                    applypay.set("billtype", AP_PAYAPPLY_OTH_BT_S);
                }

                //单据状态为"D"的需要把各分录的关闭状态设为已关闭
                if("D".equals(billstatus)){
                    // B is written to every entry of a status-D bill; entries of other bills keep
                    // their loaded close status.
                    entry.set("e_closestatus", "B");
                }
                // Paid amounts of all entries are summed whatever the bill status.
                payAmt = payAmt.add(entry.getBigDecimal("e_paidamt"));
            }

            //按分录已付金额合计设置未付款、部分付款、全部付款
            if(payAmt.compareTo(BigDecimal.ZERO) == 0){
                applypay.set("paystatus", "Unpaid");
            }else if (payAmt.compareTo(applypay.getBigDecimal("aprseleamount")) >= 0){
                applypay.set("paystatus", "Alreadypay");
            }else{
                applypay.set("paystatus", "Inpayment");
            }

        } //end for dataEntities

        SaveServiceHelper.save(dataEntities); // 利用SaveServiceHelper进行保存
        logger.info( "PayApplyAfterProcess4EasOp endOperationTransaction end.");
    }

    private DynamicObject[] getPayApplyBills(EndOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        List<Long> billIds = Arrays.stream(dataEntities).map(bill -> bill.getLong("id")).collect(Collectors.toList());
        // Loads by the operated ids with the joined selectors; every field read in the loop must
        // appear in getSelector.
        return BusinessDataServiceHelper.load("ap_payapply", String.join(",", getSelector()),
                new QFilter[]{new QFilter("id", "in", billIds)});
    }

    //获取组织的初始化配置
    private Map<Long, DynamicObject> getInitObjMap(Set<Long> orgIds) {
        // Always reads ap_init, keyed by the settlement org ids.
        DynamicObject[] initObjs = BusinessDataServiceHelper.load("ap_init",
                "exratetable,standardcurrency,org", new QFilter[]{new QFilter("org", "in", orgIds)});
        Map<Long, DynamicObject> initObjMap = new HashMap<>(8);
        for (DynamicObject initObj : initObjs) {
            initObjMap.put(initObj.getLong("org.id"), initObj);
        }
        return initObjMap;
    }

    private List<String> getSelector() {
        List<String> selector = new ArrayList<>(64);
        selector.add("settleorg");
        selector.add("exratetable");
        selector.add("billstatus");
        selector.add("e_closestatus");
        selector.add("paystatus");
        selector.add("aprseleamount");
        selector.add("e_paidamt");
        selector.add("billtype");
        // The payment type reference is loaded so its biztype can be read from each entry.
        selector.add("e_paymenttype");
        return selector;
    }
}
