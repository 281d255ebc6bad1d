/*
 * Thin wrappers over the platform's base-data, exchange-rate, permission and setting-mapper
 * services, used by receivable and payable code. Some methods reshape arguments or results: the
 * quotation flag is translated into the rate service's quote type, rate maps are reduced to two
 * keys, and comma-separated setting values are split into trimmed lists. The organization-based
 * getExchangeRate reads the rate table from the organization's payable initialization through
 * InitHelper and falls back to receivable initialization.
 */
package kd.fi.arapcommon.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 基础资料相关的查询：同一主数据的各版本、使用组织过滤、汇率、权限和配置的字段映射
 */
public class BaseDataHelper {

    /**
     * 配置表（ap_settingmapper）中结算记录扩展字段的类型，键为单据实体，值为逗号分隔的字段
     */
    public static final String SETTING_TYPE_EXTPROPERTY = "settlerecord.extproperty";

    private BaseDataHelper() {
    }

    /**
     * 同一主数据（masterid）的全部基础资料 id，含主数据 id 本身
     *
     * @param entity 基础资料实体，如 bd_customer
     * @param masterId 主数据 id
     * @return id 列表
     */
    public static List<Long> getBaseDataIds(String entity, long masterId) {
        List<Long> ids = new ArrayList<>(4);
        // masterId is added first, so it is in the list even when no record names it as master.
        // The contains check prevents duplicates: master 100 with versions 100 and 205 gives [100,
        // 205].
        ids.add(masterId);
        DynamicObjectCollection rows = QueryServiceHelper.query(entity, "id",
                new QFilter[]{new QFilter("masterid", "=", masterId)});
        for (DynamicObject row : rows) {
            long id = row.getLong("id");
            if (!ids.contains(id)) {
                ids.add(id);
            }
        }
        return ids;
    }

    /**
     * 组织可用的基础资料过滤条件
     */
    public static QFilter getBasedataFilter(String entity, long orgId) {
        return BaseDataServiceHelper.getBaseDataFilter(entity, orgId);
    }

    /**
     * 多个组织中任一组织可用的基础资料过滤条件（含共享的资料）
     */
    public static QFilter getBasedataFilter(String entity, List<Long> orgIds) {
        return BaseDataServiceHelper.getBaseDataFilter(entity, orgIds, Boolean.TRUE);
    }

    /**
     * 按汇率表取汇率
     *
     * @param exrateTableId 汇率表
     * @param srcCurrencyId 原币
     * @param destCurrencyId 目标币（本位币）
     * @param quotation 汇率折算方式：0 直接汇率，1 间接汇率
     * @param exrateDate 汇率日期
     * @return 汇率，取不到时为 null
     */
    public static BigDecimal getExchangeRate(Long exrateTableId, Long srcCurrencyId, Long destCurrencyId,
            String quotation, Date exrateDate) {
        // 汇率表服务的报价类型：1 直接，2 间接
        String quoteType = "1".equals(quotation) ? "2" : "1";
        // Quotation "1" (indirect) is sent as "2"; "0", null or any other value is sent as "1"
        // (direct).
        return BaseDataServiceHelper.getExchangeRate(exrateTableId, srcCurrencyId, destCurrencyId, quoteType, exrateDate);
    }

    /**
     * 按组织的汇率表取汇率。汇率表取组织应付初始化上的汇率表，没有时取应收初始化上的。
     *
     * @param srcCurrencyId 原币
     * @param destCurrencyId 目标币（本位币）
     * @param orgId 组织
     * @param exrateDate 汇率日期
     * @return 汇率，组织没有汇率表或取不到时为 null
     */
    public static BigDecimal getExchangeRate(long srcCurrencyId, long destCurrencyId, long orgId, Date exrateDate) {
        // Equal currency ids return a rate of 1 with no lookup.
        if (srcCurrencyId == destCurrencyId) {
            return BigDecimal.ONE;
        }
        // The payable initialization takes precedence; the receivable one is read only when
        // payable has no rate table.
        DynamicObject exrateTable = new InitHelper(orgId, "ap_init").getExrateTable();
        if (exrateTable == null) {
            exrateTable = new InitHelper(orgId, "ar_init").getExrateTable();
        }
        if (exrateTable == null) {
            return null;
        }
        // This overload passes no quote type to the service.
        return BaseDataServiceHelper.getExchangeRate(exrateTable.getLong("id"), srcCurrencyId, destCurrencyId, exrateDate);
    }

