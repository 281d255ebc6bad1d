/*
 * Blocks payment bills whose detail rows trace back to a financial payable or receivable bill that
 * has been written off. Each entry is first mapped to a financial bill id. The id comes directly
 * from e_sourcebillid when the bill-level source type is ap_finapbill or ar_finarbill, or through
 * BOTP row relations when the source is ap_payapply. The mapped ids are then checked against the
 * hadwrittenoff flag with one query per bill type. Each payment bill with a hit gets one message
 * listing its offending row sequence numbers.
 */
package kd.fi.arapcommon.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.excecontrol.IOthersExecCtrlService;
import kd.fi.arapcommon.helper.BOTPHelper;

/**
 * Description	付款增加校验，检测是否操作行上游的财务单据被冲销了
 */
public class CasPaySrcFinHadWrittenOffValidator implements IOthersExecCtrlService {

	private static final Log logger = LogFactory.getLog(CasPaySrcFinHadWrittenOffValidator.class);

	/**
	 * Names the bill fields validate reads: sourcebilltype with e_sourcebillid drives the
	 * entry-to-financial-bill mapping, and entry.seq feeds the error text.
	 */
	@Override
	public Set<String> preparePropertys() {
		Set<String> selectors = new HashSet<>(8);
		selectors.add("id");
		selectors.add("entry.seq");
		selectors.add("entry.e_sourcebillid");
		selectors.add("sourcebilltype");
		return selectors;
	}

