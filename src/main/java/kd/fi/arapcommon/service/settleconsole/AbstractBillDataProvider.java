/*
 * Builds the rows of a manual settlement query console for one bill entity, and the counterparty
 * names and counts for its tree. getBillDataRows runs two queries. The first reads only ids so it
 * can enforce an entry cap. The second reads the columns from getSelector, may merge the rows of
 * each bill when param.isTotalDisplay() is set, computes a local-currency settle amount and turns
 * each row into display values through buildOneRow. getSelector, addExtField and getExtListInfo
 * share one scheme: the i-th loaded extension key becomes the ext_field<i> column. getAsstactName
 * and getAsstactCount group counterparty ids by masterid. The remaining protected helpers rename
 * properties inside filters and resolve masterid records for subclasses.
 */
package kd.fi.arapcommon.service.settleconsole;

import java.math.BigDecimal;
import java.math.RoundingMode;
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
import kd.bos.dataentity.entity.LocaleString;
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
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.exception.ManaulSettleQueryException;
import kd.fi.arapcommon.helper.AsstactHelper;
import kd.fi.arapcommon.helper.BaseDataHelper;
import kd.fi.arapcommon.service.ext.SettleExtDataListKeyVO;
import kd.fi.arapcommon.service.ext.SettleExtDataLoader;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.StdConfig;

public abstract class AbstractBillDataProvider implements IBillDataProvider {

    protected static final Log logger = LogFactory.getLog(AbstractBillDataProvider.class);
    /**
     * Query options shared by every method here; the constructor may overwrite its settle entry,
     * and addExtField and getExtListInfo read that value later.
     */
    protected BillDataProviderParam param;

    public AbstractBillDataProvider(BillDataProviderParam param) {
        this.param = param;
        // Only the non-main side changes, and only when an auxiliary settle entry is set
        // (non-zero) and the relation is one of the two AR/AP cross settlements. Because this runs
        // in the constructor, every later column and field-mapping choice already sees the
        // replaced entry.
        if (!param.isMain() && 0 != param.getAsstSettleEntryParam()
                && (SettleRelationEnum.ARAPSETTLE.getValue().equals(param.getSettleRelation())
                || SettleRelationEnum.APARSETTLE.getValue().equals(param.getSettleRelation()))) {
            // 应收应付核销的纯对账单据时，使用辅助核销信息里的结算分录
            param.setSettleEntry(param.getAsstSettleEntryParam());
        }
    }

    /**
     * 获取过滤扩展字段
     *
     * @return
     */
    @Override
    public List<String> getFilterFieldKeys() {
        // The keys come from the extension loader for this provider's entity number, so the filter
        // fields change per entity.
        return SettleExtDataLoader.loadManualSettleFilterKeys(this.getEntityNumber());
    }

    /**
     * 获取selector，包含扩展字段key
     *
     * @return
     */
    @Override
    public List<String> getSelector() {
        // These base columns feed the later row building: basecurrency.amtprecision sets the
        // rounding scale of the local amount, and the sign and precision of currency or
        // basecurrency are what the AmountProp branch reads through the control property name.
        List<String> selector = new ArrayList<>(64);
        //核销本位币
        selector.add("basecurrency");
        //核销本位币符号
        selector.add("basecurrency.sign");
        //核销本位币精度
        selector.add("basecurrency.amtprecision");
        selector.add("currency.sign");
        selector.add("currency.amtprecision");
        // A constant column aliased cursettlelocamt gives each row a field with that name, which
        // getBillDataRows overwrites for each kept row.
        selector.add("'0.00000000' cursettlelocamt");
        addExtField(selector);
        return selector;
    }