    /**
     * 按汇率表取汇率和折算方式
     *
     * @return 含 exchangeRate（汇率）和 quoteType（是否间接汇率）的 Map，取不到时为 null
     */
    public static Map<String, Object> getExchangeRateMap(Long exrateTableId, Long srcCurrencyId, Long destCurrencyId,
            Date exrateDate) {
        Map<String, Object> rateMap = BaseDataServiceHelper.getExchangeRateMap(srcCurrencyId, destCurrencyId,
                exrateTableId, exrateDate);
        if (rateMap == null) {
            return null;
        }
        Map<String, Object> result = new HashMap<>(4);
        result.put("exchangeRate", rateMap.get("exchangeRate"));
        // 汇率服务的报价类型：1 直接，2 间接
        result.put("quoteType", "2".equals(rateMap.get("quotation")));
        return result;
    }

    /**
     * 当前用户在组织下是否有实体的某个权限项
     */
    public static boolean checkCurrentUserPermission(long orgId, String appId, String entity, String permItemId) {
        long userId = RequestContext.get().getCurrUserId();
        // Only a result of exactly 1 counts as granted.
        return PermissionServiceHelper.checkPermission(userId, orgId, appId, entity, permItemId) == 1;
    }

    /**
     * 配置的结算记录扩展字段：保存结算记录时从单据带到结算记录上的字段
     *
     * @param billEntity 单据实体
     * @return 字段名列表，没有配置或实体为空时为空列表
     */
    public static List<String> getExtProperty(String billEntity) {
        if (billEntity == null || billEntity.isEmpty()) {
            return new ArrayList<>(0);
        }
        // Looked up under the type settlerecord.extproperty, with the bill entity as the key.
        String value = SettingMapperHelper.getValueFromCache(SETTING_TYPE_EXTPROPERTY, billEntity);
        if (value == null || value.trim().isEmpty()) {
            return new ArrayList<>(0);
        }
        List<String> properties = new ArrayList<>(8);
        // " billno, ,remark " gives [billno, remark]: blank items are dropped and names are
        // trimmed.
        for (String property : value.split(",")) {
            if (!property.trim().isEmpty()) {
                properties.add(property.trim());
            }
        }
        return properties;
    }

    /**
     * 配置的扩展字段映射（配置表 ap_settingmapper 中类型为该实体的记录）：流水字段 -> 单据字段
     *
     * @param entityKey 单据实体，如 ap_settlerecord
     * @return 映射，没有配置时为空 Map
     */
    public static Map<String, String> getMapperProperties(String entityKey) {
        Map<String, String> properties = new LinkedHashMap<>(8);
        // LinkedHashMap keeps the order in which rows come back, and a repeated key keeps its last
        // value.
        DynamicObjectCollection rows = QueryServiceHelper.query(SettingMapperHelper.ENTITY, "key,value",
                new QFilter[]{new QFilter("type", "=", entityKey)});
        for (DynamicObject row : rows) {
            properties.put(row.getString("key"), row.getString("value"));
        }
        return properties;
    }

    /**
     * 税率选择时只列出业务日期有效的税率：生效日期不晚于业务日期，失效日期为空或不早于业务日期
     */
    public static void taxratefilter(Date bizDate, BasedataEdit taxrateF7) {
        // With no date or no control, no listener is registered and the selection list stays
        // unfiltered.
        if (bizDate == null || taxrateF7 == null) {
            return;
        }
        // The listener captures bizDate when it is registered, so a later change of business date
        // needs a new call, and each call adds another listener.
        taxrateF7.addBeforeF7SelectListener(event -> {
            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            List<QFilter> filters = showParameter.getListFilterParameter().getQFilters();
            // The two filters combine with AND: a rate active since the start of the year with no
            // expiry passes, while one that expired before bizDate does not.
            filters.add(new QFilter("activedate", "<=", bizDate));
            filters.add(new QFilter("expdate", ">=", bizDate).or(QFilter.isNull("expdate")));
        });
    }
}
