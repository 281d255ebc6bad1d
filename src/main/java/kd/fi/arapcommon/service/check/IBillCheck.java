package kd.fi.arapcommon.service.check;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.fi.arapcommon.service.check.info.CheckInfo;

/**
 * 单据校验接口
 *
 */
public interface IBillCheck {
	
	//初始校验
	CheckInfo check(DynamicObject item);
	//超链接跳转
	FormShowParameter forward(Long itemPk);
}
