/*
 * Checks receipt bills whose source type is ar_finarbill and reports, per bill, the entry rows
 * whose upstream ar_finarbill record has hadwrittenoff set. validate first gathers the source ids
 * from those bills' entries along with a map from entry id to source id. It then queries
 * ar_finarbill once, filtered by those ids, to collect the written-off ids. Finally it walks the
 * bills again to build the error messages. The returned map holds only bills with at least one
 * flagged row, keyed by bill id; an empty map means every bill passed.
 */
package kd.fi.arapcommon.validator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.excecontrol.IOthersExecCtrlService;

/**
 * Description: 收款单的上游财务应收单是否已被冲销的服务端校验<br>
 */
public class CasRecSrcFinHadWrittenOffValidator implements IOthersExecCtrlService {

	private static final Log logger = LogFactory.getLog(CasRecSrcFinHadWrittenOffValidator.class);

	@Override
	public Set<String> preparePropertys() {
		// Names the bill fields validate reads: the source type on the head, and the source id and
		// row number on each entry.
		Set<String> selectors = new HashSet<String>(8);
		selectors.add("id");
		selectors.add("entry.e_sourcebillid");
		selectors.add("entry.seq");
		selectors.add("sourcebilltype");
		return selectors;
	}

	@Override
	public Map<Long, String> validate(DynamicObject[] recBills) {
		logger.info("CasRecSrcFinHadWrittenOffValidator validate begin");

		Set<Long> finArBillIds = new HashSet<>(64);
		Set<Long> hadWrittenOffBillIds = new HashSet<>(64);
		// Keyed by entry id and filled only for bills sourced from ar_finarbill, so entries of
		// other bills are absent; the second loop relies on this.
		Map<Long, Long> casPayEntryIdToFinIdMap = new HashMap<>(8);

		// 获取所有单据的上游应收单Ids
		for (DynamicObject payBill : recBills) {
			String sourceBillType = payBill.getString("sourcebilltype");

			if ("ar_finarbill".equals(sourceBillType)) {
				DynamicObjectCollection entrys = payBill.getDynamicObjectCollection("entry");

				for (DynamicObject entry : entrys) {
					long entryid = entry.getLong("id");
					long eSourceBillId = entry.getLong("e_sourcebillid");
					finArBillIds.add(eSourceBillId);
					casPayEntryIdToFinIdMap.put(entryid, eSourceBillId);
				}
			}
		}

		Map<Long, String> result = new HashMap<>(64);

		// 上游没有应收单, 校验通过
		if (finArBillIds.isEmpty()) {
			return result;
		}

		// 验证所有应收单是否已冲销
		DataSet finArDataSet = QueryServiceHelper.queryDataSet("query_finar_org", "ar_finarbill", "id,hadwrittenoff",
				new QFilter[] { new QFilter("id", "in", finArBillIds) }, "");

		for (Row finArRow : finArDataSet) {
			if (finArRow.getBoolean("hadwrittenoff")) {
				hadWrittenOffBillIds.add(finArRow.getLong("id"));
			}
		}

		// 无已被冲销的单据, 校验通过
		if (hadWrittenOffBillIds.size() == 0) {
			return result;
		}

		// 存在已冲销的单据, 再一次遍历
		for (DynamicObject payBill : recBills) {
			long payBillId = payBill.getLong("id");
			DynamicObjectCollection entrys = payBill.getDynamicObjectCollection("entry");
			Set<String> errSeq = new HashSet<>(entrys.size());

			for (DynamicObject entry : entrys) {
				long entryid = entry.getLong("id");
				// For entries of bills with another source type, srcFinId is null and contains
				// returns false, so those rows are never flagged.
				Long srcFinId = casPayEntryIdToFinIdMap.get(entryid);
				String seq = entry.getString("seq");

				if (hadWrittenOffBillIds.contains(srcFinId)) {
					errSeq.add(seq);
				}
			}

			if (errSeq.size() > 0) {
				// Flagged row numbers are joined with commas into one message per bill; for
				// example, rows 2 and 5 both appear, comma-separated, in the %1$s slot.
				result.put(payBillId, String.format(
						ResManager.loadKDString(
								"检测到上游存在已被冲销的财务单，请删除收款单并通过重新确认的财务单发起收款，或删除收款单上已经被冲销的明细第%1$s行后重试。如需检查单据，请上查或查看单据关系图。",
								"CasRecSrcFinHadWrittenOffValidator_0", "fi-arapcommon", new Object[0]),
						String.join(",", errSeq)));
			}
		}

		logger.info("CasRecSrcFinHadWrittenOffValidator validate end");

		return result;
	}
}
