/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.mvc.list.ListView;

/**
 * A list's filter panel (key filtercontainerap). The client's common search names each common filter field with
 * its values; the list searches with them (an empty value clears that field's filter).
 */
public class FilterContainer extends Control {

    /** The client's request: the fast filter, the common filter rows ({FieldName, Value, Compare}), the scheme. */
    public void commonSearch(List<Object> fastFilter, List<Map<String, List<Object>>> commonFilter, String scheme) {
        Map<String, List<Object>> values = new LinkedHashMap<>();
        for (Map<String, List<Object>> row : commonFilter) {
            List<Object> names = row.get("FieldName");
            if (names == null || names.isEmpty()) {
                continue;
            }
            List<Object> given = new ArrayList<>();
            for (Object v : row.get("Value") == null ? new ArrayList<>() : row.get("Value")) {
                if (v != null && !"".equals(v)) {
                    given.add(v);
                }
            }
            values.put(String.valueOf(names.get(0)), given);
        }
        ((ListView) getView()).search(values);
    }
}
