/*
 * Registers business rules on bill types from execution-control configurations, and logs each
 * operation on them. onPreparePropertys loads the fields the later hooks read, and save switches
 * the configuration on before the transaction. Every operation writes one log record per entity,
 * and afterExecuteOperationTransaction then rebuilds the rule set of the configured bill type. The
 * delete-process type maps to a fixed delete rule. Payment and receipt bills get a rule whose
 * operations are the union of control points over all matching active plugin configurations,
 * gathered by needProcessOpAction and getCtrlPointOp.
 */
package kd.fi.arapcommon.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.OpBizRuleSetServiceHelper;
import kd.fi.arapcommon.service.helper.OpLogServiceHelper;
import kd.fi.arapcommon.service.log.OpLogInfo;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 * 执行规则配置单提交/保存后处理
 */
public class ExecControlOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// Adds the fields read by the later hooks, so that they are loaded with the entities being
		// operated on.
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("bizobj");
		fieldKeys.add("ctrltype");
		fieldKeys.add("ctrlmode");
		fieldKeys.add("ctrlpoint");
		fieldKeys.add("plugin");
		fieldKeys.add("status");
		fieldKeys.add("enable");
		fieldKeys.add("number");
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		DynamicObject[] dataEntities = e.getDataEntities();
		String operationKey = e.getOperationKey();
		for (DynamicObject dataEntity : dataEntities) {
			// Only the save operation sets enable; other operations leave it as it is.
			if ("save".equals(operationKey))
				dataEntity.set("enable", '1');
		}

	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		DynamicObject[] execControls = e.getDataEntities();
		String operationKey = e.getOperationKey();
		List<OpLogInfo> opLogInfos = new ArrayList<>(32);
		for (DynamicObject execControl : execControls) {
			OpLogInfo log = new OpLogInfo();
			// The log ignores operation parameters and records the configuration number as its
			// bill number.
			log.setOpName(operationKey).setIgnoreLogParam(true).setEntity("arap_execcontrol").setBillNo(execControl.getString("number"));
			opLogInfos.add(log);
		}
		OpLogServiceHelper.addLog(opLogInfos);
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		DynamicObject[] dataEntities = e.getDataEntities();
		for (DynamicObject dataEntity : dataEntities) {
			// Entities with no control point or no business object are skipped, so no rule is
			// touched for them.
			if (EmptyUtils.isNotEmpty(dataEntity.getString("ctrlpoint")) && EmptyUtils.isNotEmpty(dataEntity.getString("bizobj"))) {
				DynamicObject bizObj = dataEntity.getDynamicObject("bizobj");
				String ctrltype = dataEntity.getString("ctrltype");
				if ("deleteprocesssr".equals(ctrltype)) {
					String operationKey = e.getOperationKey();
					// 先删除业务规则，保存或启用时再为删除操作重新登记
					OpBizRuleSetServiceHelper.deleteOpBizRuleSet(bizObj.getString("number"), "BillDeleteProcessSettleRecord");
					// For any other operation the rule stays deleted; save and enable register it
					// again for the delete operation alone.
					if ("save".equals(operationKey) || "enable".equals(operationKey)) {
						List<String> ctrlPointOps = new ArrayList<>(1);
						ctrlPointOps.add("delete");
						OpBizRuleSetServiceHelper.saveOpBizRuleSet(bizObj.getString("number"), "BillDeleteProcessSettleRecord", new ArrayList<>(ctrlPointOps));
					}
				} else {
					// Other bill types get no rule here. For payment and receipt bills the rule is
					// rebuilt from every matching configuration, not just this one, so points that
					// other configurations still need are kept.
					if (bizObj != null && ("cas_paybill".equals(bizObj.getString("number")) || "cas_recbill".equals(bizObj.getString("number")))) {
						// 收付款单：按当前生效的插件执行点重新登记业务规则
						OpBizRuleSetServiceHelper.deleteOpBizRuleSet(bizObj.getString("number"), "ArApExecControl");
						Set<String> ctrlPointOps = needProcessOpAction(dataEntity);
						// With an empty union nothing is saved, so the bill type is left without
						// this rule.
						if (EmptyUtils.isNotEmpty(ctrlPointOps)) {
							OpBizRuleSetServiceHelper.saveOpBizRuleSet(bizObj.getString("number"), "ArApExecControl", new ArrayList<>(ctrlPointOps));
						}
					}
				}
			}

		}
	}

	/**
	 * 根据执行点获取对应操作方法名
	 *
	 * @param ctrlPoint 执行点
	 * @return
	 */
	private Set<String> getCtrlPointOp(String ctrlPoint) {
		// Splits a comma-separated list and drops empty pieces, so "submit,,audit" gives {submit,
		// audit}; an empty input gives an empty set.
		if (EmptyUtils.isNotEmpty(ctrlPoint)) {
			String[] ctrlPoints = ctrlPoint.split(",");
			return Arrays.stream(ctrlPoints).filter(str -> str.length() != 0).collect(Collectors.toSet());
		}
		return new HashSet<>(4);
	}

	/**
	 * 封装执行范围为：插件生效的执行点的操作key
	 *
	 * @param dataEntity
	 * @return
	 */
	private Set<String> needProcessOpAction(DynamicObject dataEntity) {
		DynamicObject bizObj = dataEntity.getDynamicObject("bizobj");
		Set<String> ctrlPointOps = new HashSet<>(16);
		// Matches configurations of the same business object that are enabled, in status C and in
		// plugin mode, and whose plugin is neither empty nor a single space.
		QFilter filter = new QFilter("bizobj.number", "=", bizObj.getString("number"));
		filter.and("enable", "=", Boolean.TRUE);
		filter.and("status", "=", 'C');
		filter.and("ctrlmode", "=", "plugin");
		filter.and("plugin", "not in", Arrays.asList("", " "));

		Map<Object, DynamicObject> execControls = BusinessDataServiceHelper.loadFromCache("arap_execcontrol", "ctrlpoint", new QFilter[] {filter});
		// Points repeated across configurations collapse in the set, so each operation is
		// registered once.
		for (Map.Entry<Object, DynamicObject> entry : execControls.entrySet()) {
			ctrlPointOps.addAll(getCtrlPointOp(entry.getValue().getString("ctrlpoint")));
		}

		return ctrlPointOps;
	}
}
