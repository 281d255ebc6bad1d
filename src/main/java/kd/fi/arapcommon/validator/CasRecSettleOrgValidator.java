/*
 * Requires every entry of a receipt bill sourced from a financial receivable bill to use the same
 * settlement organization as the receivable it points to. Upstream ids from all such bills are
 * gathered and their org values read in a single query. Each bill is then checked entry by entry
 * against that id-to-org map.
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
 * Description	收款单收款明细结算组织与上游实体结算组织是否一致校验
 */
public class CasRecSettleOrgValidator implements IOthersExecCtrlService {

	private static final Log logger = LogFactory.getLog(CasRecSettleOrgValidator.class);

	@Override
	public Set<String> preparePropertys() {
		Set<String> selectors = new HashSet<>(8);
		selectors.add("entry.e_settleorg");
		selectors.add("entry.e_sourcebillid");
		selectors.add("sourcebilltype");
		return selectors;
	}

	@Override
	public Map<Long, String> validate(DynamicObject[] others) {
		logger.info("CasRecSettleOrgValidator validate begin");
		Set<Long> finArBillIds = new HashSet<>(64);
		for (DynamicObject other : others) {
			if ("ar_finarbill".equals(other.getString("sourcebilltype"))) {
				DynamicObjectCollection entry = other.getDynamicObjectCollection("entry");
				for (DynamicObject detail : entry) {
					finArBillIds.add(detail.getLong("e_sourcebillid"));
				}
			}
		}
		
		
		Map<Long, String> result = new HashMap<>(64);
		if (finArBillIds.isEmpty()) {
			return result;
		}
		// Maps financial receivable id to its org id; ids the query does not return stay absent.
		Map<Long, Long> srcBillOrgMap = new HashMap<>(64);
		DataSet finArDataSet = QueryServiceHelper.queryDataSet("query_finar_org", "ar_finarbill", "id,org",
				new QFilter[] { new QFilter("id", "in", finArBillIds) }, "");

		for (Row finArRow : finArDataSet) {
			srcBillOrgMap.put(finArRow.getLong("id"), finArRow.getLong("org"));
		}
		
		for (DynamicObject other : others) {
			if ("ar_finarbill".equals(other.getString("sourcebilltype"))) {
				long payBillId = other.getLong("id");
				DynamicObjectCollection entry = other.getDynamicObjectCollection("entry");
				for (DynamicObject detail : entry) {
					long settleOrgId = detail.getLong("e_settleorg.id");
					Long srcOrgId = srcBillOrgMap.get(detail.getLong("e_sourcebillid"));
					// srcOrgId is unboxed here, so the comparison is by value. A source bill
					// missing from the query also counts as a mismatch. For example, settlement
					// org 10 against source org 20 fails.
					if(srcOrgId == null || srcOrgId != settleOrgId) {
						// One message per bill, keyed by its id. The break stops at the first
						// mismatching entry, since later ones would only repeat the same message.
						result.put(payBillId, ResManager.loadKDString("收款单上游为财务应收单，收款明细结算组织需与上游单据结算组织保持一致，请检查后修改。", "CasRecSettleOrgValidator_0", "fi-arapcommon", new Object[0]));
						break;
					}
				}
			}
		}
		logger.info("CasRecSettleOrgValidator validate end");
		return result;
	}

}
