/*
 * Creates numbered batches of organizations, suppliers or customers from a base name and a count,
 * and reports how many succeeded. Organizations go through OrgUnitServiceHelper.addOrUpdate.
 * Suppliers and customers are built as nested maps, saved through the form's save web API, then
 * submitted and audited by primary key. Every public method returns null when the name is empty or
 * the count is not positive. Otherwise it returns the same four-key map made by buildResultMap.
 */
package kd.fi.arapcommon.toolkit;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.support.util.ObjectUtils;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.operate.webapi.AbstractOperateWebApi;
import kd.bos.org.model.OrgDutyView;
import kd.bos.org.model.OrgParam;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.arapcommon.util.EmptyUtils;

public class BasedataService {

	/**
	 * Prefix for supplier bank account numbers; the sequence number is appended so each generated
	 * supplier gets a different account.
	 */
	private static String bankAccount = "622211115550";

	/**
	 * 新增组织
	 * 
	 * @param name
	 *            组织名称
	 * @param count
	 *            数量
	 * @return <li>返回Map，包含如下属性 <li>success，true表示保存成功，false表示保存失败；
	 *         <li>subtotal，提交数量； <li>successPks，保存成功的数据主键；<li>message，结果描述，格式如 共创建组织2条，其中成功2条，失败0条。
	 */
	public Map<String, Object> addOrg(String name, int count) {
		Map<String, Object> resultMap = null;
		// Guard clause: an empty name or a count of zero or less returns null before any service
		// call.
		if (!EmptyUtils.isNotEmpty(name) || count <= 0) {
			return resultMap;
		}
		List<OrgParam> paramList = new ArrayList<>(count);
		// Zero-padded numbering: for count 25 the pattern is "00", so names run name01 to name25.
		DecimalFormat df = new DecimalFormat(getPattern(count));
		for (int i = 1; i <= count; i++) {
			OrgParam param = new OrgParam();
			param.setName(name + df.format(i));
			param.setOrgPatternId(1L);

			// 业务职能
			TreeMap<String, OrgDutyView> multiViewMap = new TreeMap<>();
			// Each duty key gets its own fresh OrgDutyView, all with the same parent id, so no
			// view instance is shared between keys or orgs.
			multiViewMap.put("10", getDutyView());
			multiViewMap.put("02", getDutyView());
			multiViewMap.put("03", getDutyView());
			multiViewMap.put("04", getDutyView());
			multiViewMap.put("05", getDutyView());
			multiViewMap.put("07", getDutyView());
			multiViewMap.put("08", getDutyView());
			multiViewMap.put("09", getDutyView());
			multiViewMap.put("11", getDutyView());
			multiViewMap.put("12", getDutyView());
			multiViewMap.put("06", getDutyView());
			param.setMultiViewMap(multiViewMap);

			paramList.add(param);
		}
		OrgUnitServiceHelper.addOrUpdate(paramList);
		// Reads success and id back from the same OrgParam objects after addOrUpdate, so that call
		// must come first.
		List<Long> successPks = paramList.stream().filter(OrgParam::isSuccess).map(OrgParam::getId)
				.collect(Collectors.toList());

		int successCnt = successPks.size();
		String message = String.format(
				ResManager.loadKDString("共创建组织%1$s条，其中成功%2$s条，失败%3$s条。", "BasedataService_0", "fi-arapcommon"), count,
				successCnt, count - successCnt);
		// success is true only when every requested org was created, for example 3 of 3; 2 of 3
		// gives false with message counts 3, 2, 1.
		resultMap = buildResultMap(count, successPks, message, count == successCnt);
		return resultMap;
	}

	/**
	 * Assembles the common result: subtotal is the requested count, successPks the collected keys,
	 * message the formatted summary.
	 */
	private Map<String, Object> buildResultMap(int subtotal, List<Long> successPks, String message, boolean success) {
		Map<String, Object> resultMap = new HashMap<>(4);
		resultMap.put("subtotal", subtotal);
		resultMap.put("successPks", successPks);
		resultMap.put("message", message);
		resultMap.put("success", success);
		return resultMap;
	}

	private OrgDutyView getDutyView() {
		OrgDutyView dutyView = new OrgDutyView();
		dutyView.setParentId(100000L);
		return dutyView;
	}

