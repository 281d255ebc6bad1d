/*
 * Creates payable (ap_busbill) and receivable (ar_busbill) business bills for unit tests and
 * brings them to the status a test needs. Bills come from three routes. Value objects can go to
 * the test data providers and then be saved, submitted and audited by id. A simulated list view
 * can open a new-bill form that is filled field by field and submitted and audited through the
 * form. A BOTP push from source bills can be optionally trimmed and halved before saving.
 * Operation results are checked with OperationHelper.assertResult, so a failed submit or audit
 * stops the test at that point. setDetailEntryQtyAndPrice recalculates the row and header amounts
 * of an in-memory bill from expected quantities and prices.
 */
package kd.fi.arapcommon.unittest.framework.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.list.IListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.unittest.framework.KDAssert;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.unittest.framework.dataprovider.BaseDataTestProvider;
import kd.fi.arapcommon.unittest.framework.dataprovider.BusApBillTestDataProvider;
import kd.fi.arapcommon.unittest.framework.dataprovider.BusArBillTestDataProvider;
import kd.fi.arapcommon.unittest.framework.entity.BusApBillDataDetailVO;
import kd.fi.arapcommon.unittest.framework.entity.BusApBillDataVO;
import kd.fi.arapcommon.unittest.framework.entity.BusArBillDataDetailVO;
import kd.fi.arapcommon.unittest.framework.entity.BusArBillDataVO;

public class BusBillTestHelper
{
    /**
     * Name of the detail entry collection on both bill types; some methods use the same "entry"
     * literal directly instead.
     */
    private static final String ENTRY = "entry";

    /**
     * Builds the payable bill in memory from header and row value objects, saves it, then submits
     * and audits it by id and returns a freshly loaded copy. Rows pair qtys and prices by index,
     * so prices needs at least qtys.length elements; extra prices are ignored and a shorter array
     * throws ArrayIndexOutOfBoundsException.
     */
    public static DynamicObject getAuditBusApBill(String billNo, boolean isAmtBenchMark, boolean isUSD,
        BigDecimal[] qtys, BigDecimal[] prices)
    {
        BusApBillDataVO billInfo = new BusApBillDataVO();
        billInfo.setBillStatus("A");
        billInfo.setBillNo(billNo);
        // USD bills get a fixed rate of 6.5; otherwise the rate is 1 and no currency is set here,
        // leaving it to buildByPriceAndQuantity.
        if (isUSD)
        {
            billInfo.setCurrency(BaseDataTestProvider.getCurrencyUSD().getLong("id"));
            billInfo.setExchangerate(BigDecimal.valueOf(6.5));
        }
        else
        {
            billInfo.setExchangerate(BigDecimal.ONE);
        }
        // Without the flag no pay property is set on the value object.
        if (isAmtBenchMark)
        {
            billInfo.setPayProperty(BaseDataTestProvider.getPayPropertyByAmtBenchmark());
        }
        List<BusApBillDataDetailVO> entryInfoList = new ArrayList<>(qtys.length);
        for (int i = 0; i < qtys.length; i++)
        {
            BusApBillDataDetailVO entryInfo = new BusApBillDataDetailVO();
            entryInfo.setQuantity(qtys[i]);
            entryInfo.setPrice(prices[i]);
            entryInfoList.add(entryInfo);
        }

        DynamicObject busApBill = BusApBillTestDataProvider.buildByPriceAndQuantity(billInfo, entryInfoList);
        // The id is read before saving, so buildByPriceAndQuantity must already have assigned it;
        // the same id then drives submit, audit and the reload.
        long busApBillId = busApBill.getLong("id");
        SaveServiceHelper.save(new DynamicObject[] {busApBill});
        // Submit runs before audit, and executeOperation asserts each result.
        executeOperation("submit", "ap_busbill", new Object[] {busApBillId});
        executeOperation("audit", "ap_busbill", new Object[] {busApBillId});
        // Reloading returns the stored state after audit rather than the in-memory object built
        // before the operations ran.
        return BusinessDataServiceHelper.loadSingle(busApBillId, "ap_busbill");
    }

    /**
     * Same flow as getAuditBusApBill for a receivable bill, using the receivable amount-benchmark
     * property in place of the payable one.
     */
    public static DynamicObject getAuditBusArBill(String billNo, boolean isAmtBenchMark, boolean isUSD,
        BigDecimal[] qtys, BigDecimal[] prices)
    {
        BusArBillDataVO billInfo = new BusArBillDataVO();
        billInfo.setBillStatus("A");
        billInfo.setBillNo(billNo);
        if (isUSD)
        {
            billInfo.setExchangerate(BigDecimal.valueOf(6.5));
            billInfo.setCurrency(BaseDataTestProvider.getCurrencyUSD().getLong("id"));
        }
        else
        {
            billInfo.setExchangerate(BigDecimal.ONE);
        }
        if (isAmtBenchMark)
        {
            billInfo.setPayProperty(BaseDataTestProvider.getRecPropertyAmtBenchmark());
        }
        List<BusArBillDataDetailVO> entryInfoList = new ArrayList<>(qtys.length);
        for (int i = 0; i < qtys.length; i++)
        {
            BusArBillDataDetailVO entryInfo = new BusArBillDataDetailVO();
            entryInfo.setQuantity(qtys[i]);
            entryInfo.setPrice(prices[i]);
            entryInfoList.add(entryInfo);
        }

        DynamicObject busArBill = BusArBillTestDataProvider.buildByPriceAndQuantity(billInfo, entryInfoList);
        long busArBillId = busArBill.getLong("id");
        SaveServiceHelper.save(new DynamicObject[] {busArBill});
        executeOperation("submit", "ar_busbill", new Object[] {busArBillId});
        executeOperation("audit", "ar_busbill", new Object[] {busArBillId});
        return BusinessDataServiceHelper.loadSingle(busArBillId, "ar_busbill");
    }

