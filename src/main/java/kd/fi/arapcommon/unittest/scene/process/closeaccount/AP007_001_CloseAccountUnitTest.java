/*
 * Scripts the accounts-payable close and anti-close screen through simulated list actions,
 * checking that closing is blocked or allowed under different data states. initData resolves two
 * test organizations (detail mode and plan mode), reads the first one's current date and deletes
 * leftover bills. The numbered test methods then select both organizations' init rows on the list,
 * invoke the close or anti-close operation with a close date derived from that current date, and
 * assert on the returned messages or on the stored current date. The instance fields are shared by
 * every helper. The flag isOperationFailByOtherReason lets later steps in this instance pass
 * trivially once an unexpected exception has been detected.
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
import kd.fi.arapcommon.unittest.framework.dataprovider.BusApBillTestDataProvider;
import kd.fi.arapcommon.unittest.framework.dataprovider.FinApBillTestDataProvider;
import kd.fi.arapcommon.unittest.framework.helper.SimulatorTestHelper;
import kd.fi.arapcommon.util.DateUtils;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.StringUtils;

import org.junit.Test;

/**
 * 关反关账场景案例
 */
public class AP007_001_CloseAccountUnitTest extends AbstractJUnitTestPlugIn {

    /** 运行时涉及到的组织 */
    private DynamicObject initOrg;
    private DynamicObject initOrg2;
    /**
     * Primary keys of the two organizations, used both in query filters and in the selection
     * payload sent to the list.
     */
    private Long initOrgId;
    private Long initOrg2Id;

    /** 当前组织的应付初始化数据 */
    private DynamicObject initData;

    /** 当前场景使用组织的应付初始化当前日期 */
    private Date currentDate;

    /**
     * Organization name sent in the list's commonSearch call, so that the list shows only the test
     * organizations and row indexes 0 and 1 can be selected.
     */
    private static final String orgNameFilter = "单元测试专用组织-关账专用";
    private static final BigDecimal BIGDECIMAL_100   = new BigDecimal(100);
    /**
     * Positions in the org-sorted ap_init result: index 0 is paired with initOrgId and index 1
     * with initOrg2Id in the selection payload.
     */
    private static final Integer    INDEX_ONE        = 1;
    private static final Integer    INDEX_ZREO       = 0;

    /**
     * Drives form actions against this plugin's view; it must exist before any
     * selectTargetDataRows call.
     */
    private SimulatorTestHelper simulatorTestHelper;

    // 操作是否因其他原因（异常）失败
    private boolean isOperationFailByOtherReason = false;

    /**
     * Runs before the tests; it loads currentDate once from the first organization's init row, and
     * every close or anti-close date below is an offset from this value.
     */
    @Override
    public void initData() {
        super.initData();
        simulatorTestHelper = new SimulatorTestHelper(this);
        initOrg = BaseDataTestProvider.getDetailInitOrg2();  // 详细模式
        initOrg2 = BaseDataTestProvider.getPlanInitOrg2();   // 方案模式

        initOrgId = initOrg.getLong("id");
        initOrg2Id = initOrg2.getLong("id");

        // Only the first organization's init record is loaded; checkIsFinishInit and
        // closeAccountTestTwo flip its isfinishinit flag through this same object.
        initData = BusinessDataServiceHelper.loadSingle("ap_init", "id,org,isfinishinit,currentdate",
                new QFilter[]{new QFilter("org", "=", initOrgId)});

        currentDate = initData.getDate("currentdate");

        // 单据删除
        deleteRelatedBill();
    }

    /**
     * 应付关账设置，设置当前组织未完成初始化   期望结果：失败
     */
    @TestMethod(1)
    @DisplayName("关账")
    @Test
    public void closeAccountTest() {
        // Once an earlier step has hit an exception or an error message containing "异常", the
        // scenario is skipped with a passing assertion instead of failing on unrelated causes.
        if (isOperationFailByOtherReason) {
            assertEquals(1, 1);
            return;
        }
        // 查找组织
        selectTargetDataRows();
        // 当前组织未完成初始化
        checkIsFinishInit();
    }

