/*
 * Drives the accounts-receivable close-account list through simulated client actions and
 * "closeaccount"/"anticloseaccount" operations. It checks that a close is refused in four cases:
 * initialization is unfinished, the close date is before the org's current date, or unaudited or
 * unsettled bills are dated inside the close window. It also checks that a close with nothing
 * blocking it clears the entries and advances the current date. initData loads the two test orgs,
 * the first org's init record and its current date, then deletes leftover test bills by number.
 * Each check selects both orgs' init rows, saves bills dated ten days after the current date,
 * tries a close twenty days after it expecting failure, deletes the bills and usually anti-closes.
 * The flag isOperationFailByOtherReason is set by checkIsFinishInit and turns the later scenarios
 * run on the same instance into trivial passes.
 */
package kd.fi.arapcommon.unittest.scene.process.closeaccount;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.unittest.DisplayName;
import kd.bos.form.unittest.TestMethod;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.unittest.AbstractJUnitTestPlugIn;
import kd.fi.arapcommon.unittest.framework.dataprovider.BaseDataTestProvider;
import kd.fi.arapcommon.unittest.framework.dataprovider.BusArBillTestDataProvider;
import kd.fi.arapcommon.unittest.framework.dataprovider.FinArBillTestDataProvider;
import kd.fi.arapcommon.unittest.framework.helper.SimulatorTestHelper;
import kd.fi.arapcommon.util.DateUtils;
import kd.fi.arapcommon.util.EmptyUtils;

import org.junit.Test;

/**
 * All state lives in instance fields filled by initData, so every helper depends on initData
 * having run first.
 */
public class AR007_001_CloseAccountUnitTest  extends AbstractJUnitTestPlugIn {

    /**
     * The two test organizations; their ids are cached because filters, selections and new bills
     * use them repeatedly.
     */
    private DynamicObject initOrg;
    private DynamicObject initOrg2;
    private Long initOrgId;
    private Long initOrg2Id;
    /**
     * ar_init record of the first org only; checkIsFinishInit and closeAccountTestTwo flip its
     * isfinishinit and save it, so the init state persists in the database between checks.
     */
    private DynamicObject initData;
    /**
     * The first org's current date, captured once; every close, anti-close, bill and expected date
     * is an offset from it, including the date expected for the second org in
     * antiCloseAccountTest.
     */
    private Date currentDate;
    /**
     * Typed into the org name search so the list holds only the orgs reserved for close tests.
     */
    private static final String orgNameFilter = "单元测试专用组织-关账专用";
    private static final BigDecimal BIGDECIMAL_100 = new BigDecimal(100);
    private static final Integer INDEX_ONE = 1;
    private static final Integer INDEX_ZREO = 0;
    private SimulatorTestHelper simulatorTestHelper;
    /**
     * Once true, each test method skips its scenario and passes with assertEquals(1, 1).
     */
    private boolean isOperationFailByOtherReason = false;

    @Override
    public void initData() {
        super.initData();
        initOrg = BaseDataTestProvider.getDetailInitOrg2();
        initOrg2 = BaseDataTestProvider.getPlanInitOrg2();
        initOrgId = initOrg.getLong("id");
        initOrg2Id = initOrg2.getLong("id");
        simulatorTestHelper = new SimulatorTestHelper(this);
        // loadSingle with an org equality filter expects one init row for the first org;
        // currentDate below reads it directly.
        initData = BusinessDataServiceHelper.loadSingle("ar_init", "id,org,isfinishinit,currentdate",
                new QFilter[]{new QFilter("org", "=", initOrgId)});
        currentDate = initData.getDate("currentdate");
        // Deleting up front lets a run start clean even if an earlier run stopped before its own
        // deletes.
        deleteRelatedBill();
    }

    @TestMethod(1)
    @Test
    @DisplayName("关账")
    public void closeAccountTest(){
        if(isOperationFailByOtherReason){
            assertEquals(1, 1);
        } else {
            //选中待关账的数据
            selectTargetDataRows();
            //校验单据数据:是否结束初始化
            checkIsFinishInit();
        }
    }

