/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The messages of an import run, by the row they are about. {@code log(row, msg).fail()} records a
 * message and marks the row as failed.
 */
public class ImportLogger {

    private final Map<Integer, List<ImportLog>> logs = new TreeMap<>();
    private ImportLog last;

    /** Records a message about the row and returns this logger, so {@code fail()} can follow. */
    public ImportLogger log(Integer rowIndex, String message) {
        last = new ImportLog(message);
        last.rowIndex = rowIndex == null ? -1 : rowIndex;
        logs.computeIfAbsent(last.rowIndex, k -> new ArrayList<>()).add(last);
        return this;
    }

    /** Marks the row of the last message as failed. */
    public ImportLogger fail() {
        if (last != null) {
            last.failed = true;
        }
        return this;
    }

    /** Messages by row index. */
    public Map<Integer, List<ImportLog>> getLogs() {
        return logs;
    }

    /** Number of rows that have a failed message. */
    public int getFailCount() {
        int n = 0;
        for (List<ImportLog> rowLogs : logs.values()) {
            if (rowLogs.stream().anyMatch(ImportLog::isFailed)) {
                n++;
            }
        }
        return n;
    }

    /** One message of an import. */
    public static class ImportLog {
        private final String message;
        private int rowIndex = -1;
        private boolean failed;

        public ImportLog(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }

        public int getRowIndex() {
            return rowIndex;
        }

        public boolean isFailed() {
            return failed;
        }

        @Override
        public String toString() {
            return (rowIndex >= 0 ? "row " + rowIndex + ": " : "") + message;
        }
    }
}