    /**
     * Drives the list view like a user: it filters by organization, opens a new bill, fills the
     * header and rows, then submits and audits through the form and returns the saved bill id.
     * qtys, prices and taxrateIds are read by the same index, so the last two need at least
     * qtys.length elements; an empty qtys asks batchCreateNewEntryRow for -1 rows.
     */
    public static long getBusArBillView(IListView listView, SimulatorTestHelper util, long orgId, String billNo,
        boolean isAmtBenchMark, boolean isUSD, BigDecimal[] qtys, BigDecimal[] prices, long[] taxrateIds)
    {
        // The action JSON calls commonSearch on the filtercontainerap control with billtype,
        // bizdate and billstatus left empty, and only org.id given a value, as orgId concatenated
        // into the string.
        String param =
            "[{\"key\":\"filtercontainerap\",\"methodName\":\"commonSearch\",\"args\":[[],[{\"FieldName\":[\"billtype.id\"],\"Value\":[\"\"],\"Compare\":[\"\"]},{\"FieldName\":[\"bizdate\"],\"Value\":[\"\"],\"Compare\":[\"\"]},{\"FieldName\":[\"billstatus\"],\"Value\":[\"\"],\"Compare\":[\"\"]},{\"FieldName\":[\"org.id\"],\"Value\":[\""
                + orgId + "\"],\"Compare\":[\"\"]}],\"entry\"],\"postData\":[{},[]]}]";
        util.invokeAction(listView, param);
        // Clicking tblnew with the new action returns the child form view for the fresh bill; all
        // later edits go to its model.
        IFormView busBillView = util.clickBarItemReturnChildView(listView, "tblnew", "new");

        IDataModel model = busBillView.getModel();

        model.setValue("billno", billNo);
        model.setValue("asstact", BaseDataTestProvider.getCustomer());
        model.setValue("recorg", orgId);
        // Unlike the value-object path, a pay property is always set here: either the
        // amount-benchmark receivable property or the plain one.
        if (isAmtBenchMark)
        {
            model.setValue("payproperty", BaseDataTestProvider.getRecPropertyAmtBenchmark());
        }
        else
        {
            model.setValue("payproperty", BaseDataTestProvider.getRecProperty());
        }
        // Currency and rate are set together; the USD case passes 6.5 as a double and the CNY case
        // the integer 1.
        if (isUSD)
        {
            model.setValue("currency", BaseDataTestProvider.getCurrencyUSD());
            model.setValue("exchangerate", 6.5D);
        }
        else
        {
            model.setValue("currency", BaseDataTestProvider.getCurrencyCNY());
            model.setValue("exchangerate", 1);
        }
        // Adds qtys.length - 1 rows, and the loop then writes indexes 0 to qtys.length - 1, so it
        // relies on row 0 already existing in the new form. For three quantities, two rows are
        // added and rows 0, 1 and 2 are filled.
        model.batchCreateNewEntryRow(ENTRY, qtys.length - 1);
        for (int i = 0; i < qtys.length; i++)
        {
            model.setValue("e_material", BaseDataTestProvider.getMaterial(), i);
            model.setValue("e_unitprice", prices[i], i);
            model.setValue("e_quantity", qtys[i], i);
            // Each row gets its tax rate id from taxrateIds at the same index, after the price and
            // quantity.
            model.setValue("taxrateid", taxrateIds[i], i);
        }
        // Submit then audit, each asserted; a failure ends the test before the id is read.
        OperationResult saveResult = busBillView.invokeOperation("submit");
        OperationHelper.assertResult(saveResult);
        OperationResult auditResult = busBillView.invokeOperation("audit");
        OperationHelper.assertResult(auditResult);

        // The id comes from the form's data entity after both operations have run.
        DynamicObject busBill = busBillView.getModel().getDataEntity(true);
        return busBill.getLong("id");
    }