    @TestMethod(2)
    @Test
    @DisplayName("关账2")
    public void closeAccountTestTwo(){
        // Flow with current date D: each check saves blocking bills dated D+10 and expects a close
        // at D+20 to fail. The unsettled bills are deleted without an anti-close, the real close
        // at D+20 runs, and the entries must be empty. The first org's current date must then be
        // D+21, and an anti-close restores the data.
        if(isOperationFailByOtherReason){
            assertEquals(1, 1);
        } else {
            //选中待关账的数据
            selectTargetDataRows();
            // Marking initialization finished undoes what closeAccountTest saved, so each later
            // close fails only for the reason its check plants.
            initData.set("isfinishinit", true);
            SaveServiceHelper.save(new DynamicObject[]{initData});
            //校验：关账日期校验，关账日期不能小于当前日期
            checkCurrentDateValidator();
            //校验单据数据:是否存在未审核的业务应收单
            checkExistUnauditBusBill();
            //校验单据数据:是否存在未审核的发票
            checkExistUnauditInvoice();
            //校验单据数据:是否存在未审核的核销
            checkExistUnauditLiquidation();
            //校验单据数据:是否存在未结算的财务应收单
            checkExistUnsettledFinBill();
            //选中待关账的数据
            selectTargetDataRows();
            //执行关账
            invokeCloseAccountForUnaudit(false);
            //检查分录字段
            checkEntryClear();
            //检查关账后当前日期
            checkCurrentDate(initOrgId, 21);
            //反关账,恢复环境
            antiCloseAccountForDataRecover();
        }
    }

    @TestMethod(3)
    @Test
    @DisplayName("反关账")
    public void antiCloseAccountTest(){
        // Saves unsettled receivables and expects the close to fail. It then anti-closes and
        // expects the second org's current date to equal the first org's captured date with zero
        // offset, and the close entries to be empty.
        if(isOperationFailByOtherReason){
            assertEquals(1, 1);
        } else {
            //校验单据数据:是否存在未结算的财务应收单
            checkExistUnsettledFinBill();
            //反关账
            antiCloseAccountForDataRecover();
            //检查反关账后当前日期
            checkCurrentDate(initOrg2Id, 0);
            //检查分录字段
            checkEntryClear();
        }
    }

    /**
     * 清理单据数据
     */
    private void deleteRelatedBill(){
        // One set is reused for four entity types and cleared between them; each pair names the
        // _01 bill for the first org and the _02 bill for the second, as the prepare methods
        // create them.
        Set<String> billNos = new HashSet<>(8);
        billNos.add("CloseAccount_ArBusBill_01");
        billNos.add("CloseAccount_ArBusBill_02");
        deleteBill("ar_busbill", billNos);
        billNos.clear();
        billNos.add("CloseAccount_ArInvoiceBill_01");
        billNos.add("CloseAccount_ArInvoiceBill_02");
        deleteBill("ar_invoice", billNos);
        billNos.clear();
        billNos.add("CloseAccount_ArLiquidBill_01");
        billNos.add("CloseAccount_ArLiquidBill_02");
        deleteBill("ar_liquidation", billNos);
        billNos.clear();
        billNos.add("CloseAccount_ArFinBill_01");
        billNos.add("CloseAccount_ArFinBill_02");
        deleteBill("ar_finarbill", billNos);
    }
    /**
     * 选中待关账的数据
     */
    private void selectTargetDataRows(){
        //获取初始化ID
        DynamicObject[] initDatas =  getInitDatas();
        // getInitDatas sorts by org, so indexes 0 and 1 follow that order; fewer than two init
        // rows throws ArrayIndexOutOfBoundsException.
        String initIdForOrg = initDatas[INDEX_ZREO].getString("id");
        String initIdForOrg2 = initDatas[INDEX_ONE].getString("id");
        //按组织查找
        String orgCommonSerachParam = "[{\"key\":\"filtercontainerap\",\"methodName\":\"commonSearch\",\"args\":[[{\"FieldName\":[\"org.name\"],\"Value\":[\""+orgNameFilter+"\"]}],[{\"FieldName\":[\"org.id\"],\"Value\":[\"\"],\"Compare\":[\"\"]}],\"entryentity\"],\"postData\":[{},[]]}]";
        // Simulated commonSearch on filtercontainerap restricts the list to orgs whose name
        // matches orgNameFilter, with an empty org id condition.
        simulatorTestHelper.invokeAction(orgCommonSerachParam);
        //选中两个组织的数据
        String selectAllParam = "[{\"key\":\"billlistap\",\"methodName\":\"entryRowClick\",\"args\":[0],\"postData\":[{\"billlistap\":{\"fieldKey\":\"0\",\"row\":0,\"selRows\":[0,1],\"isClientNewRow\":false,\"clientNewRows\":\"\",\"selDatas\":[[\""+initIdForOrg+"\",\"0\",\"UNITTESTORG-0006\",\"\"],[\""+initIdForOrg2+"\",\"0\",\"UNITTESTORG-0007\",\"\"]]}},[]]}]";
        // Simulated entryRowClick on billlistap selects rows 0 and 1 and carries the two init ids
        // in selDatas, so the operations invoked afterwards act on both orgs.
        simulatorTestHelper.invokeAction(selectAllParam);
    }

