/*
 * Checks controlled amounts against contrasted amounts under configured tolerance rules, and
 * reports the records that fall outside them. A public entry point loads the enabled tolerance
 * type for a controller, a contraster and a pair of items, then loads the enabled scheme whose
 * entry holds that type, and passes the matching entry row to one of two matchAndCompare
 * overloads. When the row names tolerance dimensions, parameters are grouped by their dimension
 * values. Each group is then checked against the first subentry range, in ascending threshold
 * order, whose dimension id sets admit it. Without dimensions, the smallest thresholds apply to
 * all parameters. compareUpTolerance and compareLimitTolerance compute a bound per parameter and
 * share a list of reported pks, so a pk flagged by one check is skipped by later checks in the
 * same call.
 */
package kd.fi.arapcommon.service;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Holds no fields, so every call works only on its arguments and the records it loads.
 */
public class ToleranceMatchService {

    /**
     * Returns one excess map per parameter that breaks a bound. Each map carries pk, controlitem,
     * contrastitem and either isoverup with overupvalue or isoverlower with overlowervalue. Each
     * parameter map must hold pk, controlvalue and contrastvalue as BigDecimal, precision as
     * Integer, and a value under each dimension key the row names. Empty params, a missing enabled
     * type or a missing enabled scheme all give an empty list.
     */
    public List<Map<String, Object>> getResultByToleranceType(String controller, String contraster, String controlitem,
                                                              String contrastitem, List<Map<String, Object>> params) {
        List<Map<String, Object>> result = new ArrayList<>(16);
        // Checked before any load, so an empty request makes no queries.
        if (params.size() == 0) {
            return result;
        }

        // Only the id field is selected, since the type's id is all the later steps use.
        DynamicObject toleranceType = BusinessDataServiceHelper.loadSingle("ap_tolerancetype", "id", new QFilter[]{
                new QFilter("controller", "=", controller),
                new QFilter("contraster", "=", contraster),
                new QFilter("controlitem", "=", controlitem),
                new QFilter("contrastitem", "=", contrastitem),
                new QFilter("enable", "=", Boolean.TRUE)
        });
        if (toleranceType == null) {
            return result;
        }
        Long toleranceTypeId = toleranceType.getLong("id");

        // The scheme is chosen by controller, contraster and an entry for the found type. The loop
        // below then finds the entry row for the type that was found.
        DynamicObject toleranceScheme = BusinessDataServiceHelper.loadSingleFromCache("ap_tolerancescheme", new QFilter[]{
                new QFilter("controller", "=", controller),
                new QFilter("contraster", "=", contraster),
                new QFilter("enable", "=", Boolean.TRUE),
                new QFilter("entry.e_tolerancetypeid", "=", toleranceTypeId)
        });
        if (toleranceScheme == null) {
            return result;
        }
        DynamicObjectCollection entry = toleranceScheme.getDynamicObjectCollection("entry");
        // Only the first entry row whose type id equals the found id is used; the break stops any
        // later row for the same type from being applied. If no row matches, the list stays empty.
        for (DynamicObject row : entry) {
            // Compared with equals on Long, because == on boxed values outside the small cached
            // range compares references.
            Long rowToleranceTypeId = row.getDynamicObject("e_tolerancetypeid").getLong("id");
            if (!toleranceTypeId.equals(rowToleranceTypeId)) {
                continue;
            }

            // The list overload appends excess maps straight into result.
            matchAndCompare(controlitem, contrastitem, row, params, result);

            break;
        }

        return result;
    }

    /**
     * Same lookup as getResultByToleranceType, but the answer is a map: failtomatch holds pks that
     * fit no tolerance range, and overpks holds pks that broke a bound. Neither key is ever stored
     * with an empty list. A missing type or scheme puts every pk under failtomatch.
     */
    public Map<String, Object> getAllResult(String controller, String contraster, String controlitem,
                                            String contrastitem, List<Map<String, Object>> params) {
        Map<String, Object> result = new HashMap<>(16);
        if (params.size() == 0) {
            return result;
        }

        // Collected up front so both early returns below can report every pk as unmatched; pks
        // keep params order, duplicates included.
        List<Object> pks = params.stream().map(v -> v.get("pk")).collect(Collectors.toList());
        Map<String, Object> noToleranceMap = new HashMap<>(16);
        noToleranceMap.put("failtomatch", pks);

        DynamicObject toleranceType = BusinessDataServiceHelper.loadSingle("ap_tolerancetype", "id", new QFilter[]{
                new QFilter("controller", "=", controller),
                new QFilter("contraster", "=", contraster),
                new QFilter("controlitem", "=", controlitem),
                new QFilter("contrastitem", "=", contrastitem),
                new QFilter("enable", "=", Boolean.TRUE)
        });
        // Without an enabled type nothing can be checked, so every pk is reported as unmatched
        // instead of returning an empty map.
        if (toleranceType == null) {
            return noToleranceMap;
        }
        Long toleranceTypeId = toleranceType.getLong("id");

        DynamicObject toleranceScheme = BusinessDataServiceHelper.loadSingleFromCache("ap_tolerancescheme", new QFilter[]{
                new QFilter("controller", "=", controller),
                new QFilter("contraster", "=", contraster),
                new QFilter("enable", "=", Boolean.TRUE),
                new QFilter("entry.e_tolerancetypeid", "=", toleranceTypeId)
        });
        if (toleranceScheme == null) {
            return noToleranceMap;
        }
        DynamicObjectCollection entry = toleranceScheme.getDynamicObjectCollection("entry");
        for (DynamicObject row : entry) {
            Long rowToleranceTypeId = row.getDynamicObject("e_tolerancetypeid").getLong("id");
            if (!toleranceTypeId.equals(rowToleranceTypeId)) {
                continue;
            }

            // Replaces the empty map made at the start; if no entry row carries the type id, that
            // empty map is what gets returned.
            result = matchAndCompare(controlitem, contrastitem, row, params);

            break;
        }

        return result;
    }

