/*
 * Drives the payable invoice form through scripted UI actions and checks the amounts it computes.
 * initData deletes invoices left by earlier runs under the fixed bill numbers and filters the list
 * view by the test organization. Each test first calls fillFieldValues, which opens a new invoice
 * from that list and fills the shared invoiceView and model fields that addNewLine and
 * validateApInvoiceBill then use. Tests set header and entry fields, check the recalculated row
 * and header amounts, and save under a fixed bill number so the next run's cleanup can find the
 * record.
 */
package kd.fi.arapcommon.unittest.scene.basic;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.unittest.DisplayName;
import kd.bos.form.unittest.TestMethod;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.unittest.AbstractJUnitTestPlugIn;
import kd.fi.arapcommon.unittest.framework.dataprovider.BaseDataTestProvider;
import kd.fi.arapcommon.unittest.framework.helper.SimulatorTestHelper;
import kd.fi.arapcommon.util.DateUtils;

import org.junit.Test;

public class AP002_ApInvoiceBasicTest extends AbstractJUnitTestPlugIn {
    /**
     * Helper bound to this plug-in that replays client-side JSON actions against list and form
     * views.
     */
    private SimulatorTestHelper util = new SimulatorTestHelper(this);
    /**
     * Null until fillFieldValues runs, so addNewLine and validateApInvoiceBill must only be called
     * after it in each test.
     */
    private IFormView invoiceView = null;
    private IDataModel model = null;
    /**
     * Loaded once in initData and set as the material on every entry row the tests fill.
     */
    private DynamicObject material = null;

    @Override
    public void initData() {
        super.initData();
        // 删除原有数据
        List<String> deleteInvoices = Arrays.asList("ApInvoiceBasic_1", "ApInvoiceBasic_2", "ApInvoiceBasic_3", "ApInvoiceBasic_4", "ApInvoiceBasic_5");
        // Removes earlier records by bill number, because the save steps below reuse exactly these
        // numbers on every run.
        DeleteServiceHelper.delete("ap_invoice", new QFilter[]{new QFilter("billno", "in", deleteInvoices)});
        long orgId = BaseDataTestProvider.getDetailInitOrg().getLong("id");
        material = BaseDataTestProvider.getMaterial();
        // Replays the list's common search with the detail-init organization id in the org.id
        // filter. fillFieldValues later clicks New on this filtered list.
        String param = "[{\"key\":\"filtercontainerap\",\"methodName\":\"commonSearch\",\"args\":[[],[{\"FieldName\":[\"biztype\"],\"Value\":[\"\"],\"Compare\":[\"\"]},{\"FieldName\":[\"invoicetype\"],\"Value\":[\"\"],\"Compare\":[\"\"]},{\"FieldName\":[\"billstatus\"],\"Value\":[\"\"],\"Compare\":[\"\"]},{\"FieldName\":[\"issuedate\"],\"Value\":[\"13\"],\"Compare\":[\"13\"]},{\"FieldName\":[\"org.id\"],\"Value\":[\"" + orgId + "\"],\"Compare\":[\"\"]}],\"entry\"],\"postData\":[{},[]]}]";
        util.invokeAction((IListView) getView(), param);
    }

