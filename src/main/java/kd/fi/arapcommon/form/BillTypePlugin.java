/*
 * Keeps an AR or AP bill's business type and its entry line types consistent, and filters the
 * lookup lists for line type, business type, material and counterparty. The bill type limits the
 * business types, the business type limits and supplies default line types, and the line type
 * limits the materials. Most steps run only when the organization parameter is on; getParam
 * fetches it through LineTypeHelper and caches it per organization id in paramCache. Field keys
 * depend on the entity: ap_finapbill uses its own keys, and every other entity uses the
 * billtype/entry/e_ keys. beforeDoOperation sets isCopyEntryRow and afterDoOperation clears it, so
 * afterAddRow skips defaulting while rows are copied.
 */
package kd.fi.arapcommon.form;

import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.helper.DynamicObjectHelper;
import kd.fi.arapcommon.helper.LineTypeHelper;

/**
 * @description: 单据类型bill插件,包括biztype属性
 */
public class BillTypePlugin extends AbstractFormPlugin implements BeforeF7SelectListener, AfterF7SelectListener {

    /**
     * Each of these keys names both the model property and the view control, so it serves for
     * getValue/setValue and for getControl.
     */
    private static final String BIZTYPE = "biztype";

    private static final String LINETYPE = "linetype";
    
    // 参数缓存<orgid, param>
    private Map<Long, Boolean> paramCache = new HashMap<>(8);
    
    //是否触发行复制
    private boolean isCopyEntryRow = false;
    
