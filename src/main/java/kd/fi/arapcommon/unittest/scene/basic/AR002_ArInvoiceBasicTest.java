/*
 * Tests the receivable invoice form by driving it through a simulator helper, starting from the
 * invoice list view that the framework provides. initData deletes earlier invoices with the three
 * test bill numbers, loads a material and a tax class code, and filters the list by the test
 * organisation. Each test first calls fillFieldValues, which opens a new invoice and stores its
 * view and model in shared fields. The other private helpers and every model call rely on those
 * fields. Tests then set entry values, check computed amounts with validateArInvoiceBill, and save
 * under a bill number that a later initData run will delete.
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
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.unittest.AbstractJUnitTestPlugIn;
import kd.fi.arapcommon.unittest.framework.dataprovider.BaseDataTestProvider;
import kd.fi.arapcommon.unittest.framework.helper.SimulatorTestHelper;

import org.junit.Test;

/**
 * 整机加载测试-销售应收-AR002-开票单基础场景测试
 */
public class AR002_ArInvoiceBasicTest extends AbstractJUnitTestPlugIn {

	/**
	 * Runs list clicks and raw client action strings against the views; it is built with this test
	 * so it can work with this plugin's view.
	 */
	private SimulatorTestHelper util;
	/**
	 * Null until fillFieldValues runs; each call replaces it with a freshly opened invoice, so a
	 * test never sees rows left by another test.
	 */
	private IFormView invoiceView;
	private IDataModel model;
	/**
	 * Loaded once in initData and reused as the entry material in every test.
	 */
	private DynamicObject material;
	private DynamicObject taxClassCode;


	public AR002_ArInvoiceBasicTest() {
		super();
		util = new SimulatorTestHelper(this);
		invoiceView = null;
		model = null;
		material = null;
		taxClassCode = null;
	}

	/**
	 * Runs before the tests, so deleting by bill number lets each save reuse the same numbers
	 * without clashing with an earlier run.
	 */
	@Override
	public void initData() {
		super.initData();
		// 清理开票单
		List<String> deleteInvoices = Arrays.asList("ArInvoiceBasicTest_1", "ArInvoiceBasicTest_2","ArInvoiceBasicTest_3");
		DeleteServiceHelper.delete("ar_invoice", new QFilter[] {
				new QFilter("billno", "in", deleteInvoices) });
		// 获取数据
		long orgId = BaseDataTestProvider.getDetailInitOrg().getLong("id");
		material = BaseDataTestProvider.getMaterial();
		// No filter conditions are given, so the tests use whichever tax class code record the
		// cache returns.
		taxClassCode = BusinessDataServiceHelper.loadSingleFromCache("er_taxclasscode", new QFilter[] {});
		// 按组织查询开票单列表
		String param = "[{\"key\":\"filtercontainerap\",\"methodName\":\"commonSearch\",\"args\":[[],[{\"FieldName\":[\"biztype\"],"
				+ "\"Value\":[\"\"],\"Compare\":[\"\"]},{\"FieldName\":[\"invoicetype\"],\"Value\":[\"\"],\"Compare\":"
				+ "[\"\"]},{\"FieldName\":[\"billstatus\"],\"Value\":[\"\"],\"Compare\":[\"\"]},{\"FieldName\":[\"org.id\"],"
				+ "\"Value\":[\"" + orgId + "\"],\"Compare\":[\"\"]},{\"FieldName\":[\"bizdate\"],\"Value\":[\"\"],\"Compare\":"
				+ "[\"13\"]}],\"entry\"],\"postData\":[{},[]]}]";
		// The cast holds because this plugin runs on the invoice list; the new-invoice button
		// clicked later in fillFieldValues is on this list.
		util.invokeAction((IListView) this.getView(), param);
	}

