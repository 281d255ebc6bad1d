/*
 * Edit-form plugin for an AR or AP plan split scheme, with the side decided by the model's entity
 * name in isAr. After create, load and copy it fills the field, detailkey and plankey combos from
 * the finance bill's metadata. The org picker is limited to organizations whose initialization is
 * finished. In the c_entry grid, clicking fieldvalue opens a base-data list whose close callback
 * writes display names and ids into the current row. propertyChanged keeps related columns in step
 * and reverts a plankey whose type does not match its detailkey. A toolbar item opens the split
 * mapping form, and a successful save then runs the enable operation.
 */
package kd.fi.arapcommon.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.arapcommon.form.handler.Handler;
import kd.fi.arapcommon.service.plan.split.helper.PlanSplitMappingServiceHelper;
import kd.fi.arapcommon.util.StringUtils;

/**
 * 收付款计划拆分方案编辑界面
 *
 */
public class PlanSplitSchemeEdit extends AbstractBillPlugIn {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // 字段赋值相关
        addItemClickListeners("d_entrytoolbars");
        addClickListeners("field","fieldvalue");

        // 启用初始化的组织才可以选择
        BasedataEdit orgCtrl = this.getControl("org");
        // The filter is rebuilt each time the picker opens. Only orgs with an ar_init or ap_init
        // record that has isfinishinit true and settlemodel "2" pass, so the list follows current
        // init data.
        orgCtrl.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            QFilter qFilter = new QFilter("isfinishinit", "=", Boolean.TRUE);
            qFilter.and(new QFilter("settlemodel", "=", "2"));
            DynamicObject[] inits = BusinessDataServiceHelper.load(isAr() ? "ar_init" : "ap_init",
                    "id,org", qFilter.toArray());
            Set<Long> orgIds = new HashSet<>(inits.length);
            for (DynamicObject init : inits) {
                // A set is used so that several init records for the same org yield that org id
                // only once.
                orgIds.add(init.getLong("org.id"));
            }
            QFilter orgFilter = new QFilter("id", "in", orgIds);
            showParameter.getListFilterParameter().setFilter(orgFilter);
        });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 给编码字段设置下拉值
        setComboEditFields();
    }

    @Override
    public void afterLoadData(EventObject e) {
        // 给编码字段设置下拉值
        setComboEditFields();
    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        // 给编码字段设置下拉值
        setComboEditFields();
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }

    /**
     * 下拉型字段改变事件
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        String key = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        // Only the first change in the set is read, and its row index targets every setValue
        // below.
        Object newValue = changeData[0].getNewValue();
        Object oldValue = changeData[0].getOldValue();
        int currentIndex = changeData[0].getRowIndex();
        IDataModel model = this.getModel();

        if ("detailkey".equals(key)) {
            // 自动匹配映射维度对应的计划行字段
            Map<String, String> dimensionMapping = PlanSplitMappingServiceHelper.getDimensionMapping(isAr());
            // The mapping for the current side turns a detail field name into a plan field name. A
            // cleared detailkey, or one with no mapping entry, sets plankey to null.
            String planKey = newValue == null ? null : dimensionMapping.get(newValue.toString());
            this.getModel().setValue("plankey", planKey, currentIndex);
        }

        if ("field".equals(key) || "condition".equals(key)) {
            // 赋值字段为空
            model.setValue("fieldvalue", "", currentIndex);
            model.setValue("clargevalue", "", currentIndex);
            model.setValue("clargevalue_tag", "", currentIndex);
        }

        if ("fieldvalue".equals(key)) {
            // 冗余字段赋值
            model.setValue("clargevalue_tag", newValue, currentIndex);
        }

        // 选择了计划行字段时，需要校验字段类型与分录行字段是否相同
        if ("plankey".equals(key)) {
            String planKey = (String) this.getModel().getValue("plankey", currentIndex);
            String detailKey = (String) this.getModel().getValue("detailkey", currentIndex);
            // The type check runs only when both keys of the row are set. Both keys are looked up
            // in the same finance bill metadata.
            if (!StringUtils.isEmpty(planKey) && !StringUtils.isEmpty(detailKey)) {
                String billEntity = isAr() ? "ar_finarbill" : "ap_finapbill";
                MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(billEntity);
                IDataEntityProperty planKeyType = dataEntityType.findProperty(planKey);
                IDataEntityProperty detailKeyType = dataEntityType.findProperty(detailKey);
                // Source bill id and source entry id are matched only by value type: the plan
                // field's property type must be java.lang.Long, whatever its property class is.
                if ("e_sourcebillentryid".equals(detailKey)
                        || "e_sourcebillid".equals(detailKey) ) {
                    //映射维度字段与计划行拆分映射字段的类型：若物料行字段为销售订单/采购订单单据时， 单据的值得为表单的主键为Long类型，
                    // 物料下推的行字段的值。
                    if (!"java.lang.Long".equals(planKeyType.getPropertyType().getName())) {
                        getView().showTipNotification(ResManager.loadKDString(
                                "拆分映射维度计划行字段类型需要与物料行字段类型一致，请修改。",
                                "PlanSplitSchemeEdit_0", "fi-arapcommon",
                                new Object[0]));
                        // The previous plankey is restored without firing this branch again.
                        this.getModel().beginInit();
                        this.getModel().setValue("plankey", oldValue, currentIndex);
                        this.getModel().endInit();
                        // The cell is refreshed explicitly so the restored value shows on screen.
                        this.getView().updateView("plankey", currentIndex);
                    }
                } else if (!planKeyType.getClass().equals(detailKeyType.getClass())) {
                    getView().showTipNotification(ResManager.loadKDString(
                            "拆分映射维度计划行字段类型需要与物料行字段类型一致，请修改。",
                            "PlanSplitSchemeEdit_0", "fi-arapcommon",
                            new Object[0]));
                    this.getModel().beginInit();
                    this.getModel().setValue("plankey", oldValue, currentIndex);
                    this.getModel().endInit();
                    this.getView().updateView("plankey", currentIndex);
                }

            }
        }

    }

    @Override
    public void click(EventObject evt) {

        super.click(evt);
        Control source = (Control) evt.getSource();

        String key = source.getKey();
        Handler.handle("fieldvalue", key, this::clickFieldValue);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        String itemKey = evt.getItemKey();
        Handler.handle("set_mapping", itemKey, this::showSplitMappingView);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs event) {
        super.afterDoOperation(event);
        String operateKey = event.getOperateKey();
        if ("save".equals(operateKey)) {
            // The view is refreshed after every save, whatever the result. The enable operation
            // runs only when the save succeeded.
            this.getView().updateView();
            if(event.getOperationResult().isSuccess()) {
                this.getView().invokeOperation("enable");
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        Object returnData = event.getReturnData();
        String actionId = event.getActionId();
        // The action id ties this branch to the list opened by clickFieldValue.
        if ("listCloseCallBack".equals(actionId) && returnData instanceof ListSelectedRowCollection) {
            ListSelectedRowCollection rows = (ListSelectedRowCollection) returnData;
            // An empty selection that carries the clear flag still proceeds. Joining no rows gives
            // empty strings, which clear all three columns.
            if(!rows.isEmpty() || rows.isClearFlag()){
                List<String> primaryKeys = new ArrayList<>(rows.size());
                List<String> names = new ArrayList<>(rows.size());
                for(ListSelectedRow row : rows){
                    primaryKeys.add(String.valueOf(row.getPrimaryKeyValue()));
                    String name = row.getName();
                    // Rows without a name are shown by their number.
                    if(StringUtils.isEmpty(name)){
                        names.add(row.getNumber());
                    }
                    else{
                        names.add(name);
                    }
                }

                //值
                getModel().beginInit();
                int currentIndex = getModel().getEntryCurrentRowIndex("c_entry");
                //文本型冗余字段，用于显示
                String nameValues = String.join(",", names);
                // The display text is capped at 2000 characters. Names past that point are cut off
                // and do not appear.
                if(nameValues.length() > 2000){
                    nameValues = nameValues.substring(0, 2000);
                }
                getModel().setValue("fieldvalue", nameValues, currentIndex);
                //值
                String primaryValues = String.join(",", primaryKeys);
                getModel().setValue("clargevalue_tag", primaryValues, currentIndex);
                // clargevalue keeps at most 255 characters, and clargevalue_tag keeps the full
                // list. For example, 30 ids of 19 digits joined with 29 commas make 599
                // characters. clargevalue gets the first 255 of them, and the tag gets all 599.
                if(primaryValues.length() > 255){
                    getModel().setValue("clargevalue", primaryValues.substring(0, 255), currentIndex);
                }
                else{
                    getModel().setValue("clargevalue", primaryValues, currentIndex);
                }
                getModel().endInit();
                getView().updateView("c_entry");
            }
        }
    }

    private void clickFieldValue() {

        IDataModel model = this.getModel();
        // The row used is the current row of c_entry, the same row closedCallBack later writes to.
        int currentIndex = model.getEntryCurrentRowIndex("c_entry");
        String field = (String) model.getValue("field", currentIndex);
        // Only a row with a chosen field can open a picker. A chosen field that is not base data
        // opens nothing and shows no message.
        if (StringUtils.isNotEmpty(field)) {
            // 获取当前选中的字段，判断字段值类型是否为基础资料
            MainEntityType mainType = EntityMetadataCache.getDataEntityType(getFinEntityName());
            // The field name is resolved against the AR or AP finance bill, the same entity the
            // field combo was built from.
            IDataEntityProperty fieldType = mainType.findProperty(field);
            if (fieldType instanceof BasedataProp) {
                String condition = (String) model.getValue("condition", currentIndex);
                BasedataProp prop = (BasedataProp) fieldType;
                String baseEntity = prop.getBaseEntityId();
                ListShowParameter showListForm;
                // 设置是否为多选,根据基础资料给弹出列表设置showlistform
                if ("in".equals(condition) || "notin".equals(condition)) {
                    showListForm = ShowFormHelper.createShowListForm(baseEntity,true);
                }else{
                    showListForm = ShowFormHelper.createShowListForm(baseEntity,false);
                }
                // 判断是否为组织
                if (fieldType instanceof OrgProp) {
                    // Org fields take the org property's own business filter and custom form
                    // parameters.
                    OrgProp orgProp = (OrgProp) fieldType;
                    QFilter bizOrgFilter = orgProp.getBizOrgFilter();
                    showListForm.getListFilterParameter().setFilter(bizOrgFilter);
                    Map<String, Object> showFormCustomParams = orgProp.getShowFormCustomParams();
                    showListForm.setCustomParams(showFormCustomParams);
                }
                // 是否辅助属性，需要传递辅助属性分类的BillFormId
                if (fieldType instanceof ItemClassProp) {
                    DynamicObjectCollection cEntry = this.getModel().getEntryEntity("c_entry");
                    String billFormId = "";
                    // The bill form comes from the fieldvalue of the first c_entry row whose field
                    // is asstacttype. When no such row exists, the default list form is kept.
                    for (DynamicObject entry : cEntry) {
                        if ("asstacttype".equals(entry.get("field"))) {
                            billFormId = entry.getString("fieldvalue");
                            break;
                        }
                    }
                    if (!"".equals(billFormId)) {
                        showListForm.setBillFormId(billFormId);
                        if ("bos_user".equals(billFormId)) {
                            // User base data is shown through a tree-style list form instead of a
                            // flat list.
                            showListForm.setFormId("bos_usertreelistf7");
                        }
                    }
                }
                showListForm.setShowApproved(true);
                showListForm.setShowUsed(true);
                showListForm.setHasRight(true);
                List<QFilter> qFilters = new ArrayList<>(2);
                // Audited-status and enabled filters are added only when the base entity actually
                // has status or enable properties.
                if(MetadataServiceHelper.getDataEntityType(baseEntity).findProperty("status") != null)
                    qFilters.add(new QFilter("status", "=", "C"));
                if(MetadataServiceHelper.getDataEntityType(baseEntity).findProperty("enable") != null)
                    qFilters.add(new QFilter("enable", "=", "1"));
                showListForm.setListFilterParameter(new ListFilterParameter(qFilters, null));
                showListForm.setCloseCallBack(new CloseCallBack(this, "listCloseCallBack"));
                try {
                    // A failure to open the list is reported as an error notification instead of
                    // propagating.
                    this.getView().showForm( showListForm);
                } catch (Exception e) {
                    getView().showErrorNotification(e.getMessage());
                }
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择字段。",
                    "PlanSplitSchemeEdit_1", "fi-arapcommon",
                    new Object[0]));
        }
    }

    /**
     * 显示拆分映射界面
     */
    private void showSplitMappingView() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(this.getPlanSplitMappingName());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setStatus(OperationStatus.ADDNEW);

        //自定义参数
        Map<String, Object> customParams = new HashMap<>();
        // The mapping record's primary key is passed as the pk custom parameter, while the form
        // itself opens in ADDNEW status.
        DynamicObject planSplitMapping = PlanSplitMappingServiceHelper.getPlanSplitMapping(getPlanSplitMappingName());
        customParams.put("pk", planSplitMapping.getPkValue());

        formShowParameter.setCustomParams(customParams);
        this.getView().showForm(formShowParameter);
    }

    /**
     * 设置下拉型字段值
     */
    private void setComboEditFields() {
        // 设置字段下拉值
        ComboEdit fields = getControl("field");
        List<ComboItem> itemFields = new ArrayList<>(64);
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(getFinEntityName());
        Map<String, IDataEntityProperty> allFields = entityType.getAllFields();
        allFields.forEach((key, value) -> {
            // Only fields that the main entity returns from getProperty are offered, and only if
            // they are base data, text, combo or boolean. Each item's value is the full field
            // name.
            if (entityType.getProperty(key) != null
                    && (value instanceof BasedataProp || value instanceof TextProp
                    || value instanceof ComboProp || value instanceof BooleanProp)) {
                FilterField field = ((IFieldHandle) value).createFilterField(entityType, key);
                // The splitscheme field itself is left out of the field combo.
                if (!"splitscheme".equals(field.getFieldName())) {
                    LocaleString caption = field.getCaption();
                    String fullFieldName = field.getFullFieldName();
                    ComboItem item = new ComboItem(caption, fullFieldName);
                    itemFields.add(item);
                }
            }
        });
        fields.setComboItems(itemFields);

        // 设置拆分映射维度字段
        Map<String, EntityType> allEntities = entityType.getAllEntities();

        // 分录行
        ComboEdit detailKeyFields = getControl("detailkey");
        // The detail entry is entry on the AR side and detailentry on the AP side. Every field of
        // it is offered, with no type filter.
        EntityType detailEntityType = allEntities.get(getDetailEntryName());
        Map<String, IDataEntityProperty> detailFields = detailEntityType.getFields();
        List<ComboItem> detailItems = new ArrayList<>(detailFields.size());
        detailFields.forEach((key, value) -> {
            FilterField field = ((IFieldHandle) value).createFilterField(entityType, key);
            LocaleString caption = field.getCaption();
            String fieldName = field.getFieldName();
            // The item value is the plain field name. propertyChanged later passes this name to
            // findProperty on the finance bill.
            ComboItem item = new ComboItem(caption, fieldName);
            detailItems.add(item);
        });
        detailKeyFields.setComboItems(detailItems);

        // 计划行
        ComboEdit planKeyFields = getControl("plankey");
        // The plan entry has the same key on both sides, and its field names fill the plankey
        // combo in the same way.
        EntityType planEntityType = allEntities.get(getPlanEntryName());
        Map<String, IDataEntityProperty> planFields = planEntityType.getFields();
        List<ComboItem> planItems = new ArrayList<>(planFields.size());
        planFields.forEach((key, value)-> {
            FilterField field = ((IFieldHandle) value).createFilterField(entityType, key);
            LocaleString caption = field.getCaption();
            String fieldName = field.getFieldName();
            ComboItem item = new ComboItem(caption, fieldName);
            planItems.add(item);
        });
        planKeyFields.setComboItems(planItems);
    }

    /**
     * 应收/应付单标识
     * @return 实体标识
     */
    private String getFinEntityName(){
        return isAr() ? "ar_finarbill" : "ap_finapbill";
    }

    /**
     * 分录行标识
     * @return 实体标识
     */
    private String getDetailEntryName(){
        return isAr() ? "entry" : "detailentry";
    }

    /**
     * 计划行标识
     * @return 实体标识
     */
    private String getPlanEntryName(){
        return "planentity";
    }

    /**
     * 拆分映射实体标识
     * @return 拆分方案实体标识
     */
    private String getPlanSplitMappingName(){
        return isAr() ? "ar_plansplit_mapping" : "ap_plansplit_mapping";
    }

    /**
     * 是否应收
     * @return boolean
     */
    private boolean isAr(){
        // Any entity name other than ar_plansplit_scheme counts as the AP side.
        return "ar_plansplit_scheme".equals(getModel().getDataEntityType().getName());
    }
}
