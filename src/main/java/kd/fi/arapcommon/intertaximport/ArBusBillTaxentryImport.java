/*
 * Checks and completes one imported receivable bill before it is saved. On any failure it logs the
 * error and returns false. beforeImportData validates the header fields, then handles each entry
 * row: it checks the required fields, works out the discounted unit price, gets the tax from
 * TaxentryImportHelper, and derives the row amounts. It then totals the rows into the header,
 * converts amounts to local currency, and either checks the supplied receipt plan or builds a
 * single-row plan. The private helpers read and write the bill through the inherited data field.
 * The numberList set lives as long as the instance, so a "new" import can reject duplicate bill
 * numbers within the same run.
 */
package kd.fi.arapcommon.intertaximport;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.consts.FinARBillModel;
import kd.fi.arapcommon.helper.ArapAbstractImport;
import kd.fi.arapcommon.helper.BaseDataHelper;
import kd.fi.arapcommon.helper.TaxentryImportHelper;
import kd.fi.arapcommon.util.DateUtils;
import kd.fi.arapcommon.util.StringUtils;

public class ArBusBillTaxentryImport extends ArapAbstractImport {

	/**
	 * Bill numbers accepted so far by this instance. beforeImportData creates it lazily and adds a
	 * number only after that bill's entry rows are processed. checkNumberOnly reads it for "new"
	 * imports.
	 */
	private LinkedHashSet<String> numberList = null;

