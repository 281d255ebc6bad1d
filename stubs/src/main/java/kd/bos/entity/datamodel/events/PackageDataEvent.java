/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A cell is about to be shown: the column (source), the row's data and the value; hearers may set the
 * text shown instead (the format value).
 */
public class PackageDataEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final DynamicObject rowData;
    private final Object value;
    private Object formatValue;
    private boolean formatValueSet;

    public PackageDataEvent(Object source, DynamicObject rowData, Object value) {
        super(source);
        this.rowData = rowData;
        this.value = value;
        this.formatValue = value;
    }

    public DynamicObject getRowData() {
        return rowData;
    }

    public Object getValue() {
        return value;
    }

    public Object getFormatValue() {
        return formatValue;
    }

    public void setFormatValue(Object formatValue) {
        this.formatValue = formatValue;
        this.formatValueSet = true;
    }

    /** Whether a hearer set the format value. */
    public boolean isFormatValueSet() {
        return formatValueSet;
    }
}