	/**
	 * Returns one '0' per decimal digit of count, so 9 gives "0", 10 gives "00" and 100 gives
	 * "000", making every sequence number the same width.
	 */
	private String getPattern(int count) {
		StringBuilder pattern = new StringBuilder();
		for (int i = 0; i < String.valueOf(count).length(); i++) {
			pattern.append('0');
		}
		return pattern.toString();
	}

	/**
	 * 新增供应商
	 * 
	 * @param name
	 *            名称
	 * @param count
	 *            数量
	 * @return <li>返回Map，包含如下属性 <li>success，true表示保存成功，false表示保存失败；
	 *         <li>subtotal，提交数量； <li>successPks，保存成功的数据主键；<li>message，结果描述，格式如 共创建供应商2条，其中成功2条，失败0条。
	 */
	public Map<String, Object> addSupplier(String name, int count) {
		Map<String, Object> resultMap = null;
		if (EmptyUtils.isNotEmpty(name) && count > 0) {
			resultMap = addCustSupp("bd_supplier", name, count);
		}
		return resultMap;
	}

	/**
	 * 新增客户
	 * 
	 * @param name
	 *            名称
	 * @param count
	 *            数量
	 * @return <li>返回Map，包含如下属性 <li>success，true表示保存成功，false表示保存失败；
	 *         <li>subtotal，提交数量； <li>successPks，保存成功的数据主键；<li>message，结果描述，格式如 共创建客户2条，其中成功2条，失败0条。
	 */
	public Map<String, Object> addCustomer(String name, int count) {
		Map<String, Object> resultMap = null;
		if (EmptyUtils.isNotEmpty(name) && count > 0) {
			resultMap = addCustSupp("bd_customer", name, count);
		}
		return resultMap;
	}

	/**
	 * Pipeline shared by suppliers and customers: build one map per record, save them all in one
	 * API call, then submit and audit the saved keys.
	 */
	private Map<String, Object> addCustSupp(final String entityKey, String name, int count) {
		List<Map<String, Object>> impDatas = new ArrayList<>(count);
		DecimalFormat df = new DecimalFormat(getPattern(count));
		for (int i = 1; i <= count; i++) {
			String seqNo = df.format(i);
			Map<String, Object> dataMap = buildBasedata(entityKey, name, seqNo);
			impDatas.add(dataMap);
		}

		Map<String, Object> result = invokeSaveApi(entityKey, impDatas);
		@SuppressWarnings("unchecked")
		List<Map<String, Object>> apiDatas = (List<Map<String, Object>>) result.get("data");

		// Keeps only the ids of records the save API flagged as successful; each entry of "data"
		// must carry a "success" and an "id" value.
		List<Long> successPks = apiDatas.stream().filter(m -> (boolean) m.get("success")).map(m -> (Long) m.get("id"))
				.collect(Collectors.toList());

		int successCnt = 0;
		// Submit and audit run only when at least one record saved, so successCnt stays 0
		// otherwise.
		if (!ObjectUtils.isEmpty(successPks)) {
			OperateOption option = OperateOption.create();
			option.setVariableValue("ishasright", "true");
			OperationResult submitResult = OperationServiceHelper.executeOperate("submit", entityKey,
					successPks.toArray(), option);
			// Audit receives only the keys that submit accepted, so a record failing either step
			// is excluded from successCnt.
			OperationResult auditResult = OperationServiceHelper.executeOperate("audit", entityKey,
					submitResult.getSuccessPkIds().toArray(), option);
			// successCnt counts audited records, while successPks returned below still lists every
			// saved key; a saved but unaudited record appears in successPks yet counts as failed.
			successCnt = auditResult.getSuccessPkIds().size();
		}

		String message = null;
		// Any entityKey other than bd_supplier is reported with the customer message.
		if ("bd_supplier".equals(entityKey)) {
			message = String.format(
					ResManager.loadKDString("共创建供应商%1$s条，其中成功%2$s条，失败%3$s条。", "BasedataService_1", "fi-arapcommon"), count,
					successCnt, count - successCnt);
		} else {
			message = String.format(
					ResManager.loadKDString("共创建客户%1$s条，其中成功%2$s条，失败%3$s条。", "BasedataService_2", "fi-arapcommon"), count,
					successCnt, count - successCnt);
		}
		return buildResultMap(count, successPks, message, count == successCnt);
	}

