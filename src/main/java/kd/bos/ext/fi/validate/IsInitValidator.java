/*
 * Blocks an operation on a bill when its organization's initialization record exists and is not
 * marked finished. For each bill it builds a filter on the bill's org. It chooses the init entity
 * in one of two ways: from the "inittype" key in the validator's "parameter" setting, or, when no
 * validation settings are present, from the bill's app id. A bill whose init record cannot be
 * found gets no message.
 */
package kd.bos.ext.fi.validate;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class IsInitValidator extends AbstractValidator {

	 public IsInitValidator() {
	 }

	 @Override
	 public void validate() {
		 ExtendedDataEntity[] dataEntities = this.getDataEntities();
		 // Nothing to check when the operation carries no bills.
		 if (dataEntities == null || dataEntities.length == 0) {
			 return;
		 }
		 for (ExtendedDataEntity dataEntity : dataEntities) {
			 DynamicObject info = dataEntity.getDataEntity();
			 // The filter matches init records on the bill org's primary key and is shared by both
			 // lookup branches.
			 QFilter qFilter = new QFilter("org", "=", info.getDynamicObject("org").getPkValue());
			 IDataEntityType dt = info.getDataEntityType();
			 DynamicObject init = null;
			 Map<String, Object> validation = this.getValidation();
			 // Configured settings take priority over the app-id rule. The "parameter" value is a
			 // JSON object, so {"inittype":"ap_init"} loads the record from ap_init.
			 if(!ObjectUtils.isEmpty(validation)) {
				 Object paramValue = getValidationValueByKey("parameter");
				 @SuppressWarnings("unchecked")
				Map<String, String> mapParam = SerializationUtils.fromJsonString(paramValue.toString(), Map.class);
				 String inittype = mapParam.get("inittype");
				 // Only the isfinishinit field is loaded, since it is the only one read below.
				 init = BusinessDataServiceHelper.loadSingle(inittype, "isfinishinit", new QFilter[]{qFilter});
			 }else {
				 String appId = null;
				 if (dt instanceof BillEntityType) {
					 appId = ((BillEntityType) dt).getAppId();
				 } 
				 // Only ar and ap bills are checked without settings: app "ap" reads "ap_init".
				 // Any other app leaves init null, so the bill passes.
				 if (appId != null && ("ar".equals(appId) || "ap".equals(appId))) {
					 init = BusinessDataServiceHelper.loadSingle(appId + "_init", "isfinishinit", new QFilter[]{qFilter});
				 }
			 }
			 // 根据OperationName,文案 显示具体的操作名称而不是未知方法
			 String operationName = this.getOperationName();
			 if (ResManager.loadKDString("未知方法", "IsInitValidator_0", "bos-ext-fi", new Object[0]).equals(operationName)) {
				 operationName = ResManager.loadKDString("执行该操作", "IsInitValidator_1", "bos-ext-fi", new Object[0]);
			 }
			 // A null init adds nothing; only an existing record with isfinishinit false raises an
			 // Error-level message for this bill.
			 if (init != null && !init.getBoolean("isfinishinit")) {
				 this.addMessage(dataEntity, String.format(ResManager.loadKDString("该组织未结束初始化，无法%s。", "IsInitValidator_2", "fi-arapcommon", new Object[0]), operationName), ErrorLevel.Error);
			 }
		 }
	 }
}