    /**
     * 基础服务类实现查询分录、单据头的方法，在此封装查询逻辑
     * 
     * @return
     */
    @Override
    public List<Object[]> getBillDataRows() {
        // Returns an empty list when nothing matches, and throws ManaulSettleQueryException when
        // the first query returns more rows than the configured cap.
        List<Object[]> dataRows = new ArrayList<>(64);
        List<String> selector = getSelector();
        QFilter queryFilter = getQueryFilter();
        String entityNumber = getEntityNumber();
        {
            // 先按单据分录主键去重
            Set<Long> billIdSet = new HashSet<>(16);
            // The first pass reads only the id column, ordered by id, so the cap check stays
            // cheap. The DataSet is closed on both the empty path and the normal path.
            DataSet totalDataSet = QueryServiceHelper.queryDataSet(
                "manualsettlequery-id", entityNumber, "id", queryFilter.toArray(),
                "id");
            if (totalDataSet.isEmpty()) {
                totalDataSet.close();
                return dataRows;
            }
            // count counts every returned row, not each distinct id, so a bill with several
            // entries counts several times. With the default cap of 50000, a result of 50001 rows
            // throws even if billIdSet is smaller.
            int count = 0;
            for (Row row : totalDataSet) {
                Long id = row.getLong("id");
                billIdSet.add(id);
                count++;
            }
            totalDataSet.close();
            int queryEntryCount = getQueryEntryCount();
            if (count > queryEntryCount) {
                MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
                ErrorCode ec = new ErrorCode("MANUALSETTLE_QUERY",
                        String.format(
                                ResManager.loadKDString("[%1$s]查询的单据分录数量超过了最大值%2$s，请在高级查询中设置过滤条件后再进行查询。", "AbstractBillDataProvider_0", "fi-arapcommon", new Object[0]),
                                dataEntityType.getDisplayName(), queryEntryCount));
                throw new ManaulSettleQueryException(ec);
            }
            // 再根据去重后的单据分录主键查询单据头分录选字段
            queryFilter = queryFilter.and(new QFilter("id", "in", billIdSet));
            DynamicObjectCollection coll = QueryServiceHelper.query(
                "manualsettlequery", entityNumber, String.join(",", selector),
                queryFilter.toArray(), "id", queryEntryCount);
            // In total display, the first backward pass drops repeated entryid rows, keeping the
            // one with the highest index. Walking backwards keeps the remaining indices valid
            // after each remove.
            if (!ObjectUtils.isEmpty(coll) && param.isTotalDisplay()) {
                Set<Long> entryIdSet = new HashSet<>(10);
                for (int i = coll.size() - 1; i >= 0; i--) {
                    DynamicObject obj = coll.get(i);
                    Long entryId = obj.getLong("entryid");
                    if (!entryIdSet.add(entryId)) {
                        coll.remove(i);
                    }
                }
                DynamicObject tempObj = null;
                // The second backward pass folds each run of rows with the same id into the row
                // that ends the run. For example, two rows of bill 7 with unsettleamt 100 and 50
                // leave one row with 150. pricetaxtotal is added up only for the four cash and
                // receipt/payment entities.
                for (int i = coll.size() - 1; i >= 0; i--) {
                    DynamicObject obj = coll.get(i);
                    if (tempObj != null && tempObj.getLong("id") == obj.getLong("id")) {
                        if ("cas_paybill".equals(entityNumber) || "cas_recbill".equals(entityNumber) || "ap_paidbill".equals(entityNumber)
                                || "ar_receivedbill".equals(entityNumber)) {
                            tempObj.set("pricetaxtotal", tempObj.getBigDecimal("pricetaxtotal").add(obj.getBigDecimal("pricetaxtotal")));
                        }
                        tempObj.set("unsettleamt", tempObj.getBigDecimal("unsettleamt").add(obj.getBigDecimal("unsettleamt")));
                        tempObj.set("enableamt", tempObj.getBigDecimal("enableamt").add(obj.getBigDecimal("enableamt")));
                        tempObj.set("cursettleamt", tempObj.getBigDecimal("cursettleamt").add(obj.getBigDecimal("cursettleamt")));
                        coll.remove(i);
                    } else {
                        tempObj = obj;
                    }
                }
            }
            // 纯对账，需要取客户，供应商的名称
            if (coll.size() > 0) {
                // 获取查询单据中符合条件的列表中客户，供应商的名称
                Map<Long, String> asstMap = null;
                // Counterparty names are looked up only for these four entities; for the rest,
                // asstactname keeps its queried value.
                if ("cas_paybill".equals(entityNumber) || "cas_recbill".equals(entityNumber) || "ap_paidbill".equals(entityNumber)
                        || "ar_receivedbill".equals(entityNumber)) {
                    asstMap = getAsstMap(coll);
                }
                for (DynamicObject obj : coll) {
                    if (asstMap != null) {
                        String asstActName = asstMap.get(obj.get("asstact"));
                        if (EmptyUtils.isNotEmpty(asstActName)) {
                            obj.set("asstactname", asstActName);
                        }
                    }
                    BigDecimal enableamt = obj.getBigDecimal("enableamt");
                    BigDecimal cursettleamt = obj.getBigDecimal("cursettleamt");
                    // A row with a zero available amount or a zero settle amount is dropped from
                    // the result entirely, not just left unconverted.
                    if (enableamt.compareTo(BigDecimal.ZERO) != 0 && cursettleamt.compareTo(BigDecimal.ZERO) != 0) {
                        // 计算本次核销本位币
                        BigDecimal exchangeRate = obj.getBigDecimal("exchangerate");
                        int baseAmtPrecision = obj.getInt("basecurrency.amtprecision");
                        // 报价方式 0直接：外币*汇率 1间接外币/汇率
                        String quotation = obj.getString("quotation");
                        BigDecimal locamt;
                        // For example, a settle amount of 100 at rate 6.5 with base precision 2
                        // gives 650.00 when quoted directly ("0"). Any other quotation divides
                        // instead, giving 15.38 with HALF_UP rounding.
                        if ("0".equals(quotation)) {
                            locamt = cursettleamt.multiply(exchangeRate).setScale(baseAmtPrecision, RoundingMode.HALF_UP);
                        } else {
                            locamt = cursettleamt.divide(exchangeRate, baseAmtPrecision, RoundingMode.HALF_UP);
                        }
                        obj.set("cursettlelocamt", locamt);
                        // The extension map is rebuilt for every kept row. Its keys ext_field<i>
                        // match the aliases that addExtField put into the selector.
                        Map<String, SettleExtDataListKeyVO> extColumnkeyMap = getExtListInfo(true);
                        List<Object> rowObj = buildOneRow(obj, extColumnkeyMap);
                        // buildOneRow returns an empty list when param has no fields, and such
                        // rows are not added.
                        if (!ObjectUtils.isEmpty(rowObj)) {
                            dataRows.add(rowObj.toArray());
                        }
                    }
                }
            }
        }

        // 如果是集中核销，且合并客户/供应商/个人后，还是没有找到客户类型则不显示。
        if (param.getAsstactIdSetZero() && param.isMain()) {
            dataRows.clear();
        }
        return dataRows;
    }

