/*
 * Checks and prepares imported bill rows before they are saved. initImportData stamps each source
 * row with an import origin and reads the isCanImport setting once; the other helpers depend on
 * that setting and on shared caches. checkF7 validates a reference field through checkExist.
 * checkExist looks in cachedF7 first, then builds a number-or-name filter with getQFilter and
 * loads one record through getDynamicObjectFromDb, and a hit is cached under the record's own
 * number. cachedF7 lives as long as the instance, so one lookup serves later rows too. Helpers for
 * required fields, field removal and amount parsing complete the set.
 */
package kd.fi.arapcommon.impt;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.enums.BillSrcTypeEnum;
import kd.fi.arapcommon.helper.InitHelper;
import kd.fi.arapcommon.model.BillModel;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.StdConfig;

public abstract class AbstractBillImport implements IBillImport {
    /** 视图页面对象 **/
    protected IFormView view;
    /** 当前数据模型 **/
    protected IDataModel model;
    /** 页面缓存 **/
    protected IPageCache pageCache;
    /** 单据模型 **/
    protected BillModel billModel;
    /** 是导入excel */
    protected boolean isExcel;
    /** bos初始化插件 */
    protected InitHelper init;
    /** 导入bos初始化插件缓存 */
    protected Map<Long, InitHelper> initMap = new HashMap<>(8);

    /**
     * Copy of the isCanImport setting, assigned in initImportData; until then it is false, so
     * removeNoAssignField still strips fields.
     */
    protected boolean isCanImport;

    protected Map<Long, Date> cacheDateMap = new HashMap<>(8);

    /** F7数据缓存 */
    protected Map<String, Map<String, DynamicObject>> cachedF7 = new HashMap<String, Map<String, DynamicObject>>();

    @Override
    public void initImportData(InitImportDataEventArgs e) {
        // pageCache must already be assigned before this is called, since it is written here
        // unconditionally.
        pageCache.put("isWebApi", "true");
        // The setting is read once per import, and both removeNoAssignField overloads use this
        // copy.
        isCanImport = isCanImport();
        List<Map<String, Object>> dataList = e.getSourceDataList();
        for (Map list : dataList) {
            // containsKey means a row that already carries billsrctype keeps it, even when its
            // value is null; only rows without the key get the IMPORT value.
            if (!list.containsKey("billsrctype")) {
                list.put("billsrctype", BillSrcTypeEnum.IMPORT.getValue());
            }
        }
    }

    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {

    }

    @Override
    public void afterImportData(ImportDataEventArgs e) {

    }

    /**
     * 检查数据空
     * 
     * @param key
     * @param title
     * @param data
     */
    protected void checkNull(String key, String title, Map data) {
        // Only null and the exact empty string fail; a blank "  " or a non-string value such as 0
        // passes.
        if (data.get(key) == null || "".equals(data.get(key))) {
            throw new KDBizException(String.format(ResManager.loadKDString("%s不能为空。", "AbstractBillImport_0",
                "fi-arapcommon", new Object[0]), title));
        }

    }

    /**
     * 删除某些字段
     * 
     * @param data
     * @param fields
     */
    protected void removeNoAssignField(Map data, String[] fields) {
        // When the setting is "true" the listed fields stay in the row as imported; otherwise they
        // are removed before the row is used.
        if (isCanImport) {
            return;
        }
        for (String field : fields) {
            data.remove(field);
        }
    }

    /**
     * 删除某些字段
     *
     * @param data
     * @param fields
     */
    protected void removeNoAssignField(Map data, List<String> fields) {
        if (isCanImport) {
            return;
        }
        for (int i = 0; i < fields.size(); i++) {
            if (data.containsKey(fields.get(i))) {
                data.remove(fields.get(i));
            }
        }
    }

    /**
     *
     * 根据名称和代码判断该数据是否存在
     *
     * @param entity 实体名称
     * @param itemValue 要检查的实体对象值
     * @param cacheKey 缓存的key
     * @return 存在返回true，不存在返回false
     */
    protected boolean checkExist(String entity, JSONObject itemValue, String cacheKey) {
        // bd_operator keeps its code and name under operatornumber/operatorname; every other
        // entity uses number/name.
        final String name = "bd_operator".equals(entity) ? itemValue.getString("operatorname")
            : itemValue.getString("name");
        final String number = "bd_operator".equals(entity) ? itemValue.getString("operatornumber")
            : itemValue.getString("number");

        // 名称代码都为空
        if (EmptyUtils.isEmpty(name) && EmptyUtils.isEmpty(number)) {
            // Nothing to look up, which checkF7 reports as not found.
            return false;
        }

        // 从缓存中查询
        Optional<DynamicObject> cacheResultOptional = this.getDynamicObjectFromCache(cacheKey, number);
        // 查到直接返回
        if (cacheResultOptional.isPresent()) {
            return true;
        }
        // The cache is keyed only by number, so a row that gives just a name never hits it and
        // always reaches the database.
        String properties = "bd_operator".equals(entity) ? "id,operatornumber,operatorname" : "id,number,name";

        // 从数据库查询
        QFilter[] filters = getQFilter(entity, name, number);
        Optional<DynamicObject> dbResultOptional = this.getDynamicObjectFromDb(entity, properties, filters);
        if (!dbResultOptional.isPresent()) {
            return false;
        }
        // 查到后添加至缓存
        String numberKey = "bd_operator".equals(entity) ? "operatornumber" : "number";
        // 根据数据库的真实数据回写
        itemValue.put("number", dbResultOptional.get().getString(numberKey));
        // The stored number is written under the key "number" for every entity, bd_operator
        // included. Example: a row with name "A" and no number matches a record numbered "001",
        // gets number "001" and is cached as "001", so a later row giving "001" is answered from
        // the cache.
        this.cacheObject(cacheKey, dbResultOptional.get().getString(numberKey), dbResultOptional.get());
        // 返回true
        return true;
    }

