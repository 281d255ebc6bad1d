/*
 * Builds finance payable bills ("ap_finapbill") for tests by pushing source bills through
 * BOTPHelper, optionally halving or dropping entry quantities and rewriting base-currency amounts
 * in memory, then saving, reloading, filling test fields, saving again and submitting or auditing
 * according to a status code. Every push overload funnels into commonPushFinApbillIds, and the
 * array-returning ones reload the saved ids afterwards so callers see the final state. Other
 * members drive the list view through simulated filter searches and the transfer-pay dialog, or
 * push write-off bills and look up derived bills by their source bill id, failing the test through
 * KDAssert when none exists.
 */
package kd.fi.arapcommon.unittest.framework.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.unittest.AbstractJUnitTestPlugIn;
import kd.bos.unittest.framework.KDAssert;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.unittest.framework.dataprovider.BaseDataTestProvider;

public class FinApBillTestHelper {

    protected static final Log logger = LogFactory.getLog(FinApBillTestHelper.class);

    /**
     * 按单据编号查询并选中列表所有行
     */
    public static void searchOneRowDataByBillNo(AbstractJUnitTestPlugIn junit, String currentBillNo) {
        // Runs a commonSearch on the "filtercontainerap" filter container, matching the bill
        // number against both billno and payproperty.name and sending every other filter field
        // blank; the number is spliced into the JSON text as is.
        SimulatorTestHelper util = new SimulatorTestHelper(junit);
        String param = "[{\"key\":\"filtercontainerap\",\"methodName\":\"commonSearch\",\"args\":[" +
            "[{\"FieldName\":[\"billno\",\"payproperty.name\"],\"Value\":[\"" + currentBillNo + "\"]}],[{\"FieldName\":[\"org.id\"],\"Value\":[\"\"]" +
            ",\"Compare\":[\"\"]},{\"FieldName\":[\"billstatus\"],\"Value\":[\"\"],\"Compare\":[\"\"]}," +
            "{\"FieldName\":[\"verifystatus\"],\"Value\":[\"\"],\"Compare\":[\"\"]},{\"FieldName\":[\"settlestatus\"],\"Value\":[\"\"],\"Compare\":[\"\"]}," +
            "{\"FieldName\":[\"freezestate\"],\"Value\":[\"\"],\"Compare\":[\"\"]},{\"FieldName\":[\"bizdate\"],\"Value\":[\"\"],\"Compare\":[\"\"]}]," +
            "\"detailentry\"],\"postData\":[{},[]]}]";
        InvokeTestHelper.invokeAction(param, junit);
        // Selecting after the search means the selection covers the list as filtered by the bill
        // number.
        util.selectAllRows();
    }

    public static void selectInitOrg(AbstractJUnitTestPlugIn junit, long orgId) {
        SimulatorTestHelper util = new SimulatorTestHelper(junit);
        // Sends a commonSearch whose org.id filter carries orgId, with the bizdate filter given a
        // fixed value and the remaining status filters blank; unlike searchOneRowDataByBillNo it
        // passes an empty quick-search array and calls invokeAction on the list view directly, so
        // junit.getView() must be an IListView.
        String param = "[{\"key\":\"filtercontainerap\",\"methodName\":\"commonSearch\",\"args\":[" +
            "[],[{\"FieldName\":[\"bizdate\"],\"Value\":[\"63\"],\"Compare\":[\"63\"]},{\"FieldName\":[\"billstatus\"],\"Value\":[\"\"]" +
            ",\"Compare\":[\"\"]},{\"FieldName\":[\"verifystatus\"],\"Value\":[\"\"],\"Compare\":[\"\"]},{\"FieldName\":[\"settlestatus\"],\"Value\":[\"\"]," +
            "\"Compare\":[\"\"]},{\"FieldName\":[\"org.id\"],\"Value\":[\"" + orgId + "\"],\"Compare\":[\"\"]}],\"detailentry\"],\"postData\":[]}]";
        util.invokeAction((IListView) junit.getView(), param);
    }

