/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.metadata.entity.validation;

import java.util.EventObject;

import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * The plug-in of a custom validation's parameter form. The form is shown with the validation in
 * the custom parameter "validation" (a new one when absent): after the data is bound,
 * {@link #showValidation} fills the form from it. Clicking "btnok" (or {@link #confirm}) runs
 * {@link #checkValidation}; when it passes, {@link #returnValidation} writes the form back into the
 * validation, which is returned to the parent form, and the form closes.
 */
public abstract class CustValidationParamPlugin extends AbstractFormPlugin {

    private CustValidation validation;

    @Override
    public void registerListener(EventObject e) {
        addClickListeners("btnok");
    }

    @Override
    public void afterBindData(EventObject e) {
        Object shown = getView().getFormShowParameter().getCustomParam("validation");
        validation = shown instanceof CustValidation ? (CustValidation) shown : new CustValidation();
        showValidation(validation);
    }

    @Override
    public void click(EventObject evt) {
        if (evt.getSource() instanceof Control && "btnok".equals(((Control) evt.getSource()).getKey())) {
            confirm();
        }
    }

    /** Checks the form, fills the validation and returns it to the parent; false (with a tip) when the check fails. */
    public boolean confirm() {
        StringBuilder msg = new StringBuilder();
        if (!checkValidation(msg)) {
            getView().showTipNotification(msg.toString());
            return false;
        }
        if (validation == null) {
            validation = new CustValidation();
        }
        returnValidation(validation);
        getView().returnDataToParent(validation);
        getView().close();
        return true;
    }

    /** Whether the form's values are complete; appends what is missing to msgBuilder. */
    public boolean checkValidation(StringBuilder msgBuilder) {
        return true;
    }

    /** Fills the form from the validation. */
    protected void showValidation(CustValidation validation) {
    }

    /** Writes the form's values into the validation. */
    protected void returnValidation(CustValidation validation) {
    }
}
