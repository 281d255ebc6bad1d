/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.mvc.bill;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.FormShowParameter;

/**
 * The view of a bill opened by a web API call (no user in front of it).
 */
public class BillViewForWebApi extends BillView {

    public BillViewForWebApi(FormShowParameter showParameter, JSONObject meta, AbstractFormDataModel model) {
        super(showParameter, meta, model);
    }
}