    public static void turnPayByRow(AbstractJUnitTestPlugIn junit) {
        // Casts the current view to a list, so this must run from a list page; the transfer-pay
        // dialog is opened from the "transferpay" bar item.
        IListView listView = (IListView) junit.getView();
        SimulatorTestHelper util = new SimulatorTestHelper(junit);
        IFormView turnPayView = util.clickBarItemReturnChildView(listView, "transferpay", "transpay");
        IDataModel turnPayModel = turnPayView.getModel();
        turnPayModel.setValue("asstact", BaseDataTestProvider.getSupplier());
        turnPayModel.setValue("payproperty", BaseDataTestProvider.getPayProperty());
        turnPayModel.setValue("exratetable", BaseDataTestProvider.getExtrateTable());
        turnPayModel.setValue("exratedate", new Date());
        // Row-level values go to entry index 0 only: quantity 2, amount 10 and tax 5, with the tax
        // rate from BaseDataTestProvider; no other dialog row is set here.
        turnPayModel.setValue("taxrateid", BaseDataTestProvider.getTaxRate(), 0);
        turnPayModel.setValue("transqty", BigDecimal.valueOf(2L), 0);
        turnPayModel.setValue("transamount", BigDecimal.valueOf(10L), 0);
        turnPayModel.setValue("transtax", BigDecimal.valueOf(5L), 0);
        // The operation runs on the child dialog view, after all header and row values are in
        // place.
        turnPayView.invokeOperation("transpay");
    }

    /**
     * 按给定数量修改应付单分录，并重算分录、表头及付款计划上的金额；
     * 数量为0的分录被删除
     **/
    public static void modifyQty(DynamicObject finApBill, BigDecimal[] qtys) {
        // qtys is read by position, one value per entry in its current order, so it needs at least
        // as many elements as detailentry has rows; a shorter array throws
        // ArrayIndexOutOfBoundsException.
        DynamicObjectCollection detailEntry = finApBill.getDynamicObjectCollection("detailentry");
        // 本位币汇率
        BigDecimal exchangeRate = finApBill.getBigDecimal("exchangerate");
        BigDecimal amountSum = BigDecimal.ZERO;
        BigDecimal priceTaxTotalSum = BigDecimal.ZERO;
        BigDecimal amountBaseSum = BigDecimal.ZERO;
        BigDecimal priceTaxTotalBaseSum = BigDecimal.ZERO;
        BigDecimal taxSum = BigDecimal.ZERO;
        int index = 0;
        for (Iterator<DynamicObject> iterator = detailEntry.iterator(); iterator.hasNext(); ) {
            DynamicObject row = iterator.next();
            // 取该分录的新数量
            BigDecimal qty = qtys[index];
            // A zero quantity detaches the row, but the loop still computes on it: every product
            // is zero, so the sums are unaffected, and index still advances so later rows keep
            // their matching quantity.
            if (qty.compareTo(BigDecimal.ZERO) == 0) {
                iterator.remove();
            }
            BigDecimal actPrice = row.getBigDecimal("actprice");
            BigDecimal actPriceTax = row.getBigDecimal("actpricetax");
            // Example: qty 3, actprice 10, actpricetax 11.3 and exchangerate 7 give amount 30,
            // amountBase 210.00, priceTaxTotal 33.9 and priceTaxTotalBase 237.30; only the
            // base-currency values are rounded to two places.
            BigDecimal amount = qty.multiply(actPrice);
            BigDecimal amountBase = qty.multiply(actPrice).multiply(exchangeRate).setScale(2, RoundingMode.HALF_UP);
            BigDecimal priceTaxTotal = qty.multiply(actPriceTax);
            BigDecimal priceTaxTotalBase = qty.multiply(actPriceTax).multiply(exchangeRate).setScale(2, RoundingMode.HALF_UP);
            amountSum = amountSum.add(amount);
            amountBaseSum = amountBaseSum.add(amountBase);
            priceTaxTotalSum = priceTaxTotalSum.add(priceTaxTotal);
            priceTaxTotalBaseSum = priceTaxTotalBaseSum.add(priceTaxTotalBase);
            row.set("quantity", qty);
            row.set("e_baseunitqty", qty);
            row.set("e_amount", amount);
            row.set("e_amountbase", amountBase);
            row.set("e_pricetaxtotal", priceTaxTotal);
            row.set("e_pricetaxtotalbase", priceTaxTotalBase);
            // 行上的未核销数量、未核销金额，未锁定金额，未结算金额，未结算金额（本位币）修改
            row.set("unverifyquantity", qty);
            row.set("e_unverifyamount", amount);
            row.set("unlockamt", priceTaxTotal);
            row.set("unsettleamt", priceTaxTotal);
            row.set("unsettleamtbase", priceTaxTotalBase);
            // 未开票金额
            row.set("e_uninvoicedamt", priceTaxTotal);
            // 修改税额
            BigDecimal taxRate = row.getBigDecimal("taxrate");
            // Tax is backed out of the tax-inclusive total, treating taxrate as a fraction: 33.9
            // at 0.13 gives 33.9 × 0.13 / 1.13 = 3.90.
            BigDecimal tax = priceTaxTotal.multiply(taxRate).divide(BigDecimal.ONE.add(taxRate), 2, RoundingMode.HALF_UP);
            row.set("e_tax", tax);
            taxSum = taxSum.add(tax);
            index++;
        }
        // 头上金额、未核销金额、未结算（本位币）金额、未开票金额这几个与金额相关的也进行修改
        finApBill.set("amount", amountSum);
        finApBill.set("amountbase", amountBaseSum);
        finApBill.set("tax", taxSum);
        finApBill.set("pricetaxtotal", priceTaxTotalSum);
        finApBill.set("pricetaxtotalbase", priceTaxTotalBaseSum);
        finApBill.set("unsettleamount", priceTaxTotalSum);
        finApBill.set("unsettleamountbase", priceTaxTotalBaseSum);
        finApBill.set("unverifyamount", amountSum);
        finApBill.set("uninvoicedamt", priceTaxTotalSum);
        DynamicObjectCollection planEntity = finApBill.getDynamicObjectCollection("planentity");
        int planIndex = 0;
        // 只保留第一行付款计划
        for (Iterator<DynamicObject> planIterator = planEntity.iterator(); planIterator.hasNext(); ) {
            DynamicObject planRow = planIterator.next();
            // 第一行索引为0
            if (planIndex == 0) {
                planRow.set("planpricetax", priceTaxTotalSum);
                planRow.set("planpricetaxloc", priceTaxTotalBaseSum);
                planRow.set("unplanlockamt", priceTaxTotalSum);
                planRow.set("unplansettleamt", priceTaxTotalSum);
                planRow.set("unplansettlelocamt", priceTaxTotalBaseSum);
            } else {
                planIterator.remove();
            }
            planIndex++;
        }
    }

