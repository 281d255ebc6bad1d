/*
 * Loads the bills a settlement scheme works on for one org, in two steps. First,
 * loadDimensionMapping runs a light query for bill ids, entry ids and dimension fields under the
 * filter built in the constructor. It rewrites each counterparty id, drops bills a subclass
 * reports as unfinished, and files every entry under each dimension key its row yields. Then
 * loadBillsByIdAndEntryId loads the full bills for the chosen ids and removes entries that were
 * not requested. Subclasses supply the org field, the field list and the entry collection name.
 * All state is set once in the constructor, whose getFilter call already runs the subclass
 * orgEntityName.
 */
package kd.fi.arapcommon.service.rpascheme.dataloader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.service.DimensionJoiner;
import kd.fi.arapcommon.service.DimensionValueResolver;
import kd.fi.arapcommon.service.ext.SettleExtDataLoader;
import kd.fi.arapcommon.service.ext.SettleRecordExtDataListKeyVO;
import kd.fi.arapcommon.service.rpascheme.entity.BillEntryInfo;
import kd.fi.arapcommon.service.rpascheme.entity.DimensionMatchInfo;
import kd.fi.arapcommon.service.rpascheme.entity.MatchParam;
import kd.fi.arapcommon.service.rpascheme.entity.MatchStrategyEnum;
import kd.fi.arapcommon.service.rpascheme.entity.RPABillDataParam;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 * RPA单据加载器抽象类
 */
public abstract class AbstractRPABillDataLoader implements RPABillDataLoader {
    /**
     * Key used when no dimension infos are set, so that every entry lands in one single group.
     */
    private static final String DIMENSION_PREIX = "dimensionPrefix";
    protected long orgId;
    /**
     * Read by subclasses; the payable loader uses it to pick between detail and plan entries.
     */
    protected int settleModel;
    /**
     * Org equality ANDed with the scheme condition; only loadDimensionMapping uses it, the full
     * bill load filters by id alone.
     */
    protected QFilter filter;
    /**
     * Order-by for both queries, date field and direction joined by a space; a date source bizdate
     * and an order asc give "bizdate asc".
     */
    protected String timeOrder;
    protected List<DimensionMatchInfo> dimensionMatchInfos;
    protected String entityName;
    /**
     * True maps counterparties to business partner ids and drops rows without one; false maps them
     * to master ids and keeps every row.
     */
    protected boolean isLoadPartner;
    /**
     * Extra fields for the full bill load; those starting with the entry name lose that prefix
     * first.
     */
    protected Set<String> matchFields;

    protected AbstractRPABillDataLoader(RPABillDataParam param) {
        this.orgId = param.getOrgId();
        this.settleModel = param.getSettleModel();
        this.entityName = param.getEntityName();
        // Must follow the orgId assignment above, because getFilter compares orgEntityName() with
        // orgId.
        this.filter = getFilter(param.getFilterCondition(), this.entityName);
        this.timeOrder = param.getDateSrc() + " " + param.getTimeOrder();
        this.dimensionMatchInfos = param.getDimensionMatchInfos();
        this.isLoadPartner = param.isLoadPartner();
        this.matchFields = param.getMatchFields();
    }


    /**
     * 通过id和分录id加载单据信息
     *
     * @param ids      单据id集合
     * @param entryIds 单据分录id集合
     * @return DynamicObject[] 单据所有分录信息
     */
    @Override
    public DynamicObject[] loadBillsByIdAndEntryId(Set<Long> ids, List<Long> entryIds) {
        QFilter qFilter = new QFilter("id", "in", ids);
        // Loads every entry of each bill by id only, so entries outside the scheme filter come
        // back too and are trimmed below.
        DynamicObject[] bills = BusinessDataServiceHelper.load(entityName, String.join(",", getBillSelector()), qFilter.toArray(), timeOrder);
        // 将分录id放到map便于移除多余行
        Map<Long, Long> entryIdMap = new HashMap<>(entryIds.size());
        // The map serves as a set; only whether a key is present is checked.
        for (Long entryId : entryIds) {
            entryIdMap.put(entryId, entryId);
        }
        for (DynamicObject bill : bills) {
            DynamicObjectCollection entries = bill.getDynamicObjectCollection(entityEntryName());
            Iterator<DynamicObject> iterator = entries.iterator();
            while (iterator.hasNext()) {
                DynamicObject entry = iterator.next();
                long entryId = entry.getLong("id");
                // Entries are removed in place, so each returned bill holds only requested
                // entries; with entryIds 11 and 12 and bill entries 11, 12 and 13, entry 13 is
                // removed, and a bill with no requested entry stays with an empty collection.
                if (entryIdMap.get(entryId) == null) {
                    iterator.remove();
                }
            }
        }
        return bills;
    }


