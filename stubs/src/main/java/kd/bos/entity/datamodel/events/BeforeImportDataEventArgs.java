/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.entity.datamodel.events;

import java.util.Map;

/**
 * Raised before a row of imported data reaches the model; cancelling skips it.
 */
public class BeforeImportDataEventArgs extends ImportDataEventArgs {

    private static final long serialVersionUID = 1L;

    private boolean cancel;

    public BeforeImportDataEventArgs(Object source, Map<String, Object> sourceData) {
        super(source, sourceData);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
