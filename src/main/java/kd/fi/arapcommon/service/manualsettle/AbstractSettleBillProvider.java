/*
 * Loads the rows of the manual settlement grid for one bill entity, whose number and filter come
 * from getEntityNumber and getQueryFilter, and turns each row into an Object[] whose cells follow
 * the order of the requested fields. getBillDataRows first queries only bill ids under the filter,
 * to enforce a configurable size limit. It then queries the columns from getSelector, drops
 * repeated entry ids, can merge entries of one bill, fills asstact names and the local-currency
 * settle amount, and formats each row through buildOneRow. Extension columns are aliased by prefix
 * plus list index in both addExtField and getExtListInfo, so both must pick the same entries for
 * the same totalDisplay and settleEntryParam. The constructor copies the param's settings once, so
 * later setter calls on it do not reach these fields.
 */
package kd.fi.arapcommon.service.manualsettle;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.ErrorCode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.MultiBaseDataFilterValue;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.arapcommon.exception.ManaulSettleQueryException;
import kd.fi.arapcommon.helper.AsstactHelper;
import kd.fi.arapcommon.service.ext.SettleExtDataListKeyVO;
import kd.fi.arapcommon.service.ext.SettleExtDataLoader;
import kd.fi.arapcommon.service.helper.CommonSettleServiceHelper;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.StdConfig;

/**
 * 手工核销 - 单据数据查询
 */
public abstract class AbstractSettleBillProvider implements IManualSettleBillProvider {
    protected static final Log logger = LogFactory.getLog(AbstractSettleBillProvider.class);

    protected ManualProviderParam param;
    protected Object orgPk;
    protected List<String> fields;
    /**
     * Chooses which entry-placed extension fields appear in detail mode: 1 hides planentry fields,
     * 2 hides detailentry fields, and any other value shows no entry-placed field at all.
     */
    protected int settleEntryParam = 1;
    protected int filterType = 0;
    protected DynamicObject asstact;

    public AbstractSettleBillProvider(ManualProviderParam param) {
        this.param = param;
        this.orgPk = param.getOrgPk();
        this.fields = param.getFields();
        //默认看关系配置设置的值
        this.settleEntryParam = param.getSettleEntryParam();
        // A non-main side with a non-zero asst value overrides the relation value; for example
        // main false, relation 1 and asst 2 gives 2, while asst 0 keeps 1.
        if (!param.isMain() && 0 != param.getAsstSettleEntryParam()) {
            //非主方时，使用辅助核算核销对象对应的明细值
            this.settleEntryParam = param.getAsstSettleEntryParam();
        }
        this.filterType = param.getFilterType();
        this.asstact = param.getAsstact();
    }

    @Override
    public List<String> getFilterFieldKeys() {
        return SettleExtDataLoader.loadManualSettleFilterKeys(getEntityNumber());
    }

    @Override
    public List<String> getSelector(boolean totalDisplay) {
        // The sign and amtprecision columns are read by buildOneRow when it formats amount fields
        // through the property's control currency name.
        List<String> selector = new ArrayList<>();
        selector.add("basecurrency");
        selector.add("basecurrency.sign");
        selector.add("basecurrency.amtprecision");
        selector.add("currency.sign");
        selector.add("currency.amtprecision");
        //增加一个0列，方便后续统一更新
        selector.add("'0.00000000' cursettlelocamt");

        // Extension columns come after the fixed ones, aliased ext_field0, ext_field1 and so on,
        // matching the keys getExtListInfo returns for the main side.
        addExtField(totalDisplay, selector);
        return selector;
    }