    /*
     * 按容差维度匹配并比较，结果按未匹配和超容差分类返回
     * */
    private Map<String, Object> matchAndCompare(String controlitem, String contrastitem, DynamicObject row, List<Map<String, Object>> params) {
        // Map-returning variant. Unlike the list overload, it records groups that fit no range
        // under failtomatch. It collects flagged rows in a local overResult and keeps only their
        // pks under overpks.
        Map<String, Object> result = new HashMap<>(16);
        String toleranceDim = row.getString("e_tolerancedim");
        String limittolerancetype = row.getString("e_limittolerancetype");
        // For either side, notctrl skips that side's check, percent reads the threshold as a
        // percentage, and any other value is read as an absolute amount.
        String uptolerancetype = row.getString("e_uptolerancetype");
        // Shared by every compare call below, across all groups and across both the up and the
        // lower check, so a pk flagged by one check is skipped by the rest.
        List<Object> tolerancePks = new ArrayList<>(16);
        String[] toleranceDims = new String[0];
        DynamicObjectCollection subEntry = row.getDynamicObjectCollection("subentry");
        // The first character of the dimension string is dropped before splitting on commas, so a
        // value such as ",a,b" gives [a, b].
        if (toleranceDim != null && !"".equals(toleranceDim)) {
            // 1. 有容差维度时，按照容差维度去分组参数，分类存储
            toleranceDims = toleranceDim.substring(1).split(",");
            // Parameters lacking any dimension key are dropped here; when only some lack one,
            // those few appear in neither failtomatch nor overpks.
            Map<String, List<Map<String, Object>>> paramGroupByDim = getParamGroupByDim(params, toleranceDims);

            // 2. 参数均无法按维度分组时，全部记为未匹配
            if (paramGroupByDim.size() == 0) {
                // Reached only when every parameter lacks at least one dimension key; all pks then
                // go under failtomatch.
                List<Object> failToMatchPks = new ArrayList<>(16);
                for (Map<String, Object> paramMap : params) {
                    failToMatchPks.add(paramMap.get("pk"));
                }
                result.put("failtomatch", failToMatchPks);
                return result;
            }

            // 3. 对subentry的上下容差值排序，并存储各维度和容差值的信息
            List<Map<String, Object>> toleranceLimits = new ArrayList<>(16);
            List<Map<String, Object>> toleranceUps = new ArrayList<>(16);
            // Fills both lists with one map per subentry, each list sorted ascending by its own
            // threshold, so the first range that matches below is the one with the smallest
            // threshold.
            sortToleranceRanges(toleranceLimits, toleranceUps, row);

            // 4.1 匹配分类埋完毕的各参数，找到对应维度的容差范围，判断是否超过上限，如果超过下限，则混合在一起即可。
            for (Map.Entry<String, List<Map<String, Object>>> entry : paramGroupByDim.entrySet()) {
                // Turns true once any up range admits the group. It alone decides between
                // failtomatch and the bound checks; the lower ranges never affect it.
                boolean canMatch = false;
                // Collects excess maps from both the up and the lower check of this group; only
                // their pks reach the result.
                List<Map<String, Object>> overResult = new ArrayList<>(16);
                List<Map<String, Object>> value = entry.getValue();
                // The first parameter stands for the whole group, since every member shares its
                // grouping key. Its dimension values alone pick the range, while the compare calls
                // check every member.
                Map<String, Object> param = value.get(0);

                for (Map<String, Object> map : toleranceUps) {
                    // For each dimension, a range id map that is null or empty leaves that
                    // dimension open. A non-empty map must contain the parameter's id, or, for a
                    // list value, at least one of its ids.
                    boolean isMatch = true;
                    for (String dim : toleranceDims) {
                        Object dimValues = param.get(dim);
                        Map<Long, Long> dimPks = (Map<Long, Long>) map.get(dim);
                        // A missing or empty value fits only a range that leaves this dimension
                        // open: against ids {5} it fails, against {} it passes.
                        if (dimValues == null || "".equals(dimValues)) {
                            if (dimPks != null && dimPks.size() != 0) {
                                isMatch = false;
                                break;
                            } else {
                                continue;
                            }
                        }

                        // 区分单据中和单据明细中维度值都分录信息情况
                        if (dimValues instanceof List) {
                            List<Long> values = (List<Long>) dimValues;
                            boolean isContainsOne = false;
                            // An empty id map means no restriction, so the list value passes
                            // without any lookup.
                            if (dimPks.size() == 0) {
                                continue;
                            }
                            // One shared id is enough: values [3, 9] against ids {9} match.
                            for (Long dataId : values) {
                                if (dimPks.get(dataId) != null) {
                                    isContainsOne = true;
                                    break;
                                }
                            }
                            // No break here, so later dimensions are still scanned, but isMatch
                            // cannot return to true.
                            if (!isContainsOne) {
                                isMatch = false;
                            }
                        } else if (dimPks != null && dimPks.size() != 0 && dimPks.get((Long) param.get(dim)) == null) {
                            // 如果维度层级列表存在，且参数中在当前维度上能找到匹配项，则匹配成功
                            isMatch = false;
                            // Reached when the range restricts this dimension and lacks the scalar
                            // id, e.g. 6 against {7, 8}. The value must be a Long for the cast in
                            // the lookup to succeed.
                            break;
                        }
                    }
                    if (isMatch) {
                        // 参数中存在可匹配的维度范围
                        // 取最接近的一组比较维度范围的上下容差值范围
                        BigDecimal toleranceUp = (BigDecimal) map.get("uptolerance");
                        // Set before the notctrl test, so with an uncontrolled up side the group
                        // still counts as matched and goes on to the lower check.
                        canMatch = true;
                        // With notctrl the loop runs on over the wider ranges without effect.
                        // Otherwise the first matching, smallest up range is applied and the scan
                        // stops.
                        if (!"notctrl".equals(uptolerancetype)) {
                            compareUpTolerance(controlitem, contrastitem, toleranceUp, value, uptolerancetype, overResult, tolerancePks);
                            break;
                        }
                    }
                }
                if (!canMatch) {
                    // failtomatch accumulates across groups: it is fetched, extended and put back
                    // each time.
                    List<Object> failToMatchPks = (List<Object>) result.get("failtomatch");
                    if (failToMatchPks == null) {
                        failToMatchPks = new ArrayList<>(16);
                    }
                    for (Map<String, Object> paramMap : value) {
                        failToMatchPks.add(paramMap.get("pk"));
                    }
                    result.put("failtomatch", failToMatchPks);
                } else {
                    // The lower ranges are matched on their own with the same rules, so the lower
                    // bound may come from a different subentry than the up bound. If none matches,
                    // no lower check runs.
                    for (Map<String, Object> map : toleranceLimits) {
                        boolean isMatch = true;
                        for (String dim : toleranceDims) {
                            Object dimValues = param.get(dim);
                            Map<Long, Long> dimPks = (Map<Long, Long>) map.get(dim);
                            if (dimValues == null || "".equals(dimValues)) {
                                if (dimPks != null && dimPks.size() != 0) {
                                    isMatch = false;
                                    break;
                                } else {
                                    continue;
                                }
                            }

                            if (dimValues instanceof List) {
                                List<Long> values = (List<Long>) dimValues;
                                boolean isContainsOne = false;
                                if (dimPks.size() != 0) {
                                    for (Long dataId : values) {
                                        if (dimPks.get(dataId) != null) {
                                            isContainsOne = true;
                                            break;
                                        }
                                    }
                                    if (!isContainsOne) {
                                        isMatch = false;
                                    }
                                }
                            } else if (dimPks != null && dimPks.size() != 0 && dimPks.get((Long) param.get(dim)) == null) {
                                isMatch = false;
                                break;
                            }
                        }
                        if (isMatch) {
                            BigDecimal toleranceLimit = (BigDecimal) map.get("tolerancelimit");
                            // Members already flagged by the up check are skipped inside
                            // compareLimitTolerance through tolerancePks.
                            if (!"notctrl".equals(limittolerancetype)) {
                                compareLimitTolerance(controlitem, contrastitem, toleranceLimit, value, limittolerancetype, overResult, tolerancePks);
                                break;
                            }
                        }
                    }
                    // overpks also accumulates across groups and is stored only once it holds a
                    // pk.
                    List<Object> overTolerancePks = (List<Object>) result.get("overpks");
                    if (overTolerancePks == null) {
                        overTolerancePks = new ArrayList<>(16);
                    }
                    for (Map<String, Object> paramMap : overResult) {
                        overTolerancePks.add(paramMap.get("pk"));
                    }
                    if (overTolerancePks.size() > 0) {
                        result.put("overpks", overTolerancePks);
                    }
                }
            }
        } else {
            // 4.2 没有容差范围维度时，直接取一组最小的上容差范围和下容差范围
            List<Map<String, Object>> overResult = new ArrayList<>(16);
            // Without dimensions, every parameter is checked against the smallest s_uptolerance
            // among all subentries, found by a linear scan: thresholds 5, 2 and 8 give 2. The
            // first value seeds the minimum.
            if (!"notctrl".equals(uptolerancetype)) {
                BigDecimal upTolerance = null;
                for (DynamicObject entry : subEntry) {
                    BigDecimal entryUpTolerance = entry.getBigDecimal("s_uptolerance");
                    if (upTolerance == null) {
                        upTolerance = entryUpTolerance;
                        continue;
                    }
                    upTolerance = upTolerance.compareTo(entryUpTolerance) > 0 ? entryUpTolerance : upTolerance;
                }
                compareUpTolerance(controlitem, contrastitem, upTolerance, params, uptolerancetype, overResult, tolerancePks);
            }
            // The lower side likewise takes the smallest s_limittolerance, chosen independently of
            // the up one.
            if (!"notctrl".equals(limittolerancetype)) {
                BigDecimal limitolerance = null;
                for (DynamicObject entry : subEntry) {
                    BigDecimal entryLimitTolerance = entry.getBigDecimal("s_limittolerance");
                    if (limitolerance == null) {
                        limitolerance = entryLimitTolerance;
                        continue;
                    }
                    limitolerance = limitolerance.compareTo(entryLimitTolerance) > 0 ? entryLimitTolerance : limitolerance;
                }
                compareLimitTolerance(controlitem, contrastitem, limitolerance, params, limittolerancetype, overResult, tolerancePks);
            }

            // failtomatch is never set in this branch, since there are no ranges a parameter could
            // miss.
            List<Object> overTolerancePks = new ArrayList<>(16);
            for (Map<String, Object> paramMap : overResult) {
                overTolerancePks.add(paramMap.get("pk"));
            }
            if (overTolerancePks.size() > 0) {
                result.put("overpks", overTolerancePks);
            }
        }
        return result;
    }

