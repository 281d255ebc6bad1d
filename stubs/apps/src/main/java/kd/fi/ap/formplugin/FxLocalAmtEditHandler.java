/*
 * Stand-in for the AP application (see README.md): a handler of its finance bill form (an AbstractBillEditHandler)
 * that keeps a local amount entered by hand within the local-amount tolerance of FxLocalAmtHandler.
 */
package kd.fi.ap.formplugin;

import java.math.BigDecimal;

import kd.bos.bill.AbstractBillPlugIn;
import kd.fi.arapcommon.form.AbstractBillEditHandler;
import kd.fi.arapcommon.form.FxLocalAmtHandler;

/** A row's local amount out of the tolerance scheme's range is refused: the tip, and the value put back. */
public class FxLocalAmtEditHandler extends AbstractBillEditHandler {

    private final FxLocalAmtHandler fxLocalAmtHandler;

    public FxLocalAmtEditHandler(AbstractBillPlugIn billPlugIn) {
        super(billPlugIn);
        this.fxLocalAmtHandler = new FxLocalAmtHandler(getView().getEntityId());
    }

    public void localAmtChanged(String key, int row, BigDecimal oldValue, BigDecimal newValue) {
        if (!fxLocalAmtHandler.getFormToleranceServiceResult(row, key, newValue, getModel())) {
            return;
        }
        getView().showTipNotification(String.format("第%s行本位币金额超出容差范围。", row + 1));
        getModel().beginInit();
        getModel().setValue(key, oldValue, row);
        getModel().endInit();
    }
}