    /**
     * Builds a four-row receivable bill with a different entry style per row, then submits and
     * audits it and returns the view. The header switches isincludetax and ispricetotal change
     * between rows, so each row is filled while a different combination is active. Moving a switch
     * call changes which combination applies when a row is filled.
     */
    public static IFormView getQtyBenchmarkBusArBillViewBy4row(IListView listView, SimulatorTestHelper util, long orgId)
    {
        String param =
            "[{\"key\":\"filtercontainerap\",\"methodName\":\"commonSearch\",\"args\":[[],[{\"FieldName\":[\"billtype.id\"],\"Value\":[\"\"],\"Compare\":[\"\"]},{\"FieldName\":[\"bizdate\"],\"Value\":[\"\"],\"Compare\":[\"\"]},{\"FieldName\":[\"billstatus\"],\"Value\":[\"\"],\"Compare\":[\"\"]},{\"FieldName\":[\"org.id\"],\"Value\":[\""
                + orgId + "\"],\"Compare\":[\"\"]}],\"entry\"],\"postData\":[{},[]]}]";
        util.invokeAction(listView, param);
        IFormView busBillView = util.clickBarItemReturnChildView(listView, "tblnew", "new");
        IDataModel model = busBillView.getModel();
        model.setValue("asstact", BaseDataTestProvider.getCustomer());
        model.setValue("recorg", orgId);
        model.setValue("payproperty", BaseDataTestProvider.getRecProperty());
        model.setValue("currency", BaseDataTestProvider.getCurrencyCNY());

        // Row 0 has unit price 10, quantity 10 and tax rate id 1, and is filled under the form's
        // initial switch values.
        model.setValue("e_material", BaseDataTestProvider.getMaterial(), 0);
        model.setValue("e_unitprice", BigDecimal.valueOf(10), 0);
        model.setValue("e_quantity", BigDecimal.valueOf(10), 0);
        model.setValue("taxrateid", 1L, 0);
        // Row 1 is filled with isincludetax on and ispricetotal off: quantity 10, e_taxunitprice
        // 22.6 and a PERCENT discount of 10.
        model.createNewEntryRow(ENTRY);
        model.setValue("isincludetax", true);
        model.setValue("ispricetotal", false);
        model.setValue("e_material", BaseDataTestProvider.getMaterial(), 1);
        model.setValue("e_quantity", BigDecimal.valueOf(10), 1);
        model.setValue("e_taxunitprice", BigDecimal.valueOf(22.6), 1);
        model.setValue("taxrateid", 1L, 1);
        model.setValue("e_discountmode", "PERCENT", 1);
        model.setValue("e_discountrate", BigDecimal.valueOf(10), 1);
        // Row 2 is filled with isincludetax off and ispricetotal on: quantity 10, e_amount 300 and
        // a PERUNIT discount of 10.
        model.createNewEntryRow(ENTRY);
        model.setValue("isincludetax", false);
        model.setValue("ispricetotal", true);
        model.setValue("e_material", BaseDataTestProvider.getMaterial(), 2);
        model.setValue("e_quantity", BigDecimal.valueOf(10), 2);
        model.setValue("e_amount", BigDecimal.valueOf(300), 2);
        model.setValue("taxrateid", 1L, 2);
        model.setValue("e_discountmode", "PERUNIT", 2);
        model.setValue("e_discountrate", BigDecimal.valueOf(10), 2);
        // Row 3 is filled with both switches on: a TOTAL discount of 226, quantity 10 and
        // e_recamount 452. The discount is entered before the material on this row.
        model.createNewEntryRow(ENTRY);
        model.setValue("isincludetax", true);
        model.setValue("ispricetotal", true);
        model.setValue("e_discountmode", "TOTAL", 3);
        model.setValue("e_discountamount", BigDecimal.valueOf(226), 3);
        model.setValue("e_material", BaseDataTestProvider.getMaterial(), 3);
        model.setValue("e_quantity", BigDecimal.valueOf(10), 3);
        model.setValue("taxrateid", 1L, 3);
        model.setValue("e_recamount", BigDecimal.valueOf(452), 3);
        // Both switches are left false on the header when the bill is submitted.
        model.setValue("isincludetax", false);
        model.setValue("ispricetotal", false);
        OperationResult saveResult = busBillView.invokeOperation("submit");
        OperationHelper.assertResult(saveResult);
        OperationResult auditResult = busBillView.invokeOperation("audit");
        OperationHelper.assertResult(auditResult);
        return busBillView;
    }

    /**
     * Builds two rows with unit price 10 and tax rate id 1, with quantity 10 on row 0 and -5 on
     * row 1, so the bill mixes a positive and a negative row; it is then submitted and audited and
     * the view returned.
     */
    public static IFormView getQtyBenchmarkBusArBillViewBy2row(IListView listView, SimulatorTestHelper util, long orgId)
    {
        String param =
            "[{\"key\":\"filtercontainerap\",\"methodName\":\"commonSearch\",\"args\":[[],[{\"FieldName\":[\"billtype.id\"],\"Value\":[\"\"],\"Compare\":[\"\"]},{\"FieldName\":[\"bizdate\"],\"Value\":[\"\"],\"Compare\":[\"\"]},{\"FieldName\":[\"billstatus\"],\"Value\":[\"\"],\"Compare\":[\"\"]},{\"FieldName\":[\"org.id\"],\"Value\":[\""
                + orgId + "\"],\"Compare\":[\"\"]}],\"entry\"],\"postData\":[{},[]]}]";
        util.invokeAction(listView, param);
        IFormView busBillView = util.clickBarItemReturnChildView(listView, "tblnew", "new");
        IDataModel model = busBillView.getModel();
        model.setValue("asstact", BaseDataTestProvider.getCustomer());
        model.setValue("recorg", orgId);
        model.setValue("payproperty", BaseDataTestProvider.getRecProperty());
        model.setValue("currency", BaseDataTestProvider.getCurrencyCNY());

        model.setValue("e_material", BaseDataTestProvider.getMaterial(), 0);
        model.setValue("e_unitprice", BigDecimal.valueOf(10), 0);
        model.setValue("e_quantity", BigDecimal.valueOf(10), 0);
        model.setValue("taxrateid", 1L, 0);
        model.createNewEntryRow(ENTRY);
        model.setValue("e_material", BaseDataTestProvider.getMaterial(), 1);

        // On this row the negative quantity is set before the unit price, the reverse of row 0.
        model.setValue("e_quantity", BigDecimal.valueOf(-5), 1);
        model.setValue("e_unitprice", BigDecimal.valueOf(10), 1);
        model.setValue("taxrateid", 1L, 1);
        OperationResult saveResult = busBillView.invokeOperation("submit");
        OperationHelper.assertResult(saveResult);
        OperationResult auditResult = busBillView.invokeOperation("audit");
        OperationHelper.assertResult(auditResult);
        return busBillView;
    }