    /*
     * 获取非分类存储的公共方案匹配比较结果
     * */
    public List<Map<String, Object>> getResultByToleranceScheme(String controller, String contraster, List<Map<String, Object>> params) {
        // Entry point for mixed requests. It splits params by their own controlitem and
        // contrastitem, runs getResultByToleranceType for each pair and concatenates the lists.
        // Pairs come in HashMap iteration order, so the output does not follow params order.
        List<Map<String, Object>> result = new ArrayList<>(16);
        Map<String, List<Map<String, Object>>> paramSplitByToleranceType = new HashMap<>(8);
        for (Map<String, Object> param : params) {
            String controlitem = (String) param.get("controlitem");
            String contrastitem = (String) param.get("contrastitem");
            // The key joins the two items with an underscore; a missing item shows as null inside
            // the key, e.g. "a_null".
            String itemKey = controlitem + "_" + contrastitem;
            List<Map<String, Object>> itemList = paramSplitByToleranceType.get(itemKey);
            if (itemList == null) {
                itemList = new ArrayList<>(16);
                itemList.add(param);
                paramSplitByToleranceType.put(itemKey, itemList);
            } else {
                itemList.add(param);
            }
        }
        for (Map.Entry<String, List<Map<String, Object>>> entry : paramSplitByToleranceType.entrySet()) {
            List<Map<String, Object>> paramGroupByToleranceType = entry.getValue();
            // Items are read back from the group's first parameter, since all members share them
            // through the key.
            String controlitem = (String) paramGroupByToleranceType.get(0).get("controlitem");
            String contrastitem = (String) paramGroupByToleranceType.get(0).get("contrastitem");
            result.addAll(getResultByToleranceType(controller, contraster, controlitem, contrastitem, paramGroupByToleranceType));
        }
        return result;
    }

