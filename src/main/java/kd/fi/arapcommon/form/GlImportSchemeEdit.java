/*
 * Maintains a scheme that imports opening receivable or payable documents by account, one entry
 * row per account and target document. Field-change handlers reset everything that depends on a
 * changed value along two chains on each row: import object → bill type → business type → line
 * type → material, and account → accounting dimension → mapping fields. F7 listeners registered in
 * registerListener narrow each lookup by the values already chosen on the current row. Clicking a
 * mapping-name field opens the botp_selectfield picker with a property tree of the target
 * document, and closedCallBack writes the picked property back to the row. The execute button
 * checks for unsaved data and existing imported documents before invoking the execute operation,
 * and afterDoOperation reports its result.
 */
package kd.fi.arapcommon.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.botp.EntityParseHelper;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.metadata.treebuilder.PropTreeBuildOption;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.helper.LineTypeHelper;
import kd.fi.arapcommon.helper.MaterialFilterHelper;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.EntityMetadataUtils;
import kd.fi.arapcommon.util.GLUtils;

/**
 * @Description 期初导入方案编辑插件
 */
public class GlImportSchemeEdit extends AbstractBasePlugIn {

    /**
     * Form id of the modal field picker opened by showSelectFieldForm. Its close callback carries
     * the clicked control key as action id, which closedCallBack turns into the target field keys.
     */
    private static final String BOTP_SELECTFIELD = "botp_selectfield";

    /**
     * Key of the entry entity that holds one mapping row per account. It is also the current
     * entity used when building the balance-field tree for any import object except ap_finapbill,
     * which uses detailentry.
     */
    private static final String ENTRY = "entry";

    /**
     * 映射字段名 e_mappingfieldname1 ~ 6
     */
    private static final String E_MAPPINGFIELDNAME = "e_mappingfieldname";

    /**
     * Prefix of the six property-name fields paired with E_MAPPINGFIELDNAME by the same numeric
     * suffix. Removing "name" from e_mappingfieldname3 gives e_mappingfield3, which closedCallBack
     * relies on.
     */
    private static final String E_MAPPINGFIELD = "e_mappingfield";

    /**
     * Combo holding a document entity key such as ar_finarbill; entityObjectComboEdit fills its
     * items according to the app.
     */
    private static final String E_ENTITYOBJECT = "e_entityobject";

    private static final String E_BIZTYPE = "e_biztype";

    private static final String E_LINETYPE = "e_linetype";

    private static final String E_BILLTYPE = "e_billtype";

    private static final String E_MATERIAL = "e_material";

    /**
     * Used bare for the row's main dimension and with suffixes 1 to 6 for the account's other
     * dimensions, which asstactitemChanged fills.
     */
    private static final String E_ASSTACTITEM = "e_asstactitem";

    private static final String E_ASSTACTTYPE = "e_asstacttype";

    private static final String E_ACCOUNT = "e_account";

    private static final String E_EXPENSEITEM = "e_expenseitem";

    private static final String E_APPAYPROPERTY = "e_appayproperty";

    private static final String E_ARPAYPROPERTY = "e_arpayproperty";

    /**
     * Reset to 0 whenever the account or the import object of a row changes.
     */
    private static final String E_BALANCEDC = "e_balancedc";

    private static final String E_PAYMENTTYPE = "e_paymenttype";

    private static final String E_RECTYPE = "e_rectype";

    /**
     * Header field copied from the show parameter on creation. "ap" selects payable behaviour in
     * the combo and dimension handling, and "ar" selects the receivable side of the line type
     * parameter.
     */
    private static final String APPID = "appid";

    private static final String E_BALANCETYPE = "e_balancetype";

    /**
     * Property key that holds the balance amount on the target document. entityobjectChanged
     * presets it, and the picker can replace it.
     */
    private static final String E_BALANCEMAPPINGFIELD = "e_balancemappingfield";

    /**
     * Caption paired with E_BALANCEMAPPINGFIELD. propertyChanged puts back the old value when it
     * is cleared, so it changes only through the picker.
     */
    private static final String E_BALANCEMAPPINGFIELDNAME = "e_balancemappingfieldname";

