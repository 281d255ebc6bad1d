/*
 * A form plugin that lists the conditions a manual-settle bill provider puts on one bill entity,
 * then checks a chosen bill against them. afterCreateNewData copies bustype, org and
 * settlerelation from the form's custom parameters and picks a default entity by app.
 * displayCheckItem builds the provider, splits its query filter into single conditions and writes
 * one entry row per condition, with readable text and result 2. Clicking "checkbar" runs
 * checkBill, which queries the bill by billno and writes 0 or 1 into row i for condition i. Row i
 * must match filter i, so the entry is rebuilt whenever billentity changes.
 */
package kd.fi.arapcommon.form;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BillStatusProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.helper.SystemParameterHelper;
import kd.fi.arapcommon.service.manualsettle.IManualSettleBillProvider;
import kd.fi.arapcommon.service.manualsettle.ManualProviderParam;
import kd.fi.arapcommon.service.manualsettle.ManualSettleFinApBillProvider;
import kd.fi.arapcommon.service.manualsettle.ManualSettleFinArBillProvider;
import kd.fi.arapcommon.service.manualsettle.ManualSettleLossBillProvider;
import kd.fi.arapcommon.service.manualsettle.ManualSettlePaidBillProvider;
import kd.fi.arapcommon.service.manualsettle.ManualSettlePayBillProvider;
import kd.fi.arapcommon.service.manualsettle.ManualSettleRecBillProvider;
import kd.fi.arapcommon.service.manualsettle.ManualSettleRecedBillProvider;

