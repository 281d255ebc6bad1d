/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.report;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.IReportListModel;

/**
 * The rows of a report's list and the texts plug-ins gave its cells (packageData).
 */
public class ReportListModel implements IReportListModel {

    private DynamicObjectCollection rows = new DynamicObjectCollection();
    private final List<Map<String, Object>> formatValues = new ArrayList<>();

    public void setRows(DynamicObjectCollection rows) {
        this.rows = rows;
        formatValues.clear();
        for (int i = 0; i < rows.size(); i++) {
            formatValues.add(new LinkedHashMap<>());
        }
    }

    public DynamicObjectCollection getRows() {
        return rows;
    }

    public int getRowCount() {
        return rows.size();
    }

    @Override
    public DynamicObject getRowData(int rowIndex) {
        return rowIndex < 0 || rowIndex >= rows.size() ? null : rows.get(rowIndex);
    }

    /** The text a plug-in set for a cell, by row and column key. */
    public Map<String, Object> getFormatValues(int rowIndex) {
        return formatValues.get(rowIndex);
    }
}