    /**
     * 注册事件监听器
     *
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit lineTypeControl = (BasedataEdit)this.getView().getControl(LINETYPE);
        lineTypeControl.addBeforeF7SelectListener(this);
        BasedataEdit bizTypeControl = (BasedataEdit)this.getView().getControl(BIZTYPE);
        bizTypeControl.addBeforeF7SelectListener(this);
        // The material control key comes from the entity, so the same listener serves both bill
        // layouts; only material also gets the after-select listener, which copies line types to
        // rows added by multi-select.
        BasedataEdit materialControl = (BasedataEdit)this.getView().getControl(getMaterialKey());
        materialControl.addBeforeF7SelectListener(this);
        materialControl.addAfterF7SelectListener(this);
        BasedataEdit asstactControl = (BasedataEdit)this.getView().getControl("asstact");
        asstactControl.addBeforeF7SelectListener(this);
    }

    /**
     * 行类型、业务类型、物料、往来户字段加过滤条件
     *
     * @param beforeF7SelectEvent
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String key = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        DynamicObject billType = (DynamicObject) this.getModel().getValue(getBillTypeFieldKey());
        DynamicObject bizType = (DynamicObject) this.getModel().getValue(BIZTYPE);
        // The switch uses the property name, so the "material" and "e_material" cases lead both
        // entity variants to the same branch.
        switch (key){
            case LINETYPE:
                if(bizType == null){
                    // 未选择业务类型,则不能选择行类型
                    QFilter filter = new QFilter("id", "=", 0L);
                    // setFilter puts this single id = 0 condition in place of the list filter.
                    showParameter.getListFilterParameter().setFilter(filter);
                    return;
                } else {
                    // Only line types that LineTypeHelper links to the selected business type
                    // remain in the list.
                    Set<Long> lineTypeIds = LineTypeHelper.getAllLineTypeIds(bizType.getLong("id"));
                    QFilter lineTypeFilter = new QFilter("id", "in", lineTypeIds);
                showParameter.getListFilterParameter().setFilter(lineTypeFilter);
                }
                break;
            case BIZTYPE:
                // With no bill type, billTypeId stays 0L and is still passed to getAllBizTypeIds.
                long billTypeId = 0L;
                if(!ObjectUtils.isEmpty(billType)){
                    billTypeId = billType.getLong("id");
                }
                List<Long> bizTypes = LineTypeHelper.getAllBizTypeIds(billTypeId);
                QFilter qFilter = new QFilter("id", "in", bizTypes);
                showParameter.getListFilterParameter().setFilter(qFilter);
                break;
            case "material":
            case "e_material":
                // 根据行类型进行过滤
                //如果没有设置核算组织的参数，则不过滤
                DynamicObject org = (DynamicObject) this.getModel().getValue("org");
                // When no organization is set or its parameter is off, the method returns before
                // adding any filter, so the material list opens unfiltered.
                if(ObjectUtils.isEmpty(org)) {
                	return;
                }
                Boolean param = getParam(org.getLong("id"));
                if(!param) {
                	return;
                }
                // The line type is read from the entry's current row, which is the row whose
                // material cell opened the lookup.
                int index = this.getModel().getEntryCurrentRowIndex(getDetailEntryKey());
                DynamicObject lineType = (DynamicObject) this.getModel().getValue(LINETYPE, index);
                if(billType == null || bizType == null || lineType == null){
                    // 未选择单据类型、业务类型、行类型，则不能选择任何物料
                    QFilter filter = new QFilter("id", "=", 0L);
                    showParameter.getListFilterParameter().setFilter(filter);
                    return;
                } else {
                    // 如果选择了行类型，则根据行类型过滤物料
                    List<QFilter> qFilters = new LinkedList<>();
                    QFilter[] materialFilters = LineTypeHelper.getMaterialFilterByLineType(billType.getLong("id"),
                            bizType.getLong("id"), lineType.getLong("id"));
                    if(materialFilters != null){
                        // Only the value of the first returned filter is used; it becomes a
                        // subquery that keeps materials whose service attribute row matches that
                        // value.
                        Object value = materialFilters[0].getValue();

                        QFilter materialIdFilter =  QFilter.sqlExpress("id", "in",
                                "(select fid from t_bd_mtsserviceattribute where fbasedataid = " +  value + ")");
                        qFilters.add(materialIdFilter);
                    }

                    // 业务领域为6时只允许选择启用VMI的物料
                    if("6".equals(bizType.getString("domain"))){
                        qFilters.add(new QFilter("enablevmi", "=", Boolean.TRUE));
                    }

                    // 委外加工物料条件过滤
                    if("604".equals(bizType.getString("number")) || "6041".equals(bizType.getString("number"))){
                        qFilters.add(new QFilter("enableproduct", "=", Boolean.TRUE));
                    }
                    if("115".equals(bizType.getString("number")) || "1151".equals(bizType.getString("number"))){
                        qFilters.add(new QFilter("enableoutsource", "=", Boolean.TRUE));
                    }

                    // These conditions are added to the list's existing filters instead of
                    // replacing them, as the line type and business type branches do. Example: a
                    // business type with domain "6" and number "604" adds the service attribute
                    // subquery (when filters came back), enablevmi and enableproduct.
                    showParameter.getListFilterParameter().getQFilters().addAll(qFilters);
                }

                break;
            case "asstact":
                DynamicObject orgObj = (DynamicObject) this.getModel().getValue("org");
                if(ObjectUtils.isEmpty(orgObj)) {
                	return;
                }
                Boolean lineTypeParam = getParam(orgObj.getLong("id"));
                if(!lineTypeParam) {
                	return;
                }
                // A filter applies only when the counterparty type is bd_supplier and the business
                // type's domain is "6"; every other combination leaves the counterparty list
                // unfiltered.
                String asstactType = (String) this.getModel().getValue("asstacttype");
                if(bizType != null && "bd_supplier".equals(asstactType)) {
                    String domain = bizType.getString("domain");
                    // 业务领域为6时供应商只允许选择启用VMI的
                    if(!"6".equals(domain)){
                        return;
                    }
                    QFilter supplierFilter = new QFilter("enablevmi", "=", Boolean.TRUE);
                    showParameter.getListFilterParameter().setFilter(supplierFilter);
                } else {
                	return;
                }
                break;
        }
    }

    /**
     * 物料多选加行后，新增行带出当前行的行类型
     *
     * @param afterF7SelectEvent
     */
    @Override
    public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {
        // The source control's key decides whether the selection was for a material field.
        Control source = (Control) afterF7SelectEvent.getSource();
        String key = source.getKey();
        if("e_material".equals(key) || "material".equals(key)) {
            // 获取当前行的行号
            int currentRowIndex = afterF7SelectEvent.getCurrentRowIndex();
            // 获取选中的行集合
            ListSelectedRowCollection listSelectedRowCollection = afterF7SelectEvent.getListSelectedRowCollection();
            // 选中的大于1表示有加行
            if(listSelectedRowCollection.size() > 1) {
                // 获取当前行的行类型
                DynamicObject lineType = (DynamicObject) this.getModel().getValue(LINETYPE, currentRowIndex);
                // When the current row has no line type, 0L is written to the added rows.
                long lineTypeId = lineType == null ? 0L : lineType.getLong("id");
                // 加行后，属于批录入，如果没有选行类型录入，将默认为空
                for (int i = 1; i < listSelectedRowCollection.size(); i++) {
                    // The added rows are taken to be the ones directly below the current row.
                    // Example: picking 3 materials on row 2 copies row 2's line type to rows 3 and
                    // 4.
                    this.getModel().setValue(LINETYPE, lineTypeId, currentRowIndex + i);
                }
            }
        }
    }