    /**
     * 从列表中获取往来户的名称
     *
     * @param coll 表格集合
     * @return map asstActMap
     */
    protected Map<Long, String> getAsstMap(DynamicObjectCollection coll) {
        // Only rows that pass filter are grouped, by counterparty type, into sets of counterparty
        // values. AsstactHelper then turns each group into id-to-name entries.
        Map<String, Set<Object>> asstMap = coll.stream()
                .filter(this::filter)
                .collect(Collectors.groupingBy(obj -> obj.getString("asstacttype"),
                        Collectors.mapping(obj -> obj.get("asstact"), Collectors.toSet())));
        return AsstactHelper.getAsstactNames(asstMap);
    }

    /**
     * Uses the same non-zero amount test as the row loop, so names are only resolved for rows that
     * will be shown. It also requires both a counterparty type and a value.
     */
    protected boolean filter(DynamicObject obj) {
        BigDecimal enableamt = obj.getBigDecimal("enableamt");
        BigDecimal cursettleamt = obj.getBigDecimal("cursettleamt");
        return enableamt.compareTo(BigDecimal.ZERO) != 0
                && cursettleamt.compareTo(BigDecimal.ZERO) != 0
                && EmptyUtils.isNotEmpty(obj.getString("asstacttype"))
                && EmptyUtils.isNotEmpty(obj.get("asstact"));
    }

