/*
 * List plugin for the AR or AP plan split scheme list. It works out the side by reading the entity
 * type id from the form configuration of the list's bill form. Its data provider hook and item
 * click handler add no behavior beyond the base class.
 */
package kd.fi.arapcommon.form;

import kd.bos.form.FormMetadataCache;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 收付款计划拆分方案列表界面
 *
 */
public class PlanSplitSchemeList extends AbstractListPlugin {

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        evt.getItemKey();
    }

    /**
     * 获取拆分方案标识名称
     * @return 拆分方案实体标识
     */
    private String getPlanSplitMappingName(){
        return isAr() ? "ar_plansplit_mapping" : "ap_plansplit_mapping";
    }

    /**
     * 是否为应收收付款计划单拆分方案
     * @return boolean
     */
    private boolean isAr(){
        return "ar_plansplit_scheme".equals(getBillFormId());
    }

    /**
     * 获取列表对应的FormId
     * @return FormId
     */
    private String getBillFormId() {
        String entityId = ((IListView) getView()).getBillFormId();
        // The bill form id is mapped to its entity type id through the cached form configuration,
        // and isAr compares that id.
        return FormMetadataCache.getFormConfig(entityId).getEntityTypeId();
    }
}
