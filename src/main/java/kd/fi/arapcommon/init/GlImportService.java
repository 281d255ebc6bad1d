/*
 * Imports general-ledger opening balances into opening bills for one organization, and deletes
 * bills that an earlier import created. The constructor resolves the init record (ar_init or
 * ap_init) and the organization's master account book, and later calls read both. execute handles
 * one entry row: it queries GL balances, keeps those matching the row's balance direction,
 * converts them into bill data through a scheme from GlImportFactory, and saves the bills through
 * the save web API. deleteInitBill reads the ar_glimportbill records that link accounts to
 * imported bills. It skips accounts with audited bills, deletes the other bills and then removes
 * the link records.
 */
package kd.fi.arapcommon.init;

import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.operate.webapi.AbstractOperateWebApi;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.enums.BillStatusEnum;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.helper.InitHelper;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.GLUtils;
import kd.fi.arapcommon.vo.BalanceQueryParam;

public class GlImportService {

    private static final Log logger = LogFactory.getLog(GlImportService.class);

    private static final String AR_GLIMPORTBILL = "ar_glimportbill";

    private final Long orgPk;

    /**
     * Init record for the organization; execute passes it to the import scheme, and its start
     * period sets the balance query period.
     */
    private final DynamicObject init;

    /**
     * Master account book of the organization; its account table id is sent with every balance
     * query.
     */
    private final DynamicObject accountBook;

    public GlImportService(boolean isAr, Long orgPk) {
        this.orgPk = orgPk;
        // isAr picks the init entity, ar_init or ap_init, that InitHelper loads for orgPk.
        InitHelper initHelper = new InitHelper(orgPk, isAr ? "ar_init" : "ap_init");
        this.init = initHelper.getInit();
        accountBook = GLUtils.getAccountBook4Master(orgPk);
    }


    /**
     * 删除指定科目下导入的期初数据
     * @return 删除失败的科目数据
     */
    public Map<Long, List<String>> deleteInitBill(Set<Long> accountPks) {
        QFilter qFilter = new QFilter("org", "=", orgPk);
        QFilter acFilter = new QFilter("account", "in", accountPks);

        // Each link record gives an account, the entity key of the bill created for it and that
        // bill's id.
        DynamicObjectCollection glimports =
            QueryServiceHelper.query(AR_GLIMPORTBILL, "account,entitykey,billid", new QFilter[] {qFilter, acFilter});

        // Blocked accounts are found from all link records before any bill is touched, so an
        // account with even one audited bill keeps all of its bills.
        Map<Long, List<String>> errAcctMap = getErrorAccountMap(glimports);

        if(!errAcctMap.isEmpty()){
            // The caller's set is changed in place, so afterwards it holds only the accounts whose
            // bills this call goes on to delete.
            accountPks.removeAll(errAcctMap.keySet());
        }

        if (!accountPks.isEmpty()) {
            // Bill ids are grouped by entity key so each bill type is handled with one doOperation
            // call; for example records (1001, ar_finarbill, 5) and (1002, ar_finarbill, 6) give
            // {ar_finarbill=[5, 6]}.
            Map<String, List<Long>> billMap = glimports.stream()
                    .filter(acct -> accountPks.contains(acct.getLong("account")))
                    .collect(Collectors.groupingBy(gl -> gl.getString("entitykey"), Collectors.mapping(acct -> acct.getLong("billid"), Collectors.toList())));
            if(!ObjectUtils.isEmpty(billMap)) {
                for (Map.Entry<String, List<Long>> entryBill : billMap.entrySet()) {
                    doOperation(entryBill.getKey(), entryBill.getValue());
                }
            }

            // Link records are removed only after every bill type has gone through doOperation.
            DeleteServiceHelper.delete(AR_GLIMPORTBILL, new QFilter[]{qFilter, acFilter});
        }

        // Keys are the blocked accounts; the map is empty when no account has an audited bill.
        return errAcctMap;
    }


    /**
     * Builds a map from each account to messages about audited bills that block deleting it.
     * Only accounts that have an audited bill get an entry.
     */
    private Map<Long, List<String>> getErrorAccountMap(DynamicObjectCollection glimports){
        Map<Long, List<String>> errAcctMap = new HashMap<>(0);

        Map<String, List<DynamicObject>> entityMap = glimports.stream().collect(Collectors.groupingBy(gl -> gl.getString("entitykey"),
                Collectors.mapping(acct -> acct,  Collectors.toList())));

        QFilter cFilter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());

