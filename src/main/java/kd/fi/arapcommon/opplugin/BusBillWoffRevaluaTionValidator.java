/*
 * Rejects the write-off of bus bills that take part in revaluation, adding at most one error
 * message per data entity.
 */
package kd.fi.arapcommon.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class BusBillWoffRevaluaTionValidator extends AbstractValidator {

	/**
	 * <h2>业务单据冲回的重估校验</h2>
	 * <li>重估生成的业务单据（isrevaluation）不允许冲回</li>
	 * <li>已被重估的业务单据（hadrevaluation）不允许冲回</li>
	 */
	@Override
	public void validate() {
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject info = dataEntity.getDataEntity();
			// isrevaluation is checked first, so a bill with both flags set gets only the first
			// message.
			if (info.getBoolean("isrevaluation")) {
				addErrorMessage(dataEntity, ResManager.loadKDString("重估生成的单据不允许冲回。",
						"BusBillWoffRevaluaTionValidator_0", "fi-arapcommon", new Object[0]));
			} else if (info.getBoolean("hadrevaluation")) {
				addErrorMessage(dataEntity, ResManager.loadKDString("单据已重估，不允许冲回。",
						"BusBillWoffRevaluaTionValidator_1", "fi-arapcommon", new Object[0]));
			}
		}
	}
}