    /**
     * 加载维度对应map，根据维度及匹配模式进行切分
     *
     * @return key为维度，value为单据id及分录id集合
     */
    @Override
    public Map<String, List<BillEntryInfo>> loadDimensionMapping() {
        // Selecting the entry id makes each result row one bill entry, with the header id repeated
        // on every row.
        DataSet dataSet = QueryServiceHelper.queryDataSet("loadDimensionMapping", entityName, String.join(",", getDimensionSelector()), filter.toArray(), timeOrder);
        List<Map<String, Object>> dataList = dataSet2List(dataSet);
        // The rows are copied into maps first, because the later steps change values, remove rows
        // and walk the list several times.
        dataSet.close();
        // Only the partner path can shrink the list; both paths overwrite asstactid, which
        // buildDimensionKeys later reads for every counterparty dimension.
        if (isLoadPartner) {
            repairDataListByPartner(dataList);
        } else {
            // 对手方为供应商或者客户时，获取客户或供应商对应的主数据id
            repairDataListByMaster(dataList);
        }

        // 加载未处理完成的单据
        Map<Long, Long> unFinishedIdMap = loadUnfinishedIdMap(dataList);

        Map<String, List<BillEntryInfo>> resultMap = new HashMap<>(8);
        for (Map<String, Object> rowData : dataList) {
            Long id = (Long) rowData.get("id");
            // 不生成未处理完成的单据
            if (unFinishedIdMap.get(id) != null) {
                continue;
            }
            Long entryId = (Long) rowData.get("entryId");
            // 获取维度值集合
            Set<String> dimensionKeys = buildDimensionKeys(rowData);
            // 依次把单据分录放入对应的维度结果中
            for (String dimensionKey : dimensionKeys) {
                // A new info is created for each key, so an entry whose values yield two keys is
                // listed in both groups.
                BillEntryInfo info = new BillEntryInfo(id, entryId);
                if (resultMap.get(dimensionKey) != null) {
                    resultMap.get(dimensionKey).add(info);
                } else {
                    List<BillEntryInfo> entryInfos = new ArrayList<>(8);
                    entryInfos.add(info);
                    resultMap.put(dimensionKey, entryInfos);
                }
            }

        }
        return resultMap;
    }

    /**
     * Default skips no bill; the cash bill loaders override it.
     */
    protected Map<Long, Long> loadUnfinishedIdMap(List<Map<String, Object>> dataList) {
        return new HashMap<>(1);
    }

    /**
     * Each row becomes a map keyed by the field names the row meta reports, such as the alias
     * entryId. Values are stored as read, so the later Long casts need id columns to be longs.
     */
    private List<Map<String, Object>> dataSet2List(DataSet dataSet) {
        RowMeta rowMeta = dataSet.getRowMeta();
        List<Map<String, Object>> dataList = new ArrayList<>(64);
        for (Row row : dataSet) {
            Map<String, Object> rowMap = new HashMap<>(8);
            int fieldCount = rowMeta.getFieldCount();
            for (int i = 0; i < fieldCount; i++) {
                String fieldName = rowMeta.getFieldName(i);
                Object value = row.get(i);
                rowMap.put(fieldName, value);
            }
            dataList.add(rowMap);
        }
        return dataList;
    }