    /**
     * 推送单据
     *
     * @param sourceEntity 源单实体标识
     * @param billStatus   应付单是否需要审核通过
     * @param srcIds       源单id集合
     * @param billNo       应付单指定的编号
     * @param exchangeRate 原币转本位币的汇率
     * @return 推送后的应付单
     */
    public static DynamicObject[] pushFinApBill(String sourceEntity, List<Long> srcIds, String billStatus, String billNo, BigDecimal exchangeRate) {
        // Passes a fixed non-zero deleteAmt, so the halving branch always runs: each entry's
        // quantity is halved unless its price-tax total compares equal to 999999, in which case it
        // is dropped.
        return pushFinApBill(BigDecimal.valueOf(999999L), sourceEntity, srcIds, billStatus, billNo, exchangeRate);
    }

    /**
     * 推送单据并审核
     *
     * @param deleteAmt    为空或0时不修改分录；否则价税合计等于该值的分录被删除，其余分录数量减半
     * @param sourceEntity 源单实体标识
     * @param srcIds       源单id集合
     * @param billNo       应付单指定的编号
     * @return 推送后的应付单
     */
    public static DynamicObject[] pushFinApBill(BigDecimal deleteAmt, String sourceEntity, List<Long> srcIds, String billNo) {
        // Fixes status "C", so the bills are submitted and audited, and passes no exchange rate,
        // so the pushed base amounts stay as they are.
        return pushFinApBill(deleteAmt, sourceEntity, srcIds, "C", billNo, null);
    }

    /**
     * 根据sourceIds，全量下推生成应付单
     *
     * @param billStatus 应付单需要审核通过or提交
     * @param sourceIds  源单id集合
     * @param billNo     应付单指定的编号
     * @return 全量生成的应付单
     */
    public static DynamicObject[] fullPushFinArpill(String sourceEntity, List<Long> sourceIds, String billStatus, String billNo) {
        // A null deleteAmt skips quantity changes, giving a full push; with a billStatus other
        // than "B" or "C" the bills are only saved.
        return pushFinApBill(null, sourceEntity, sourceIds, billStatus, billNo, null);
    }

    /**
     * 根据sourceIds，全量下推生成已审核的应付单
     *
     * @param sourceIds 源单id集合
     * @param billNo    应付单指定的编号
     * @return 全量生成的应付单
     */
    public static DynamicObject[] fullPushFinApBill(String sourceEntity, List<Long> sourceIds, String billNo) {
        return pushFinApBill(null, sourceEntity, sourceIds, "C", billNo, null);
    }

