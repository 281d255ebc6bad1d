/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.form.events;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A search in a list's filter panel: the values per field.
 */
public class SearchClickEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final Map<String, List<Object>> filterValues;

    public SearchClickEvent(Object source, Map<String, List<Object>> filterValues) {
        super(source);
        this.filterValues = filterValues == null ? new LinkedHashMap<>() : filterValues;
    }

    public Map<String, List<Object>> getFilterValues() {
        return filterValues;
    }
}
