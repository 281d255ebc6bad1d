/*
 * Builds the fixed setup for a manual settlement form over payable, receivable, payment, receipt
 * and bad-debt-loss bills. It covers which fields the filter panel offers, which default filter
 * rows it starts with, which columns to select, and how to narrow queries on candidate bills.
 * Callers pass a bill entity key; the dispatching methods map it to a private builder and fall
 * back to an empty list or an empty condition for any other key. Default filters gain a currency
 * row only when getStandardCurrency finds the organisation's standard currency in a setup record.
 * The QFilter builders start from an organisation condition and add status and partial-payment
 * conditions to the caller's filter.
 */
package kd.fi.arapcommon.form;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QFilter.QFilterNest;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

@Deprecated
public class ManualSettlePluginHelper {
	/**
	 * 取前端分录模型字段key
	 * @param entityNumber 单据标识
	 */
	public static List<String> getFilterFieldKeys(String entityNumber) {
		// Stays empty for any key not matched below, so an unknown entity yields no filter fields.
		List<String> keys=new ArrayList<>();
		if ("ap_finapbill".equals(entityNumber)) {
			keys = getApFieldKeys();
		}else if("cas_paybill".equals(entityNumber)) {
			keys = getPayFieldKeys();
		} else if ("ar_finarbill".equals(entityNumber)) {
			keys = getArFieldKeys();
		}else if("cas_recbill".equals(entityNumber)) {
			keys = getRecFieldKeys();
		}else if ("ar_baddebtlossbill".equals(entityNumber)) {
			keys = getLossFieldKeys();
		}
		return keys;
	}
	
	/**
	 * Keys for the bad-debt-loss bill; entry-level fields carry the e_ prefix here, while the
	 * payable list uses material.name and expenseitem.name without it.
	 */
	private static List<String> getLossFieldKeys(){
		List<String> keys=new ArrayList<>();
		keys.add("billno");
		keys.add("asstacttype");
		keys.add("asstact.name");
		keys.add("org.name");
		keys.add("currency.name");
		keys.add("bizdate");
		keys.add("baddebtcause");
		keys.add("baddebtamt");
		keys.add("remark");
		keys.add("e_material.name");
		keys.add("e_expenseitem.name");
		keys.add("e_unsettleamt");
		return keys;
	}
	
	/**
	 * 取默认过滤条件
	 * @param entityNumber 单据标识
	 */
	public static FilterCondition getDefaultFilter(String entityNumber,String orgId) {
		// Returned as built, with no rows, when the entity key matches none of the branches.
		FilterCondition fc=new FilterCondition();
		if ("ap_finapbill".equals(entityNumber)) {
			fc=getApDefaultFilter(orgId,"ap_init");
		}else if("cas_paybill".equals(entityNumber)) {
			fc = getPayDefaultFilter(orgId);
		}else if("ar_finarbill".equals(entityNumber)||"ar_baddebtlossbill".equals(entityNumber)) {
			fc=getApDefaultFilter(orgId,"ar_init");
			List<SimpleFilterRow> filterRows=  fc.getFilterRow();
			// Only the first asstacttype row is rewritten; e.g. for ar_finarbill the row built
			// with bd_supplier ends up holding a single bd_customer value, while the bizdate,
			// asstact.name and currency rows stay as built.
			for (SimpleFilterRow row : filterRows) {
				if("asstacttype".equals(row.getFieldName())) {
					List<FilterValue> asstActTypeValues=new ArrayList<>();
					FilterValue asstActTypeValue =new FilterValue();
					asstActTypeValue.setValue("bd_customer");
					asstActTypeValues.add(asstActTypeValue);
					row.setValue(asstActTypeValues);
					break;
				}
			}
		}else if("cas_recbill".equals(entityNumber)) {
			fc = getRecDefaultFilter(orgId);
		}
		return fc;
	}
	