    /**
     * 根据sourceIds，按指定转换规则全量下推生成已审核的应付单
     *
     * @param sourceIds       源单id集合
     * @param billNo          应付单指定的编号
     * @param conversionRuleId 转换规则id
     * @return 全量生成的应付单
     */
    public static DynamicObject[] fullPushFinApBill(String sourceEntity, List<Long> sourceIds, String billNo, String conversionRuleId) {
        // Routes through the ruleId variant of BOTPHelper.push with the given conversion rule,
        // otherwise matching the overload above.
        return pushFinApBill(null, sourceEntity, sourceIds, "C", billNo, null, conversionRuleId);
    }

    /**
     * 根据sourceIds，全量下推生成已审核的应付单
     *
     * @param sourceIds       源单id集合
     * @param billNo          应付单指定的编号
     * @param exchangeRate    汇率
     * @return 全量生成的应付单
     */
    public static DynamicObject[] fullPushFinApBill(String sourceEntity, List<Long> sourceIds, String billNo, BigDecimal exchangeRate) {
        // Full push with status "C" whose base-currency amounts are rewritten at exchangeRate
        // before saving; a null or zero rate leaves them as pushed.
        return pushFinApBill(null, sourceEntity, sourceIds, "C", billNo, exchangeRate);
    }

    public static List<Object> pushFinApBillIds(BigDecimal deleteAmt, String sourceEntity, List<Long> srcIds, String billStatus, String billNo, BigDecimal exchangeRate) {
        // Pushes from sourceEntity to ap_finapbill without a rule id; the ids returned are those
        // of bills that saved successfully.
        List<DynamicObject> finApBills = BOTPHelper.push(sourceEntity, "ap_finapbill", srcIds);
        return commonPushFinApbillIds(deleteAmt, billStatus, billNo, exchangeRate, finApBills);
    }

    public static List<Object> pushFinApBillIds(BigDecimal deleteAmt, String sourceEntity, List<Long> srcIds, String billStatus, String billNo, BigDecimal exchangeRate, String ruleId) {
        List<DynamicObject> finApBills = BOTPHelper.push(sourceEntity, "ap_finapbill", ruleId, srcIds);
        return commonPushFinApbillIds(deleteAmt, billStatus, billNo, exchangeRate, finApBills);
    }

    public static List<Object> commonPushFinApbillIds(BigDecimal deleteAmt, String billStatus, String billNo, BigDecimal exchangeRate, List<DynamicObject> finApBills) {
        // Steps run in a fixed order: rate remedy, quantity changes, save operation, reload, fill,
        // plain save, then submit and audit.
        DynamicObject[] finApBillArray = finApBills.toArray(new DynamicObject[0]);
        // 如果汇率不为空，修复数据
        if (exchangeRate != null && exchangeRate.compareTo(BigDecimal.ZERO) != 0) {
            // The rate is applied first because modifyQty recomputes base amounts from the bill's
            // exchangerate field, which this call has just replaced; a null or zero rate skips it.
            remedyNoSameRateFinApData(finApBillArray, exchangeRate);
        }
        if (deleteAmt != null && BigDecimal.ZERO.compareTo(deleteAmt) != 0) {
            for (DynamicObject finApBill : finApBillArray) {
                // 数量修改为原数量的一半
                DynamicObjectCollection detailEntry = finApBill.getDynamicObjectCollection("detailentry");
                BigDecimal[] qtys = new BigDecimal[detailEntry.size()];
                for (int i = 0; i < detailEntry.size(); i++) {
                    DynamicObject detail = detailEntry.get(i);
                    // Halving by 2 without a scale is exact because any decimal divided by 2
                    // terminates, e.g. 5 becomes 2.5, so no ArithmeticException arises.
                    qtys[i] = detail.getBigDecimal("quantity").divide(BigDecimal.valueOf(2L));
                    // 价税合计等于deleteAmt的分录数量置为0，即删除该分录
                    if (deleteAmt.compareTo(detail.getBigDecimal("e_pricetaxtotal")) == 0) {
                        qtys[i] = BigDecimal.ZERO;
                    }
                }
                // 按新数量重算金额
                modifyQty(finApBill, qtys);
            }
        }
        OperateOption option = OperateOption.create();
        // The save operation reports only successful primary keys; a bill that fails to save drops
        // out of every later step and of the returned list.
        OperationResult saveOperate = OperationServiceHelper.executeOperate("save", "ap_finapbill", finApBillArray, option);
        List<Object> finApIds = saveOperate.getSuccessPkIds();
        logger.info("保存成功的财务应付单id为：" + finApIds);
        // 重新加载已保存的应付单
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("ap_finapbill");
        // Reloading by id replaces the in-memory objects with the stored ones before fields are
        // filled and saved again.
        finApBillArray = BusinessDataServiceHelper.load(finApIds.toArray(), entityType);
        logger.info("财务应付单数量为：" + finApBillArray.length);
        // 填充应付单的其它值
        fillValueInFinApBill(finApBillArray);
        // 非空则将第一张单据的编号设为指定编号
        if (billNo != null) {
            // Only the first reloaded bill gets the given number; when billNo is set, at least one
            // bill must have saved or index 0 throws.
            finApBillArray[0].set("billno", billNo);
        }
        SaveServiceHelper.save(finApBillArray);
        // Status "B" stops after submit, "C" also audits, and any other value leaves the bills
        // saved but unsubmitted.
        if ("C".equals(billStatus) || "B".equals(billStatus)) {
            OperationResult submit = OperationServiceHelper.executeOperate("submit", "ap_finapbill", finApIds.toArray(), option);
            KDAssert.assertInvokeOperation(submit);
            KDAssert.assertEquals("财务应付单提交失败", true, submit.isSuccess());
        }
        // 审核状态时继续审核
        if ("C".equals(billStatus)) {
            // The "WF" variable is set on the shared option object after submit, so it applies to
            // the audit call only.
            option.setVariableValue("WF", "TRUE");
            OperationResult audit = OperationServiceHelper.executeOperate("audit", "ap_finapbill", finApIds.toArray(), option);
            OperationHelper.assertResult(audit);
        }
        return finApIds;
    }