    @Override
    public Set<String> getAsstactName() {
        // This method and getAsstactCount call getTreeSelector, which returns null here, so they
        // need a subclass that returns a real column list. The query reads all matching rows with
        // no limit (-1).
        List<String> selector = getTreeSelector();
        QFilter queryFilter = getQueryFilter();
        DynamicObjectCollection coll = QueryServiceHelper.query(this.getClass().getName(), this.getEntityNumber(), String.join(",", selector),
                queryFilter.toArray(), "bizdate,billno", -1);
        List<Long> asstactIds = new ArrayList<>(100);
        for (DynamicObject obj : coll) {
            Long asstactId = obj.getLong(getAsstactKey()); // 客户/供应商/个人/内部公司id
            asstactIds.add(asstactId);
        }
        // Maps each counterparty id to its masterid first, then loads every record that shares
        // those masterids. This lets one counterparty shared across organizations collect all of
        // its names.
        Map<Object, DynamicObject> masterIdDOMap = BusinessDataServiceHelper.loadFromCache(this.param.getAsstactype(), "id,masterid",
                new QFilter[]{new QFilter("id", "in", asstactIds)});
        Map<Long, Long> idMasterIdMap = new HashMap<>(32);//停用可能导致ids和masterIds不一致,用id为键收集
        for (DynamicObject obj : masterIdDOMap.values()) {
            Long id = obj.getLong("id");
            idMasterIdMap.put(id, obj.getLong("masterid"));
        }
        Set<Long> masterIds = new HashSet<>(32);
        for (DynamicObject masterIdDO : masterIdDOMap.values()) {
            masterIds.add(masterIdDO.getLong("masterid"));
        }
        Map<Object, DynamicObject> tempAsstactMap = BusinessDataServiceHelper.loadFromCache(this.param.getAsstactype(), "id,name,masterid",
                new QFilter[]{new QFilter("masterid", "in", masterIds)});
        Set<String> asstactNameSet = new HashSet<>(8);
        Map<Long, List<String>> asstactMap = new HashMap<>(32);
        for (DynamicObject obj : tempAsstactMap.values()) {
            Long masterid = obj.getLong("masterid");
            // 收集多组织共享id为键的名称
            if (ObjectUtils.isEmpty(asstactMap.get(masterid))) {
                List<String> list = new ArrayList<>();
                list.add(obj.getLocaleString("name").toString());
                asstactMap.put(masterid, list);
            } else {
                asstactMap.get(masterid).add(obj.getLocaleString("name").toString());
            }
        }
        //合并单据分录
        if (!ObjectUtils.isEmpty(coll) && this.param.isTotalDisplay()) {
            DynamicObject tempObj = null;
            for (int i = coll.size() - 1; i >= 0; i--) {
                DynamicObject obj = coll.get(i);
                if (tempObj != null && tempObj.getLong("id") == obj.getLong("id")) {
                    coll.remove(i);
                } else {
                    tempObj = obj;
                }
            }
        }
        //获取对方名称
        if (coll.size() > 0) {
            for (DynamicObject obj : coll) {
                Long id = obj.getLong(getAsstactKey()); // 客户/供应商/个人/内部公司id
                // An id missing from idMasterIdMap gives a null masterid, finds no names and adds
                // nothing.
                Long asstactMasterId = idMasterIdMap.get(id);
                List<String> asstactName = asstactMap.get(asstactMasterId);
                if (!ObjectUtils.isEmpty(asstactName)) {
                    asstactNameSet.addAll(asstactName);
                }
            }
        }
        return asstactNameSet;
    }