    /*
     * 获取容差方案中与入参对应的控制关系，并返回比较结果
     * */
    public List<Map<String, Object>> matchAndCompareComm(DynamicObject toleranceScheme, String controlitem, String contrastitem, List<Map<String, Object>> params) {
        // Works on a scheme the caller has already loaded. Every entry whose tolerance type is
        // enabled and names these exact items goes through the list overload, with no break.
        // Several such entries can each append results, and each run gets a fresh tolerancePks, so
        // the same pk can be reported once per entry.
        List<Map<String, Object>> result = new ArrayList<>(16);
        DynamicObjectCollection entryColl = toleranceScheme.getDynamicObjectCollection("entry");
        for (DynamicObject entry : entryColl) {
            DynamicObject toleranceType = entry.getDynamicObject("e_tolerancetypeid");
            String queryControlitem = toleranceType.getString("controlitem");
            String queryContrastitem = toleranceType.getString("contrastitem");
            boolean enable = toleranceType.getBoolean("enable");
            // equals is called on the arguments, so controlitem and contrastitem must be non-null.
            if (!enable || !controlitem.equals(queryControlitem) || !contrastitem.equals(queryContrastitem)) {
                continue;
            }
            matchAndCompare(controlitem, contrastitem, entry, params, result);
        }
        return result;
    }

