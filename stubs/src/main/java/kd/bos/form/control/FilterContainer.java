/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;

/**
 * A list's filter panel (key filtercontainerap). The client's common search names each common filter field with
 * its values; the list searches with them (an empty value clears that field's filter) and with the fast search's
 * texts.
 */
public class FilterContainer extends Control {

    /** The client's request: the fast filter, the common filter rows ({FieldName, Value, Compare}), the scheme. */
    public void commonSearch(List<Map<String, List<Object>>> fastFilter, List<Map<String, List<Object>>> commonFilter,
            String scheme) {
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
        ListView list = (ListView) getView();
        list.setFastFilters(fastFilters(fastFilter));
        list.search(values);
    }

    /** The fast search: each row's values are looked for (like) in any of its fields; the rows all apply. */
    private static List<QFilter> fastFilters(List<Map<String, List<Object>>> fastFilter) {
        List<QFilter> filters = new ArrayList<>();
        for (Map<String, List<Object>> row : fastFilter == null ? new ArrayList<Map<String, List<Object>>>() : fastFilter) {
            QFilter any = null;
            for (Object field : row.get("FieldName") == null ? new ArrayList<>() : row.get("FieldName")) {
                for (Object v : row.get("Value") == null ? new ArrayList<>() : row.get("Value")) {
                    if (v != null && !"".equals(v)) {
                        QFilter f = new QFilter(String.valueOf(field), QCP.like, "%" + v + "%");
                        any = any == null ? f : any.or(f);
                    }
                }
            }
            if (any != null) {
                filters.add(any);
            }
        }
        return filters;
    }
}
