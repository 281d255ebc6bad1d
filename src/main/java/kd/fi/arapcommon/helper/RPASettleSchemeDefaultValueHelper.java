/*
 * Builds default settings for a settlement scheme: filter conditions that choose which bills take
 * part, and field-matching rows that pair a field on the main bill with one on the assistant bill.
 * getDefaultFilterCondition switches on the settlement relation string. For each entity key and
 * for the main or other side, it takes a four-row list from getPayFilter, geRecFilter,
 * getFinapFilter or getFinarFilter, and sometimes patches rows by index. The four builders share a
 * fixed row order (status, unsettled amount, a third row, date), and every index-based patch
 * depends on that order. getDefaultEntryMap returns lists of maps made by getInitEntryMap, and
 * every method builds new objects on each call, so no state is shared.
 */
package kd.fi.arapcommon.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;

public class RPASettleSchemeDefaultValueHelper {

	/**
	 * Compare type given to the fourth row, the date row, of every list the four row builders
	 * return.
	 */
	public final static String WEEK = "10";

	public final static String MONTH = "63";

	public final static String YEAR = "66";

	/**
	 * Compare type of the status rows, and of the third-row flag checks in the pay and receipt
	 * builders.
	 */
	public final static String EQUALS = "105";

	public final static String AMT_EQUALS = "67";

	/**
	 * Compare type applied to the amount rows for the first group of settlement relations in
	 * getDefaultFilterCondition.
	 */
	public final static String AMT_NOT_EQUALS = "83";

	/**
	 * Compare type used, against the value 0, for the main side of most one-sided relations and
	 * for the clearing relations.
	 */
	public final static String LARGE_THAN = "21";

	/**
	 * Compare type used, against the value 0, for the other side of the one-sided relations and
	 * for the main side of the cross relations.
	 */
	public final static String LESS_THAN = "36";

	/**
	 * Compare type of the pay builder's status row, the only row here that carries three values.
	 */
	public final static String IN = "17";

	/**
	 * Same as the four-argument overload, except that settleModel 2 with ap_finapbill or
	 * ar_finarbill renames the third row to unplanlockamt.
	 */
	public static FilterCondition getDefaultFilterCondition(String settleRelation, String entityKey, String dateKey,
			boolean isMain, int settleModel) {
		FilterCondition condition = getDefaultFilterCondition(settleRelation, entityKey, dateKey, isMain);
		if ((settleModel == 2)
				&& ("ap_finapbill".equals(entityKey) || "ar_finarbill".equals(entityKey))) {
			// Index 2 is the unlockamt or e_unlockamt row from getFinapFilter or getFinarFilter.
			// This assumes the base call built a four-row list for this entity, which only some
			// relations do.
			List<SimpleFilterRow> filterRow = condition.getFilterRow();
			filterRow.get(2).setFieldName("unplanlockamt");
		}
		return condition;
	}