    /*
     * 根据传入的容差维度，循环参数，将符合维度分组范围的数据划分
     * */
    private Map<String, List<Map<String, Object>>> getParamGroupByDim(List<Map<String, Object>> params, String[] toleranceDims) {
        // Builds one key per parameter from its values under each dimension, in dimension order
        // joined by underscores, and groups parameters with equal keys in arrival order. A null or
        // empty value adds "null". A list in the first dimension adds its ids joined by
        // underscores, while a list in a later dimension adds the list's toString form. For dims
        // [a, b], a=10 with b=[3, 4] gives "10_[3, 4]", and a=[3, 4] with b=10 gives "3_4_10".
        Map<String, List<Map<String, Object>>> paramGroupByDim = new HashMap<>(16);
        for (Map<String, Object> param : params) {
            StringBuilder matchKey = null;
            for (String dim : toleranceDims) {
                // Resetting to null before breaking makes the check at the end skip this
                // parameter, even when earlier dimensions already built a partial key.
                if (!param.containsKey(dim)) {
                    matchKey = null;
                    break;
                }

                Object dimValues = param.get(dim);
                if (dimValues == null || "".equals(dimValues)) {
                    if (matchKey == null) {
                        matchKey = new StringBuilder("null");
                    } else {
                        matchKey.append('_').append("null");
                    }
                    continue;
                }

                if (dimValues instanceof List) {
                    List<Long> dimList = (List<Long>) dimValues;
                    List<String> dimStrList = dimList.stream().map(v -> String.valueOf(v)).collect(Collectors.toList());
                    if (matchKey == null) {
                        matchKey = new StringBuilder(String.join("_", dimStrList));
                    } else {
                        matchKey.append('_').append(String.valueOf(dimValues));
                    }
                } else {
                    if (matchKey == null) {
                        matchKey = new StringBuilder(String.valueOf(param.get(dim)));
                    } else {
                        matchKey.append('_').append(String.valueOf(param.get(dim)));
                    }
                }
            }
            if (matchKey != null) {
                List<Map<String, Object>> paramList = paramGroupByDim.get(matchKey.toString());
                if (paramList == null) {
                    paramList = new ArrayList<>(16);
                    paramList.add(param);
                    paramGroupByDim.put(matchKey.toString(), paramList);
                } else {
                    paramList.add(param);
                }
            }
        }
        return paramGroupByDim;
    }

    /*
     * 根据容差分录中存储的上下容差范围，按照容差阈值排序，方便后续匹配处理
     * */
    private void sortToleranceRanges(List<Map<String, Object>> toleranceLimits, List<Map<String, Object>> toleranceUps, DynamicObject row) {
        // Turns each subentry into two maps, one for the lower list and one for the up list. Each
        // map holds the dimension id sets plus that subentry's threshold, and both lists are
        // sorted ascending at the end.
        DynamicObjectCollection subEntry = row.getDynamicObjectCollection("subentry");
        String dimensionMap = row.getString("e_dimensionmap");
        // e_dimensionmap is a JSON object whose keys name subentry fields and whose values name
        // dimensions. Only values ending in _pk are used, with the suffix cut off, so "x_pk" gives
        // dimension key "x". A tolerance dimension with no entry here reads back as null in the
        // match loops and stays open.
        Map<String, String> toleranceDimMap = (Map<String, String>) SerializationUtils.fromJsonString(dimensionMap, Map.class);
        for (DynamicObject entry : subEntry) {
            Map<String, Object> rowToleranceLimit = new HashMap<>(16);
            Map<String, Object> rowToleranceUp = new HashMap<>(16);
            for (Map.Entry<String, String> entrySet : toleranceDimMap.entrySet()) {
                if (!entrySet.getValue().endsWith("_pk")) {
                    continue;
                }
                String dimensionKey = entrySet.getValue().substring(0, entrySet.getValue().length() - 3);
                String dimensionValues = entry.getString(entrySet.getKey());
                // The field is a comma list of ids. Blank pieces are skipped, so an empty field
                // gives an empty map, meaning no restriction, and "11,12" gives keys 11 and 12. A
                // piece that is not a whole number makes Long.valueOf throw NumberFormatException.
                List<String> dimensionPkList = Stream.of(dimensionValues.split(",")).collect(Collectors.toList());
                Map<Long, Object> dimensionPkLongMap = new HashMap<>(8);
                for (String pk : dimensionPkList) {
                    if ("".equals(pk)) {
                        continue;
                    }
                    dimensionPkLongMap.put(Long.valueOf(pk), pk);
                }
                // The same id map object goes into both row maps; later code only looks ids up in
                // it.
                rowToleranceLimit.put(dimensionKey, dimensionPkLongMap);
                rowToleranceUp.put(dimensionKey, dimensionPkLongMap);
            }
            rowToleranceLimit.put("tolerancelimit", entry.getBigDecimal("s_limittolerance"));
            toleranceLimits.add(rowToleranceLimit);
            rowToleranceUp.put("uptolerance", entry.getBigDecimal("s_uptolerance"));
            toleranceUps.add(rowToleranceUp);
        }
        // Each list is sorted by its own threshold, so the lower and up lists can end up in
        // different subentry orders.
        sortToleranceList(toleranceLimits, "tolerancelimit");
        sortToleranceList(toleranceUps, "uptolerance");
    }