	/**
	 * 开票单本端金额计算场景
	 */
	@Test
	@TestMethod(1)
	@DisplayName("开票单本端金额计算场景")
	public void invoiceAmountChange() {
		// 填充字段数据
		this.fillFieldValues();
		// 不含税
		model.setValue("isincludetax", false);
		// 场景1：不含税，录入单价和按合计优惠，然后改变数量看返回值是否正确
		// 设置分录商品
		model.setValue("e_material", material, 0);
		// 设置税分类编码
		model.setValue("e_taxclass", taxClassCode, 0);
		// 设置单价
		model.setValue("e_unitprice", new BigDecimal(100), 0);
		// 优惠方式改为 按合计
		model.setValue("e_discountmode", "TOTAL", 0);
		// 设置优惠金额
		model.setValue("e_discountamount", new BigDecimal(20), 0);
		// 总金额=合计金额-优惠金额=80
		validateArInvoiceBill(0, new BigDecimal(100), new BigDecimal(80), BigDecimal.ZERO, new BigDecimal(80), false);
		// Only the quantity changes; the test expects the whole-row discount result to double from
		// 80 to 160.
		model.setValue("e_quantity", 2, 0);
		// 总金额=数量*合计金额-优惠金额=160
		validateArInvoiceBill(0, new BigDecimal(100), new BigDecimal(160), BigDecimal.ZERO, new BigDecimal(160), false);

		// 场景2：录入单价、优惠率和税额，然后改变数量看返回值是否正确
		// 新增一行
		addNewLine();
		// 设置分录商品
		model.setValue("e_material", material, 1);
		// 设置税分类编码
		model.setValue("e_taxclass", taxClassCode, 1);
		// 设置单价
		model.setValue("e_unitprice", new BigDecimal(100), 1);
		// 优惠方式改为 按比例
		model.setValue("e_discountmode", "PERCENT", 1);
		// 设置优惠率
		model.setValue("e_discountrate", new BigDecimal(20), 1);
		// 设置isfx为是
		model.setValue("isfx", true);
		// 设置税额
		model.setValue("e_tax", new BigDecimal(20), 1);
		// 设置完之后，金额=60，税额=20，价税合计=80
		validateArInvoiceBill(1, new BigDecimal(100), new BigDecimal(60), new BigDecimal(20), new BigDecimal(80), false);
		// 设置isfx为否
		model.setValue("isfx", false);
		// isfx is reset before the quantity change, and the expected tax then drops to zero, so
		// the tax of 20 set earlier no longer appears in the result.
		model.setValue("e_quantity", 2, 1);
		// 总金额=数量*合计金额-优惠金额=160
		validateArInvoiceBill(1, new BigDecimal(100), new BigDecimal(160), BigDecimal.ZERO, new BigDecimal(160), false);

		// 场景3：含税，录入价税合计和按单位优惠，然后改变数量看返回值是否正确
		// 新增一行
		addNewLine();
		// 含税
		model.setValue("isincludetax", true);
		// 设置分录商品
		model.setValue("e_material", material, 2);
		// 设置税分类编码
		model.setValue("e_taxclass", taxClassCode, 2);
		// 设置价税合计
		model.setValue("e_recamount", new BigDecimal(100), 2);
		// 优惠方式改为 按单位
		model.setValue("e_discountmode", "PERUNIT", 2);
		// 设置优惠率
		model.setValue("e_discountrate", new BigDecimal(20), 2);
		// The row is tax-inclusive with a total of 100 and a per-unit discount of 20, so the
		// expected unit price is 100 + 20 = 120.
		validateArInvoiceBill(2, new BigDecimal(120), new BigDecimal(100), BigDecimal.ZERO, new BigDecimal(100), false);
		// 改变数量
		model.setValue("e_quantity", 2, 2);
		// With quantity 2 the total stays 100, and the expected unit price becomes 100 / 2 + 20 =
		// 70.
		validateArInvoiceBill(2, new BigDecimal(70), new BigDecimal(100), BigDecimal.ZERO, new BigDecimal(100), false);
		
		// 保存
		invoiceView.invokeOperation("save");
		// The result of the first save is not checked; the bill number is set after it, and only
		// the second save's result is asserted.
		model.setValue("billno", "ArInvoiceBasicTest_1");
		OperationResult saveResult = invoiceView.invokeOperation("save");
		assertEquals("保存失败", true, saveResult.isSuccess());
	}