    /**
     * 推送单据
     *
     * @param deleteAmt    为空或0时不修改分录；否则价税合计等于该值的分录被删除，其余分录数量减半
     * @param sourceEntity 源单实体标识
     * @param srcIds       源单id集合
     * @param billStatus   应付单是否需要审核通过
     * @param billNo       应付单指定的编号
     * @param exchangeRate 原币转本位币的汇率
     * @return 推送后的应付单
     */
    public static DynamicObject[] pushFinApBill(BigDecimal deleteAmt, String sourceEntity, List<Long> srcIds, String billStatus, String billNo, BigDecimal exchangeRate) {
        // Reloads after submit and audit so the returned objects carry the final status rather
        // than the pre-save state.
        List<Object> finApIds = pushFinApBillIds(deleteAmt, sourceEntity, srcIds, billStatus, billNo, exchangeRate);
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("ap_finapbill");
        return BusinessDataServiceHelper.load(finApIds.toArray(), entityType);
    }


    /**
     * 推送单据
     *
     * @param deleteAmt    为空或0时不修改分录；否则价税合计等于该值的分录被删除，其余分录数量减半
     * @param sourceEntity 源单实体标识
     * @param srcIds       源单id集合
     * @param billStatus   应付单是否需要审核通过
     * @param billNo       应付单指定的编号
     * @param exchangeRate 原币转本位币的汇率
     * @param ruleId 转单规则id
     * @return 推送后的应付单
     */
    public static DynamicObject[] pushFinApBill(BigDecimal deleteAmt, String sourceEntity, List<Long> srcIds, String billStatus, String billNo, BigDecimal exchangeRate, String ruleId) {
        List<Object> finApIds = pushFinApBillIds(deleteAmt, sourceEntity, srcIds, billStatus, billNo, exchangeRate, ruleId);
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("ap_finapbill");
        return BusinessDataServiceHelper.load(finApIds.toArray(), entityType);
    }