    /**
     * Builds a one-row receivable bill with both switches on, quantity 5 and e_recamount 100,
     * entering the row by total rather than by unit price; it is then submitted and audited and
     * the view returned.
     */
    public static IFormView getQtyBenchmarkTailDiffData(IListView listView, SimulatorTestHelper util, long orgId)
    {
        String param =
            "[{\"key\":\"filtercontainerap\",\"methodName\":\"commonSearch\",\"args\":[[],[{\"FieldName\":[\"billtype.id\"],\"Value\":[\"\"],\"Compare\":[\"\"]},{\"FieldName\":[\"bizdate\"],\"Value\":[\"\"],\"Compare\":[\"\"]},{\"FieldName\":[\"billstatus\"],\"Value\":[\"\"],\"Compare\":[\"\"]},{\"FieldName\":[\"org.id\"],\"Value\":[\""
                + orgId + "\"],\"Compare\":[\"\"]}],\"entry\"],\"postData\":[{},[]]}]";
        util.invokeAction(listView, param);
        IFormView busBillView = util.clickBarItemReturnChildView(listView, "tblnew", "new");
        IDataModel model = busBillView.getModel();
        // The switches are set before any other field, so the row is entered with ispricetotal and
        // isincludetax already on.
        model.setValue("ispricetotal", true);
        model.setValue("isincludetax", true);
        model.setValue("asstact", BaseDataTestProvider.getCustomer());
        model.setValue("recorg", orgId);
        model.setValue("payproperty", BaseDataTestProvider.getRecProperty());
        // Currency, rate table and rate are given as raw values here, not through
        // BaseDataTestProvider as in the other view methods.
        model.setValue("currency", 1L);
        model.setValue("exratetable", 346173531320483840L);
        model.setValue("exchangerate", 1);
        model.setValue("e_material", BaseDataTestProvider.getMaterial(), 0);
        model.setValue("e_quantity", BigDecimal.valueOf(5), 0);
        model.setValue("e_recamount", BigDecimal.valueOf(100), 0);
        model.setValue("taxrateid", 1L, 0);

        OperationResult saveResult = busBillView.invokeOperation("submit");
        OperationHelper.assertResult(saveResult);
        OperationResult auditResult = busBillView.invokeOperation("audit");
        OperationHelper.assertResult(auditResult);
        return busBillView;
    }

    /**
     * Builds a one-row amount-benchmark receivable bill with quantity 1 and the given unit price,
     * submits and audits it, and returns the view.
     */
    public static IFormView getAmtBenchmarkBusArBillViewBy1row(IListView listView, SimulatorTestHelper util, long orgId,
        BigDecimal price)
    {
        String param =
            "[{\"key\":\"filtercontainerap\",\"methodName\":\"commonSearch\",\"args\":[[],[{\"FieldName\":[\"billtype.id\"],\"Value\":[\"\"],\"Compare\":[\"\"]},{\"FieldName\":[\"bizdate\"],\"Value\":[\"\"],\"Compare\":[\"\"]},{\"FieldName\":[\"billstatus\"],\"Value\":[\"\"],\"Compare\":[\"\"]},{\"FieldName\":[\"org.id\"],\"Value\":[\""
                + orgId + "\"],\"Compare\":[\"\"]}],\"entry\"],\"postData\":[{},[]]}]";
        util.invokeAction(listView, param);
        IFormView busBillView = util.clickBarItemReturnChildView(listView, "tblnew", "new");
        IDataModel model = busBillView.getModel();
        model.setValue("asstact", BaseDataTestProvider.getCustomer());
        model.setValue("recorg", orgId);
        model.setValue("payproperty", BaseDataTestProvider.getRecPropertyAmtBenchmark());
        model.setValue("currency", BaseDataTestProvider.getCurrencyCNY());

        // A new row is created before row 0 is filled, unlike the other view methods, which fill
        // row 0 first; no tax rate id is set on the row.
        model.createNewEntryRow(ENTRY);
        model.setValue("e_material", BaseDataTestProvider.getMaterial(), 0);
        model.setValue("e_unitprice", price, 0);
        model.setValue("e_quantity", BigDecimal.valueOf(1), 0);

        OperationResult saveResult = busBillView.invokeOperation("submit");
        OperationHelper.assertResult(saveResult);
        OperationResult auditResult = busBillView.invokeOperation("audit");
        OperationHelper.assertResult(auditResult);
        return busBillView;
    }

    /**
     * Runs a named operation on bills given by id and asserts the result, failing the test on any
     * error. mutex_writeback and WF are both set to "false" in the operate option; the
     * DynamicObject overload sets the same two variables.
     */
    public static void executeOperation(String operation, String billEntity, Object[] ids)
    {
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("mutex_writeback", "false");
        operateOption.setVariableValue("WF", "false");
        OperationResult result = OperationServiceHelper.executeOperate(operation, billEntity, ids, operateOption);
        OperationHelper.assertResult(result);
    }

    public static void executeOperation(String operation, String billEntity, long id)
    {
        // A single bill by id, with the same option variables as the array overloads.
        executeOperation(operation, billEntity, new Object[] {id});
    }

    /**
     * Same as the id overload but passes the bill objects themselves, so edits made on them in
     * memory reach the operation; the push methods use it for their first save.
     */
    public static void executeOperation(String operation, String billEntity, DynamicObject[] bills)
    {
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("mutex_writeback", "false");
        operateOption.setVariableValue("WF", "false");
        OperationResult result = OperationServiceHelper.executeOperate(operation, billEntity, bills, operateOption);
        OperationHelper.assertResult(result);
    }

    /**
     * Uses the defaults deleteAmt 999999 and final status C: rows whose price-tax total is exactly
     * 999999 are removed and every other row is halved before saving.
     */
    public static DynamicObject[] pushBusApBill(String sourceEntity, List<Long> srcIds, String billNo)
    {
        return pushBusApBill(BigDecimal.valueOf(999999), sourceEntity, srcIds, billNo);
    }

    /**
     * As the overload above, but with a caller-chosen status.
     */
    public static DynamicObject[] pushBusApBill(String sourceEntity, List<Long> srcIds, String billStatus, String billNo)
    {
        return pushBusApBill(BigDecimal.valueOf(999999), sourceEntity, srcIds, billStatus, billNo);
    }

    /**
     * 下推采购业务账单并保存
     *
     * @param deleteAmt 下推时删除的明细金额
     * @return 保存后的采购业务账单
     */
    public static DynamicObject[] pushBusApBill(BigDecimal deleteAmt, String sourceEntity, List<Long> srcIds,
        String billNo)
    {
        // Status C means the pushed bill is saved, submitted and audited.
        return pushBusApBill(deleteAmt, sourceEntity, srcIds, "C", billNo);
    }

