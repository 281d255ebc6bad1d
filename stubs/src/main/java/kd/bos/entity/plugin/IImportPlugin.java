/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.entity.plugin;

import java.util.List;
import java.util.Map;

/**
 * An import plug-in: it sees each imported row before it is turned into a bill.
 */
public interface IImportPlugin {

    /**
     * May change the row in data; returns false (with a log added to importlogs) to skip the row.
     * By default every row is kept.
     */
    default boolean beforeImportData(Map<String, Object> data, Map<String, Object> option,
            List<ImportLogger.ImportLog> importlogs) {
        return true;
    }
}