    /**
     * Stamps the app id of the show parameter into a new scheme. entityObjectComboEdit,
     * isLineType, materialFilter and asstactitemChanged read it later to choose payable or
     * receivable behaviour.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.getModel().setValue(APPID, this.getView().getFormShowParameter().getAppId());
    }

    /**
     * Click listeners on the six mapping-name fields and on the balance-name field route those
     * clicks to click(). The F7 filters are registered once here, and each one is evaluated when
     * its lookup opens, reading the current row at that moment.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Builds the keys e_mappingfieldname1 to e_mappingfieldname6.
        String[] mappingFields = new String[6];
        for (int i = 0; i < 6; i++) {
            mappingFields[i] = E_MAPPINGFIELDNAME + (i + 1);
        }
        addClickListeners(mappingFields);
        addClickListeners(new String[] {E_BALANCEMAPPINGFIELDNAME});
        accountViewFilter();
        asstacttTypeFilter();
        billTypeFilter();
        expenseitemFilter();
        lineTypeFilter();
        bizTypeFilter();
        materialFilter();
    }

    @Override
    public void afterBindData(EventObject e) {
        // Combo items are set before enable states are computed, and every loaded row gets
        // business type and line type enabled or disabled from its own import object.
        super.afterBindData(e);

        this.entityObjectComboEdit();
        // Computed once for all rows because it depends only on the header fields useorg and
        // appid.
        boolean isLineType = isLineType();
        DynamicObjectCollection entries = this.getModel().getEntryEntity(ENTRY);
        for (int i = 0; i < entries.size(); i++) {
            Object entityObject = entries.get(i).get(E_ENTITYOBJECT);
            controlEnable(entityObject, i, isLineType);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first entry of the change set is read, so its row index identifies the edited
        // entry row for all handlers below.
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        IDataModel model = this.getModel();
        ChangeData[] changeDatas = e.getChangeSet();
        Object newValue = changeDatas[0].getNewValue();
        Object oldValue = changeDatas[0].getOldValue();
        int iRow = changeDatas[0].getRowIndex();

        // Returns when the old and new values are the same object, so no reset chain runs for such
        // a change.
        if (newValue == oldValue) {
            return;
        }

        // 清空映射字段名时，同时清空映射字段
        if (key.startsWith(E_MAPPINGFIELDNAME) && EmptyUtils.isEmpty(newValue)) {
            // For example, clearing e_mappingfieldname4 gives seq "4", so e_mappingfield4 on the
            // same row is cleared too. The balance-name key does not start with this prefix and is
            // not affected.
            String seq = StringUtils.removeStart(key, E_MAPPINGFIELDNAME);
            model.setValue(E_MAPPINGFIELD + seq, null, iRow);
        }

        // 余额映射字段名只能从单据上选择，清空时恢复原值
        switch (key) {
            // Each handler first clears the fields on the row that depend on the changed value and
            // then fills defaults.
            case E_ACCOUNT:
                accountViewChanged(newValue, iRow);
                break;
            case E_ASSTACTITEM:
                asstactitemChanged(newValue, iRow);
                break;
            case E_ENTITYOBJECT:
                entityobjectChanged(newValue, iRow);
                break;
            case E_BALANCEMAPPINGFIELDNAME:
                // Writing the old value back means this caption can only be replaced through the
                // picker in click and closedCallBack, never cleared by hand.
                if (EmptyUtils.isEmpty(newValue)) {
                    this.getModel().setValue(E_BALANCEMAPPINGFIELDNAME, oldValue);
                }
                break;
            // Business type, line type and material lookups filter on the bill type directly or
            // through the chain, so stale choices are cleared. Expense item is cleared here as
            // well.
            case E_BILLTYPE:
                model.setValue(E_BIZTYPE, null, iRow);
                model.setValue(E_LINETYPE, null, iRow);
                model.setValue(E_MATERIAL, null, iRow); // 物料在录入时按单据类型、业务类型、行类型筛选
                model.setValue(E_EXPENSEITEM, null, iRow);
                break;
            default:
                break;
        }
    }

    /**
     * 工具栏点击事件
     * 
     * @param evt 事件
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        // Toolbar keys are compared in lower case, so the case of the configured key does not
        // matter.
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key.toLowerCase(Locale.ENGLISH)) {
            // Opens the import log list in a new main tab and passes the scheme id as the custom
            // parameter "schemeid" so the list can show this scheme's logs.
            case "viewlog": {
                ListShowParameter listShowParameter = new ListShowParameter();
                String formId = "ar_glimportlog";
                listShowParameter.setBillFormId(formId);
                listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                // 带入导入方案，查询日志
                long pk = (Long)this.getModel().getValue("id");
                listShowParameter.setCustomParam("schemeid", pk);
                this.getView().showForm(listShowParameter);
                break;
            }
            case "bar_execute": {
                // Execution runs on the saved scheme, so unsaved edits block it with a tip instead
                // of importing from stale data.
                boolean isDataChanged = this.getModel().getDataChanged();
                if (isDataChanged) {
                    getView().showTipNotification(ResManager.loadKDString("请先保存，再执行导入。",
                        "GlImportSchemeEdit_8", "fi-arapcommon", new Object[0]));
                    return;
                }
                // Collects the account ids of all rows into a set, so two rows on one account give
                // a single id. It then queries already imported documents of this settlement
                // organization for those accounts.
                DynamicObject org = (DynamicObject)this.getModel().getValue("useorg");
                long orgPk = org.getLong("id");
                DynamicObjectCollection entry = this.getModel().getEntryEntity(ENTRY);
                Set<Long> accountPks = entry.stream().map(i -> i.getLong("e_account.id")).collect(Collectors.toSet());
                QFilter qFilter = new QFilter("org", "=", orgPk);
                QFilter acFilter = new QFilter("account", "in", accountPks);
                DynamicObjectCollection glimports =
                    QueryServiceHelper.query("ar_glimportbill", "account.fullname,entitykey,billid", new QFilter[] {qFilter, acFilter});
                // Any hit lists the distinct account full names in a confirmation. The actual run
                // then waits for confirmCallBack under the callback id "execute".
                if (glimports.size() > 0) {
                    Set<String> accounts =
                        glimports.stream().map(e -> e.getString("account.fullname")).collect(Collectors.toSet());
                    this.getView().showConfirm(String.format(
                        ResManager.loadKDString(
                            "结算组织：%1$s 已存在从科目%2$s导入的期初单据，再次导入将删除这些单据重新生成。是否继续导入？",
                            "GlImportSchemeEdit_13", "fi-arapcommon", new Object[0]),
                        org.getString("name"), String.join(",", accounts)), MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener("execute"));
                    // Leaves without invoking, so nothing runs until the user confirms.
                    break;
                }

                // No earlier documents for these accounts, so the operation runs at once without
                // asking.
                this.getView().invokeOperation("execute");
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        // Continues only for the "execute" callback with a Yes result. Any other answer leaves the
        // scheme unchanged and runs nothing.
        super.confirmCallBack(e);
        IFormView view = this.getView();
        String callBackID = e.getCallBackId();
        boolean isOK = Objects.equals(MessageBoxResult.Yes, e.getResult());
        // 用户确认后执行导入
        if (Objects.equals(callBackID, "execute") && isOK) {
            view.invokeOperation("execute");
        }
    }

    /**
     * 根据选择组织，过滤科目
     */
    private void accountViewFilter() {
        // When the lookup opens, the master account book of the settlement organization is read.
        // Without one the user is told and the lookup is cancelled. Otherwise accounts are limited
        // to the book's account table and to accounts with a check item whose enabled dimension
        // type takes values from a source in getMatchAsstactitemSet.
        BasedataEdit accountF7 = (BasedataEdit)this.getControl(E_ACCOUNT);
        accountF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {

            // 按结算组织主账簿的科目表过滤科目
            // 科目核算维度值来源仅限客户，供应商，员工，业务单元
            DynamicObject org = (DynamicObject)this.getModel().getValue("useorg");
            DynamicObject accountBook = GLUtils.getAccountBook4Master(org.getLong("id"));
            ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            if (EmptyUtils.isEmpty(accountBook)) {
                this.getView().showTipNotification(ResManager.loadKDString("结算组织：%s 的会计主账簿不存在或未启用，请维护。",
                    "GlImportSchemeEdit_12", "fi-arapcommon", new Object[] {org.getString("name")}));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            long accounttablePK = accountBook.getLong("accounttable.id");
            QFilter accountFilter = new QFilter("accounttable.id", "in", accounttablePK);

            // The cache map is keyed by id, and those keys become the in-list of allowed dimension
            // ids on the account check items.
            Map<Object, DynamicObject> asstacttypes = BusinessDataServiceHelper.loadFromCache("bd_asstacttype", "id",
                new QFilter[] {new QFilter("valuesource.number", "in", getMatchAsstactitemSet()),
                    new QFilter("enable", "=", Boolean.TRUE)});
            QFilter asstactitemFilter = new QFilter("checkitementry.asstactitem.id", "in", asstacttypes.keySet());
            Map<Object, DynamicObject> account =
                BusinessDataServiceHelper.loadFromCache("bd_accountview", "id", new QFilter[] {accountFilter, asstactitemFilter});
            // When no account passes both filters, the user gets a message and the lookup is
            // cancelled.
            if (account == null || account.isEmpty()) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("结算组织主账簿下找不到核算维度的值来源包含客户、供应商、员工、业务单元的科目。", "GlImportSchemeEdit_11", "fi-arapcommon", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
            }
            // The combined filter replaces any filter already set on the list.
            showParameter.getListFilterParameter().setFilter(accountFilter.and(asstactitemFilter));
        });
    }