    /**
     * 新单则赋上默认的行类型、业务类型
     *
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Bills created through the web API keep the values they were sent, with no defaults
        // added.
        if("true".equals(getPageCache().get("isWebApi"))){// webapi接口方式新增单据，不进行后面操作
            return;
        }
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if(ObjectUtils.isEmpty(org)) {
        	return;
        }
        long orgId = org.getLong("id");
        Boolean param = getParam(orgId);
        if(!param) {
        	return;
        }
        DynamicObject billType = (DynamicObject) this.getModel().getValue(getBillTypeFieldKey());
        if(ObjectUtils.isEmpty(billType)){
            return;
        }
        // The business type must be set first, because the default line type is looked up from its
        // id.
        long defaultBizTypeId = LineTypeHelper.getDefaultBizTypeId(billType.getLong("id"));
        this.getModel().setValue(BIZTYPE, defaultBizTypeId);
        long defaultLineTypeId = LineTypeHelper.getDefaultLineTypeId(defaultBizTypeId);
        // Only the first entry row gets the default; rows added later are filled by afterAddRow.
        this.getModel().setValue(LINETYPE, defaultLineTypeId, 0);   // 默认填充第1行
    }

    /**
     * 复制数据后，若组织参数未开启，则需将单据和分录的业务类型和行类型置空
     *
     * @param e
     */
    @Override
    public void afterCopyData(EventObject e) {
        // Once the parameter is off, a copied bill carries no business type or line types; when it
        // is on, the copied values are kept.
        super.afterCopyData(e);

        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if(ObjectUtils.isEmpty(org)) {
            return;
        }
        long orgId = org.getLong("id");
        Boolean param = getParam(orgId);
        if(!param) {
            this.getModel().setValue(BIZTYPE, null);
            int entryRowCount = this.getModel().getEntryRowCount(getDetailEntryKey());
            for (int i = 0; i < entryRowCount; i++) {
                this.getModel().setValue(LINETYPE, null, i);
            }
        }
    }