    /**
     * 下推采购业务账单并保存
     *
     * @return 保存后的采购业务账单
     */
    public static DynamicObject[] fullPushBusApBill(String sourceEntity, List<Long> srcIds, String billNo)
    {
        // A null deleteAmt skips the trimming and halving step, so the pushed bill is stored as
        // pushed and then audited.
        return pushBusApBill(null, sourceEntity, srcIds, "C", billNo);
    }

    /**
     * 下推采购业务账单并保存
     *
     * @param deleteAmt 下推时删除的明细金额
     * @param billStatus 保存下推出来的单据的指定的状态：B-提交 C-审核，其他仅保存
     * @return 保存后的采购业务账单
     */
    public static DynamicObject[] pushBusApBill(BigDecimal deleteAmt, String sourceEntity, List<Long> srcIds,
        String billStatus, String billNo)
    {
        // A null rule id is passed on to BOTPHelper.push.
        return pushBusApBill(deleteAmt, sourceEntity, srcIds, billStatus, billNo, null);
    }

    /**
     * 下推采购业务账单并保存
     *
     * @param deleteAmt 下推时删除的明细金额
     * @param billStatus 保存下推出来的单据的指定的状态：B-提交 C-审核，其他仅保存
     * @param roleId 下推使用的规则id
     * @return 保存后的采购业务账单
     */
    public static DynamicObject[] pushBusApBill(BigDecimal deleteAmt, String sourceEntity, List<Long> srcIds,
        String billStatus, String billNo, String roleId)
    {
        // Pushes the source bills to ap_busbill. Only the first resulting bill is trimmed and
        // halved, and an empty push result throws ArrayIndexOutOfBoundsException at index 0.
        List<DynamicObject> busApBills = BOTPHelper.push(sourceEntity, "ap_busbill", roleId, srcIds);
        DynamicObject[] busApBillArray = busApBills.toArray(new DynamicObject[0]);
        DynamicObject busApBill = busApBillArray[0];
        // compareTo ignores scale, so 999999.00 matches 999999; a null or zero deleteAmt skips the
        // whole block.
        if (deleteAmt != null && BigDecimal.ZERO.compareTo(deleteAmt) != 0)
        {
            // 目标单据提交之前删除一部分数据
            int precision = busApBill.getDynamicObject("basecurrency").getInt("amtprecision");
            BigDecimal headAmt = BigDecimal.ZERO;
            BigDecimal headLocalAmt = BigDecimal.ZERO;
            DynamicObjectCollection entry = busApBill.getDynamicObjectCollection("entry");
            // Walking from the last row down means removing a row by index does not shift rows
            // that have not yet been visited.
            for (int i = entry.size() - 1; i >= 0; i--)
            {
                DynamicObject detail = entry.get(i);
                // A row whose e_pricetaxtotal equals deleteAmt is removed and adds nothing to the
                // header totals.
                if (deleteAmt.compareTo(detail.getBigDecimal("e_pricetaxtotal")) == 0)
                {
                    entry.remove(i);
                    continue;
                }

                // 其余行的数量与金额减半
                BigDecimal changeAmt = detail.getBigDecimal("e_pricetaxtotal").divide(BigDecimal.valueOf(2));
                BigDecimal changeLocalAmt =
                    changeAmt.multiply(busApBill.getBigDecimal("exchangerate")).setScale(precision, RoundingMode.HALF_UP);

                // Quantity and base quantity are halved the same way, for example 5 to 2.5.
                BigDecimal changeQty = detail.getBigDecimal("e_quantity").divide(BigDecimal.valueOf(2));
                BigDecimal changeBaseQty = detail.getBigDecimal("e_baseunitqty").divide(BigDecimal.valueOf(2));

                detail.set("e_quantity", changeQty);
                detail.set("e_baseunitqty", changeBaseQty);
                // The halved tax-inclusive total is also written to e_amount and to every
                // unwritten-off and uninvoiced amount, so after this step they all equal
                // changeAmt.
                detail.set("e_amount", changeAmt);
                detail.set("e_localamt", changeLocalAmt);

                detail.set("e_pricetaxtotal", changeAmt);
                detail.set("e_pricetaxtotalbase", changeLocalAmt);

                detail.set("e_unwoffqty", changeQty);
                detail.set("e_unwoffamt", changeAmt);
                detail.set("e_unwofflocamt", changeLocalAmt);

                detail.set("e_uninvoicedqty", changeQty);
                detail.set("e_uninvoicedamt", changeAmt);
                detail.set("e_uninvoicedlocamt", changeLocalAmt);

                detail.set("e_unwoffnotaxamt", changeAmt);
                detail.set("e_unwoffnotaxlocamt", changeLocalAmt);

                // Header totals are summed only from the kept, halved rows.
                headAmt = headAmt.add(changeAmt);
                headLocalAmt = headLocalAmt.add(changeLocalAmt);
            }

            // Every header amount pair gets the same two sums; other header fields, such as tax,
            // are left as pushed.
            busApBill.set("pricetaxtotal", headAmt);
            busApBill.set("pricetaxtotalbase", headLocalAmt);

            busApBill.set("amount", headAmt);
            busApBill.set("localamt", headLocalAmt);

            busApBill.set("unwoffamt", headAmt);
            busApBill.set("unwofflocamt", headLocalAmt);

            busApBill.set("uninvoicedamt", headAmt);
            busApBill.set("uninvoicedlocamt", headLocalAmt);

            busApBill.set("unwoffnotaxamt", headAmt);
            busApBill.set("unwoffnotaxlocamt", headLocalAmt);
        }
        // The first save passes the objects themselves, so it carries the edits above.
        executeOperation("save", "ap_busbill", busApBillArray);
        // Ids are taken after saving; they drive the reloads and the later operations.
        Long[] busApIds = Arrays.stream(busApBillArray).map(bill -> bill.getLong("id")).toArray(Long[]::new);
        // For status B or C, the stored bills are reloaded and given a pay property and expense
        // items before submit.
        if ("B".equals(billStatus) || "C".equals(billStatus))
        {
            busApBillArray =
                BusinessDataServiceHelper.load(busApIds, EntityMetadataCache.getDataEntityType("ap_busbill"));
            fillValueInBusApBill(busApBillArray);
            executeOperation("submit", "ap_busbill", busApIds);
        }
        // Only status C adds the audit step.
        if ("C".equals(billStatus))
        {
            executeOperation("audit", "ap_busbill", busApIds);
        }
        // A final reload picks up the state after all operations. billNo, when given, is written
        // to the first bill and stored with a plain save rather than an operation.
        busApBillArray =
            BusinessDataServiceHelper.load(busApIds, EntityMetadataCache.getDataEntityType("ap_busbill"));
        if (billNo != null)
        {
            busApBillArray[0].set("billno", billNo);
        }
        SaveServiceHelper.save(busApBillArray);
        return busApBillArray;
    }

