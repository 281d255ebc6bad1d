/*
 * Rejects a main bill when any record settled against its lines points to an ap_finapbill whose
 * detail lines carry a core bill reference. prepareAsstParam must run first: it loads every
 * record's ap_finapbill with its detail entries into asstBillMap, which isMainBillLegal reads by
 * record bill ID. Entries are read from detailentry using settledamt.
 */
package kd.fi.arapcommon.service.settle.callscmc.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.service.settle.callscmc.AbstractNoAsstParamService;
import kd.fi.arapcommon.vo.CallSCMCParam;
import kd.fi.arapcommon.vo.SettleRecordEntryVO;
import kd.fi.arapcommon.vo.SettleRecordVO;

public class ApSelfCallOrderConServiceImpl extends AbstractNoAsstParamService {

	@Override
	public void initParam(CallSCMCParam callSCMCParam) {
		super.initParam(callSCMCParam);
		entryName = "detailentry";
		eSettleAmtName = "settledamt";
	}

	@Override
	protected boolean isMainBillLegal(DynamicObject mainBill) {
		// 核销记录的辅助单据明细关联了核心单据时，不处理
		List<SettleRecordEntryVO> allAsstRecords = new ArrayList<>(64);
		// A setting of 1 keys records by detail entry ID; any other value keys them by plan entry
		// ID. The records of all lines are pooled before checking.
		if (1 != scheme.getSettleEntryParam()) {
			// 计划行
			DynamicObjectCollection planEntry = mainBill.getDynamicObjectCollection("planentity");
			for (DynamicObject planRow : planEntry) {
				List<SettleRecordEntryVO> asstRecords = settleRecordsMap.get(planRow.getLong("id"));
				if (!ObjectUtils.isEmpty(asstRecords)) {
					allAsstRecords.addAll(asstRecords);
				}
			}
		} else {
			// 明细行
			DynamicObjectCollection detailEntry = mainBill.getDynamicObjectCollection("detailentry");
			for (DynamicObject detailRow : detailEntry) {
				List<SettleRecordEntryVO> asstRecords = settleRecordsMap.get(detailRow.getLong("id"));
				if (!ObjectUtils.isEmpty(asstRecords)) {
					allAsstRecords.addAll(asstRecords);
				}
			}
		}
		for (SettleRecordEntryVO asstRecord : allAsstRecords) {
			DynamicObject asstBill = asstBillMap.get(asstRecord.getBillId());
			DynamicObjectCollection detailEntry = asstBill.getDynamicObjectCollection("detailentry");
			for (DynamicObject detail : detailEntry) {
				long coreBillId = detail.getLong("corebillid");
				long coreBillEntryId = detail.getLong("corebillentryid");
				// Either nonzero ID marks a core link. For example, corebillid 0 with
				// corebillentryid 9 still rejects the bill, and one such line in any record
				// rejects it. A bill with no records passes.
				if (0L != coreBillId || 0L != coreBillEntryId) {
					return false;
				}
			}
		}

		return true;
	}

	@Override
	protected void prepareAsstParam(List<SettleRecordVO> settleRecords) {
		// A null or empty list returns without querying and leaves asstBillMap unchanged.
		if (ObjectUtils.isEmpty(settleRecords)) {
			return;
		}
		// 应付单ID
		List<Long> asstBillIds = new ArrayList<>(64);
		for (SettleRecordVO settleRecord : settleRecords) {
			List<SettleRecordEntryVO> entrys = settleRecord.getEntrys();
			for (SettleRecordEntryVO recordEntry : entrys) {
				asstBillIds.add(recordEntry.getBillId());
			}
		}
		String selectors = "detailentry.id,corebillid,corebillentryid";
		DynamicObject[] asstBills = BusinessDataServiceHelper.load("ap_finapbill", selectors,
				new QFilter[] { new QFilter("id", "in", asstBillIds) });
		for (DynamicObject asstBill : asstBills) {
			asstBillMap.put(asstBill.getLong("id"), asstBill);
		}
	}
}