    @TestMethod(1)
    @DisplayName("收票单本端金额计算场景")
    @Test
    public void invoiceAmountChange() {
        // Every test starts from a fresh invoice, and this call replaces the shared model and
        // invoiceView.
        fillFieldValues();
        // With tax excluded, rows 0 and 1 are checked against tax-exclusive values.
        model.setValue("isincludetax", Boolean.FALSE);
        // 校验正向流程下，单价-折扣，反算含税总价
        model.setValue("material", material, 0);
        model.setValue("price", new BigDecimal(100), 0);
        // TOTAL mode with discountamt 20 on price 100 is expected to give amount 80, tax 0 and
        // total 80 on row 0.
        model.setValue("discountmode", "TOTAL", 0);
        model.setValue("discountamt", new BigDecimal(20), 0);
        validateApInvoiceBill(0, new BigDecimal(100), new BigDecimal(80), BigDecimal.ZERO, new BigDecimal(80), false);
        // After quantity is set to 2, row 0 is expected at amount and total 160, with the price
        // still 100.
        model.setValue("quantity", 2, 0);
        validateApInvoiceBill(0, new BigDecimal(100), new BigDecimal(160), BigDecimal.ZERO, new BigDecimal(160), false);
        // Appends row 1 through the toolbar, so the following setValue calls with index 1 have a
        // row to write to.
        addNewLine();
        // 校验折扣率场景正向流程
        model.setValue("material", material, 1);
        model.setValue("price", new BigDecimal(100), 1);
        model.setValue("discountmode", "PERCENT", 1);
        model.setValue("discountrate", new BigDecimal(20), 1);
        // isfx is switched on before e_tax is set to 20, giving expected amount 60, tax 20 and
        // total 80. It is switched off again before quantity changes, after which tax is expected
        // back at 0 and total at 160.
        model.setValue("isfx", Boolean.TRUE);
        model.setValue("e_tax", new BigDecimal(20), 1);
        validateApInvoiceBill(1, new BigDecimal(100), new BigDecimal(60), new BigDecimal(20), new BigDecimal(80), false);
        model.setValue("isfx", Boolean.FALSE);
        model.setValue("quantity", 2, 1);
        validateApInvoiceBill(1, new BigDecimal(100), new BigDecimal(160), BigDecimal.ZERO, new BigDecimal(160), false);
        // 含税场景
        addNewLine();
        // With tax included, row 2 is driven from e_pricetaxtotal 100. With PERUNIT rate 20 it is
        // expected at price 120 and amount 100, and at price 70 once quantity is 2.
        model.setValue("isincludetax", Boolean.TRUE);
        model.setValue("material", material, 2);
        model.setValue("e_pricetaxtotal", new BigDecimal(100), 2);
        model.setValue("discountmode", "PERUNIT", 2);
        model.setValue("discountrate", new BigDecimal(20), 2);
        validateApInvoiceBill(2, new BigDecimal(120), new BigDecimal(100), BigDecimal.ZERO, new BigDecimal(100), false);
        model.setValue("quantity", 2, 2); // 验证修改数量后，是否正常计算折扣数额
        validateApInvoiceBill(2, new BigDecimal(70), new BigDecimal(100), BigDecimal.ZERO, new BigDecimal(100), false);
        // 保存验证
        invoiceView.invokeOperation("save");
        model.setValue("billno","ApInvoiceBasic_1");
        OperationResult saveResult = invoiceView.invokeOperation("save");
        assertEquals("保存失败", true, saveResult.isSuccess());
    }

    @TestMethod(2)
    @DisplayName("收票单-复制行-保存")
    @Test
    public void invoiceCopyEntry() {
        fillFieldValues();
        model.setValue("material", material, 0);
        model.setValue("e_pricetaxtotal", new BigDecimal(100), 0);

        // Clicks row 0 with price focused, so the copy action below has a selected row to
        // duplicate.
        String selectOne = "[{\"key\":\"entry\",\"methodName\":\"entryRowClick\",\"args\":[0],\"postData\":[{\"entry\":{\"fieldKey\":\"price\",\"row\":0,\"selRows\":[0],\"isClientNewRow\":false,\"clientNewRows\":\"\",\"selDatas\":[]}},[]]}]";
        util.invokeAction(invoiceView, selectOne);

        String copyRow = "[{\"key\":\"advcontoolbarap\",\"methodName\":\"itemClick\",\"args\":[\"copyentry\",\"copyentryrow\"],\"postData\":[{},[]]}]";
        // The copy produces row 1, which must match row 0: price, amount and total 100, and zero
        // tax.
        util.invokeAction(invoiceView, copyRow);
        validateApInvoiceBill(1, new BigDecimal(100), new BigDecimal(100), BigDecimal.ZERO, new BigDecimal(100), false);
        invoiceView.invokeOperation("save");
        model.setValue("billno","ApInvoiceBasic_2");
        OperationResult saveResult = invoiceView.invokeOperation("save");
        assertEquals("保存失败", true, saveResult.isSuccess());
    }