    @Override
    public List<Object[]> getBillDataRows(boolean totalDisplay, QFilter gridFilter) {
        List<Object[]> dataRows = new ArrayList<>();
        List<String> selector = this.getSelector(totalDisplay);
        QFilter queryFilter = getQueryFilter(gridFilter);
        String entityNumber = this.getEntityNumber();
        logger.info("manualsettlequery " + entityNumber + "-" +
                String.join(",", selector) + "-" + queryFilter);

        // 按id去重，查询分录id，再带入到明细查询中
        Set<Long> billIdSet = new HashSet<>(16);
        // This first query fetches only ids, sorted by id, so the row count can be checked before
        // the wider column query runs.
        DataSet totalDataSet = QueryServiceHelper.queryDataSet("manualsettlequery-id",
                entityNumber, "id", queryFilter.toArray(), "id");
        if (totalDataSet.isEmpty()) {
            return dataRows;
        }

        // 超过最大查询数量时，抛出异常
        int count = 0;
        // count grows once per returned row, not once per distinct id, while billIdSet keeps each
        // id once.
        for (Iterator<Row> iterator = totalDataSet.iterator(); iterator.hasNext(); ) {
            Row row = iterator.next();
            Long id = row.getLong("id");
            billIdSet.add(id);
            count++;
        }

        int queryEntryCount = getQueryEntryCount();
        // Reaching the limit exactly is allowed; with the default 50000, a count of 50001 throws a
        // ManaulSettleQueryException naming the entity's display name and the limit.
        if (count > queryEntryCount) {
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
            ErrorCode ec = new ErrorCode("MANUALSETTLE_QUERY", String.format(
                    ResManager.loadKDString("[%1$s]查询的单据分录数量超过了设置的最大值%2$s。",
                    "AbstractSettleBillProvider_0", "fi-arapcommon", new Object[0]),
                    dataEntityType.getDisplayName(), queryEntryCount));
            throw new ManaulSettleQueryException(ec);
        }
        // The second query is narrowed to the ids already counted, on top of the original filter.
        queryFilter = queryFilter.and(new QFilter("id", "in", billIdSet));

        // The result is ordered by id and capped at queryEntryCount rows, so rows of one bill sit
        // next to each other, which the merge below relies on.
        DynamicObjectCollection coll = QueryServiceHelper.query("manualsettlequery", entityNumber,
                String.join(",", selector), queryFilter.toArray(), "id", queryEntryCount);
        if (!ObjectUtils.isEmpty(coll)) {
            // 防止出现重复分录id，去重
            Set<Long> entryIdSet = new HashSet<>(10);
            // Walking backwards lets remove(i) run without shifting the indices still to be
            // visited; for each entry id the row with the highest index stays and earlier copies
            // are dropped.
            for (int i = coll.size() - 1; i >= 0; i--) {
                DynamicObject obj = coll.get(i);
                Long entryId = obj.getLong("entryid");
                if (!entryIdSet.add(entryId)) {
                    coll.remove(i);
                }
            }

            // 合并分录行
            if (totalDisplay) {
                // Walking backwards, the first row met for a bill absorbs the amounts of the
                // earlier adjacent rows of the same id, which are removed; for example two rows of
                // bill 7 with unsettleamt 30 and 20 become one row with 50.
                DynamicObject tempObj = null;
                for (int i = coll.size() - 1; i >= 0; i--) {
                    DynamicObject obj = coll.get(i);
                    if (tempObj != null && tempObj.getLong("id") == obj.getLong("id")) {
                        // pricetaxtotal is summed only for these four entities; for the others the
                        // kept row keeps its own value.
                        if ("cas_paybill".equals(entityNumber)
                                || "cas_recbill".equals(entityNumber)
                                || "ap_paidbill".equals(entityNumber)
                                || "ar_receivedbill".equals(entityNumber)) {
                            tempObj.set("pricetaxtotal", tempObj.getBigDecimal("pricetaxtotal")
                                    .add(obj.getBigDecimal("pricetaxtotal")));
                        }

                        tempObj.set("unsettleamt", tempObj.getBigDecimal("unsettleamt")
                                .add(obj.getBigDecimal("unsettleamt")));

                        tempObj.set("enableamt", tempObj.getBigDecimal("enableamt")
                                .add(obj.getBigDecimal("enableamt")));

                        tempObj.set("cursettleamt", tempObj.getBigDecimal("cursettleamt")
                                .add(obj.getBigDecimal("cursettleamt")));

                        coll.remove(i);

                    } else {
                        tempObj = obj;
                    }
                }
            }
        }
        if (coll.size() > 0) {
            //付款单收款单查询辅助核算名称
            Map<Long, String> asstMap = null;
            // asstact names are looked up only for these four entities; for the others asstMap
            // stays null and asstactname is left as queried.
            if ("cas_paybill".equals(entityNumber)
                    || "cas_recbill".equals(entityNumber)
                    || "ap_paidbill".equals(entityNumber)
                    || "ar_receivedbill".equals(entityNumber)) {
                asstMap = getAsstMap(coll);
            }
            // 增加辅助核算名称，这里只加一个前端动态对象中的字段，没有存库
            for (DynamicObject obj : coll) {
                // The bookdate property is added to the row's type only when absent, so that
                // property exists for any later code that reads or sets it.
                if (!isExistProperty(obj, "bookdate")) {
                    DynamicProperty property = new DynamicProperty();
                    property.setName("bookdate");
                    DynamicObjectType dynamicObjectType = obj.getDynamicObjectType();
                    dynamicObjectType.addProperty(property);
                }

                if (asstMap != null) {
                    // The lookup key is the row's asstact value; when no name is found the queried
                    // asstactname is kept.
                    String asstActName = asstMap.get(obj.get("asstact"));
                    if (EmptyUtils.isNotEmpty(asstActName)) {
                        obj.set("asstactname", asstActName);
                    }
                }

                BigDecimal enableamt = obj.getBigDecimal("enableamt");
                BigDecimal cursettleamt = obj.getBigDecimal("cursettleamt");

                // Rows whose enableamt or cursettleamt is zero get no local amount and never reach
                // dataRows.
                if (enableamt.compareTo(BigDecimal.ZERO) != 0 && cursettleamt.compareTo(BigDecimal.ZERO) != 0) {
                    BigDecimal exchangeRate = obj.getBigDecimal("exchangerate");
                    int baseAmtPrecision = obj.getInt("basecurrency.amtprecision");
                    String quotation = obj.getString("quotation");
                    // The local amount is derived from the settle amount, the quotation mode and
                    // the exchange rate, at the base currency's amount precision.
                    BigDecimal cursettlelocamt = CommonSettleServiceHelper.getLocamtByQuotation(quotation, cursettleamt,
                            exchangeRate, baseAmtPrecision);
                    obj.set("cursettlelocamt", cursettlelocamt);

                    // isMain true gives ext_field keys, which match the selector aliases whatever
                    // side this provider serves; the map is rebuilt for each row.
                    Map<String, SettleExtDataListKeyVO> extColumnkeyMap = getExtListInfo(totalDisplay, true);
                    List<Object> rowObj = this.buildOneRow(obj, extColumnkeyMap);
                    // An empty row, as when fields is empty, is not added.
                    if (!ObjectUtils.isEmpty(rowObj)) {
                        dataRows.add(rowObj.toArray());
                    }
                }
            }
        }
        return dataRows;
    }