    /*
     * 获取非分类存储的公共方案匹配比较结果
     * */
    private void matchAndCompare(String controlitem, String contrastitem, DynamicObject row, List<Map<String, Object>> params, List<Map<String, Object>> result) {
        // List-returning variant used by getResultByToleranceType and matchAndCompareComm. Excess
        // maps go straight into the caller's result, and a group that fits no range is simply left
        // out, since this variant has no failtomatch.
        String toleranceDim = row.getString("e_tolerancedim");
        String limittolerancetype = row.getString("e_limittolerancetype");
        String uptolerancetype = row.getString("e_uptolerancetype");
        List<Object> tolerancePks = new ArrayList<>(16);
        String[] toleranceDims = new String[0];
        DynamicObjectCollection subEntry = row.getDynamicObjectCollection("subentry");
        if (toleranceDim != null && !"".equals(toleranceDim)) {
            // 1. 有容差维度时，按照容差维度去分组参数，分类存储
            toleranceDims = toleranceDim.substring(1).split(",");
            // When no parameter could be grouped, the loop below does not run and nothing is
            // added.
            Map<String, List<Map<String, Object>>> paramGroupByDim = getParamGroupByDim(params, toleranceDims);


            // 3. 对subentry的上下容差值排序，并存储各维度和容差值的信息
            List<Map<String, Object>> toleranceLimits = new ArrayList<>(16);
            List<Map<String, Object>> toleranceUps = new ArrayList<>(16);
            sortToleranceRanges(toleranceLimits, toleranceUps, row);

            // 4.1 匹配分类埋完毕的各参数，找到对应维度的容差范围，判断是否超过上限，如果超过下限，则混合在一起即可。
            for (Map.Entry<String, List<Map<String, Object>>> entry : paramGroupByDim.entrySet()) {
                List<Map<String, Object>> value = entry.getValue();
                Map<String, Object> param = value.get(0);

                // Up and lower ranges are scanned in two independent loops. A group may get a
                // lower check without an up check, unlike the map variant, where failing every up
                // range skips the lower ranges.
                for (Map<String, Object> map : toleranceUps) {
                    boolean isMatch = true;
                    for (String dim : toleranceDims) {
                        Object dimValues = param.get(dim);
                        Map<Long, Long> dimPks = (Map<Long, Long>) map.get(dim);
                        if (dimValues == null || "".equals(dimValues)) {
                            if (dimPks != null && dimPks.size() != 0) {
                                isMatch = false;
                                break;
                            } else {
                                continue;
                            }
                        }
                        // 区分单据中和单据明细中维度值都分录信息情况
                        if (dimValues instanceof List) {
                            List<Long> values = (List<Long>) dimValues;
                            boolean isContainsOne = false;
                            if (dimPks.size() == 0) {
                                continue;
                            }
                            for (Long dataId : values) {
                                if (dimPks.get(dataId) != null) {
                                    isContainsOne = true;
                                    break;
                                }
                            }
                            if (!isContainsOne) {
                                isMatch = false;
                            }
                        } else {
                            // 如果维度层级列表存在，且参数中在当前维度上能找到匹配项，则匹配成功
                            if (dimPks == null || dimPks.size() == 0 || dimPks.get((Long) param.get(dim)) != null) {
                                continue;
                            }
                            isMatch = false;
                            break;
                        }
                    }
                    if (!isMatch) {
                        continue;
                    }
                    // 参数中存在可匹配的维度范围
                    // 取最接近的一组比较维度范围的上下容差值范围
                    BigDecimal toleranceUp = (BigDecimal) map.get("uptolerance");
                    // With notctrl the loop just runs to its end, and no range triggers a check.
                    if ("notctrl".equals(uptolerancetype)) {
                        continue;
                    }
                    compareUpTolerance(controlitem, contrastitem, toleranceUp, value, uptolerancetype, result, tolerancePks);
                    break;
                }

                for (Map<String, Object> map : toleranceLimits) {
                    boolean isMatch = true;
                    for (String dim : toleranceDims) {
                        Object dimValues = param.get(dim);
                        Map<Long, Long> dimPks = (Map<Long, Long>) map.get(dim);
                        if (dimValues == null || "".equals(dimValues)) {
                            if (dimPks != null && dimPks.size() != 0) {
                                isMatch = false;
                                break;
                            } else {
                                continue;
                            }
                        }
                        if (dimValues instanceof List) {
                            List<Long> values = (List<Long>) dimValues;
                            boolean isContainsOne = false;
                            if (dimPks.size() != 0) {
                                for (Long dataId : values) {
                                    if (dimPks.get(dataId) != null) {
                                        isContainsOne = true;
                                        break;
                                    }
                                }
                                if (!isContainsOne) {
                                    isMatch = false;
                                }
                            }
                        } else {
                            if (dimPks != null && dimPks.size() != 0 && dimPks.get((Long) param.get(dim)) == null) {
                                isMatch = false;
                                break;
                            }
                        }
                    }
                    if (!isMatch) {
                        continue;
                    }
                    BigDecimal toleranceLimit = (BigDecimal) map.get("tolerancelimit");
                    if ("notctrl".equals(limittolerancetype)) {
                        continue;
                    }
                    compareLimitTolerance(controlitem, contrastitem, toleranceLimit, value, limittolerancetype, result, tolerancePks);
                    break;
                }
            }
        } else {
            // 4.2 没有容差范围维度时，直接取一组最小的上容差范围和下容差范围
            if (!"notctrl".equals(uptolerancetype)) {
                BigDecimal upTolerance = null;
                for (DynamicObject entry : subEntry) {
                    BigDecimal entryUpTolerance = entry.getBigDecimal("s_uptolerance");
                    if (upTolerance == null) {
                        upTolerance = entryUpTolerance;
                        continue;
                    }
                    upTolerance = upTolerance.compareTo(entryUpTolerance) > 0 ? entryUpTolerance : upTolerance;
                }
                compareUpTolerance(controlitem, contrastitem, upTolerance, params, uptolerancetype, result, tolerancePks);
            }
            if (!"notctrl".equals(limittolerancetype)) {
                BigDecimal limitolerance = null;
                for (DynamicObject entry : subEntry) {
                    BigDecimal entryLimitTolerance = entry.getBigDecimal("s_limittolerance");
                    if (limitolerance == null) {
                        limitolerance = entryLimitTolerance;
                        continue;
                    }
                    limitolerance = limitolerance.compareTo(entryLimitTolerance) > 0 ? entryLimitTolerance : limitolerance;
                }
                compareLimitTolerance(controlitem, contrastitem, limitolerance, params, limittolerancetype, result, tolerancePks);
            }
        }
    }

