/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bplat.scmc.report.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.RowMeta;

/**
 * Helpers of report transforms.
 */
public class TransformUtil {

    /** The index of each named column in the row meta (columns it lacks are left out). */
    public static Map<String, Integer> buildIndexs(RowMeta rowMeta, List<String> columns) {
        Map<String, Integer> indexs = new HashMap<>();
        String[] names = rowMeta.getFieldNames();
        for (String col : columns) {
            for (int i = 0; i < names.length; i++) {
                if (names[i].equalsIgnoreCase(col)) {
                    indexs.put(col, i);
                    break;
                }
            }
        }
        return indexs;
    }
}
