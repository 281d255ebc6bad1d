/*
 * Memoizes lookups of init records, base data, unit conversion rates, currency conversion
 * settings, exchange rates and table-to-entity names in a map owned by each instance, so repeated
 * calls with the same arguments reach the platform services once. Each cached getter builds a
 * string key from a method prefix and its arguments, reads the shared map, and on a miss calls the
 * service and stores the answer. Results live as long as the QueryUtil object, so a fresh instance
 * starts empty. The two batch loaders do not use the map and go straight to the services.
 */
package kd.fi.arapcommon.util;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.fi.arapcommon.helper.InitHelper;
import kd.fi.arapcommon.helper.UnitConvertHelper;

public class QueryUtil {
    
    /**
     * Shared by the cached getters; keys start with the method name, e.g. getBaseDataByPk(100,
     * "bd_material") uses "getBaseDataByPk_100_bd_material", so different methods do not share
     * entries for the same arguments. The table-name lookup is the exception and uses the bare id
     * as its key.
     */
    private final Map<String, Object> queryResultCache = new HashMap<>(8);
    
    public DynamicObject getInitObj(long orgId, String initEntity) {
        // A zero org id or an empty entity name is rejected before any key is built, so nothing is
        // cached for it.
        if (orgId == 0 || StringUtils.isEmpty(initEntity)) {
            return null;
        }
        String key = "getInitObj_" + orgId + "_" + initEntity;
        Object initObj = queryResultCache.get(key);
        if (null == initObj) {
            InitHelper initHelper = new InitHelper(orgId, initEntity);
            initObj = initHelper.getInit();
            queryResultCache.put(key, initObj);
        }
        return (DynamicObject) initObj;
    }
    
    public DynamicObject getBaseDataByPk(long pk, String entity) {
        if (pk == 0 || StringUtils.isEmpty(entity)) {
            return null;
        }
        String key = "getBaseDataByPk_" + pk + "_" + entity;
        Object baseData = queryResultCache.get(key);
        if (null == baseData) {
            baseData = BusinessDataServiceHelper.loadSingleFromCache(pk, entity);
            queryResultCache.put(key, baseData);
        }
        return (DynamicObject) baseData;
    }
    
    public BigDecimal getConvertRate(Long materialId, Long srcUnitId, Long desUnitId) {
        // Missing or zero ids leave nothing to convert between, so the neutral rate 1 is returned
        // without a lookup or a cache entry.
        if (materialId == null || srcUnitId == null || desUnitId == null
                || materialId == 0 || srcUnitId == 0 || desUnitId == 0) {
            return BigDecimal.ONE;
        }
        String key = "getConvertRate_" + materialId + "_" + srcUnitId + "_" + desUnitId;
        Object convertRate = queryResultCache.get(key);
        if (null == convertRate) {
            convertRate = UnitConvertHelper.getUnitRateConv(materialId, srcUnitId, desUnitId);
            queryResultCache.put(key, convertRate);
        }
        return (BigDecimal) convertRate;
    }
    
    public boolean getRateConversionConfig(Long originalCurrency, Long targetCurrency, Date conversionDate) {
        if (originalCurrency == null || targetCurrency == null || conversionDate == null) {
            return false;
        }
        // The key keeps only the day, so two calls at 09:00 and 17:30 on the same day share one
        // cached answer.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String key = "getRateConversionConfig_" + originalCurrency + "_" + targetCurrency + "_" + sdf.format(conversionDate);
        Object rateConversionConfig = queryResultCache.get(key);
        if (null == rateConversionConfig) {
            rateConversionConfig = BaseDataServiceHelper.getRateConversionConfig(originalCurrency, targetCurrency, conversionDate);
            queryResultCache.put(key, rateConversionConfig);
        }
        return (Boolean) rateConversionConfig;
    }
    
    public BigDecimal getExchangeRate(Long exrateTableId, Long srcCurrencyId, Long destCurrencyId, String convertMode, Date exrateDate) {
        if (exrateTableId == null || srcCurrencyId == null || destCurrencyId == null 
                || StringUtils.isEmpty(convertMode) || exrateDate == null) {
            return BigDecimal.ONE;
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String key = "getExchangeRate_" + srcCurrencyId + "_" + destCurrencyId + "_" + exrateTableId + "_" + convertMode + "_" + sdf.format(exrateDate);
        Object exchangeRate = queryResultCache.get(key);
        if (null == exchangeRate) {
            // The rate is read from the "exchangeRate" entry of the returned map; if the service
            // returns no map, null is stored and returned.
            Map<String, Object> exchangeRateMap = BaseDataServiceHelper.getExchangeRateMap(srcCurrencyId, destCurrencyId, exrateTableId, exrateDate);
            if (exchangeRateMap != null) {
                exchangeRate = exchangeRateMap.get("exchangeRate");
            }
            queryResultCache.put(key, exchangeRate);
        }
        return (BigDecimal) exchangeRate;
    }
    
    public Map<Object, DynamicObject> getBatchBaseDataMap(Set<Long> pks, String entity, String selector) {
        Map<Object, DynamicObject> queryResult = new HashMap<>(8);
        if (ObjectUtils.isEmpty(pks) || StringUtils.isEmpty(entity)
                || StringUtils.isEmpty(selector)) {
            return queryResult;
        }
        // Uses the platform's cached loader for base data, and the result map comes directly from
        // the service, unlike getBatchBillMap.
        queryResult = BusinessDataServiceHelper.loadFromCache(entity, selector,
                new QFilter[] { new QFilter("id", "in", pks) });
        return queryResult;
    }
    
    public Map<Object, DynamicObject> getBatchBillMap(Set<Long> pks, String entity, String selector) {
        Map<Object, DynamicObject> queryResult = new HashMap<>(8);
        if (ObjectUtils.isEmpty(pks) || StringUtils.isEmpty(entity)
                || StringUtils.isEmpty(selector)) {
            return queryResult;
        }
        DynamicObject[] bills = BusinessDataServiceHelper.load(entity, selector,
                new QFilter[] { new QFilter("id", "in", pks) });
        // Keys the loaded bills by their primary key values, giving the same map shape that
        // getBatchBaseDataMap returns.
        queryResult = Arrays.stream(bills).collect(Collectors.toMap(DataEntityBase::getPkValue, bill -> bill));
        return queryResult;
    }
    
    public String getEntityNameByMainTableId(Long tableId) {
        // The key is the table id alone; an empty cached value also triggers a reload of the table
        // definition.
        Object entityName = queryResultCache.get(String.valueOf(tableId));
        if (ObjectUtils.isEmpty(entityName)) {
            TableDefine tableDefine = ConvertMetaServiceHelper.loadTableDefine(tableId);
            entityName = tableDefine.getEntityKey();
            queryResultCache.put(String.valueOf(tableId), entityName);
        }
        return String.valueOf(entityName);
    }
}