    // 只修复客户或者供应商，其他类型的对手方直接移除
    private void repairDataListByPartner(List<Map<String, Object>> dataList) {
        Set<Long> asstactIds = new HashSet<>(8);
        for (Map<String, Object> row : dataList) {
            Long asstactId = (Long) row.get("asstactid");
            asstactIds.add(asstactId);
        }
        // Both masters are queried with the same id set; a customer match is tried first, then a
        // supplier match.
        Map<Object, DynamicObject> customers = BusinessDataServiceHelper.loadFromCache("bd_customer", "id,bizpartner.id", new QFilter[]{new QFilter("id", "in", asstactIds)});
        Map<Object, DynamicObject> suppliers = BusinessDataServiceHelper.loadFromCache("bd_supplier", "id,bizpartner.id", new QFilter[]{new QFilter("id", "in", asstactIds)});
        Iterator<Map<String, Object>> dataListItr = dataList.iterator();
        while (dataListItr.hasNext()) {
            Map<String, Object> data = dataListItr.next();
            Object asstactId = data.get("asstactid");
            DynamicObject customer = customers.get(asstactId);
            // A partner id of 0 counts as no partner, so the row falls through to the supplier
            // check.
            if (customer != null && customer.getLong("bizpartner.id") != 0L) {
                data.put("asstactid", customer.getLong("bizpartner.id"));
                continue;
            }
            DynamicObject supplier = suppliers.get(asstactId);
            if (supplier != null && supplier.getLong("bizpartner.id") != 0L) {
                data.put("asstactid", supplier.getLong("bizpartner.id"));
                continue;
            }
            // Rows matching no customer or supplier with a partner are removed and never grouped.
            dataListItr.remove();
        }
    }

    /**
     * Replaces the counterparty id with its masterid when it is a customer, else when it is a
     * supplier; other rows keep their value.
     */
    private void repairDataListByMaster(List<Map<String, Object>> dataList) {
        Set<Long> asstactIds = new HashSet<>(8);
        for (Map<String, Object> row : dataList) {
            Long asstactId = (Long) row.get("asstactid");
            if (EmptyUtils.isNotEmpty(asstactId)) {
                asstactIds.add(asstactId);
            }
        }
        // With no ids there is nothing to map, and the query with an empty in-list is skipped.
        if (asstactIds.isEmpty()) return;
        Map<Object, DynamicObject> customers = BusinessDataServiceHelper.loadFromCache("bd_customer", "id,masterid", new QFilter[]{new QFilter("id", "in", asstactIds)});
        Map<Object, DynamicObject> suppliers = BusinessDataServiceHelper.loadFromCache("bd_supplier", "id,masterid", new QFilter[]{new QFilter("id", "in", asstactIds)});
        for (Map<String, Object> data : dataList) {
            Object asstactId = data.get("asstactid");
            DynamicObject customer = customers.get(asstactId);
            if (customer != null) {
                data.put("asstactid", customer.getLong("masterid"));
                continue;
            }
            DynamicObject supplier = suppliers.get(asstactId);
            if (supplier != null) {
                data.put("asstactid", supplier.getLong("masterid"));
            }
        }

    }

