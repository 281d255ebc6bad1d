/*
 * Stand-in for the AP application (see README.md): the part of its finance bill form plug-in that hands local
 * amounts entered by hand to FxLocalAmtEditHandler, the form's import events to FinApBillFormImport, the
 * total discount (toolbar item totaldiscount and its dialog's result) to DiscountAmtHelper, a row's core
 * bill picker (a click on corebillno and the picker's result) to ArApCorebillHelper, changed values to
 * InterTaxGTEHelper and the discount rate column's scale (when the bill is shown and its currency changes)
 * to PrecisionHelper.
 */
package kd.fi.ap.formplugin;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.fi.ap.impt.FinApBillFormImport;
import kd.fi.arapcommon.helper.ArApCorebillHelper;
import kd.fi.arapcommon.helper.DiscountAmtHelper;
import kd.fi.arapcommon.helper.PrecisionHelper;
import kd.fi.arapcommon.intertax.InterTaxGTEHelper;
import kd.fi.arapcommon.model.FinApBillModel;

/**
 * Local amounts, imports, the total discount, core bills, international tax and the discount rate's scale of the AP
 * finance bill's form.
 */
public class FinApBillFxEdit extends AbstractBillPlugIn {

    private static final List<String> LOCAL_AMOUNTS = Arrays.asList("e_taxlocalamt", "e_amountbase", "e_pricetaxtotalbase");

    private FinApBillFormImport billImport;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("corebillno");
        addItemClickListeners("advcontoolbarap");
    }

    @Override
    public void click(EventObject e) {
        if ("corebillno".equals(((Control) e.getSource()).getKey())) {
            int row = getModel().getEntryCurrentRowIndex("detailentry");
            ArApCorebillHelper.showCoreBillF7((String) getModel().getValue("corebilltype", row), getView(), getClass().getName());
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        if ("totaldiscount".equals(evt.getItemKey())) {
            new DiscountAmtHelper().discountShowForm(getView(), this, new FinApBillModel());
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        PrecisionHelper.setDiscountRatePrecision(getView());
    }

    @Override
    @SuppressWarnings("unchecked")
    public void closedCallBack(ClosedCallBackEvent e) {
        if ("ap_totaldiscount".equals(e.getActionId()) && e.getReturnData() instanceof Map) {
            new DiscountAmtHelper().setEntryDiscountAmt(new FinApBillModel(), getModel(), (Map<String, Object>) e.getReturnData());
        }
        if ("coreBill".equals(e.getActionId())) {
            ArApCorebillHelper.closeCoreBillF7(getModel(), "detailentry", e.getReturnData());
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        if (!getModel().isInitializing()) {
            new InterTaxGTEHelper(getView(), e).propertyChanged_taxentry();
        }
        if ("currency".equals(key) && !getModel().isInitializing()) {
            PrecisionHelper.setDiscountRatePrecision(getView());
        }
        if (!LOCAL_AMOUNTS.contains(key) || getModel().isInitializing()) {
            return;
        }
        for (ChangeData change : e.getChangeSet()) {
            new FxLocalAmtEditHandler(this).localAmtChanged(key, change.getRowIndex(), (BigDecimal) change.getOldValue(),
                    (BigDecimal) change.getNewValue());
        }
    }

    @Override
    public void initImportData(InitImportDataEventArgs e) {
        billImport = new FinApBillFormImport(this);
        billImport.initImportData(e);
    }

    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        billImport.beforeImportData(e);
    }

    @Override
    public void afterImportData(ImportDataEventArgs e) {
        billImport.afterImportData(e);
    }
}
