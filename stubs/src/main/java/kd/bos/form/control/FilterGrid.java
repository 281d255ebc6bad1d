/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.metadata.treebuilder.FilterFieldBuildOption;
import kd.bos.metadata.treebuilder.FormTreeBuilder;

/**
 * A filter grid: the entity it filters, the columns (fields) offered, and the condition the user built.
 */
public class FilterGrid extends Control {

    /** The grid's current state: the condition shown. */
    public static class FilterGridState {

        private FilterCondition filterCondition = new FilterCondition();

        public FilterCondition getFilterCondition() {
            return filterCondition;
        }

        public void setFilterCondition(FilterCondition filterCondition) {
            this.filterCondition = filterCondition == null ? new FilterCondition() : filterCondition;
        }
    }

    private final FilterGridState state = new FilterGridState();
    private String entityNumber;
    private List<Map<String, Object>> filterColumns;
    private final List<Map<String, Object>> fieldColumns = new ArrayList<>();
    private List<String> filterFieldKeys = new ArrayList<>();
    private final List<BeforeFilterF7SelectListener> beforeF7SelectListeners = new ArrayList<>();

    public FilterGridState getFilterGridState() {
        return state;
    }

    /** Shows the condition in the grid (the user's condition until they change it). */
    public void SetValue(FilterCondition condition) {
        state.setFilterCondition(condition);
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    /** The columns offered: those set, else the filter columns of the grid's entity. */
    public List<Map<String, Object>> getFilterColumns() {
        if (filterColumns == null) {
            filterColumns = entityNumber == null ? new ArrayList<>()
                    : FormTreeBuilder.buildFilterColumns(EntityMetadataCache.getDataEntityType(entityNumber),
                            new FilterFieldBuildOption());
        }
        return filterColumns;
    }

    public void setFilterColumns(List<Map<String, Object>> filterColumns) {
        this.filterColumns = filterColumns;
    }

    public List<Map<String, Object>> getFieldColumns() {
        return fieldColumns;
    }

    public List<String> getFilterFieldKeys() {
        return filterFieldKeys;
    }

    public void setFilterFieldKeys(List<String> filterFieldKeys) {
        this.filterFieldKeys = filterFieldKeys == null ? new ArrayList<>() : filterFieldKeys;
    }

    public void addBeforeF7SelectListener(BeforeFilterF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }

    /** A user opens the picker of a field in the grid: the listeners hear beforeF7Select. */
    public BeforeFilterF7SelectEvent beforeF7Select(String fieldName, FormShowParameter pickerParameter) {
        BeforeFilterF7SelectEvent evt = new BeforeFilterF7SelectEvent(this, fieldName, pickerParameter);
        for (BeforeFilterF7SelectListener l : new ArrayList<>(beforeF7SelectListeners)) {
            l.beforeF7Select(evt);
            if (evt.isCancel()) {
                break;
            }
        }
        return evt;
    }
}