    @Override
    public Map<Long, AsstactCount> getAsstactCount() {
        // Uses the same id-to-masterid resolution as getAsstactName, but counts rows per masterid
        // instead of collecting names.
        List<String> selector = getTreeSelector();
        QFilter queryFilter = getQueryFilter();
        DynamicObjectCollection coll = QueryServiceHelper.query(this.getClass().getName(), this.getEntityNumber(), String.join(",", selector),
                queryFilter.toArray(), "bizdate,billno", -1);

        //总的对方id列表
        List<Long> asstactIds = new ArrayList<>(100);
        for (DynamicObject obj : coll) {
            Long asstactId = obj.getLong(getAsstactKey()); // 客户/供应商/个人/内部公司id
            asstactIds.add(asstactId);
        }
        Map<Object, DynamicObject> masterIdDOMap = BusinessDataServiceHelper.loadFromCache(this.param.getAsstactype(), "id,masterid",
                new QFilter[]{new QFilter("id", "in", asstactIds)});
        //收集对方id和masterid的映射关系
        Map<Long, Long> idMasterIdMap = new HashMap<>(32);//停用可能导致ids和masterIds不一致,用id为键收集
        for (DynamicObject obj : masterIdDOMap.values()) {
            Long id = obj.getLong("id");
            idMasterIdMap.put(id, obj.getLong("masterid"));
        }
        //获取资料对象列表包括停用的
        Set<Long> masterIds = new HashSet<>(32);
        for (DynamicObject masterIdDO : masterIdDOMap.values()) {
            masterIds.add(masterIdDO.getLong("masterid"));
        }
        //包括停用的资料名称
        Map<Object, DynamicObject> tempAsstactMap = BusinessDataServiceHelper.loadFromCache(this.param.getAsstactype(), "id,name,masterid",
                new QFilter[]{new QFilter("masterid", "in", masterIds)});
        // Only one name is kept per masterid; when several organizations share a masterid, the
        // record read last decides the name.
        Map<Long, String> asstactMap = new HashMap<>(32);
        for (DynamicObject obj : tempAsstactMap.values()) {
            Long masterid = obj.getLong("masterid");
            // 收集多组织共享id为键的名称
            asstactMap.put(masterid, obj.getLocaleString("name").toString());
        }
        Map<Long, AsstactCount> map = new HashMap<>(32);

        //合并单据分录
        if (!ObjectUtils.isEmpty(coll) && this.param.isTotalDisplay()) {
            DynamicObject tempObj = null;
            for (int i = coll.size() - 1; i >= 0; i--) {
                DynamicObject obj = coll.get(i);
                if (tempObj != null && tempObj.getLong("id") == obj.getLong("id")) {
                    coll.remove(i);
                } else {
                    tempObj = obj;
                }
            }
        }

        //根据id填入map
        if (coll.size() > 0) {
            for (DynamicObject obj : coll) {
                Long id = obj.getLong(getAsstactKey()); // 客户/供应商/个人/内部公司id
                Long asstactMasterId = idMasterIdMap.get(id);
                // The first row of a masterid creates its entry with count 0 and the name found
                // for it. An id with no masterid is grouped under a null key with a null name.
                if (map.get(asstactMasterId) == null) {
                    map.put(asstactMasterId, new AsstactCount(asstactMap.get(asstactMasterId), 0));
                }
                AsstactCount asstactCount = map.get(asstactMasterId);
                asstactCount.setCount(asstactCount.getCount() + 1);
            }
        }
        return map;
    }

    /**
     * 获取表格中对方资料key
     *
     * @return
     */
    protected abstract String getAsstactKey();