    /**
     * 获取单据加载字段
     *
     * @return 单据加载字段
     */
    private List<String> getBillSelector() {
        // Field order is the subclass fields, then the processed match fields, then the extension
        // keys found on the header or entry type.
        List<String> selector = new ArrayList<>(64);
        List<SettleRecordExtDataListKeyVO> keys = SettleExtDataLoader.loadSettleRecordExtListKeys(entityName);
        selector.addAll(billSelector());
        if (matchFields != null && matchFields.size() > 0) {
            selector.addAll(processMatchFields());
        }

        MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityName);
        // Fails with a NullPointerException if the entry name is not a property of the entity.
        DynamicObjectType entryType = ((EntryProp) mainType.getProperty(entityEntryName())).getDynamicCollectionItemPropertyType();
        for (SettleRecordExtDataListKeyVO key : keys) {
            String filedKey = key.getBillKey();
            // A key found on both the header and the entry type is added twice.
            DynamicProperty headProperty = mainType.getProperty(filedKey);
            if (headProperty != null) {
                selector.add(filedKey);
            }
            DynamicProperty property = entryType.getProperty(filedKey);
            if (property != null) {
                selector.add(filedKey);
            }
        }
        return selector;

    }

    /**
     * 获取维度加载字段
     *
     * @return 维度加载字段
     */
    private List<String> getDimensionSelector() {
        // The result columns keep these names as map keys, and buildDimensionKeys looks up each
        // dimension key under the same name.
        List<String> selector = new ArrayList<>(8);
        selector.add("id");
        selector.add(entityEntryName() + ".id as entryId");
        if (dimensionMatchInfos != null && dimensionMatchInfos.size() > 0) {
            for (DimensionMatchInfo dimensionMatchInfo : dimensionMatchInfos) {
                selector.add(dimensionMatchInfo.getDimensionKey());
            }
        }
        return selector;
    }


    /**
     * 获取过滤条件
     *
     * @return 单据过滤条件
     */
    private QFilter getFilter(String condition, String number) {
        QFilter qFilter = new QFilter(orgEntityName(), "=", orgId);
        // The condition is scheme JSON deserialized into a CRCondition; its filter condition is
        // turned into a QFilter against the entity metadata.
        CRCondition formula = SerializationUtils.fromJsonString(condition, CRCondition.class);
        FilterCondition filterCondition = formula.getFilterCondition();
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(number);
        FilterBuilder filterBuilder = new FilterBuilder(dataEntityType, filterCondition, true);
        filterBuilder.buildFilter(false);
        qFilter.and(filterBuilder.getQFilter());
        // Cash bills are further limited to entries whose payment type has ispartpayment true, or
        // whose receiving type has ispartreceivable true.
        if ("cas_paybill".equals(number)) {
            qFilter.and("entry.e_paymenttype.ispartpayment", "=", Boolean.TRUE);
        } else if ("cas_recbill".equals(number)){
            qFilter.and("entry.e_receivingtype.ispartreceivable", "=", Boolean.TRUE);
        }
        return qFilter;
    }


    /**
     * Removes the entry name plus one separator character, so with entry name entry,
     * "entry.e_material" becomes "e_material" and header fields pass unchanged.
     */
    private List<String> processMatchFields() {
        List<String> results = new ArrayList<>(matchFields.size());
        for (String matchField : matchFields) {
            if (matchField.startsWith(entityEntryName())) {
                results.add(matchField.substring(entityEntryName().length() + 1));
            } else {
                results.add(matchField);
            }
        }
        return results;
    }


    /**
     * 构建维度key集合
     *
     * @param rowData 一行单据信息
     * @return 维度key集合
     */
    private Set<String> buildDimensionKeys(Map<String, Object> rowData) {
        // The results go into a set at the end, so repeated keys count once.
        List<String> results = new ArrayList<>(8);
        StringBuilder keySb = new StringBuilder(DIMENSION_PREIX);
        if (dimensionMatchInfos == null || dimensionMatchInfos.size() == 0) {
            results.add(keySb.toString());
        } else {
            DimensionJoiner dimensionJoiner = new DimensionJoiner();
            for (DimensionMatchInfo dimensionMatchInfo : dimensionMatchInfos) {
                String dimensionKey = dimensionMatchInfo.getDimensionKey();
                if (dimensionKey.contains("asstactid")) dimensionKey = "asstactid";// 对手方维度统一按asstactid取值
                String matchMode = dimensionMatchInfo.getMatchMode();
                MatchParam matchParam = dimensionMatchInfo.getMatchParam();
                // A null value adds nothing for this dimension, so the remaining dimensions alone
                // form the key.
                Object dimensionValue = rowData.get(dimensionKey);
                if (dimensionValue != null) {
                    DimensionValueResolver.Params params = new DimensionValueResolver.Params(matchMode, matchParam.getSpiltSign());
                    String[] dimensionValues = DimensionValueResolver.loadValues(params, dimensionValue);
                    // Empty value arrays are not passed to the joiner.
                    if (dimensionValues.length > 0) {
                        dimensionJoiner.addDimensionValue(dimensionValues);
                    }
                }
            }
            // Each string the joiner returns becomes one group key for this row.
            results.addAll(dimensionJoiner.join());
        }
        return new HashSet<>(results);
    }

    @Deprecated
    private boolean isNeedSplit() {
        // True when at least one match mode is a split mode for MatchStrategyEnum; unlike
        // buildDimensionKeys it needs dimensionMatchInfos to be non-null.
        boolean isSplit = false;
        for (DimensionMatchInfo dimensionMatchInfo : dimensionMatchInfos) {
            String matchMode = dimensionMatchInfo.getMatchMode();
            if (MatchStrategyEnum.isNeedSplit(matchMode)) {
                isSplit = true;
            }
        }
        return isSplit;
    }


    /**
     * Field compared with orgId in the filter; it is called during the base constructor.
     */
    protected abstract String orgEntityName();

    /**
     * Header and entry fields for the full bill load.
     */
    protected abstract List<String> billSelector();

    /**
     * Entry collection name; it prefixes the entry id column, names the collection that gets
     * trimmed and is stripped from match fields.
     */
    protected abstract String entityEntryName();


}