	private static List<String> getApFieldKeys(){
		List<String> keys=new ArrayList<>(64);
		keys.add("billno");
		keys.add("asstacttype");
		keys.add("asstact.name");
		keys.add("payorg.name");
		keys.add("currency.name");
		keys.add("bizdate");
		keys.add("remark");
		keys.add("duedate");
		keys.add("purmode");
		keys.add("paycond.name");
		keys.add("settlementtype.name");
		keys.add("purorg.name");
		keys.add("purdept.name");
		keys.add("purchaser.name");
		keys.add("pricetaxtotal");
		keys.add("material.name");
		keys.add("expenseitem.name");
		keys.add("corebillno");
		keys.add("unsettleamt");
		return keys;
	}
	
	private static List<String> getArFieldKeys(){
		List<String> keys=new ArrayList<>(64);
		keys.add("billno");
		keys.add("asstacttype");
		keys.add("asstact.name");
		keys.add("recorg.name");
		keys.add("currency.name");
		keys.add("bizdate");
		keys.add("remark");
		keys.add("duedate");
		keys.add("paymode");
		keys.add("paycond.name");
		keys.add("settlementtype.name");
		keys.add("salesorg.name");
		keys.add("salesgroup.name");
		keys.add("salesman.name");
		keys.add("recamount");
		keys.add("e_material.name");
		keys.add("e_expenseitem.name");
		keys.add("e_corebillno");
		keys.add("e_unsettleamt");
		return keys;
	}
	
	/**
	 * Payment bills offer payeetype and payeename where the payable list has asstacttype and
	 * asstact.name; getPayDefaultFilter builds its rows on the same payee fields.
	 */
	private static List<String> getPayFieldKeys(){
		List<String> keys=new ArrayList<>();
		keys.add("billno");
		keys.add("org.name");
		keys.add("payeetype");
		keys.add("payeename");
		keys.add("currency.name");
		keys.add("bizdate");
		keys.add("description");
		keys.add("actpayamt");
		keys.add("e_material.name");
		keys.add("e_expenseitem.name");
		keys.add("e_corebillno");
		keys.add("e_unsettledamt");
		return keys;
	}
	
	/**
	 * Receipt bills mirror the payment list with payer fields and txt_description; getRecedFilter
	 * renames txt_description and payertype when such a filter is reused on received bills.
	 */
	private static List<String> getRecFieldKeys(){
		List<String> keys=new ArrayList<>();
		keys.add("billno");
		keys.add("org.name");
		keys.add("payertype");
		keys.add("payername");
		keys.add("currency.name");
		keys.add("bizdate");
		keys.add("txt_description");
		keys.add("actrecamt");
		keys.add("e_material.name");
		keys.add("e_expenseitem.name");
		keys.add("e_corebillno");
		keys.add("e_unsettledamt");
		return keys;
	}
	
	/**
	 * The order of the addField calls fixes the column layout of the returned setter for the
	 * main-bill grid.
	 */
	public static TableValueSetter getMainBillSetter() {
		TableValueSetter vs=new TableValueSetter();
		vs.addField("id");
		vs.addField("billno");
		vs.addField("bizdate");
		vs.addField("billtype");
		vs.addField("asstacttype");
		vs.addField("asstactname");
		vs.addField("paymenttype");
		vs.addField("currency");
		vs.addField("exchangerate");
		vs.addField("pricetaxtotal");
		vs.addField("entryid");
		vs.addField("material");
		vs.addField("expenseitem");
		vs.addField("e_pricetaxtotal");
		vs.addField("unsettleamt");
		vs.addField("enableamt");
		vs.addField("cursettleamt");
		return vs;
	}
	
