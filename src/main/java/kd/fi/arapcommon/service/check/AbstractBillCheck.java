/*
 * Base for bill rule checks: the constructor stores the entity key and data model and looks up the
 * field map for that entity in BillModelFactory. Subclasses implement check and return either null
 * or the CheckInfo that buildCheckInfo builds from a check-rule record.
 */
package kd.fi.arapcommon.service.check;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.fi.arapcommon.model.BillModel;
import kd.fi.arapcommon.model.BillModelFactory;
import kd.fi.arapcommon.service.check.info.CheckInfo;

/**
 * 规则校验基类
 */
public abstract class AbstractBillCheck implements IBillCheck {
	
	protected String entityKey;	//主实体
	protected IDataModel model;	//模型
	protected BillModel m;
	
	public AbstractBillCheck(String entityKey, IDataModel model) {
		this.entityKey = entityKey;
		this.model = model;
		this.m = BillModelFactory.getModel(entityKey);
	}

	protected CheckInfo buildCheckInfo(DynamicObject item) {
        CheckInfo info = new CheckInfo();
        // The id, type and localized name come from the check-rule record passed in, not from the
        // bill being checked, so the message text is whatever the rule is named.
        info.setId(item.getPkValue().toString());
        info.setType(item.getString("checktype"));
        info.setContent(item.getLocaleString("name").getLocaleValue());
        info.setLink(isHyperLink());
        return info;
    }
	
	/**
	 * Copied into the link flag of every CheckInfo; subclasses that override forward return true
	 * here.
	 */
	protected boolean isHyperLink() {
		return false;
	}

	@Override
	public FormShowParameter forward(Long itemPk) {
		return null;
	}
}
