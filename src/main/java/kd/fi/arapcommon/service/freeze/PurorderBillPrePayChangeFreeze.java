/*
 * Finds the payable bills to freeze or unfreeze when a purchase order's prepay terms change,
 * without comparing any amounts: every eligible payable that matches its order is returned.
 * findNeedFreezeBill first builds a key of id, settle org and invoice supplier master id for each
 * order. It then reads non-written-off payables of those orders and keeps those whose own id, org
 * and supplier master key matches. The order entity comes from getBillEntity, and supplier master
 * ids and settle parameters are cached in inherited maps.
 */
package kd.fi.arapcommon.service.freeze;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.helper.ArApHelper;

public class PurorderBillPrePayChangeFreeze extends AbstractFinApPrePayFreezeService {

	@Override
	protected Map<Long, Set<Long>> findNeedFreezeBill(Set<Long> ids, boolean freeze) {

		Map<Long, String> coreBillKeys = new HashMap<>(16);
		// Keys come from the first entry row whose supplier loads. Orders left without a key are
		// never searched for payables, because the payable query uses only the key set.
		DataSet coreBillDataSet = QueryServiceHelper.queryDataSet("finapfreeze", getBillEntity(),
				"id,invoicesupplier,billentry.entrysettleorg", new QFilter[]{new QFilter("id", "in", ids)}, null);
		for (Row row : coreBillDataSet) {
			Long billId = row.getLong("id");
			if (coreBillKeys.get(billId) == null) {
				Long asstactId = row.getLong("invoicesupplier");
				Long masterId = supplierMasterIds.get(asstactId);
				if (masterId == null) {
					DynamicObject supplier = BusinessDataServiceHelper.loadSingleFromCache("bd_supplier", "id,masterid",
							new QFilter[]{new QFilter("id", "=", asstactId)});
					if (supplier == null) {
						continue;
					}
					masterId = supplier.getLong("masterid");
					supplierMasterIds.put(supplier.getLong("id"), masterId);
				}
				coreBillKeys.put(billId, billId + "_" + row.getLong("billentry.entrysettleorg") + "_" + masterId);
			}
		}

		Map<Long, Set<Long>> finApFreezeInfo = new HashMap<>(16);
		// No bill status condition is set, so payables in any status are read as long as both
		// write-off flags are false.
		DataSet finApBills = QueryServiceHelper.queryDataSet("apfreeze", "ap_finapbill",
				"id,org.id,asstact.id,detailentry.corebillid,detailentry.e_conbillid,detailentry" + ".e_expensebillids_tag,detailentry.e_pricetaxtotal,detailentry.unsettleamt",
				new QFilter[]{new QFilter("detailentry.corebillid", "in", coreBillKeys.keySet()),
						new QFilter("iswrittenoff", "=", Boolean.FALSE), new QFilter("hadwrittenoff", "=", Boolean.FALSE)},
				null);

		for (Row row : finApBills) {

			// 应付单金额为负金额不处理
			BigDecimal pricetaxtotal = row.getBigDecimal("detailentry.e_pricetaxtotal");
			if (pricetaxtotal.compareTo(BigDecimal.ZERO) < 0) {
				continue;
			}

			// 费用应付单不处理
			String expenseBillIds = row.getString("detailentry.e_expensebillids_tag");
			if (expenseBillIds != null && !"".equals(expenseBillIds)) {
				continue;
			}

			Long orgId = row.getLong("org.id");
			BigDecimal unSettleAmt = row.getBigDecimal("detailentry.unsettleamt");
			Integer settleModel = settleModelMap.get(orgId);
			if (settleModel == null) {
				settleModel = ArApHelper.getApSettleParam(orgId);
				settleModelMap.put(orgId, settleModel);
			}

			// When freezing under settle parameter 1, rows with nothing left unsettled are
			// skipped; unfreezing keeps them.
			if (freeze && 1 == settleModel && unSettleAmt.compareTo(BigDecimal.ZERO) <= 0) {
				continue;
			}

			Long finApBillId = row.getLong("id");
			Long coreBillId = row.getLong("detailentry.corebillid");
			Long asstactId = row.getLong("asstact.id");
			Long masterId = supplierMasterIds.get(asstactId);
			if (masterId == null) {
				DynamicObject supplier = BusinessDataServiceHelper.loadSingleFromCache("bd_supplier", "id,masterid",
						new QFilter[]{new QFilter("id", "=", asstactId)});
				if (supplier == null) {
					continue;
				}
				masterId = supplier.getLong("masterid");
				supplierMasterIds.put(supplier.getLong("id"), masterId);
			}

			String matchKey = coreBillId + "_" + orgId + "_" + masterId;
			// A payable whose entries match several orders keeps all those order ids in one set.
			if (matchKey.equals(coreBillKeys.get(coreBillId))) {
				Set<Long> coreBillIds = finApFreezeInfo.get(finApBillId);
				if (coreBillIds == null) {
					coreBillIds = new HashSet<>(16);
					coreBillIds.add(coreBillId);
					finApFreezeInfo.put(finApBillId, coreBillIds);
				} else {
					coreBillIds.add(coreBillId);
				}
			}
		}

		return finApFreezeInfo;
	}

	/**
	 * Names the entity whose ids, invoice supplier and entry settle org build the keys. A subclass
	 * can override it, though the payable query still matches on the payable's core bill id.
	 */
	protected String getBillEntity() {
		return "pm_purorderbill";
	}
}