    /**
     * Sets the payable pay property on each header and the same expense item on every row, then
     * saves all bills in one call.
     */
    private static void fillValueInBusApBill(DynamicObject[] busApBillArray)
    {
        for (DynamicObject busApBill : busApBillArray)
        {
            busApBill.set("payproperty", BaseDataTestProvider.getPayProperty());
            DynamicObjectCollection entry = busApBill.getDynamicObjectCollection("entry");
            entry.forEach(detail -> {
                detail.set("e_expenseitem", BaseDataTestProvider.getExpenseItem());
            });
        }
        SaveServiceHelper.save(busApBillArray);
    }

    /**
     * Removes rows by source entry id, then recalculates the remaining rows in order, so the
     * expected arrays must match the rows left after removal.
     */
    public static DynamicObject setDetailEntryQtyAndPrice(DynamicObject busBill, Set<Long> deleteSrcEntryIds,
        BigDecimal[] expectedQty, BigDecimal[] expectedPrice, boolean isAr)
    {
        removeDetailEntryRow(busBill, deleteSrcEntryIds);
        setDetailEntryQtyAndPrice(busBill, expectedQty, expectedPrice, isAr);
        return busBill;
    }

    /**
     * Uses the iterator's remove so rows can be dropped during iteration. A row is dropped when
     * its e_srcentryid is in the set, and an empty set leaves every row.
     */
    private static void removeDetailEntryRow(DynamicObject busBill, Set<Long> deleteSrcEntryIds)
    {
        DynamicObjectCollection detailEntries = busBill.getDynamicObjectCollection("entry");
        Iterator<DynamicObject> detailEntryIterator = detailEntries.iterator();

        while (detailEntryIterator.hasNext())
        {
            DynamicObject detailEntryRow = detailEntryIterator.next();
            long srcEntryId = detailEntryRow.getLong("e_srcentryid");
            if (deleteSrcEntryIds.contains(srcEntryId))
            {
                detailEntryIterator.remove();
            }
        }
    }