    /**
     * 检查F7是否存在
     *
     * @param entity
     * @param key
     * @param title
     * @param required
     * @param data
     */
    protected void checkF7(String entity, String key, String title, final boolean required, JSONObject data) {
        JSONObject value = null;
        // A value present under key must be a Map, or the cast throws ClassCastException.
        if (data.get(key) != null) {
            value = new JSONObject((Map) data.get(key));
        }
        // A required field with no value fails as empty before any lookup; an optional field with
        // no value is accepted without a lookup.
        if (required) {
            if (value == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("%s不能为空。", "AbstractBillImport_0",
                    "fi-arapcommon", new Object[0]), title));
            }
        }
        // The field key also serves as the cache bucket, so one bucket holds that field's records
        // across all rows.
        if (value != null) {
            // 根据名称、编号判断是否存在，存在需要补充编号
            if (!checkExist(entity, value, key)) {
                throw new KDBizException(String.format(ResManager.loadKDString("%s信息未找到。", "AbstractBillImport_1",
                    "fi-arapcommon", new Object[0]), title));
            }
        }
    }

    /**
     * 从缓存中获取数据
     *
     * @param cacheKey
     * @param itemKey
     * @return
     */
    protected Optional<DynamicObject> getDynamicObjectFromCache(final String cacheKey, final String itemKey) {
        final Map<String, DynamicObject> cacheResult = this.cachedF7.get(cacheKey);
        // A missing or empty bucket means nothing has been cached for this field yet.
        if (CollectionUtils.isEmpty(cacheResult)) {
            return Optional.empty();
        }
        final DynamicObject result = cacheResult.get(itemKey);
        return Optional.ofNullable(result);
    }

    protected QFilter[] getQFilter(final String entity, final String name, final String number) {
        QFilter filters = null;
        String numberName = "bd_operator".equals(entity) ? "operatornumber" : "number";
        if (!EmptyUtils.isEmpty(number)) {
            filters = new QFilter(numberName, "=", number);
        }
        if (!EmptyUtils.isEmpty(name)) {
            // Filters on "operatorname" for bd_operator and on "name" otherwise. The name is used only
            // when no number was given.
            QFilter nameFilter = new QFilter("bd_operator".equals(entity) ? "operatorname" : "name", "=", name);
            if (filters == null) {
                return nameFilter.toArray();
            }
        }
        // Neither value is usable: the empty array makes getDynamicObjectFromDb return empty
        // without querying.
        if (filters == null) {
            return new QFilter[0];
        }
        return filters.toArray();
    }

    /**
     * 从数据库中查询数据
     *
     * @param entity
     * @param properties
     * @param filters
     * @return
     */
    protected Optional<DynamicObject> getDynamicObjectFromDb(final String entity, final String properties,
        final QFilter[] filters) {
        if (filters.length == 0) {
            return Optional.empty();
        }
        final DynamicObject result = BusinessDataServiceHelper.loadSingleFromCache(entity, properties, filters);
        return Optional.ofNullable(result);
    }

    /**
     * 缓存DynamicObject
     *
     * @param cacheKey
     * @param itemKey
     * @param target
     */
    protected void cacheObject(final String cacheKey, final String itemKey, final DynamicObject target) {
        Map<String, DynamicObject> cacheResult = this.cachedF7.get(cacheKey);
        // Buckets are created on first use; a later object with the same itemKey replaces the
        // earlier one.
        if (cacheResult == null) {
            cacheResult = new HashMap<>();
        }
        cacheResult.put(itemKey, target);
        this.cachedF7.put(cacheKey, cacheResult);
    }

    /**
     * 获取金额
     *
     * @param row
     * @param key
     * @return
     */
    protected static BigDecimal getEntryBigDecimal(Map row, String key) {
        Object value = row.get(key);
        // A missing amount counts as zero.
        if (value == null)
            return BigDecimal.ZERO;
        if (value instanceof BigDecimal) {
            return (BigDecimal)value;
        }
        // Any other type goes through its string form, so Double 0.1 becomes exactly 0.1 rather
        // than the binary expansion that new BigDecimal(0.1) would give. Text that is not a
        // number, such as "abc", throws NumberFormatException.
        return new BigDecimal(value.toString());
    }

    private boolean isCanImport(){
        //获取配置
        String isCanImportFlag = StdConfig.get("isCanImport");
        // Only the exact lowercase "true" enables it; a missing setting or "TRUE" gives false.
        if ("true".equals(isCanImportFlag)) {
            return true;
        }
        return false;
    }
}
