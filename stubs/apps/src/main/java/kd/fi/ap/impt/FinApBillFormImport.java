/*
 * Stand-in for the AP application (see README.md): the import handler of its finance bill form (an
 * AbstractBillImport), which the form's plug-in hands the import events: each row needs a known supplier, loses the
 * amounts an import may not set, and its rows' local amounts must lie within the local-amount tolerance.
 */
package kd.fi.ap.impt;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.exception.KDBizException;
import kd.fi.arapcommon.form.FxLocalAmtHandler;
import kd.fi.arapcommon.impt.AbstractBillImport;
import kd.fi.arapcommon.model.BillModelFactory;

/** The import of AP finance bills through their form. */
public class FinApBillFormImport extends AbstractBillImport {

    /** Amounts the settlement keeps; an import does not set them (unless isCanImport). */
    private static final String[] NO_ASSIGN_FIELDS = {"settleamount", "lockedamt", "unsettleamount"};

    public FinApBillFormImport(AbstractBillPlugIn plugIn) {
        view = plugIn.getView();
        model = view.getModel();
        pageCache = view.getPageCache();
        billModel = BillModelFactory.getModel(view.getEntityId());
    }

    @Override
    @SuppressWarnings("unchecked")
    public void beforeImportData(BeforeImportDataEventArgs e) {
        JSONObject data = new JSONObject(e.getSourceData());
        checkNull("asstact", "供应商", data);
        checkF7("bd_supplier", "asstact", "供应商", true, data);
        removeNoAssignField(e.getSourceData(), NO_ASSIGN_FIELDS);
    }

    @Override
    public void afterImportData(ImportDataEventArgs e) {
        FxLocalAmtHandler handler = new FxLocalAmtHandler(view.getEntityId());
        for (int row = 0; row < model.getEntryRowCount(billModel.ENTRY); row++) {
            if (handler.getImportToleranceServiceResult(row, model)) {
                throw new KDBizException(String.format("第%s行本位币金额超出容差范围。", row + 1));
            }
        }
    }
}