    /**
     * With the parameter on, the business type is shown and both fields are required. With it off,
     * the business type is hidden, except for the two bill type numbers checked below, where it
     * stays visible and both fields become optional.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if(ObjectUtils.isEmpty(org)) {
        	return;
        }
        long orgId = org.getLong("id");
        Boolean param = getParam(orgId);
        if(!param) {
            DynamicObject billType = (DynamicObject) this.getModel().getValue(getBillTypeFieldKey());
            if(!ObjectUtils.isEmpty(billType)
                    && ("arfin_borrowar_BT_S".equals(billType.getString("number"))
                    || "ApFin_borr_BT_S".equals(billType.getString("number"))
            )){
                this.getView().setVisible(true, BIZTYPE);
                BasedataEdit bizTypeControl = (BasedataEdit)this.getView().getControl(BIZTYPE);
                bizTypeControl.setMustInput(false);
                BasedataEdit lineTypeControl = (BasedataEdit)this.getView().getControl(LINETYPE);
                lineTypeControl.setMustInput(false);
                return;
            }

            // Only the business type is hidden here; the line type control's visibility and
            // required flag are left as they were.
            this.getView().setVisible(false, BIZTYPE);
            return;
        }
        BasedataEdit lineTypeControl = (BasedataEdit)this.getView().getControl(LINETYPE);
        lineTypeControl.setMustInput(true);
        this.getView().setVisible(true, BIZTYPE);
        BasedataEdit bizTypeControl = (BasedataEdit)this.getView().getControl(BIZTYPE);
        bizTypeControl.setMustInput(true);
    }

    // 行类型变更时，清空不匹配的物料或费用项目
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first entry of the change set is read, so when one event changes several rows,
        // only one row is checked.
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        ChangeData[] changeValues = e.getChangeSet();
        Object newValue = changeValues[0].getNewValue();  // 新的值
        int currentIndex = changeValues[0].getRowIndex();   // 变更的行
        if(LINETYPE.equals(key)){
            if(newValue == null){
                return;
            }
            // The line type's service attribute is looked up in bd_serviceattribute to learn which
            // entity it applies to, materials or expense items.
            Long lineTypeServiceAttributeId = ((DynamicObject) newValue).getLong("serviceattribute.id");
            DynamicObject relatedEntity = QueryServiceHelper.queryOne("bd_serviceattribute", "entity.number",
                    new QFilter[]{new QFilter("id", "=", lineTypeServiceAttributeId)});
            String entityNumber = relatedEntity.getString("entity.number");
            if("bd_material".equals(entityNumber)){
                DynamicObject material = (DynamicObject) this.getModel().getValue(getMaterialKey(), currentIndex);
                if(material == null){
                    return;
                }
                // The material's multi-valued service attributes are reduced to an id list.
                // Example: if the material has attributes 11 and 12 and the new line type needs
                // 13, the material is cleared.
                DynamicObjectCollection materialServiceAttrributes =  material.getDynamicObjectCollection("serviceattribute");
                List<Object> materialServiceAttrributeIds = DynamicObjectHelper.getIdList4MultiBase(materialServiceAttrributes);
                // 物料和行类型是否匹配
                if(!materialServiceAttrributeIds.contains(lineTypeServiceAttributeId)){
                    this.getModel().setValue(getMaterialKey(), null, currentIndex);
                }
            } else if("er_expenseitemedit".equals(entityNumber)){
                // An expense item is always cleared on this path, with no match check.
                this.getModel().setValue(getExpenseItemKey(), null, currentIndex);  // 清空费用项目
            }
        }
    }

    /**
     * Delegates to the base class only.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
    }
    
    // 记录行复制标志，行复制时不自动填充行类型
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The operate key tells a row copy apart from every other operation.
        AbstractOperate op = (AbstractOperate) args.getSource();
        String key = op.getOperateKey();
        // The flag is set here and reset in afterDoOperation once the row copy has finished.
        if(Objects.equals("copyentryrow", key)) {
        	isCopyEntryRow = true;
        }
    }
    
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // The flag is cleared after every operation, not only after a row copy.
        isCopyEntryRow = false;
    }
    
    // 新增分录行时自动填充行类型
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        EntryProp entryProp = e.getEntryProp();
        // Defaults apply only to new rows of the detail entry, and not during a row copy, so
        // copied rows keep the line type copied with them.
        if (!isCopyEntryRow && getDetailEntryKey().equals(entryProp.getName())) {
            DynamicObject bizType = (DynamicObject) this.getModel().getValue(BIZTYPE);
            if(bizType == null){
                return;
            }
            // Every new row gets the default line type of the current business type; with no
            // business type, the rows are left as they are.
            long lineTypeId = LineTypeHelper.getDefaultLineTypeId(bizType.getLong("id"));
            for(RowDataEntity row : e.getRowDataEntities()){
                // beginInit/endInit set the value without raising the property-changed handling,
                // so propertyChanged does not clear the material. The view is therefore not
                // refreshed by the change, and updateView redraws the cell.
                this.getModel().beginInit();
                this.getModel().setValue(LINETYPE, lineTypeId, row.getRowIndex());
                this.getModel().endInit();
                this.getView().updateView(LINETYPE, row.getRowIndex());
            }
        } else {
            return;
        }
    }

    @Override
    public void afterImportData(ImportDataEventArgs e) {
        // Only when the organization parameter is on are imported values checked and replaced.
        super.afterImportData(e);
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if(ObjectUtils.isEmpty(org)) {
        	return;
        }
        long orgId = org.getLong("id");
        Boolean param = getParam(orgId);
      //参数未勾选则不校验
        if(!param) {
        	return;
        }
        // 支持保留业务类型
        this.getModel().setValue(BIZTYPE, getBizTypeIdafterImport());

        for (int i = 0, count = this.getModel().getEntryRowCount(getDetailEntryKey()); i < count; i++) {
            this.getModel().setValue(LINETYPE, getLineTypeafterImport(i), i);
            // Each row's material name is also rebuilt from its material.
            this.getModel().setValue("materialname", getMaterialNameafterImport(i), i);
        }
    }

    /**
     * An imported business type is kept only when it belongs to the bill type; otherwise the bill
     * type's default is used, and 0L is returned when no bill type is set.
     */
    private long getBizTypeIdafterImport(){
        // 获取应收单的单据类型
        DynamicObject billType = (DynamicObject) this.getModel().getValue(getBillTypeFieldKey());
        if(ObjectUtils.isEmpty(billType)){
            return 0L;
        }
        
        // 获取应收主表对应的业务类型
        DynamicObject bizType = (DynamicObject) this.getModel().getValue(BIZTYPE);
        // 判断业务类型是否在选中的单据类型中
        if(bizType != null && LineTypeHelper.checkBizTypeinBillType(
                bizType.getLong("id"), billType.getLong("id"))){
            return bizType.getLong("id");
        }
        // 不存在，则取选中的单据类型对应的默认业务类型
        return LineTypeHelper.getDefaultBizTypeId(billType.getLong("id"));
    }

