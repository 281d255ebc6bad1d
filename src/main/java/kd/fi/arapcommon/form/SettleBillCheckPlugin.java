/*
 * Handles the checkverifybill toolbar item by opening ap_checkverifybill as a modal form in
 * add-new state. The settle business type, the settlement organization id and the settlerelation
 * value are passed as custom parameters. Nothing opens until an organization is filled in.
 */
package kd.fi.arapcommon.form;

import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * description：结算单审核
 */
public class SettleBillCheckPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
       addItemClickListeners("toolbarap");
    }

    /**
     * Only the checkverifybill item reacts; other toolbar items get just the parent handling.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if(StringUtils.equals("checkverifybill",evt.getItemKey())){
            openCheckPage();
        }
    }

    /**
     * Custom parameters are set before the org check, but the form is shown only after that check
     * passes.
     */
    public void openCheckPage(){
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setStatus(OperationStatus.ADDNEW);
        IDataModel m = this.getModel();
        parameter.setCustomParam("bustype","settle");
        DynamicObject org = (DynamicObject) m.getValue("org");
        // With no settlement organization, a tip is shown and the form is not opened.
        if(org==null){
            this.getView().showTipNotification(ResManager.loadKDString("请填写结算组织条件。", "SettleBillCheckPlugin_0", "fi-arapcommon", new Object[0]));
            return;
        }
        parameter.setCustomParam("org",org.getLong("id"));
        parameter.setCustomParam("settlerelation",m.getValue("settlerelation"));
        parameter.setFormId("ap_checkverifybill");
        this.getView().showForm(parameter);
    }

}