    /*
     * 比较一组最接近的匹配下容差范围
     * */
    public void compareLimitTolerance(String controlitem, String contrastitem, BigDecimal toleranceLimit, List<Map<String, Object>> params, String limitTolerancetype, List<Map<String, Object>> result, List<Object> tolerancePks) {
        // Checks each parameter against a lower bound taken from the magnitude of its contrast
        // value: |contrast| x (1 - limit/100) for percent, |contrast| - limit for any other type.
        // Both are rounded half-up to the parameter's precision. Parameters whose pk is already in
        // tolerancePks are skipped, and each flagged pk is added to it.
        for (Map<String, Object> paramMap : params) {
            Object tolerancePk = paramMap.get("pk");
            if (tolerancePks.contains(tolerancePk)) {
                continue;
            }
            // Both values must be BigDecimal, and a null contrast value makes signum() throw.
            BigDecimal controlValue = (BigDecimal) paramMap.get("controlvalue");
            BigDecimal contrastValue = (BigDecimal) paramMap.get("contrastvalue");
            int contrastDirection = contrastValue.signum();
            // precision must be a non-null Integer; unboxing a null throws NullPointerException.
            int precision = (Integer) paramMap.get("precision");

            BigDecimal subsidenceValue;
            // The rate limit/100 is fixed to 10 decimals before use. With limit 5, contrast 200
            // and precision 2, the bound is 200 x 0.95 = 190.00.
            if ("percent".equals(limitTolerancetype)) {
                subsidenceValue = contrastValue.abs()
                        .multiply(BigDecimal.ONE.subtract(toleranceLimit.divide(new BigDecimal("100"))
                                .setScale(10, RoundingMode.HALF_UP))).setScale(precision, RoundingMode.HALF_UP);
            } else {
                subsidenceValue = contrastValue.abs().subtract(toleranceLimit).setScale(precision, RoundingMode.HALF_UP);
            }

            // A negative contrast mirrors the bound. With contrast -200 and bound 190, a control
            // above -190, e.g. -185, is flagged isoverup with overupvalue |-185 + 190| = 5, so a
            // shortfall in magnitude is reported under the up flag.
            if (contrastDirection == -1 && controlValue.compareTo(subsidenceValue.negate()) > 0) {
                Map<String, Object> excessMap = new HashMap<>(8);
                excessMap.put("pk", paramMap.get("pk"));
                excessMap.put("isoverup", Boolean.TRUE);
                excessMap.put("controlitem", controlitem);
                excessMap.put("contrastitem", contrastitem);
                excessMap.put("overupvalue", controlValue.add(subsidenceValue).abs());
                result.add(excessMap);
                tolerancePks.add(paramMap.get("pk"));
                continue;
            }
            // For a zero or positive contrast, a control below the bound falls short: 185.00
            // against 190.00 gives isoverlower with overlowervalue 5.00.
            if (contrastDirection != -1 && controlValue.compareTo(subsidenceValue) < 0) {
                Map<String, Object> excessMap = new HashMap<>(8);
                excessMap.put("pk", paramMap.get("pk"));
                excessMap.put("isoverlower", Boolean.TRUE);
                excessMap.put("controlitem", controlitem);
                excessMap.put("contrastitem", contrastitem);
                excessMap.put("overlowervalue", subsidenceValue.subtract(controlValue));
                result.add(excessMap);
                tolerancePks.add(paramMap.get("pk"));
            }
        }
    }