    protected Map<Long, String> getAsstMap(DynamicObjectCollection coll) {
        // Groups the asstact values by asstacttype, using only rows that pass filter, so names are
        // fetched just for rows that will be shown.
        Map<String, Set<Object>> asstMap = coll.stream().filter(this::filter)
                .collect(Collectors.groupingBy(obj -> obj.getString("asstacttype"),
                Collectors.mapping(obj -> obj.get("asstact"), Collectors.toSet())));
        return AsstactHelper.getAsstactNames(asstMap);
    }

    /**
     * Repeats the zero check of getBillDataRows and also requires a non-empty asstacttype and
     * asstact.
     */
    protected boolean filter(DynamicObject obj) {
        BigDecimal enableamt = obj.getBigDecimal("enableamt");
        BigDecimal cursettleamt = obj.getBigDecimal("cursettleamt");
        return enableamt.compareTo(BigDecimal.ZERO) != 0 && cursettleamt.compareTo(BigDecimal.ZERO) != 0
                && EmptyUtils.isNotEmpty(obj.getString("asstacttype")) && EmptyUtils.isNotEmpty(obj.get("asstact"));
    }

    /**
     * Builds one cell per entry of fields, in the same order: null when the row lacks the
     * property, the raw value when the field has no extension info, otherwise a value formatted by
     * the bill property's type.
     */
    protected List<Object> buildOneRow(DynamicObject obj, Map<String, SettleExtDataListKeyVO> map) {
        List<Object> rowObj = new ArrayList<>();
        if (!ObjectUtils.isEmpty(fields)) {
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(this.getEntityNumber());
            for (String field : fields) {
                if (isExistProperty(obj, field)) {
                    SettleExtDataListKeyVO extInfo = map.get(field);
                    if (extInfo != null) {
                        // Walks the dotted key and stops at the first segment that resolves to a
                        // property other than an entry; for example "entry.amount" skips the entry
                        // property and stops on amount.
                        String[] extKeys = extInfo.getBillKey().split("\\.");
                        IDataEntityProperty property = null;
                        for (String s : extKeys) {
                            property = dataEntityType.findProperty(s);
                            if (!(property instanceof EntryProp) && property != null) {
                                break;
                            }
                        }

                        // A combo value shows the name of the matching item; with no match the
                        // cell is "", and if several items match the last one wins.
                        if (property instanceof ComboProp) {
                            String displayValue = "";
                            ComboProp prop = (ComboProp) property;
                            List<ValueMapItem> mapItems = prop.getComboItems();
                            for (ValueMapItem mapItem : mapItems) {
                                if (mapItem.getValue().equals(obj.get(field))) {
                                    displayValue = mapItem.getName().getLocaleValue();
                                }
                            }
                            rowObj.add(displayValue);
                        } else if (property instanceof AmountProp) {
                            if (obj.getBigDecimal(field).compareTo(BigDecimal.ZERO) != 0) {
                                AmountProp prop = (AmountProp) property;
                                String currencyName = prop.getControlPropName();
                                int presicion = obj.getInt(currencyName + ".amtprecision");
                                String sign = obj.getString(currencyName + ".sign");
                                String result = sign + this.formatAmount(obj.getBigDecimal(field), presicion);
                                rowObj.add(result);
                            } else {
                                rowObj.add("");
                            }
                        } else if (property instanceof DateProp) {
                            DateProp prop = (DateProp) property;
                            if (obj.get(field) != null) {
                                String formatValue = prop.getDateFormat().format(obj.get(field));
                                rowObj.add(formatValue);
                            } else {
                                rowObj.add(null);
                            }
                        } else if (property instanceof DateTimeProp) {
                            DateTimeProp prop = (DateTimeProp) property;
                            if (obj.get(field) != null) {
                                String formatValue = prop.getDateFormat().format(obj.get(field));
                                rowObj.add(formatValue);
                            } else {
                                rowObj.add(null);
                            }
                        } else {
                            rowObj.add(obj.get(field));
                        }
                    } else {
                        rowObj.add(obj.get(field));
                    }
                } else {
                    rowObj.add(null);
                }
            }
        }
        return rowObj;
    }