    @TestMethod(3)
    @DisplayName("收票单复杂数据保存校验")
    @Test
    public void invoiceComplexData() {
        fillFieldValues();
        model.setValue("material", material, 0);
        // A USD currency, exchange rate 6.3045 and a tax rate exercise the foreign-currency and
        // tax paths. The row is only checked after the save succeeds.
        model.setValue("currency", BaseDataTestProvider.getCurrencyUSD());
        model.setValue("exratetable", BaseDataTestProvider.getExtrateTable());
        model.setValue("exratedate", new Date());
        model.setValue("exchangerate", new BigDecimal("6.3045"));
        model.setValue("e_pricetaxtotal", new BigDecimal(100), 0);
        model.setValue("taxrateid", BaseDataTestProvider.getTaxRate(), 0);
        model.setValue("discountmode", "PERUNIT", 0);
        model.setValue("discountrate", new BigDecimal(20), 0);

        invoiceView.invokeOperation("save");
        model.setValue("billno", "ApInvoiceBasic_3");
        OperationResult saveResult = invoiceView.invokeOperation("save");
        assertEquals("保存失败", true, saveResult.isSuccess());

        // 期望单价：106.1946902655 金额：88.4955752212 税额：11.5044247788 价税合计：100
        validateApInvoiceBill(0, new BigDecimal("106.1946902655"), new BigDecimal("88.4955752212"), new BigDecimal("11.5044247788"), new BigDecimal(100), true);
    }

    @TestMethod(4)
    @DisplayName("收票单-propertyChanged事件触发")
    @Test
    public void invoicePropertyChanged() {
        fillFieldValues();
        model.setValue("material", material, 0);
        model.setValue("e_pricetaxtotal", new BigDecimal(100), 0);

        // Setting invoicetype to GE fires the property change that must leave istaxdeduction
        // false.
        model.setValue("invoicetype","GE");
        assertEquals("普通发票(纸质)时，收票单进项税抵扣标识应为否", Boolean.FALSE, model.getValue("istaxdeduction"));

        Date lastDay = DateUtils.getLastDay(new Date(), -1);
        // Changing issuedate must copy the same date into lastpaydate. compareTo returning 0
        // requires equal millisecond values.
        model.setValue("issuedate", lastDay);
        assertEquals("最迟付款日期联动赋值错误", 0, lastDay.compareTo((Date) model.getValue("lastpaydate")));

        invoiceView.invokeOperation("save");
        model.setValue("billno", "ApInvoiceBasic_4");
        OperationResult saveResult = invoiceView.invokeOperation("save");
        assertEquals("保存失败", true, saveResult.isSuccess());

        // 期望单价：100 金额：100 税额：0 价税合计：100
        validateApInvoiceBill(0, new BigDecimal(100), new BigDecimal(100), BigDecimal.ZERO, new BigDecimal(100), false);
    }

