/*
 * Reuses CasPayBillExcessValidator with isValidateBill off and isValidateEntry on.
 */
package kd.fi.arapcommon.validator;

public class CasPayEntryExcessValidator extends CasPayBillExcessValidator {
    public CasPayEntryExcessValidator() {
        isValidateBill = false;
        isValidateEntry = true;
    }
}
