/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.form.operate.botp;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.LinkQueryPkIdCollection;
import kd.bos.list.ListShowParameter;

/**
 * The push (convert) operation of a form, and how its results are shown: one target bill, a list of them,
 * or the push report.
 */
public class Push extends FormOperate {

    /** The form that shows a push's report. */
    public static final String REPORT_FORM = "botp_report";

    /**
     * Shows the one target bill: the saved bill by its primary key, else the converted (unsaved) bill as
     * a new bill with the object in the custom parameter "targetbill". Modal when asked.
     */
    public static void showTargetBill(IFormView view, PushArgs args, ConvertOperationResult result, boolean modal) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(args.getTargetEntityNumber());
        if (!result.getTargetBillIds().isEmpty()) {
            p.setPkId(result.getTargetBillIds().iterator().next());
            p.setStatus(OperationStatus.EDIT);
        } else if (!result.getTargets().isEmpty()) {
            p.setCustomParam("targetbill", result.getTargets().get(0));
            p.setStatus(OperationStatus.ADDNEW);
        }
        p.getOpenStyle().setShowType(modal ? ShowType.Modal : ShowType.MainNewTabPage);
        view.showForm(p);
    }

    /**
     * Shows the target bills in a list of the target entity (the saved ones by primary key; unsaved ones
     * in the custom parameter "targetbills").
     */
    public static void showMultiTargetBills(IFormView view, PushArgs args, ConvertOperationResult result,
            boolean modal) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_list");
        p.setBillFormId(args.getTargetEntityNumber());
        LinkQueryPkIdCollection pks = new LinkQueryPkIdCollection();
        for (Object pk : result.getTargetBillIds()) {
            pks.addLinkQueryPkId(pk);
        }
        p.setLinkQueryPkIdCollection(pks);
        if (result.getTargetBillIds().isEmpty() && !result.getTargets().isEmpty()) {
            List<DynamicObject> targets = new ArrayList<>(result.getTargets());
            p.setCustomParam("targetbills", targets);
        }
        p.getOpenStyle().setShowType(modal ? ShowType.Modal : ShowType.MainNewTabPage);
        view.showForm(p);
    }

    /** Shows the push report: the result's message and the source bills' reports. */
    public static void showReport(IFormView view, PushArgs args, ConvertOperationResult result) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(REPORT_FORM);
        p.setCustomParam("success", result.isSuccess());
        p.setCustomParam("message", result.getMessage());
        p.setCustomParam("billreports", result.getBillReports());
        p.setCustomParam("sourceentity", args.getSourceEntityNumber());
        p.setCustomParam("targetentity", args.getTargetEntityNumber());
        p.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(p);
    }
}
