/*
 * Carries out the five scheme operations for one form view. FilterSchemeHelper stores the data,
 * and IFilterSchemeCallBack does the form-specific work. Each operation reads the selected scheme
 * id from the "schemes" field, which holds stringified ids, on the view's model. The two-argument
 * constructor must be used, since every method dereferences both the callback and the view. save
 * and delete finish by rebuilding the combo list (narrowed on the settle query forms) and
 * resetting the selection. setDefault and cancelDefault finish by toggling the buttons and calling
 * the matching hook.
 */
package kd.fi.arapcommon.filterscheme;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;

public class FilterSchemeService implements IFilterSchemeService {

    private IFilterSchemeCallBack callBack;
    private IFormView view;

    public FilterSchemeService() {
    }

    public FilterSchemeService(IFilterSchemeCallBack callBack, IFormView view) {
        this.callBack = callBack;
        this.view = view;
    }

    @Override
    public void add() {
        // 由业务界面处理新增
        callBack.onAdd();
    }


    @Override
    public void save() {
        IDataModel model = view.getModel();
        String schemeIdStr = (String)model.getValue("schemes");
        String schemeName = model.getDataEntity().getString("schemename");

        // 由业务界面生成方案内容字符串
        String schemeStr = callBack.onSave();

        FilterSchemeHelper helper = new FilterSchemeHelper(view.getEntityId());
        long schemeId;
        // No selection means a new scheme. For example, when nothing is selected the new id
        // returned by saveScheme becomes schemeIdStr, so the refreshed combo selects it. Otherwise
        // the selected scheme is renamed and overwritten.
        if (ObjectUtils.isEmpty(schemeIdStr)) {
            DynamicObject scheme = helper.buildScheme(schemeStr, schemeName);
            schemeId = helper.saveScheme(scheme);
            schemeIdStr = String.valueOf(schemeId);
        } else {
            // 存在方案则进行更新
            helper.updateScheme(schemeName, schemeStr, Long.parseLong(schemeIdStr));
        }

        // 刷新方案
        DynamicObjectCollection existsSchemes = helper.getAllSchemes();
        // The list is narrowed before it fills the combo. On the settle query forms, a scheme
        // saved for another org or relation is therefore not listed.
        helper.filterSchemes(existsSchemes, model);
        helper.setComboItems(existsSchemes, view);
        // 选中当前方案
        model.setValue("schemes", schemeIdStr);

    }

    @Override
    public void delete() {
        IDataModel model = view.getModel();
        String schemeId = (String) model.getValue("schemes");
        if (ObjectUtils.isEmpty(schemeId)) {
            // The check throws before any deletion when nothing is selected.
            throw new KDBizException(ResManager.loadKDString("请先选择方案。", "FilterSchemeService_1", "fi-arapcommon"));
        }

        String formId = view.getEntityId();
        FilterSchemeHelper helper = new FilterSchemeHelper(formId);

        // 删除方案
        helper.deleteScheme(Long.parseLong(schemeId));
        // 由业务界面处理删除后的刷新
        callBack.onDelete();

        DynamicObjectCollection schemes = helper.getAllSchemes();
        helper.filterSchemes(schemes,  model);
        helper.setComboItems(schemes, view);

        // 清空schemename,schemes
        model.setValue("schemename", null);
        model.setValue("schemes", null);
    }

    @Override
    public void setDefault() {
        IDataModel model = view.getModel();
        String schemeId = (String) model.getValue("schemes");
        if (ObjectUtils.isEmpty(schemeId)) {
            // An unselected scheme has no id to flag, so the user is told to save it first.
            throw new KDBizException(ResManager.loadKDString("请先保存方案。", "FilterSchemeService_0", "fi-arapcommon"));
        }
        FilterSchemeHelper helper = new FilterSchemeHelper(view.getEntityId());
        helper.setDefault(Long.parseLong(schemeId));
        // Passing true shows "canceldefault" and hides "setdefault" for the newly default scheme.
        helper.setButtonVisible(true, view);
        callBack.onSetDefault();
    }

    @Override
    public void cancelDefault() {
        IDataModel model = view.getModel();
        String schemeId = (String) model.getValue("schemes");
        if (ObjectUtils.isEmpty(schemeId)) {
            throw new KDBizException(ResManager.loadKDString("请先保存方案。", "FilterSchemeService_0", "fi-arapcommon"));
        }
        FilterSchemeHelper helper = new FilterSchemeHelper(view.getEntityId());
        helper.cancelDefault(Long.parseLong(schemeId));
        // Passing false switches the buttons back so "setdefault" is offered again.
        helper.setButtonVisible(false, view);
        callBack.onCancelDefault();
    }
}