	/**
	 * Runs the checks in a fixed order, because later steps read values that earlier steps write.
	 * Any exception stops the bill, is logged, and makes the method return false.
	 */
	@Override
	public boolean beforeImportData(Map<String, Object> data, Map<String, Object> option,
									List<ImportLogger.ImportLog> importlogs) {
		super.beforeImportData(data, option, importlogs);
		try {
			// A missing isperiod flag counts as an opening-balance bill, so that is the default
			// mode.
			boolean isPeriod = isPeriod(data);
			checkOrgNew("fisaccounting");//检查单据所属组织

			// The set must exist before checkNumberOnly calls contains on it.
			if (numberList == null) {
				numberList = new LinkedHashSet<>();
			}
			checkText("billno", ResManager.loadKDString("单据编号", "ArBusBillTaxentryImport_0", "fi-arapcommon", new Object[0]), true, 80, null);

			String number = (String)data.get("billno");
			checkNumberOnly(number);

			// In opening-balance mode the borrow/lend adjustment bill type is refused, import is
			// refused once initialization is finished, and the bill date is checked against the
			// initialization start date.
			if (isPeriod) {//期初单据模式下：
				JSONObject billtype = (JSONObject)data.get("billtype");
				if (billtype != null) {
					String billtypenumber = billtype.getString("number");
					if ("arfin_borrowar_BT_S".equals(billtypenumber)) {
						throw new Exception(ResManager.loadKDString("借贷项调整，不能导入期初单据。", "ArBusBillTaxentryImport_1", "fi-arapcommon", new Object[0]));
					}
				}
				if (this.init.isFinishInit()) {
					throw new Exception(ResManager.loadKDString("已结束初始化不允许导入期初单据。", "ArBusBillTaxentryImport_2", "fi-arapcommon", new Object[0]));
				}
				checkDate("bizdate", ResManager.loadKDString("单据日期", "ArBusBillTaxentryImport_3", "fi-arapcommon", new Object[0]), true, null, this.init.getStartDate(), (Date)null);
			} else {
				// Regular bills are checked against the current period date, or the start date
				// when no current date is set yet.
				Date currentDate = this.init.getCurrentDate();
				if (ObjectUtils.isEmpty(currentDate)) {
					currentDate = this.init.getStartDate();
				}
				checkDate("bizdate", ResManager.loadKDString("单据日期", "ArBusBillTaxentryImport_3", "fi-arapcommon", new Object[0]), true, currentDate, null, (Date)null);
			}

			this.checkDateCompare("duedate", ResManager.loadKDString("到期日", "ArBusBillTaxentryImport_4", "fi-arapcommon", new Object[0]));
			this.checkAsstact();
			this.checkF7("bd_reccondition", "paycond", ResManager.loadKDString("收款条件", "ArBusBillTaxentryImport_5", "fi-arapcommon", new Object[0]), false, (String)null);
			this.checkF7("bd_settlementtype", "settlementtype", ResManager.loadKDString("结算方式", "ArBusBillTaxentryImport_6", "fi-arapcommon", new Object[0]), false, this.getDefaultSettleType());
			this.checkOrgF7("fisbankroll", "recorg", ResManager.loadKDString("收款组织", "ArBusBillTaxentryImport_7", "fi-arapcommon", new Object[0]), true, (String)null);
			this.checkText("remark", ResManager.loadKDString("备注", "ArBusBillTaxentryImport_8", "fi-arapcommon", new Object[0]), false, 510, null);
			// The status column is dropped from the row data.
			data.remove("billstatus");//单据状态
			JSONObject currencyData = (JSONObject)data.get("currency");
			String currencyNumber = (String)currencyData.get("number");

			// An empty currency number defaults to CNY and is written back into the currency
			// object, so later steps such as checkExchangeRate see it.
			if (ObjectUtils.isEmpty(currencyNumber)) {
				currencyNumber = "CNY";
				currencyData.put("number", currencyNumber);
			}
			QFilter[] filters = new QFilter[]{new QFilter("number", "=", currencyNumber)};
			DynamicObject currency = BusinessDataServiceHelper.loadSingle("bd_currency", "id,number,name,amtprecision,priceprecision", filters);
			if (currency == null) {
				throw new Exception(ResManager.loadKDString("请填写“结算币”。", "ArBusBillTaxentryImport_9", "fi-arapcommon", new Object[0]));
			}

			// These precisions from the currency record control the rounding of every amount and
			// price computed below.
			int amtprecision = currency.getInt("amtprecision");
			int priceprecision = currency.getInt("priceprecision");
			// Must run before calculateLocalAmt, which reads the exchange rate this may fill in.
			this.checkExchangeRate();
			this.checkOrgF7("fissale", "salesorg", ResManager.loadKDString("销售组织", "ArBusBillTaxentryImport_10", "fi-arapcommon", new Object[0]), false, (String)null);
			BigDecimal baddebtamt = getBigDecimal("baddebtamt");
			// Bad-debt is flagged only for a strictly positive bad-debt amount; zero or negative
			// gives false.
			if (baddebtamt.compareTo(BigDecimal.ZERO) > 0) {
				data.put("isbaddebt", Boolean.TRUE);
			} else {
				data.put("isbaddebt", Boolean.FALSE);
			}

			// Each row is checked, then its tax rows from the helper feed sumEntryAmt. Only after
			// every row has amounts can sumAmt total them and calculateLocalAmt convert them.
			JSONArray entryList = (JSONArray)data.get("entry");
			if (entryList != null) {
				for (int seq = 0; seq < entryList.size(); ++seq) {
					JSONObject row = (JSONObject)entryList.get(seq);
					this.checkEntryNull(row, seq);
					this.checkEntryEnum("e_discountmode", ResManager.loadKDString("折扣方式", "ArBusBillTaxentryImport_11", "fi-arapcommon", new Object[0]), row, seq, false, new String[]{"PERCENT", "PERUNIT", "NULL"}, "NULL");
					this.checkEntryEnum("e_corebilltype", ResManager.loadKDString("核心单据类型", "ArBusBillTaxentryImport_12", "fi-arapcommon", new Object[0]), row, seq, false, new String[]{"sm_salorder", "conm_salcontract"}, "");
					this.checkEntryText("e_corebillno", ResManager.loadKDString("核心单据号", "ArBusBillTaxentryImport_13", "fi-arapcommon", new Object[0]), row, seq, false, 80, (String)null);
					this.checkEntryText("e_remark", ResManager.loadKDString("备注", "ArBusBillTaxentryImport_8", "fi-arapcommon", new Object[0]), row, seq, false, 510, (String)null);
					JSONArray taxRowColls = TaxentryImportHelper.checkTaxentry(data, row, seq, "2");
					this.sumEntryAmt(row, amtprecision, priceprecision, taxRowColls);
				}

				this.sumAmt(amtprecision);
				this.calculateLocalAmt();
				this.numberList.add(number);
			}

			/*
				收款计划地录入
			 */
			JSONArray planEntryList = (JSONArray)data.get("planentity");
			// Plan rows are used only when the bill has entries. Each row's remaining and local
			// amounts start from its planpricetax, because nothing is locked or settled yet.
			if (entryList != null && planEntryList != null && planEntryList.size() > 0) {
				BigDecimal exchanegRate = this.getBigDecimal("exchangerate");
				BigDecimal sumpricetax = BigDecimal.ZERO;
				for (int i = 0; i < planEntryList.size(); ++i) {
					JSONObject row = (JSONObject)planEntryList.get(i);
					BigDecimal planRowAmt = this.getEntryBigDecimal(row, "planpricetax");
					sumpricetax = sumpricetax.add(planRowAmt);
					// Local amount is the plan amount times the rate, rounded HALF_DOWN to
					// base-currency precision. For example, 10.125 at rate 1 and precision 2 gives
					// 10.12.
					row.put("planpricetaxloc", planRowAmt.multiply(exchanegRate).setScale(this.baseCurrencyPrecision, RoundingMode.HALF_DOWN));
					row.put("planlockedamt", "0");
					row.put("unplanlockamt", planRowAmt);
					row.put("plansettledamt", "0");
					row.put("plansettledlocamt", "0");
					row.put("unplansettleamt", planRowAmt);
					row.put("unplansettlelocamt", planRowAmt.multiply(exchanegRate).setScale(this.baseCurrencyPrecision, RoundingMode.HALF_DOWN));
				}

				// compareTo ignores scale, so plan rows of 60 and 40.00 match a header total of
				// 100.00. Any other difference rejects the bill.
				if (sumpricetax.compareTo(this.getBigDecimal("recamount")) != 0) {
					throw new Exception(ResManager.loadKDString("收款计划应收金额合计与整单应收金额一致才能保存，请修改后重试。", "ArBusBillTaxentryImport_14", "fi-arapcommon", new Object[0]));
				}
			} else {
				// 收款计划的表体一条数据
				planEntryList = new JSONArray();
				// Without supplied plan rows, one plan row is built that copies the header due
				// date, settlement type and receivable amounts. Remaining amounts equal the full
				// amount.
				JSONObject row = new JSONObject();
				row.put("planduedate", data.get("duedate"));
				row.put("plansettletype", data.get("settlementtype"));
				row.put("planpricetax", data.get("recamount"));
				row.put("planpricetaxloc", data.get("reclocalamt"));
				row.put("planlockedamt", "0");
				row.put("unplanlockamt", data.get("recamount"));
				row.put("plansettledamt", "0");
				row.put("plansettledlocamt", "0");
				row.put("unplansettleamt", data.get("recamount"));
				row.put("unplansettlelocamt", data.get("reclocalamt"));
				planEntryList.add(row);
				data.put("planentity", planEntryList);
			}
			return true;
		} catch (Exception e) {
			// Business exceptions log only their message. Anything else logs the full stack trace,
			// captured through a StringWriter.
			if (e instanceof KDBizException) {
				importlogs.add(new ImportLogger.ImportLog(e.getMessage()));
			} else {
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				e.printStackTrace(pw);
				importlogs.add(new ImportLogger.ImportLog(sw.toString()));

				try {
					pw.close();
					sw.close();
				} catch (IOException e1) {
					throw new RuntimeException(e1);
				}
			}
			// False tells the import framework this bill was rejected.
			return false;
		}
	}