	/**
	 * Column layout for the payment-bill grid, with every bill-level column prefixed pay_ so it
	 * does not clash with the main-bill setter.
	 */
	public static TableValueSetter getPayBillSetter() {
		TableValueSetter vs=new TableValueSetter();
		vs.addField("pay_id");
		vs.addField("pay_billtype");
		vs.addField("pay_billno");
		vs.addField("pay_bizdate");
		vs.addField("pay_asstacttype");
		vs.addField("pay_asstactname");
		vs.addField("paymenttype");
		vs.addField("pay_currency");
		vs.addField("pay_exchangerate");
		vs.addField("actpayamt");
		vs.addField("pay_entryid");
		vs.addField("e_material");
		vs.addField("e_expenseitem");
		vs.addField("e_payableamt");
		vs.addField("pay_unsettleamt");
		vs.addField("pay_cursettleamt");
		return vs;
	}
	
	/**
	 * 取应付付款或应收收款默认过滤条件
	 */
	public static FilterCondition getApDefaultFilter(String orgId,String initEntity) {
		// Adds rows in a fixed order: a bizdate row, an asstacttype row preset to bd_supplier, and
		// an asstact.name row with no value. The ar branch of getDefaultFilter relies on the
		// asstacttype row being present.
		FilterCondition fc=new FilterCondition();
		List<SimpleFilterRow> rows=new ArrayList<>();
		
		SimpleFilterRow bizDateRow =new SimpleFilterRow();
		bizDateRow.setCompareType("63");
		bizDateRow.setFieldName("bizdate");
		bizDateRow.setLogic("0");
		List<FilterValue> dateValues =new ArrayList<>();
		FilterValue dateValue=new FilterValue();
		dateValue.setValue("");
		dateValues.add(dateValue);
		bizDateRow.setValue(dateValues);
		rows.add(bizDateRow);
		
		// The row list is handed to the condition here, before the remaining rows are appended to
		// that same list object.
		fc.setFilterRow(rows);
		
		SimpleFilterRow asstActTypeRow=new SimpleFilterRow();
		asstActTypeRow.setCompareType("105");
		asstActTypeRow.setFieldName("asstacttype");
		asstActTypeRow.setLogic("0");
		List<FilterValue> asstActTypeValues=new ArrayList<>();
		FilterValue asstActTypeValue=new FilterValue();
		asstActTypeValue.setValue("bd_supplier");
		asstActTypeValues.add(asstActTypeValue);
		asstActTypeRow.setValue(asstActTypeValues);
		rows.add(asstActTypeRow);
		
		SimpleFilterRow asstActRow=new SimpleFilterRow();
		asstActRow.setCompareType("800");
		asstActRow.setFieldName("asstact.name");
		asstActRow.setLogic("0");
		rows.add(asstActRow);
		
		// A null or empty orgId skips the lookup and leaves three rows. A non-numeric orgId makes
		// Long.parseLong throw NumberFormatException.
		if(!StringUtils.isEmpty(orgId)) {
			DynamicObject currency = getStandardCurrency(Long.parseLong(orgId),initEntity);
			// No currency row is added when the setup record or its standard currency is absent;
			// otherwise the row compares currency.name with that currency's name.
			if(currency != null) {
				SimpleFilterRow currencyRow =new SimpleFilterRow();
				currencyRow.setCompareType("67");
				currencyRow.setFieldName("currency.name");
				currencyRow.setLogic("0");
				List<FilterValue> currencyValues =new ArrayList<>();
				FilterValue currencyValue=new FilterValue();
				currencyValue.setValue(currency.getString("name"));
				currencyValues.add(currencyValue);
				currencyRow.setValue(currencyValues);
				rows.add(currencyRow);
			}
		}
		return fc;
	}
	
