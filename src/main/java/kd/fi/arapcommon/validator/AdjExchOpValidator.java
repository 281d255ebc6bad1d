/*
 * Checks the preconditions of an exchange-rate adjustment run for each selected org, in AR or AP
 * depending on the validated entity key. Init records and participation flags for all orgs are
 * fetched once up front. Then each entity's problems are gathered into a list. An org that is
 * already adjusted gets only that one message. Otherwise the checks are, in order: participation,
 * finished initialization, and, when isperiod is false, the chosen period against the init record
 * and the state of the previous period. The collected messages become a single error labelled with
 * the org and the period.
 */
package kd.fi.arapcommon.validator;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.helper.PeriodHelper;
import kd.fi.arapcommon.service.AdjExchService;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 * 调汇前置条件验证器
 *
 * 前置条件：选中组织参与调汇，选中的组织尚未调汇
 * 若指定调汇期间，不允许跨期调汇
 *
 */
public class AdjExchOpValidator extends AbstractValidator {



	@Override
	public void validate() {

		List<Long> orgIds = new ArrayList<>(8);
		Map<Long, DynamicObject> orgAndInitDoMap = new HashMap<>(8);
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject data = dataEntity.getDataEntity();
			orgIds.add(data.getLong("org.id"));
		}
		// One query loads the init records for every org in the batch. Keying them by org id lets
		// the loop below find each org's record; a later record for the same org would replace an
		// earlier one.
		DynamicObject[] initArr = BusinessDataServiceHelper.load(
				isAr() ? "ar_init" : "ap_init",
				"id,org,startperiod,curperiod,currentdate",
				new QFilter[] { new QFilter("org", "in", orgIds) });
		for (DynamicObject initData : initArr) {
			orgAndInitDoMap.put(initData.getLong("org.id"), initData);
		}

