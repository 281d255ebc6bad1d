/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.mvc.list;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Gives a list its rows: the entity's bills that pass the list's filters, as flat rows of the selected
 * fields, a page at a time.
 */
public class ListDataProvider {

    private String entityId;
    private String selectFields = "id";
    private QFilter[] filters = new QFilter[0];
    private String orderBy;

    /** Sets what to query (the list does this before it asks for data). */
    public void setQuery(String entityId, String selectFields, QFilter[] filters, String orderBy) {
        this.entityId = entityId;
        this.selectFields = selectFields;
        this.filters = filters == null ? new QFilter[0] : filters;
        this.orderBy = orderBy;
    }

    public String getEntityId() {
        return entityId;
    }

    /** The rows from startIndex (inclusive) to endIndex (exclusive). */
    public DynamicObjectCollection getData(int startIndex, int endIndex) {
        DynamicObjectCollection all = QueryServiceHelper.query(entityId, selectFields, filters, orderBy);
        int from = Math.max(0, Math.min(startIndex, all.size()));
        int to = Math.max(from, Math.min(endIndex, all.size()));
        DynamicObjectCollection page = new DynamicObjectCollection(all.getDynamicObjectType(), null);
        page.addAll(all.subList(from, to));
        return page;
    }

    /** Whether selecting all rows selects their primary keys only. */
    protected boolean isOnlyPK4SelectedAllRows() {
        return true;
    }
}