    @Override
    public Map<String, SettleExtDataListKeyVO> getExtListInfo(boolean totalDisplay, boolean isMain) {
        // The prefix picks the key family: the main side gets ext_field keys, the other side
        // asst_ext_field keys.
        String prefix = isMain ? "ext_field" : "asst_ext_field";
        Map<String, SettleExtDataListKeyVO> map = new HashMap<>(5);
        // 扩展字段加入到map中
        List<SettleExtDataListKeyVO> listKeys = getSettleExtDataListKeys();
        // The key index is the position in the loaded list, so skipped entries leave gaps; with
        // entries head, planentry, head in total mode the keys are ext_field0 and ext_field2.
        for (int i = 0; i < listKeys.size(); i++) {
            SettleExtDataListKeyVO vo = listKeys.get(i);
            String billKeyPlace = vo.getBillKeyPlace();
            // Head-placed or unplaced fields are always included, while entry-placed fields are
            // included only in detail mode.
            if ("head".equals(billKeyPlace) || StringUtils.isEmpty(billKeyPlace)) {
                map.put(prefix + i, vo);
            } else {
                if (!totalDisplay) {
                    // At most one of these two conditions can hold, so a field is never put twice.
                    if (settleEntryParam == 1 && !"planentry".equals(billKeyPlace)) {
                        // 场景1下，明细列表不显示核销计划字段。
                        map.put(prefix + i, vo);
                    }

                    if (settleEntryParam == 2 && !"detailentry".equals(billKeyPlace)) {
                        // 场景2下，明细列表不显示结算明细字段。
                        map.put(prefix + i, vo);
                    }
                }
            }
        }
        return map;
    }

