/*
 * Runs a check whose condition is defined by the user. The rule record holds a serialized
 * CRCondition, which is turned into a QFilter on the bill entity. The check fires when at least
 * one bill matches.
 */
package kd.fi.arapcommon.service.check.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.plugin.support.util.ObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.service.check.AbstractBillCheck;
import kd.fi.arapcommon.service.check.info.CheckInfo;
import kd.fi.arapcommon.util.StringUtils;

/**
 * 自定义校验
 */
public class CustomDefaultCheck extends AbstractBillCheck {

	public CustomDefaultCheck(String entityKey, IDataModel model) {
		super(entityKey, model);
	}
	
	@Override
	public CheckInfo check(DynamicObject item) {
		CheckInfo info = null;
		// The query is not limited to the bill being edited. The check therefore reports whenever
		// any bill of this entity meets the condition.
		DynamicObjectCollection bills = query(item);
		if(!ObjectUtils.isEmpty(bills)){
			info = buildCheckInfo(item);
		}
		return info;
	}

	private DynamicObjectCollection query(DynamicObject item) {
		DynamicObjectCollection bills = null;
		String customFilterJson = item.getString("checkconditionjson_tag");  
		// With no condition text, no query runs and bills stays null.
		if(StringUtils.isNotEmpty(customFilterJson)){
			CRCondition formula = SerializationUtils.fromJsonString(customFilterJson, CRCondition.class);
			FilterCondition filterCondition = formula.getFilterCondition();
			MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityKey);
			// FilterBuilder resolves the condition's field references against the entity metadata.
			// Only after buildFilter has run does getQFilter return the finished filter.
			final FilterBuilder filterBuilder = new FilterBuilder(dataEntityType, filterCondition, true);
            filterBuilder.buildFilter(false);
			// Only the primary key is selected, because the result is used just to test for
			// matches.
			bills = QueryServiceHelper.query(entityKey, m.HEAD_PK, new QFilter[] {filterBuilder.getQFilter()});
		}
		return bills;
	}

}
