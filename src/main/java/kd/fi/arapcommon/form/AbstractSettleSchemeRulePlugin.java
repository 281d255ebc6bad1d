/*
 * Drives a dialog that edits one rule of a settlement scheme. On opening, afterCreateNewData reads
 * the custom parameters passed in by the caller. In modify mode it copies them into model fields
 * and rebuilds the match rows from a JSON list. Then, for the main and assistant bill, it sets
 * whether the bill field is editable and fills the field and date-source combos from that entity's
 * metadata. Clicking OK runs verify, packs the model into a map with getData, returns it to the
 * parent and closes; Cancel only closes.
 */
package kd.fi.arapcommon.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.LargeTextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Description: 结算方案-规则定义
 */
public class AbstractSettleSchemeRulePlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        // Only btnok and btncancel get click listeners, and click handles exactly those two keys.
        super.registerListener(e);
        addClickListeners("btncancel", "btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //是否是浏览态
        FormShowParameter showParam = this.getView().getFormShowParameter();
        Map<String, Object> customParams = showParam.getCustomParams();
        // 打开模式
        Object openMode = customParams.get("openMode");
        // The model's openMode is written only for the value "view"; any other value, or none,
        // leaves the new-data default.
        if ("view".equals(openMode)) {
            this.getModel().setValue("openMode", "view");
        }
        //新增或者修改
        String oper = (String) customParams.get("oper");
        // Only "modify" restores saved values; any other or missing oper keeps the new-record
        // defaults before the bill-based initialisation below.
        if ("modify".equals(oper)) {
            IDataModel model = this.getModel();
            model.setValue("description", customParams.get("description"));
            model.setValue("settlerelation", customParams.get("settlerelation"));
            model.setValue("timeorder", customParams.get("timeorder"));
            model.setValue("mainbill", customParams.get("mainbill"));
            model.setValue("asstbill", customParams.get("asstbill"));
            String matchFieldInfo = (String) customParams.get("matchfieldinfo");
            // A null or blank matchfieldinfo creates no entry rows; otherwise it must be a JSON
            // list of maps keyed by entry field names, the shape getData writes.
            if (matchFieldInfo != null && !"".equals(matchFieldInfo.trim())) {
                List<Map<String, Object>> fieldEntrys = SerializationUtils.fromJsonString(matchFieldInfo, List.class);
                this.setEntryValue(fieldEntrys);
            }
            String mainFilterJson = (String) customParams.get("mainfilter_tag");
            model.setValue("mainfilter_tag", mainFilterJson);
            String asstFilterJson = (String) customParams.get("asstfilter_tag");
            model.setValue("asstfilter_tag", asstFilterJson);
            //初始化主次单据日期
            model.setValue("maindatesrc",customParams.get("maindatesrc"));
            model.setValue("asstdatesrc",customParams.get("asstdatesrc"));
        }
        //默认加载主次单据字段
        String mainEntityKey = (String) this.getModel().getValue("mainbill");
        if (!ObjectUtils.isEmpty(mainEntityKey)) {
            initMainOrAsstBillEnable(mainEntityKey,"mainbill");
            initFieldColumn(mainEntityKey, "mainfield");
            initDateSrc(mainEntityKey,"maindatesrc");
        }
        String asstEntityKey = (String) this.getModel().getValue("asstbill");
        if (!ObjectUtils.isEmpty(asstEntityKey)) {
            initMainOrAsstBillEnable(asstEntityKey,"asstbill");
            initFieldColumn(asstEntityKey, "asstfield");
            initDateSrc(asstEntityKey,"asstdatesrc");
        }
    }

    protected void setEntryValue(List<Map<String, Object>> fieldEntrys) {
        // Each map appends a new row to entryentity and sets every key as a field of that row, so
        // existing rows are kept and duplicates are not merged.
        for (Map<String, Object> map : fieldEntrys) {
            int index = this.getModel().createNewEntryRow("entryentity");
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                this.getModel().setValue(entry.getKey(), entry.getValue(), index);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // getData runs only after verify passes; on failure verify has already shown a tip and the
        // dialog stays open.
        if ("btnok".equals(key)) {
            if (verify()) {
                Map<String, Object> data = this.getData();
                this.getView().returnDataToParent(data);
                this.getView().close();
            }
        } else if ("btncancel".equals(key)) {
            this.getView().close();
        }
    }

    protected boolean verify() {
        String settleRelation = (String) this.getModel().getValue("settlerelation");
        // A null settlement relation, or one that is only whitespace, is rejected before any row
        // is checked.
        if (settleRelation == null || settleRelation.trim().equals("")) {
            this.getView().showTipNotification(ResManager.loadKDString("结算关系不能为空。", "AbstractSettleSchemeRulePlugin_0", "fi-arapcommon", new Object[0]));
            return false;
        }
        DynamicObjectCollection entryEntitys = this.getModel().getEntryEntity("entryentity");
        // Stops at the first row whose main or assistant field is null or an empty string. An
        // empty entry table passes.
        for (DynamicObject entry : entryEntitys) {
            Object mainField = entry.get("mainfield");
            Object asstField = entry.get("asstfield");
            if (mainField == null || asstField == null || "".equals(mainField) || "".equals(asstField)) {
                this.getView().showTipNotification(ResManager.loadKDString("主方匹配字段和辅方匹配字段不能为空。", "AbstractSettleSchemeRulePlugin_1", "fi-arapcommon", new Object[0]));
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the keys that afterCreateNewData reads in modify mode, except mainbill and asstbill,
     * which are not put into the map.
     */
    protected Map<String, Object> getData() {
        Map<String, Object> data = new HashMap<>(12);
        IDataModel model = this.getModel();
        String relation = (String) model.getValue("settlerelation");
        data.put("timeorder", model.getValue("timeorder"));
        data.put("settlerelation", relation);
        data.put("description", model.getValue("description"));
        DynamicObjectCollection entryEntitys = model.getEntryEntity("entryentity");
        // With no rows, matchfieldinfo is null, which afterCreateNewData treats as no rows when
        // the map comes back.
        if (entryEntitys != null && entryEntitys.size() > 0) {
            List<Map<String, Object>> ruleEntryList = new ArrayList<>(entryEntitys.size());
            for (DynamicObject entry : entryEntitys) {
                Map<String, Object> entryMap = this.getEntryMap(entry);
                ruleEntryList.add(entryMap);
            }
            String matchfieldinfo = SerializationUtils.toJsonString(ruleEntryList);
            data.put("matchfieldinfo", matchfieldinfo);
        } else {
            data.put("matchfieldinfo", null);
        }
        LargeTextEdit mainLargeTextEdit = this.getView().getControl("mainfilter");
        // The filter value is read through the control's tag field key, not a fixed model key.
        data.put( "mainfilter_tag",model.getValue(mainLargeTextEdit.getTagFieldKey()));
        LargeTextEdit asstLargeTextEdit = this.getView().getControl("asstfilter");
        data.put( "asstfilter_tag",model.getValue(asstLargeTextEdit.getTagFieldKey()));
        data.put("maindatesrc",model.getValue("maindatesrc"));
        data.put("asstdatesrc",model.getValue("asstdatesrc"));
        return data;
    }

    /**
     * These four keys become entry field names again when setEntryValue replays the deserialised
     * list.
     */
    protected Map<String, Object> getEntryMap(DynamicObject entry) {
        Map<String, Object> entryMap = new HashMap<>(4);
        entryMap.put("mainfield", entry.get("mainfield"));
        entryMap.put("asstfield", entry.get("asstfield"));
        entryMap.put("matchrelation", entry.get("matchrelation"));
        entryMap.put("isnullmatch", entry.get("isnullmatch"));
        return entryMap;
    }

    /**
     * 初始化匹配日期字段列
     * @param entityName 单据实体标识
     * @param dateSrc 日期来源下拉字段标识
     */
    protected void initDateSrc(String entityName,String dateSrc) {
        // Replaces the combo's items with every date or date-time property of the entity. Each
        // item shows the filter field's caption and stores its full field name.
        ComboEdit fields = this.getControl(dateSrc);
        List<ComboItem> items = new ArrayList(64);
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);
        Map<String, IDataEntityProperty> allFields = entityType.getAllFields();
        allFields.forEach((key, value) -> {
            if (value instanceof DateProp || value instanceof DateTimeProp){
                FilterField field = ((IFieldHandle) value).createFilterField(entityType, key);
                LocaleString caption = field.getCaption();
                String fullFieldName = field.getFullFieldName();
                ComboItem item = new ComboItem(caption, fullFieldName);
                items.add(item);
            }
        });
        fields.setComboItems(items);
        String dateSrcValue = (String) getModel().getValue(dateSrc);
        // Example: if a restored value is not one of the collected full field names, or the value
        // is empty, the combo is set to bizdate. The code does not check that bizdate is among the
        // items.
        if (StringUtils.isEmpty(dateSrcValue) || !this.isExistForComboItems(dateSrcValue, items)) {
            getModel().setValue(dateSrc,"bizdate");
        }
    }

    protected boolean isExistForComboItems(String srcValue, List<ComboItem> items) {
        // Linear scan comparing each item's stored value with srcValue; the first match returns
        // true.
        int length = items.size();
        for (int i = 0; i < length; i++) {
            String value = items.get(i).getValue();
            if (value.equals(srcValue)) {
                return true;
            }
        }
        return false;
    }

    protected void initFieldColumn(String entityName, String controlName) {
        // Fills the main or assistant match-field combo column with every filter field that
        // EntityTypeUtil yields for the entity. Unlike initDateSrc, it leaves existing row values
        // unchecked.
        ComboEdit fields = this.getControl(controlName);
        List<ComboItem> items = new ArrayList(64);
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);
        EntityTypeUtil entityTypeUtil = new EntityTypeUtil();
        List<FilterField> filterFields = entityTypeUtil.getFilterFields(entityType);
        for (FilterField field : filterFields) {
            LocaleString caption = field.getCaption();
            String fullFieldName = field.getFullFieldName();
            ComboItem item = new ComboItem(caption, fullFieldName);
            items.add(item);
        }
        fields.setComboItems(items);
    }

    /**
     * 初始化主方单据和辅方单据
     * cas_paybill和ap_paidbill为付款单, cas_recbill和ar_receivedbill为收款单
     * @param entityName 单据实体标识
     * @param billFieldTag 单据字段标识
     */
    protected void initMainOrAsstBillEnable(String entityName,String billFieldTag) {
        // Only these four entity keys leave the bill field editable; any other bill, including an
        // unknown key, disables it.
        if ("cas_paybill".equals(entityName) || "ap_paidbill".equals(entityName) ||
                "cas_recbill".equals(entityName) || "ar_receivedbill".equals(entityName)) {
            getView().setEnable(Boolean.TRUE, new String[]{billFieldTag});
        } else {
            getView().setEnable(Boolean.FALSE, new String[]{billFieldTag});
        }
    }

}