	/**
	 * Returns a new condition whose rows are chosen by settleRelation, entityKey and isMain. If
	 * nothing matches, the condition is returned exactly as constructed, with no rows set here.
	 */
	public static FilterCondition getDefaultFilterCondition(String settleRelation, String entityKey, String dateKey,
			boolean isMain) {

		FilterCondition filterCondition = new FilterCondition();

		// A null settleRelation throws NullPointerException in a string switch. An unlisted
		// relation falls through to the return.
		switch (settleRelation) {
			case "appaysettle":
			case "recsettle":
			case "aparsettle":
			case "arapsettle":
			case "payrecsettle":
			case "recpaysettle":

				// The entity-key checks are exclusive because the keys differ, so at most one
				// setFilterRow call runs per relation.
				if ("ap_finapbill".equals(entityKey)) {
					filterCondition.setFilterRow(getFinapFilter(AMT_NOT_EQUALS, dateKey));
				}
				if ("ar_finarbill".equals(entityKey)) {
					filterCondition.setFilterRow(getFinarFilter(AMT_NOT_EQUALS, dateKey));
				}
				if ("cas_paybill".equals(entityKey)) {
					filterCondition.setFilterRow(getPayFilter(AMT_NOT_EQUALS, dateKey));
				}
				if ("ap_paidbill".equals(entityKey)) {
					List<SimpleFilterRow> rows = getPayFilter(AMT_NOT_EQUALS, dateKey);
					SimpleFilterRow row = rows.get(0);
					row.setCompareType(EQUALS);
					row.setValue(getFilterValues("C"));
					rows.get(2).setFieldName("paymenttype.ispartpayment");
					filterCondition.setFilterRow(rows);
				}
				if ("cas_recbill".equals(entityKey)) {
					filterCondition.setFilterRow(geRecFilter(AMT_NOT_EQUALS, dateKey));
				}
				if ("ar_receivedbill".equals(entityKey)) {
					// The receipt builder's status row already uses EQUALS, so only its value is
					// swapped from D to C before the third row's field is renamed.
					List<SimpleFilterRow> rows = geRecFilter(AMT_NOT_EQUALS, dateKey);
					rows.get(0).setValue(getFilterValues("C"));
					rows.get(2).setFieldName("rectype.ispartreceivable");
					filterCondition.setFilterRow(rows);
				}
				break;
			// 收款类清账(收款单、退款单)(取未核销金额>0)且未锁定、已核销（收款单审核状态，退款单已付）
			case "recclearing":
			// The clearing relations handle only pay and receipt bills and require the unsettled
			// amount to be LARGE_THAN 0. For ap_finapbill or ar_finarbill they leave the condition
			// without rows.
			case "payclearing":

				// 退款
				if ("cas_paybill".equals(entityKey)) {
					filterCondition.setFilterRow(getPayFilter(LARGE_THAN, dateKey));
				}
				if ("ap_paidbill".equals(entityKey)) {
					List<SimpleFilterRow> rows = getPayFilter(LARGE_THAN, dateKey);
					SimpleFilterRow row = rows.get(0);
					row.setCompareType(EQUALS);
					row.setValue(getFilterValues("C"));
					rows.get(2).setFieldName("paymenttype.ispartpayment");
					filterCondition.setFilterRow(rows);
				}

				// 收款
				if ("cas_recbill".equals(entityKey)) {
					filterCondition.setFilterRow(geRecFilter(LARGE_THAN, dateKey));
				}
				if ("ar_receivedbill".equals(entityKey)) {
					List<SimpleFilterRow> rows = geRecFilter(LARGE_THAN, dateKey);
					rows.get(0).setValue(getFilterValues("C"));
					rows.get(2).setFieldName("rectype.ispartreceivable");
					filterCondition.setFilterRow(rows);
				}
				break;
			// 应付结算、应付挂账
			case "apself":
			case "liqsettle":
				// 主单
				if (isMain) {
					filterCondition.setFilterRow(getFinapFilter(LARGE_THAN, dateKey));
				} else {
					filterCondition.setFilterRow(getFinapFilter(LESS_THAN, dateKey));
				}
				break;

			// 应付转应收
			case "apreceivesettle":
				// 主单
				if (isMain) {
					// The main side gets finap rows with LESS_THAN. The other side always gets
					// plain receipt rows with LARGE_THAN, so the ar_receivedbill status and field
					// patches are never applied in this relation.
					filterCondition.setFilterRow(getFinapFilter(LESS_THAN, dateKey));
				} else {
					// 收款单
					filterCondition.setFilterRow(geRecFilter(LARGE_THAN, dateKey));
				}
				break;
			case "arself":
			case "arliqsettle":
				// 主单
				if (isMain) {
					filterCondition.setFilterRow(getFinarFilter(LARGE_THAN, dateKey));
				} else {
					filterCondition.setFilterRow(getFinarFilter(LESS_THAN, dateKey));
				}
				break;
			case "arpaymentsettle": // 应收转应付

				// 主单
				if (isMain) {
					// This mirrors apreceivesettle: finar rows with LESS_THAN on the main side,
					// and unpatched pay rows with LARGE_THAN on the other side whatever the entity
					// key.
					filterCondition.setFilterRow(getFinarFilter(LESS_THAN, dateKey));
				} else {
					// 付款单
					filterCondition.setFilterRow(getPayFilter(LARGE_THAN, dateKey));
				}
				break;
			// 付款结算单 付款申请单
			case "payself":
				if (isMain) {
					// Main and other sides differ only in the compare type passed to the pay
					// builder. The ap_paidbill patching matches the first group's.
					if ("cas_paybill".equals(entityKey)) {
						filterCondition.setFilterRow(getPayFilter(LARGE_THAN, dateKey));
					}
					if ("ap_paidbill".equals(entityKey)) {
						List<SimpleFilterRow> rows = getPayFilter(LARGE_THAN, dateKey);
						SimpleFilterRow row = rows.get(0);
						row.setCompareType(EQUALS);
						row.setValue(getFilterValues("C"));
						rows.get(2).setFieldName("paymenttype.ispartpayment");
						filterCondition.setFilterRow(rows);
					}
				} else {
					if ("cas_paybill".equals(entityKey)) {
						filterCondition.setFilterRow(getPayFilter(LESS_THAN, dateKey));
					}
					if ("ap_paidbill".equals(entityKey)) {
						List<SimpleFilterRow> rows = getPayFilter(LESS_THAN, dateKey);
						SimpleFilterRow row = rows.get(0);
						row.setCompareType(EQUALS);
						row.setValue(getFilterValues("C"));
						rows.get(2).setFieldName("paymenttype.ispartpayment");
						filterCondition.setFilterRow(rows);
					}
				}
				break;
			// 收款结算单
			case "recself":
				if (isMain) {
					// 主单
					if ("cas_recbill".equals(entityKey)) {
						// The literals "21" and "36" equal LARGE_THAN and LESS_THAN, so this
						// branch behaves like payself with the receipt builder.
						filterCondition.setFilterRow(geRecFilter("21", dateKey));
					}
					if ("ar_receivedbill".equals(entityKey)) {
						List<SimpleFilterRow> rows = geRecFilter("21", dateKey);
						rows.get(0).setValue(getFilterValues("C"));
						rows.get(2).setFieldName("rectype.ispartreceivable");
						filterCondition.setFilterRow(rows);
					}
				} else {
					if ("cas_recbill".equals(entityKey)) {
						filterCondition.setFilterRow(geRecFilter("36", dateKey));
					}
					if ("ar_receivedbill".equals(entityKey)) {
						List<SimpleFilterRow> rows = geRecFilter("36", dateKey);
						rows.get(0).setValue(getFilterValues("C"));
						rows.get(2).setFieldName("rectype.ispartreceivable");
						filterCondition.setFilterRow(rows);
					}
				}
				break;
		}
		return filterCondition;
	}

