/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.algo.input;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Rows of an entity: the select fields of the objects that pass the filters, read through
 * {@code QueryServiceHelper.queryDataSet} from the store.
 */
public class OrmInput implements Input {

    private final String name;
    private final String entityName;
    private final String selectFields;
    private final QFilter[] filters;
    private final String orderBy;

    public OrmInput(String name, String entityName, String selectFields, QFilter[] filters) {
        this(name, entityName, selectFields, filters, null);
    }

    public OrmInput(String name, String entityName, String selectFields, QFilter[] filters, String orderBy) {
        this.name = name;
        this.entityName = entityName;
        this.selectFields = selectFields;
        this.filters = filters;
        this.orderBy = orderBy;
    }

    public String getName() {
        return name;
    }

    public String getEntityName() {
        return entityName;
    }

    public String getSelectFields() {
        return selectFields;
    }

    public QFilter[] getFilters() {
        return filters;
    }

    @Override
    public DataSet read() {
        return QueryServiceHelper.queryDataSet(name, entityName, selectFields, filters, orderBy);
    }
}
