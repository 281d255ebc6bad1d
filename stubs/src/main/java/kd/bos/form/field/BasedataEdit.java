/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;

/**
 * A base data field editor: its picker (F7) raises beforeF7Select, where plug-ins filter the list, and
 * afterF7Select with the picked rows.
 */
public class BasedataEdit extends FieldEdit {

    private final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();
    private final List<AfterF7SelectListener> afterF7SelectListeners = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }

    public void addAfterF7SelectListener(AfterF7SelectListener listener) {
        afterF7SelectListeners.add(listener);
    }

    /**
     * A user opens the picker on the row: every listener hears beforeF7Select with the picker's show
     * parameter; returns the event (cancelled or not).
     */
    public BeforeF7SelectEvent beforeF7Select(int row, FormShowParameter pickerParameter) {
        BeforeF7SelectEvent evt = new BeforeF7SelectEvent(this, getProperty(), row, pickerParameter);
        for (BeforeF7SelectListener l : new ArrayList<>(beforeF7SelectListeners)) {
            l.beforeF7Select(evt);
            if (evt.isCancel()) {
                break;
            }
        }
        return evt;
    }

    /** The user picked rows: every listener hears afterF7Select. */
    public void afterF7Select(int row, ListSelectedRowCollection rows) {
        AfterF7SelectEvent evt = new AfterF7SelectEvent(this, row, rows);
        for (AfterF7SelectListener l : new ArrayList<>(afterF7SelectListeners)) {
            l.afterF7Select(evt);
        }
    }
}