    /**
     * 
     * 过滤物料
     * 
     */
    private void materialFilter() {
        BasedataEdit materialF7 = (BasedataEdit)this.getControl(E_MATERIAL);
        materialF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            // The lookup works on the entry row that is current when it opens.
            int currentRow = this.getModel().getEntryCurrentRowIndex(ENTRY);
            DynamicObject org = (DynamicObject)this.getModel().getValue("useorg");
            String appid = (String)this.getModel().getValue(APPID);
            // Without a settlement organization the lookup opens without any material filter from
            // this listener.
            if (ObjectUtils.isEmpty(org)) {
                return;
            }
            String entityobject = (String)this.getModel().getValue(E_ENTITYOBJECT);
            // 应收应付单据按单据类型，业务类型，行类型过滤物料
            if (getBillEntitySet().contains(entityobject)) {
                DynamicObject billType = (DynamicObject)this.getModel().getValue(E_BILLTYPE, currentRow);
                DynamicObject bizType = (DynamicObject)this.getModel().getValue(E_BIZTYPE, currentRow);
                DynamicObject lineType = (DynamicObject)this.getModel().getValue(E_LINETYPE, currentRow);
                // The organization's line type parameter chooses the rule: when it is off,
                // materials follow the bill type number; when it is on, bill type, business type
                // and line type must all be set.
                boolean param = LineTypeHelper.getParam(org.getLong("id"), "ar".equals(appid));
                ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
                if (!param) {
                    filterMaterialByBillType(showParameter, billType, currentRow);
                } else {
                    if (billType == null || bizType == null || lineType == null) {
                        // With any of the three missing, the list is restricted to id 0 instead of
                        // opening unfiltered.
                        QFilter filter = new QFilter("id", "=", 0L);
                        showParameter.getListFilterParameter().setFilter(filter);
                        return;
                    }
                    QFilter[] materialFilters =
                        LineTypeHelper.getMaterialFilterByLineType(billType.getLong("id"), bizType.getLong("id"), lineType.getLong("id"));
                    // Line-type filters are appended to the filters already on the list rather
                    // than replacing them.
                    showParameter.getListFilterParameter().getQFilters().addAll(Arrays.asList(materialFilters));
                }
            }
        });
    }

    /**
     * 过滤业务类型，根据单据类型过滤
     */
    private void bizTypeFilter() {
        // Allowed business types are those LineTypeHelper returns for the current row's bill type.
        // Without a bill type the list is restricted to id 0.
        BasedataEdit bizTypeF7 = (BasedataEdit)this.getControl(E_BIZTYPE);
        bizTypeF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            int currentRow = this.getModel().getEntryCurrentRowIndex(ENTRY);
            DynamicObject billType = (DynamicObject)this.getModel().getValue(E_BILLTYPE, currentRow);
            ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            if (EmptyUtils.isEmpty(billType)) {
                QFilter filter = new QFilter("id", "=", 0L);
                showParameter.getListFilterParameter().setFilter(filter);
                return;
            }
            long billTypeId = billType.getLong("id");
            List<Long> bizTypes = LineTypeHelper.getAllBizTypeIds(billTypeId);
            QFilter qFilter = new QFilter("id", "in", bizTypes);
            showParameter.getListFilterParameter().setFilter(qFilter);
        });
    }

    /**
     * 过滤行类型，按业务类型
     */
    private void lineTypeFilter() {
        // Allowed line types are those linked to the current row's business type. Without a
        // business type the list is restricted to id 0.
        BasedataEdit lineTypeF7 = (BasedataEdit)this.getControl(E_LINETYPE);
        lineTypeF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            int currentRow = this.getModel().getEntryCurrentRowIndex(ENTRY);
            DynamicObject bizType = (DynamicObject)this.getModel().getValue(E_BIZTYPE, currentRow);
            ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            if (bizType == null) {
                QFilter filter = new QFilter("id", "=", 0L);
                showParameter.getListFilterParameter().setFilter(filter);
                return;
            }
            // 查询业务类型关联的行类型
            Set<Long> lineTypeIds = LineTypeHelper.getAllLineTypeIds(bizType.getLong("id"));
            QFilter lineTypeFilter = new QFilter("id", "in", lineTypeIds);
            showParameter.getListFilterParameter().setFilter(lineTypeFilter);
        });
    }

    /**
     * 过滤费用项目
     */
    private void expenseitemFilter() {
        BasedataEdit expenseitemF7 = (BasedataEdit)this.getControl(E_EXPENSEITEM);
        // Matches expense items whose relbilltype contains the display name of the row's import
        // object in the current locale. Without an import object the list is restricted to id 0.
        expenseitemF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            int currentRow = this.getModel().getEntryCurrentRowIndex(ENTRY);
            String entityKey = (String)this.getModel().getValue(E_ENTITYOBJECT, currentRow);
            QFilter filter;
            if (EmptyUtils.isEmpty(entityKey)) {
                filter = new QFilter("id", "=", 0L);
            } else {
                String entityName = EntityMetadataCache.getDataEntityType(entityKey).getDisplayName().getLocaleValue();
                filter = new QFilter("relbilltype", "ftlike", entityName);
            }
            ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
            listFilterParameter.setFilter(filter);

        });
    }

    /**
     * 按导入对象过滤单据类型
     */
    private void billTypeFilter() {
        // Allowed bill types are those whose billformid equals the row's import object key.
        // Without an import object the user is told and the list is restricted to id 0.
        BasedataEdit billTypeF7 = (BasedataEdit)this.getControl(E_BILLTYPE);
        billTypeF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            int currentRow = this.getModel().getEntryCurrentRowIndex(ENTRY);
            String entityKey = (String)this.getModel().getValue(E_ENTITYOBJECT, currentRow);
            ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            QFilter filter;
            if (EmptyUtils.isEmpty(entityKey)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择导入对象。",
                    "GlImportSchemeEdit_7", "fi-arapcommon", new Object[0]));
                filter = new QFilter("id", "=", 0L);
            } else {
                filter = new QFilter("billformid", "=", entityKey);
            }
            ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
            listFilterParameter.setFilter(filter);

        });
    }

    /**
     * 绑定到导入对象更改事件
     * 
     * @param newValue 导入对象变更后值
     * @param iRow 分录行号
     */
    private void entityobjectChanged(Object newValue, int iRow) {
        // Everything tied to the previous import object is cleared first, including all six
        // mapping pairs, so the defaults written afterwards are not wiped by the clearing.
        IDataModel model = this.getModel();
        model.setValue(E_BIZTYPE, null, iRow);
        model.setValue(E_LINETYPE, null, iRow);
        model.setValue(E_BILLTYPE, null, iRow);
        model.setValue(E_MATERIAL, null, iRow);
        model.setValue(E_EXPENSEITEM, null, iRow);
        model.setValue(E_BALANCEDC, 0, iRow);
        model.setValue(E_APPAYPROPERTY, null, iRow);
        model.setValue(E_ARPAYPROPERTY, null, iRow);
        model.setValue(E_PAYMENTTYPE, null, iRow);
        model.setValue(E_RECTYPE, null, iRow);

        for (int i = 1; i <= 6; i++) {
            model.setValue(E_MAPPINGFIELD + i, null, iRow);
            model.setValue(E_MAPPINGFIELDNAME + i, null, iRow);
        }
        // A cleared import object leaves the row empty and does not touch the enable state of
        // business type and line type.
        if (newValue != null) {
            String billEntityKey = newValue.toString();
            // 导入对象为应收应付单据时，带出默认单据类型
            if (getBillEntitySet().contains(billEntityKey)) {
                QFilter billFormFilter = new QFilter("billformid", "=", billEntityKey);
                QFilter isDefaultFilter = new QFilter("isdefault", "=", "1");
                DynamicObject billtype = BusinessDataServiceHelper.loadSingle("bos_billtype", "masterid", new QFilter[] {billFormFilter, isDefaultFilter});
                if (!ObjectUtils.isEmpty(billtype)) {
                    model.setValue(E_BILLTYPE, billtype.getLong("masterid"), iRow);
                }
            }
            // 预付单、预收单带出默认付款、收款类型，并按导入对象设置余额映射字段
            QFilter enableFilter = new QFilter("enable", "=", "1");
            QFilter auditedFilter = new QFilter("status", "=", "C");
            // Each import object gets a preset balance property and caption. For the paid,
            // received and two financial documents it is the single node treeNodeFilter keeps.
            // Both estimated documents default to e_amount, which the picker also allows for them.
            if ("ap_paidbill".equals(billEntityKey)) {
                DynamicObject paymenttype = BusinessDataServiceHelper.loadSingleFromCache("cas_paymentbilltype", new QFilter[] {new QFilter("number", "=", "202"), enableFilter, auditedFilter});
                model.setValue(E_PAYMENTTYPE, paymenttype, iRow);
                model.setValue(E_BALANCEMAPPINGFIELD, "e_actamt", iRow);
                model.setValue(E_BALANCEMAPPINGFIELDNAME,
                    ResManager.loadKDString("明细.付款金额", "GlImportSchemeEdit_15", "fi-arapcommon", new Object[0]), iRow);
            }
            if ("ar_receivedbill".equals(billEntityKey)) {
                DynamicObject rectype = BusinessDataServiceHelper.loadSingleFromCache("cas_receivingbilltype", new QFilter[] {new QFilter("number", "=", "101"), enableFilter, auditedFilter});
                model.setValue(E_RECTYPE, rectype, iRow);
                model.setValue(E_BALANCEMAPPINGFIELD, "e_amount", iRow);
                model.setValue(E_BALANCEMAPPINGFIELDNAME, ResManager.loadKDString("明细.收款金额", "GlImportSchemeEdit_16", "fi-arapcommon", new Object[0]), iRow);
            }
            if ("ap_finapbill".equals(billEntityKey)) {
                model.setValue(E_BALANCEMAPPINGFIELD, "e_pricetaxtotal", iRow);
                model.setValue(E_BALANCEMAPPINGFIELDNAME, ResManager.loadKDString("明细.应付金额", "GlImportSchemeEdit_17", "fi-arapcommon", new Object[0]), iRow);
            }
            if ("ar_finarbill".equals(billEntityKey)) {
                model.setValue(E_BALANCEMAPPINGFIELD, "e_recamount", iRow);
                model.setValue(E_BALANCEMAPPINGFIELDNAME, ResManager.loadKDString("明细.应收金额", "GlImportSchemeEdit_18", "fi-arapcommon", new Object[0]), iRow);
            }
            if ("ap_busbill".equals(billEntityKey)) {
                model.setValue(E_BALANCEMAPPINGFIELD, "e_amount", iRow);
                model.setValue(E_BALANCEMAPPINGFIELDNAME, ResManager.loadKDString("明细.金额", "GlImportSchemeEdit_19", "fi-arapcommon", new Object[0]), iRow);
            }
            if ("ar_busbill".equals(billEntityKey)) {
                model.setValue(E_BALANCEMAPPINGFIELD, "e_amount", iRow);
                model.setValue(E_BALANCEMAPPINGFIELDNAME, ResManager.loadKDString("明细.金额", "GlImportSchemeEdit_19", "fi-arapcommon", new Object[0]), iRow);
            }
            // Enable state is recomputed for this row only, after the new import object is known.
            boolean isLineType = isLineType();
            controlEnable(newValue, iRow, isLineType);
        }
    }

    private void controlEnable(Object newValue, int iRow, boolean isLineType) {
        // 仅应收应付单据在启用行类型参数时可编辑业务类型、行类型，其他导入对象均不可编辑
        Set<String> billEntitySet = getBillEntitySet();
        if (billEntitySet.contains(newValue)) {
            if (isLineType) {
                this.getView().setEnable(Boolean.TRUE, iRow, new String[] {E_BIZTYPE});
                this.getView().setEnable(Boolean.TRUE, iRow, new String[] {E_LINETYPE});
            } else {
                this.getView().setEnable(Boolean.FALSE, iRow, new String[] {E_BIZTYPE});
                this.getView().setEnable(Boolean.FALSE, iRow, new String[] {E_LINETYPE});
            }
        } else {
            this.getView().setEnable(Boolean.FALSE, iRow, new String[] {E_BIZTYPE});
            this.getView().setEnable(Boolean.FALSE, iRow, new String[] {E_LINETYPE});
        }
    }

    /**
     * 绑定到核算维度更改事件
     * 
     * @param newValue 核算维度变更后值
     * @param iRow 分录行号
     */
    private void asstactitemChanged(Object newValue, int iRow) {
        // The dimension type and all six extra dimension and mapping pairs are cleared before the
        // new dimension is applied, so no extra slot keeps a value from the previous choice.
        IDataModel model = this.getModel();
        model.setValue(E_ASSTACTTYPE, null, iRow);
        for (int i = 1; i <= 6; i++) {
            model.setValue(E_ASSTACTITEM + i, null, iRow);
            model.setValue(E_MAPPINGFIELD + i, null, iRow);
            model.setValue(E_MAPPINGFIELDNAME + i, null, iRow);
        }

        if (newValue != null) {
            DynamicObject asstactitem = (DynamicObject)newValue;
            // 值来源为"bos_org"时，按应用转为供应商/客户
            String asstacttype = asstactitem.getString("valuesource.number");
            if ("bos_org".equals(asstacttype)) {
                String appid = (String)this.getModel().getValue(APPID);
                model.setValue(E_ASSTACTTYPE, "ap".equals(appid) ? "bd_supplier" : "bd_customer", iRow);
            } else {
                model.setValue(E_ASSTACTTYPE, asstacttype, iRow);
            }

            // The account must already be set on this row; the dimension lookup is cancelled
            // without one.
            DynamicObject account = (DynamicObject)this.getModel().getValue(E_ACCOUNT, iRow);
            DynamicObjectCollection checkitementrys = account.getDynamicObjectCollection("checkitementry");
            // 已选核算维度不需要带出
            List<DynamicObject> asstactitems =
                checkitementrys.stream().map(ai -> ai.getDynamicObject("asstactitem")).collect(Collectors.toList());
            // The chosen dimension is removed by name, so only the account's other dimensions fill
            // the extra slots.
            asstactitems = asstactitems.stream().filter(list -> !list.getString("name").equals(asstactitem.getString("name")))
                .collect(Collectors.toList());

            // Example: account dimensions A, B and C with A chosen gives slot 1 = B and slot 2 =
            // C, and slots 3 to 6 stay empty. At most six are written.
            for (int i = 0; i < 6 && i < asstactitems.size(); i++) {
                model.setValue(E_ASSTACTITEM + (i + 1), asstactitems.get(i), iRow);
            }
        }

    }

    /**
     * 核算维度 基于勾选科目过滤
     */
    private void asstacttTypeFilter() {
        BasedataEdit asstactitemF7 = (BasedataEdit)this.getControl(E_ASSTACTITEM);
        // Allows only dimensions listed on the current row's account check items, matched by
        // number. Without an account the user is told and the lookup is cancelled.
        asstactitemF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            int currentRow = this.getModel().getEntryCurrentRowIndex(ENTRY);
            DynamicObject account = (DynamicObject)this.getModel().getValue(E_ACCOUNT, currentRow);

            if (EmptyUtils.isNotEmpty(account)) {

                DynamicObjectCollection checkitementrys = account.getDynamicObjectCollection("checkitementry");
                List<String> asstactitemNumbers =
                    checkitementrys.stream().map(ai -> ai.getString("asstactitem.number")).collect(Collectors.toList());
                QFilter filter = new QFilter("number", "in", asstactitemNumbers);
                ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
                ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
                listFilterParameter.setFilter(filter);

            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择科目。",
                    "GlImportSchemeEdit_9", "fi-arapcommon", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
            }
        });
    }

    /**
     * 绑定到科目更改事件
     * 
     * @param newValue 科目变更后值
     * @param iRow 分录行号
     */
    private void accountViewChanged(Object newValue, int iRow) {
        // Clears the main dimension and resets balance type to 1 and direction to 0 before
        // choosing a new default.
        IDataModel model = this.getModel();
        model.setValue(E_ASSTACTITEM, null, iRow);
        model.setValue(E_BALANCETYPE, 1, iRow);
        model.setValue(E_BALANCEDC, 0, iRow);
        if (newValue != null) {
            DynamicObject account = (DynamicObject)newValue;
            DynamicObjectCollection checkitementrys = account.getDynamicObjectCollection("checkitementry");
            List<Long> asstactitemPks =
                checkitementrys.stream().map(ai -> ai.getLong("asstactitem.id")).collect(Collectors.toList());
            // Enabled dimension types of the account's check items are loaded into a map keyed by
            // id, and check items without an enabled type are skipped below.
            Map<Object, DynamicObject> asstacttypes = BusinessDataServiceHelper.loadFromCache("bd_asstacttype", "valuesource",
                new QFilter[] {new QFilter("id", "in", asstactitemPks), new QFilter("enable", "=", "1")});

            // 带出第一个值来源匹配的核算维度
            for (DynamicObject checkitementry : checkitementrys) {
                long asstacttypeId = checkitementry.getLong("asstactitem.id");
                DynamicObject asstacttype = asstacttypes.get(asstacttypeId);
                if (asstacttype == null) {
                    continue;
                }
                String entityName = asstacttype.getString("valuesource.number");
                if (getMatchAsstactitemSet().contains(entityName)) {
                    model.setValue(E_ASSTACTITEM, asstacttype, iRow);
                    return;
                }
            }
        }

    }

    /**
     * 按应用设置导入对象下拉项
     */
    private void entityObjectComboEdit() {
        // "ap" gets the three payable objects, and any other app id, null included, gets the three
        // receivable objects. Items come from a HashMap, so their order is not fixed.
        Map<String, String> arEntityMap = getArEntityMap();
        Map<String, String> apEntityMap = getApEntityMap();
        String appid = (String)this.getModel().getValue(APPID);
        ComboEdit billtypeCbo = (ComboEdit)this.getView().getControl(E_ENTITYOBJECT);
        List<ComboItem> comboItem = new ArrayList<>(3);
        if ("ap".equals(appid)) {
            for (Map.Entry<String, String> entry : apEntityMap.entrySet()) {
                comboItem.add(new ComboItem(new LocaleString(entry.getValue()), entry.getKey()));
            }
        } else {
            for (Map.Entry<String, String> entry : arEntityMap.entrySet()) {
                comboItem.add(new ComboItem(new LocaleString(entry.getValue()), entry.getKey()));
            }
        }
        billtypeCbo.setComboItems(comboItem);
    }

    @Override
    public void click(EventObject evt) {
        // Handles both the balance-name field and the six mapping-name fields. For the balance key
        // removeStart finds no prefix, so seq is the whole key and is used only in the tip text.
        super.click(evt);

        Control source = (Control)evt.getSource();
        String key = source.getKey();
        String seq = StringUtils.removeStart(key, E_MAPPINGFIELDNAME);
        int rowIndex = this.getModel().getEntryCurrentRowIndex(ENTRY);
        String entityobject = (String)this.getModel().getValue(E_ENTITYOBJECT, rowIndex);

        // Both pickers need the row's import object to build a property tree.
        if (EmptyUtils.isEmpty(entityobject)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择导入对象。",
                "GlImportSchemeEdit_7", "fi-arapcommon", new Object[0]));
            return;
        }
        // 余额映射到单据的明细字段选择框
        if (key.startsWith("e_balancemappingfieldname")) {
            MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityobject);
            PropTreeBuildOption option = new PropTreeBuildOption();
            option.setCurrentEntity("ap_finapbill".equals(entityobject) ? "detailentry" : ENTRY);
            option.setIncludeChildEntity(false);
            option.setIncludeParentEntity(false);
            option.addMatchedClassTypes(AmountProp.class);
            TreeNode billNode = FormTreeBuilder.buildDynamicPropertyTree(mainType, option);

            for (TreeNode treeNode : billNode.getChildren()) {
                treeNodeFilter(entityobject, treeNode);
            }

            showSelectFieldForm(key, billNode, seq);
        }
        // 根据核算维度的值来源，选择单据上的映射字段
        if (key.startsWith(E_MAPPINGFIELDNAME)) {
            // Uses the dimension in the slot with the same suffix as the clicked field. An empty
            // slot leaves billNode null, which makes showSelectFieldForm show the tip instead of
            // the picker.
            DynamicObject asstactitem = (DynamicObject)this.getModel().getValue(E_ASSTACTITEM + seq, rowIndex);
            TreeNode billNode = null;
            if (EmptyUtils.isNotEmpty(entityobject) && EmptyUtils.isNotEmpty(asstactitem)) {
                String valueSource = asstactitem.getString("valuesource.number");
                if (EmptyUtils.isEmpty(valueSource)) {
                    showSelectFieldForm(key, billNode, seq);
                    return;
                }
                MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityobject);
                List<IDataEntityProperty> properties = EntityMetadataUtils.getProperties(entityobject);
                HashSet<String> selectedEntity = new HashSet<String>();
                selectedEntity.add(entityobject);
                selectedEntity.add("detailentry");
                selectedEntity.add(ENTRY);

                PropTreeBuildOption option = null;
                // The first basedata property whose base entity equals the dimension's value
                // source becomes the root. Example: a bd_customer source picks the first property
                // referencing bd_customer within the header, detailentry and entry.
                for (IDataEntityProperty prop : properties) {
                    if (EmptyUtils.isNotEmpty(prop.getPropertyType()) && prop instanceof BasedataProp) {
                        String baseEntityId = ((BasedataProp)prop).getBaseEntityId();
                        if (valueSource.equals(baseEntityId)) {
                            option = new PropTreeBuildOption(selectedEntity, prop);
                            option.setCurrentEntity(mainType.getName());
                            option.setIncludeChildEntity(false);
                            break;
                        }
                    }
                }
                // No matching property means no tree, so the user sees the tip that names seq.
                if (EmptyUtils.isNotEmpty(option)) {
                    billNode = FormTreeBuilder.buildDynamicPropertyTree(mainType, option);
                }
            }
            showSelectFieldForm(key, billNode, seq);
        }

    }

    private void treeNodeFilter(String entityobject, TreeNode treeNode) {
        // Iterates backwards so a deletion never shifts a child that has not been visited yet. For
        // each import object only the listed ids survive under each top-level node; ap_busbill,
        // for example, keeps e_pricetaxtotal and e_amount. Other objects are left untouched.
        for (int i = treeNode.getChildren().size() - 1; i >= 0; --i) {
            if ("ap_paidbill".equals(entityobject) && !"e_actamt".equals(treeNode.getChildren().get(i).getId())) {
                treeNode.deleteChildNode(treeNode.getChildren().get(i).getId());
            }
            if ("ar_receivedbill".equals(entityobject) && !"e_amount".equals(treeNode.getChildren().get(i).getId())) {
                treeNode.deleteChildNode(treeNode.getChildren().get(i).getId());
            }
            if ("ap_finapbill".equals(entityobject) && !"e_pricetaxtotal".equals(treeNode.getChildren().get(i).getId())) {
                treeNode.deleteChildNode(treeNode.getChildren().get(i).getId());
            }
            if ("ar_finarbill".equals(entityobject) && !"e_recamount".equals(treeNode.getChildren().get(i).getId())) {
                treeNode.deleteChildNode(treeNode.getChildren().get(i).getId());
            }
            if ("ap_busbill".equals(entityobject) && !"e_pricetaxtotal".equals(treeNode.getChildren().get(i).getId())
                && !"e_amount".equals(treeNode.getChildren().get(i).getId())) {
                treeNode.deleteChildNode(treeNode.getChildren().get(i).getId());
            }
            if ("ar_busbill".equals(entityobject) && !"e_recamount".equals(treeNode.getChildren().get(i).getId())
                && !"e_amount".equals(treeNode.getChildren().get(i).getId())) {
                treeNode.deleteChildNode(treeNode.getChildren().get(i).getId());
            }
        }
    }

    private MainEntityType getEntityObject() {
        // Reads the import object of the current entry row and returns its metadata from the
        // cache.
        IDataModel m = this.getModel();
        int row = m.getEntryCurrentRowIndex(ENTRY);
        return EntityMetadataCache.getDataEntityType((String)m.getValue(E_ENTITYOBJECT, row));
    }

    private void showSelectFieldForm(String key, TreeNode billNode, String seq) {
        // A null tree shows the tip with seq filled in and opens nothing.
        if (null == billNode) {
            this.getView().showTipNotification(ResManager.loadKDString("核算维度%s为空或单据上没有对应的字段类型，不能设置映射字段。",
                "GlImportSchemeEdit_10", "fi-arapcommon", new Object[] {seq}));
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(BOTP_SELECTFIELD);
        // The tree is passed to the picker as a JSON custom parameter "treenodes". The clicked
        // control key becomes the callback action id, so the result lands in the right field.
        String nodesJson = SerializationUtils.toJsonString(billNode);
        showParameter.getCustomParams().put("treenodes", nodesJson);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, key));
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // The return data is the picked property name, and it is accepted only when the document
        // has that property with a property type; otherwise the user is asked to pick a leaf
        // field.
        super.closedCallBack(closedCallBackEvent);
        String returnData = (String)closedCallBackEvent.getReturnData();
        if (EmptyUtils.isNotEmpty(returnData)) {
            int rowIndex = this.getModel().getEntryCurrentRowIndex(ENTRY);
            String entityobject = (String)this.getModel().getValue(E_ENTITYOBJECT, rowIndex);
            MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityobject);

            String actionId = closedCallBackEvent.getActionId();
            IDataEntityProperty prop = mainType.findProperty(returnData);
            if (ObjectUtils.isEmpty(prop) || ObjectUtils.isEmpty(prop.getPropertyType())) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择单据叶子节点字段。",
                    "GlImportSchemeEdit_14", "fi-arapcommon", new Object[0]));
                return;
            }
            // Removing "name" from the action id gives the property-name field:
            // e_mappingfieldname2 becomes e_mappingfield2, and e_balancemappingfieldname becomes
            // e_balancemappingfield.
            receiveSelectField(getEntityObject(), returnData,
                org.apache.commons.lang3.StringUtils.remove(actionId, "name"),
                actionId);
        }
    }

    /**
     * Writes the property name into the hidden field and its full caption into the displayed name
     * field on the current row. Both get non-empty values, so propertyChanged clears nothing.
     */
    private void receiveSelectField(MainEntityType mainType, String returnPropName, String sourceCtrlKey, String descFldKey) {
        if (StringUtils.isBlank(returnPropName)) {
            return;
        }
        IDataModel m = this.getModel();
        String fieldCaption = EntityParseHelper.buildPropFullCaption(mainType, returnPropName);
        int row = this.getModel().getEntryCurrentRowIndex(ENTRY);
        m.setValue(sourceCtrlKey, returnPropName, row);
        m.setValue(descFldKey, fieldCaption, row);
    }

    /**
     * Chooses a material type filter from the import object and the bill type number, and replaces
     * the list filter only when one is chosen. Unmatched numbers leave the list unfiltered by this
     * method.
     */
    private void filterMaterialByBillType(ListShowParameter showParameter, DynamicObject billType, int currentRow) {
        if (ObjectUtils.isEmpty(billType)) {
            return;
        }
        String entityKey = (String)this.getModel().getValue(E_ENTITYOBJECT, currentRow);
        String number = billType.getString("number");
        QFilter filter = null;
        switch (entityKey) {
            case "ap_finapbill": {
                if ("ApFin_pur_BT_S".equals(number) || "ApFin_product_BT_S".equals(number)) {
                    filter = new QFilter("materialtype", "in", MaterialFilterHelper.getMaterialTypes());
                } else if ("ApFin_service_BT_S".equals(number)) {
                    filter = new QFilter("materialtype", "=", "9");
                } else if ("ApFin_purfee_BT_S".equals(number)) {
                    filter = new QFilter("materialtype", "=", "7");
                } else if ("ap_finapbill_asset_BT_S".equals(number)) {
                    filter = new QFilter("materialtype", "=", "8");
                }
                break;
            }
            case "ap_busbill": {
                if ("ap_busbill_stadpur_BT_S".equals(number)) {
                    filter = new QFilter("materialtype", "=", "1");
                } else if ("ap_busbill_feepur_BT_S".equals(number)) {
                    filter = new QFilter("materialtype", "=", "7");
                } else if ("ap_busbill_serpur_BT_S".equals(number)) {
                    filter = new QFilter("materialtype", "=", "9");
                } else if ("ap_busbill_asset_BT_S".equals(number)) {
                    filter = new QFilter("materialtype", "=", "8");
                } else if ("ap_busbill_om_BT_S".equals(number)) {
                    filter = new QFilter("materialtype", "in", MaterialFilterHelper.getMaterialTypes());
                }
                break;
            }
            case "ar_finarbill": {
                if ("arfin_standard_BT_S".equals(number)) {
                    List<String> materialTypes = MaterialFilterHelper.getMaterialTypes();
                    filter = new QFilter("materialtype", "in", materialTypes);
                } else if ("arfin_sersal_BT_S".equals(number)) {
                    filter = new QFilter("materialtype", "=", "9");
                } else if ("arfin_salefee_BT_S".equals(number)) {
                    filter = new QFilter("materialtype", "=", "7");
                }
                break;
            }
            case "ar_busbill": {
                // For ar_busbill any bill type other than the service one falls back to the
                // material types "1" to "6", so this object always gets a filter.
                if ("ar_busbill_sersal_BT_S".equals(number)) {
                    filter = new QFilter("materialtype", "=", "9");
                } else {
                    filter = new QFilter("materialtype", "in", new String[] {"1", "2", "3", "4", "5", "6"});
                }
                break;
            }
            default:
                break;
        }
        if (filter != null) {
            showParameter.getListFilterParameter().setFilter(filter);
        }
    }

    /**
     * Applies the business type and line type enable state to each newly added row, recomputing
     * the line type parameter for each row.
     */
    public void afterAddRow(AfterAddRowEventArgs e) {
        RowDataEntity[] rowDataEntities = e.getRowDataEntities();
        for (RowDataEntity row : rowDataEntities) {
            Object entityObject = this.getModel().getValue(E_ENTITYOBJECT);
            controlEnable(entityObject, row.getRowIndex(), isLineType());
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        AbstractOperate op = (AbstractOperate)args.getSource();
        OperationResult opResult = args.getOperationResult();
        String operateKey = op.getOperateKey().toLowerCase(Locale.ENGLISH);
        if ("execute".equals(operateKey)) {
            if (!opResult.isShowMessage()) {
                if (opResult.isSuccess()) {
                    this.getView().showSuccessNotification(opResult.getMessage());
                } else {
                    // 失败时弹出操作结果明细
                    Map<String, Object> customParam = new HashMap<String, Object>(2);
                    customParam.put("title", opResult.getMessage());
                    customParam.put("errorMsg",
                        opResult.getAllErrorInfo().stream().map(OperateInfo::getMessage).collect(Collectors.toList()));
                    FormShowParameter parameter = new FormShowParameter();
                    parameter.setFormId("bos_operationresult");
                    parameter.getOpenStyle().setShowType(ShowType.Modal);
                    parameter.getCustomParams().putAll(customParam);
                    parameter.setShowTitle(false);
                    this.getView().showForm(parameter);
                }
            }
        }
    }

    /**
     * Reads the line type parameter for the settlement organization, using the receivable side
     * only when the app id is "ar".
     */
    private boolean isLineType() {
        String appid = (String)this.getModel().getValue(APPID);
        DynamicObject org = (DynamicObject)this.getModel().getValue("useorg");
        long orgId = org.getLong("id");
        return LineTypeHelper.getParam(orgId, "ar".equals(appid));
    }

    /**
     * Receivable import objects keyed by entity key with localized captions, used for the combo
     * whenever the app is not "ap".
     */
    private Map<String, String> getArEntityMap() {
        Map<String, String> arEntityMap = new HashMap<>(3);
        arEntityMap.put("ar_busbill",
            ResManager.loadKDString("期初暂估应收单", "GlImportSchemeEdit_1", "fi-arapcommon", new Object[0]));
        arEntityMap.put("ar_finarbill",
            ResManager.loadKDString("期初财务应收单", "GlImportSchemeEdit_2", "fi-arapcommon", new Object[0]));
        arEntityMap.put("ar_receivedbill",
            ResManager.loadKDString("期初预收单", "GlImportSchemeEdit_3", "fi-arapcommon", new Object[0]));
        return arEntityMap;
    }

    /**
     * Payable import objects keyed by entity key with localized captions, used for the combo when
     * the app is "ap".
     */
    private Map<String, String> getApEntityMap() {
        Map<String, String> apEntityMap = new HashMap<>(3);
        apEntityMap.put("ap_busbill",
            ResManager.loadKDString("期初暂估应付单", "GlImportSchemeEdit_4", "fi-arapcommon", new Object[0]));
        apEntityMap.put("ap_finapbill",
            ResManager.loadKDString("期初财务应付单", "GlImportSchemeEdit_5", "fi-arapcommon", new Object[0]));
        apEntityMap.put("ap_paidbill",
            ResManager.loadKDString("期初预付单", "GlImportSchemeEdit_6", "fi-arapcommon", new Object[0]));
        return apEntityMap;
    }

    /**
     * Value sources a dimension must take to be offered. Both the account lookup and the default
     * dimension pick in accountViewChanged use it.
     */
    private Set<String> getMatchAsstactitemSet() {
        Set<String> matchAsstactitemSet = new HashSet<>();
        matchAsstactitemSet.add("bd_supplier");
        matchAsstactitemSet.add("bd_customer");
        matchAsstactitemSet.add("bos_user");
        matchAsstactitemSet.add("bos_org");
        return matchAsstactitemSet;
    }

    /**
     * The four documents that carry bill type, business type, line type and material rules. The
     * two advance documents are excluded, so their rows never enable business type or line type.
     */
    private Set<String> getBillEntitySet() {
        Set<String> billEntitySet = new HashSet<>();
        billEntitySet.add("ap_finapbill");
        billEntitySet.add("ap_busbill");
        billEntitySet.add("ar_finarbill");
        billEntitySet.add("ar_busbill");
        return billEntitySet;
    }

}