    /*
     * 比较一组最接近的匹配上容差范围
     * */
    public void compareUpTolerance(String controlitem, String contrastitem, BigDecimal toleranceUp, List<Map<String, Object>> params, String upTolerancetype, List<Map<String, Object>> result, List<Object> tolerancePks) {
        // Mirror of compareLimitTolerance for the upper side. The bound is |contrast| x (1 +
        // up/100) for percent or |contrast| + up otherwise, rounded half-up to precision, and the
        // same tolerancePks rules apply.
        for (Map<String, Object> paramMap : params) {
            Object tolerancePk = paramMap.get("pk");
            if (tolerancePks.contains(tolerancePk)) {
                continue;
            }
            BigDecimal controlValue = (BigDecimal) paramMap.get("controlvalue");
            BigDecimal contrastValue = (BigDecimal) paramMap.get("contrastvalue");
            int contrastDirection = contrastValue.signum();
            int precision = (Integer) paramMap.get("precision");
            BigDecimal subsidenceValue;
            // With up 10 percent, contrast 100 and precision 2, the bound is 100 x 1.1 = 110.00.
            if ("percent".equals(upTolerancetype)) {
                subsidenceValue = contrastValue.abs()
                        .multiply(toleranceUp.divide(new BigDecimal("100"))
                                .setScale(10, RoundingMode.HALF_UP).add(BigDecimal.ONE)).setScale(precision, RoundingMode.HALF_UP);
            } else {
                subsidenceValue = contrastValue.abs().add(toleranceUp).setScale(precision, RoundingMode.HALF_UP);
            }

            // With a negative contrast, control -115 against bound 110 lies below -110. It is
            // flagged isoverlower with overlowervalue -110 - (-115) = 5, so growth in magnitude is
            // reported under the lower flag.
            if (contrastDirection == -1 && controlValue.compareTo(subsidenceValue.negate()) < 0) {
                Map<String, Object> excessMap = new HashMap<>(8);
                excessMap.put("pk", paramMap.get("pk"));
                excessMap.put("isoverlower", Boolean.TRUE);
                excessMap.put("controlitem", controlitem);
                excessMap.put("contrastitem", contrastitem);
                excessMap.put("overlowervalue", subsidenceValue.negate().subtract(controlValue));
                result.add(excessMap);
                tolerancePks.add(paramMap.get("pk"));
                continue;
            }
            // For a zero or positive contrast, control 115 over bound 110.00 gives isoverup with
            // overupvalue 5.00.
            if (contrastDirection != -1 && controlValue.compareTo(subsidenceValue) > 0) {
                Map<String, Object> excessMap = new HashMap<>(8);
                excessMap.put("pk", paramMap.get("pk"));
                excessMap.put("isoverup", Boolean.TRUE);
                excessMap.put("controlitem", controlitem);
                excessMap.put("contrastitem", contrastitem);
                excessMap.put("overupvalue", controlValue.subtract(subsidenceValue));
                result.add(excessMap);
                tolerancePks.add(paramMap.get("pk"));
            }
        }
    }

    /*
     * 对入参列表按照tolranceType规定的字段比较进行排序
     * */
    public void sortToleranceList(List<Map<String, Object>> toleranceList, String tolranceType) {
        // 比较维度接近的上下容差范围阈值，从小到大排序
        Collections.sort(toleranceList, new Comparator<Map<String, Object>>() {
            @Override
            public int compare(Map<String, Object> o1, Map<String, Object> o2) {
                // Both thresholds are cast to BigDecimal, so every map must hold a non-null
                // BigDecimal under the key. Collections.sort is stable, so equal thresholds keep
                // subentry order, and compareTo ignores scale, so 5 and 5.00 count as equal.
                return ((BigDecimal) o1.get(tolranceType)).compareTo((BigDecimal) o2.get(tolranceType));
            }
        });
    }
}
