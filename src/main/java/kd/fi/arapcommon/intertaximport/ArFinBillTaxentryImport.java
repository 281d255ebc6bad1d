/*
 * Validates and fills in one imported receivable bill, held as a map of header fields with "entry"
 * and "planentity" arrays, for bills whose entries carry tax rows. beforeImportData checks the
 * header (bill number, dates, counterparty, currency, exchange rate, organisations), then checks
 * and prices each entry row, with tax computed by TaxentryImportHelper. It then totals the header
 * amounts, converts them to local currency, and either checks the supplied payment plan or builds
 * a single plan row. numberList is instance state kept across calls, so a bill number repeated
 * later in the same file is rejected. Any exception becomes an ImportLog entry and the method
 * returns false, which rejects the row.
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
import kd.bos.entity.plugin.ImportLogger.ImportLog;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.consts.FinARBillModel;
import kd.fi.arapcommon.helper.ArapAbstractImport;
import kd.fi.arapcommon.helper.BaseDataHelper;
import kd.fi.arapcommon.helper.TaxentryImportHelper;
import kd.fi.arapcommon.util.DateUtils;
import kd.fi.arapcommon.util.StringUtils;

/**
 * 应收单excel导入，单据存在税分录时使用
 */
public class ArFinBillTaxentryImport extends ArapAbstractImport {
	/**
	 * 唯一性校验集合，用来单据编号的重复性校验
	 */
	private LinkedHashSet<String> numberList = null;

	/**
	 * ORGTYPE_SETTLEMENT and ORGTYPE_ACCOUNT hold the same string, so either one passed to an org
	 * check gives the same result.
	 */
	public static final String ORGTYPE_SETTLEMENT = "fisaccounting";
	public static final String ORGTYPE_BANKROLL = "fisbankroll";
	public static final String ORGTYPE_SALE = "fissale";
	public static final String ORGTYPE_ACCOUNT = "fisaccounting";

	public ArFinBillTaxentryImport() {
		super();
	}

