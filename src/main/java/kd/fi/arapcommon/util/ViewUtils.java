/*
 * Helpers for form plugins that show or hide and enable or disable controls by key, fill an entry
 * column with one value, load the current user, and open a list limited to given bill ids.
 * setVisible and setEnable loop over their keys and hand each one to a private worker. The worker
 * picks a strategy by the control's runtime type: buttons and unknown keys are set by key, fields
 * go through the field editor, and, for visibility only, containers are handled over every leaf
 * control. Unsupported control types raise a RuntimeException.
 */
package kd.fi.arapcommon.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntryType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.container.Container;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.LinkQueryPkIdCollection;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ViewUtils {

    /**
     * 设置界面元素可见性
     *
     * @param plugin
     *            界面操作类
     * @param visible
     *            是否可见
     * @param ctrlId
     *            要设置的界面元素的Key
     *            <p>
     *            元素的key <code>如
     *            this.getControl("fieldName");
     *            </code>
     *            </p>
     */
    public static void setVisible(AbstractFormPlugin plugin, boolean visible,
                                  String... ctrlId) {
        for (int i = 0; i < ctrlId.length; i++) {
            innerSetVisible(plugin, visible, ctrlId[i]);
        }
    }

    private static void innerSetVisible(AbstractFormPlugin plugin,
                                        boolean visible, String ctrlId) {
        Object ctrl = plugin.getView().getControl(ctrlId);
        // A null control means the view found no control for the key, so the view is asked to set
        // it by key directly.
        if (ctrl == null || ctrl instanceof Button) {// 按钮及找不到的控件直接按key设置
            plugin.getView().setVisible(visible, ctrlId);
            return;
        } else if (ctrl instanceof FieldEdit) {
            FieldEdit edit = (FieldEdit) ctrl;
            edit.setVisible("",visible);
        } else if (ctrl instanceof Container){
            // getSubControls returns leaf controls only, so the container's own key is appended to
            // show or hide the container with its contents; nested containers' own keys are not
            // included.
            List<Control> subControls = getSubControls((Container) ctrl);
            subControls.add((Container) ctrl);
            String[] keys = new String[subControls.size()];
            for (int i = 0; i < subControls.size(); i++) {
                keys[i] = subControls.get(i).getKey();
            }
            plugin.getView().setVisible(visible, keys);
        }else {
            // Any other control type is rejected with a localized message naming its class.
            throw new RuntimeException(
                    String.format(ResManager.loadKDString("暂不支持设置%s类型控件的显隐。", "ViewUtils_0", "fi-arapcommon", new Object[0])
                            , ctrl.getClass().getName()));
        }
    }

    private static List<Control> getSubControls(Container control) {
        ArrayList<Control> result = new ArrayList<>();
        List<Control> items = control.getItems();
        for (Control item : items) {
            // Recurses into nested containers so that fields at any depth are collected.
            if (item instanceof Container) {
                result.addAll(getSubControls((Container) item));
            } else {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * 设置界面元素可编辑性
     *
     * @param plugin
     *            界面操作类
     * @param enable
     *            是否可编辑（disable或者not enable）
     * @param ctrlId
     *            要设置的界面元素的Key
     *            <p>
     *            元素的key <code>如
     *            this.getControl("fieldName");
     *            </code>
     *            </p>
     */
    public static void setEnable(AbstractFormPlugin plugin, boolean enable,
                                 String... ctrlId) {
        for (int i = 0; i < ctrlId.length; i++) {
            innerSetEnable(plugin, enable, ctrlId[i]);
        }
    }

    private static void innerSetEnable(AbstractFormPlugin plugin,
                                       boolean enable, String ctrlId) {
        Object ctrl = plugin.getView().getControl(ctrlId);
        if (null == ctrl || ctrl instanceof Button) {// 按钮及找不到的控件直接按key设置
            plugin.getView().setEnable(enable, ctrlId);
            return;
        } else if (ctrl instanceof FieldEdit) {
            FieldEdit edit = (FieldEdit) ctrl;
            // Fields on an entry are enabled row by row for every row present now, so rows added
            // later are not covered by this call. Header fields use row index 0.
            if (edit.getProperty().getParent() instanceof EntryType) {
                int rowCount = plugin.getView().getModel().getEntryRowCount(edit.getEntryKey());
                for (int i = 0; i < rowCount; i++) {
                    edit.setEnable("",enable, i);
                }
            } else {
                edit.setEnable("",enable,0);
            }
            return;
        }
        // Containers and other types reach here and throw with an empty message, because setEnable
        // has no container branch.
        throw new RuntimeException("");
    }

    /**
     * 设置单据体某一列为一个固定的值
     *
     * @param dataModel
     *            视图模型
     * @param entry
     *            分录实体Key
     * @param value
     *            固定的值
     * @param ctrlId
     *            列名（控件key）
     */
    public static void setColumnValue(IDataModel dataModel, String entry,
                                      Object value, String... ctrlId) {
        // With zero rows nothing is set; each row gets the value in every listed column, e.g. 3
        // rows and 2 columns make 6 setValue calls.
        int rowCount = dataModel.getEntryRowCount(entry);
        for (int i = 0; i < rowCount; i++) {
            for (int j = 0; j < ctrlId.length; j++) {
                dataModel.setValue(ctrlId[j], value, i);
            }
        }
    }

    public static DynamicObject getCurrentUser(){
        // Loads the bos_user record for the id in the current request context through the cached
        // loader.
        Long currentUserId = RequestContext.get().getCurrUserId();
        return BusinessDataServiceHelper.loadSingleFromCache(currentUserId,"bos_user");
    }

    /**
     * 打开只显示指定单据的列表界面
     * @param view
     *      视图
     * @param formId
     *      列表界面标识
     * @param billIds
     *      单据的id
     * @param capiton
     *      列表界面标题
     */
    public static void openListPageWithPks(IFormView view,String formId,List<Object> billIds,String capiton){
        // An empty id list opens nothing.
        if (billIds.isEmpty()){
            return;
        }
        ListShowParameter parameter = ShowFormHelper.createShowListForm(formId, true, 2, false);
        LinkQueryPkIdCollection link = new LinkQueryPkIdCollection();
        for (Object billId : billIds) {
            link.addLinkQueryPkId(billId);
        }
        // Without a non-blank caption, no caption is set on the parameter.
        if (kd.bos.dataentity.utils.StringUtils.isNotBlank(capiton)){
            parameter.setCaption(capiton);
        }
        // The linked id collection restricts the opened list to the given bills.
        parameter.setLinkQueryPkIdCollection(link);
        view.showForm(parameter);
    }
}