	/**
	 * 新增导入是否重复
	 */
	private void checkNumberOnly(String number) throws Exception {
		// Only the "new" import type checks for duplicates: first within this run's numbers, then
		// against existing ar_busbill records with the same billno. The later case labels are
		// empty, so the other import types pass without a check.
		switch (this.importtype) {
			case "new":
				if (this.numberList.contains(number)) {
					throw new Exception(ResManager.loadKDString("数据已存在 - 无法新增导入。", "ArBusBillTaxentryImport_15", "fi-arapcommon", new Object[0]));
				} else {
					DynamicObject existingBill = BusinessDataServiceHelper.loadSingle("ar_busbill", "id,number,name", new QFilter[]{new QFilter("billno", "=", number)});
					if (existingBill != null) {
						throw new Exception(ResManager.loadKDString("数据已存在 - 无法新增导入。", "ArBusBillTaxentryImport_15", "fi-arapcommon", new Object[0]));
					}
				}
			case "override":
			case "overridenew":
			default:
		}
	}

	/**
	 * 是否带物料
	 */
	private boolean isMaterial() {
		// Sales-fee and other-receivable bill types carry expense items instead of materials. Any
		// other type, or a missing bill type, is treated as carrying materials.
		boolean isMaterial = true;
		JSONObject billtype = (JSONObject)this.data.get("billtype");
		if (billtype != null) {
			String billtypenumber = billtype.getString("number");
			if ("ar_busbill_salefee_BT_S".equals(billtypenumber) || "ar_busbill_other_BT_S".equals(billtypenumber)) {
				isMaterial = false;
			}
		}

		return isMaterial;
	}