public class CheckVerifyBillPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        // Listens on the "toolbarap" toolbar so that itemClick receives the "checkbar" key.
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject event) {
        super.afterCreateNewData(event);
        IDataModel model = this.getModel();

        FormShowParameter parameter = this.getView().getFormShowParameter();
        Map<String, Object> custParams = parameter.getCustomParams();

        Object bustype = custParams.get("bustype");
        // displayCheckItem and checkBill call getPkValue on the model's org, so the caller has to
        // pass an org parameter.
        Object org = custParams.get("org");

        model.setValue("bustype", bustype);
        model.setValue("org", org);
        model.setValue("settlerelation", custParams.get("settlerelation"));
        // The "ar" app starts on ar_finarbill and any other app starts on ap_finapbill.
        boolean isAr = parameter.getAppId().equals("ar");
        String billentity = "ap_finapbill";
        if(isAr){
            billentity = "ar_finarbill";
        }

        model.setValue("billentity", billentity);
        displayCheckItem();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        switch (evt.getItemKey()) {
            case "checkbar":
                checkBill();
                break;
            default:
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs event) {
        super.propertyChanged(event);
        String key = event.getProperty().getName();

        if ("billentity".equals(key)) {
            // displayCheckItem appends rows and writes to them by index from 0, so old rows are
            // cleared first; otherwise row i would still be an old row and the new rows would stay
            // blank.
            clearEntryData();
            displayCheckItem();
        }
    }

    /**
     * 展示单据的校验项
     *
     */
    private void displayCheckItem() {
        IDataModel model = this.getModel();
        String billentity = String.valueOf(model.getValue("billentity"));
        DynamicObject org = (DynamicObject) model.getValue("org");
        /// 1、获取指定的服务
        ManualProviderParam param = new ManualProviderParam();
        // String.valueOf turns a missing settle relation into the text "null", not a null.
        param.setSettleRelation(String.valueOf(model.getValue("settlerelation")));
        param.setOrgPk(org.getPkValue());
        param.setSubmitSettle(getSubmitSettleParam());
        // The provider depends on the entity key; param carries the settle relation, the org key
        // and the submit-settle flag read from the org's parameters.
        IManualSettleBillProvider billProvider = getBillProvider(billentity, param);
        if (billProvider == null) {
            // For an entity with no provider, only a tip is shown and the entry stays empty.
            this.getView().showTipNotification(ResManager.loadKDString("\u672a\u627e\u5230\u5bf9\u5e94\u5355\u636e\u7684\u5b9e\u73b0\u3002", "CheckVerifyBillPlugin_0", "fi-arapcommon", new Object[0]));
            return;
        }
        /// 2、获取过滤条件
        QFilter qFilter = billProvider.getQueryFilter(null);

        /// 3、把QFilterNest转为List<QFilter>
        List<QFilter> qFilters = getQFilters(qFilter);
        // The main entity's metadata is used to turn property paths and values into display names.
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(billentity);
        /// 4、处理展示
        for (int i = 0; i < qFilters.size(); i++) {
            // The new row gets index i only because the entry was empty before the loop.
            addEntryData();
            QFilter filter = qFilters.get(i);
            String property = filter.getProperty();
            Object value = filter.getValue();
            String cp = filter.getCP();
            /// 表达式
            String fieldDisplayName = getFieldDisplayName(dataEntityType, property);
            /// 表达式的值
            String valueDisplayName = getValDisplayName(dataEntityType, property, value);
            // Field text, operator text and value text are joined with no separator between them.
            String checkMsg = fieldDisplayName + getCpDisplayName(cp) + valueDisplayName;
            model.setValue("checkscope", checkMsg, i);
            // 2 marks a condition that has not been checked yet; checkBill overwrites it with 0
            // (met) or 1 (not met).
            model.setValue("result", Integer.valueOf(2), i);
        }
    }

    /**
     * 检验单据满足的条件
     */
    public void checkBill() {
        IDataModel model = this.getModel();
        String billentity = String.valueOf(model.getValue("billentity"));
        // With no billno the query looks for the text "null", finds nothing, and the "bill not
        // found" tip is shown.
        String billno = String.valueOf(model.getValue("billno"));
        DynamicObject org = (DynamicObject) model.getValue("org");

        /// 1、获取指定的服务
        ManualProviderParam param = new ManualProviderParam();
        param.setSettleRelation(String.valueOf(model.getValue("settlerelation")));
        param.setOrgPk(org.getPkValue());
        param.setSubmitSettle(getSubmitSettleParam());

        // The provider and filter list are rebuilt here in the same way as in displayCheckItem, so
        // condition i lines up with the row written there.
        IManualSettleBillProvider billProvider = getBillProvider(billentity, param);
        if (billProvider == null) {
            this.getView().showTipNotification(ResManager.loadKDString("\u672a\u627e\u5230\u5bf9\u5e94\u5355\u636e\u7684\u5b9e\u73b0\u3002", "CheckVerifyBillPlugin_0", "fi-arapcommon", new Object[0]));
            return;
        }
        /// 2、获取过滤条件
        QFilter qFilter = billProvider.getQueryFilter(null);

        /// 3、把QFilterNest转为List<QFilter>
        List<QFilter> qFilters = getQFilters(qFilter);

        /// 4、生成本次查询的字段
        List<String> selector = new ArrayList<>(qFilters.size());
        // Each condition's property becomes a selected field; a dotted property such as
        // entry.field can return one result row per entry line.
        for (QFilter selectorFilter : qFilters) {
            selector.add(selectorFilter.getProperty());
        }

        /// 5、查询单据
        DynamicObjectCollection bills = QueryServiceHelper.query(billentity, String.join(",", selector), new QFilter[]{new QFilter("billno", "=", billno)});

        // When no bill is found the tip is shown and the rows keep their earlier results.
        if (bills == null || bills.size() < 1) {
            this.getView().showTipNotification(ResManager.loadKDString("\u5355\u636e\u4e0d\u5b58\u5728\u3002", "CheckVerifyBillPlugin_1", "fi-arapcommon", new Object[0]));
            return;
        }

        /// 6、逐个条件校验
        for (int i = 0; i < qFilters.size(); i++) {
            QFilter filter = qFilters.get(i);
            String property = filter.getProperty();
            Object value = filter.getValue();
            String cp = filter.getCP();
            boolean result = false;
            // Conditions are ORed across rows: one matching row is enough for the condition to
            // pass.
            for (DynamicObject bill : bills) {
                /// 条件是否满足
                if (checkVal(bill.get(property), value, cp)) {
                    result = true;
                }
                // A property without a dot is checked only on the first returned row.
                if(!property.contains(".")){
                    break;  // 不含"."的字段只校验第一行
                }
            }

            if (result) {
                // Row i is written with the result of condition i, relying on the same order as
                // displayCheckItem.
                model.setValue("result", Integer.valueOf(0), i);
            } else {
                model.setValue("result", Integer.valueOf(1), i);
            }
        }
    }

    /**
     * Seven entity keys are mapped to providers; any other key returns null, and both callers show
     * a tip for it.
     */
    private IManualSettleBillProvider getBillProvider(String billentity, ManualProviderParam param) {
        IManualSettleBillProvider billProvider = null;
        switch (billentity) {
            case "ap_paidbill":
                billProvider = new ManualSettlePaidBillProvider(param);
                break;
            case "ar_receivedbill":
                billProvider = new ManualSettleRecedBillProvider(param);
                break;
            case "ap_finapbill":
                billProvider = new ManualSettleFinApBillProvider(param);
                break;
            case "ar_baddebtlossbill":
                billProvider = new ManualSettleLossBillProvider(param);
                break;
            case "ar_finarbill":
                billProvider = new ManualSettleFinArBillProvider(param);
                break;
            case "cas_paybill":
                billProvider = new ManualSettlePayBillProvider(param);
                break;
            case "cas_recbill":
                billProvider = new ManualSettleRecBillProvider(param);
                break;
            default:
        }
        return billProvider;
    }

    /**
     * 判断数值是否满足
     *
     * @param srcValue 单据数值
     * @param tagValue 条件里面的值
     * @param cp       逻辑关系
     * @return 是否满足条件
     */
    private boolean checkVal(Object srcValue, Object tagValue, String cp) {
        // A bill value that is not a BigDecimal counts as zero for the ">", "<" and "<>"
        // operators.
        BigDecimal srcVal = BigDecimal.ZERO;
        if (srcValue instanceof BigDecimal) {
            srcVal = (BigDecimal) srcValue;
        }

        boolean result = false;
        // An operator not listed here leaves the result false.
        switch (cp) {
            case "in":
                if(tagValue instanceof  List){
                    // Only the first list element is kept; for a list of 5 and 7 with a bill value
                    // of 5, the string forms "5" and "5" match.
                    List<Long> values = (List<Long>) tagValue;
                    tagValue = values.get(0);
                }

                if (tagValue instanceof String[]) {
                    String[] values = (String[]) tagValue;
                    for (String value : values) {
                        // value.equals(srcValue) is true only when the bill value is a String
                        // equal to one of the array elements.
                        if (value.equals(srcValue)) {
                            result = true;
                            break;
                        }
                    }
                    break;
                }
                // Values are compared by their string forms, so a Long 5 and a String "5" count as
                // equal.
                result = String.valueOf(srcValue).equals(String.valueOf(tagValue));
                break;
            case "=":
                result = String.valueOf(srcValue).equals(String.valueOf(tagValue));
                break;
            case ">":
                // The bill value is compared with zero and tagValue is ignored; 100 passes, while
                // 0 and any non-decimal value fail.
                result = srcVal.compareTo(BigDecimal.ZERO) > 0;
                break;
            case "<":
                result = srcVal.compareTo(BigDecimal.ZERO) < 0;
                break;
            case "<>":
                result = srcVal.compareTo(BigDecimal.ZERO) != 0;
                break;
            case "not in":
                 // The condition passes unless the bill value equals a list element; when tagValue
                 // is not a List, the case falls into default and returns false.
                 if (tagValue instanceof List) {
                     result = true;
                     List<String> values = (List<String>) tagValue;
                     for (String value : values) {
                         if (value.equals(srcValue)) {
                             result = false;
                             break;
                         }
                     }
                     break;
                 }
            default:
        }
        return result;
    }

    /**
     * 返回字段的显示名称
     */
    private String getFieldDisplayName(MainEntityType dataEntityType, String property) {
        // For a path "a.b", the display name of a comes first; b is looked up in a's base entity
        // when a is basedata, else in the main entity. The result reads "A.B". Segments after the
        // second are ignored.
        String displayName = "";
        if(property.contains(".")){
            String[] propertys = property.split("\\.");
            IDataEntityProperty dataEntityProperty = dataEntityType.findProperty(propertys[0]);
            if (dataEntityProperty != null) {
                displayName = dataEntityProperty.getDisplayName().getLocaleValue();
            }
            if(dataEntityProperty instanceof BasedataProp){
                BasedataProp basedataProp = (BasedataProp) dataEntityProperty;
                property = basedataProp.getBaseEntityId();
                dataEntityType = EntityMetadataCache.getDataEntityType(property);
            }
            property = propertys[1];
        }

        IDataEntityProperty dataEntityProperty = dataEntityType.findProperty(property);
        if (dataEntityProperty != null) {
            // The dot is added only when the first segment had a display name.
            if(!displayName.equals("")){
                displayName = displayName + ".";
            }
            displayName = displayName + dataEntityProperty.getDisplayName().getLocaleValue();
        }
        // When no metadata is found, the raw property (or the second segment of a dotted path) is
        // shown.
        if(displayName.equals("")){
           displayName = property;
        }
        return displayName;
    }

    /**
     * 把QFilterNest转化为List<QFilter>
     */
    private List<QFilter> getQFilters(QFilter qFilter) {
        // The top filter's own condition comes first, followed by the condition of each nest in
        // the order returned. Only property, operator and value are copied, so the and/or link of
        // each nest is not kept.
        List<QFilter.QFilterNest> nests = qFilter.getNests(true);
        List<QFilter> qFilters = new ArrayList<>(nests.size() + 1);
        qFilters.add(new QFilter(qFilter.getProperty(), qFilter.getCP(), qFilter.getValue()));
        for (QFilter.QFilterNest nest : nests) {
            qFilters.add(new QFilter(nest.getFilter().getProperty(), nest.getFilter().getCP(), nest.getFilter().getValue()));
        }
        return qFilters;
    }

    /**
     * 获取取值的显示名称
     */
    private String getValDisplayName(MainEntityType dataEntityType, String property, Object value) {
        // Integers are shown as they are, and Booleans as one of two localized words, keys _2 and
        // _3.
        if (value instanceof Integer) {
            return String.valueOf(value);
        }
        if (value instanceof Boolean) {
            if (Boolean.parseBoolean(String.valueOf(value))) {
                return ResManager.loadKDString("\u662f", "CheckVerifyBillPlugin_2", "fi-arapcommon", new Object[0]);
            }
            return ResManager.loadKDString("\u5426", "CheckVerifyBillPlugin_3", "fi-arapcommon", new Object[0]);
        }

        if (value instanceof List) {
            // Payer or payee type codes are mapped to their combo item names and joined with the
            // localized word under key _4; codes with no matching item are left out.
            if ("payertype".equals(property) || "payeetype".equals(property)) {
                IDataEntityProperty dataEntityProperty = dataEntityType.findProperty(property);
                ComboProp comboProp = (ComboProp) dataEntityProperty;
                List<ValueMapItem> mapItems = comboProp.getComboItems();
                List<String> values = (List<String>) value;
                List<String> localValue = new ArrayList<>(8);
                for (String val : values) {
                    for (ValueMapItem mapItem : mapItems) {
                        if (mapItem.getValue().equals(val)) {
                            localValue.add(mapItem.getName().getLocaleValue());
                            break;
                        }
                    }
                }

                return String.join(ResManager.loadKDString("\u6216", "CheckVerifyBillPlugin_4", "fi-arapcommon", new Object[0]), localValue);
            } else {
                IDataModel model = this.getModel();
                // For any other list, the name of the associated party on the form is shown when
                // its id equals the first element; otherwise the generic handling below applies.
                if (model.getValue("asstactvalue") != null) {
                    DynamicObject asstact = (DynamicObject) model.getValue("asstactvalue");
                    List<Long> values = (List<Long>) value;
                    if (asstact.getLong("id") == values.get(0)) {
                        return asstact.getString("name");
                    }
                }
            }

        } else if (value instanceof Long) {
            IDataModel model = this.getModel();
            // A Long equal to the form's org id is shown as that org's name.
            if (model.getValue("org") != null) {
                DynamicObject org = (DynamicObject) model.getValue("org");
                Long values = (Long) value;
                if (org.getLong("id") == values) {
                    return org.getString("name");
                }
            }


        }


        IDataEntityProperty dataEntityProperty = dataEntityType.findProperty(property);
        if (value instanceof String[]) {
            String[] values = (String[]) value;
            List<String> localValue = new ArrayList<>(values.length);

            // A String[] value is taken to belong to a bill-status property; each code becomes its
            // item name, joined with the localized word under key _4.
            BillStatusProp billStatusProp = (BillStatusProp) dataEntityProperty;
            List<ValueMapItem> mapItems = billStatusProp.getComboItems();
            for (String val : values) {
                for (ValueMapItem mapItem : mapItems) {
                    if (mapItem.getValue().equals(val)) {
                        localValue.add(mapItem.getName().getLocaleValue());
                        break;
                    }
                }
            }
            return String.join(ResManager.loadKDString("\u6216", "CheckVerifyBillPlugin_4", "fi-arapcommon", new Object[0]), localValue);

        }
        // A single value on a bill-status property is shown as its item name when one matches.
        if (dataEntityProperty instanceof BillStatusProp) {
            BillStatusProp billStatusProp = (BillStatusProp) dataEntityProperty;
            List<ValueMapItem> mapItems = billStatusProp.getComboItems();
            for (ValueMapItem mapItem : mapItems) {
                if (mapItem.getValue().equals(value)) {
                    return mapItem.getName().getLocaleValue();

                }
            }
        }
        // Any other value, or a value with no matching item, is shown through String.valueOf.
        return String.valueOf(value);
    }


    private void clearEntryData() {
        this.getModel().deleteEntryData("entryentity");
    }

    private void addEntryData() {
        this.getModel().createNewEntryRow("entryentity");
    }

    /**
     * 获取运算符号的中文名称
     */
    private String getCpDisplayName(String cp) {
        // An unknown operator is shown as it is; "=" and "in" share one text, and "<>" and "not
        // in" share another.
        String cpDisplayName = cp;

        switch (cp) {
            case ">":
                cpDisplayName = ResManager.loadKDString("\u5927\u4e8e", "CheckVerifyBillPlugin_5", "fi-arapcommon", new Object[0]);
                break;
            case "<":
                cpDisplayName = ResManager.loadKDString("\u5c0f\u4e8e", "CheckVerifyBillPlugin_6", "fi-arapcommon", new Object[0]);
                break;
            case "=":
                cpDisplayName = ResManager.loadKDString("\u7b49\u4e8e", "CheckVerifyBillPlugin_7", "fi-arapcommon", new Object[0]);
                break;
            case "in":
                cpDisplayName = ResManager.loadKDString("\u7b49\u4e8e", "CheckVerifyBillPlugin_7", "fi-arapcommon", new Object[0]);
                break;
            case "<>":
                cpDisplayName = ResManager.loadKDString("\u4e0d\u7b49\u4e8e", "CheckVerifyBillPlugin_8", "fi-arapcommon", new Object[0]);
                break;
            case "not in":
                cpDisplayName = ResManager.loadKDString("\u4e0d\u7b49\u4e8e", "CheckVerifyBillPlugin_8", "fi-arapcommon", new Object[0]);
                break;
            default:
        }

        return cpDisplayName;
    }

    /**
     * 按结算关系读取组织的应付/应收参数（ap_016/ar_016）
     */
    protected boolean getSubmitSettleParam() {
        // The flag stays false unless the settle relation is APPAYSETTLE or RECSETTLE and an org
        // is set; it then reads ap_016 or ar_016 for that org.
        boolean flag = false;
        String settleRelation = (String) this.getModel().getValue("settlerelation");
        if (SettleRelationEnum.APPAYSETTLE.getValue().equals(settleRelation)) {
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            if(org!=null){
            flag = SystemParameterHelper.getAPBooleanParam(org.getLong("id"), "ap_016");
            }
        } else if (SettleRelationEnum.RECSETTLE.getValue().equals(settleRelation)) {
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            if(org!=null){
            flag = SystemParameterHelper.getARBooleanParam(org.getLong("id"), "ar_016");
            }
        }
        return flag;
    }
}
