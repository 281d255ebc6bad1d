/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.form.events;

import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

/**
 * Raised when the user searches in a list's filter panel.
 */
public class FilterContainerSearchClickArgs {

    private final SearchClickEvent searchClickEvent;
    private final Map<String, QFilter> qFilters;

    public FilterContainerSearchClickArgs(SearchClickEvent searchClickEvent, Map<String, QFilter> qFilters) {
        this.searchClickEvent = searchClickEvent;
        this.qFilters = qFilters;
    }

    public SearchClickEvent getSearchClickEvent() {
        return searchClickEvent;
    }

    /** The filter the panel built for a field, or null. */
    public QFilter getQFilter(String fieldName) {
        return qFilters == null ? null : qFilters.get(fieldName);
    }

    public Map<String, List<Map<String, List<Object>>>> getFilterValues() {
        return searchClickEvent.getFilterValues();
    }
}
