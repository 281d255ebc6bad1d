/*
 * Recomputes the invoiced, uninvoiced and unwritten-off amounts on the entries and headers of AR
 * or AP business bills inside the operation's transaction, then saves the bills. The fields listed
 * in onPreparePropertys are loaded first. beginOperationTransaction then runs upgradeWoffFields,
 * which rebuilds the invoiced and uninvoiced entry amounts from linked finance bills. Next it runs
 * upgradeInvoiceFields, which rebuilds the unwritten-off amounts from adjusting business bills,
 * and finally it saves the same array. Both helpers query related bills, sum the rows into maps
 * keyed by entry id with BusBillWoffFieldVo as the accumulator, and apply the totals to the
 * in-memory entries.
 */
package kd.fi.arapcommon.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.vo.BusBillWoffFieldVo;

/**
 * Recalculates the invoicing and write-off amount fields of AR/AP business bills.
 */
public class BusBillUpgradeOp extends AbstractOperationServicePlugIn {

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		// The same array is changed in place by both helpers and then saved once. The helpers
		// write separate fields and read only the base amounts, so swapping their order would not
		// change the result.
		DynamicObject[] busBills = e.getDataEntities();
		upgradeWoffFields(busBills);
		upgradeInvoiceFields(busBills);

		SaveServiceHelper.save(busBills);
	}

	private void upgradeInvoiceFields(DynamicObject[] busBills) {
		// Only the first bill's type is read, so the array must be non-empty and every bill in it
		// is treated as the same kind.
		boolean isAr = isAr(busBills[0]);
		String entityName = isAr ? "ar_busbill" : "ap_busbill";
		for (DynamicObject busBill : busBills) {
			// The values set in this first pass are all set again for every entry and header by
			// the second pass below.
			busBill.set("unwoffnotaxamt", busBill.getBigDecimal("amount"));
			busBill.set("unwoffnotaxlocamt", busBill.getBigDecimal("localamt"));
			busBill.set("unwofftax", busBill.getBigDecimal("tax"));
			busBill.set("unwofftaxlocal", busBill.getBigDecimal("taxlocamt"));

			DynamicObjectCollection entrys = busBill.getDynamicObjectCollection("entry");
			for (DynamicObject entry : entrys) {
				entry.set("e_unwoffnotaxamt", entry.getBigDecimal("e_amount"));
				entry.set("e_unwoffnotaxlocamt", entry.getBigDecimal("e_localamt"));
				entry.set("e_unwofftax", entry.getBigDecimal("e_tax"));
				entry.set("e_unwofftaxlocal", entry.getBigDecimal("e_taxlocalamt"));
			}
		}
		// Adjusting bills generated from these business bills, summed per source entry
		List<String> busIds = Arrays.stream(busBills).map(v -> v.getLong("id")).map(String::valueOf)
				.collect(Collectors.toList());
		// Ids are passed as strings for the sourcebillid filter, and only bills flagged isadjust
		// and not writeoffbusiness are summed.
		QFilter filter = new QFilter("sourcebillid", "in", busIds).and(new QFilter("writeoffbusiness", "=", false))
				.and(new QFilter("isadjust", "=", true));
		// The query returns one flat row per entry of each matching bill, so each row carries one
		// entry's amounts and its e_srcentryid, which is the business entry it points at.
		DynamicObjectCollection woffBills = QueryServiceHelper.query(entityName, getBusWoffSelectFields(),
				new QFilter[] { filter });
		// Holds, per business entry id, the summed amount, local amount, tax and local tax of all
		// adjusting entries pointing at it; 2 is only the starting capacity.
		Map<Long, BusBillWoffFieldVo> woffMap = new HashMap<>(2);
		for (DynamicObject woffBill : woffBills) {
			Long entryId = woffBill.getLong("entry.e_srcentryid");
			BusBillWoffFieldVo vo = woffMap.get(entryId);
			// The first row for an entry seeds the totals and later rows add to them, e.g.
			// adjusting rows of -30 and -20 on one entry give -50.
			if (vo == null) {
				vo = new BusBillWoffFieldVo();
				vo.setEntryId(entryId);
				vo.setUnWoffAmt(woffBill.getBigDecimal("entry.e_amount"));
				vo.setUnWoffLocAmt(woffBill.getBigDecimal("entry.e_localamt"));
				vo.setUnWoffTax(woffBill.getBigDecimal("entry.e_tax"));
				vo.setUnWoffLocTax(woffBill.getBigDecimal("entry.e_taxlocalamt"));
				woffMap.put(entryId, vo);
			} else {
				vo.setUnWoffAmt(vo.getUnWoffAmt().add(woffBill.getBigDecimal("entry.e_amount")));
				vo.setUnWoffLocAmt(vo.getUnWoffLocAmt().add(woffBill.getBigDecimal("entry.e_localamt")));
				vo.setUnWoffTax(vo.getUnWoffTax().add(woffBill.getBigDecimal("entry.e_tax")));
				vo.setUnWoffLocTax(vo.getUnWoffLocTax().add(woffBill.getBigDecimal("entry.e_taxlocalamt")));
			}
		}
		// Header totals restart at zero for each bill and are built only from that bill's entries.
		for (DynamicObject busBill : busBills) {
			BigDecimal unWoffAmt = BigDecimal.ZERO, unWoffLocAmt = BigDecimal.ZERO, unWoffTax = BigDecimal.ZERO,
					unWoffLocTax = BigDecimal.ZERO;
			DynamicObjectCollection entrys = busBill.getDynamicObjectCollection("entry");
			for (DynamicObject entry : entrys) {
				Long entryId = entry.getLong("id");
				BusBillWoffFieldVo woffEntry = woffMap.get(entryId);
				// With no adjusting entries, the unwritten-off amounts equal the entry's own
				// amounts.
				if (woffEntry == null) {
					BigDecimal e_unwoffnotaxamt = entry.getBigDecimal("e_amount");
					BigDecimal e_unwoffnotaxlocamt = entry.getBigDecimal("e_localamt");
					BigDecimal e_unwofftax = entry.getBigDecimal("e_tax");
					BigDecimal e_unwofftaxlocal = entry.getBigDecimal("e_taxlocalamt");
					entry.set("e_unwoffnotaxamt", e_unwoffnotaxamt);
					entry.set("e_unwoffnotaxlocamt", e_unwoffnotaxlocamt);
					entry.set("e_unwofftax", e_unwofftax);
					entry.set("e_unwofftaxlocal", e_unwofftaxlocal);

					unWoffAmt = unWoffAmt.add(e_unwoffnotaxamt);
					unWoffLocAmt = unWoffLocAmt.add(e_unwoffnotaxlocamt);
					unWoffTax = unWoffTax.add(e_unwofftax);
					unWoffLocTax = unWoffLocTax.add(e_unwofftaxlocal);
				} else {
					// Adjusting totals are added to the entry's own amounts, e.g. e_amount 100
					// with adjustments summing to -50 leaves 50 unwritten off.
					BigDecimal e_unwoffnotaxamt = entry.getBigDecimal("e_amount").add(woffEntry.getUnWoffAmt());
					BigDecimal e_unwoffnotaxlocamt = entry.getBigDecimal("e_localamt")
							.add(woffEntry.getUnWoffLocAmt());
					BigDecimal e_unwofftax = entry.getBigDecimal("e_tax").add(woffEntry.getUnWoffTax());
					BigDecimal e_unwofftaxlocal = entry.getBigDecimal("e_taxlocalamt")
							.add(woffEntry.getUnWoffLocTax());

					entry.set("e_unwoffnotaxamt", e_unwoffnotaxamt);
					entry.set("e_unwoffnotaxlocamt", e_unwoffnotaxlocamt);
					entry.set("e_unwofftax", e_unwofftax);
					entry.set("e_unwofftaxlocal", e_unwofftaxlocal);

					unWoffAmt = unWoffAmt.add(e_unwoffnotaxamt);
					unWoffLocAmt = unWoffLocAmt.add(e_unwoffnotaxlocamt);
					unWoffTax = unWoffTax.add(e_unwofftax);
					unWoffLocTax = unWoffLocTax.add(e_unwofftaxlocal);
				}
			}
			// Header totals are the sum of the entries
			busBill.set("unwoffnotaxamt", unWoffAmt);
			busBill.set("unwoffnotaxlocamt", unWoffLocAmt);
			busBill.set("unwofftax", unWoffTax);
			busBill.set("unwofftaxlocal", unWoffLocTax);
		}

	}

	private void upgradeWoffFields(DynamicObject[] busBills) {
		boolean isAr = isAr(busBills[0]);
		Map<Long, BusBillWoffFieldVo> finMap = new HashMap<>(2);
		// AR reads from ar_finarbill and its entry collection; any other bill type reads from
		// ap_finapbill and its detailentry collection.
		String finEntity = isAr ? "ar_finarbill" : "ap_finapbill";
		// The three field names below must match these selectors, because the flat query rows are
		// read by the same keys.
		String selectors = isAr ? "entry.e_srcentryid,entry.e_amount,entry.e_localamt"
				: "detailentry.e_sourcebillentryid,detailentry.e_amount,detailentry.e_amountbase";
		String srcEntryIdField = isAr ? "entry.e_srcentryid" : "detailentry.e_sourcebillentryid";
		String amtField = isAr ? "entry.e_amount" : "detailentry.e_amount";
		String locAmtField = isAr ? "entry.e_localamt" : "detailentry.e_amountbase";
		// Own entry ids feed the direct-finance-bill query and source entry ids feed the
		// same-source query; each has a String twin because the AP source entry field is compared
		// as text.
		List<Long> busEntryIds = new ArrayList<>(2);
		List<String> busEntryIdStr = new ArrayList<>(2);
		List<Long> srcEntryIds = new ArrayList<>(busBills.length);
		List<String> srcEntryIdStr = new ArrayList<>(busBills.length);
		for (DynamicObject busbill : busBills) {
			DynamicObjectCollection entrys = busbill.getDynamicObjectCollection("entry");
			for (DynamicObject entry : entrys) {
				Long entryId = entry.getLong("id");
				busEntryIds.add(entryId);
				busEntryIdStr.add(String.valueOf(entryId));
				Long srcEntryId = entry.getLong("e_srcentryid");
				// Entries with no source entry (null or 0) stay out of the same-source query.
				if (srcEntryId != null && srcEntryId != 0) {
					srcEntryIds.add(srcEntryId);
					srcEntryIdStr.add(String.valueOf(srcEntryId));
				}

				// Every entry is reset first so the sums below start from zero: nothing invoiced
				// and the whole amount uninvoiced.
				entry.set("e_invoicednotaxamt", BigDecimal.ZERO);
				entry.set("e_invnotaxlocalamt", BigDecimal.ZERO);
				entry.set("e_uninvnotaxamt", entry.getBigDecimal("e_amount"));
				entry.set("e_uninvnotaxlocalamt", entry.getBigDecimal("e_localamt"));
			}
		}
		// When no entry has a source entry, this query is not run and only direct finance bills
		// are counted.
		if (srcEntryIds.size() > 0) {
			QFilter sameSrcQFilter;
			if (isAr) {
				sameSrcQFilter = new QFilter("entry.e_srcentryid", "in", srcEntryIds)
						.and(new QFilter("billstatus", "=", "C"));
			} else {
				sameSrcQFilter = new QFilter("detailentry.e_sourcebillentryid", "in", srcEntryIdStr)
						.and(new QFilter("billstatus", "=", "C"));
			}

			DynamicObjectCollection finEntrys = QueryServiceHelper.query(finEntity, selectors,
					new QFilter[] { sameSrcQFilter });
			for (DynamicObject finEntry : finEntrys) {
				Long srcEntryId;
				// the AP source entry id field holds the id as a string
				if (isAr) {
					srcEntryId = finEntry.getLong(srcEntryIdField);
				} else {
					srcEntryId = Long.valueOf(finEntry.getString(srcEntryIdField));
				}

				// Amounts are summed per source entry across all matching finance bill rows.
				BusBillWoffFieldVo vo = finMap.get(srcEntryId);
				if (vo == null) {
					vo = new BusBillWoffFieldVo();
					vo.setEntryId(srcEntryId);
					vo.setInvAmt(finEntry.getBigDecimal(amtField));
					vo.setInvLocAmt(finEntry.getBigDecimal(locAmtField));
					finMap.put(srcEntryId, vo);
					continue;
				}
				vo.setInvAmt(vo.getInvAmt().add(finEntry.getBigDecimal(amtField)));
				vo.setInvLocAmt(vo.getInvLocAmt().add(finEntry.getBigDecimal(locAmtField)));
			}
		}
		// Audited finance bills sharing the same source entry
		for (DynamicObject busbill : busBills) {

			DynamicObjectCollection entrys = busbill.getDynamicObjectCollection("entry");
			for (DynamicObject entry : entrys) {
				// Entries with no source entry, or whose source has no matching finance bill, find
				// no total and keep their reset values; entries sharing one source entry each
				// receive that source's full total.
				Long srcEntryId = entry.getLong("e_srcentryid");
				BusBillWoffFieldVo vo = finMap.get(srcEntryId);
				if (vo == null) {
					continue;
				}
				// Invoiced rises and uninvoiced falls by the same total, e.g. e_amount 100 with 40
				// from the same source gives 40 invoiced and 60 uninvoiced.
				entry.set("e_invoicednotaxamt", entry.getBigDecimal("e_invoicednotaxamt").add(vo.getInvAmt()));
				entry.set("e_invnotaxlocalamt", entry.getBigDecimal("e_invnotaxlocalamt").add(vo.getInvLocAmt()));
				entry.set("e_uninvnotaxamt", entry.getBigDecimal("e_uninvnotaxamt").subtract(vo.getInvAmt()));
				entry.set("e_uninvnotaxlocalamt",
						entry.getBigDecimal("e_uninvnotaxlocalamt").subtract(vo.getInvLocAmt()));
			}
		}

		// The map is reused for the second query and is now keyed by the business entry's own id,
		// not by its source entry id.
		finMap.clear();
		// Finance bills generated directly from the business bill entries that are not written off
		QFilter directQFilter;
		if (isAr) {
			directQFilter = new QFilter("entry.e_srcentryid", "in", busEntryIds)
					.and(new QFilter("hadwrittenoff", "=", false));
		} else {
			directQFilter = new QFilter("detailentry.e_sourcebillentryid", "in", busEntryIdStr)
					.and(new QFilter("hadwrittenoff", "=", false));
		}
		DynamicObjectCollection direcFinBills = QueryServiceHelper.query(finEntity, selectors,
				new QFilter[] { directQFilter });

		for (DynamicObject finBill : direcFinBills) {
			Long srcEntryId;
			if (isAr) {
				srcEntryId = finBill.getLong(srcEntryIdField);
			} else {
				// The text id is parsed to a long so that it equals the Long entry ids looked up
				// below.
				srcEntryId = Long.valueOf(finBill.getString(srcEntryIdField));
			}

			BusBillWoffFieldVo vo = finMap.get(srcEntryId);
			if (vo == null) {
				vo = new BusBillWoffFieldVo();
				vo.setEntryId(srcEntryId);
				vo.setInvAmt(finBill.getBigDecimal(amtField));
				vo.setInvLocAmt(finBill.getBigDecimal(locAmtField));
				finMap.put(srcEntryId, vo);
				continue;
			}
			vo.setInvAmt(vo.getInvAmt().add(finBill.getBigDecimal(amtField)));
			vo.setInvLocAmt(vo.getInvLocAmt().add(finBill.getBigDecimal(locAmtField)));
		}
		for (DynamicObject busbill : busBills) {
			DynamicObjectCollection entrys = busbill.getDynamicObjectCollection("entry");
			for (DynamicObject entry : entrys) {
				Long entryId = entry.getLong("id");
				// Lookup by the entry's own id matches only finance bills generated directly from
				// this entry.
				BusBillWoffFieldVo vo = finMap.get(entryId);
				if (vo == null) {
					continue;
				}
				// These totals are added on top of the same-source totals, e.g. 100 with 40 from
				// the same source and 25 direct gives 65 invoiced and 35 uninvoiced.
				entry.set("e_invoicednotaxamt", entry.getBigDecimal("e_invoicednotaxamt").add(vo.getInvAmt()));
				entry.set("e_invnotaxlocalamt", entry.getBigDecimal("e_invnotaxlocalamt").add(vo.getInvLocAmt()));
				entry.set("e_uninvnotaxamt", entry.getBigDecimal("e_uninvnotaxamt").subtract(vo.getInvAmt()));
				entry.set("e_uninvnotaxlocalamt",
						entry.getBigDecimal("e_uninvnotaxlocalamt").subtract(vo.getInvLocAmt()));
			}
		}
	}

	/**
	 * Whether the bill is an AR business bill.
	 * 
	 * @param busBill
	 * @return
	 */
	private boolean isAr(DynamicObject busBill) {
		// Any entity other than ar_busbill counts as AP.
		String entityName = busBill.getDataEntityType().getName();
		return "ar_busbill".equals(entityName);
	}

	/**
	 * Fields selected from the adjusting business bills.
	 * 
	 * @return
	 */
	private String getBusWoffSelectFields() {
		// These aliases are the keys read from each query row in upgradeInvoiceFields.
		return "entry.e_srcentryid,entry.e_amount,entry.e_tax,entry.e_taxlocalamt,entry.e_localamt";
	}

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// Adds every header and entry field the helpers read or write to the fields loaded into
		// the data entities, so their values are present in beginOperationTransaction and are
		// written back by the save.
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("entry.e_srcentryid");
		fieldKeys.add("entry.e_amount");
		fieldKeys.add("entry.e_localamt");
		fieldKeys.add("entry.e_unwoffnotaxamt");
		fieldKeys.add("entry.e_unwoffnotaxlocamt");
		fieldKeys.add("entry.e_unwofftax");
		fieldKeys.add("entry.e_unwofftaxlocal");
		fieldKeys.add("entry.e_invoicednotaxamt");
		fieldKeys.add("entry.e_invnotaxlocalamt");
		fieldKeys.add("entry.e_uninvnotaxamt");
		fieldKeys.add("entry.e_uninvnotaxlocalamt");
		fieldKeys.add("entry.e_taxlocalamt");
		fieldKeys.add("entry.e_tax");

		fieldKeys.add("unwoffnotaxamt");
		fieldKeys.add("unwoffnotaxlocamt");
		fieldKeys.add("unwofftax");
		fieldKeys.add("unwofftaxlocal");
		fieldKeys.add("taxlocamt");
		fieldKeys.add("amount");
		fieldKeys.add("tax");
		fieldKeys.add("localamt");
	}
}
