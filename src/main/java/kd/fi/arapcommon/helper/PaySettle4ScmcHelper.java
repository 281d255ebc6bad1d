/*
 * Writes settlement and unsettlement results back to source business documents: purchase and sales
 * orders and contracts in scmc, ec income and payment application documents, outsourcing purchase
 * orders and public reimbursement bills. Most methods pick rows by "mainbilltype" (some also by
 * "asstacttype"), log them, and then either register the batch with a distributed transaction
 * through ECServiceHelper when its switch is on, or call the remote service through
 * DispatchServiceHelper inside a new local transaction that is marked for rollback and rethrown on
 * failure. Row maps are shared with the caller and changed in place ("uniquekey",
 * "internal_company"). invokeSm and invokeScmc first build signed-amount rows from SettleRecordVO
 * entries.
 */
package kd.fi.arapcommon.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.kdtx.ec.ECServiceHelper;
import kd.fi.arapcommon.service.helper.SettleLogHelper;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.vo.SettleRecordEntryVO;
import kd.fi.arapcommon.vo.SettleRecordVO;

/**
 * 结算结果反写供应链及其他业务单据
 */
public class PaySettle4ScmcHelper {

    private static final Log logger = LogFactory.getLog(PaySettle4ScmcHelper.class);

    /**
     * 对单据进行非供应链业务处理
     * @param rowList  进行处理的行
     * @param settle 确定反结算与结算 true/false
     */
    public static void disposeCoreBillExceptScmc(List<Map<String, Object>> rowList, boolean settle){
        // A null or empty list skips everything, including the internal-company tagging. Only ec
        // application documents and outsourcing purchase orders are handled here; the scmc order
        // and contract paths of disposeCoreBill are left out.
        if(!ObjectUtils.isEmpty(rowList)){
            // Must run before the dispose calls: it adds "internal_company" to the same row maps
            // that are later handed to the remote services.
            setDisposeParameterValue(rowList);
            // 对收入登记类型应用单进行处理
            disposeEcContractIncomeapply(rowList, settle);
            // 对付款类型应用单进行处理
            disposeEcContractPaymentapply(rowList, settle);

            // 对外协加工采购订单进行处理
            disposeOmOutsourceBill(rowList, settle);
        }
    }


    /**
     * 对源单据进行处理
     * @param rowList  进行处理的行
     * @param settle 确定反结算与结算 true/false
     */
    @Deprecated
    public static void disposeCoreBill(List<Map<String, Object>> rowList, boolean settle){
        // A null or empty list does nothing. Otherwise every row is tagged first, then offered to
        // each document-specific method in turn, and each method takes only the rows whose type it
        // matches.
        if(!ObjectUtils.isEmpty(rowList)){
            setDisposeParameterValue(rowList);
            // 对采购订单进行处理
            disposePmOrder(rowList, settle);
            // 对采购合同进行处理
            disposePmContract(rowList, settle);
            // 对销售订单进行处理
            disposeSmOrder(rowList, settle);
            // 对销售合同进行处理
            disposeSalContract(rowList, settle);
            // 对收入登记类型应用单进行处理
            disposeEcContractIncomeapply(rowList, settle);
            // 对付款类型应用单进行处理
            disposeEcContractPaymentapply(rowList, settle);

            // 对外协加工采购订单进行处理
            disposeOmOutsourceBill(rowList, settle);
        }
    }