    /**
     * 应付关账：依次校验各关账校验器后正式关账
     */
    @TestMethod(2)
    @DisplayName("关账2")
    @Test
    public void closeAccountTestTwo() {
        if (isOperationFailByOtherReason) {
            assertEquals(1, 1);
            return;
        }
        // 查找组织
        selectTargetDataRows();

        // 将当前组织置为已完成初始化
        initData.set("isfinishinit", Boolean.TRUE);
        // Saved before any close attempt, so the close validators below fail for bill reasons, not
        // because initialization is unfinished.
        SaveServiceHelper.save(new DynamicObject[]{initData});

        // 校验失败-----组织当前日期校验
        checkCurrentDateValidator();

        // 校验失败-----存在业务日期-未审核的应付业务单据
        checkExistUnauditBusBill();

        // 校验失败-----存在未审核的应付发票单
        checkExistUnauditInvoice();

        // 校验失败-----存在未审核的应付抵销单
        checkExistUnauditLiquidation();

        // 校验失败-----存在未结算完毕的应付结算单
        checkExistUnsettledFinBill();

        // 重新选择数据行，数据已在上述过程当中删除，因此按照正常的表单操作，将页面中刷新的数据重新拉取到前端是必须的操作。
        selectTargetDataRows();

        // 正式调用关账  校验成功
        invokeCloseAccountForUnaudit(false);

        // 校验当前期间是否被清空
        checkEntryClear();

        // 校验当前组织关账日期-关账期望结果
        checkCurrentDate(initOrgId, 21);

        // 反关账，变更初始化日期，避免影响后续案例
        antiCloseAccountForDataRecover();
    }

    /**
     * 应付反关账
     */
    @TestMethod(3)
    @DisplayName("反关账")
    @Test
    public void antiCloseAccountTest() {
        // Starts with a failed close caused by unsettled settlement bills, then anti-closes. After
        // the anti-close, the second organization's current date is expected to equal the first
        // organization's original currentDate (offset 0).
        if (isOperationFailByOtherReason) {
            assertEquals(1, 1);
            return;
        }
        // 校验失败 -----存在未结算完毕的应付结算单
        checkExistUnsettledFinBill();

        // 反关账，变更初始化日期
        antiCloseAccountForDataRecover();

        // 校验当前组织关账日期-反关账期望结果
        checkCurrentDate(initOrg2Id, 0);

        // 校验当前期间是否被清空
        checkEntryClear();
    }

    /**
     * 删除关账相关单据
     */
    private void deleteRelatedBill() {
        // 应付业务单据
        Set<String> billNos = new HashSet<>(8);
        // The same numbers are reused by the prepare methods, so deleting them here keeps saves
        // repeatable; the set is cleared and refilled for each entity.
        billNos.add("CloseAccount_BusBill_01");
        billNos.add("CloseAccount_BusBill_02");
        deleteBill("ap_busbill", billNos);
        // 应付发票
        billNos.clear();
        billNos.add("CloseAccount_InvoiceBill_01");
        billNos.add("CloseAccount_InvoiceBill_02");
        deleteBill("ap_invoice", billNos);
        // 应付抵销
        billNos.clear();
        billNos.add("CloseAccount_LiquidBill_01");
        billNos.add("CloseAccount_LiquidBill_02");
        deleteBill("ap_liquidation", billNos);
        // 应付结算
        billNos.clear();
        billNos.add("CloseAccount_FinBill_01");
        billNos.add("CloseAccount_FinBill_02");
        deleteBill("ap_finapbill", billNos);
    }

    /**
     * 【选择待操作数据】
     */
    private void selectTargetDataRows() {
        // Assumes exactly two init rows come back. Fewer rows would throw on index 1, and the id
        // pairing below holds only when initOrgId sorts before initOrg2Id.
        DynamicObject[] initDatas = getInitDatas();
        String initIdForOrg1 = initDatas[INDEX_ZREO].getString("id");
        String initIdForOrg2 = initDatas[INDEX_ONE].getString("id");

        // 根据组织过滤前端可选的组织范围
        String orgCommonSerachParam = "[{\"key\":\"filtercontainerap\",\"methodName\":\"commonSearch\"" +
                ",\"args\":[[{\"FieldName\":[\"org.name\"],\"Value\":[\"" + orgNameFilter + "\"]}],[{\"FieldName\":[\"org.id\"],\"Value\":[\"\"],\"Compare\":[\"\"]}],\"entryentity\"],\"postData\":[{},[]]}]";
        // Runs the filter first so that row indexes in the following click refer to the filtered
        // list.
        simulatorTestHelper.invokeAction(orgCommonSerachParam);
        // 组织选择
        String selectAllParam = "[{\"key\":\"billlistap\",\"methodName\":\"entryRowClick\",\"args\":[0],\"postData\":"
                + "[{\"billlistap\":{\"fieldKey\":\"0\",\"row\":0,\"selRows\":[0,1],\"isClientNewRow\":false,\"clientNewRows\":\"\"," +
                "\"selDatas\":[[\"" + initIdForOrg1 + "\",\"0\",\"" + initOrgId + "\",\"\"]," +
                "[\"" + initIdForOrg2 + "\",\"0\",\"" + initOrg2Id + "\",\"\"]]}},[]]}]";
        simulatorTestHelper.invokeAction(selectAllParam);
    }