	/**
	 * 开票单-复制行-保存
	 */
	@Test
	@TestMethod(2)
	@DisplayName("开票单-复制行-保存")
	public void invoiceCopyEntry() {
		// 填充字段数据
		this.fillFieldValues();
		// 设置分录商品
		model.setValue("e_material", material, 0);
		// 设置税分类编码
		model.setValue("e_taxclass", taxClassCode, 0);
		// 设置价税合计
		model.setValue("e_recamount", new BigDecimal(100), 0);
		// 选中第一行
		String selectOne = "[{\"key\":\"entry\",\"methodName\":\"entryRowClick\",\"args\":[0],\"postData\":[{\"entry\":"
				+ "{\"fieldKey\":\"e_spectype\",\"row\":0,\"selRows\":[0],\"isClientNewRow\":false,\"clientNewRows\":\"\","
				+ "\"selDatas\":[]}},[]]}]";
		// Selects row 0 so the copy toolbar item that follows has a source row.
		util.invokeAction(invoiceView, selectOne);
		// 复制行
		String copyRow = "[{\"key\":\"advcontoolbarap\",\"methodName\":\"itemClick\",\"args\":[\"copyentryrow\",\"copyentryrow\"],"
				+ "\"postData\":[{},[]]}]";
		// The copy is expected at index 1 with the same price and total of 100 as row 0, and the
		// header totals must then cover both rows.
		util.invokeAction(invoiceView, copyRow);
		// 校验复制出的行及分录汇总与表头一致
		validateArInvoiceBill(1, new BigDecimal(100), new BigDecimal(100), BigDecimal.ZERO, new BigDecimal(100), false);
		
		// 保存
		invoiceView.invokeOperation("save");
		model.setValue("billno", "ArInvoiceBasicTest_2");
		OperationResult saveResult = invoiceView.invokeOperation("save");
		assertEquals("保存失败", true, saveResult.isSuccess());
	}

	/**
	 * 保存校验复杂数据
	 */
	@Test
	@TestMethod(3)
	@DisplayName("开票单复杂数据保存校验")
	public void invoiceComplexData() {
		// 填充字段数据
		this.fillFieldValues();
		// 设置分录商品
		model.setValue("e_material", material, 0);
		// 设置税分类编码
		model.setValue("e_taxclass", taxClassCode, 0);
		// 币种和汇率信息
		model.setValue("currency", BaseDataTestProvider.getCurrencyUSD());
		// The exchange-rate table, date and rate are set along with the USD currency, so the local
		// amount fields checked later in validateArInvoiceBill are filled from a non-trivial rate.
		model.setValue("exratetable", BaseDataTestProvider.getExtrateTable());
		model.setValue("exratedate", new Date());
		model.setValue("exchangerate", new BigDecimal("6.3045"));
		// 设置价税合计
		model.setValue("e_recamount", new BigDecimal(100), 0);
		// 税率
		model.setValue("taxrateid", BaseDataTestProvider.getTaxRate(), 0);
		// 优惠方式改为 按单位
		model.setValue("e_discountmode", "PERUNIT", 0);
		// 设置优惠率
		model.setValue("e_discountrate", new BigDecimal(20), 0);
		
		// 保存
		invoiceView.invokeOperation("save");
		// Again the first save's result is ignored; the entry amounts are only checked after the
		// asserted save.
		model.setValue("billno", "ArInvoiceBasicTest_3");
		OperationResult saveResult = invoiceView.invokeOperation("save");
		assertEquals("保存失败", true, saveResult.isSuccess());
		
		// 校验分录金额信息
		validateArInvoiceBill(0, new BigDecimal("106.1946902655"), new BigDecimal("88.4955752212"), new BigDecimal("11.5044247788"), new BigDecimal(100), true);
	}

