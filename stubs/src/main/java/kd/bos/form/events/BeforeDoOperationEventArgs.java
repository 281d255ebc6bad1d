/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.form.events;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

/**
 * Raised before a form runs an operation; cancelling stops it.
 */
public class BeforeDoOperationEventArgs extends CancelEventArgs {

    private static final long serialVersionUID = 1L;

    private final ListSelectedRowCollection listSelectedData;

    public BeforeDoOperationEventArgs(Object source, ListSelectedRowCollection listSelectedData) {
        super(source);
        this.listSelectedData = listSelectedData;
    }

    /** The rows the operation runs on (a list's selection; empty on a bill form). */
    public ListSelectedRowCollection getListSelectedData() {
        return listSelectedData;
    }
}