	/**
	 * Builds four rows in a fixed order: status IN D, F, I; e_unsettledamt compared by type
	 * against 0; the partial-payment flag EQUALS 1; and the date field. Every row gets logic "0".
	 * Callers patch rows by index, so reordering rows here changes their meaning.
	 */
	public static List<SimpleFilterRow> getPayFilter(String type, String dateKey) {
		List<SimpleFilterRow> rows = new ArrayList<>(4);
		SimpleFilterRow r1 = new SimpleFilterRow();
		r1.setFieldName("billstatus");
		r1.setCompareType(IN);
		r1.setLogic("0");
		r1.setValue(getFilterValues("D", "F", "I"));
		rows.add(r1);

		SimpleFilterRow r2 = new SimpleFilterRow();
		// type reaches only this amount row. The third row stays a fixed EQUALS check on the flag.
		r2.setCompareType(type);
		r2.setFieldName("e_unsettledamt");
		r2.setLogic("0");
		r2.setValue(getFilterValues("0"));
		rows.add(r2);

		SimpleFilterRow r3 = new SimpleFilterRow();
		r3.setCompareType(EQUALS);
		r3.setFieldName("e_paymenttype.ispartpayment");
		r3.setLogic("0");
		r3.setValue(getFilterValues("1"));
		rows.add(r3);

		SimpleFilterRow r4 = new SimpleFilterRow();
		r4.setCompareType(WEEK);
		// dateKey comes straight from the caller and is used as the field name, so its value
		// determines which date is filtered.
		r4.setFieldName(dateKey);
		r4.setLogic("0");
		r4.setValue(getFilterValues(""));
		rows.add(r4);
		return rows;
	}

