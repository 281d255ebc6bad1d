/*
 * Loads the enabled check rules for one entity from ap_billcheck, ordered by number, and caches
 * them per thread. Repeated calls on the same thread then skip the query.
 */
package kd.fi.arapcommon.service.check;

import java.util.HashMap;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 单据校验帮助类
 */
public class BillCheckHelper {

	public static final String ENTITY_BILLCHECK = "ap_billcheck";
	private static final String BILLCHECK_PREFIX = "billcheck_";
	
	public static Map<Object, DynamicObject> getBillChecks(String entityKey){
		// The thread-cache key includes the entity key, so each entity has its own cached map.
		// That inner map holds a single entry keyed by the same entity key.
		String key = BILLCHECK_PREFIX + entityKey; 
		// These fields are the ones the checks read later, such as checktype, name, plugin and
		// checkconditionjson_tag.
		String selector = "number, name, bizobj, checktype, checkmode, plugin, checkconditionjson_tag";
		//获取缓存数据，分多种情况，确保线程中只会查询一次
		if(ThreadCache.get(key) == null){
			//无任何缓存数据
			QFilter q = new QFilter("bizobj.number", "=", entityKey); 
			q.and("enable", "=", Boolean.TRUE);
			//查询并添加缓存
			Map<Object, DynamicObject> checks = BusinessDataServiceHelper.loadFromCache(ENTITY_BILLCHECK, selector, new QFilter[]{q}, "number");
			Map<String, Map<Object, DynamicObject>> checkMap = new HashMap<>(2);
			checkMap.put(entityKey, checks);
			ThreadCache.put(key, checkMap);
			return checks;
		}else{
			//缓存数据不为空
			Map<String, Map<Object, DynamicObject>> checkMap = (Map<String, Map<Object,DynamicObject>>) ThreadCache.get(key);
			// When the entry is stored as null, the rules are queried again and the result is put
			// into the map already cached.
			Object value = checkMap.get(entityKey);
			if(value != null){
				//该实体有数据
				return checkMap.get(entityKey);
			}else{
				//该实体无数据
				QFilter q = new QFilter("bizobj.number", "=", entityKey); 
				q.and("enable", "=", Boolean.TRUE);
				//查询并添加缓存
				Map<Object, DynamicObject> asstacttypes = BusinessDataServiceHelper.loadFromCache(ENTITY_BILLCHECK, selector, new QFilter[]{q}, "number");
				checkMap.put(entityKey, asstacttypes);
				return asstacttypes;
			}
		}
	}
}