	/**
	 * 校验往来户：其他应收按往来类型校验，其余按客户校验
	 */
	private void checkAsstact() throws Exception {
		// An other-receivable bill is recognised either by its localized name or by its number.
		// Its counterparty type comes from the row data and defaults to bos_user. The counterparty
		// is then checked against that entity. Every other bill type is forced to customers.
		JSONObject billType = (JSONObject)this.data.get("billtype");
		if (billType.get("name") != null && ResManager.loadKDString("其他应收", "ArBusBillTaxentryImport_16", "fi-arapcommon", new Object[0]).equals(billType.get("name")) || billType.get("number") != null && "arfin_other_BT_S".equals(billType.get("number"))) {
			String value = (String)this.data.get("asstacttype");
			if (StringUtils.isEmpty(value)) {
				this.data.put("asstacttype", "bos_user");
				value = "bos_user";
			}
			this.checkF7(value, "asstact", ResManager.loadKDString("往来户", "ArBusBillTaxentryImport_17", "fi-arapcommon", new Object[0]), true, (String)null);
		} else {
			this.data.put("asstacttype", "bd_customer");
			this.checkF7("bd_customer", "asstact", ResManager.loadKDString("往来户", "ArBusBillTaxentryImport_17", "fi-arapcommon", new Object[0]), true, (String)null);
		}

	}

	/**
	 * 默认结算方式编码
	 */
	private String getDefaultSettleType() {
		// Returns the number of the first settlement type flagged as default, or null when none
		// exists. checkF7 uses it as the default for the settlement type.
		QFilter filter = new QFilter("isdefault", "=", "1");
		DynamicObject[] settleTypes = BusinessDataServiceHelper.load("bd_settlementtype", "number", new QFilter[]{filter});
		if (settleTypes != null && settleTypes.length > 0) {
			return (String)settleTypes[0].get("number");
		}
		return null;
	}