	/**
	 * 校验开票单指定行的单价、金额、税额、价税合计，以及分录汇总等于表头，不等于就用例失败
	 */
	private void validateArInvoiceBill(int index, BigDecimal ePrice, BigDecimal eAmount, BigDecimal eTax, BigDecimal eRecAmount, boolean isComplexData) {
		// 价税合计
		BigDecimal recAmount = BigDecimal.ZERO;
		// 本币价税合计
		BigDecimal recLocalAmt = BigDecimal.ZERO;
		// 金额
		BigDecimal amount = BigDecimal.ZERO;
		// 本币金额
		BigDecimal localAmt = BigDecimal.ZERO;
		// 税额
		BigDecimal tax = BigDecimal.ZERO;
		// 已关联金额
		BigDecimal associatedAmt = BigDecimal.ZERO;
		// Every row is summed and checked for write-off fields, but only the row at index is
		// compared with the expected price and amounts.
		DynamicObjectCollection entry = model.getEntryEntity("entry");
		
		// 复杂数据要按币种精度取预期值
		if (isComplexData) {
			// Stored amounts are rounded to the currency precision while the expected values carry
			// ten decimals, so the expected values are rounded here to match.
			DynamicObject baseCurrency = (DynamicObject) model.getValue("currency");
			// With no currency the precision falls back to 2; for example 88.4955752212 becomes
			// 88.50 and 11.5044247788 becomes 11.50, while the expected unit price is never
			// rounded.
			int localPrecision = ObjectUtils.isEmpty(baseCurrency) ? 2: baseCurrency.getInt("amtprecision");
			eAmount = eAmount.setScale(localPrecision, RoundingMode.HALF_UP);
			eRecAmount = eRecAmount.setScale(localPrecision, RoundingMode.HALF_UP);
			eTax = eTax.setScale(localPrecision, RoundingMode.HALF_UP);
		}

		// 遍历分录汇总金额、本币金额等相关信息
		for (int i = 0; i < entry.size(); i++) {
			DynamicObject row = entry.get(i);
			// 读取分录金额
			BigDecimal e_amount = row.getBigDecimal("e_amount");
			BigDecimal e_localamt = row.getBigDecimal("e_localamt");
			BigDecimal e_tax = row.getBigDecimal("e_tax");
			BigDecimal e_recamount = row.getBigDecimal("e_recamount");
			BigDecimal e_reclocalamt = row.getBigDecimal("e_reclocalamt");
			BigDecimal e_associatedamt = row.getBigDecimal("e_associatedamt");
			// 累计各金额
			recAmount = recAmount.add(row.getBigDecimal("e_recamount"));
			recLocalAmt = recLocalAmt.add(row.getBigDecimal("e_reclocalamt"));
			amount = amount.add(row.getBigDecimal("e_amount"));
			localAmt = localAmt.add(row.getBigDecimal("e_localamt"));
			tax = tax.add(row.getBigDecimal("e_tax"));
			associatedAmt = associatedAmt.add(row.getBigDecimal("e_associatedamt"));
			
			// The expected price, amount, tax and total apply only to this row; other rows affect
			// only the header totals.
			if (index == i) {
				// 单价,如果跟预期值不一样,就用例失败
				assertEquals(String.format("开票单第%s行单价与期待值不一致", i), 0, row.getBigDecimal("e_unitprice").compareTo(ePrice));
				// 金额,如果跟预期值不一样,就用例失败
				assertEquals(String.format("开票单第%s行金额与期待值不一致", i), 0, e_amount.compareTo(eAmount));
				// 税额,如果跟预期值不一样,就用例失败
				assertEquals(String.format("开票单第%s行税额与期待值不一致", i), 0, e_tax.compareTo(eTax));
				// 价税合计,如果跟预期值不一样,就用例失败
				assertEquals(String.format("开票单第%s行价税合计与期待值不一致", i), 0, e_recamount.compareTo(eRecAmount));
			}

			// 已红冲金额
			assertEquals(String.format("开票单第%s行已红冲金额与期待值不一致", i), 0, row.getBigDecimal("e_verifiedwriteoffamt").compareTo(BigDecimal.ZERO));
			// 未红冲金额
			assertEquals(String.format("开票单第%s行未红冲金额与期待值不一致", i), 0, row.getBigDecimal("e_unverifiedwriteoffamt").compareTo(e_recamount));
			// 已红冲数量
			assertEquals(String.format("开票单第%s行已红冲数量与期待值不一致", i), 0, row.getInt("e_verifiedwriteoffqty"));
			// 未红冲数量
			assertEquals(String.format("开票单第%s行未红冲数量与期待值不一致", i), row.getInt("e_quantity"), row.getInt("e_unverifiedwriteoffqty"));
			// 已关联金额
			assertEquals(String.format("开票单第%s行已关联金额与期待值不一致", i), 0, row.getBigDecimal("e_associatedamt").compareTo(BigDecimal.ZERO));
		}

		// 分录汇总的各金额等于表头，不等于就用例失败
		boolean flag = recAmount.compareTo((BigDecimal) model.getValue("recamount")) == 0
				&& recLocalAmt.compareTo((BigDecimal) model.getValue("reclocalamt")) == 0
				&& amount.compareTo((BigDecimal) model.getValue("amount")) == 0
				&& localAmt.compareTo((BigDecimal) model.getValue("localamt")) == 0
				&& tax.compareTo((BigDecimal) model.getValue("tax")) == 0
				&& associatedAmt.compareTo((BigDecimal) model.getValue("associatedamt")) == 0;
		// All six sums must equal their header fields at once; a single message covers any
		// mismatch, so it does not name which total differs.
		assertEquals("收票单分录汇总不等于表头", true, flag);
		// 表头已关联金额等于0
		assertEquals("收票单表头已关联金额不等于0", 0, BigDecimal.ZERO.compareTo((BigDecimal) model.getValue("associatedamt")));
	}

