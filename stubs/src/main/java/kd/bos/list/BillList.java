/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;

/**
 * The grid of a bill list: the entity it lists and the rows the user selected (those of its list view).
 */
public class BillList extends Control {

    private String billFormId;

    /** The entity listed: the list view's, else the one set. */
    public String getBillFormId() {
        if (getView() instanceof IListView) {
            return ((IListView) getView()).getBillFormId();
        }
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public MainEntityType getEntityType() {
        return EntityMetadataCache.getDataEntityType(getBillFormId());
    }

    public ListSelectedRowCollection getSelectedRows() {
        if (getView() instanceof IListView) {
            return ((IListView) getView()).getSelectedRows();
        }
        return new ListSelectedRowCollection();
    }

    /** The primary key of the focused (last selected) row, or null. */
    public Object getFocusRowPkId() {
        ListSelectedRowCollection rows = getSelectedRows();
        ListSelectedRow last = rows.isEmpty() ? null : rows.get(rows.size() - 1);
        return last == null ? null : last.getPrimaryKeyValue();
    }

    /** The client's selection (a request's selRows): the rows of the list at these positions; the list keeps no focus apart. */
    public void selectRows(int[] rows, int focusRow) {
        if (getView() instanceof kd.bos.mvc.list.ListView) {
            ((kd.bos.mvc.list.ListView) getView()).selectRowIndexes(rows);
        }
    }

    /** A user's click on a row of the list: the row joins the selection the client sent with it. */
    public void entryRowClick(int row) {
        if (getView() instanceof kd.bos.mvc.list.ListView) {
            List<Integer> rows = new ArrayList<>();
            for (ListSelectedRow selected : getSelectedRows()) {
                rows.add(selected.getRowKey());
            }
            if (!rows.contains(row)) {
                rows.add(row);
                ((kd.bos.mvc.list.ListView) getView()).selectRowIndexes(rows.stream().mapToInt(Integer::intValue).toArray());
            }
        }
    }

    /** The client's select-all: every row the list shows becomes selected. */
    public void selectAllRows() {
        if (getView() instanceof kd.bos.mvc.list.ListView) {
            kd.bos.mvc.list.ListView list = (kd.bos.mvc.list.ListView) getView();
            list.selectRows(list.loadRows().stream().map(r -> r.get("id")).toArray());
        }
    }
}