	/**
	 * 未填汇率时按本位币取汇率
	 */
	private void checkExchangeRate() throws Exception {
		// A bill in the base currency always gets rate "1", replacing any imported value. A
		// foreign-currency bill keeps an imported rate. Otherwise the rate is looked up for
		// currency, base currency and org, using a date derived from the org's cached date.
		JSONObject currency = (JSONObject)this.data.get("currency");
		if (currency.get("number").equals(this.baseCurrency.get("number"))) {
			this.data.put("exchangerate", "1");
		} else {
			Double rate = (Double)this.data.get("exchangerate");
			if (rate == null) {
				BigDecimal exchangeRate = BaseDataHelper.getExchangeRate(currency.getLong("id"), this.baseCurrency.getLong("id"), Long.valueOf(this.orgId), DateUtils.getLastDay(this.cachedDate.get(Long.valueOf(this.orgId)), 1));
				this.data.put("exchangerate", exchangeRate.toPlainString());
			}

		}
	}

	/**
	 * 校验分录必填项
	 */
	private void checkEntryNull(JSONObject row, int seq) throws Exception {
		// Material bills need an existing material. Its model number and base unit fill in the
		// default spec and measure unit, and the base unit is always written to e_baseunit. Bills
		// without materials need an expense item instead. Quantity is required in both cases. Row
		// numbers in messages are seq+1, so they start at 1.
		JSONObject material;
		if (this.isMaterial()) {
			material = (JSONObject)row.get("e_material");
			/*
				物料相关校验规则
			 */
			if (material == null) {
				throw new Exception(String.format(ResManager.loadKDString("第%s行分录，请补充物料。", "ArBusBillTaxentryImport_18", "fi-arapcommon", new Object[0]), seq + 1));
			}

			QFilter filter = new QFilter("number", "=", material.getString("number"));
			DynamicObject materialObj = BusinessDataServiceHelper.loadSingle("bd_material", "id,number,name,modelnum,baseunit.id,baseunit.number", new QFilter[]{filter});
			if (materialObj == null) {
				throw new Exception(String.format(ResManager.loadKDString("第%s行分录，请补充“物料编码”。", "ArBusBillTaxentryImport_19", "fi-arapcommon", new Object[0]), seq + 1));
			}

			this.checkEntryText("e_spectype", ResManager.loadKDString("规格型号", "ArBusBillTaxentryImport_21", "fi-arapcommon", new Object[0]), row, seq, false, 50, materialObj.getString("modelnum"));
			String baseunitNumber = materialObj.getDynamicObject("baseunit").getString("number");
			this.checkEntryF7("bd_measureunits", "e_measureunit", ResManager.loadKDString("计价单位", "ArBusBillTaxentryImport_22", "fi-arapcommon", new Object[0]), row, seq, true, baseunitNumber);
			JSONObject value = new JSONObject();
			value.put("number", baseunitNumber);
			row.put("e_baseunit", value);
		} else {
			this.checkEntryF7("er_expenseitemedit", "e_expenseitem", ResManager.loadKDString("费用项目", "ArBusBillTaxentryImport_23", "fi-arapcommon", new Object[0]), row, seq, true, (String)null);
		}

		Object value = row.get("e_quantity");
		if (value == null) {
			throw new Exception(String.format(ResManager.loadKDString("第%s行分录，请补充数量。", "ArBusBillTaxentryImport_24", "fi-arapcommon", new Object[0]), seq + 1));
		}
	}