    /**
     * Checks one chosen row against expected price, amount, tax and total, then applies per-row
     * rules to every row and checks that the header totals equal the row sums. All comparisons use
     * compareTo, so 80 and 80.00 count as equal. For complex data, the expected amount, tax and
     * total are first rounded HALF_UP to the currency's amtprecision, or to 2 when no currency is
     * set. For example, at precision 2, 88.4955752212, 11.5044247788 and 100 become 88.50, 11.50
     * and 100.00, while the expected price stays unrounded.
     */
    private void validateApInvoiceBill(int index, BigDecimal ePrice, BigDecimal eAmount, BigDecimal eTax, BigDecimal ePriceTaxTotal, boolean isComplexData) {
        BigDecimal priceTaxTotal = BigDecimal.ZERO;
        BigDecimal priceTaxTotalBase = BigDecimal.ZERO;
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal amountBase = BigDecimal.ZERO;
        BigDecimal tax = BigDecimal.ZERO;
        BigDecimal unRelatedAmt = BigDecimal.ZERO;
        BigDecimal unMatchAmt = BigDecimal.ZERO;
        DynamicObjectCollection entry = model.getEntryEntity("entry");
        if (isComplexData) {
            DynamicObject baseCurrency = (DynamicObject) model.getValue("currency");
            int localPrecision = ObjectUtils.isEmpty(baseCurrency) ? 2 : baseCurrency.getInt("amtprecision");
            eAmount = eAmount.setScale(localPrecision, RoundingMode.HALF_UP);
            ePriceTaxTotal = ePriceTaxTotal.setScale(localPrecision, RoundingMode.HALF_UP);
            eTax = eTax.setScale(localPrecision, RoundingMode.HALF_UP);
        }
        for (int i = 0; i < entry.size(); i++) {
            DynamicObject row = entry.get(i);
            BigDecimal e_amount = row.getBigDecimal("e_amount");
            BigDecimal e_amountbase = row.getBigDecimal("e_amountbase");
            BigDecimal e_tax = row.getBigDecimal("e_tax");
            BigDecimal e_pricetaxtotal = row.getBigDecimal("e_pricetaxtotal");
            BigDecimal e_pricetaxtotalbase = row.getBigDecimal("e_pricetaxtotalbase");
            BigDecimal e_unrelatedamt = row.getBigDecimal("e_unrelatedamt");
            BigDecimal e_relatedamt = row.getBigDecimal("e_relatedamt");
            BigDecimal e_unmatchamt = row.getBigDecimal("e_unmatchamt");

            // 校验表体行  单价、金额、税额、含税合计
            if (index == i) {
                assertEquals(String.format("收票单第%s行单价与期待值不一致", i), 0, row.getBigDecimal("price").compareTo(ePrice));
                assertEquals(String.format("收票单第%s行金额与期待值不一致", i), 0, e_amount.compareTo(eAmount));
                assertEquals(String.format("收票单第%s行税额与期待值不一致", i), 0, e_tax.compareTo(eTax));
                assertEquals(String.format("收票单第%s行价税合计与期待值不一致", i), 0, e_pricetaxtotal.compareTo(ePriceTaxTotal));
            }

            priceTaxTotal = priceTaxTotal.add(e_pricetaxtotal);
            priceTaxTotalBase = priceTaxTotalBase.add(e_pricetaxtotalbase);
            amount = amount.add(e_amount);
            amountBase = amountBase.add(e_amountbase);
            tax = tax.add(e_tax);
            unRelatedAmt = unRelatedAmt.add(e_unrelatedamt);
            unMatchAmt = unMatchAmt.add(e_unmatchamt);

            // Every row must show zero related amount, unrelated and unmatched amounts equal to
            // its price-tax total, and an unmatched quantity equal to its quantity.
            assertEquals(String.format("收票单第%s行已关联金额与期待值不一致", i), 0, e_relatedamt.compareTo(BigDecimal.ZERO));
            assertEquals(String.format("收票单第%s行未关联金额与期待值不一致", i), 0, e_unrelatedamt.compareTo(e_pricetaxtotal));
            assertEquals(String.format("收票单第%s行未匹配金额与期待值不一致", i), 0, e_unmatchamt.compareTo(e_pricetaxtotal));
            assertEquals(String.format("收票单第%s行未匹配数量与期待值不一致", i), true, row.getInt("e_unmatchqty") == row.getInt("quantity"));
        }

        // The seven header totals must each equal the sum of the matching row field. One assertion
        // covers them all, so a failure does not say which field differs.
        boolean flag = priceTaxTotal.compareTo((BigDecimal) model.getValue("pricetaxtotal")) == 0
                && priceTaxTotalBase.compareTo((BigDecimal) model.getValue("pricetaxtotalbase")) == 0
                && amount.compareTo((BigDecimal) model.getValue("amount")) == 0
                && amountBase.compareTo((BigDecimal) model.getValue("amountbase")) == 0
                && tax.compareTo((BigDecimal) model.getValue("tax")) == 0
                && unRelatedAmt.compareTo((BigDecimal) model.getValue("unrelatedamt")) == 0
                && unMatchAmt.compareTo((BigDecimal) model.getValue("unmatchamt")) == 0;

        // 校验表头
        assertEquals("收票单分录汇总不等于表头", true, flag);
        // The header's unrelated and unmatched amounts are also checked directly against the
        // summed price-tax total.
        assertEquals("收票单表头未关联金额不等于价税合计", 0, priceTaxTotal.compareTo((BigDecimal) model.getValue("unrelatedamt")));
        assertEquals("收票单表头未匹配金额不等于价税合计", 0, priceTaxTotal.compareTo((BigDecimal) model.getValue("unmatchamt")));
    }

    /**
     * Opens a new invoice through the list's tblnew/new toolbar item and stores its view and model
     * in the shared fields. It then clears finentry and sets the supplier by id and a remark.
     */
    private void fillFieldValues() {
        // 新增打开收票单
        invoiceView = util.clickBarItemReturnChildView((IListView) getView(), "tblnew", "new");
        // 获取收票单模型
        model = invoiceView.getModel();
        // 删除表体行
        model.deleteEntryData("finentry");
        // 设置表头往来单位
        model.setValue("receivablessupp", BaseDataTestProvider.getSupplier().getLong("id"));
        model.setValue("remark", "收票单新单元测试本端测试数据，勿动");
    }

    private void addNewLine() {
        // Clicks the newentry item of the entry toolbar, which appends a row to entry.
        String param = "[{\"key\":\"advcontoolbarap\",\"methodName\":\"itemClick\",\"args\":[\"newentry\",\"newentry\"],\"postData\":[{},[]]}]";
        util.invokeAction(invoiceView, param);
    }
}
