/*
 * Checks whether the rows picked in the two manual-settlement grids belong to one counterparty.
 * Selected rows are first grouped by counterparty type. Every row is then turned into a key
 * string, and the distinct keys are counted within one grid or across both. A key is built from
 * the master id, the record id or the trimmed name.
 */
package kd.fi.arapcommon.service.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

/**
 * 手工结算界面的往来户校验：主方列表 mainbill（asstacttype、asstact、asstactname），
 * 辅方列表 asstbill（字段带 asst_ 前缀）。
 * 供应商、客户按主数据（masterid）比较，其他往来类型按id比较，没有往来户资料时按往来户名称比较。
 */
public class SettleHelper {

    private static final String MAIN_GRID = "mainbill";

    private static final String ASST_GRID = "asstbill";

    private static final String ASST_PREFIX = "asst_";

    private SettleHelper() {
    }

    /**
     * 按往来类型分组所选行
     *
     * @param model 数据模型
     * @param isMain 是否主方列表
     * @param selectRows 所选行号
     * @return key：往来类型，value：该类型的所选行
     */
    public static Map<String, List<DynamicObject>> getAsstTypeToAssListMap(IDataModel model, boolean isMain, int[] selectRows) {
        Map<String, List<DynamicObject>> map = new HashMap<>(4);
        String prefix = isMain ? "" : ASST_PREFIX;
        for (int row : selectRows) {
            DynamicObject rowEntity = model.getEntryRowEntity(isMain ? MAIN_GRID : ASST_GRID, row);
            String asstactType = rowEntity.getString(prefix + "asstacttype");
            // A row without a type is grouped under the empty string, so it still stays in the
            // map.
            map.computeIfAbsent(asstactType == null ? "" : asstactType, k -> new ArrayList<>(8)).add(rowEntity);
        }
        return map;
    }

    /**
     * 同一方所选行的往来户是否相同
     *
     * @param model 数据模型
     * @param isMain 是否主方列表
     * @param selectRows 所选行号
     * @param asstTypeToRows 按往来类型分组的所选行
     * @return 相同（或不超过一行）时为 true
     */
    public static boolean isAsstMatch(IDataModel model, boolean isMain, int[] selectRows, Map<String, List<DynamicObject>> asstTypeToRows) {
        if (selectRows.length <= 1) {
            return true;
        }
        // Keys include the type, so two rows of different types with the same id count as
        // different counterparties.
        return getAsstKeys(asstTypeToRows, isMain ? "" : ASST_PREFIX, false).size() <= 1;
    }

    /**
     * 主方与辅方所选行的往来户是否相同：往来类型相同时按往来户比较，不同时（如客户与供应商）按往来户名称比较
     *
     * @return 两方各自只有一个往来户且相同时为 true
     */
    public static boolean isAsstMatch(IDataModel model, int[] mainSelectRows, Map<String, List<DynamicObject>> mainAsstTypeToRows,
        int[] asstSelectRows, Map<String, List<DynamicObject>> asstAsstTypeToRows) {
        if (mainSelectRows.length == 0 || asstSelectRows.length == 0) {
            return false;
        }
        // Types count as the same only when both grids hold exactly one, identical type;
        // otherwise, for example supplier rows against customer rows, keys are built from names.
        boolean sameType = mainAsstTypeToRows.keySet().equals(asstAsstTypeToRows.keySet()) && mainAsstTypeToRows.size() == 1;
        Set<String> mainKeys = getAsstKeys(mainAsstTypeToRows, "", !sameType);
        Set<String> asstKeys = getAsstKeys(asstAsstTypeToRows, ASST_PREFIX, !sameType);
        // Checking one side's size together with equality also forces the other side to a single
        // key.
        return mainKeys.size() == 1 && mainKeys.equals(asstKeys);
    }

    private static Set<String> getAsstKeys(Map<String, List<DynamicObject>> asstTypeToRows, String prefix, boolean byName) {
        Set<String> keys = new HashSet<>(4);
        for (Map.Entry<String, List<DynamicObject>> entry : asstTypeToRows.entrySet()) {
            for (DynamicObject row : entry.getValue()) {
                keys.add(getAsstKey(entry.getKey(), row, prefix, byName));
            }
        }
        return keys;
    }

    private static String getAsstKey(String asstactType, DynamicObject row, String prefix, boolean byName) {
        DynamicObject asstact = row.getDynamicObject(prefix + "asstact");
        // Without a linked record the name typed on the row is used, so such a row can match a row
        // that has a record only in name mode.
        if (asstact == null || byName) {
            String name = asstact != null ? asstact.getString("name") : row.getString(prefix + "asstactname");
            return "name:" + (name == null ? "" : name.trim());
        }
        if ("bd_supplier".equals(asstactType) || "bd_customer".equals(asstactType)) {
            // Supplier and customer records compare by masterid, so two records sharing masterid
            // 500 both give bd_supplier#master:500.
            return asstactType + "#master:" + asstact.getLong("masterid");
        }
        return asstactType + "#id:" + asstact.getLong("id");
    }
}