	/**
	 * 计算金额
	 */
	private void sumAmt(int amtprecision) {
		// Sums five entry amounts over all rows and writes the header totals, rounded HALF_DOWN to
		// amtprecision. The rows were already rounded by sumEntryAmt, so this rounding only fixes
		// the scale.
		BigDecimal recamount = BigDecimal.ZERO;
		BigDecimal amount = BigDecimal.ZERO;
		BigDecimal tax = BigDecimal.ZERO;
		BigDecimal unverifyamount = BigDecimal.ZERO;
		BigDecimal unsettleamount = BigDecimal.ZERO;
		JSONArray entryList = (JSONArray)this.data.get("entry");

		for (int seq = 0; seq < entryList.size(); ++seq) {
			JSONObject row = (JSONObject)entryList.get(seq);
			BigDecimal erecamount = this.getEntryBigDecimal(row, "e_recamount");
			BigDecimal eamount = this.getEntryBigDecimal(row, "e_amount");
			BigDecimal etax = this.getEntryBigDecimal(row, "e_tax");
			BigDecimal eunverifyamount = this.getEntryBigDecimal(row, "e_unverifyamt");
			BigDecimal eunsettleamount = this.getEntryBigDecimal(row, "e_unsettleamt");
			recamount = recamount.add(erecamount);
			amount = amount.add(eamount);
			tax = tax.add(etax);
			unverifyamount = unverifyamount.add(eunverifyamount);
			unsettleamount = unsettleamount.add(eunsettleamount);
		}

		this.data.put("recamount", recamount.setScale(amtprecision, RoundingMode.HALF_DOWN));
		this.data.put("amount", amount.setScale(amtprecision, RoundingMode.HALF_DOWN));
		this.data.put("tax", tax.setScale(amtprecision, RoundingMode.HALF_DOWN));
		this.data.put("unverifyamount", unverifyamount.setScale(amtprecision, RoundingMode.HALF_DOWN));
		this.data.put("unsettleamount", unsettleamount.setScale(amtprecision, RoundingMode.HALF_DOWN));
	}

	/**
	 * 计算表体应收金额，金额，税额
	 */
	protected void sumEntryAmt(JSONObject row, int amtprecision, int priceprecision, JSONArray taxRowColls) throws Exception {
		// Derives the actual unit price and discount from the discount mode, then the tax, the net
		// amount and the receivable amount. The receivable amount is copied into every unverified,
		// unlocked, unsettled and unconfirmed field, because nothing has been applied yet.
		BigDecimal ONE_HUNDRED = new BigDecimal("100");
		BigDecimal quantity = this.getEntryBigDecimal(row, "e_quantity");
		// The unverified quantity starts as the full quantity.
		row.put("e_unverifyqty", quantity.toPlainString());
		BigDecimal discountamount = new BigDecimal(0);
		BigDecimal actunitprice = new BigDecimal(0);
		if ("PERCENT".equals(row.get("e_discountmode"))) {
			// Dividing by 100 always terminates, so this divide without a scale cannot throw. For
			// example, rate 10, quantity 3 and price 10 give a discount of 3.00 and an actual
			// price of 9.00.
			BigDecimal discountrate = this.getEntryBigDecimal(row, "e_discountrate").divide(ONE_HUNDRED);
			discountamount = quantity.multiply(this.getEntryBigDecimal(row, "e_unitprice")).multiply(discountrate).setScale(amtprecision, RoundingMode.HALF_DOWN);
			row.put("e_discountamount", discountamount);
			actunitprice = this.getEntryBigDecimal(row, "e_unitprice").multiply(BigDecimal.ONE.subtract(discountrate)).setScale(priceprecision, RoundingMode.HALF_DOWN);
			row.put("e_actunitprice", actunitprice);
		} else if ("PERUNIT".equals(row.get("e_discountmode"))) {
			// In this mode e_discountrate holds a per-unit amount. For example, price 10 minus 1.5
			// gives 8.50, and quantity 3 gives a discount of 4.50.
			BigDecimal discountamt = this.getEntryBigDecimal(row, "e_discountrate");
			actunitprice = this.getEntryBigDecimal(row, "e_unitprice").subtract(discountamt).setScale(priceprecision, RoundingMode.HALF_DOWN);
			row.put("e_actunitprice", actunitprice);
			discountamount = quantity.multiply(discountamt).setScale(amtprecision, RoundingMode.HALF_DOWN);
			row.put("e_discountamount", discountamount);

		} else if ("NULL".equals(row.get("e_discountmode"))) {
			actunitprice = this.getEntryBigDecimal(row, "e_unitprice").setScale(priceprecision, RoundingMode.HALF_DOWN);
			row.put("e_actunitprice", actunitprice);
			// 计算含税实际单价
			row.put("e_acttaxunitprice", this.getEntryBigDecimal(row, "e_taxunitprice").setScale(priceprecision, RoundingMode.HALF_DOWN));

			//无折扣时折扣率和折扣额置为0
			row.put("e_discountrate",BigDecimal.ZERO);
			row.put("e_discountamount",BigDecimal.ZERO);
		}
		// The tax comes from the helper using the row's tax lines, actual price and discount. For
		// example, 9.00 × 3 = 27.00, and with tax 3.51 the receivable amount is 30.51.
		BigDecimal tax = TaxentryImportHelper.computationTax(taxRowColls, priceprecision, row, actunitprice, discountamount, amtprecision);
		BigDecimal e_amount =  actunitprice.multiply(quantity).setScale(amtprecision, RoundingMode.HALF_DOWN);
		row.put("e_amount", e_amount);
		BigDecimal recamount = e_amount.add(tax).setScale(amtprecision, RoundingMode.HALF_DOWN);
		BigDecimal recamountScale = recamount.setScale(amtprecision, RoundingMode.HALF_DOWN);
		row.put("e_recamount", recamountScale);
		row.put("e_unverifyamt", recamountScale);
		row.put("e_unlockamt", recamountScale);
		row.put("e_unsettleamt", recamountScale);
		row.put("e_unconfirmamt", recamountScale);
		row.put("e_tax", tax.setScale(amtprecision, RoundingMode.HALF_DOWN));
	}