	/**
	 * Same shape as getApDefaultFilter but built on payeetype and payeename, with the standard
	 * currency read from cas_cashmgtinit instead of a caller-given entity.
	 */
	private static FilterCondition getPayDefaultFilter(String orgId) {
		FilterCondition fc=new FilterCondition();
		List<SimpleFilterRow> rows=new ArrayList<>();
		
		SimpleFilterRow bizDateRow =new SimpleFilterRow();
		bizDateRow.setCompareType("63");
		bizDateRow.setFieldName("bizdate");
		bizDateRow.setLogic("0");
		List<FilterValue> dateValues =new ArrayList<>();
		FilterValue dateValue=new FilterValue();
		dateValue.setValue("");
		dateValues.add(dateValue);
		bizDateRow.setValue(dateValues);
		rows.add(bizDateRow);
		
		fc.setFilterRow(rows);
		
		SimpleFilterRow asstActTypeRow=new SimpleFilterRow();
		asstActTypeRow.setCompareType("105");
		asstActTypeRow.setFieldName("payeetype");
		asstActTypeRow.setLogic("0");
		List<FilterValue> asstActTypeValues=new ArrayList<>();
		FilterValue asstActTypeValue=new FilterValue();
		asstActTypeValue.setValue("bd_supplier");
		asstActTypeValues.add(asstActTypeValue);
		asstActTypeRow.setValue(asstActTypeValues);
		rows.add(asstActTypeRow);
		
		SimpleFilterRow asstActRow=new SimpleFilterRow();
		// The name row here uses compare type 67, the same as the currency row, whereas the
		// payable builder uses 800 for asstact.name.
		asstActRow.setCompareType("67");
		asstActRow.setFieldName("payeename");
		asstActRow.setLogic("0");
		rows.add(asstActRow);
		
		if(!StringUtils.isEmpty(orgId)) {
			DynamicObject currency = getStandardCurrency(Long.parseLong(orgId),"cas_cashmgtinit");
			if(currency != null) {
				SimpleFilterRow currencyRow =new SimpleFilterRow();
				currencyRow.setCompareType("67");
				currencyRow.setFieldName("currency.name");
				currencyRow.setLogic("0");
				List<FilterValue> currencyValues =new ArrayList<>();
				FilterValue currencyValue=new FilterValue();
				currencyValue.setValue(currency.getString("name"));
				currencyValues.add(currencyValue);
				currencyRow.setValue(currencyValues);
				rows.add(currencyRow);
			}
		}
		return fc;
	}
	
	/**
	 * Receipt counterpart of getPayDefaultFilter: payertype is preset to bd_customer and the empty
	 * name row targets payername.
	 */
	private static FilterCondition getRecDefaultFilter(String orgId) {
		FilterCondition fc=new FilterCondition();
		List<SimpleFilterRow> rows=new ArrayList<>();
		
		SimpleFilterRow bizDateRow =new SimpleFilterRow();
		bizDateRow.setCompareType("63");
		bizDateRow.setFieldName("bizdate");
		bizDateRow.setLogic("0");
		List<FilterValue> dateValues =new ArrayList<>();
		FilterValue dateValue=new FilterValue();
		dateValue.setValue("");
		dateValues.add(dateValue);
		bizDateRow.setValue(dateValues);
		rows.add(bizDateRow);

		fc.setFilterRow(rows);
		
		SimpleFilterRow asstActTypeRow=new SimpleFilterRow();
		asstActTypeRow.setCompareType("105");
		asstActTypeRow.setFieldName("payertype");
		asstActTypeRow.setLogic("0");
		List<FilterValue> asstActTypeValues=new ArrayList<>();
		FilterValue asstActTypeValue=new FilterValue();
		asstActTypeValue.setValue("bd_customer");
		asstActTypeValues.add(asstActTypeValue);
		asstActTypeRow.setValue(asstActTypeValues);
		rows.add(asstActTypeRow);
		
		SimpleFilterRow asstActRow=new SimpleFilterRow();
		asstActRow.setCompareType("67");
		asstActRow.setFieldName("payername");
		asstActRow.setLogic("0");
		rows.add(asstActRow);
		
		if(!StringUtils.isEmpty(orgId)) {
			DynamicObject currency = getStandardCurrency(Long.parseLong(orgId),"cas_cashmgtinit");
			if(currency != null) {
				SimpleFilterRow currencyRow =new SimpleFilterRow();
				currencyRow.setCompareType("67");
				currencyRow.setFieldName("currency.name");
				currencyRow.setLogic("0");
				List<FilterValue> currencyValues =new ArrayList<>();
				FilterValue currencyValue=new FilterValue();
				currencyValue.setValue(currency.getString("name"));
				currencyValues.add(currencyValue);
				currencyRow.setValue(currencyValues);
				rows.add(currencyRow);
			}
		}
		return fc;
	}
	