	@Override
	public Map<Long, String> validate(DynamicObject[] payBills) {
		logger.info("CasPaySrcFinHadWrittenOffValidator validate begin");
		Set<Long> finApBillIds = new HashSet<>(64);
		Set<Long> finArBillIds = new HashSet<>(64);
		Set<Long> applyBillIds = new HashSet<>(64);
		
		// 记录付款单分录对应的财务单据
		Set<Long> hadWrittenOffBillIds = new HashSet<>(64);
		// Maps entry id to financial bill id. Entries that cannot be mapped stay absent, and their
		// null lookup later never matches the written-off set.
		Map<Long, Long> casPayEntryIdToFinIdMap = new HashMap<>(64);
		// Filled only for payment-application sources, and the bill id is added once per entry. A
		// bill with three such entries therefore appears three times, kept parallel to
		// casPayEntryIds.
		List<Long> casPayBillIds = new ArrayList<>(64);
		List<Long> casPayEntryIds = new ArrayList<>(64);  

		for (DynamicObject payBill : payBills) {
			String sourceBillType = payBill.getString("sourcebilltype");
			long payBillId = payBill.getLong("id");
			DynamicObjectCollection entrys = payBill.getDynamicObjectCollection("entry");
			for (DynamicObject entry : entrys) {
				long entryid = entry.getLong("id");
				long eSourceBillId = entry.getLong("e_sourcebillid");
				// The source type is read once per bill, so every entry of a bill takes the same
				// branch. For example, a bill sourced from ap_finapbill with entries 11 and 12
				// pointing at financial bills 500 and 501 maps 11 to 500 and 12 to 501.
				if ("ap_finapbill".equals(sourceBillType)) {
					finApBillIds.add(eSourceBillId);
					casPayEntryIdToFinIdMap.put(entryid,eSourceBillId);
				}
					
				if ("ar_finarbill".equals(sourceBillType)) {
					finArBillIds.add(eSourceBillId);
					casPayEntryIdToFinIdMap.put(entryid,eSourceBillId);
				}

				if ("ap_payapply".equals(sourceBillType)) {
					applyBillIds.add(eSourceBillId);
					casPayBillIds.add(payBillId);
					casPayEntryIds.add(entryid);
				}
				
			}
		}
		
		Map<Long, String> result = new HashMap<>(64);

		// Nothing can be traced to a financial bill, so there is nothing to check.
		if (finApBillIds.isEmpty() && finArBillIds.isEmpty() && applyBillIds.isEmpty()) {
			return result;
		}
		if(!applyBillIds.isEmpty()) {
			// 上游为付款申请单时，通过单据关系查找付款单分录对应的财务单据
			Map<Long, BFRowId> srcFinApBFRowMap = BOTPHelper.loadNearSrcBFRowIdMap("cas_paybill", "entry",
					casPayBillIds.toArray(new Long[0]), casPayEntryIds.toArray(new Long[0]), "ap_finapbill");
			
			// Relations to financial payables are resolved first, keyed by payment entry id, and
			// their bill ids join the payable set.
			for (Map.Entry<Long, BFRowId> srcFinApBFRow : srcFinApBFRowMap.entrySet()) {
				Long payEntryId = srcFinApBFRow.getKey();
				BFRowId finApBFRow = srcFinApBFRow.getValue();
				Long finApBillId = finApBFRow.getBillId();
				casPayEntryIdToFinIdMap.put(payEntryId, finApBillId);
				finApBillIds.add(finApBillId);
			}
			
			// Entries already linked to a financial payable are dropped, so the receivable lookup
			// only asks about entries with no payable link.
			casPayEntryIds.removeIf(srcFinApBFRowMap::containsKey);
			if(!ObjectUtils.isEmpty(casPayEntryIds)) {
				Map<Long, BFRowId> srcFinArBFRowMap = BOTPHelper.loadNearSrcBFRowIdMap("cas_paybill", "entry",
						casPayBillIds.toArray(new Long[0]), casPayEntryIds.toArray(new Long[0]), "ar_finarbill");
				
				for (Map.Entry<Long, BFRowId> srcFinArBFRow : srcFinArBFRowMap.entrySet()) {
					Long payEntryId = srcFinArBFRow.getKey();
					BFRowId finArBFRow = srcFinArBFRow.getValue();
					Long finArBillId = finArBFRow.getBillId();
					casPayEntryIdToFinIdMap.put(payEntryId, finArBillId);
					finArBillIds.add(finArBillId);
				}
			}
		}

		// 查询财务单据是否已被冲销
		if (!(finApBillIds.isEmpty())) {
			// Collects ids of payable bills whose hadwrittenoff flag is set. Bills the query does
			// not return are treated as not written off.
			DataSet finApDataSet = QueryServiceHelper.queryDataSet("query_finap_org", "ap_finapbill", "id,hadwrittenoff",
					new QFilter[] { new QFilter("id", "in", finApBillIds) }, "");

			for (Row finApRow : finApDataSet) {
				if (finApRow.getBoolean("hadwrittenoff")) {
					hadWrittenOffBillIds.add(finApRow.getLong("id"));
				}

			}
		}

		if (!(finArBillIds.isEmpty())) {
			DataSet finArDataSet = QueryServiceHelper.queryDataSet("query_finar_org", "ar_finarbill", "id,hadwrittenoff",
					new QFilter[] { new QFilter("id", "in", finArBillIds) }, "");

			for (Row finArRow : finArDataSet) {
				if (finArRow.getBoolean("hadwrittenoff")) {
					hadWrittenOffBillIds.add(finArRow.getLong("id"));
				}
			}
		}
		
		// No mapped financial bill is written off, so every bill passes.
		if(hadWrittenOffBillIds.size() == 0) {
			return result;
		}
		
		for (DynamicObject payBill : payBills) {
			long payBillId = payBill.getLong("id");
			DynamicObjectCollection entrys = payBill.getDynamicObjectCollection("entry");
			// Collects the seq of each entry of this bill that maps to a written-off bill. As a
			// set it keeps each seq once, and String.join emits them in the set's iteration order,
			// e.g. 1,3.
			Set<String> errSeq = new HashSet<>(entrys.size());
			// 检测当前付款单是否包含了被冲销的财务单据
			for(DynamicObject entry : entrys) {
				long entryid = entry.getLong("id");
				Long srcFinId = casPayEntryIdToFinIdMap.get(entryid);
				String seq = entry.getString("seq");
				if(hadWrittenOffBillIds.contains(srcFinId)) {
					errSeq.add(seq);
				}
			}
			
			if(errSeq.size()>0) {
				// The message is keyed by payment bill id, with %1$s replaced by the comma-joined
				// sequence numbers.
				result.put(payBillId, String.format(ResManager.loadKDString("检测到上游存在已被冲销的财务单，请删除付款单并通过重新确认的财务单发起付款，或删除付款单上已经被冲销的明细第%1$s行后重试。如需检查单据，请上查或查看单据关系图。", "CasPaySrcFinHadWrittenOffValidator_0", "fi-arapcommon", new Object[0]),String.join(",",errSeq)));
			}
		}
		logger.info("CasPaySrcFinHadWrittenOffValidator validate end");
		return result;
	}

}
