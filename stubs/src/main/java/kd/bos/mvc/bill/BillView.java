/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.mvc.bill;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;

/**
 * The view of a bill or base data form.
 */
public class BillView extends FormView {

    public BillView(FormShowParameter showParameter, JSONObject meta, AbstractFormDataModel model) {
        super(showParameter, meta, model);
    }
}
