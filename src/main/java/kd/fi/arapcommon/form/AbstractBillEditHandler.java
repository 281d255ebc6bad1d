/*
 * Base for helpers that act on a bill form for a bill plugin. It captures the plugin, its view and
 * that view's model, cast to IBillModel, once at construction; subclasses read them through
 * protected getters.
 */
package kd.fi.arapcommon.form;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.form.IFormView;

/**
 * @Description 单据界面处理类
 */
public abstract class AbstractBillEditHandler {

    private final IFormView view;

    private final IBillModel model;

    private final AbstractBillPlugIn billPlugIn;

    public AbstractBillEditHandler(AbstractBillPlugIn billPlugIn) {

        this.billPlugIn = billPlugIn;
        this.view = billPlugIn.getView();
        this.model = (IBillModel) billPlugIn.getView().getModel();
    }

    protected IFormView getView() {
        return view;
    }

    protected IBillModel getModel() {
        return model;
    }

    protected AbstractBillPlugIn getBillPlugIn() {
        return billPlugIn;
    }
}