	/**
	 * Same layout as getPayFilter, except that the status row is EQUALS with the single value D
	 * and the flag row reads e_receivingtype.ispartreceivable.
	 */
	public static List<SimpleFilterRow> geRecFilter(String type, String dateKey) {
		List<SimpleFilterRow> rows = new ArrayList<>(4);
		SimpleFilterRow r1 = new SimpleFilterRow();
		r1.setFieldName("billstatus");
		r1.setCompareType(EQUALS);
		r1.setLogic("0");
		r1.setValue(getFilterValues("D"));
		rows.add(r1);

		SimpleFilterRow r2 = new SimpleFilterRow();
		r2.setCompareType(type);
		r2.setFieldName("e_unsettledamt");
		r2.setLogic("0");
		r2.setValue(getFilterValues("0"));
		rows.add(r2);

		SimpleFilterRow r3 = new SimpleFilterRow();
		r3.setCompareType(EQUALS);
		r3.setFieldName("e_receivingtype.ispartreceivable");
		r3.setLogic("0");
		r3.setValue(getFilterValues("1"));
		rows.add(r3);

		SimpleFilterRow r4 = new SimpleFilterRow();
		r4.setCompareType(WEEK);
		r4.setFieldName(dateKey);
		r4.setLogic("0");
		r4.setValue(getFilterValues(""));
		rows.add(r4);
		return rows;
	}

	/**
	 * Unlike the pay and receipt builders, type is applied to both the unsettleamount and
	 * unlockamt rows. For example, getFinapFilter(LESS_THAN, "bizdate") gives billstatus EQUALS C,
	 * unsettleamount LESS_THAN 0, unlockamt LESS_THAN 0, and bizdate with WEEK.
	 */
	public static List<SimpleFilterRow> getFinapFilter(String type, String dateKey) {
		List<SimpleFilterRow> rows = new ArrayList<>(4);
		SimpleFilterRow r1 = new SimpleFilterRow();
		r1.setFieldName("billstatus");
		r1.setCompareType(EQUALS);
		r1.setLogic("0");
		r1.setValue(getFilterValues("C"));
		rows.add(r1);

		SimpleFilterRow r2 = new SimpleFilterRow();
		r2.setCompareType(type);
		r2.setFieldName("unsettleamount");
		r2.setLogic("0");
		r2.setValue(getFilterValues("0"));
		rows.add(r2);

		SimpleFilterRow r3 = new SimpleFilterRow();
		r3.setCompareType(type);
		r3.setFieldName("unlockamt");
		r3.setLogic("0");
		r3.setValue(getFilterValues("0"));
		rows.add(r3);

		SimpleFilterRow r4 = new SimpleFilterRow();
		r4.setCompareType(WEEK);
		r4.setFieldName(dateKey);
		r4.setLogic("0");
		r4.setValue(getFilterValues(""));
		rows.add(r4);
		return rows;
	}

	/**
	 * Identical to getFinapFilter except that the third row's field is e_unlockamt, so the
	 * settleModel 2 rename in the five-argument overload hits the same index for both.
	 */
	public static List<SimpleFilterRow> getFinarFilter(String type, String dateKey) {
		List<SimpleFilterRow> rows = new ArrayList<>(4);
		SimpleFilterRow r1 = new SimpleFilterRow();
		r1.setFieldName("billstatus");
		r1.setCompareType(EQUALS);
		r1.setLogic("0");
		r1.setValue(getFilterValues("C"));
		rows.add(r1);

		SimpleFilterRow r2 = new SimpleFilterRow();
		r2.setCompareType(type);
		r2.setFieldName("unsettleamount");
		r2.setLogic("0");
		r2.setValue(getFilterValues("0"));
		rows.add(r2);

		SimpleFilterRow r3 = new SimpleFilterRow();
		r3.setCompareType(type);
		r3.setFieldName("e_unlockamt");
		r3.setLogic("0");
		r3.setValue(getFilterValues("0"));
		rows.add(r3);

		SimpleFilterRow r4 = new SimpleFilterRow();
		r4.setCompareType(WEEK);
		r4.setFieldName(dateKey);
		r4.setLogic("0");
		r4.setValue(getFilterValues(""));
		rows.add(r4);
		return rows;
	}

	/**
	 * Wraps each argument, in order, in its own FilterValue. For example, ("D", "F", "I") gives
	 * three values, and calling with no arguments gives an empty list. The capacity of 1 is only a
	 * starting size.
	 */
	public static List<FilterValue> getFilterValues(Object... values) {
		List<FilterValue> filterValues = new ArrayList<>(1);
		for (Object value : values) {
			filterValues.add(getFilterValue(value));
		}
		return filterValues;
	}

	public static FilterValue getFilterValue(Object v) {
		FilterValue value = new FilterValue();
		value.setValue(v);
		return value;
	}