    /**
     * Recalculates each row from its expected quantity and price and the row's own tax rate, then
     * writes the sums to the header; nothing is saved here. The assertions fail the test when
     * either array's length differs from the row count.
     */
    public static DynamicObject setDetailEntryQtyAndPrice(DynamicObject busBill, BigDecimal[] expectedQty,
        BigDecimal[] expectedPrice, boolean isAr)
    {
        DynamicObjectCollection detailEntries = busBill.getDynamicObjectCollection("entry");
        KDAssert.assertEquals("明细分录行数与期望数量数组不一致", detailEntries.size(), expectedQty.length);
        KDAssert.assertEquals("明细分录行数与期望单价数组不一致", detailEntries.size(), expectedPrice.length);

        BigDecimal exchangeRate = busBill.getBigDecimal("exchangerate");
        // Rounding here uses the bill currency's precision, while the push methods use the base
        // currency's precision.
        int precision = busBill.getDynamicObject("currency").getInt("amtprecision");
        BigDecimal headAmount = BigDecimal.ZERO, headLocalAmount = BigDecimal.ZERO, headTaxAmt = BigDecimal.ZERO,
            headTaxLocalAmt = BigDecimal.ZERO, headRecAmount = BigDecimal.ZERO, headRecLocalAmount = BigDecimal.ZERO;

        // 按期望数量和单价重算明细分录每行的金额、税额及未核销、未开票数据
        for (int i = 0; i < detailEntries.size(); i++)
        {
            DynamicObject detailEntryRow = detailEntries.get(i);

            // amount is quantity times price rounded half-up, for example 3 × 6.67 = 20.01. The
            // local amount is that rounded amount times the rate, rounded again.
            BigDecimal amount = expectedQty[i].multiply(expectedPrice[i]).setScale(precision, RoundingMode.HALF_UP);
            BigDecimal localAmount = amount.multiply(exchangeRate).setScale(precision, RoundingMode.HALF_UP);

            // The rate is first reduced to a fraction at the amount precision. For example, 13 /
            // 100 = 0.13, so on an amount of 10 the tax is 1.30. This rounding step means rates with more
            // decimals than the precision lose digits.
            BigDecimal taxRate = detailEntryRow.getBigDecimal("e_taxrate")
                .divide(BigDecimal.valueOf(100), precision, RoundingMode.HALF_UP);
            BigDecimal taxAmt = taxRate.multiply(amount).setScale(precision, RoundingMode.HALF_UP);
            // The local tax comes from the already rounded tax, not from the local amount, so each
            // local figure is rounded on its own.
            BigDecimal taxLocalAmt = taxAmt.multiply(exchangeRate).setScale(precision, RoundingMode.HALF_UP);

            // For example, 20.01 + 2.60 = 22.61, which feeds both the unwritten-off and the
            // uninvoiced amounts.
            BigDecimal recAmount = amount.add(taxAmt);
            // recLocalAmount is recAmount times the rate, rounded once, so it can differ by one
            // unit in the last place from localAmount + taxLocalAmt.
            BigDecimal recLocalAmount = recAmount.multiply(exchangeRate).setScale(precision, RoundingMode.HALF_UP);

            detailEntryRow.set("e_quantity", expectedQty[i]);
            detailEntryRow.set("e_baseunitqty", expectedQty[i]);
            detailEntryRow.set("e_unitprice", expectedPrice[i]);

            detailEntryRow.set("e_actunitprice", expectedPrice[i]);
            // The actual tax-inclusive unit price adds the rounded per-unit tax, for example 6.67
            // + (0.13 × 6.67 → 0.87) = 7.54.
            detailEntryRow.set("e_acttaxunitprice",
                expectedPrice[i].add(taxRate.multiply(expectedPrice[i]).setScale(precision, RoundingMode.HALF_UP)));

            detailEntryRow.set("e_tax", taxAmt);
            detailEntryRow.set("e_taxlocalamt", taxLocalAmt);

            detailEntryRow.set("e_amount", amount);
            detailEntryRow.set("e_localamt", localAmount);

            // The tax-inclusive total goes to e_recamount on receivable bills and to
            // e_pricetaxtotal on payable bills; the local total follows the same split.
            detailEntryRow.set(isAr ? "e_recamount" : "e_pricetaxtotal", recAmount);
            detailEntryRow.set(isAr ? "e_reclocalamt" : "e_pricetaxtotalbase", recLocalAmount);

            detailEntryRow.set("e_unwoffqty", expectedQty[i]);
            detailEntryRow.set("e_unwoffamt", recAmount);
            detailEntryRow.set("e_unwofflocamt", recLocalAmount);

            detailEntryRow.set("e_uninvoicedqty", expectedQty[i]);
            detailEntryRow.set("e_uninvoicedamt", recAmount);
            detailEntryRow.set("e_uninvoicedlocamt", recLocalAmount);

            // Only receivable rows carry the unconfirmed amount.
            if (isAr)
            {
                detailEntryRow.set("e_unconfirmamt", recAmount);
            }

            headAmount = headAmount.add(amount);
            headLocalAmount = headLocalAmount.add(localAmount);
            headRecAmount = headRecAmount.add(recAmount);
            headRecLocalAmount = headRecLocalAmount.add(recLocalAmount);
            headTaxAmt = headTaxAmt.add(taxAmt);
            headTaxLocalAmt = headTaxLocalAmt.add(taxLocalAmt);
        }
        // Header totals are plain sums of the rounded row values.
        busBill.set("amount", headAmount);
        busBill.set("localamt", headLocalAmount);
        busBill.set(isAr ? "recamount" : "pricetaxtotal", headRecAmount);
        busBill.set(isAr ? "reclocalamt" : "pricetaxtotalbase", headRecLocalAmount);
        busBill.set("tax", headTaxAmt);
        busBill.set("taxlocamt", headTaxLocalAmt);
        busBill.set("unwoffamt", headRecAmount);
        busBill.set("unwofflocamt", headRecLocalAmount);
        busBill.set("uninvoicedamt", headRecAmount);
        busBill.set("uninvoicedlocamt", headRecLocalAmount);
        return busBill;
    }

    /**
     * Receivable counterpart of the payable defaults: deleteAmt 999999 and status C.
     */
    public static DynamicObject[] pushBusArBill(String sourceEntity, List<Long> srcIds, String billNo)
    {
        return pushBusArBill(BigDecimal.valueOf(999999), sourceEntity, srcIds, billNo);
    }

    /**
     * Same defaults, but with a caller-chosen status.
     */
    public static DynamicObject[] pushBusArBill(String sourceEntity, List<Long> srcIds, String billStatus, String billNo)
    {
        return pushBusArBill(BigDecimal.valueOf(999999), sourceEntity, srcIds, billStatus, billNo);
    }

    /**
     * 下推销售业务账单并保存
     *
     * @param deleteAmt 下推时删除的明细金额
     * @return 保存后的销售业务账单
     */
    public static DynamicObject[] pushBusArBill(BigDecimal deleteAmt, String sourceEntity, List<Long> srcIds,
        String billNo)
    {
        // Status C means the pushed bill is saved, submitted and audited.
        return pushBusArBill(deleteAmt, sourceEntity, srcIds, "C", billNo);
    }

    /**
     * 下推销售业务账单并保存
     *
     * @return 保存后的销售业务账单
     */
    public static DynamicObject[] fullPushBusArBill(String sourceEntity, List<Long> srcIds, String billNo)
    {
        // A null deleteAmt means no trimming or halving happens before the status steps.
        return pushBusArBill(null, sourceEntity, srcIds, "C", billNo);
    }

    /**
     * 下推销售业务账单并保存
     *
     * @param deleteAmt 下推时删除的明细金额
     * @param billStatus 保存下推出来的单据的指定的状态：B-提交 C-审核，其他仅保存
     * @return 保存后的销售业务账单
     */
    public static DynamicObject[] pushBusArBill(BigDecimal deleteAmt, String sourceEntity, List<Long> srcIds,
        String billStatus, String billNo)
    {
        return pushBusArBill(deleteAmt, sourceEntity, srcIds, billStatus, billNo, null);
    }