	public static String getPaySelector() {
		// The quoted constant column tags every returned row with cas_paybill as its entityname,
		// so rows from the paid, receipt and received selectors can be told apart.
		String selector="id,billno,bizdate,billtype,payeetype,payeename,paymenttype,currency,basecurrency"
				+ ",exchangerate,actpayamt,'cas_paybill' as entityname,entry.id,entry.e_material,entry.e_expenseitem,entry.e_payableamt"
				+ ",entry.e_unsettledamt,entry.e_paymenttype";
		return selector;
	}
	
	public static QFilter getPayFilter(QFilter filter,DynamicObject org) {
		// org.getPkValue() is read without a null check, so org must be non-null.
		QFilter orgFilter=new QFilter("org", "=", org.getPkValue());
		// A payment bill in status D passes either when it is not committed, or when it is
		// committed and its bankpaystatus is TS. For example, a committed D bill with any other
		// bankpaystatus is excluded.
		QFilter statusWithNoCommit=new QFilter("billstatus", "=", "D").and(new QFilter("iscommitbe", "=", false));
		QFilter statusWithCommit=new QFilter("billstatus", "=", "D").and(new QFilter("iscommitbe", "=", true))
				.and(new QFilter("bankpaystatus", "=", "TS"));
		// The caller's filter and the entry payment-type ispartpayment flag are ANDed after the
		// status branch, so only entries whose payment type allows partial payment remain.
		filter=orgFilter.and(statusWithNoCommit.or(statusWithCommit)).and(filter)
				.and("entry.e_paymenttype.ispartpayment","=",true);
		return filter;
	}
	
	public static String getPaidSelector() {
		String selector="id,billno,bizdate,payeetype,payeename,paymenttype,currency,basecurrency"
				+ ",exchangerate,actpayamt,'ap_paidbill' as entityname,entry.id,entry.e_material,entry.e_expenseitem,entry.e_actamt"
				+ ",entry.e_unsettledamt";
		return selector;
	}
	
	public static QFilter getPaidFilter(QFilter filter,DynamicObject org) {
		QFilter orgFilter=new QFilter("org", "=", org.getPkValue());
		
		// A null caller filter leaves only the organisation condition before the field rename and
		// the ispartpayment condition below.
		if(filter == null) {
			filter=orgFilter;
		}else {
			filter=orgFilter.and(filter);
		}
		
		// 将第一个"description"条件改为"usage"字段
		String property = filter.getProperty();
		// The top-level property is checked first. When it is not description, the nested
		// conditions are scanned and only the first one on description is renamed, so any later
		// description condition keeps its name.
		if(!"description".equals(property)) {
			List<QFilterNest> filterNest = filter.getNests(true);
			Iterator<QFilterNest> iter = filterNest.iterator();
			while (iter.hasNext()) {
				QFilterNest nest = iter.next();
				QFilter filterInner = nest.getFilter();
				String innerProperty = filterInner.getProperty();
				if("description".equals(innerProperty)) {
					filterInner.setProperty("usage");
                    break;
				}
			}
		}else {
			filter.setProperty("usage");
		}
		
		// Partial payment is read here from the header paymenttype, whereas getPayFilter reads it
		// from each entry's payment type.
		filter=filter.and("paymenttype.ispartpayment","=",true);
		return filter;
	}
	