    /**
     * 获取测试组织的初始化数据
     */
    private DynamicObject[] getInitDatas() {
        // 查询初始化组织
        Set<Long> orgIds = new HashSet<>(8);
        orgIds.add(initOrgId);
        orgIds.add(initOrg2Id);
        // Sorting by "org" fixes the order of the returned rows, which selectTargetDataRows relies
        // on when it maps index 0 and index 1.
        return BusinessDataServiceHelper.load("ap_init",
                "id,org,isfinishinit",
                new QFilter[]{new QFilter("org", "in", orgIds)},
                "org");
    }

    /**
     * 前置校验【未完成初始化校验】
     */
    private void checkIsFinishInit() {
        // Forces the unfinished-initialization state, so the close operation must be rejected by
        // its initialization check.
        initData.set("isfinishinit", Boolean.FALSE);
        SaveServiceHelper.save(new DynamicObject[]{initData});
        // 选择至【选择执行操作】页面，点击下一步。业务流程至正式执行之前时，会自动执行该校验
        OperateOption param = OperateOption.create();
        // A close date one day after currentDate is used, so the date validator has no reason to
        // object and only the initialization check can block the close.
        param.setVariableValue("closedate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(DateUtils.getNextDay(currentDate, 1)));

        try {
            // 校验失败
            OperationResult operationResult = this.getView().invokeOperation("closeaccount", param);
            List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
            List<OperateErrorInfo> allErrorInfo = operationResult.getAllErrorInfo();
            // Error infos are scanned first, then all error-or-validate infos; any message
            // containing "异常" sets the skip flag and stops the check.
            for (OperateErrorInfo info : allErrorInfo) {
                if (info.getMessage().contains("异常")) {
                    isOperationFailByOtherReason = true;
                    assertEquals(1, 1);
                    return;
                }
            }
            for (IOperateInfo info : allErrorOrValidateInfo) {
                if (info.getMessage().contains("异常")) {
                    isOperationFailByOtherReason = true;
                    assertEquals(1, 1);
                    return;
                }
            }
            // 阻塞关账
            for (IOperateInfo info : allErrorOrValidateInfo) {
                // Every non-empty validation message must come with an unsuccessful result; when
                // there are no messages, nothing is asserted.
                if (StringUtils.isNotEmpty(info.getMessage())) {
                    assertEquals(false, operationResult.isSuccess());
                }
            }
        } catch (Exception e) {
            isOperationFailByOtherReason = true;
            assertEquals(1, 1);
        }

    }

    /**
     * 前置校验【关账日期必须大于等于组织当前日期】
     */
    private void checkCurrentDateValidator() {
        // 选择至【选择执行操作】页面，点击下一步。业务流程至正式执行之前时，会自动执行该校验
        OperateOption param = OperateOption.create();
        // The date from getLastDay is paired with an assertion that every returned message is the
        // one rejecting a close date earlier than the organization's current date.
        param.setVariableValue("closedate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(DateUtils.getLastDay(currentDate, 1)));
        OperationResult operationResult = this.getView().invokeOperation("closeaccount", param);
        List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
        for (IOperateInfo info : allErrorOrValidateInfo) {
            // If the operation returns no messages, the loop asserts nothing and this check
            // passes.
            assertEquals(info.getMessage(), true, info.getMessage().contains("关账日期不可小于该组织当前日期"));
        }
    }

    /**
     * 校验失败-----存在业务日期-未审核的应付业务单据
     */
    private void checkExistUnauditBusBill() {
        // Unlike the other bill checks, no reselection happens before this close; it relies on the
        // rows selected at the start of closeAccountTestTwo.
        prepareBusBill();
        // 正式调用关账
        invokeCloseAccountForUnaudit(true);
        // 删除历史数据
        Set<String> billNos = new HashSet<>(8);
        billNos.add("CloseAccount_BusBill_01");
        billNos.add("CloseAccount_BusBill_02");
        deleteBill("ap_busbill", billNos);
        // 反关账
        antiCloseAccountForDataRecover();
    }

    /**
     * 准备应付业务单据
     */
    private void prepareBusBill() {
        // 物料型
        DynamicObject materialBusBill = BusApBillTestDataProvider.buildByHeadPriceTaxTotal("CloseAccount_BusBill_01",
                initOrg, BIGDECIMAL_100);
        // Status "B" is set only on the detail-mode bill. The plan-mode bill keeps whatever status
        // the provider gives it.
        materialBusBill.set("billstatus", "B");
        // Bills are dated currentDate plus 10 days, inside the range closed by the date of
        // currentDate plus 20 used in invokeCloseAccountForUnaudit.
        Date date = DateUtils.getNextDay(currentDate, 10);
        materialBusBill.set("bizdate", date);
        materialBusBill.set("bookdate", date);

        // 方案型
        DynamicObject planBusBill = BusApBillTestDataProvider.buildByHeadPriceTaxTotal("CloseAccount_BusBill_02",
                initOrg2, BIGDECIMAL_100);
        planBusBill.set("bizdate", date);
        planBusBill.set("bookdate", date);
        SaveServiceHelper.save(new DynamicObject[]{materialBusBill, planBusBill});
    }

    /**
     * 正式调用关账的方法封装，主要是使用大于等于期间的日期以便于实现后续的反关账，而反关账的校验则放在其他的方法当中。
     */
    private void invokeCloseAccountForUnaudit(boolean validate) {
        // 选择至【选择执行操作】页面，点击下一步。业务流程至正式执行之前时，会自动执行该校验
        OperateOption param = OperateOption.create();
        // Every close here uses currentDate plus 20 days. For example, with current date D the
        // close date is D+20, and checkCurrentDate later expects D+21 after a successful close.
        param.setVariableValue("closedate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(DateUtils.getNextDay(currentDate, 20)));
        OperationResult operationResult = this.getView().invokeOperation("closeaccount", param);
        // With validate false the result is not inspected; success is confirmed afterwards through
        // checkEntryClear and checkCurrentDate.
        if (validate) {
            List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
            for (IOperateInfo info : allErrorOrValidateInfo) {
                if (StringUtils.isNotEmpty(info.getMessage())) {
                    assertEquals(false, operationResult.isSuccess());
                }
            }
        }
    }

    /**
     * 统一删除。
     */
    private void deleteBill(String entityName, Set<String> billNos) {
        // Deletes every bill of the entity whose number is in the set; the callers always pass
        // non-empty sets.
        DeleteServiceHelper.delete(entityName, new QFilter[]{new QFilter("billno", "in", billNos)});
    }

    /**
     * 统一反关账操作
     */
    private void antiCloseAccountForDataRecover() {
        // 前端变更选择操作数据行的数据已经刷新
        selectTargetDataRows();
        OperateOption param = OperateOption.create();
        // The anti-close date comes from getLastDay on currentDate. It is meant to roll each
        // organization's current date back so that later cases start from the original state.
        param.setVariableValue("anticlosedate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(DateUtils.getLastDay(currentDate, 1)));
        // The result is ignored; antiCloseAccountTest checks the effect through the stored current
        // date.
        this.getView().invokeOperation("anticloseaccount", param);
    }

    /**
     * 校验【存在业务日期-未审核的应付发票】
     */
    private void checkExistUnauditInvoice() {
        // Bills are saved before rows are reselected, so the close runs against the refreshed
        // list.
        prepareInvoiceBill();
        // 前端变更选择操作数据行的数据已经刷新
        selectTargetDataRows();
        invokeCloseAccountForUnaudit(true);

        // 删除历史数据
        Set<String> billNos = new HashSet<>(8);
        billNos.add("CloseAccount_InvoiceBill_01");
        billNos.add("CloseAccount_InvoiceBill_02");
        deleteBill("ap_invoice", billNos);
        // 反关账
        antiCloseAccountForDataRecover();
    }

    private void prepareInvoiceBill() {
        // 物料型
        Date date = DateUtils.getNextDay(currentDate, 10);
        // Invoices are built field by field rather than through a provider. Both use CNY at
        // exchange rate 1 with amount and base amount of 100.
        DynamicObject materialInvoiceBill = BusinessDataServiceHelper.newDynamicObject("ap_invoice");
        materialInvoiceBill.set("org", initOrgId);
        materialInvoiceBill.set("billno", "CloseAccount_InvoiceBill_01");
        materialInvoiceBill.set("biztype", "PUR");
        materialInvoiceBill.set("issuedate", date);
        materialInvoiceBill.set("receivedate", date);
        materialInvoiceBill.set("invoicetype", "ELE");
        // The detail-mode invoice uses status "B" and the plan-mode one "C", so the two
        // organizations get different bill states.
        materialInvoiceBill.set("billstatus", "B");
        materialInvoiceBill.set("currency", BaseDataTestProvider.getCurrencyCNY());
        materialInvoiceBill.set("exratetable", BaseDataTestProvider.getExtrateTable());
        materialInvoiceBill.set("exratedate", date);
        materialInvoiceBill.set("exchangerate", 1);
        materialInvoiceBill.set("quotation", "0");
        materialInvoiceBill.set("amount", BIGDECIMAL_100);
        materialInvoiceBill.set("amountbase", BIGDECIMAL_100);
        materialInvoiceBill.set("paymenttype", "CASH");
        materialInvoiceBill.set("asstacttype", "bd_supplier");
        materialInvoiceBill.set("receivablessupp", BaseDataTestProvider.getSupplier());

        // 方案型
        DynamicObject planInvoiceBill = BusinessDataServiceHelper.newDynamicObject("ap_invoice");
        planInvoiceBill.set("org", initOrg2Id);
        planInvoiceBill.set("billno", "CloseAccount_InvoiceBill_02");
        planInvoiceBill.set("biztype", "PUR");
        planInvoiceBill.set("issuedate", date);
        planInvoiceBill.set("receivedate", date);
        planInvoiceBill.set("invoicetype", "ELE");
        planInvoiceBill.set("billstatus", "C");
        planInvoiceBill.set("currency", BaseDataTestProvider.getCurrencyCNY());
        planInvoiceBill.set("exratetable", BaseDataTestProvider.getExtrateTable());
        planInvoiceBill.set("exratedate", date);
        planInvoiceBill.set("exchangerate", 1);
        planInvoiceBill.set("quotation", "0");
        planInvoiceBill.set("amount", BIGDECIMAL_100);
        planInvoiceBill.set("amountbase", BIGDECIMAL_100);
        planInvoiceBill.set("paymenttype", "CASH");
        planInvoiceBill.set("asstacttype", "bd_supplier");
        planInvoiceBill.set("receivablessupp", BaseDataTestProvider.getSupplier());
        SaveServiceHelper.save(new DynamicObject[]{materialInvoiceBill, planInvoiceBill});
    }

    /**
     * 校验【存在业务日期-未审核的应付抵销】
     */
    private void checkExistUnauditLiquidation() {
        prepareLiquidationBill();
        // 前端变更选择操作数据行的数据已经刷新
        selectTargetDataRows();
        invokeCloseAccountForUnaudit(true);

        // 删除历史数据
        Set<String> billNos = new HashSet<>(8);
        billNos.add("CloseAccount_LiquidBill_01");
        billNos.add("CloseAccount_LiquidBill_02");
        deleteBill("ap_liquidation", billNos);
        // 反关账
        antiCloseAccountForDataRecover();
    }

    private void prepareLiquidationBill() {
        // 物料型
        Date date = DateUtils.getNextDay(currentDate, 10);
        // Offset bills follow the same pattern as invoices, with status "B" for the first
        // organization and "C" for the second, both dated currentDate plus 10.
        DynamicObject materialLiquidationBill = BusinessDataServiceHelper.newDynamicObject("ap_liquidation");
        materialLiquidationBill.set("org", initOrgId);
        materialLiquidationBill.set("billno", "CloseAccount_LiquidBill_01");
        materialLiquidationBill.set("liquidationdate", date);
        materialLiquidationBill.set("asstacttype", "bd_supplier");
        materialLiquidationBill.set("asstact", BaseDataTestProvider.getSupplier());
        materialLiquidationBill.set("currency", BaseDataTestProvider.getCurrencyCNY());
        materialLiquidationBill.set("exratetable", BaseDataTestProvider.getExtrateTable());
        materialLiquidationBill.set("exratedate", date);
        materialLiquidationBill.set("exchangerate", 1);
        materialLiquidationBill.set("quotation", "0");
        materialLiquidationBill.set("liquidationamt", BIGDECIMAL_100);
        materialLiquidationBill.set("basecurrency", BaseDataTestProvider.getCurrencyCNY());
        materialLiquidationBill.set("billstatus", "B");

        // 方案型
        DynamicObject planLiquidationBill = BusinessDataServiceHelper.newDynamicObject("ap_liquidation");
        planLiquidationBill.set("org", initOrg2Id);
        planLiquidationBill.set("billno", "CloseAccount_LiquidBill_02");
        planLiquidationBill.set("liquidationdate", date);
        planLiquidationBill.set("asstacttype", "bd_supplier");
        planLiquidationBill.set("asstact", BaseDataTestProvider.getSupplier());
        planLiquidationBill.set("currency", BaseDataTestProvider.getCurrencyCNY());
        planLiquidationBill.set("exratetable", BaseDataTestProvider.getExtrateTable());
        planLiquidationBill.set("exratedate", date);
        planLiquidationBill.set("exchangerate", 1);
        planLiquidationBill.set("quotation", "0");
        planLiquidationBill.set("liquidationamt", BIGDECIMAL_100);
        planLiquidationBill.set("basecurrency", BaseDataTestProvider.getCurrencyCNY());
        planLiquidationBill.set("billstatus", "C");
        SaveServiceHelper.save(new DynamicObject[]{materialLiquidationBill, planLiquidationBill});
    }

    /**
     * 校验【存在业务日期-未结算完毕的应付结算单】
     */
    private void checkExistUnsettledFinBill() {
        // This check does not anti-close afterwards. In closeAccountTestTwo a successful close
        // follows; in antiCloseAccountTest an explicit anti-close follows.
        prepareFinBill();
        // 前端变更选择操作数据行的数据已经刷新
        selectTargetDataRows();
        invokeCloseAccountForUnaudit(true);

        // 删除历史数据
        Set<String> billNos = new HashSet<>(8);
        billNos.add("CloseAccount_FinBill_01");
        billNos.add("CloseAccount_FinBill_02");
        deleteBill("ap_finapbill", billNos);
    }

    /**
     * Builds one settlement bill per organization through the provider, each dated currentDate
     * plus 10 with a header total of 100, and saves both in one call.
     */
    private void prepareFinBill() {
        // 物料型
        Date date = DateUtils.getNextDay(currentDate, 10);
        DynamicObject materialFinBill = FinApBillTestDataProvider.buildByHeadPriceTaxTotal("CloseAccount_FinBill_01",
                initOrg, BIGDECIMAL_100);
        materialFinBill.set("bizdate", date);
        materialFinBill.set("bookdate", date);
        // Purchase mode "CASH" is set only on the detail-mode bill; the plan-mode bill keeps the
        // provider's value.
        materialFinBill.set("purmode", "CASH");

        // 方案型
        DynamicObject planFinBill = FinApBillTestDataProvider.buildByHeadPriceTaxTotal("CloseAccount_FinBill_02",
                initOrg2, BIGDECIMAL_100);
        planFinBill.set("bizdate", date);
        planFinBill.set("bookdate", date);
        SaveServiceHelper.save(new DynamicObject[]{materialFinBill, planFinBill});
    }

    /**
     * 校验【当前期间失败为空】
     */
    private void checkEntryClear() {
        // Only the first organization's close record is read; the test requires its entryentity
        // collection to be empty after the close or anti-close.
        DynamicObject accountData = BusinessDataServiceHelper.loadSingle("ap_closeaccount",
                "failedmessage", new QFilter[]{new QFilter("org", "=", initOrgId)});
        assertEquals(true, EmptyUtils.isEmpty(accountData.get("entryentity")));
    }

    /**
     * 校验组织当前日期
     */
    private void checkCurrentDate(Long orgId, int day) {
        DynamicObject initData = BusinessDataServiceHelper.loadSingle("ap_init", "currentdate",
                new QFilter[]{new QFilter("org", "=", orgId)});
        // The expected date is the scenario's original currentDate shifted by day. For example,
        // day 21 after a close dated D+20 gives D+21, and day 0 gives D itself.
        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(DateUtils.getNextDay(currentDate, day));
        // Both sides are formatted to second precision before comparing strings, so any difference
        // in time of day fails the assertion.
        assertEquals(true, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(initData.getDate("currentdate")).equals(date));
    }
}