    /**
     * Applies the same selection rules as getExtListInfo, so every selected alias has a matching
     * map key for the main side.
     */
    private void addExtField(boolean totalDisplay, List<String> selector) {
        List<SettleExtDataListKeyVO> listKeys = SettleExtDataLoader.loadManualSettleListKeys(this.getEntityNumber());
        for (int i = 0; i < listKeys.size(); i++) {
            String billKey = listKeys.get(i).getBillKey();

            String billKeyPlace = listKeys.get(i).getBillKeyPlace();
            if ("head".equals(billKeyPlace) || StringUtils.isEmpty(billKeyPlace)) {
                selector.add(billKey + " as ext_field" + i);
            } else {
                if (!totalDisplay) {
                    if (settleEntryParam == 1 && !"planentry".equals(billKeyPlace)) {
                        // 场景1下，明细列表不显示核销计划字段。
                        selector.add(billKey + " as ext_field" + i);
                    }

                    if (settleEntryParam == 2 && !"detailentry".equals(billKeyPlace)) {
                        // 场景2下，明细列表不显示结算明细字段。
                        selector.add(listKeys.get(i).getBillKey() + " as ext_field" + i);
                    }
                }

            }
        }
    }

    private List<SettleExtDataListKeyVO> getSettleExtDataListKeys() {
        return SettleExtDataLoader.loadManualSettleListKeys(this.getEntityNumber());
    }

    /**
     * Returns true only when the row's type declares the property; a row with no type gives false.
     */
    public boolean isExistProperty(DynamicObject bill, String propertyName) {
        boolean isExistProperty = false;
        DynamicObjectType dynamicObjectType = bill.getDynamicObjectType();
        if (dynamicObjectType != null) {
            DynamicProperty property = dynamicObjectType.getProperty(propertyName);
            if (property != null) {
                isExistProperty = true;
            }
        }
        return isExistProperty;
    }

    /**
     * Reads the cached record of the given entity for this org and returns its standardcurrency,
     * or null when there is no record or the field is empty.
     */
    protected DynamicObject getStandardCurrency(String initEntity) {
        DynamicObject init = BusinessDataServiceHelper.loadSingleFromCache(initEntity,
                new QFilter[]{new QFilter("org", "=", this.orgPk)});
        if (init != null && init.get("standardcurrency") != null) {
            return init.getDynamicObject("standardcurrency");
        }
        return null;
    }