	/**
	 * 本位币本位金额计算
	 */
	protected void calculateLocalAmt() {
		// The rate is the header exchange rate set earlier by checkExchangeRate. Each converted
		// value is rounded HALF_DOWN to base-currency precision. For example, 30.51 × 6.5 =
		// 198.315 becomes 198.31 at precision 2.
		BigDecimal rate = this.getBigDecimal("exchangerate");

		int i;
		BigDecimal amount;
		// The amount and local-amount field arrays are matched by index. Only non-zero amounts
		// are converted, so zero ones keep whatever local value they already had.
		for (i = 0; i < FinARBillModel.getAllHeadAmt().length; ++i) {
			amount = this.getBigDecimal(FinARBillModel.getAllHeadAmt()[i]);
			if (amount.compareTo(BigDecimal.ZERO) != 0) {
				this.data.put(FinARBillModel.getAllHeadLocalAmt()[i], amount.multiply(rate).setScale(this.baseCurrencyPrecision, RoundingMode.HALF_DOWN));
			}
		}

		JSONArray entryList = (JSONArray)this.data.get("entry");

		// Entry rows use the same non-zero rule as the header, applied to the paired entry field
		// arrays.
		for (int seq = 0; seq < entryList.size(); ++seq) {
			for (i = 0; i < FinARBillModel.getAllEntryAmt().length; ++i) {
				JSONObject row = (JSONObject)entryList.get(seq);
				amount = this.getEntryBigDecimal(row, FinARBillModel.getAllEntryAmt()[i]);
				if (amount.compareTo(BigDecimal.ZERO) != 0) {
					row.put(FinARBillModel.getAllEntryLocalAmt()[i], amount.multiply(rate).setScale(this.baseCurrencyPrecision, RoundingMode.HALF_DOWN));
				}
			}
		}

	}

	/**
	 * 是否期初单据
	 */
	protected boolean isPeriod(Map<String, Object> data) {
		// Reads the parameter map rather than the data field. Absence means opening-balance mode.
		if (data.get("isperiod") != null) {
			return (Boolean)data.get("isperiod");
		} else {
			return true;
		}
	}
}