	/**
	 * Builds four match rows per relation (settle org, currency, object type, object) and then
	 * drops the last two, so a successful call returns only the org and currency rows.
	 */
	@Deprecated
	public static List<Map<String, Object>> getDefaultEntryMap(String settleRelation, String asstEntityKey) {
		List<Map<String, Object>> entryMapList = new ArrayList<>(4);
		switch (settleRelation) {
			case "appaysettle":
				if ("cas_paybill".equals(asstEntityKey)) {
					entryMapList.add(getInitEntryMap("org.number", "entry.settleorg.number")); // 结算组织
					entryMapList.add(getInitEntryMap("currency.number")); // 币别
					entryMapList.add(getInitEntryMap("asstacttype", "itempayeetype")); // 对象类型
					entryMapList.add(getInitEntryMap("asstact.number", "itempayee.number")); // 对象

				}
				if ("ap_paidbill".equals(asstEntityKey)) {
					entryMapList.add(getInitEntryMap("org.number")); // 财务组织
					entryMapList.add(getInitEntryMap("currency.number")); // 币别
					entryMapList.add(getInitEntryMap("asstacttype", "payeetype")); // 对象类型
					entryMapList.add(getInitEntryMap("asstact.number", "payee.number")); // 对象
				}
				break;
			case "recsettle":
				if ("cas_recbill".equals(asstEntityKey)) {
					entryMapList.add(getInitEntryMap("org.number", "entry.e_settleorg.number")); // 结算组织
					entryMapList.add(getInitEntryMap("currency.number")); // 币别
					entryMapList.add(getInitEntryMap("asstacttype", "itempayertype")); // 对象类型
					entryMapList.add(getInitEntryMap("asstact.number", "itempayer.number")); // 对象
				}
				if ("ar_receivedbill".equals(asstEntityKey)) {
					entryMapList.add(getInitEntryMap("org.number")); // 财务组织
					entryMapList.add(getInitEntryMap("currency.number")); // 币别
					entryMapList.add(getInitEntryMap("asstacttype")); // 对象类型
					entryMapList.add(getInitEntryMap("asstact.number")); // 对象
				}
				break;
			case "payrecsettle":
				entryMapList.add(getInitEntryMap("entry.settleorg.number", "entry.e_settleorg.number")); // 结算组织
				entryMapList.add(getInitEntryMap("currency.number")); // 币别
				entryMapList.add(getInitEntryMap("itempayeetype", "itempayertype")); // 对象类型
				entryMapList.add(getInitEntryMap("itempayee.number", "itempayer.number")); // 对象
				break;
			case "recpaysettle":
				entryMapList.add(getInitEntryMap("entry.e_settleorg.number", "entry.settleorg.number")); // 结算组织
				entryMapList.add(getInitEntryMap("currency.number")); // 币别
				entryMapList.add(getInitEntryMap("itempayertype", "itempayeetype")); // 对象类型
				entryMapList.add(getInitEntryMap("itempayer.number", "itempayee.number")); // 对象
				break;
			case "apself":
			case "arself":
			case "aparsettle":
			case "arapsettle":
				entryMapList.add(getInitEntryMap("org.number")); // 财务组织
				entryMapList.add(getInitEntryMap("currency.number")); // 币别
				entryMapList.add(getInitEntryMap("asstacttype")); // 对象类型
				entryMapList.add(getInitEntryMap("asstact.number")); // 对象
				break;
			case "payself":
				entryMapList.add(getInitEntryMap("entry.settleorg.number")); // 结算组织
				entryMapList.add(getInitEntryMap("currency.number")); // 币别
				entryMapList.add(getInitEntryMap("itempayeetype")); // 对象类型
				entryMapList.add(getInitEntryMap("itempayee.number")); // 对象
				break;
			case "recself":
				entryMapList.add(getInitEntryMap("entry.e_settleorg.number")); // 结算组织
				entryMapList.add(getInitEntryMap("currency.number")); // 币别
				entryMapList.add(getInitEntryMap("itempayertype")); // 对象类型
				entryMapList.add(getInitEntryMap("itempayer.number")); // 对象
				break;
			case "apreceivesettle":
				entryMapList.add(getInitEntryMap("org.number", "entry.e_settleorg.number")); // 结算组织
				entryMapList.add(getInitEntryMap("currency.number")); // 币别
				entryMapList.add(getInitEntryMap("asstacttype", "itempayertype")); // 对象类型
				entryMapList.add(getInitEntryMap("asstact.number", "itempayer.number")); // 对象
				break;
			case "arpaymentsettle":
				entryMapList.add(getInitEntryMap("org.number", "entry.settleorg.number")); // 结算组织
				entryMapList.add(getInitEntryMap("currency.number")); // 币别
				entryMapList.add(getInitEntryMap("asstacttype", "itempayeetype")); // 对象类型
				entryMapList.add(getInitEntryMap("asstact.number", "itempayee.number")); // 对象
				break;
		}
		// Index 3 is removed before index 2 so that index 2 still points at the object-type row.
		// When the relation or asstEntityKey matches no branch, the list is empty and remove(3)
		// throws IndexOutOfBoundsException.
		entryMapList.remove(3);
		entryMapList.remove(2);
		return entryMapList;
	}