	/**
	 * 填充字段值
	 */
	private void fillFieldValues() {
		// 获取开票单新单界面，并缓存视图和模型
		invoiceView = util.clickBarItemReturnChildView((IListView) this.getView(), "tblnew", "new");
		model = invoiceView.getModel();
		// 开票客户
		DynamicObject customer = BaseDataTestProvider.getCustomer();
		// The same customer record is used as both the account and the buyer, and the buyer name
		// is copied from its name field.
		model.setValue("asstact", customer);
		// 备注
		model.setValue("remark", "开票单新单元测试本端测试数据，勿动");
		// 开票单主体信息
		model.setValue("sellertin", "测试市示例路1号");
		model.setValue("selleraddr", "测试市示例路1号");
		// 开票单客户信息
		model.setValue("buyer", customer);
		model.setValue("buyername", customer.getString("name"));
		model.setValue("buyertin", "测试市示例路1号");
		model.setValue("buyeraddr", "测试市示例路1号");
		model.setValue("buyertel", "测试市示例路1号");
	}

	/**
	 * 开票单新增一行
	 */
	private void addNewLine() {
		// 新增一行
		String param = "[{\"key\":\"advcontoolbarap\",\"methodName\":\"itemClick\",\"args\":[\"newentry\",\"newentry\"],\"postData\":[{},[]]}]";
		// Appends an entry row; the callers then address it by the next index, 1 after the first
		// call and 2 after the second.
		util.invokeAction(invoiceView, param);
	}
}