	public static String getRecSelector() {
		String selector="id,billno,bizdate,biztype,payertype,payername,receivingtype,currency,basecurrency"
				+ ",exchangerate,actrecamt,'cas_recbill' as entityname,entry.id,entry.e_material,entry.e_expenseitem,entry.e_receivableamt"
				+ ",entry.e_unsettledamt,entry.e_receivingtype";
		return selector;
	}
	
	public static String getRecedSelector() {
		// Received bills select asstacttype and asstact where the receipt selector has payertype
		// and payername, and they add the entry settled amount.
		String selector="id,billno,bizdate,currency,basecurrency"
				+ ",asstacttype,asstact,rectype,exchangerate,recamount,'ar_receivedbill' as entityname,entry.id,entry.e_material,entry.e_amount"
				+ ",entry.e_unsettledamt,entry.e_settledamt";
		return selector;
	}
	
	public static QFilter getRecFilter(QFilter filter,DynamicObject org) {
		QFilter orgFilter=new QFilter("org", "=", org.getPkValue());
		// Receipt bills must be in status D and have an entry receiving type flagged
		// ispartreceivable.
		filter=orgFilter.and("billstatus", "=", "D").and(filter)
				.and("entry.e_receivingtype.ispartreceivable","=",true);
		return filter;
	}
	
	public static QFilter getRecedFilter(QFilter filter,DynamicObject org) {
		QFilter orgFilter=new QFilter("org", "=", org.getPkValue());
		// Received bills use status C and the header rectype flag, unlike receipts, which use
		// status D and the entry receiving type.
		QFilter recedFilter= orgFilter.and("billstatus", "=", "C")
				.and("rectype.ispartreceivable","=",true);
		if(filter != null) {
			recedFilter.and(filter.copy());
		}
		
		// Unlike getPaidFilter, every nested txt_description and payertype condition is renamed,
		// not just the first. This maps receipt field names onto the received bill's description
		// and asstacttype.
		List<QFilterNest> filterNest = recedFilter.getNests(true);
		Iterator<QFilterNest> iter = filterNest.iterator();
		while (iter.hasNext()) {
			QFilterNest nest = iter.next();
			QFilter filterInner = nest.getFilter();
			String innerProperty = filterInner.getProperty();
			if("txt_description".equals(innerProperty)) {
				filterInner.setProperty("description");
			}else if("payertype".equals(innerProperty)) {
				filterInner.setProperty("asstacttype");
			}
		}
		return recedFilter;
	}
	
	/**
	 * Column layout for the auxiliary-bill grid; unlike the payment setter it has an
	 * asst_enableamt column alongside the unsettled and current-settle amounts.
	 */
	public static TableValueSetter getAsstBillSetter() {
		TableValueSetter vs=new TableValueSetter();
		vs.addField("asst_id");
		vs.addField("asst_billno");
		vs.addField("asst_bizdate");
		vs.addField("asst_billtype");
		vs.addField("asst_asstacttype");
		vs.addField("asst_asstactname");
		vs.addField("pay_paymenttype");
		vs.addField("asst_currency");
		vs.addField("asst_exchangerate");
		vs.addField("asst_amount");
		vs.addField("asst_entryid");
		vs.addField("asst_material");
		vs.addField("asst_expenseitem");
		vs.addField("asst_e_amount");
		vs.addField("asst_unsettleamt");
		vs.addField("asst_enableamt");
		vs.addField("asst_cursettleamt");
		return vs;
	}
	
	/**
     * 财务组织的本位币
     */
	private static DynamicObject getStandardCurrency(long orgId,String initEntity) {
		// Loads the setup record for orgId from the cached data of initEntity. It returns null
		// when no record matches or the record's standardcurrency field is empty, and callers then
		// add no currency row.
		DynamicObject init = BusinessDataServiceHelper.loadSingleFromCache(initEntity,new QFilter[] {new QFilter("org","=",orgId)});
		if(init != null && init.get("standardcurrency") != null) {
			return init.getDynamicObject("standardcurrency");
		}
		return null;
	}
}