    /**
     * A top-level match renames only the filter itself; otherwise every nested filter on oldName
     * is renamed, and a nested value equal to oldName is renamed too.
     */
    protected void replaceFilterProp(String oldName, String newName, QFilter filter) {
        String property = filter.getProperty();
        if (oldName.equals(property)) {
            filter.__setProperty(newName);
        } else {
            List<QFilter.QFilterNest> filterNest = filter.getNests(true);
            Iterator<QFilter.QFilterNest> iter = filterNest.iterator();

            while (iter.hasNext()) {
                QFilter.QFilterNest nest = iter.next();
                QFilter filterInner = nest.getFilter();
                String innerProperty = filterInner.getProperty();
                if (oldName.equals(innerProperty)) {
                    filterInner.__setProperty(newName);
                    if (oldName.equals(filterInner.getValue())) {
                        filterInner.__setValue(newName);
                    }
                }
            }
        }
    }

    /**
     * Handles base-data name filters: "old.name" becomes "new.name" and multi base-data values get
     * newName as join property; in the nested case it stops after the first match.
     */
    protected void replaceFilterPropForMulti(String oldName, String newName, QFilter filter) {
        String oldFilterName = oldName + ".name";

        String property = filter.getProperty();
        if (oldFilterName.equals(property)) {
            filter.__setProperty(newName + ".name");
            Object value = filter.getValue();
            if (value instanceof MultiBaseDataFilterValue) {
                MultiBaseDataFilterValue multiValue = (MultiBaseDataFilterValue) value;
                multiValue.setJoinProperty(newName);
            } else if (value instanceof MultiBaseDataFilterValue[]) {
                MultiBaseDataFilterValue[] multiValueArray = (MultiBaseDataFilterValue[]) value;
                for (MultiBaseDataFilterValue multiValue : multiValueArray) {
                    multiValue.setJoinProperty(newName);
                }
            }

        } else {
            List<QFilter.QFilterNest> filterNest = filter.getNests(true);
            for (QFilter.QFilterNest nest : filterNest) {
                QFilter filterInner = nest.getFilter();
                String innerProperty = filterInner.getProperty();
                if (oldFilterName.equals(innerProperty)) {
                    filterInner.__setProperty(newName + ".name");
                    Object value = filterInner.getValue();
                    if (value instanceof MultiBaseDataFilterValue) {
                        MultiBaseDataFilterValue multiValue = (MultiBaseDataFilterValue) value;
                        multiValue.setJoinProperty(newName);
                    } else if (value instanceof MultiBaseDataFilterValue[]) {
                        MultiBaseDataFilterValue[] multiValueArray = (MultiBaseDataFilterValue[]) value;
                        for (MultiBaseDataFilterValue multiValue : multiValueArray) {
                            multiValue.setJoinProperty(newName);
                        }
                    }

                    return;
                }
            }
        }
    }

    @Override
    public ManualProviderParam getManualParam() {
        return this.param;
    }

    private int getQueryEntryCount() {
        // Defaults to 50000 unless StdConfig holds queryEntryCount; a non-numeric value makes
        // Integer.parseInt throw NumberFormatException.
        int queryEntryCount = 50000;
        String queryEntryCountConfig = StdConfig.get("queryEntryCount");
        if (!ObjectUtils.isEmpty(queryEntryCountConfig)) {
            queryEntryCount = Integer.parseInt(queryEntryCountConfig);
        }
        return queryEntryCount;
    }

    /**
     * Builds a pattern with thousands grouping and exactly presicion decimal places; DecimalFormat
     * rounds half-even by default, so 2.345 at precision 2 gives "2.34".
     */
    private String formatAmount(BigDecimal amount, int presicion) {
        StringBuilder formatSB = new StringBuilder();
        formatSB.append("###,###,###,###.");
        for (int i = 0; i < presicion; i++) {
            formatSB.append('0');
        }
        DecimalFormat format = new DecimalFormat(formatSB.toString());

        return format.format(amount);
    }
}
