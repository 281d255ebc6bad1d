/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.impt;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

/**
 * Receives the rows of a sheet that {@link ExcelReader} reads, one at a time, in order.
 */
public abstract class SheetHandler {

    public abstract void handleRow(ParsedRow row);

    /** A row of a sheet: its 0-based number and its non-empty cells by 0-based column. */
    public static class ParsedRow {
        private final int rowNum;
        private final Map<Integer, String> data;

        public ParsedRow(int rowNum, Map<Integer, String> data) {
            this.rowNum = rowNum;
            this.data = Collections.unmodifiableMap(new TreeMap<>(data));
        }

        public int getRowNum() {
            return rowNum;
        }

        /** Column to cell text, only the cells that have a value. */
        public Map<Integer, String> getData() {
            return data;
        }

        /** The text of the cell in the column, null when empty. */
        public String get(int column) {
            return data.get(column);
        }
    }
}
