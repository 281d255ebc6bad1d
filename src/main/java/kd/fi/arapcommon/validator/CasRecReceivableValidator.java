/*
 * Flags receipt bills that come from a financial receivable or payable bill while some entry's
 * receiving type is not marked ispartreceivable. Candidates are filtered on the loaded fields.
 * Their near upstream bills are then looked up through BOTP relations, receivables first and
 * payables only for bills with no receivable link. Each bill with a link gets one message naming
 * the kind of upstream bill.
 */
package kd.fi.arapcommon.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.arapcommon.excecontrol.IOthersExecCtrlService;
import kd.fi.arapcommon.helper.BOTPNewHelper;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.StringUtils;

/**
 * Description	收款增加校验，分录未全部参与结算时，检测上游单据是否为财务应收单或财务应付单
 */
public class CasRecReceivableValidator implements IOthersExecCtrlService {

	private static final Log logger = LogFactory.getLog(CasRecReceivableValidator.class);

	@Override
	public Set<String> preparePropertys() {
		Set<String> selector = new HashSet<String>(8);
		selector.add("receivingtype");
		selector.add("sourcebilltype");
		selector.add("entry.e_receivingtype");
		return selector;
	}

	@Override
	public Map<Long, String> validate(DynamicObject[] others) {
		logger.info("CasRecReceivableValidator start");
		Map<Long, String> result = new HashMap<Long, String>(others.length);
		List<DynamicObject> casRecBills = new ArrayList<DynamicObject>(64);
		for (DynamicObject casRec : others) {
			String sourceBillType = casRec.getString("sourcebilltype");
			// 判断分录是否全部参与结算
			DynamicObjectCollection entry = casRec.getDynamicObjectCollection("entry");
			// Stays true only if every entry has a receiving type flagged ispartreceivable. A bill
			// with no entries keeps true and is skipped.
			boolean isPartReceivable = Boolean.TRUE;
			for (DynamicObject row : entry) {
				DynamicObject receivingType = row.getDynamicObject("e_receivingtype");
				if (ObjectUtils.isEmpty(receivingType) || !receivingType.getBoolean("ispartreceivable")) {
					isPartReceivable = Boolean.FALSE;
					break;
				}
			}

			// This is a plain substring test, so any source type containing ar_ or ap_ qualifies,
			// not only the two financial bill types. The exact upstream type is settled by the
			// relation lookups below.
			if (!isPartReceivable && !StringUtils.isEmpty(sourceBillType))
				if (sourceBillType.contains("ar_")
						|| sourceBillType.contains("ap_")) {
					casRecBills.add(casRec);
				}
		}

		if (EmptyUtils.isEmpty(casRecBills)) {
			return result;
		}

		Map<Long, List<Long>> finArRelationMap = new HashMap<Long, List<Long>>(8);
		Map<Long, List<Long>> finApRelationMap = new HashMap<Long, List<Long>>(8);
		List<Long> casRecBillIds = new ArrayList<Long>(64);
		List<Long> casRecRowIds = new ArrayList<Long>(64);
		// Row ids from all candidate bills go into one array, which is paired with the bill id
		// array for each relation lookup.
		for (DynamicObject casRecBill : casRecBills) {
			casRecBillIds.add(casRecBill.getLong("id"));
			DynamicObjectCollection entry = casRecBill.getDynamicObjectCollection("entry");
			for (DynamicObject row : entry) {
				casRecRowIds.add(row.getLong("id"));
			}
		}
		// The returned map is read by receipt bill id, as both the containsKey filter and the
		// final get rely on.
		finArRelationMap = BOTPNewHelper.loadNearSourceBillIds("cas_recbill", "entry",
				casRecBillIds.toArray(new Long[0]), casRecRowIds.toArray(new Long[0]),
				"ar_finarbill");

		// 将已关联财务应收单的收款单去除，保留无关系的数据
		casRecBillIds.removeIf(finArRelationMap::containsKey);

		// 如果有无关系的单据数据，继续查询应付关系
		if (EmptyUtils.isNotEmpty(casRecBillIds)) {
			// The payable lookup receives only the bills left after the removal, but still every
			// collected row id.
			finApRelationMap = BOTPNewHelper.loadNearSourceBillIds("cas_recbill", "entry",
					casRecBillIds.toArray(new Long[0]), casRecRowIds.toArray(new Long[0]),
					"ap_finapbill");
		}

		// Loops over all input bills, and a bill with both links gets only the receivable message.
		// Bills that were not candidates were never passed to either lookup.
		for (DynamicObject casRecBill : others) {
			long casRecBillId = casRecBill.getLong("id");
			if (EmptyUtils.isNotEmpty(finArRelationMap.get(casRecBillId))) {
				result.put(casRecBillId,
						ResManager.loadKDString("【事中监控】收款单上游为财务应收单，收款单分录.收款类型需全部参与结算，请修改。",
								"CasRecReceivableValidator_0", "fi-arapcommon", new Object[0]));
			} else if (EmptyUtils.isNotEmpty(finApRelationMap.get(casRecBillId))) {
				result.put(casRecBillId,
						ResManager.loadKDString("【事中监控】收款单上游为财务应付单，收款单分录.收款类型需全部参与结算，请修改。",
								"CasRecReceivableValidator_1", "fi-arapcommon", new Object[0]));
			}
		}
		logger.info("CasRecReceivableValidator end");
		return result;
	}

}