	/**
	 * Returns only org and currency match rows. Unlike the deprecated overload, it picks the org
	 * field pair from both entity keys where the relation mixes bill types. An unlisted relation
	 * yields an empty list.
	 */
	public static List<Map<String, Object>> getDefaultEntryMap(String settleRelation, String mainEntityKey,
			String asstEntityKey) {
		List<Map<String, Object>> entryMapList = new ArrayList<>(4);
		switch (settleRelation) {
			case "appaysettle":
				if ("cas_paybill".equals(asstEntityKey)) {
					entryMapList.add(getInitEntryMap("org.number", "entry.settleorg.number")); // 结算组织
					entryMapList.add(getInitEntryMap("currency.number")); // 币别
				}
				if ("ap_paidbill".equals(asstEntityKey)) {
					entryMapList.add(getInitEntryMap("org.number")); // 财务组织
					entryMapList.add(getInitEntryMap("currency.number")); // 币别
				}
				break;
			case "recsettle":
				if ("cas_recbill".equals(asstEntityKey)) {
					entryMapList.add(getInitEntryMap("org.number", "entry.e_settleorg.number")); // 结算组织
					entryMapList.add(getInitEntryMap("currency.number")); // 币别
				}
				if ("ar_receivedbill".equals(asstEntityKey)) {
					entryMapList.add(getInitEntryMap("org.number")); // 财务组织
					entryMapList.add(getInitEntryMap("currency.number")); // 币别
				}
				break;
			case "payrecsettle":
				// At most one of the four key combinations matches. For example, main ap_paidbill
				// with assistant cas_recbill pairs org.number with entry.e_settleorg.number, and
				// then the currency row follows.
				if ("cas_paybill".equals(mainEntityKey) && "cas_recbill".equals(asstEntityKey)) {
					entryMapList.add(getInitEntryMap("entry.settleorg.number", "entry.e_settleorg.number")); // 结算组织
				}
				if ("ap_paidbill".equals(mainEntityKey) && "cas_recbill".equals(asstEntityKey)) {
					entryMapList.add(getInitEntryMap("org.number", "entry.e_settleorg.number")); // 结算组织
				}
				if ("cas_paybill".equals(mainEntityKey) && "ar_receivedbill".equals(asstEntityKey)) {
					entryMapList.add(getInitEntryMap("entry.settleorg.number", "org.number")); // 结算组织
				}
				if ("ap_paidbill".equals(mainEntityKey) && "ar_receivedbill".equals(asstEntityKey)) {
					entryMapList.add(getInitEntryMap("org.number", "org.number")); // 结算组织
				}
				// The currency row is added even when no org pair matched, so an unexpected key
				// pair yields a one-row list.
				entryMapList.add(getInitEntryMap("currency.number")); // 币别
				break;
			case "recpaysettle":
				// 主单收款，辅单付款 结算组织 主单结算组织，含自己实体类型，辅单含自己实体类型
				if ("cas_recbill".equals(mainEntityKey) && "cas_paybill".equals(asstEntityKey)) {
					entryMapList.add(getInitEntryMap("entry.e_settleorg.number", "entry.settleorg.number")); // 结算组织
				}
				if ("ar_receivedbill".equals(mainEntityKey) && "cas_paybill".equals(asstEntityKey)) {
					entryMapList.add(getInitEntryMap("org.number", "entry.settleorg.number")); // 结算组织
				}
				if ("cas_recbill".equals(mainEntityKey) && "ap_paidbill".equals(asstEntityKey)) {
					entryMapList.add(getInitEntryMap("entry.e_settleorg.number", "org.number")); // 结算组织
				}
				if ("ar_receivedbill".equals(mainEntityKey) && "ap_paidbill".equals(asstEntityKey)) {
					entryMapList.add(getInitEntryMap("org.number", "org.number")); // 结算组织
				}
				entryMapList.add(getInitEntryMap("currency.number")); // 币别
				break;
			case "apself":
			case "arself":
			case "aparsettle":
			case "arapsettle":
				entryMapList.add(getInitEntryMap("org.number")); // 财务组织
				entryMapList.add(getInitEntryMap("currency.number")); // 币别
				break;
			case "payself":
				// 相同结算组织
				if ("cas_paybill".equals(mainEntityKey) && "cas_paybill".equals(asstEntityKey)) {
					entryMapList.add(getInitEntryMap("entry.settleorg.number", "entry.settleorg.number")); // 结算组织
				}
				if ("ap_paidbill".equals(mainEntityKey) && "cas_paybill".equals(asstEntityKey)) {
					entryMapList.add(getInitEntryMap("org.number", "entry.settleorg.number")); // 结算组织
				}
				if ("cas_paybill".equals(mainEntityKey) && "ap_paidbill".equals(asstEntityKey)) {
					entryMapList.add(getInitEntryMap("entry.settleorg.number", "org.number")); // 结算组织
				}
				if ("ap_paidbill".equals(mainEntityKey) && "ap_paidbill".equals(asstEntityKey)) {
					entryMapList.add(getInitEntryMap("org.number", "org.number")); // 结算组织
				}
				entryMapList.add(getInitEntryMap("currency.number")); // 币别
				break;
			case "recself":
				// Same scheme as payself, with receipt fields: entry.e_settleorg.number on
				// cas_recbill and org.number on ar_receivedbill.
				if ("cas_recbill".equals(mainEntityKey) && "cas_recbill".equals(asstEntityKey)) {
					entryMapList.add(getInitEntryMap("entry.e_settleorg.number", "entry.e_settleorg.number")); // 结算组织
				}
				if ("ar_receivedbill".equals(mainEntityKey) && "cas_recbill".equals(asstEntityKey)) {
					entryMapList.add(getInitEntryMap("org.number", "entry.e_settleorg.number")); // 结算组织
				}
				if ("cas_recbill".equals(mainEntityKey) && "ar_receivedbill".equals(asstEntityKey)) {
					entryMapList.add(getInitEntryMap("entry.e_settleorg.number", "org.number")); // 结算组织
				}
				if ("ar_receivedbill".equals(mainEntityKey) && "ar_receivedbill".equals(asstEntityKey)) {
					entryMapList.add(getInitEntryMap("org.number", "org.number")); // 结算组织
				}
				entryMapList.add(getInitEntryMap("currency.number")); // 币别
				break;
			case "apreceivesettle":
				// Neither entity key is consulted here, so both cross relations always pair
				// org.number with the assistant's settle-org field.
				entryMapList.add(getInitEntryMap("org.number", "entry.e_settleorg.number")); // 结算组织
				entryMapList.add(getInitEntryMap("currency.number")); // 币别
				break;
			case "arpaymentsettle":
				entryMapList.add(getInitEntryMap("org.number", "entry.settleorg.number")); // 结算组织
				entryMapList.add(getInitEntryMap("currency.number")); // 币别
				break;
		}
		return entryMapList;
	}

	/**
	 * Matches a field against the same-named field on the other bill.
	 */
	public static Map<String, Object> getInitEntryMap(String mainfield) {
		return getInitEntryMap(mainfield, mainfield);
	}

	/**
	 * Each map holds five entries: both field names plus fixed matchrelation, isnullmatch and
	 * preference values, so every row this class builds has the same match settings.
	 */
	public static Map<String, Object> getInitEntryMap(String mainfield, String asstfield) {
		Map<String, Object> entryMap = new HashMap<>(4);
		entryMap.put("mainfield", mainfield);
		entryMap.put("asstfield", asstfield);
		entryMap.put("matchrelation", "0");// 等于
		entryMap.put("isnullmatch", Boolean.FALSE);// 空参与匹配
		entryMap.put("preference", Boolean.TRUE);// 是否优先
		return entryMap;
	}

}
