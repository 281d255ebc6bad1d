/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.form.events;

/**
 * Raised before a form closes; cancelling keeps it open.
 */
public class BeforeClosedEvent extends CancelEventArgs {

    private static final long serialVersionUID = 1L;

    private boolean skipNoField;
    private boolean checkDataChange = true;

    public BeforeClosedEvent(Object source) {
        super(source);
    }

    public boolean isSkipNoField() {
        return skipNoField;
    }

    /** Skips the check for unsaved changes of fields the form does not show. */
    public void setSkipNoField(boolean skipNoField) {
        this.skipNoField = skipNoField;
    }

    public boolean isCheckDataChange() {
        return checkDataChange;
    }

    public void setCheckDataChange(boolean checkDataChange) {
        this.checkDataChange = checkDataChange;
    }
}