    /**
     * 按指定汇率重算应付单分录、表头及第一行付款计划上的本位币金额
     */
    public static DynamicObject[] remedyNoSameRateFinApData(DynamicObject[] finBills, BigDecimal exchangeRate) {
        // Works in place and returns the same array. Each entry's base amounts are its e_amount
        // and e_pricetaxtotal times exchangeRate, rounded to two places HALF_UP, e.g. 100 at 6.5
        // gives 650.00; header base totals are the sums of those rounded values.
        for (DynamicObject finBill : finBills) {
            finBill.set("exchangerate", exchangeRate);
            // 本位币金额
            BigDecimal amountbase = BigDecimal.ZERO;
            // 本位币含税金额
            BigDecimal pricetaxtotalbase = BigDecimal.ZERO;
            DynamicObjectCollection detailEntry = finBill.getDynamicObjectCollection("detailentry");
            for (DynamicObject detail : detailEntry) {
                BigDecimal eAmountBase = detail.getBigDecimal("e_amount").multiply(exchangeRate).setScale(2, RoundingMode.HALF_UP);
                BigDecimal ePriceTaxTotalBase = detail.getBigDecimal("e_pricetaxtotal").multiply(exchangeRate).setScale(2, RoundingMode.HALF_UP);
                detail.set("e_amountbase", eAmountBase);
                detail.set("e_pricetaxtotalbase", ePriceTaxTotalBase);
                // Of the entry's open balances only unsettleamtbase is rewritten here.
                detail.set("unsettleamtbase", ePriceTaxTotalBase);
                amountbase = amountbase.add(eAmountBase);
                pricetaxtotalbase = pricetaxtotalbase.add(ePriceTaxTotalBase);
            }
            DynamicObjectCollection planEntity = finBill.getDynamicObjectCollection("planentity");
            // 更新第一行付款计划
            planEntity.get(0).set("planpricetaxloc", pricetaxtotalbase);
            planEntity.get(0).set("unplansettlelocamt", pricetaxtotalbase);
            finBill.set("amountbase", amountbase);
            finBill.set("pricetaxtotalbase", pricetaxtotalbase);
            finBill.set("unsettleamountbase", pricetaxtotalbase);
        }
        return finBills;
    }

    /**
     * Runs on freshly reloaded bills just before the second save, setting the test pay property
     * from BaseDataTestProvider and quotation "0".
     */
    private static void fillValueInFinApBill(DynamicObject[] finApBillArray) {
        for (DynamicObject finApBill : finApBillArray) {
            finApBill.set("payproperty", BaseDataTestProvider.getPayProperty());
            finApBill.set("quotation", "0");
        }
    }

    /**
     * 执行冲销，返回冲销单
     */
    public static DynamicObject executeAndGetWriteOffBill(long finApBillId) {
        // The write-off must be saved before the lookup, because getWriteOffBillId finds it by
        // querying stored bills.
        executeWriteOff(finApBillId);
        return BusinessDataServiceHelper.loadSingle(getWriteOffBillId(finApBillId), "ap_finapbill");
    }

    public static void executeWriteOff(long finApBillId) {
        // Pushes the payable bill onto ap_finapbill itself with a fixed conversion rule id, then
        // saves the result with "mutex_writeback" set to "false" and asserts the save result.
        List<DynamicObject> writeOffBills = BOTPHelper.push("ap_finapbill", "ap_finapbill", "520819751337865216", Collections.singletonList(finApBillId));
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("mutex_writeback", "false");
        OperationResult result = OperationServiceHelper.executeOperate("save", "ap_finapbill", writeOffBills.toArray(new DynamicObject[0]), operateOption);
        OperationHelper.assertResult(result);
    }

    /**
     * 查询源单生成的冲销单ID
     *
     * @param finApBillId 原始单据id
     * @return 冲销单id
     */
    public static long getWriteOffBillId(long finApBillId) {
        // Looks up a bill whose sourcebillid is the given id and whose iswrittenoff flag is true;
        // the assertion fails the test before getLong can hit a null result.
        QFilter filter = new QFilter("sourcebillid", "=", finApBillId);
        filter.and("iswrittenoff", "=", Boolean.TRUE);
        DynamicObject writeOff = QueryServiceHelper.queryOne("ap_finapbill", "id", new QFilter[]{filter});
        KDAssert.assertEquals("未生成冲销单", false, writeOff == null);
        return writeOff.getLong("id");
    }

    public static long getPremiumBillId(long finApBillId) {
        // Same lookup as getWriteOffBillId, keyed on the ispremium flag.
        QFilter filter = new QFilter("sourcebillid", "=", finApBillId);
        filter.and("ispremium", "=", Boolean.TRUE);
        DynamicObject premiumBill = QueryServiceHelper.queryOne("ap_finapbill", "id", new QFilter[]{filter});
        KDAssert.assertEquals("未生成质保金单", false, premiumBill == null);
        return premiumBill.getLong("id");
    }



    public static long getTransBillId(long finApBillId) {
        // Same lookup as getWriteOffBillId, keyed on the istanspay flag.
        QFilter filter = new QFilter("sourcebillid", "=", finApBillId);
        filter.and("istanspay", "=", Boolean.TRUE);
        DynamicObject transBill = QueryServiceHelper.queryOne("ap_finapbill", "id", new QFilter[]{filter});
        KDAssert.assertEquals("未生成转付单", false, transBill == null);
        return transBill.getLong("id");
    }
}