	/**
	 * 导入前处理
	 * 
	 * @param data
	 * @param option
	 * @param importlogs
	 * @return
	 */
	@Override
	public boolean beforeImportData(Map<String, Object> data, Map<String, Object> option, List<ImportLog> importlogs) {
		// In this method data is the parameter, but helpers such as checkAsstact, isMaterial and
		// sumAmt read the inherited data field, so both must refer to the same map for this
		// method's changes to reach them.
		super.beforeImportData(data, option, importlogs);
		try {

			// A row with no isperiod value counts as an opening-balance bill.
			boolean isPeriod = isPeriod(data);
			checkOrgNew(ORGTYPE_SETTLEMENT); // 获取结算组织
			/**
			 * 单据编号的唯一性校验
			 */
			if (numberList == null) {
				// Created lazily and never cleared, so bill numbers from earlier rows stay in the
				// set for later calls on this instance.
				numberList = new LinkedHashSet<String>();
			}
			checkText("billno", ResManager.loadKDString("单据编号", "ArFinBillTaxentryImport_0", "fi-arapcommon"), true, 80,
					null);
			// 检查单据编码是否重复
			String number = (String) data.get("billno");
			// The number is only added to numberList at the end of entry processing, so a row that
			// fails a later check does not block the same number on a later row.
			checkNumberOnly(number);

			if (isPeriod) {// 期初导入
				JSONObject billtype = (JSONObject) data.get("billtype");
				if (billtype != null) {
					String billtypenumber = billtype.getString("number");
					// A bill of type arfin_borrowar_BT_S is rejected on the opening-balance path.
					if ("arfin_borrowar_BT_S".equals(billtypenumber)) {
						// 借贷项调整，不能导入期初单据。
						throw new Exception(ResManager.loadKDString("借贷项调整，不能导入期初单据。",
								"ArFinBillTaxentryImport_1", "fi-arapcommon"));
					}
				}
				if (init.isFinishInit()) {
					throw new Exception(ResManager.loadKDString("已结束初始化不允许导入期初单据。",
							"ArFinBillTaxentryImport_2", "fi-arapcommon"));
				}
				// Opening-balance bills are checked against init's start date, passed in a
				// different argument position from the current date used for regular bills.
				checkDate("bizdate", ResManager.loadKDString("单据日期", "ArFinBillTaxentryImport_3", "fi-arapcommon"), true,
						null, init.getStartDate(), null);
			} else {
				Date currentDate = init.getCurrentDate();
				if (ObjectUtils.isEmpty(currentDate)) {
					// If no current date is set, regular bills fall back to the same start date
					// that opening bills use.
					currentDate = init.getStartDate(); // 无当前日期时使用起始日期
				}
				checkDate("bizdate", ResManager.loadKDString("单据日期", "ArFinBillTaxentryImport_3", "fi-arapcommon"), true,
						currentDate, null, null);

			}
			// 校验到期日,到期日不能早于单据日期
			checkDateCompare("duedate", ResManager.loadKDString("到期日", "ArFinBillTaxentryImport_4", "fi-arapcommon"));

			/**
			 * 如果单据类型名称为“其他应收”，或单据类型编码为“arfin_other_BT_S”时，
			 * 往来户类型默认为用户，否则往来户的类型是客户
			 */
			checkAsstact();

			// Always overwrites whatever payment mode the file supplied.
			data.put("paymode", "CREDIT"); // 收款方式固定为赊销
			checkF7("bd_reccondition", "paycond", // 校验“收款条件信息”
					ResManager.loadKDString("收款条件", "ArFinBillTaxentryImport_5", "fi-arapcommon"), false, null);
			// The first default settlement type found, or null if none, goes in as the last
			// argument.
			checkF7("bd_settlementtype", "settlementtype", // 校验结算方式
					ResManager.loadKDString("结算方式", "ArFinBillTaxentryImport_6", "fi-arapcommon"), false,
					getDefaultSettleType());
			/**
			 * 校验收款组织
			 */
			checkOrgF7(ORGTYPE_BANKROLL, "recorg", ResManager.loadKDString("收款组织", "ArFinBillTaxentryImport_7", "fi-arapcommon"), true, null);
			checkText("remark", ResManager.loadKDString("备注", "ArFinBillTaxentryImport_8", "fi-arapcommon"), false, 510,
					null);// checkText内部根据传入的名称自动获取字段值且同时执行值内容校验。
			// Drops any status given in the file, so the import cannot set the bill status.
			data.remove("billstatus");
			/**
			 * 如果此单据的币种没填写，就默认为人民币
			 */
			JSONObject currencyData = (JSONObject) data.get("currency");
			// If the currency column is absent, currencyData is null and this line throws; the
			// error is logged as a stack trace, not as a message.
			String currencyNumber = (String) currencyData.get("number");
			if (ObjectUtils.isEmpty(currencyNumber)) {
				currencyNumber = "CNY";
				currencyData.put("number", currencyNumber);
			}
			// When the number was blank it has just been set to CNY, so the lookup uses that
			// number.
			QFilter[] filters = { new QFilter("number", "=", currencyNumber) };
			DynamicObject currency = BusinessDataServiceHelper.loadSingle("bd_currency", // 获取币种
					"id,number,name,amtprecision,priceprecision", filters);
			if (currency == null) {
				throw new Exception(ResManager.loadKDString("请补充“结算币”。", "ArFinBillTaxentryImport_9", "fi-arapcommon"));
			}
			// 币种精度
			int amtprecision = currency.getInt("amtprecision");
			int priceprecision = currency.getInt("priceprecision");
			// 校验汇率
			checkExchangeRate();
			// 校验销售组织
			checkOrgF7(ORGTYPE_SALE, "salesorg", ResManager.loadKDString("销售组织", "ArFinBillTaxentryImport_10", "fi-arapcommon"), false,
					null);

			BigDecimal baddebtamt = getBigDecimal("baddebtamt");// 呆账金额
			// A positive bad-debt amount marks the bill as bad debt; zero or a negative value
			// clears the flag.
			if (baddebtamt.compareTo(BigDecimal.ZERO) > 0) {
				data.put("isbaddebt", Boolean.TRUE);// 是否呆账标记
			} else {
				data.put("isbaddebt", Boolean.FALSE);
			}

			// 校验单据分录信息
			JSONArray entryList = (JSONArray) data.get("entry");
			if (entryList != null) {
				// For each row the order is: required fields, enum and text checks, tax rows, then
				// pricing. sumEntryAmt needs the tax rows returned by checkTaxentry.
				for (int seq = 0; seq < entryList.size(); seq++) {
					JSONObject row = (JSONObject) entryList.get(seq);
					checkEntryNull(row, seq);
					checkEntryEnum("e_discountmode", ResManager.loadKDString("折扣方式", "ArFinBillTaxentryImport_11", "fi-arapcommon"),
							row, seq, false, new String[] { "PERCENT", "PERUNIT", "NULL" }, "NULL");// 折扣方式
					checkEntryEnum(
							"e_corebilltype", ResManager.loadKDString("核心单据类型", "ArFinBillTaxentryImport_12", "fi-arapcommon"),
							row, seq, false, new String[] { "sm_salorder", "conm_salcontract" }, "");
					checkEntryText("e_corebillno", ResManager.loadKDString("核心单据号", "ArFinBillTaxentryImport_13", "fi-arapcommon"),
							row, seq, false, 80, null);
					checkEntryText("e_remark", ResManager.loadKDString("备注", "ArFinBillTaxentryImport_8", "fi-arapcommon"), row,
							seq, false, 510, null);
					JSONArray taxRowColls = TaxentryImportHelper.checkTaxentry(data, row, seq, "2");
					sumEntryAmt(row, amtprecision, priceprecision,taxRowColls);
				}
				// sumAmt must come before calculateLocalAmt, because the local amounts are derived
				// from the header totals it writes.
				sumAmt(amtprecision);
				calculateLocalAmt();
				// Only recorded when an entry array exists; a bill without entries is not added to
				// the duplicate set.
				numberList.add(number);
			}
			JSONArray planEntryList = (JSONArray) data.get("planentity");
			// Plan rows supplied in the file get their local and open amounts filled in. A bill
			// with no entry array always goes to the else branch.
			if (entryList != null && planEntryList != null && planEntryList.size() > 0) {
				BigDecimal exchanegRate = getBigDecimal("exchangerate");
				BigDecimal sumpricetax = BigDecimal.ZERO;
				for (int seq = 0; seq < planEntryList.size(); seq++) {
					JSONObject row = (JSONObject) planEntryList.get(seq);
					BigDecimal planRowAmt = getEntryBigDecimal(row, "planpricetax");
					sumpricetax = sumpricetax.add(planRowAmt);
					// Example: planpricetax 100 at rate 7.1 with base precision 2 gives 710.00.
					// HALF_DOWN turns 0.125 into 0.12, not 0.13.
					row.put("planpricetaxloc", planRowAmt.multiply(exchanegRate).setScale(baseCurrencyPrecision, RoundingMode.HALF_DOWN));
					row.put("planlockedamt", "0");
					row.put("unplanlockamt", planRowAmt);
					row.put("plansettledamt", "0");
					row.put("plansettledlocamt", "0");
					row.put("unplansettleamt", planRowAmt);
					row.put("unplansettlelocamt", planRowAmt.multiply(exchanegRate).setScale(baseCurrencyPrecision, RoundingMode.HALF_DOWN));
				}
				// compareTo ignores scale, so plan rows of 60 and 40 match a recamount of 100.00;
				// a plan total of 99.99 rejects the bill.
				if (sumpricetax.compareTo(getBigDecimal("recamount")) != 0) {
					throw new Exception(ResManager.loadKDString("收款计划应收金额合计与整单应收金额一致才能保存，请修改后重试。",
							"ArFinBillTaxentryImport_14", "fi-arapcommon"));
				}
			} else {
				// With no usable plan, one row is built that covers the whole receivable, using
				// the header due date, settlement type and totals.
				planEntryList = new JSONArray();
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
			// Writes the flag back, so a row that had no isperiod value now carries an explicit
			// true.
			data.put("isperiod", isPeriod(data));
			return true;
		} catch (Exception exc) {
			// Business exceptions log only their message; every other exception logs its full
			// stack trace.
			if (exc instanceof KDBizException) {
				importlogs.add(new ImportLog(exc.getMessage()));
			} else {
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				exc.printStackTrace(pw);
				pw.flush();
				importlogs.add(new ImportLog(sw.toString()));
				try {
					pw.close();
					sw.close();
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			}
			return false;
		}
	}

	/**
	 * 检查编号的唯一性
	 * 
	 * @param number
	 * @throws Exception
	 */
	private void checkNumberOnly(String number) throws Exception {
		// Only the "new" import type checks uniqueness; the override types and any other value
		// accept an existing number.
		switch (importtype) {
		case "new":// 新增
			// 检查Excel中是否存在相同单据号来判断此单据是否重复
			if (numberList.contains(number)) {
				// Checks numbers already accepted from this file first, before querying the
				// database.
				throw new Exception(ResManager.loadKDString("数据已存在，无法导入。", "ArFinBillTaxentryImport_15", "fi-arapcommon"));
			}
			// Then rejects a number that already exists as billno on a saved ar_finarbill.
			DynamicObject existingBill = BusinessDataServiceHelper.loadSingle("ar_finarbill", "id,number,name",
					new QFilter[] { new QFilter("billno", "=", number) });
			if (existingBill != null) {// 已存在此编码
				throw new Exception(ResManager.loadKDString("数据已存在，无法导入。", "ArFinBillTaxentryImport_15", "fi-arapcommon"));
			}
			break;
		case "override":// 覆盖
		case "overridenew":// 覆盖新增
		default:
			break;
		}

	}

	/**
	 * 判断单据类型是否是物料类型单据。
	 * 
	 * @return
	 */
	private boolean isMaterial() {
		// A missing bill type is treated as a material bill; only the three listed type numbers
		// switch to expense items.
		boolean isMaterial = true;
		JSONObject billtype = (JSONObject) data.get("billtype");
		if (billtype != null) {
			String billtypenumber = billtype.getString("number");
			if ("arfin_other_BT_S".equals(billtypenumber) || "arfin_salefee_BT_S".equals(billtypenumber)
					|| "arfin_borrowar_BT_S".equals(billtypenumber)) {
				isMaterial = false;
			}
		}
		return isMaterial;
	}

	/**
	 * 如果单据类型名称为“其他应收”，或单据类型编码为“arfin_other_BT_S”时，
	 * 往来户类型默认为用户，否则就认为往来户的类型是客户。
	 * 
	 * @throws Exception
	 */
	private void checkAsstact() throws Exception {
		// A row without a billtype object fails here. The name is compared with the localized
		// text, so a match by name depends on the current language, while a match by number does
		// not.
		JSONObject billType = (JSONObject) data.get("billtype");
		if ((billType.get("name") != null && ResManager
				.loadKDString("其他应收", "ArFinBillTaxentryImport_16", "fi-arapcommon").equals(billType.get("name")))
				|| (billType.get("number") != null && "arfin_other_BT_S".equals(billType.get("number")))) {
			// For other-receivable bills the file may choose the counterparty type, and that value
			// becomes the base-data entity passed to checkF7; it defaults to bos_user.
			String value = (String) data.get("asstacttype");// 往来户类型
			if (StringUtils.isEmpty(value)) {
				data.put("asstacttype", "bos_user");
				value = "bos_user";
			}
			checkF7(value, "asstact", ResManager.loadKDString("往来户", "ArFinBillTaxentryImport_17", "fi-arapcommon"), true,
					null);
		} else {
			// Every other bill type is forced to a customer counterparty, whatever the file says.
			data.put("asstacttype", "bd_customer");
			checkF7("bd_customer", "asstact", ResManager.loadKDString("往来户", "ArFinBillTaxentryImport_17", "fi-arapcommon"), true,
					null);
		}
	}

	/**
	 * 获取结算方式基础资料的默认数据
	 * 
	 * @return
	 */
	private String getDefaultSettleType() {
		QFilter filter = new QFilter("isdefault", "=", "1");// 是否默认。1是
		// If several settlement types are marked default, whichever the query returns first wins;
		// if there are none, this returns null.
		DynamicObject[] settleTypes = BusinessDataServiceHelper.load("bd_settlementtype", "number",
				new QFilter[] { filter }); // 默认的结算方式
		if (settleTypes != null && settleTypes.length > 0) {
			return (String) settleTypes[0].get("number");
		}
		return null;
	}

	/**
	 * 校验汇率：本位币汇率为1，未填写时按汇率表取值
	 * 
	 * @throws Exception
	 */
	private void checkExchangeRate() throws Exception {
		JSONObject currency = (JSONObject) data.get("currency");
		// A bill in the base currency always gets rate "1", replacing any rate in the file.
		if (currency.get("number").equals(baseCurrency.get("number"))) {
			data.put("exchangerate", "1");
		} else {
			Double rate = (Double) data.get("exchangerate");
			// A foreign-currency rate supplied in the file is kept. Only a missing rate is looked
			// up, for the org's cached date shifted by DateUtils.getLastDay.
			if (rate == null) {
				BigDecimal exchangeRate = BaseDataHelper.getExchangeRate(currency.getLong("id"),
						baseCurrency.getLong("id"), orgId,
						DateUtils.getLastDay(cachedDate.get(orgId), 1));
				data.put("exchangerate", exchangeRate.toPlainString());
			}
		}

	}

	/**
	 * 校验单据信息的分录信息确保分录信息完整性
	 * 
	 * @param row
	 * @param seq
	 * @throws Exception
	 */
	private void checkEntryNull(JSONObject row, int seq) throws Exception {
		// Material bills need a material that exists in bd_material; other bill types need an
		// expense item instead.
		if (isMaterial()) {
			// 物料类单据
			JSONObject material = (JSONObject) row.get("e_material");
			if (material == null) {
				throw new Exception(String.format(
						ResManager.loadKDString("第%s行分录：请补充物料。", "ArFinBillTaxentryImport_18", "fi-arapcommon"), seq + 1));
			}
			QFilter filter = new QFilter("number", "=", material.getString("number"));
			DynamicObject materialObj = BusinessDataServiceHelper.loadSingle("bd_material",
					"id,number,name,modelnum,baseunit.id,baseunit.number", new QFilter[] { filter });
			if (materialObj == null) {
				throw new Exception(String.format(
						ResManager.loadKDString("第%s行分录：物料编码不存在。", "ArFinBillTaxentryImport_19", "fi-arapcommon"),
						seq + 1));
			}
			// Spec type defaults to the material's model number when the cell is empty.
			checkEntryText("e_spectype", ResManager.loadKDString("规格型号", "ArFinBillTaxentryImport_21", "fi-arapcommon"), row, seq,
					false, 50, materialObj.getString("modelnum"));
			String baseunitNumber = materialObj.getDynamicObject("baseunit").getString("number");
			// The pricing unit defaults to the material's base unit, and e_baseunit is always set
			// to that base unit whatever the file says.
			checkEntryF7("bd_measureunits", "e_measureunit",
					ResManager.loadKDString("计价单位", "ArFinBillTaxentryImport_22", "fi-arapcommon"), row, seq, true,
					baseunitNumber);
			JSONObject value = new JSONObject();
			value.put("number", baseunitNumber);
			row.put("e_baseunit", value);
		} else {
			checkEntryF7("er_expenseitemedit", "e_expenseitem",
					ResManager.loadKDString("费用项目", "ArFinBillTaxentryImport_23", "fi-arapcommon"), row, seq, true, null);
		}
		// Quantity is required on both paths; it is only checked for presence here and is parsed
		// in sumEntryAmt.
		Object value = row.get("e_quantity");
		if (value == null) {
			throw new Exception(String.format(
					ResManager.loadKDString("第%s行分录：请补充“数量”。", "ArFinBillTaxentryImport_24", "fi-arapcommon"), seq + 1));
		}
	}

	/**
	 * Adds up five entry amounts into the header fields and rounds each total to the currency's
	 * amount precision. Example: rows with e_recamount 100.004 and 50 at precision 2 give
	 * recamount 150.00.
	 */
	private void sumAmt(int amtprecision) {
		BigDecimal recamount = BigDecimal.ZERO;
		BigDecimal amount = BigDecimal.ZERO;
		BigDecimal tax = BigDecimal.ZERO;
		BigDecimal unverifyamount = BigDecimal.ZERO;
		BigDecimal unsettleamount = BigDecimal.ZERO;
		JSONArray entryList = (JSONArray) data.get("entry");
		for (int seq = 0; seq < entryList.size(); seq++) {
			JSONObject row = (JSONObject) entryList.get(seq);
			BigDecimal erecamount = getEntryBigDecimal(row, "e_recamount");
			BigDecimal eamount = getEntryBigDecimal(row, "e_amount");
			BigDecimal etax = getEntryBigDecimal(row, "e_tax");
			BigDecimal eunverifyamount = getEntryBigDecimal(row, "e_unverifyamt");
			BigDecimal eunsettleamount = getEntryBigDecimal(row, "e_unsettleamt");
			recamount = recamount.add(erecamount);
			amount = amount.add(eamount);
			tax = tax.add(etax);
			unverifyamount = unverifyamount.add(eunverifyamount);
			unsettleamount = unsettleamount.add(eunsettleamount);
		}
		data.put("recamount", recamount.setScale(amtprecision, RoundingMode.HALF_DOWN));
		data.put("amount", amount.setScale(amtprecision, RoundingMode.HALF_DOWN));
		data.put("tax", tax.setScale(amtprecision, RoundingMode.HALF_DOWN));
		data.put("unverifyamount", unverifyamount.setScale(amtprecision, RoundingMode.HALF_DOWN));
		data.put("unsettleamount", unsettleamount.setScale(amtprecision, RoundingMode.HALF_DOWN));
	}

	/**
	 * 分录汇总计算
	 * 
	 * @param row
	 * @param amtprecision
	 * @param priceprecision
	 * @throws Exception
	 */
	protected void sumEntryAmt(JSONObject row, int amtprecision, int priceprecision,JSONArray taxRowColls)
			throws Exception {
		// Example for PERCENT with quantity 10, unit price 20 and rate 5: discountrate is 0.05,
		// the discount amount is 10.00, and the actual unit price is 19.00. Dividing by 100 always
		// ends, so divide needs no rounding mode here.
		BigDecimal ONE_HUNDRED = new BigDecimal("100");
		BigDecimal quantity = getEntryBigDecimal(row, "e_quantity");
		row.put("e_unverifyqty", quantity.toPlainString());
		BigDecimal discountamount = new BigDecimal(0);
		BigDecimal actunitprice = new BigDecimal(0);
		if ("PERCENT".equals(row.get("e_discountmode"))) {// 按百分比
			BigDecimal discountrate = getEntryBigDecimal(row, "e_discountrate").divide(ONE_HUNDRED);
			discountamount = quantity.multiply(getEntryBigDecimal(row, "e_unitprice")).multiply(discountrate)
					.setScale(amtprecision, RoundingMode.HALF_DOWN);
			row.put("e_discountamount", discountamount);
			actunitprice = getEntryBigDecimal(row, "e_unitprice").multiply(BigDecimal.ONE.subtract(discountrate))
					.setScale(priceprecision, RoundingMode.HALF_DOWN);
			row.put("e_actunitprice", actunitprice);
		} else if ("PERUNIT".equals(row.get("e_discountmode"))) {// 按单位
			// Example for PERUNIT with unit price 20, a per-unit discount of 2 and quantity 10:
			// the actual unit price is 18 and the discount amount is 20.
			BigDecimal discountamt = getEntryBigDecimal(row, "e_discountrate");// 此处填写的为单位折扣金额，并非百分比
			actunitprice = getEntryBigDecimal(row, "e_unitprice").subtract(discountamt).setScale(priceprecision,
					RoundingMode.HALF_DOWN);
			row.put("e_actunitprice", actunitprice);
			discountamount = quantity.multiply(discountamt).setScale(amtprecision, RoundingMode.HALF_DOWN);
			row.put("e_discountamount", discountamount);
		} else if ("NULL".equals(row.get("e_discountmode"))) {// 无折扣，折扣金额=0，折扣率=0
			// Only the no-discount branch sets e_acttaxunitprice, and it also zeroes the discount
			// fields.
			actunitprice = getEntryBigDecimal(row, "e_unitprice").setScale(priceprecision, RoundingMode.HALF_DOWN);
			row.put("e_actunitprice", actunitprice);
			row.put("e_acttaxunitprice",
					getEntryBigDecimal(row, "e_taxunitprice").setScale(priceprecision, RoundingMode.HALF_DOWN));
			row.put("e_discountrate", BigDecimal.ZERO);
			row.put("e_discountamount", BigDecimal.ZERO);
		}
		// The tax comes from the tax rows and the discounted price worked out above, so this call
		// must follow the discount branches.
		BigDecimal tax = TaxentryImportHelper.computationTax(taxRowColls, priceprecision, row, actunitprice,
				discountamount, amtprecision);
		// Example: actual price 19.00 times quantity 10 gives e_amount 190.00; with a tax of
		// 24.70, e_recamount is 214.70.
		BigDecimal e_amount = actunitprice.multiply(quantity).setScale(amtprecision, RoundingMode.HALF_DOWN); // 单据金额(不含税金额)
		row.put("e_amount", e_amount);
		BigDecimal recamount = e_amount.add(tax).setScale(amtprecision, RoundingMode.HALF_DOWN); // 应收金额(含税)
		BigDecimal recamountScale = recamount.setScale(amtprecision, RoundingMode.HALF_DOWN);
		row.put("e_recamount", recamountScale);
		// Every open amount (unverified, unlocked, unsettled, unconfirmed) starts out equal to the
		// full receivable.
		row.put("e_unverifyamt", recamountScale);
		row.put("e_unlockamt", recamountScale);
		row.put("e_unsettleamt", recamountScale);
		row.put("e_unconfirmamt", recamountScale);
		row.put("e_tax", tax.setScale(amtprecision, RoundingMode.HALF_DOWN));
	}

	/**
	 * 本位币金额计算
	 */
	protected void calculateLocalAmt() {
		// Example: a header amount of 100 at rate 6.5 with base precision 2 gives a local amount
		// of 650.00.
		BigDecimal rate = getBigDecimal("exchangerate");
		for (int i = 0; i < FinARBillModel.getAllHeadAmt().length; i++) {
			BigDecimal amount = getBigDecimal(FinARBillModel.getAllHeadAmt()[i]);
			// Only non-zero amounts get a local value; zero amounts leave the local
			// field untouched, whatever the file set. This relies on the head amount and head
			// local amount arrays being index-aligned.
			if (amount.compareTo(BigDecimal.ZERO) != 0) {
				data.put(FinARBillModel.getAllHeadLocalAmt()[i],
						amount.multiply(rate).setScale(baseCurrencyPrecision, RoundingMode.HALF_DOWN));
			}
		}
		JSONArray entryList = (JSONArray) data.get("entry");
		for (int seq = 0; seq < entryList.size(); seq++) {
			for (int i = 0; i < FinARBillModel.getAllEntryAmt().length; i++) {
				JSONObject row = (JSONObject) entryList.get(seq);
				BigDecimal amount = getEntryBigDecimal(row, FinARBillModel.getAllEntryAmt()[i]);
				// The same index pairing and non-zero rule apply to the entry amounts.
				if (amount.compareTo(BigDecimal.ZERO) != 0) {
					row.put(FinARBillModel.getAllEntryLocalAmt()[i],
							amount.multiply(rate).setScale(baseCurrencyPrecision, RoundingMode.HALF_DOWN));
				}
			}
		}
	}

	protected boolean isPeriod(Map<String, Object> data) {
		if (data.get("isperiod") != null) {
			// The stored value must be a Boolean; the cast unboxes it.
			return (boolean) data.get("isperiod");
		} else {
			return true; // 默认期初
		}

	}
}
