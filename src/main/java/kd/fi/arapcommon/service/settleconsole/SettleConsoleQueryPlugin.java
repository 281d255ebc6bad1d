/*
 * Form plugin for the settlement console's query dialog. It edits a main-entity filter and, except
 * for recclearing and payclearing, a settlement-object filter. Values arrive as custom parameters:
 * afterCreateNewData sets org, relation, scheme selection and each grid's entity and fields, then
 * afterBindData fills the grids from mainFilter and asstFilter. The query button returns both
 * conditions and the chosen scheme to the parent and closes. Reset and scheme operations fall back
 * to mainFilterDefault and asstFilterDefault, and scheme operations go through FilterSchemeHandler
 * with the inner callback supplying form state.
 */
package kd.fi.arapcommon.service.settleconsole;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.arapcommon.filterscheme.FilterSchemeHandler;
import kd.fi.arapcommon.filterscheme.FilterSchemeHelper;
import kd.fi.arapcommon.filterscheme.IFilterSchemeCallBack;

public class SettleConsoleQueryPlugin extends AbstractFormPlugin {

    /**
     * Operation keys whose completion is handed to FilterSchemeHandler in afterDoOperation.
     */
    private static String[] schemeOpKeys = {
            "addscheme", "savescheme", "deletescheme", "setdefault", "canceldefault"};

    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btn_reset", "btn_query");
    }

    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        IFormView view = this.getView();
        FormShowParameter showParam = view.getFormShowParameter();
        Map<String, Object> customParams = showParam.getCustomParams();
        IDataModel model = getModel();

        Object orgPk = customParams.get("settleorg");
        model.setValue("settleorg", orgPk);
        // 结算类型
        String settlerelation = (String) customParams.get("settlerelation");
        model.setValue("settlerelation", settlerelation);

        // 方案处理类
        FilterSchemeHelper helper = new FilterSchemeHelper(view.getEntityId());
        // 获取下拉方案
        DynamicObjectCollection schemes = helper.getAllSchemes();
        // 根据是否默认方案动态显示单据按钮
        Iterator<DynamicObject> iterator = schemes.iterator();
        // Stays true unless a stored scheme matches schemeid; a match makes the scheme buttons
        // follow that scheme's default flag, otherwise they are set with false.
        boolean setButton = true;
        while (iterator.hasNext()) {
            DynamicObject scheme = iterator.next();
            Object schemeId = customParams.get("schemeid");
            if (!ObjectUtils.isEmpty(schemeId)) {
                // schemeid must be a numeric String, since it is cast and parsed while comparing
                // against each scheme.
                if (scheme.getLong("id") == Long.parseLong((String) schemeId)) {
                    boolean isdefault = scheme.getBoolean("isdefault");
                    model.setValue("schemes", schemeId);
                    model.setValue("schemename", customParams.get("schemename"));
                    helper.setButtonVisible(isdefault, this.getView());
                    setButton = false;
                }
            }

        }
        if (setButton) {
            helper.setButtonVisible(false, this.getView());
        }
        // The combo is filled from all schemes after the selection is set.
        helper.setComboItems(schemes, view);

        this.setFilterGrid("mainfiltergrid", (String) customParams.get("mainEntity"), (List) customParams.get("mainFilterKeys"), true);
        // Clearing relations have no settlement-object side, so the second grid is left
        // unconfigured.
        if (!"recclearing".equals(settlerelation) && !"payclearing".equals(settlerelation)) {
            this.setFilterGrid("asstfiltergrid", (String) customParams.get("asstEntity"), (List) customParams.get("asstFilterKeys"), false);
        }
    }

    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 初始化过滤条件
        this.setFilterValue("mainFilter", "asstFilter");
    }

    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();
        // The key is lowercased before it is matched against the lowercase case labels.
        String key = c.getKey().toLowerCase();
        switch (key) {
            case "btn_reset":
                // Reset restores the default filters from the parameters and clears the scheme
                // fields, so no scheme stays selected.
                this.setFilterValue("mainFilterDefault", "asstFilterDefault");
                IDataModel model = this.getModel();
                model.setValue("schemes", null);
                model.setValue("schemename", null);
                break;
            case "btn_query":
                this.returnDataToParentAndClose();
                break;
            default:
        }
    }

    private void setFilterGrid(String controlName, String entityNumber, List<String> filterKeys, boolean isMain) {
        FilterGrid filterGrid = this.getControl(controlName);
        // Clears existing rows, binds the grid to the entity's metadata and limits its fields to
        // filterKeys; an unknown entity number stops initialization with a KDException. isMain
        // only chooses which label shows the entity's display name.
        filterGrid.getFilterGridState().getFilterCondition().getFilterRow().clear();
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        if (entityType == null) {
            throw new KDException(BosErrorCode.metaNotFound, new Object[]{ResManager.loadKDString("实体对象为空，页面初始化失败。", "SettleConsoleQueryPlugin_0", "fi-arapcommon")});
        } else {
            filterGrid.setEntityNumber(entityType.getName());
            filterGrid.getEntityNumber();
            Label nameLabel;
            if (isMain) {
                nameLabel = this.getControl("mainnamelabel");
                filterGrid.setFilterFieldKeys(filterKeys);

            } else {
                nameLabel = this.getControl("asstnamelabel");
                filterGrid.setFilterFieldKeys(filterKeys);
            }
            nameLabel.setText(entityType.getDisplayName().toString());
        }
    }

    private void setFilterValue(String main, String asst) {
        FormShowParameter showParam = this.getView().getFormShowParameter();
        Map<String, Object> customParams = showParam.getCustomParams();
        // 设置过滤条件的值对象
        FilterGrid mainFilterGrid = this.getControl("mainfiltergrid");
        // The parameter must be a JSON object convertible to FilterCondition; main and asst name
        // which pair to read, the saved one or the default one.
        FilterCondition mainFilter = ((JSONObject) customParams.get(main)).toJavaObject(FilterCondition.class);
        mainFilterGrid.SetValue(mainFilter);
        String settlerelation = (String) customParams.get("settlerelation");
        //收款冲销、付款冲销 没有结算对象过滤条件
        if (!"recclearing".equals(settlerelation) && !"payclearing".equals(settlerelation)) {
            FilterGrid asstFilterGrid = this.getControl("asstfiltergrid");
            FilterCondition asstFilter = ((JSONObject) customParams.get(asst)).toJavaObject(FilterCondition.class);
            asstFilterGrid.SetValue(asstFilter);
        }
    }

    private void returnDataToParentAndClose() {
        // The parent receives four entries: the two filter conditions as objects, plus the scheme
        // id and name, which are null after a reset.
        Map<String, Object> data = new HashMap(2);
        FilterGrid mainFilterGrid = this.getControl("mainfiltergrid");
        FilterCondition mainFilter = mainFilterGrid.getFilterGridState().getFilterCondition();
        FilterGrid asstFilterGrid = this.getControl("asstfiltergrid");
        FilterCondition asstFilter = asstFilterGrid.getFilterGridState().getFilterCondition();
        data.put("mainFilter", mainFilter);
        data.put("asstFilter", asstFilter);
        IDataModel model = this.getModel();
        data.put("schemeid", model.getValue("schemes"));
        data.put("schemename", model.getValue("schemename"));
        this.getView().returnDataToParent(data);
        this.getView().close();
    }

    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        //方案切换
        if ("schemes".equals(name)) {
            // Only a change of the schemes field is passed on to FilterSchemeHandler.
            FilterSchemeHandler handler = new FilterSchemeHandler(this.getView());
            handler.propertyChanged(e);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FilterSchemeHandler handler;
        String opKey = args.getOperateKey();
        // Other operation keys are not handled here.
        if (Arrays.asList(schemeOpKeys).contains(opKey)) {
            IFilterSchemeCallBack callBack = new FilterSchemeCallBack();
            handler = new FilterSchemeHandler(opKey, callBack, this.getView());
            handler.afterDoOperation();
        }
    }

    /**
     * Callback through which FilterSchemeHandler reads and resets this dialog's state.
     */
    class FilterSchemeCallBack implements IFilterSchemeCallBack {

        @Override
        public void onAdd() {
            // Adding a scheme starts from the default filters with no scheme selected.
            SettleConsoleQueryPlugin.this.setFilterValue("mainFilterDefault", "asstFilterDefault");
            IDataModel model = SettleConsoleQueryPlugin.this.getModel();
            model.setValue("schemes", null);
            model.setValue("schemename", null);
        }

        @Override
        public String onSave() {
            IDataModel model = SettleConsoleQueryPlugin.this.getModel();
            DynamicObject manualSettleData = model.getDataEntity();
            Map<String, Object> schemeMap = new HashMap(8);
            // The saved JSON holds org id, relation and the main filter as a JSON string, and
            // asstfilter is added only for non-clearing relations. Example: a recclearing scheme
            // has three keys.
            schemeMap.put("org", manualSettleData.getLong("settleorg.id"));
            String settleRelation = manualSettleData.getString("settlerelation");
            schemeMap.put("settlerelation", settleRelation);

            IFormView view = SettleConsoleQueryPlugin.this.getView();
            FilterGrid filterGrid = (FilterGrid) view.getControl("mainfiltergrid");
            FilterGrid.FilterGridState mainFilterGridState = filterGrid.getFilterGridState();
            FilterCondition mainFilter = mainFilterGridState.getFilterCondition();
            String mainFilterStr = SerializationUtils.toJsonString(mainFilter);
            schemeMap.put("mainfilter", mainFilterStr);

            if (!"recclearing".equals(settleRelation) && !"payclearing".equals(settleRelation)) {
                filterGrid = (FilterGrid) view.getControl("asstfiltergrid");
                FilterGrid.FilterGridState asstFilterGridState = filterGrid.getFilterGridState();
                FilterCondition asstFilter = asstFilterGridState.getFilterCondition();
                String asstFilterStr = SerializationUtils.toJsonString(asstFilter);
                schemeMap.put("asstfilter", asstFilterStr);
            }
            return SerializationUtils.toJsonString(schemeMap);
        }

        @Override
        public void onDelete() {
            // Resets the filters to the defaults but, unlike onAdd, does not clear the schemes and
            // schemename fields here.
            SettleConsoleQueryPlugin.this.setFilterValue("mainFilterDefault", "asstFilterDefault");
        }

    }
}
