/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.list.DynamicTextListColumn;
import kd.bos.list.IListColumn;

/**
 * Raised before a list builds its columns: hearers change them or add computed text columns.
 */
public class BeforeCreateListColumnsArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    private final List<IListColumn> listColumns;
    private final List<DynamicTextListColumn> dynamicTextListColumns = new ArrayList<>();

    public BeforeCreateListColumnsArgs(Object source, List<IListColumn> listColumns) {
        super(source);
        this.listColumns = listColumns == null ? new ArrayList<>() : listColumns;
    }

    public List<IListColumn> getListColumns() {
        return listColumns;
    }

    public List<DynamicTextListColumn> getDynamicTextListColumns() {
        return dynamicTextListColumns;
    }
}