    /**
     * The row's line type is kept only when it belongs to the current business type; otherwise
     * that business type's default is used, and 0L is returned when no business type is set.
     */
    private long getLineTypeafterImport(int index){
        // 获取应收单的业务类型
        DynamicObject bizType = (DynamicObject) this.getModel().getValue(BIZTYPE);
        if(ObjectUtils.isEmpty(bizType)){
            return 0L;
        }
        // 获取应收分录对应的行类型
        DynamicObject lineType = (DynamicObject) this.getModel().getValue(LINETYPE, index);
        // 判断行类型是否在选中的业务类型中
        if(lineType != null && LineTypeHelper.checkLineTypeinBizType(
                lineType.getLong("id"), bizType.getLong("id"))){
            return lineType.getLong("id");
        }
        // 不存在，则取选中的业务类型对应的默认行类型
        return LineTypeHelper.getDefaultLineTypeId(bizType.getLong("id"));
    }

    /**
     * Returns an empty name when the row has no material or the material's isdisposable flag is
     * set; otherwise returns its localized name.
     */
    private String getMaterialNameafterImport(int index){
        String materialName = "";
        DynamicObject material = (DynamicObject) this.getModel().getValue(getMaterialKey(), index);
        if(ObjectUtils.isEmpty(material)){
            return materialName;
        }
        boolean isDisposable = material.getBoolean("isdisposable");
        if(!isDisposable){
            materialName = material.getLocaleString("name").toString();
        }
        return materialName;
    }
    
    /**
     * The cache is checked first, and a miss, including a null cached value, fetches from
     * LineTypeHelper and stores the result, so each organization is fetched once per plugin
     * instance unless the helper returns null.
     */
    private Boolean getParam(long orgId) {
    	Boolean param = null;
    	if(!ObjectUtils.isEmpty(paramCache)) {
    		param = paramCache.get(orgId);
    	}
    	if(param == null) {
    		param = LineTypeHelper.getParam(orgId, isAr());
    		paramCache.put(orgId, param);
    	}
    	return param;
    }
    
    /**
     * 根据实体判断是否为应收单据
     * @return
     */
    private boolean isAr() {
    	// Any entity name containing "ap_" counts as payable, and all others count as receivable.
    	// Example: "ap_finapbill" gives false.
    	boolean isAr = true;
    	String entityKey = this.getModel().getDataEntityType().getName();
    	if(entityKey.contains("ap_")) {
    		isAr = false;
    	}
    	return isAr;
    }
    
    /**
     * This method and the three key getters below match the exact name "ap_finapbill" and give it
     * its own field keys; every other entity, including other payable entities, gets the billtype,
     * entry, e_material and e_expenseitem keys.
     */
    private String getBillTypeFieldKey() {
    	String billEntitykey = this.getModel().getDataEntityType().getName();
    	return "ap_finapbill".equals(billEntitykey) ? "billtypeid" : "billtype";
    }
    
    private String getDetailEntryKey() {
    	String billEntitykey = this.getModel().getDataEntityType().getName();
    	return "ap_finapbill".equals(billEntitykey) ? "detailentry" : "entry";
    }
    
    private String getMaterialKey() {
    	String billEntitykey = this.getModel().getDataEntityType().getName();
    	return "ap_finapbill".equals(billEntitykey) ? "material" : "e_material";
    }
    
    private String getExpenseItemKey() {
    	String billEntitykey = this.getModel().getDataEntityType().getName();
    	return "ap_finapbill".equals(billEntitykey) ? "expenseitem" : "e_expenseitem";
    }
}
