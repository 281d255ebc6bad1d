/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.sdk.fi.ap.extpoint.list;

import kd.bos.form.IFormView;
import kd.bos.list.ListFilterParameter;

/**
 * Extension point FI_AP_PAYBANKFILTER_EXTEND: filters the payee bank accounts offered.
 */
public interface IPayeeBankInfoFilter {

    /** Adds filters to the list filter parameter. */
    void setIFilters(ListFilterParameter lfp, IFormView view);
}