		AdjExchService adjExchService = new AdjExchService(isAr() ? "ar" : "ap");
		// Per-org flag for taking part in the adjustment; an org missing from this map is treated
		// the same as false below.
		Map<Long,Boolean> orgAndParamMap = adjExchService.getIsParticipateInAdjExchMap(orgIds);
		for (ExtendedDataEntity dataEntity : dataEntities) {
			List<String> errorMessageList = new ArrayList<>(8);
			DynamicObject data = dataEntity.getDataEntity();
			DynamicObject org = data.getDynamicObject("org");
			Long orgId = org.getLong("id");

			// The period label starts as the localized opening-period text and becomes the
			// period's name when a period is set. It is used only in the final message.
			String periodName = ResManager.loadKDString("期初", "AdjExchOpValidator_0", "fi-arapcommon", new Object[0]);
			DynamicObject period = data.getDynamicObject("period");
			if (period != null) {
				periodName = period.getString("name");
			}

			// An org that is already adjusted gets only this message, because all other checks sit
			// in the else branch.
			if (data.getBoolean("isadjexch")) {
				// 若组织已调汇，不允许调汇
				errorMessageList.add(ResManager.loadKDString(
						"只有未调汇的组织才可以进行调汇，请取消调汇后重试。",
						"AdjExchOpValidator_1",
						"fi-arapcommon", new Object[0]));
			} else {
				// 若组织参不参与调汇
				Boolean isParticipateInAdjExch = orgAndParamMap.get(orgId);
				if (isParticipateInAdjExch== null || !isParticipateInAdjExch) {
					errorMessageList.add(
							ResManager.loadKDString("该组织不参与调汇，请修改后重试。", "AdjExchOpValidator_2", "fi-arapcommon", new Object[0]));
				}

				// 若未结期初开始不允许调汇
				DynamicObject initData = orgAndInitDoMap.get(orgId);
				// An org without an init record is treated as not having finished
				// initialization.
				if (initData == null || EmptyUtils.isEmpty(initData.getDynamicObject("curperiod"))) {
					errorMessageList.add(
							ResManager.loadKDString("未结束初始化不允许调汇。", "AdjExchOpValidator_3", "fi-arapcommon", new Object[0]));
				}

				// 调汇期间：若发生调汇期间非期初，则还应做下列校验
				boolean isPeriod = data.getBoolean("isperiod");
				// The period checks run only when isperiod is false; when it is true none of them
				// apply.
				if (!isPeriod) {
					// 要调汇的期间非期初
					boolean periodNull = EmptyUtils.isEmpty(period);
					if (periodNull) {
						// 必录：调汇开始期间
						errorMessageList.add(ResManager.loadKDString(
						"请维护选中数据的当前期间。",
								"AdjExchOpValidator_4",
								"fi-arapcommon", new Object[0]));
					}
					// The date and chain checks need both a period and an init record. A missing
					// init record has already added its own message above.
					if (!periodNull && initData != null) {
						Date validatorDate =  period.getDate("enddate");
						Date curperiodEndDate =  initData.getDate("curperiod.enddate");
						Date currentDate =  initData.getDate("currentdate");

						// 调汇期间＞=结算组织的当前期间
						if (validatorDate.compareTo(curperiodEndDate) < 0) {
							errorMessageList.add(
									ResManager.loadKDString("调汇期间小于结算组织的当前期间，不允许调汇。", "AdjExchOpValidator_5", "fi-arapcommon", new Object[0]));
						}

						// 调汇期间的结束日期＜当前日期（=当前期间=当前自然期间，则会调汇未关账的数据）
						if(validatorDate.compareTo(currentDate) >= 0){
							errorMessageList.add(
									ResManager.loadKDString("未关账到调汇期间的结束日期，不允许调汇。", "AdjExchOpValidator_6", "fi-arapcommon", new Object[0]));
						}

						Long startPeriodId = (Long) initData.getDynamicObject("startperiod").getPkValue();
						Long periodId = (Long) period.getPkValue();
						// 若调汇期间不为组织的开始期间，则调汇期间与当前期间是否连续
						long lastPeriodId = 0;
						if (!startPeriodId.equals(periodId)) {
							DynamicObject lastPeriod = PeriodHelper.getPrevPeriod((long)periodId);
							lastPeriodId = lastPeriod.getLong("id");
						}

						QFilter isAdjExchFilter = new QFilter("org.id", "=", orgId);
						isAdjExchFilter.and(new QFilter("isadjexch", "=", false));
						QFilter periodFilter = new QFilter("period.id", "=", lastPeriodId);
						QFilter isArFilter = new QFilter("bizsystem", "=", isAr() ? "AR" : "AP");
						// Finds an adjustment bill of this system for the org and the previous
						// period that has isadjexch false, meaning that period is not adjusted
						// yet, and reports it as an error.
						boolean periodIsAdjExchFlag = QueryServiceHelper.exists(
								isAr() ? "ar_adjustexch" : "ap_adjustexch",
								new QFilter[]{isAdjExchFilter, periodFilter, isArFilter});
						if (periodIsAdjExchFlag) {
							errorMessageList.add(
									ResManager.loadKDString("选中组织调汇期间的上一期状态为已调汇时，才允许对当前期间调汇，请检查后重试。", "AdjExchOpValidator_7", "fi-arapcommon", new Object[0]));
						}

					}
				}
			}
			// All messages for one entity are joined without separators into one error under the
			// org and period label.
			if (EmptyUtils.isNotEmpty(errorMessageList)) {
				StringBuilder errorInfo = new StringBuilder();
				for (String errorMessage : errorMessageList) {
					errorInfo.append(errorMessage);
				}
				String errMsg = String.format(
						ResManager.loadKDString("组织：%1$s，期间：%2$s，%3$s",
						"AdjExchOpValidator_8", "fi-ar-opplugin",
						new Object[0]),
						org.getString("name"), periodName, errorInfo.toString());
				addErrorMessage(dataEntity, errMsg);
			}
		}
	}

	/**
	 * The init entity, the adjustment-bill entity and the AR/AP system code all follow from
	 * whether the validated entity is the AR adjustment bill; any other key is handled as AP.
	 */
	private boolean isAr() {
		return "ar_adjustexch".equals(this.entityKey);
	}

}
