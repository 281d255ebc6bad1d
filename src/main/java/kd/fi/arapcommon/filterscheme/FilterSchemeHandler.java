/*
 * Connects a form to its saved query schemes: it routes scheme operation keys to a
 * FilterSchemeService, and it loads schemes when the form binds data and when the user picks one
 * from the "schemes" combo. The operation key, callback and view are fixed at construction.
 * afterDoOperation needs all three, so it only acts after the three-argument constructor. The bind
 * and property-change methods read only the view. Every data lookup goes through a
 * FilterSchemeHelper keyed by the view's entity id, so it only sees the current user's schemes for
 * that form.
 */
package kd.fi.arapcommon.filterscheme;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;

public class FilterSchemeHandler {

    private String opKey;
    private IFilterSchemeCallBack callBack;
    private IFormView view;

    public FilterSchemeHandler(String opKey, IFilterSchemeCallBack callBack, IFormView view) {
        this.opKey = opKey;
        this.callBack = callBack;
        this.view = view;
    }

    public FilterSchemeHandler(IFormView view) {
        this.view = view;
    }

    public FilterSchemeHandler() {
    }

    public void afterDoOperation() {
        // Only these five keys act. Any other key, including the null left by the shorter
        // constructors, does nothing. Each branch builds a fresh service from the stored callback
        // and view.
        if ("addscheme".equals(opKey)) {
            // 新增
            new FilterSchemeService(callBack, view).add();
        }else if ("savescheme".equals(opKey)) {
            // 保存
            new FilterSchemeService(callBack, view).save();
        }else if ("deletescheme".equals(opKey)) {
            // 删除
            new FilterSchemeService(callBack, view).delete();
        }else if ("setdefault".equals(opKey)) {
            // 设为默认
            new FilterSchemeService(callBack, view).setDefault();
        }else if ("canceldefault".equals(opKey)) {
            // 取消默认
            new FilterSchemeService(callBack, view).cancelDefault();
        }
    }

    public void beforeBindData() {
        // The page cache holds strings, so the flag counts as set only when it is the literal
        // "true".
        String isCreateNewData = view.getPageCache().get("createnewdata");
        FormShowParameter formShowParameter = view.getFormShowParameter();
        Object apCustomParam = formShowParameter.getCustomParam("finapbills");
        Object arCustomParam = formShowParameter.getCustomParam("finarbills");
        //设置场景为“新增”或者“复制新增”时，自动默认方案带出上次设置的“结算关系”
        if (!ObjectUtils.isEmpty(isCreateNewData) && "true".equals(isCreateNewData) && ObjectUtils.isEmpty(apCustomParam) && ObjectUtils.isEmpty(arCustomParam)) {
            // The prefill runs only for a new or copied record that was opened without either bill
            // custom parameter. It copies one field, settlerelation, from the user's default
            // scheme.
            FilterSchemeHelper helper = new FilterSchemeHelper(view.getEntityId());
            // 默认方案
            DynamicObject defaultSchemeStr = helper.getDefaultSchemeStr();
            // This is null when the user has no default scheme for this form, and then the field
            // is left untouched.
            if (defaultSchemeStr != null) {
                String schemeStr = defaultSchemeStr.getString("schemestr_tag");
                Map<String, Object> schemeMap = SerializationUtils.fromJsonString(schemeStr, Map.class);
                IDataModel model = view.getModel();
                model.setValue("settlerelation", schemeMap.get("settlerelation"));
            }
        }
    }

    public void afterBindData() {
        // 加载浏览方案
        FilterSchemeHelper helper = new FilterSchemeHelper(view.getEntityId());
        // The result holds the current user's schemes for this form, with the fields that
        // setComboItems and parseFilterScheme read.
        DynamicObjectCollection schemes = helper.getAllSchemes();

        if (!ObjectUtils.isEmpty(schemes)) {
            // 填充浏览方案项
            helper.setComboItems(schemes, view);
            // 加载默认方案
            for (DynamicObject scheme : schemes) {
                boolean isDefault = scheme.getBoolean("isdefault");
                // Only the first scheme flagged as default is applied. The return then skips the
                // fallback below.
                if (!isDefault) {
                    continue;
                }
                helper.parseFilterScheme(scheme, view);
                helper.setButtonVisible(isDefault, view);
                return;
            }
        }
        // This is reached when there are no schemes or none is default: "setdefault" is shown and
        // "canceldefault" is hidden.
        helper.setButtonVisible(false, view);
    }

    public void propertyChanged(PropertyChangedArgs e) {

        String name = e.getProperty().getName();

        // The new value is read before the name check, so it assumes every change event has at
        // least one change set.
        Object newValue = e.getChangeSet()[0].getNewValue();
        // 监听浏览方案属性改变
        if (!"schemes".equals(name)) {
            return;
        }
        // 没有选中方案
        if (ObjectUtils.isEmpty(newValue)) {
            // Clearing the selection blanks the shown name but leaves the filter grids as they
            // were.
            view.getModel().setValue("schemename", "");
            return;
        }

        // 选中某个方案
        FilterSchemeHelper helper = new FilterSchemeHelper(view.getEntityId());
        // 查询该方案
        DynamicObject scheme = helper.queryScheme(Long.parseLong((String)newValue));
        // Combo values are stringified ids (see setComboItems), so the value is parsed back to a
        // long. The lookup is limited to schemes the current user created.
        helper.parseFilterScheme(scheme, view);
    }

}
