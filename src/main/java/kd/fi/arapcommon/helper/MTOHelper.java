/*
 * Maps materials to the number codes of their trace ways for one inventory organization. It loads
 * the materials' inventory records from cache under the organization's base-data filter, follows
 * each record's manustrategy to its traceway collection, and keeps only materials whose strategy
 * has at least one trace way.
 */
package kd.fi.arapcommon.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 * 物料可追溯性查询帮助类
 */
public class MTOHelper {
	/**
	 * 根据物料和库存管理组织获取追溯方式值
	 * @param materialIds 物料ID
	 * @param org 库存组织
	 * @return <物料ID, 追溯方式number集合>
	 */
	public static Map<Long,List<String>> getMaterialToTraceWayMap(Set<Long> materialIds,DynamicObject org){
		Map<Long,List<String>> tracewayMap = new HashMap<>(materialIds.size());
		// An empty org returns an empty map without querying.
		if (EmptyUtils.isEmpty(org)){
			return tracewayMap;
		}
		QFilter qFilterUseOrg = BaseDataServiceHelper.getBaseDataFilter("bd_materialinventoryinfo",org.getLong("id"));
		// Matches inventory records whose masterid is one of the requested materials.
		QFilter qFilterMasterid = new QFilter("masterid", "in",materialIds);

		Map<Object, DynamicObject> materialInbentorys = BusinessDataServiceHelper.loadFromCache("bd_materialinventoryinfo",
				"id,masterid,manustrategy", new QFilter[]{qFilterUseOrg,qFilterMasterid});
		for (DynamicObject materialInbentory : materialInbentorys.values()) {
			// The map key is the material id read from masterid, not the inventory record id.
			Long masterid = materialInbentory.getLong("masterid.id");
			List<String> tracewayNumbers = new ArrayList<>(8);
			DynamicObject manustrategy = materialInbentory.getDynamicObject("manustrategy");
			if (EmptyUtils.isNotEmpty(manustrategy)){
				DynamicObjectCollection tracewayColl =  manustrategy.getDynamicObjectCollection("traceway");
				//追溯方式为空则不放入map中
				if (EmptyUtils.isNotEmpty(tracewayColl)){
					for (DynamicObject traceway : tracewayColl) {
						// Each entry's fbasedataid reference supplies the number kept in the list.
						tracewayNumbers.add(traceway.getDynamicObject("fbasedataid").getString("number"));
					}
					// If several records share a masterid, the last one iterated replaces the
					// earlier list.
					tracewayMap.put(masterid,tracewayNumbers);
				}
			}

		}
		return tracewayMap;
	}
}
