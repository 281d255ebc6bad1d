/*
 * For each bill, asks AdjExchService.cancelAdjValidate for errors in the bill's org and period and
 * turns any returned messages into one error. For entity types whose name ends in "_init", it also
 * calls the service with a null period and a true flag and appends those messages. When isAdjExch
 * is set, AR or AP comes from the first bill's bizsystem, and orgs whose participation parameter
 * is false are skipped. If a batch of more than one bill has every bill failing, a KDBizException
 * is thrown.
 */
package kd.fi.arapcommon.validator;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.fi.arapcommon.service.AdjExchService;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 * @Description 启用调汇反结算校验器
 */

public class CancelAdjExchValidator extends AbstractValidator {
	/** 是否是AR系统 */
	private boolean isAr;
	/** 是否是调汇单 */
	private boolean isAdjExch;
	/**
	 * Localized label used as the period name when the period is null, which is the case in the
	 * "_init" check.
	 */
	private String getInitPeriod() {
		return ResManager.loadKDString("期初", "CancelAdjExchValidator_0", "fi-arapcommon", new Object[0]);
	}

	public CancelAdjExchValidator(boolean isAr, boolean isAdjExch) {
		this.isAr = isAr;
		this.isAdjExch = isAdjExch;
	}

	/**
	 * With this constructor, isAr stays false unless isAdjExch is true and validate sets it from
	 * the data.
	 */
	public CancelAdjExchValidator(boolean isAdjExch) {
		this.isAdjExch = isAdjExch;
	}

	@Override
	public void validate() {
		ExtendedDataEntity[] dataEntities = this.dataEntities;
		if (isAdjExch) {
			// Only the first bill's bizsystem is read, so one service instance serves the whole
			// batch.
			isAr = "AR".equals(dataEntities[0].getDataEntity().getString("bizsystem")) ? true : false;
		}
		AdjExchService adjExchService = new AdjExchService(isAr? "ar": "ap");
		// 构造组织参数
		DynamicObject[] dynamicObjects = new DynamicObject[dataEntities.length];
		String billName = dataEntities[0].getDataEntity().getDataEntityType().getName();
		for (int i = 0; i < dataEntities.length; i++) {
			dynamicObjects[i] = dataEntities[i].getDataEntity();
		}
		// 区分参与或者不参与调汇的组织 批量取组织对应的参数是否参与调汇的参数
		List<Long> orgIds = adjExchService.getOrgIds(dynamicObjects);

		// Maps each org id to its participation flag, loaded for all orgs at once.
		Map<Long, Boolean> orgAndParamMap = adjExchService.getIsParticipateInAdjExchMap(orgIds);
		for (ExtendedDataEntity dataEntity : dataEntities) {
			// 获取实体数据
			DynamicObject adjExchRecord = dataEntity.getDataEntity();
			DynamicObject org = adjExchRecord.getDynamicObject("org");
			DynamicObject period = adjExchRecord.getDynamicObject(isAdjExch ? "period" : "curperiod");
			// 如果这个组织下面的参数是不参与调汇那么就这一个也不用校验都不用执行调汇操作
			if (!isAdjExch || orgAndParamMap.get(org.getPkValue()) == null || orgAndParamMap.get(org.getPkValue())) {
				// Here true means no error has been found yet.
				boolean isNatFailure = true;
				List<String> errorMessageList = adjExchService.cancelAdjValidate(org, period);
				isNatFailure = errorMessageList.isEmpty();
				StringBuilder errorMessage = new StringBuilder();
				if (!isNatFailure) {
					errorMessage = getErrorMessage(errorMessageList, org, period, dataEntity);
				}
				if (EmptyUtils.isNotEmpty(billName) && billName.endsWith("_init")) {
					period = null;
					List<String> errorMessageListForInit = adjExchService.cancelAdjValidate(org, period, true);
					if (!isNatFailure && !errorMessageList.isEmpty()) {
						errorMessage.append('\n');
					}
					// If the regular check passed, the "_init" result decides; if it failed, the
					// bill stays failed and the "_init" messages, if any, are appended.
					if (isNatFailure) {
						isNatFailure = errorMessageListForInit.isEmpty();
					}
					if (!isNatFailure) {
						errorMessage.append(getErrorMessage(errorMessageListForInit, org, period, dataEntity));
					}
				}
				if (!isNatFailure) {
					this.addErrorMessage(dataEntity, errorMessage.toString());
				}
			}
		}
		// For example, three bills that all carry errors, as counted by getFalseDataEntities,
		// throw this exception; a single failing bill only gets its error message.
		if (dataEntities.length > 1 && getFalseDataEntities().size() == dataEntities.length) {
			throw new KDBizException(ResManager.loadKDString("请在保证结算组织调汇期间未结账并且无已生成凭证的调汇单的前提下，对已调汇的记录依次反结算。", "CancelAdjExchValidator_1"
					, "fi-arapcommon", new Object[0]));
		}
	}

	/**
	 * Returns an empty builder for an empty list. Otherwise it writes an org and period header,
	 * then the messages joined with no separator.
	 */
	public StringBuilder getErrorMessage(List<String> errorMessageList, DynamicObject org, DynamicObject period,
			ExtendedDataEntity dataEntity) {
		StringBuilder errorInfo = new StringBuilder();
		if (EmptyUtils.isNotEmpty(errorMessageList)) {
			String periodName = getInitPeriod();
			if(period != null) {
				periodName = period.getString("name");
			}
			errorInfo.append(String.format(ResManager.loadKDString("组织：%1$s，期间：%2$s。", "CancelAdjExchValidator_2", "fi-arapcommon", new Object[0]),
					org.getString("name"), periodName));
			for (String errorMessage : errorMessageList) {
				errorInfo.append(errorMessage);
			}
		}
		return errorInfo;
	}

}