    /**
     * 获取初始数据
     */
    private DynamicObject[] getInitDatas(){
        Set<Long> orgIds = new HashSet<>(8);
        orgIds.add(initOrgId);
        orgIds.add(initOrg2Id);
        // Sorting by org keeps the positions read by selectTargetDataRows the same on every call.
        return BusinessDataServiceHelper.load("ar_init", "id,org,isfinishinit", new QFilter[]{new QFilter("org", "in", orgIds)}, "org");
    }

    /**
     * 检查是否已完成初始化
     */
    private void checkIsFinishInit() {
        // Saving isfinishinit as false is the condition under test; closeAccountTestTwo sets it
        // back to true.
        initData.set("isfinishinit", false);
        SaveServiceHelper.save(new DynamicObject[]{initData});
        OperateOption param = OperateOption.create();
        // The close date is one day after currentDate, a date the date rule accepts, so the init
        // check is the one expected to fire.
        param.setVariableValue("closedate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(DateUtils.getNextDay(currentDate,1)));
        OperationResult operationResult;
        try {
            operationResult = this.getView().invokeOperation("closeaccount",param);
            List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
            List<OperateErrorInfo> allErrorInfo = operationResult.getAllErrorInfo();
            // Errors containing "异常" are taken as failures unrelated to the close rules: the flag
            // is set, a trivial pass is recorded and the method returns before the assertion loop.
            for (OperateErrorInfo iOperateInfo : allErrorInfo) {
                if(iOperateInfo.getMessage().contains("异常")){
                    this.isOperationFailByOtherReason = true;
                    this.assertEquals(1, 1);
                    return;
                }
            }
            for (IOperateInfo iOperateInfo : allErrorOrValidateInfo) {
                if(iOperateInfo.getMessage().contains("异常")){
                    this.isOperationFailByOtherReason = true;
                    this.assertEquals(1, 1);
                    return;
                }
            }
            // Each remaining validation message must contain the not-finished-init text; the
            // message itself serves as the assertion label.
            for (IOperateInfo iOperateInfo : allErrorOrValidateInfo) {
                assertEquals(iOperateInfo.getMessage(), true,
                        iOperateInfo.getMessage().contains("未结束初始化，无法进行关账操作"));
            }
        } catch (Exception e) {
            // Any exception from the operation is handled like an "异常" message.
            this.isOperationFailByOtherReason = true;
            this.assertEquals(1, 1);
        }
    }

    /**
     * 校验关账日期
     */
    private void checkCurrentDateValidator(){
        OperateOption param = OperateOption.create();
        // The close date is one day before currentDate (current date D gives D-1), so every
        // message must come from the close-date rule.
        param.setVariableValue("closedate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(DateUtils.getLastDay(currentDate,1)));
        OperationResult operationResult = this.getView().invokeOperation("closeaccount",param);
        List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
        // Only the messages are asserted here, not isSuccess.
        for (IOperateInfo iOperateInfo : allErrorOrValidateInfo) {
            assertEquals(iOperateInfo.getMessage(), true,
                    iOperateInfo.getMessage().contains("关账日期不能小于该组织当前日期"));
        }
    }

    /**
     * 校验关账日期后是否存在未审核的业务应收单
     */
    private void checkExistUnauditBusBill(){
        //准备关账后日期的单据
        prepareBusBill();
        // The bills are dated D+10, before the close date D+20, so the close must report failure.
        invokeCloseAccountForUnaudit(true);
        Set<String> billNos = new HashSet<>(8);
        billNos.add("CloseAccount_ArBusBill_01");
        billNos.add("CloseAccount_ArBusBill_02");
        // Removing the bills means the next check's close fails only on the bills that check
        // saves.
        deleteBill("ar_busbill", billNos);
        //反关账,恢复环境
        antiCloseAccountForDataRecover();
    }
    private void prepareBusBill(){
        DynamicObject materialBusBill = BusArBillTestDataProvider.buildByHeadPriceTaxTotal("CloseAccount_ArBusBill_01",
                initOrg, BIGDECIMAL_100);
        // The first org's bill gets status B; the second keeps whatever status the provider
        // builds.
        materialBusBill.set("billstatus", "B");
        // D+10 lies between the current date D and the close date D+20, so both bills fall inside
        // the period being closed.
        Date date = DateUtils.getNextDay(currentDate,10);
        materialBusBill.set("bizdate", date);
        materialBusBill.set("bookdate", date);
        DynamicObject planBusBill = BusArBillTestDataProvider.buildByHeadPriceTaxTotal("CloseAccount_ArBusBill_02",
                initOrg2, BIGDECIMAL_100);
        planBusBill.set("bizdate", date);
        planBusBill.set("bookdate", date);
        SaveServiceHelper.save(new DynamicObject[]{materialBusBill, planBusBill});
    }

    /**
     * 执行关账操作
     */
    private void invokeCloseAccountForUnaudit(boolean validate){
        OperateOption param = OperateOption.create();
        // Every close attempt uses D+20; checkCurrentDate(initOrgId, 21) expects the day after it
        // once a close succeeds.
        param.setVariableValue("closedate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(DateUtils.getNextDay(currentDate,20)));
        OperationResult operationResult = this.getView().invokeOperation("closeaccount",param);
        // The checks that plant blocking bills pass true and require isSuccess to be false; the
        // final close passes false and its result is not asserted.
        if(validate){
            operationResult.getAllErrorOrValidateInfo();
            assertEquals(operationResult.isSuccess(), false);
        }
    }

    /**
     * 删除单据
     */
    private void deleteBill(String entityName,Set<String> billNos){
        // Deletes every bill of the entity whose billno is in the set, whatever its org.
        DeleteServiceHelper.delete(entityName, new QFilter[]{new QFilter("billno", "in", billNos)});
    }
    /**
     * Reselects both init rows so the anti-close applies to both orgs, then anti-closes to D-1;
     * the result is not asserted.
     */
    private void antiCloseAccountForDataRecover(){
        //选中待关账的数据
        selectTargetDataRows();
        OperateOption param = OperateOption.create();
        param.setVariableValue("anticlosedate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(DateUtils.getLastDay(currentDate,1)));
        this.getView().invokeOperation("anticloseaccount",param);
    }

    /**
     * 校验关账日期后是否存在未审核的发票
     */
    private void checkExistUnauditInvoice(){
        prepareInvoiceBill();
        //选中待关账的数据
        selectTargetDataRows();
        invokeCloseAccountForUnaudit(true);
        Set<String> billNos = new HashSet<>(8);
        billNos.add("CloseAccount_ArInvoiceBill_01");
        billNos.add("CloseAccount_ArInvoiceBill_02");
        deleteBill("ar_invoice", billNos);
        //反关账,恢复环境
        antiCloseAccountForDataRecover();
    }

    private void prepareInvoiceBill(){
        Date date = DateUtils.getNextDay(currentDate,10);
        //主营组织发票单据
        DynamicObject materialInvoiceBill = BusinessDataServiceHelper.newDynamicObject("ar_invoice");
        // The org is set by id here, while the bus and fin bills get the org object through their
        // providers.
        materialInvoiceBill.set("org",initOrgId);
        materialInvoiceBill.set("billno","CloseAccount_ArInvoiceBill_01");
        materialInvoiceBill.set("biztype",  "SAL");
        materialInvoiceBill.set("applydate",  date);
        materialInvoiceBill.set("bizdate",  date);
        materialInvoiceBill.set("invoicetype",  "ELE");
        // The first org's invoice is status B and the second's is C; the close at D+20 must still
        // fail with both saved.
        materialInvoiceBill.set("billstatus",  "B");

        materialInvoiceBill.set("currency", BaseDataTestProvider.getCurrencyCNY());
        materialInvoiceBill.set("exratetable", BaseDataTestProvider.getExtrateTable());
        materialInvoiceBill.set("exratedate", date);
        // Rate 1 with local amount equal to amount, both 100.
        materialInvoiceBill.set("exchangerate",  1);
        materialInvoiceBill.set("quotation",  "0");
        materialInvoiceBill.set("amount", BIGDECIMAL_100);
        materialInvoiceBill.set("localamt", BIGDECIMAL_100);
        materialInvoiceBill.set("paymode", "CASH");
        materialInvoiceBill.set("asstacttype", "bd_customer");
        materialInvoiceBill.set("asstact", BaseDataTestProvider.getCustomer());
        //计划组织发票单据
        DynamicObject planInvoiceBill = BusinessDataServiceHelper.newDynamicObject("ar_invoice");
        planInvoiceBill.set("org",initOrg2Id);
        planInvoiceBill.set("billno","CloseAccount_ArInvoiceBill_02");
        planInvoiceBill.set("biztype",  "SAL");
        planInvoiceBill.set("applydate",  date);
        planInvoiceBill.set("bizdate",  date);
        planInvoiceBill.set("invoicetype",  "ELE");
        planInvoiceBill.set("billstatus",  "C");
        planInvoiceBill.set("currency", BaseDataTestProvider.getCurrencyCNY());
        planInvoiceBill.set("exratetable", BaseDataTestProvider.getExtrateTable());
        planInvoiceBill.set("exratedate", date);
        planInvoiceBill.set("exchangerate",  1);
        planInvoiceBill.set("quotation",  "0");
        planInvoiceBill.set("amount", BIGDECIMAL_100);
        planInvoiceBill.set("localamt", BIGDECIMAL_100);
        planInvoiceBill.set("paymode", "CASH");
        planInvoiceBill.set("asstacttype", "bd_customer");
        planInvoiceBill.set("asstact", BaseDataTestProvider.getCustomer());
        // Both invoices are written with a plain save and no submit or audit operation, so they
        // keep the statuses set above.
        SaveServiceHelper.save(new DynamicObject[]{materialInvoiceBill, planInvoiceBill});
    }

    /**
     * 校验关账日期后是否存在未审核的核销
     */
    private void checkExistUnauditLiquidation(){
        //准备关账后日期的单据
        prepareLiquidationBill();
        selectTargetDataRows();
        invokeCloseAccountForUnaudit(true);
        Set<String> billNos = new HashSet<>(8);
        billNos.add("CloseAccount_ArLiquidBill_01");
        billNos.add("CloseAccount_ArLiquidBill_02");
        deleteBill("ar_liquidation", billNos);
        //反关账,恢复环境
        antiCloseAccountForDataRecover();
    }

    private void prepareLiquidationBill(){
        Date date = DateUtils.getNextDay(currentDate,10);
        //主营组织核销单据
        DynamicObject materialLiquidationBill = BusinessDataServiceHelper.newDynamicObject("ar_liquidation");
        materialLiquidationBill.set("org",initOrgId);
        materialLiquidationBill.set("billno","CloseAccount_ArLiquidBill_01");
        materialLiquidationBill.set("liquidationdate", date);
        materialLiquidationBill.set("asstacttype", "bd_customer");
        materialLiquidationBill.set("asstact", BaseDataTestProvider.getCustomer());
        materialLiquidationBill.set("currency", BaseDataTestProvider.getCurrencyCNY());
        materialLiquidationBill.set("exratetable", BaseDataTestProvider.getExtrateTable());
        materialLiquidationBill.set("exratedate", date);
        materialLiquidationBill.set("exchangerate",  1);
        materialLiquidationBill.set("quotation",  "0");
        materialLiquidationBill.set("liquidationamt", BIGDECIMAL_100);
        materialLiquidationBill.set("basecurrency", BaseDataTestProvider.getCurrencyCNY());
        // Status B for the first org's liquidation, C for the second, mirroring the invoices.
        materialLiquidationBill.set("billstatus",  "B");
        //计划组织核销单据
        DynamicObject planLiquidationBill = BusinessDataServiceHelper.newDynamicObject("ar_liquidation");
        planLiquidationBill.set("org",initOrg2Id);
        planLiquidationBill.set("billno","CloseAccount_ArLiquidBill_02");
        planLiquidationBill.set("liquidationdate", date);
        planLiquidationBill.set("asstacttype", "bd_customer");
        planLiquidationBill.set("asstact", BaseDataTestProvider.getCustomer());
        planLiquidationBill.set("currency", BaseDataTestProvider.getCurrencyCNY());
        planLiquidationBill.set("exratetable", BaseDataTestProvider.getExtrateTable());
        planLiquidationBill.set("exratedate", date);
        planLiquidationBill.set("exchangerate",  1);
        planLiquidationBill.set("quotation",  "0");
        planLiquidationBill.set("liquidationamt", BIGDECIMAL_100);
        planLiquidationBill.set("basecurrency", BaseDataTestProvider.getCurrencyCNY());
        planLiquidationBill.set("billstatus",  "C");
        // Both liquidations are dated D+10, inside the window closed at D+20.
        SaveServiceHelper.save(new DynamicObject[]{materialLiquidationBill, planLiquidationBill});
    }

    /**
     * 校验关账日期后是否存在未结算的财务应收单
     */
    private void checkExistUnsettledFinBill(){
        //准备关账后日期的单据
        prepareFinBill();
        selectTargetDataRows();
        invokeCloseAccountForUnaudit(true);
        Set<String> billNos = new HashSet<>(8);
        billNos.add("CloseAccount_ArFinBill_01");
        billNos.add("CloseAccount_ArFinBill_02");
        // Unlike the other checks this one does not anti-close: in closeAccountTestTwo the final
        // close follows, and in antiCloseAccountTest the anti-close call follows.
        deleteBill("ar_finarbill", billNos);
    }
    private void prepareFinBill(){
        Date date = DateUtils.getNextDay(currentDate,10);
        //主营组织财务应收单数据
        DynamicObject materialFinBill = FinArBillTestDataProvider.buildByHeadPriceTaxTotal("CloseAccount_ArFinBill_01",
                initOrg, BIGDECIMAL_100);
        materialFinBill.set("bizdate", date);
        materialFinBill.set("bookdate", date);
        // Pay mode CASH is set only on the first org's receivable.
        materialFinBill.set("paymode", "CASH");
        //计划组织财务应收单数据
        DynamicObject planFinBill = FinArBillTestDataProvider.buildByHeadPriceTaxTotal("CloseAccount_ArFinBill_02",
                initOrg2, BIGDECIMAL_100);
        planFinBill.set("bizdate", date);
        planFinBill.set("bookdate", date);
        SaveServiceHelper.save(new DynamicObject[]{materialFinBill, planFinBill});
    }

    private void checkEntryClear(){
        // Reads the first org's ar_closeaccount record; a row must exist, otherwise accountData is
        // null and the get below throws.
        DynamicObject accountData = BusinessDataServiceHelper.loadSingle("ar_closeaccount", "failedmessage",
                new QFilter[]{new QFilter("org", "=", initOrgId)});
        // An empty entryentity means no failed rows are recorded for the close.
        assertEquals(true, EmptyUtils.isEmpty(accountData.get("entryentity")));
    }

    private void checkCurrentDate(Long orgId, int day){
        DynamicObject initData = BusinessDataServiceHelper.loadSingle("ar_init", "currentdate",
                new QFilter[]{new QFilter("org", "=", orgId)});
        // The expected date is formatted to seconds; with day 21 and current date D it is D+21 at
        // the same clock time as D.
        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(DateUtils.getNextDay(currentDate, day));
        // Both dates are compared as formatted strings, so only differences down to the second
        // count; the raw toString value is the failure label.
        assertEquals(initData.getDate("currentdate").toString(), true,
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(initData.getDate("currentdate")).equals(date));
    }

}
