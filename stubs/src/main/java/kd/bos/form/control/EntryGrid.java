/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.field.FieldEdit;

/**
 * The grid of an entry (its key is the entry key): the selected and focused rows, column settings, and the
 * row click and hyperlink listeners.
 */
public class EntryGrid extends Control {

    private final EntryState entryState = new EntryState();
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperClickListeners = new ArrayList<>();
    private final Map<String, Map<String, Object>> columnProperties = new LinkedHashMap<>();
    private boolean idColumn;

    public String getEntryKey() {
        return getKey();
    }

    /** The selected rows (what the user or selectRows selected last). */
    public int[] getSelectRows() {
        return entryState.getSelectedRows();
    }

    /** Selects the rows and focuses one; the focused row becomes the entry's current row. */
    public void selectRows(int[] rows, int focusRow) {
        entryState.setSelectedRows(rows);
        entryState.setFocusRow(focusRow);
        IDataModel model = getModel();
        if (model != null && focusRow >= 0) {
            model.setEntryCurrentRowIndex(getKey(), focusRow);
        }
    }

    public void selectRows(int row) {
        selectRows(new int[] {row}, row);
    }

    public EntryState getEntryState() {
        return entryState;
    }

    /** A grid whose control says "idcolumn": true shows the row id as a column (it carries a bill's id). */
    public void setIdColumn(boolean idColumn) {
        this.idColumn = idColumn;
    }

    /** The editors of the entry's fields, in the order of the entry's properties. */
    public List<FieldEdit> getFieldEdits() {
        List<FieldEdit> edits = new ArrayList<>();
        IDataModel model = getModel();
        if (model == null || getView() == null) {
            return edits;
        }
        IDataEntityProperty entry = model.getProperty(getKey());
        if (entry instanceof DynamicCollectionProperty) {
            for (IDataEntityProperty p : ((DynamicCollectionProperty) entry).getItemType().getProperties()) {
                if (p instanceof DynamicCollectionProperty || !idColumn && "id".equalsIgnoreCase(p.getName())
                        || "seq".equalsIgnoreCase(p.getName())) {
                    continue;
                }
                Control c = getView().getControl(p.getName());
                if (c instanceof FieldEdit) {
                    edits.add((FieldEdit) c);
                }
            }
        }
        return edits;
    }

    /** Sets a property (header, width, ...) of a column. */
    public void setColumnProperty(String column, String property, Object value) {
        columnProperties.computeIfAbsent(column, k -> new LinkedHashMap<>()).put(property, value);
    }

    public Object getColumnProperty(String column, String property) {
        Map<String, Object> props = columnProperties.get(column);
        return props == null ? null : props.get(property);
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperClickListeners.add(listener);
    }

    /** A user's click on a row: it becomes the selected, focused and current row; the listeners hear it. */
    public void entryRowClick(int row) {
        selectRows(row);
        RowClickEvent evt = new RowClickEvent(this, row);
        for (RowClickEventListener l : new ArrayList<>(rowClickListeners)) {
            l.entryRowClick(evt);
        }
    }

    /** A user's click on a hyperlink cell. */
    public void hyperLinkClick(String fieldName, int row) {
        HyperLinkClickEvent evt = new HyperLinkClickEvent(this, fieldName, row);
        for (HyperLinkClickListener l : new ArrayList<>(hyperClickListeners)) {
            l.hyperLinkClick(evt);
        }
    }
}