    /**
     * 对采购订单进行处理
     * @param rowList 进行处理的行
     * @param settle 确定反结算与结算 true/false
     */
    @Deprecated
    public static void disposePmOrder(List<Map<String, Object>> rowList, boolean settle){
        // The filtered list holds the caller's own map objects, so the "uniquekey" written below
        // is visible in rowList too.
        List<Map<String, Object>> orderRowList = new ArrayList<>();
        // 取出来源于采购订单且往来类型为供应商的行
        for(Map<String, Object> row:rowList){
            // Only purchase-order rows whose counterparty is a supplier qualify. A purchase-order
            // row with a customer counterparty matches no filter in this class.
            if ("pm_purorderbill".equals(row.get("mainbilltype"))
                    && "bd_supplier".equals(row.get("asstacttype"))) {
                orderRowList.add(row);
            }
        }
        if (orderRowList.size() > 0) {
            // settle is used only for this log entry; the service gets just the rows, so any
            // direction has to be carried in the row data.
            SettleLogHelper.logInvokeScmcParam(orderRowList, settle);
            // 反写采购订单，开启分布式事务回写时注册到分布式事务中
            if(ECServiceHelper.isSettleWbOrderOpened()) {
                // 同一批次的行使用相同的唯一键
                long uniqueKey = DB.genGlobalLongId();
                for (Map<String, Object> dispose : orderRowList) {
                    dispose.put("uniquekey", uniqueKey);
                }
                logger.info("disposePmOrder-consistency-true");
                CommonParam param = new CommonParam();
                param.put("list", orderRowList);
                // The batch is registered under the ap_settle / ap_settle_wborder transaction,
                // with the scmc pm WbPaidAmountService as handler. No local transaction is opened
                // on this branch.
                ECServiceHelper.beginAndRegister("ap_settle", "ap_settle_wborder", "scmc", "pm", "WbPaidAmountService", param, "");
            }else{
                // requiresNew gives the remote write-back its own transaction, so it commits or
                // rolls back apart from the caller's transaction.
                try (TXHandle tx = TX.requiresNew("settleinvokeScmc")) {
                    try {
                        DispatchServiceHelper.invokeBizService("scmc", "pm", "PurService", "WbPaidAmount", new Object[] {
                                orderRowList
                        });
                    } catch (Exception e) {
                        // Marking rollback before rethrowing makes the try-with-resources close
                        // roll back instead of commit. The rethrow then fails the caller's
                        // operation as well.
                        tx.markRollback();
                        throw e;
                    }
                }
            }
        }
    }

    /**
     *  对来源于采购合同的单据进行处理
     * @param rowList 进行处理的行
     * @param settle 确定反结算与结算 true/false
     */
    @Deprecated
    public static void disposePmContract(List<Map<String, Object>> rowList, boolean settle){
        // Contract rows have no distributed-transaction branch; they always go through a new local
        // transaction.
        List<Map<String, Object>> contractRowList = new ArrayList<Map<String, Object>>();
        for(Map<String, Object> row:rowList){
            if ("conm_purcontract".equals(row.get("mainbilltype")) && "bd_supplier".equals(row.get("asstacttype"))){
                contractRowList.add(row);
            }
        }
        if (contractRowList.size() > 0){
            // settle only reaches the log; the service receives the filtered rows alone.
            SettleLogHelper.logInvokeScmcParam(contractRowList, settle);
            // 反写合同
            try (TXHandle tx = TX.requiresNew("settleinvokeScmc")) {
                try {
                    DispatchServiceHelper.invokeBizService("scmc", "conm", "PurConmService", "WbPaidAmount", new Object[] {
                            contractRowList
                    });
                } catch (Exception e) {
                    tx.markRollback();
                    throw e;
                }
            }
        }
    }