    /**
     * 下推销售业务账单并保存
     *
     * @param deleteAmt 下推时删除的明细金额
     * @param billStatus 保存下推出来的单据的指定的状态：B-提交 C-审核，其他仅保存
     * @param roleId 下推使用的规则id
     * @return 保存后的销售业务账单
     */
    public static DynamicObject[] pushBusArBill(BigDecimal deleteAmt, String sourceEntity, List<Long> srcIds,
        String billStatus, String billNo, String roleId)
    {
        // Ids are captured right after the push, before any edit, and later drive the submit.
        List<DynamicObject> busArBills = BOTPHelper.push(sourceEntity, "ar_busbill", roleId, srcIds);
        List<Long> busArBillIds = busArBills.stream().map(v -> v.getLong("id")).collect(Collectors.toList());
        DynamicObject[] busArBillArray = busArBills.toArray(new DynamicObject[0]);
        DynamicObject busArBill = busArBillArray[0];
        // 明细行未确认金额取金额
        busArBill.getDynamicObjectCollection(ENTRY)
            .forEach(row -> row.set("e_unconfirmamt", row.getBigDecimal("e_amount")));
        // This runs after the unconfirmed amount has been copied from e_amount, so halved rows
        // overwrite it with changeAmt and removed rows drop it entirely.
        if (deleteAmt != null && BigDecimal.ZERO.compareTo(deleteAmt) != 0)
        {
            // 目标单据提交之前删除一部分数据
            int precision = busArBill.getDynamicObject("basecurrency").getInt("amtprecision");
            BigDecimal headAmt = BigDecimal.ZERO;
            BigDecimal headLocalAmt = BigDecimal.ZERO;
            DynamicObjectCollection entry = busArBill.getDynamicObjectCollection(ENTRY);
            for (int i = entry.size() - 1; i >= 0; i--)
            {
                DynamicObject detail = entry.get(i);
                // Matching here compares deleteAmt with e_recamount.
                if (deleteAmt.compareTo(detail.getBigDecimal("e_recamount")) == 0)
                {
                    entry.remove(i);
                    continue;
                }

                // 其余行的数量与金额减半
                BigDecimal changeAmt = detail.getBigDecimal("e_recamount").divide(BigDecimal.valueOf(2));
                BigDecimal changeLocalAmt =
                    changeAmt.multiply(busArBill.getBigDecimal("exchangerate")).setScale(precision, RoundingMode.HALF_UP);

                BigDecimal changeQty = detail.getBigDecimal("e_quantity").divide(BigDecimal.valueOf(2));

                detail.set("e_quantity", changeQty);
                detail.set("e_amount", changeAmt);
                detail.set("e_localamt", changeLocalAmt);

                detail.set("e_unwoffnotaxamt", changeAmt);
                detail.set("e_unwoffnotaxlocamt", changeLocalAmt);
                detail.set("e_recamount", changeAmt);
                detail.set("e_reclocalamt", changeLocalAmt);

                detail.set("e_unwoffqty", changeQty);
                detail.set("e_unwoffamt", changeAmt);
                detail.set("e_unwofflocamt", changeLocalAmt);

                detail.set("e_uninvoicedqty", changeQty);
                detail.set("e_uninvoicedamt", changeAmt);
                detail.set("e_uninvoicedlocamt", changeLocalAmt);

                detail.set("e_unconfirmamt", changeAmt);

                headAmt = headAmt.add(changeAmt);
                headLocalAmt = headLocalAmt.add(changeLocalAmt);
            }

            // Every header amount pair gets the same two sums from the kept rows.
            busArBill.set("recamount", headAmt);
            busArBill.set("reclocalamt", headLocalAmt);

            busArBill.set("amount", headAmt);
            busArBill.set("localamt", headLocalAmt);

            busArBill.set("unwoffamt", headAmt);
            busArBill.set("unwofflocamt", headLocalAmt);

            busArBill.set("uninvoicedamt", headAmt);
            busArBill.set("uninvoicedlocamt", headLocalAmt);

            busArBill.set("unwoffnotaxamt", headAmt);
            busArBill.set("unwoffnotaxlocamt", headLocalAmt);
        }
        // billNo is set on the first bill before the first save, even when it is null, unlike the
        // payable path.
        busArBill.set("billno", billNo);
        // The save passes the objects themselves, so the edits above are stored.
        executeOperation("save", "ar_busbill", busArBillArray);

        // For status B or C, the in-memory bills, not reloaded copies, get a pay property and
        // expense items, which fillValueInBusArBill stores before submit.
        if ("B".equals(billStatus) || "C".equals(billStatus))
        {
            fillValueInBusArBill(busArBillArray);
            executeOperation("submit", "ar_busbill", busArBillIds.toArray());
        }
        // update writes the in-memory array again, whatever the status.
        SaveServiceHelper.update(busArBillArray);
        if ("C".equals(billStatus))
        {
            // Audit ids are read again from the same pushed objects that busArBillIds came from.
            Long[] busArIds = Arrays.stream(busArBillArray).map(bill -> bill.getLong("id")).toArray(Long[]::new);
            executeOperation("audit", "ar_busbill", busArIds);
        }
        // Returns the in-memory objects, which are not reloaded after submit or audit, unlike the
        // payable path.
        return busArBillArray;
    }

    /**
     * Receivable counterpart of fillValueInBusApBill; it uses the receivable pay property and
     * stores the bills with update instead of save.
     */
    private static void fillValueInBusArBill(DynamicObject[] busArBillArray)
    {
        for (DynamicObject busArBill : busArBillArray)
        {
            busArBill.set("payproperty", BaseDataTestProvider.getRecProperty());
            DynamicObjectCollection entry = busArBill.getDynamicObjectCollection(ENTRY);
            entry.forEach(detail -> {
                detail.set("e_expenseitem", BaseDataTestProvider.getExpenseItem());
            });
        }
        SaveServiceHelper.update(busArBillArray);
    }
}