    /**
     * 生成单据单行数据
     *
     * @param obj 单据实体对象
     * @param map 自定义匹配关系
     * @return 单据单行
     */
    private List<Object> buildOneRow(DynamicObject obj, Map<String, SettleExtDataListKeyVO> map) {
        // Emits exactly one value per configured field, in order. A field the row object lacks
        // becomes null, so the columns stay aligned.
        List<Object> rowObj = new ArrayList<>();
        List<String> fields = this.param.getFields();
        if (!ObjectUtils.isEmpty(fields)) {
            // 根据自定义字段添加
            String field;
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(this.getEntityNumber());
            for (String fieldName : fields) {
                field = fieldName;
                if (isExistProperty(obj, field)) {
                    // 先根据扩展key查找到扩展字段,再实现转换
                    SettleExtDataListKeyVO extInfo = map.get(field);
                    if (extInfo != null) {// 属于平台字段
                        // Each dot-separated segment of the bill key is tried in turn, and the
                        // first one that resolves to a property other than an entry property stops
                        // the loop. For a key made only of entry segments, property is whatever
                        // the last segment resolved to.
                        String[] extKeys = extInfo.getBillKey().split("\\.");
                        IDataEntityProperty property = null;
                        for (String extKey : extKeys) {
                            property = dataEntityType.findProperty(extKey);
                            if (!(property instanceof EntryProp) && property != null) {
                                break;
                            }
                        }
                        if (property instanceof ComboProp) {
                            // 枚举类型转为字典
                            String displayValue = "";
                            ComboProp prop = (ComboProp) property;
                            List<ValueMapItem> mapItems = prop.getComboItems();
                            // Stores a matching item's display name for the stored value; when no
                            // item matches, the cell is an empty string.
                            for (ValueMapItem mapItem : mapItems) {
                                if (mapItem.getValue().equals(obj.get(field))) {
                                    displayValue = mapItem.getName().getLocaleValue();
                                }
                            }
                            rowObj.add(displayValue);
                        } else if (property instanceof AmountProp) {
                            // A zero amount shows as an empty string. Otherwise the sign of the
                            // property's control currency is prefixed, read through the sign and
                            // amtprecision columns that getSelector added. For example, sign "$"
                            // with precision 2 gives "$1,234,567.50".
                            if (obj.getBigDecimal(field).compareTo(BigDecimal.ZERO) != 0) {
                                // 格式化金额
                                AmountProp prop = (AmountProp) property;
                                String currencyName = prop.getControlPropName();
                                int presicion = obj.getInt(currencyName + ".amtprecision");
                                String sign = obj.getString(currencyName + ".sign");
                                String result = sign + formatAmount(obj.getBigDecimal(field), presicion);
                                rowObj.add(result);
                            } else {
                                rowObj.add("");
                            }

                        } else if (property instanceof DateProp) {
                            // 日期类型
                            DateProp prop = (DateProp) property;
                            // A null date stays null instead of being formatted, so the cell is
                            // empty rather than an error.
                            if (obj.get(field) != null) {
                                String formatValue = prop.getDateFormat().format(obj.get(field));
                                rowObj.add(formatValue);
                            } else {
                                rowObj.add(null);
                            }
                        } else if (property instanceof DateTimeProp) {
                            // 日期时间类型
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


    /**
     * 获取扩展字段和列表字段的对应关系
     *
     * @param isMainPreix true为结构中的属性key前缀使用ext_field,false为使用asst_ext_field，当ext_field或asst_ext_field后缀数字相同，视为列表字段对应关系
     * @return
     */
    @Override
    public Map<String, SettleExtDataListKeyVO> getExtListInfo(boolean isMainPreix) {
        // The map key uses the list index, so entries skipped by the rules below leave gaps, for
        // example ext_field0 and ext_field2 with no ext_field1.
        String prefix = isMainPreix ? "ext_field" : "asst_ext_field";
        Map<String, SettleExtDataListKeyVO> map = new HashMap<>(5);
        // 获取扩展字段
        List<SettleExtDataListKeyVO> listKeys = this.getSettleExtDataListKeys();
        for (int i = 0; i < listKeys.size(); i++) {
            SettleExtDataListKeyVO vo = listKeys.get(i);
            String billKeyPlace = vo.getBillKeyPlace();
            // Header fields and fields with no stated place are always mapped. Entry-level fields
            // are mapped only outside total display. With settle entry 1, everything but planentry
            // fields is mapped; with settle entry 2, everything but detailentry fields; with any
            // other value, no entry field is mapped.
            if ("head".equals(billKeyPlace) || StringUtils.isEmpty(billKeyPlace)) {
                map.put(prefix + i, vo);
            } else {
                if (!this.param.isTotalDisplay()) {
                    if (this.param.getSettleEntry() == 1 && !"planentry".equals(billKeyPlace)) {
                        map.put(prefix + i, vo);
                    }
                    if (this.param.getSettleEntry() == 2 && !"detailentry".equals(billKeyPlace)) {
                        map.put(prefix + i, vo);
                    }
                }
            }
        }
        return map;
    }

    /**
     * The default column name is null for providers that do not override it.
     */
    @Override
    public LocaleString getAmtColumnName() {
        return null;
    }

    @Override
    public List<String> getTreeSelector() {
        return null;
    }

    // 替换过滤条件及其嵌套条件中的属性名
    protected void replaceFilterProp(String oldName, String newName, QFilter filter) {
        // A match on the top-level property renames only that property, and nests are then not
        // visited. Otherwise every directly nested filter whose property matches is renamed,
        // together with a value equal to the old name.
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
                    // 如果值与名称一样改掉值
                    if (oldName.equals(filterInner.getValue())) {
                        filterInner.__setValue(newName);
                    }
                }
            }
        }
    }

    protected void replaceFilterPropForMulti(String oldName, String newName, QFilter filter) {
        // Matches on the "<oldName>.name" property. A match renames it to "<newName>.name" and
        // points the join property of the single or multiple base-data value at newName.
        String oldFilterName = oldName + ".name";
        String property = filter.getProperty();
        if (oldFilterName.equals(property)) {//一级查询
            filter.__setProperty(newName + ".name");
            Object value = filter.getValue(); //单选MultiBaseDataFilterValue,多选MultiBaseDataFilterValue[]
            if (value instanceof MultiBaseDataFilterValue) {
                MultiBaseDataFilterValue multiValue = (MultiBaseDataFilterValue) value;
                multiValue.setJoinProperty(newName);
            } else if (value instanceof MultiBaseDataFilterValue[]) {
                MultiBaseDataFilterValue[] multiValueArray = (MultiBaseDataFilterValue[]) value;
                for (MultiBaseDataFilterValue multiValue : multiValueArray) {
                    multiValue.setJoinProperty(newName);
                }
            }
            // A top-level match ends the method, so nested filters are left unchanged.
            return;
        }

        //高级查询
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
                // Only the first matching nested filter is rewritten.
                break;
            }
        }
    }

    /**
     * 根据基础资料id获取各个组织下的名称
     *
     * @return
     */
    protected List<String> getAsstact(String entityName, String masterid) {
        // Loads every record sharing the given masterid and returns their names. The masterid
        // string must parse as a long, otherwise Long.parseLong throws NumberFormatException. No
        // match gives an empty list.
        Map<Object, DynamicObject> asstactMap = BusinessDataServiceHelper.loadFromCache(entityName, "id,name,masterid",
                new QFilter[]{new QFilter("masterid", "=", Long.parseLong(masterid))});
        if (asstactMap == null || asstactMap.size() == 0) {
            return new ArrayList<>();
        }
        return asstactMap.values().stream().map(asstact -> asstact.getString("name")).collect(Collectors.toList());
    }

    protected List<Long> getAsstactIds(String entityName, String masterid) {
        // Collects the non-zero business partner ids of all records under the masterid, then adds
        // the ids of every supplier and customer linked to those partners. Last come the ids
        // BaseDataHelper returns for the counterparty in param. The result is a list, so the same
        // id may appear more than once.
        Map<Object, DynamicObject> asstactMap = BusinessDataServiceHelper.loadFromCache(entityName, "id,name,masterid,bizpartner",
                new QFilter[]{new QFilter("masterid", "=", Long.parseLong(masterid))});
        Set<Long> bizpartnerIdSet = new HashSet<>(8);
        List<Long> asstactIdList = new ArrayList<>(8);
        for (Map.Entry<Object, DynamicObject> entry : asstactMap.entrySet()) {
            long bizPartnerId = entry.getValue().getLong("bizpartner.id");
            if (bizPartnerId != 0) {
                bizpartnerIdSet.add(bizPartnerId);
            }
        }
        if (!ObjectUtils.isEmpty(bizpartnerIdSet)) {
            Map<Object, DynamicObject> supplierMap = BusinessDataServiceHelper.loadFromCache("bd_supplier", "id",
                    new QFilter[]{new QFilter("bizpartner.id", "in", bizpartnerIdSet)});
            Map<Object, DynamicObject> customerMap = BusinessDataServiceHelper.loadFromCache("bd_customer", "id",
                    new QFilter[]{new QFilter("bizpartner.id", "in", bizpartnerIdSet)});

            for (Map.Entry<Object, DynamicObject> entry : supplierMap.entrySet()) {
                asstactIdList.add(entry.getValue().getLong("id"));
            }
            for (Map.Entry<Object, DynamicObject> entry : customerMap.entrySet()) {
                asstactIdList.add(entry.getValue().getLong("id"));
            }
        }
        List<Long> asstactIds = BaseDataHelper.getBaseDataIds(this.param.getAsstactype(), Long.parseLong(this.param.getAsstactId()));
        asstactIdList.addAll(asstactIds);
        return asstactIdList;
    }

    /**
     * Follows the same inclusion rules and the same index-based alias as getExtListInfo. The two
     * must stay in step, or buildOneRow would look for an ext_field<i> column that was never
     * selected.
     */
    private void addExtField(List<String> selector) {
        String billKey;
        String billKeyPlace;
        List<SettleExtDataListKeyVO> listKeys = SettleExtDataLoader.loadManualSettleListKeys(this.getEntityNumber());
        for (int i = 0; i < listKeys.size(); i++) {
            billKey = listKeys.get(i).getBillKey();
            billKeyPlace = listKeys.get(i).getBillKeyPlace();
            if ("head".equals(billKeyPlace) || StringUtils.isEmpty(billKeyPlace)) {
                selector.add(billKey + " as ext_field" + i);
            } else {
                if (!this.param.isTotalDisplay()) {
                    if (this.param.getSettleEntry() == 1 && !"planentry".equals(billKeyPlace)) {
                        selector.add(billKey + " as ext_field" + i);
                    }
                    if (this.param.getSettleEntry() == 2 && !"detailentry".equals(billKeyPlace)) {
                        selector.add(listKeys.get(i).getBillKey() + " as ext_field" + i);
                    }
                }
            }
        }
    }

    /**
     * 获取扩展字段
     *
     * @return
     */
    private List<SettleExtDataListKeyVO> getSettleExtDataListKeys() {
        return SettleExtDataLoader.loadManualSettleListKeys(this.getEntityNumber());
    }

    /**
     * 判断是否存在该属性
     *
     * @param bill         实体
     * @param propertyName 属性名
     * @return
     */
    private boolean isExistProperty(DynamicObject bill, String propertyName) {
        // Returns false when the row has no type or no property with that name; buildOneRow then
        // writes null for the field.
        boolean isExistProperty = false;
        DynamicObjectType dynamicObjectType = bill.getDynamicObjectType();
        if (dynamicObjectType != null) {
            // 获取属性.没有这个属性返回null
            DynamicProperty property = dynamicObjectType.getProperty(propertyName);
            if (property != null) {
                isExistProperty = true;
            }
        }
        return isExistProperty;
    }

    // 查询分录数量上限，默认50000，可通过配置项queryEntryCount覆盖
    private int getQueryEntryCount() {
        // A configured value that is not an integer makes Integer.parseInt throw. The result is
        // used both as the cap and as the row limit of the second query.
        int queryEntryCount = 50000;
        String queryEntryCountConfig = StdConfig.get("queryEntryCount");
        if (!ObjectUtils.isEmpty(queryEntryCountConfig)) {
            queryEntryCount = Integer.parseInt(queryEntryCountConfig);
        }
        return queryEntryCount;
    }

    // 按精度格式化金额，带千分位
    private String formatAmount(BigDecimal amount, int presicion) {
        // For precision 2 the pattern is "###,###,###,###.00", so 1234567.5 becomes
        // "1,234,567.50". The integer part uses only '#', so an amount of 0.5 prints as ".50" with
        // no leading zero.
        StringBuilder formatSB = new StringBuilder();
        formatSB.append("###,###,###,###.");
        for (int i = 0; i < presicion; i++) {
            formatSB.append('0');
        }
        DecimalFormat format = new DecimalFormat(formatSB.toString());
        return format.format(amount);
    }
}
