/*
 * Holds static helpers shared by form plugins. Two helpers check measure units against the units a
 * material allows: its base unit plus its bd_multimeasureunit rows. One limits the F7 list to
 * those units, the other validates a whole entry, and an overload fills a caller's map with the
 * same rule. The others set entry quantities to 1 or -1 for amount-based payment properties, write
 * back an old field value and refresh the view, and look up an exchange rate with a
 * reverse-quotation fallback.
 */
package kd.fi.arapcommon.form;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.helper.BaseDataHelper;
import kd.fi.arapcommon.model.BillModel;
import kd.fi.arapcommon.model.BillModelFactory;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 * @Description 表单plugin公共辅助方法service
 */
public class FormServiceHelper {

    /**
     * 计价单位F7选择前，按物料可用计量单位过滤
     * @param model 单据模型
     * @param materialFieldName 物料字段name
     * @param entryName 分录name
     * @param measureUnitEdit 计价单位字段加载对象
     */
    public static void addMeasureUnitFilter(IDataModel model, String materialFieldName, String entryName, BasedataEdit measureUnitEdit) {
        // The listener runs each time the F7 opens, so it uses the entry's current row at that
        // moment, not at registration.
        measureUnitEdit.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            int rowIndex = model.getEntryCurrentRowIndex(entryName);
            DynamicObject material = (DynamicObject) model.getValue(materialFieldName, rowIndex);
            // Without a material no filter is set, so the unfiltered list is shown.
            if (material == null){
                return;
            }
            List<Long> measureUnitIds = new ArrayList<>();
            // The base unit is always allowed, even when the material has no bd_multimeasureunit
            // rows.
            measureUnitIds.add(material.getLong("baseunit.id"));
            QFilter[] filters = new QFilter[] {new QFilter("materialid", "=", material.getPkValue())};
            DynamicObjectCollection measureUnits = QueryServiceHelper.query("bd_multimeasureunit", "measureunitid", filters);
            for (DynamicObject measureUnit : measureUnits){
                measureUnitIds.add(measureUnit.getLong("measureunitid"));
            }
            QFilter measureUnitFilter = new QFilter("id","in",measureUnitIds);
            ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
            listFilterParameter.setFilter(measureUnitFilter);
        });
    }

    /**
     * 校验计价单位在物料可用计量单位范围内
     * @param model 单据模型
     * @param entryName 分录name
     * @param materialFieldName 物料字段name
     * @param measureUnitFieldName 计价单位字段name
     */
    public static void checkMeasureUnitRange(IDataModel model, String entryName, String materialFieldName, String measureUnitFieldName) {
        // One query for all materials in the entry replaces a query per row. If material 10 has
        // base unit 1 and one bd_multimeasureunit row with unit 2, its allowed set is {1, 2}, and
        // a second row using unit 3 is rejected as row 2.
        DynamicObjectCollection entry = model.getEntryEntity(entryName);
        //<物料pk<可用计量单位pk>>
        Map<Long, Set<Long>> measureUnitIds = new HashMap<>();
        Set<Long> materialPks = new HashSet<>();
        for (DynamicObject row : entry) {
            DynamicObject material = row.getDynamicObject(materialFieldName);
            if (material == null) continue;
            Long materialId = material.getLong("id");
            materialPks.add(materialId);
            if (measureUnitIds.get(materialId) == null){
                Set<Long> defaultUnitIds = new HashSet<>();
                defaultUnitIds.add(material.getLong("baseunit.id"));
                measureUnitIds.put(materialId, defaultUnitIds);
            }
        }
        if (!materialPks.isEmpty()){
            QFilter[] filters = new QFilter[] {new QFilter("materialid", "in", materialPks)};
            DynamicObjectCollection measureUnits = QueryServiceHelper.query("bd_multimeasureunit", "materialid,measureunitid", filters);
            for (DynamicObject measureUnit: measureUnits){
                Long materialId = measureUnit.getLong("materialid");
                Long measureId = measureUnit.getLong("measureunitid");
                if (measureUnitIds.get(materialId) != null){
                    Set<Long> set = measureUnitIds.get(materialId);
                    set.add(measureId);
                }else{
                    Set<Long> set = new HashSet<>();
                    set.add(measureId);
                    measureUnitIds.put(materialId, set);
                }
            }
        }
        for (int i = 0; i < entry.size(); i++){
            DynamicObject row = entry.get(i);
            DynamicObject material = row.getDynamicObject(materialFieldName);
            DynamicObject measureUnit = row.getDynamicObject(measureUnitFieldName);
            // Rows missing either material or unit are not validated.
            if (material == null || measureUnit == null) continue;
            Long materialId = material.getLong("id");
            Set<Long> usableUnitIds = measureUnitIds.get(materialId);
            // The first failing row stops the check; the message uses the 1-based row number i +
            // 1.
            if (!usableUnitIds.contains(measureUnit.getLong("id"))){
                throw new KDBizException(String.format(ResManager.loadKDString("第%s行分录，计价单位不在物料可用的计量单位范围内。", "FormServiceHelper_0", "fi-arapcommon", new Object[0]), i + 1));
            }
        }
    }

    /**
     * 将分录中尚未收集的物料的可用计量单位补充到映射中
     * @param measureUnitIds <物料pk<可用计量单位pk>>
     */
    public static void checkMeasureUnitRange(DynamicObjectCollection entries, String materialFieldName, Map<Long, Set<Long>> measureUnitIds){

        // Fills the caller's map of material id to allowed unit ids for every material not yet in
        // it, so one map can be reused across several entry collections without querying again.
        // Nothing is validated here.
        Set<Long> materialPks = new HashSet<>();
        for (DynamicObject row : entries) {

            DynamicObject material = row.getDynamicObject(materialFieldName);
            if (material == null) continue;
            Long materialId = material.getLong("id");
            // A material already in the map is neither reseeded nor queried again.
            if (measureUnitIds.get(materialId) != null) {
                continue;
            }
            materialPks.add(materialId);
            Set<Long> defaultUnitIds = new HashSet<>();
            defaultUnitIds.add(material.getLong("baseunit.id"));
            measureUnitIds.put(materialId, defaultUnitIds);
        }
        if (!materialPks.isEmpty()){

            QFilter[] filters = new QFilter[] {new QFilter("materialid", "in", materialPks)};
            DynamicObjectCollection measureUnits = QueryServiceHelper.query("bd_multimeasureunit", "materialid,measureunitid", filters);
            for (DynamicObject measureUnit: measureUnits){
                Long materialId = measureUnit.getLong("materialid");
                Long measureId = measureUnit.getLong("measureunitid");
                if (measureUnitIds.get(materialId) != null){
                    Set<Long> set = measureUnitIds.get(materialId);
                    set.add(measureId);
                }else{
                    Set<Long> set = new HashSet<>();
                    set.add(measureId);
                    measureUnitIds.put(materialId, set);
                }
            }
        }
    }

    /**
     * 付款属性按金额时，按单价与金额的符号将分录数量设为1或-1
     * */
    public static void paypropertyChanged(IDataModel model, String entryName, String qty) {
        // Only the first row with both a nonzero price and a nonzero amount decides the sign:
        // price 5 with amount -50 gives -1, and same signs give 1. With no such row the value
        // stays 1. The sign is read from the bill model's entry, but the value is written to the
        // qty field of every row of entryName.
        BillModel billModel = BillModelFactory.getModel(model.getDataEntityType().getExtendName());
        DynamicObject property = (DynamicObject)model.getValue(billModel.HEAD_PAYPROPERTY);
        // Without a payment property, or when it isn't based on amount, quantities are left
        // unchanged.
        if (property == null){
            return;
        }
        boolean isbasedonamt = property.getBoolean("isbasedonamt");
        if(!isbasedonamt){
            return;
        }

        DynamicObjectCollection entry = model.getEntryEntity(billModel.ENTRY);
        int quantity = 1;
        for (DynamicObject row: entry){
            BigDecimal price = row.getBigDecimal(billModel.E_UNITPRICE);
            BigDecimal amount = row.getBigDecimal(billModel.E_AMOUNT);
            if(BigDecimal.ZERO.compareTo(price)==0 || BigDecimal.ZERO.compareTo(amount)==0){
                continue;
            }
            if(price.signum() != amount.signum()){
                quantity = -1;
            }
            break;
        }
        int entryCount = model.getEntryRowCount(entryName);
        for (int j = 0; j < entryCount; ++j) {
            model.setValue(qty,quantity,j);
        }
    }

    /**
     * 恢复分录变更字段值
     * @param view 表单view
     * @param property 字段name
     * @param oldValue  老值
     * @param rowIndex 行号
     */
    public static void recoverOldValue(IFormView view, String property, Object oldValue, int rowIndex) {
        IDataModel model = view.getModel();
        //先给值再updateView
        model.beginInit();
        // The old value is written between beginInit and endInit, then sent to the client for this
        // field and row only; used to undo a rejected change.
        model.setValue(property, oldValue, rowIndex);
        model.endInit();
        view.updateView(property, rowIndex);
    }

    /**
     * 恢复表头字段变更字段值
     * @param view 表单view
     * @param property 字段name
     * @param oldValue  老值
     */
    public static void recoverOldValue(IFormView view, String property, Object oldValue) {
        IDataModel model = view.getModel();
        //先给值再updateView
        model.beginInit();
        // Same as the entry overload, but for a header field, so the view is refreshed without a
        // row index.
        model.setValue(property, oldValue);
        model.endInit();
        view.updateView(property);
    }

    /**
     * 按汇率表获取交易币别到本位币的汇率，取不到时按反向报价再取
     */
    public static BigDecimal getExchangeRate(IBillModel billModel) {
        // Returns null when the currency, base currency or rate table is missing, and 1 when both
        // currencies have the same primary key. Otherwise the table is queried with the bill's
        // quotation. If that gives nothing, the currencies are swapped and quotation "1" becomes
        // "0", while any other value becomes "1".
        BigDecimal rate = null;
        // 交易币别
        DynamicObject srcCurrency = (DynamicObject)billModel.getValue("currency");
        // 本位币
        DynamicObject destCurrency = (DynamicObject)billModel.getValue("basecurrency");
        DynamicObject exrateTable = (DynamicObject)billModel.getValue("exratetable");
        Date exrateDate = (Date)billModel.getValue("exratedate");
        if(destCurrency != null && srcCurrency != null && exrateTable != null){
            if(srcCurrency.getPkValue().equals(destCurrency.getPkValue())){
                return BigDecimal.ONE;
            }
            long srcCurrencyId = srcCurrency.getLong("id");
            long destCurrencyId = destCurrency.getLong("id");
            long exrateTableId = exrateTable.getLong("id");
            String quotation = (String)billModel.getValue("quotation");
            // 获取汇率
            rate = BaseDataHelper.getExchangeRate(exrateTableId, srcCurrencyId, destCurrencyId, quotation, exrateDate);
            if (EmptyUtils.isEmpty(rate)){
                String reverseQuotaiton;
                if("1".equals(quotation)){
                    reverseQuotaiton = "0";
                }else{
                    reverseQuotaiton = "1";
                }
                // 反向取
                rate = BaseDataHelper.getExchangeRate(exrateTableId, destCurrencyId, srcCurrencyId, reverseQuotaiton, exrateDate);
            }
        }
        // The reverse lookup's result is returned as is, so the caller can still receive an empty
        // rate.
        return rate;
    }
}