        for (Map.Entry<String, List<DynamicObject>> entry : entityMap.entrySet()) {
            String entityKey = entry.getKey();
            List<DynamicObject> acctBills = entry.getValue();
            List<Long> billPks = acctBills.stream().map(bill -> bill.getLong("billid")).collect(Collectors.toList());

            QFilter pkFilter = new QFilter("id", "in", billPks);

            // One query per entity type finds which of its imported bills are audited.
            DynamicObjectCollection bills = QueryServiceHelper.query(entityKey, "id, billno", new QFilter[]{cFilter, pkFilter});
            if(!ObjectUtils.isEmpty(bills)){

                MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityKey);

                // Maps each audited bill id to its bill number, so the loop below can tell audited
                // bills from the others.
                Map<Long, String> map = bills.stream().collect(Collectors.toMap(b -> b.getLong("id"), b -> b.getString("billno")));
                for(DynamicObject acctBill : acctBills){
                    Long accountPk = acctBill.getLong("account");
                    List<String> msgList = errAcctMap.get(accountPk);

                    if(msgList == null){
                        msgList = new ArrayList<>(0);
                    }
                    // Only audited bills have a bill number here; for example, if account 1001
                    // links bills 5 and 6 and only 6 is audited, 1001 gets a single message naming
                    // bill 6.
                    String billno = map.get(acctBill.getLong("billid"));
                    if(billno != null){
                        String msg = String.format(ResManager.loadKDString("导入失败。相同科目下存在单据编号%1$s的期初%2$s，由于已审核而无法删除。",
                                "GlImportService_3", "fi-arapcommon", new Object[0]), billno, mainType.getDisplayName().getLocaleValue());
                        msgList.add(msg);
                        errAcctMap.put(accountPk, msgList);
                    }
                }
            }
        }

        return errAcctMap;
    }

    /**
     * 回退已提交状态的单据，并删除
     */
    private void doOperation(String entityKey, List<Long> billPks) {
        // 已提交的单据回退为暂存
        QFilter qFilter = new QFilter("id", "in", billPks);
        // Only bills in submitted status are loaded for the status change; bills already saved are
        // left as they are.
        QFilter statusFilter = new QFilter("billstatus", "=", BillStatusEnum.SUBMIT.getValue());
        DynamicObject[] bills = BusinessDataServiceHelper.load(entityKey, "id, billstatus", new QFilter[]{qFilter, statusFilter});
        for (DynamicObject bill : bills) {
            bill.set("billstatus", BillStatusEnum.SAVE.getValue());
        }
        // The status change is saved before the delete runs, so the delete finds these bills in
        // saved status.
        SaveServiceHelper.update(bills);
        // 删除，不受权限控制
        DynamicObject[] needDeleteBills = BusinessDataServiceHelper.load(entityKey, "id", new QFilter[]{qFilter});
        if (needDeleteBills.length > 0) {
            Object[] needDeleteBillPks = Arrays.stream(needDeleteBills).map(e -> e.getLong("id")).toArray();
            OperateOption option = OperateOption.create();
            option.setVariableValue("ishasright", "true");
            option.setVariableValue("mutex_writeback", "false");
            option.setVariableValue("isStrict", "false");
            option.setVariableValue("ignoreValidation", "true");
            OperationResult deleteResult = OperationServiceHelper.executeOperate("delete", entityKey, needDeleteBillPks, option);
            // The delete result is passed to OperationHelper.assertResult after the one delete
            // call for the whole batch.
            OperationHelper.assertResult(deleteResult);
        }
    }

    public Map<String, Object> execute(DynamicObject entry) {
        // Balances come back as one map per account, currency and assist-item combination.
        List<Map<String, Object>> balances = invokeGLBalanceService(entry);
        String accountNum = entry.getString("e_account.number");
        List<Map<String, Object>> balanceList = balancesFilter(balances, entry.getString("e_balancetype"));
        // No balance in the chosen direction counts as success with zero bills, no saved ids and
        // no message.
        if(balanceList.size() == 0) {
            return buildResultMap(0, new ArrayList<>(0), null, true);
        }

        // seq is the row number shown at the start of every message for this entry.
        int rowIndex = entry.getInt("seq");
        String entityKey = entry.getString("e_entityobject");
        // 将科目余额转换为单据数据
        ISchemeImport iScheme = GlImportFactory.getService(entityKey, orgPk, init);
        List<Map<String, Object>> billDatas = new ArrayList<>(balanceList.size());
        try {
            // If convert throws, billDatas keeps its empty initial list, so the failure result
            // reports a subtotal of 0.
            billDatas = iScheme.convert(balanceList, entry);
        }catch (Exception e){
            String message = String.format(ResManager.loadKDString("第%1$s行，科目编码“%2$s”：%3$s",
                    "GlImportService_4", "fi-arapcommon", new Object[0]), rowIndex, accountNum, e.getMessage());
            return buildResultMap(billDatas.size(), new ArrayList<>(0), message, false);
        }
        // 调用save
        Map<String, Object> result = invokeSaveApi(entityKey, billDatas);
        // success is the save API's overall flag, which can be false while some bills are saved.
        boolean isSuccess = (Boolean)result.get("success");
        List<Map<String, Object>> apiDatas = (List<Map<String, Object>>) result.get("data");
        // Ids of the rows the API saved; their count gives the success figure in the message.
        List<Long> successPks = (List) apiDatas.stream().filter(m -> (Boolean)m.get("success")).map(m -> m.get("id")).collect(Collectors.toList());
        List<Map<String, Object>> errApiDatas = apiDatas.stream().filter(m -> !(Boolean)m.get("success")).collect(Collectors.toList());
        // A set keeps identical error texts from repeating across rows.
        Set<String> errorInfoSets = new HashSet<>(8);
        for (Map<String, Object> errorInfos : errApiDatas){
            Object data = errorInfos.get("data");
            Object convertResult = errorInfos.get("convertResult");
            // A failed row reports its error in one of three ways: a list of OperateErrorInfo, a
            // convertResult map of JSON arrays of texts, or its plain message.
            if(EmptyUtils.isNotEmpty(data)) {
                if (data instanceof Collection) {
                    List<OperateErrorInfo> errlist = (List<OperateErrorInfo>) errorInfos.get("data");
                    for (OperateErrorInfo err : errlist) {
                        errorInfoSets.add(err.getMessage());
                    }
                }else{
                    errorInfoSets.add((String) errorInfos.get("message"));
                }
            }else if(EmptyUtils.isNotEmpty(convertResult) && convertResult instanceof HashMap){
                for (Object convertResultObj : ((HashMap) convertResult).values()) {
                    for(Object error : (JSONArray) convertResultObj){
                        errorInfoSets.add((String) error);
                    }
                }
            }else{
                errorInfoSets.add((String) errorInfos.get("message"));
            }
        }
        StringBuilder errMessage = new StringBuilder();
        int seq = 1;
        // Numbers are joined with no separator, for example "1.msgA2.msgB".
        for (String errorInfo : errorInfoSets){
            errMessage.append(seq++).append('.').append(errorInfo);
        }
        // Failed count is total minus saved; 5 bills with 3 saved gives 5, 3 and 2.
        String message = String.format(ResManager.loadKDString("第%1$s行，科目编码“%2$s”：%3$s数据导入共%4$s张，成功%5$s张，失败%6$s张。失败原因：%7$s",
                "GlImportService_1", "fi-arapcommon", new Object[0]),
            rowIndex, accountNum, EntityMetadataCache.getDataEntityType(entityKey).getDisplayName().getLocaleValue(), billDatas.size(), successPks.size(),
            billDatas.size() - successPks.size(), errMessage);
        return buildResultMap(billDatas.size(), successPks, message, isSuccess);
    }

    /**
     * 根据余额方向筛选科目余额
     */
    private List<Map<String, Object>> balancesFilter(List<Map<String, Object>> balances, String balanceType) {
        List<Map<String, Object>> balanceList = new ArrayList<>(0);
        for(Map<String,Object>balance : balances){
            BigDecimal beginfor = new BigDecimal(balance.get("beginfor").toString());
            // Type 1 keeps any nonzero opening balance, 2 only positive, 3 only negative; for
            // example beginfor -200 passes types 1 and 3, and any other type value yields an empty
            // list.
            if("1".equals(balanceType) && beginfor.compareTo(BigDecimal.ZERO) != 0
                    || "2".equals(balanceType) && beginfor.compareTo(BigDecimal.ZERO) > 0
                    || "3".equals(balanceType) && beginfor.compareTo(BigDecimal.ZERO) < 0){
                balanceList.add(balance);
            }
        }
        return balanceList;
    }

    /**
     * Result keys: subtotal is bills built, successPks the saved ids, message the text for the
     * row, success the overall flag.
     */
    private Map<String, Object> buildResultMap(int subtotal, List<Long> successPks, String message, boolean success){
        Map<String, Object> resultMap = new HashMap<>(4);
        resultMap.put("subtotal", subtotal);
        resultMap.put("successPks", successPks);
        resultMap.put("message", message);
        resultMap.put("success", success);
        return resultMap;
    }

    /**
     * 调用gl科目余额服务，返回指定参数下的科目后返回的列表
     * @param entry 分录
     */
    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> invokeGLBalanceService(DynamicObject entry){

        BalanceQueryParam param = new BalanceQueryParam();
        //财务组织
        param.setOrgId(orgPk);
        //主账簿
        param.setBookTypeId(GLUtils.getMainAccountBookId());
        //科目
        Long accountPk = entry.getLong("e_account.id");
        // 科目表ID
        param.setAccountTableId(accountBook.getLong("accounttable.id"));

        //期间
        param.setPeriodId(init.getLong("startperiod.id"));
        //添加查询数据
        param.addSelector("beginfor");//期初余额(原币)
        param.addSelector("beginlocal");//期初余额(本位币)
        param.addSelector("endfor");//余额(原币)
        param.addSelector("endlocal");//余额(本位币)
        param.addSelector("creditfor");//本期贷方(原币)
        param.addSelector("creditlocal");//本期贷方(本位币)
        param.addSelector("debitfor");//本期借方(原币)
        param.addSelector("debitlocal");//本期借方(本位币)
        param.addGroupBy("account");//科目
        param.addGroupBy("currency");//币别/货币（核算币）
        //核算类型。
        Map<String, Long> flexField = getFlexField(entry);
        // Each assist-item flex field becomes a grouping key, so balances are split per assist
        // value and not only per account and currency.
        flexField.forEach((key, value) -> param.addGroupBy(key));
        List<Map<String, Long>> asstTypeValues = new ArrayList<>(8);
        // All of the entry's flex fields are sent as one combination for the account; the map
        // values are null.
        asstTypeValues.add(flexField);
        param.setAccountAssgrp(accountPk, asstTypeValues);


        // The string form of the parameter is what the GL service receives.
        String paramJson = param.toString();
        if(logger.isInfoEnabled()){
            logger.info("---gl.getBalance.param---"+paramJson);
        }

        String resultJson;
        try {
            // Calls getBalance of BalanceService in the fi/gl cloud and app with the JSON
            // parameter as its only argument.
            resultJson = (String)DispatchServiceHelper.invokeBizService("fi", "gl", "BalanceService", "getBalance", new Object[]{paramJson});
        }catch (Exception e) {
            if (logger.isInfoEnabled()) {
                logger.info("GlImoprtInvokeException:"+ArApHelper.getStackTraceMessage(e));
            }
            // The exception is logged and rethrown, so a failed balance query stops execute for
            // this entry.
            throw e;
        }
        //返回的查询結果是json字符串，这里转换
        List<Map<String, Object>> balances = new ArrayList<>(8);
        // A null or blank reply is read as no balances.
        if(resultJson != null && !"".equals(resultJson.trim())) {
            //jsonStr转换对象
            balances = SerializationUtils.fromJsonString(resultJson, List.class);
        }
        if(logger.isInfoEnabled()){
            logger.info("---gl.getBalance.size---"+balances.size());
        }
        return balances;
    }

    /**
     * 获取分录中的所有核算项目
     */
    private Map<String, Long> getFlexField(DynamicObject entry){
        Map<String, Long> flexField = new HashMap<>(0);
        // The entry's main assist item is always added, keyed by its flex field name.
        flexField.put(entry.getString("e_asstactitem.flexfield") , null);
        // Checks the six numbered slots; a slot counts only when its mapping field is set, and
        // then its assist item's flex field is added.
        for (int i = 0; i < 6; i++) {
            String mappingField = entry.getString("e_mappingfield" + (i + 1));
            if (!ObjectUtils.isEmpty(mappingField)) {
                DynamicObject asstActItem = entry.getDynamicObject("e_asstactitem" + (i + 1));
                // HashMap keys remove repeats, so an assist item chosen in more than one slot is
                // grouped once.
                flexField.put(asstActItem.getString("flexfield"),null);
            }
        }
        return flexField;
    }

    /**
     * 调用各单据save的api。
     * @param entityKey 单据标识
     * @param datas json数据
     */
    private Map<String, Object> invokeSaveApi(String entityKey, List<Map<String, Object>> datas){

        // The save web API takes the bill list under the key "datas".
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("datas", datas);
        // The entity type id from the form config selects the save operation API registered for
        // that bill type.
        String entityTypeId = FormMetadataCache.getFormConfig(entityKey).getEntityTypeId();
        AbstractOperateWebApi webApi = FormMetadataCache.getFormOperationApi(entityTypeId,"save");
        webApi.initialize(entityKey, dataMap);
        // The result becomes a map whose "success" and "data" keys execute reads for each bill.
        return ApiResult.toMap(webApi.execute());
    }

}