    /**
     * 对销售订单进行处理
     * @param rowList  进行处理的行
     * @param settle 确定反结算与结算 true/false
     */
    @Deprecated
    public static void disposeSmOrder(List<Map<String, Object>> rowList, boolean settle){
        // Same shape as disposePmOrder, but it selects sales-order rows whose counterparty is a
        // customer.
        List<Map<String, Object>> orderRowList = new ArrayList<>();
        // 取出来源于销售订单且往来类型为客户的行
        for(Map<String, Object> row:rowList){
            if ("sm_salorder".equals(row.get("mainbilltype"))
                    && "bd_customer".equals(row.get("asstacttype"))) {
                orderRowList.add(row);
            }
        }
        if (orderRowList.size() > 0) {
            SettleLogHelper.logInvokeScmcParam(orderRowList, settle);
            // 开启分布式事务回写时注册到分布式事务中
            if(ECServiceHelper.isSettleWbOrderOpened()){
                // 同一批次的行使用相同的唯一键
                long uniqueKey = DB.genGlobalLongId();
                for (Map<String, Object> dispose : orderRowList) {
                    dispose.put("uniquekey", uniqueKey);
                }
                logger.info("disposeSmOrder-consistency-true");
                CommonParam param = new CommonParam();
                param.put("list", orderRowList);
                // The distributed branch names WbRecAmountService, while the local branch calls
                // SalService.wbPaidAmount.
                ECServiceHelper.beginAndRegister("ar_settle", "ar_settle_wborder", "scmc", "sm", "WbRecAmountService", param, "");
            }else{
                // 反写销售订单
                try (TXHandle tx = TX.requiresNew("settleinvokeScmc")) {
                    try {
                        DispatchServiceHelper.invokeBizService("scmc", "sm", "SalService", "wbPaidAmount", new Object[] {
                                orderRowList
                        });
                    } catch (Exception e) {
                        tx.markRollback();
                        throw e;
                    }
                }
            }
        }
    }
    /**
     *  应收反写销售订单
     * @param params 参数列表
     */
    @Deprecated
    public static void disposeArToSalOrder(List<Map<String, Object>> params) {
        // params must not be null. An empty list does nothing, and rows are not filtered by
        // document type here.
        if (params.size() > 0) {
            // This is governed by isSettleWbOrderAndConOpened, a different switch from the one
            // disposeSmOrder checks.
            if (ECServiceHelper.isSettleWbOrderAndConOpened()) {
                long uniqueKey = DB.genGlobalLongId();
                for (Map<String, Object> dispose : params) {
                    dispose.put("uniquekey", uniqueKey);
                }
                logger.info("disposeArToSalOrder-consistency-true");
                CommonParam param = new CommonParam();
                param.put("list", params);
                // "method" carries the operation name wbSOAr, the same name the local branch calls
                // directly on SalWbService.
                param.put("method", "wbSOAr");
                // 收集可能被锁定的应收应付单id
                List<Object> arApBillIds = params.stream().filter(row -> row.get("ArApBillId")!=null).map(row -> row.get("ArApBillId")).distinct().collect(Collectors.toList());
                logger.info("disposeArToSalOrder-maybe-lock-billid: " + arApBillIds);
                ECServiceHelper.beginAndRegisterWithBusInfo("ar_settle", "ar_settle_wborder", "scmc", "sm", "SalWbService", param, "", arApBillIds);
            } else {
                try (TXHandle tx = TX.requiresNew("settleinvokeScmc")) {
                    try {
                        DispatchServiceHelper.invokeBizService("scmc", "sm", "SalWbService", "wbSOAr", new Object[]{
                                params
                        });
                    } catch (Exception e) {
                        tx.markRollback();
                        throw e;
                    }
                }
            }
        }
    }
    /**
     *  收入确认反写销售订单
     * @param params 参数列表
     */
    @Deprecated
    public static void disposeArRevcfmToSalOrder(List<Map<String, Object>> params) {
        // Same flow as disposeArToSalOrder, but the operation is wbSORevCfm on SalWbService.
        if (params.size() > 0) {
            if (ECServiceHelper.isSettleWbOrderAndConOpened()) {
                long uniqueKey = DB.genGlobalLongId();
                for (Map<String, Object> dispose : params) {
                    dispose.put("uniquekey", uniqueKey);
                }
                logger.info("disposeArRevcfmToSalOrder-consistency-true");
                CommonParam param = new CommonParam();
                param.put("list", params);
                param.put("method", "wbSORevCfm");
                // 收集可能被锁定的应收应付单id
                List<Object> arApBillIds = params.stream().filter(row -> row.get("ArApBillId")!=null).map(row -> row.get("ArApBillId")).distinct().collect(Collectors.toList());
                logger.info("disposeArRevcfmToSalOrder-maybe-lock-billid: " + arApBillIds);
                ECServiceHelper.beginAndRegisterWithBusInfo("ar_settle", "ar_settle_wborder", "scmc", "sm", "SalWbService", param, "", arApBillIds);
            } else {
                try (TXHandle tx = TX.requiresNew("settleinvokeScmc")) {
                    try {
                        DispatchServiceHelper.invokeBizService("scmc", "sm", "SalWbService", "wbSORevCfm", new Object[]{
                                params
                        });
                    } catch (Exception e) {
                        tx.markRollback();
                        throw e;
                    }
                }
            }
        }
    }
    /**
     *  应收反写销售合同
     *  @param  params  参数列表
     */
    @Deprecated
    public static void disposeSaleCont(List<Map<String, Object>> params) {
        // params must not be null. An empty list does nothing.
        if (params.size() > 0){
            if (ECServiceHelper.isSettleWbOrderAndConOpened()){
                long uniqueKey = DB.genGlobalLongId();
                for(Map<String, Object> dispose : params){
                    dispose.put("uniquekey", uniqueKey);
                }
                logger.info("disposeSaleCont-consistency-true");
                CommonParam param = new CommonParam();
                param.put("list", params);
                param.put("method", "wbSalContAr");
                // Logs the full row list, including the "uniquekey" values just added.
                logger.info("disposeSaleCont-pararms: " + params);
                // 收集可能被锁定的应收应付单id
                List<Object> arApBillIds = params.stream().filter(row -> row.get("ArApBillId")!=null).map(row -> row.get("ArApBillId")).distinct().collect(Collectors.toList());
                logger.info("disposeSaleCont-maybe-lock-billid: " + arApBillIds);
                // Contracts register under ar_settle_wbconm with the conm SalConmService, unlike
                // sales orders, which use ar_settle_wborder.
                ECServiceHelper.beginAndRegisterWithBusInfo("ar_settle", "ar_settle_wbconm", "scmc", "conm", "SalConmService", param, "",arApBillIds);
            } else{
                try (TXHandle tx = TX.requiresNew("settleinvokeScmc")) {
                    try {
                        DispatchServiceHelper.invokeBizService("scmc", "conm", "SalConmService", "wbSalContAr", new Object[] {
                                params
                        });
                    } catch (Exception e) {
                        tx.markRollback();
                        throw e;
                    }
                }
            }
        }
    }
    /**
     * 对来源于销售合同的单据进行处理
     * @param rowList 进行处理的行
     * @param settle 确定反结算与结算 true/false
     */
    @Deprecated
    public static void disposeSalContract(List<Map<String, Object>> rowList, boolean settle) {
        // Picks rows from sales contracts whose counterparty is a customer, and always uses a
        // local new transaction.
        List<Map<String, Object>> contractRowList = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> row : rowList) {
            if ("conm_salcontract".equals(row.get("mainbilltype")) && "bd_customer".equals(row.get("asstacttype"))) {
                contractRowList.add(row);
            }
        }
        if (contractRowList.size() > 0) {
            SettleLogHelper.logInvokeScmcParam(contractRowList, settle);
            // 反写合同
            try (TXHandle tx = TX.requiresNew("settleinvokeScmc")) {
                try {
                    // The operation here is WbRecAmount, distinct from wbSalContAr used by
                    // disposeSaleCont.
                    DispatchServiceHelper.invokeBizService("scmc", "conm", "SalConmService", "WbRecAmount", new Object[]{
                            contractRowList
                    });
                } catch (Exception e) {
                    tx.markRollback();
                    throw e;
                }
            }
        }
    }

    /**
     * 收入登记类型应用单处理
     * @param rowList 进行处理的行
     * @param settle 确定反结算与结算 true/false
     */
    public static void disposeEcContractIncomeapply(List<Map<String, Object>> rowList, boolean settle){
        // Rows are picked only by "mainbilltype"; the counterparty type is not checked.
        List<Map<String, Object>> orderRowList = new ArrayList<>();
        // 取出来源于收入登记类型应用单的行
        for(Map<String, Object> row:rowList){
            if ("ec_incomeapply".equals(row.get("mainbilltype"))) {
                orderRowList.add(row);
            }
        }
        if (orderRowList.size() > 0) {
            // 反写应用单
            SettleLogHelper.logInvokeScmcParam(orderRowList, settle);
            // Each ec call runs in its own requiresNew transaction. If the payment-application
            // call fails afterwards, it does not undo an income-application call that has already
            // committed.
            try (TXHandle tx = TX.requiresNew("settleinvokeEc")) {
                try {
                    // Income and payment application rows go to the same
                    // ApplyAmoutUpdateService.applyAmountUpdate, but in two separate calls.
                    DispatchServiceHelper.invokeBizService("ec", "contract", "ApplyAmoutUpdateService", "applyAmountUpdate", new Object[] {
                            orderRowList
                    });
                } catch (Exception e) {
                    tx.markRollback();
                    throw e;
                }
            }
        }
    }

    /**
     * 付款类型应用单处理
     * @param rowList 进行处理的行
     * @param settle 确定反结算与结算 true/false
     */
    public static void disposeEcContractPaymentapply(List<Map<String, Object>> rowList, boolean settle){
        // As with income applications, only "mainbilltype" decides which rows qualify.
        List<Map<String, Object>> orderRowList = new ArrayList<>();
        // 取出来源于付款类型应用单的行
        for(Map<String, Object> row:rowList){
            if ("ec_paymentapply".equals(row.get("mainbilltype"))) {
                orderRowList.add(row);
            }
        }
        if (orderRowList.size() > 0) {
            SettleLogHelper.logInvokeScmcParam(orderRowList, settle);
            // 反写应用单
            try (TXHandle tx = TX.requiresNew("settleinvokeEc")) {
                try {
                    DispatchServiceHelper.invokeBizService("ec", "contract", "ApplyAmoutUpdateService", "applyAmountUpdate", new Object[] {
                            orderRowList
                    });
                } catch (Exception e) {
                    tx.markRollback();
                    throw e;
                }
            }
        }
    }

    /**
     *  对公报销单来源的单据进行结算、反结算调用接口
     * @param objColl  单据数据包
     * @param settle 反结算与结算 true/false
     */
    public static void disposeFeeBill(Collection<DynamicObject> objColl, boolean settle){
       // A null or empty collection does nothing.
       if(!ObjectUtils.isEmpty(objColl)){
           List<Map<String, Object>> billObject = new ArrayList<>();
           // 组织参数
           for(DynamicObject obj:objColl){
               // 只处理来源于对公报销单的单据
               String sourceBillType = obj.getString("sourcebilltype");
               // Bills from any other source type are skipped, so a collection without public
               // reimbursement bills makes no call.
               if("er_publicreimbursebill".equals(sourceBillType)){
                   DynamicObjectCollection entryColl = obj.getDynamicObjectCollection("detailentry");
                   // Each detail entry yields one map with its source bill and entry ids plus the
                   // header's current settlestatus. For example, a bill with three entries gives
                   // three maps with the same settleStatus.
                   for(DynamicObject entry:entryColl){
                       Map<String, Object> detail = new HashMap<>();
                       detail.put("billId",entry.getLong("e_sourcebillid"));
                       detail.put("billEntryId",entry.getLong("e_sourcebillentryid"));
                       detail.put("settleStatus",obj.getString("settlestatus"));
                       billObject.add(detail);
                   }
               }
           }
           if(billObject.size() > 0){
               Map<String, Object> result = new HashMap<>();
               // The direction is sent as a name: "settle" when settle is true, "unsettle"
               // otherwise.
               result.put("operateName",settle ? "settle" : "unsettle");
               result.put("billObject",billObject);
               result.put("sourceEntityName","er_publicreimbursebill");
               result.put("targetEntityName","ap_finapbill");
               // result always holds four keys at this point, so the logged size is 4, followed
               // directly by the map contents.
               logger.info("------begin invoke er service-----"+result.size() + result);
               CommonParam param = new CommonParam();
               param.put("result", result);
               // This path has no local fallback: the request is always registered with the
               // distributed transaction, with fi ap ApSettleWBFeeEC as handler.
               ECServiceHelper.beginAndRegister("ap_settle", "ap_settle_wbfee", "fi", "ap", "ApSettleWBFeeEC", param, "");
           }
       }
    }

    /**
     *  对外协加工采购订单进行处理
     * @param rowList  进行处理的行
     * @param settle 确定反结算与结算 true/false
     */
    public static void disposeOmOutsourceBill(List<Map<String, Object>> rowList, boolean settle){
        List<Map<String, Object>> orderRowList = new ArrayList<>();
        // 取出来源于外协加工采购订单的行
        for(Map<String, Object> row:rowList){
            // Rows are picked by "mainbilltype" only; the counterparty type is not checked.
            if ("pm_om_purorderbill".equals(row.get("mainbilltype"))) {
                orderRowList.add(row);
            }
        }
        if (orderRowList.size() > 0) {
            SettleLogHelper.logInvokeScmcParam(orderRowList, settle);
            // 反写外协加工单
            try (TXHandle tx = TX.requiresNew("settleinvokeOm")) {
                try {
                    DispatchServiceHelper.invokeBizService("scmc", "pm", "PurMoService", "WbPaidAmount", new Object[] {
                            orderRowList
                    });
                } catch (Exception e) {
                    tx.markRollback();
                    throw e;
                }
            }
        }
    }

    /**
     *  调用销售订单回写接口
     *  @param  resultList 参数列表
     *  @param  settle     结算  true/false
     */
    @Deprecated
    public static void invokeSm(List<SettleRecordVO> resultList, boolean settle) {
        // resultList must not be null. Each settle record contributes one row per entry.
        List<Map<String, Object>> rowList = new ArrayList<Map<String, Object>>();
        for (SettleRecordVO vo : resultList) {
            // Records without a positive core bill id are skipped entirely.
            if (vo.getCorebillId() > 0) {
                // 按结算记录的每个分录组装参数
                List<SettleRecordEntryVO> entrys = vo.getEntrys();
                for (SettleRecordEntryVO entryVo : entrys) {
                    Map<String, Object> row = new HashMap<String, Object>();
                    // The bill and entry ids come from the record, not the entry, so all rows
                    // built from one record's entries share the same ids.
                    row.put("mainbillid", vo.getCorebillId());
                    row.put("mainbillentryid", vo.getCorebillEntryId());
                    row.put("apbillid", vo.getMainBillId());
                    row.put("apbillentryid", vo.getMainBillEntryId());
                    row.put("currencyid", entryVo.getCurrencyId());
                    BigDecimal settleAmt = entryVo.getSettleAmt();
                    // The amount is negated for ARPAYSETTLE relations, and then again when
                    // unsettling. For example, with an entry amount of 100: ARPAYSETTLE with
                    // settle=true gives -100 and with settle=false gives 100; any other relation
                    // gives 100 on settle and -100 on unsettle.
                    if (SettleRelationEnum.ARPAYSETTLE.getValue().equals(vo.getSettleRela())) {
                        settleAmt = settleAmt.negate();
                    }
                    row.put("paidamount", settle ? settleAmt : settleAmt.negate()); //取反
                    rowList.add(row);
                }
            }
        }
        if (rowList.size() > 0){
            // If no records qualify, nothing is logged or called.
            SettleLogHelper.logInvokeScmcParam(rowList, settle);
            // 反写销售订单
            try (TXHandle tx = TX.requiresNew("settleinvokeSm")) {
                try {
                    DispatchServiceHelper.invokeBizService("scmc", "sm", "SalService", "wbPaidAmount", new Object[] {
                            rowList
                    });
                } catch (Exception e) {
                    tx.markRollback();
                    throw e;
                }
            }
        }
    }

    /**
     *  调用供应链接口公共方法
     *  @param  resultList 参数列表
     *  @param  settle 结算、反结算  true/false
     */
    @Deprecated
    public static void invokeScmc(List<SettleRecordVO> resultList, boolean settle)  {
        List<Map<String, Object>> rowList = new ArrayList<Map<String, Object>>();
        for(SettleRecordVO vo : resultList){
            // Only records with a positive core bill id are turned into rows.
            if(vo.getCorebillId() > 0){
                // 结算单反写采购订单时 一对分录 是在每个分录上面维护
                List<SettleRecordEntryVO> entrys = vo.getEntrys();
                for(SettleRecordEntryVO entryVo : entrys){
                    Map<String, Object> row = new HashMap<String, Object>();
                    row.put("mainbillid",vo.getCorebillId());
                    row.put("mainbillentryid",vo.getCorebillEntryId());
                    row.put("apbillid",vo.getMainBillId());
                    row.put("apbillentryid",vo.getMainBillEntryId());
                    row.put("currencyid",entryVo.getCurrencyId());
                    BigDecimal settleAmt = entryVo.getSettleAmt();
                    // The sign rule mirrors invokeSm, but it is keyed on APRECSETTLE. An
                    // APRECSETTLE entry of 50 yields -50 on settle and 50 on unsettle; other
                    // relations yield 50 and -50.
                    if (SettleRelationEnum.APRECSETTLE.getValue().equals(vo.getSettleRela())) {
                        settleAmt = settleAmt.negate();
                    }
                    row.put("paidamount",settle ? settleAmt : settleAmt.negate()); //取反
                    rowList.add(row);
                }
            }
        }
        if (rowList.size() > 0)  {
            // Rows go to the pm PurService.WbPaidAmount operation in a new local transaction, the
            // same target as the non-distributed branch of disposePmOrder.
            SettleLogHelper.logInvokeScmcParam(rowList, settle);
            // 反写采购订单
            try (TXHandle tx = TX.requiresNew("settleinvokeScmc")) {
                try{
                    DispatchServiceHelper.invokeBizService("scmc", "pm", "PurService", "WbPaidAmount", new Object[] {
                            rowList
                    });
                } catch (Exception e) {
                    tx.markRollback();
                    throw e;
                }
            }
        }
    }

    /**
     * 设置供应链单据内部公司标识
     * @param rowList 供应商单据
     */
    private static void setDisposeParameterValue(List<Map<String, Object>> rowList) {
        // 根据供应商、客户分组
        Map<Object, List<Map<String, Object>>> rowMap = rowList.stream().collect(Collectors.groupingBy(row -> row.get("asstacttype")));
        // 伙伴 是否 内部公司
        Map<Long, Boolean> internalMap = new HashMap<>(8);
        // Rows are grouped by counterparty type. A null "asstacttype" becomes its own group, keyed
        // "null" after String.valueOf.
        for (Map.Entry<Object, List<Map<String, Object>>> entry : rowMap.entrySet()) {
            String asstactType = String.valueOf(entry.getKey());
            List<Map<String, Object>> rows = entry.getValue();
            // Every row needs an "asstactid" that parses as a long; otherwise Long.parseLong
            // throws and no row is tagged.
            Set<Long> asstactIds = rows.stream().map(row -> Long.parseLong(String.valueOf(row.get("asstactid")))).collect(Collectors.toSet());
            // 供应商、客户
            DynamicObjectCollection asstacts = new DynamicObjectCollection();
            // Only supplier and customer groups are queried. Other groups keep an empty
            // collection, so their rows end with false below.
            if("bd_supplier".equals(asstactType) || "bd_customer".equals(asstactType)){
                asstacts = QueryServiceHelper.query(asstactType, "id,internal_company", new QFilter[]{new QFilter("id","in",asstactIds)});
            }
            if(!ObjectUtils.isEmpty(asstacts)){
                // Maps each queried id to its internal_company value. Ids with no matching record
                // simply have no key.
                Map<Long, Long> asstactMap = asstacts.stream().collect(Collectors.toMap(
                        asstact -> asstact.getLong("id"),
                        asstact -> asstact.getLong("internal_company")
                ));
                for (Map<String, Object> row : rows) {
                    long asstactId = Long.parseLong(String.valueOf(row.get("asstactid")));
                    // The decision is kept per id across all groups. An id already decided while
                    // handling another type keeps that first answer.
                    Boolean internal = internalMap.get(asstactId);
                    if(ObjectUtils.isEmpty(internal)){
                        // A null or zero internal_company means not internal. For example,
                        // internal_company 0 gives false, and 55 gives true.
                        if (asstactMap.get(asstactId) != null && asstactMap.get(asstactId) != 0) {
                            internalMap.put(asstactId,true);
                        }else{
                            internalMap.put(asstactId, false);
                        }
                    }
                }
            }
        }
        // 为每行写入 internal_company 标识
        for (Map<String, Object> row : rowList) {
            // Every row in the list gets the flag, including rows of unqueried types, which
            // default to false.
            long asstactId = Long.parseLong(String.valueOf(row.get("asstactid")));
            row.put("internal_company", internalMap.getOrDefault(asstactId,false));
        }
    }

    /**
     *  反写采购订单
     * @param rowList 写入参数
     * @param settle 确认写入的方向
     */
    @Deprecated
    public static void writeBackPmOrder(List<Map<String, Object>> rowList, boolean settle) {
        // A null or empty list returns at once, before any logging.
        if (EmptyUtils.isEmpty(rowList)){
            return;
        }
        logger.info("writeBackPmOrder - param is : " + rowList);
        // Order write-back is governed by the order-and-contract switch.
        if (ECServiceHelper.isSettleWbOrderAndConOpened()) {
            long uniqueKey = DB.genGlobalLongId();
            for (Map<String, Object> param : rowList) {
                param.put("uniquekey", uniqueKey);
            }
            logger.info("writeBackPmOrder-consistency-true");
            CommonParam param = new CommonParam();
            param.put("list", rowList);
            // 收集可能被锁定的应收应付单id
            List<Object> arApBillIds = rowList.stream().filter(row -> row.get("ArApBillId")!=null).map(row -> row.get("ArApBillId")).distinct().collect(Collectors.toList());
            logger.info("writeBackPmOrder-maybe-lock-billid: " + arApBillIds);
            // Unlike the contract path, no "method" key is set; the handler is
            // WbApQtyAndAmountService.
            ECServiceHelper.beginAndRegisterWithBusInfo("ap_settle", "ap_settle_wborder", "scmc", "pm", "WbApQtyAndAmountService", param, "",arApBillIds);
        }
        else{
            // In the local branch, a reply that does not report success is turned into an
            // exception below.
            try (TXHandle tx = TX.requiresNew("writeBackPmOrder")) {
                try {
                    // 反写采购订单
                    Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBizService("scmc", "pm", "PurFiService", "WbApQtyAndAmount", new Object[] {
                            rowList
                    });
                    // 回写失败时抛出异常回滚事务
                    if (result != null && !Boolean.TRUE.equals(result.get("success"))){
                        // A null reply counts as success. A reply such as
                        // {"success":false,"message":"x"} throws "x", which the catch below marks
                        // for rollback and rethrows.
                        throw new KDBizException(String.valueOf(result.get("message")));
                    }
                } catch (Exception e) {
                    tx.markRollback();
                    throw e;
                }
            }
        }
    }

    /**
     * 反写采购合同
     * @param rowList 参数列表
     * @param settle  结算、反结算
     */
    @Deprecated
    public static void writeBackContract(List<Map<String, Object>> rowList, boolean settle){
        // A null or empty list returns at once.
        if (EmptyUtils.isEmpty(rowList)){
            return;
        }
        logger.info("writeBackContract - param is : " + rowList);
        if (ECServiceHelper.isSettleWbOrderAndConOpened()){
            long uniqueKey = DB.genGlobalLongId();
            for(Map<String, Object> param: rowList){
                param.put("uniquekey", uniqueKey);
            }
            logger.info("writeBackContract-consistency-true");
            CommonParam param = new CommonParam();
            param.put("list", rowList);
            // "method" names wbPurContAp, the same operation the local branch calls on
            // PurConmService.
            param.put("method", "wbPurContAp");
            // Only distinct non-null "ArApBillId" values are passed with the registration.
            List<Object> arApBillIds = rowList.stream().filter(row -> row.get("ArApBillId")!=null).map(row -> row.get("ArApBillId")).distinct().collect(Collectors.toList());
            logger.info("writeBackContract-maybe-lock-billid: " + arApBillIds);
            ECServiceHelper.beginAndRegisterWithBusInfo("ap_settle", "ap_settle_wbconm", "scmc", "conm", "PurConmService", param, "",arApBillIds);
        } else{
            logger.info("writeBackContract use ordinary interface ");
            // The local branch runs in its own transaction, named writeBackContract.
            try (TXHandle tx = TX.requiresNew("writeBackContract")) {
                try {
                    DispatchServiceHelper.invokeBizService("scmc", "conm", "PurConmService", "wbPurContAp", new Object[]{
                            rowList
                    });
                } catch (Exception e) {
                    tx.markRollback();
                    throw e;
                }
            }
        }
    }

    /**
     * 反写供应链单据
     * @param entities 单据实体
     * @param isSettle 结算、反结算
     */
    @Deprecated
    public static void writeBackScmcBill(DynamicObject[] entities, boolean isSettle) {
        // All work is delegated to ArApProcessParamsHelper with the same arguments.
        ArApProcessParamsHelper.writeBackScmcBill(entities, isSettle);
    }
}