	/**
	 * The same org map is used for org and createorg, and the same name map for name and
	 * simplename, so these fields share instances.
	 */
	private Map<String, Object> buildBasedata(String entityKey, String name, String seqNo) {
		Map<String, Object> dataMap = new HashMap<>(8);
		Map<String, Object> org = basedata("00");
		dataMap.put("org", org);
		dataMap.put("createorg", org);
		Map<String, Object> nameMap = mullang(name + seqNo);
		dataMap.put("name", nameMap);
		dataMap.put("simplename", nameMap);
		dataMap.put("type", "1");
		dataMap.put("group", basedata("waitgroup"));
		dataMap.put("bizfunction", ",1,2,3,4,");

		// 按单据实际属性新增
		if ("bd_supplier".equals(entityKey)) {
			dataMap.put("enablevmi", Boolean.FALSE);
			dataMap.put("payhold", Boolean.FALSE);
			dataMap.put("purchasehold", Boolean.FALSE);
			dataMap.put("paymentunit", "1");
			dataMap.put("supplier_status", basedata("ZCGYS"));
		} else {
			dataMap.put("blockedorder", Boolean.FALSE);
			dataMap.put("blockedshipment", Boolean.FALSE);
			dataMap.put("consignment", Boolean.FALSE);
			dataMap.put("customerstatus", basedata("ZSKH"));
		}
		List<Map<String, Object>> entries = new ArrayList<>(1);
		// Each record gets exactly one bank entry, built from the same seqNo as its name.
		Map<String, Object> entryMap = setBankEntry(entityKey, seqNo);
		entries.add(entryMap);
		dataMap.put("entry_bank", entries);
		return dataMap;
	}

	private Map<String, Object> setBankEntry(String entityKey, String seqNo) {
		Map<String, Object> entryMap = new HashMap<>(4);
		if ("bd_supplier".equals(entityKey)) {
			entryMap.put("bankaccount", bankAccount + seqNo);
			entryMap.put("accountname", mullang(
					ResManager.loadKDString("招商银行", "BasedataService_3", "fi-arapcommon")));
			entryMap.put("commissionbearer", "1");
		} else {
			// Customer account numbers use their own inline prefix plus seqNo, separate from the
			// supplier field.
			entryMap.put("bankaccount", "622611116666" + seqNo);
			entryMap.put("accountname", mullang(
					ResManager.loadKDString("招商银行北京", "BasedataService_4", "fi-arapcommon")));
		}
		entryMap.put("currency", basedata("CNY"));
		entryMap.put("isdefault_bank", Boolean.TRUE);
		entryMap.put("bank", basedata("308100005545"));
		return entryMap;
	}

	/**
	 * Wraps a number as a lookup reference map; an empty number yields null, and null is stored as
	 * the field value.
	 */
	private Map<String, Object> basedata(String number) {
		Map<String, Object> basedata = null;
		if (EmptyUtils.isNotEmpty(number)) {
			basedata = new HashMap<>(1);
			basedata.put("number", number);
		}
		return basedata;
	}

	/**
	 * Builds a multilingual value holding only the zh_CN text; an empty name yields null.
	 */
	private Map<String, Object> mullang(String name) {
		Map<String, Object> basedata = null;
		if (EmptyUtils.isNotEmpty(name)) {
			basedata = new HashMap<>(1);
			basedata.put("zh_CN", name);
		}
		return basedata;
	}

	private Map<String, Object> invokeSaveApi(final String entityKey, final List<Map<String, Object>> datas) {
		Map<String, Object> dataMap = new HashMap<>(1);
		dataMap.put("datas", datas);

		// Resolves the entity type from the form config to fetch the matching save operation.
		String entityTypeId = FormMetadataCache.getFormConfig(entityKey).getEntityTypeId();
		AbstractOperateWebApi webApi = FormMetadataCache.getFormOperationApi(entityTypeId, "save");

		// initialize must run before execute so the API knows the entity and the "datas" payload;
		// the result is converted to a map for addCustSupp to read.
		webApi.initialize(entityKey, dataMap);
		return ApiResult.toMap(webApi.execute());
	}

}
