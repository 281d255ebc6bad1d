/*
 * Lets the user build a filter condition over a chosen entity's fields and returns it to the
 * calling form as JSON. On new data, the "entitynumber" custom parameter selects the entity. That
 * entity's metadata supplies the filter columns, the "filtergrid" control is reset, and any
 * condition passed in the "formula" parameter is loaded back into the grid. On OK, the grid's
 * current condition is wrapped in a CRCondition and given a readable description by tranFormula.
 * It is then serialized and handed to the parent before the view closes. Both paths read the same
 * "entitynumber" parameter, so a blank value leaves the grid unconfigured and the description
 * empty.
 */
package kd.fi.arapcommon.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.treebuilder.FilterFieldBuildOption;
import kd.bos.metadata.treebuilder.FormTreeBuilder;

/**
 * 按公式取数表达式设置
 *
 */
public class ConditionEditPlugin extends AbstractFormPlugin {

    /**
     * Registering "btnok" here is what routes the OK button's clicks into click below.
     */
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"btnok"});
    }

    public void click(EventObject evt) {
        super.click(evt);
        Control ctlSource = (Control) evt.getSource();
        // Only the OK button is handled, and its key is compared without regard to case.
        if ("btnok".equalsIgnoreCase(ctlSource.getKey())) {
            FilterGrid filterGrid = (FilterGrid) this.getControl("filtergrid");
            FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
            FilterCondition condition = filterGridState.getFilterCondition();
            CRCondition conditionObj = new CRCondition();
            conditionObj.setFilterCondition(condition);
            // The CRCondition is passed on as a CRFormula, but tranFormula casts it back to
            // CRCondition, so only a CRCondition may be passed there.
            CRFormula formulaObj = conditionObj;
            String tranExpr = tranFormula(formulaObj);
            // The description is stored before serialization, so the JSON sent to the parent
            // carries both the condition and its text.
            formulaObj.setExprTran(tranExpr);
            this.getView().returnDataToParent(SerializationUtils.toJsonString(formulaObj));
            this.getView().close();
        }
    }

    public void afterCreateNewData(EventObject e) {
        // 从当前参数中获取实体ID，填值填到过滤控件上
        final String entityNumber = (String) getView().getFormShowParameter().getCustomParam("entitynumber");
        // With a blank entity number, the grid gets no columns and any saved formula is ignored.
        if(StringUtils.isNotBlank(entityNumber)) {
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
            FilterFieldBuildOption option = new FilterFieldBuildOption();
            List<Map<String, Object>> cols = FormTreeBuilder.buildFilterColumns(entityType, option);

            // 初始化表单时给过滤条件控件动态赋值.
            clearFilterGrid();
            FilterGrid filterGrid = (FilterGrid) this.getControl("filtergrid");
            // Entity and columns are set only after clearFilterGrid has emptied the old rows and
            // field lists; updateView then pushes the new setup to the client.
            filterGrid.setEntityNumber(entityNumber);
            filterGrid.setFilterColumns(cols);
            this.getView().updateView("filtergrid");

            // 查询已经设置了取数表达式
            String conditonJson = (String) getView().getFormShowParameter().getCustomParam("formula");
            // The saved formula is read as a CRCondition; if it holds no filter condition, the
            // grid stays empty.
            if(StringUtils.isNotBlank(conditonJson)) {
                CRCondition conditionObj = SerializationUtils.fromJsonString(conditonJson, CRCondition.class);
                FilterCondition filterCondition = conditionObj.getFilterCondition();
                if(filterCondition!=null) {
                    filterGrid.SetValue(filterCondition);
                }
            }
        }
    }

    /**
     * Empties the rows of the grid's current condition and writes it back, then clears the field
     * column and field key lists in place; it relies on the grid state having a non-null
     * condition.
     */
    private void clearFilterGrid() {
        FilterGrid filterGrid = (FilterGrid) this.getControl("filtergrid");
        FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
        FilterCondition condition = filterGridState.getFilterCondition();
        condition.getFilterRow().clear();
        filterGrid.SetValue(condition);
        filterGrid.getFieldColumns().clear();
        filterGrid.getFilterFieldKeys().clear();
    }

    // 将过滤条件转换为描述文本
    private String tranFormula(CRFormula formulaObj) {
        // The empty string is returned both when no entity is given and when the condition has no
        // filter rows.
        String tranExpr = "";
        final String entityNumber = (String) getView().getFormShowParameter().getCustomParam("entitynumber");
        if (StringUtils.isBlank(entityNumber)) {
            return tranExpr;
        }

        MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
        FilterCondition filterCondition = ((CRCondition) formulaObj).getFilterCondition();
        if (filterCondition == null || ObjectUtils.isEmpty(filterCondition.getFilterRow())) {
            return tranExpr;
        }
        FilterBuilder filterBuilder = new FilterBuilder(mainType, filterCondition);
        // Only the second element of the built script array is used as the readable text, and only
        // when it is not blank.
        String[] scripts = filterBuilder.buildFilterScript();
        List<String> descs = new ArrayList<String>(2);
        if (StringUtils.isNotBlank(scripts[1])) {
            descs.add(scripts[1]);
        }
        if (StringUtils.isNotBlank(tranExpr)) {
            descs.add(tranExpr);
        }
        // The parts are joined with the localized word for "and"; one part comes back unchanged,
        // and no parts give an empty string.
        tranExpr = StringUtils.join(descs.toArray(), ResManager.loadKDString("且", "ConditionEditPlugin_0", "fi-arapcommon"));

        return tranExpr;
    }
}
