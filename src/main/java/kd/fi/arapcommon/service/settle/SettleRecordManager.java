/*
 * Chooses how settlement records are built from a main bill list and an assistant bill list, then
 * runs the chosen builder. The choice depends on three things: whether the scheme settles by
 * detail (settle entry param 1) or by plan, the scheme's flags, and whether the first main bill
 * must use the old settle logic. That last test reads the configuration behind
 * SettleVersionServiceHelper. For transfer and liquidation schemes on the old logic, assistant
 * bills are split by creation time against an upgrade time, and each group is built separately
 * before the records are joined. Different-currency settlement has its own entry point.
 */
package kd.fi.arapcommon.service.settle;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.helper.UpgradeConfigHelper;
import kd.fi.arapcommon.service.settle.settlerecord.DiffCurrencyMatchSettleRecordBuilder;
import kd.fi.arapcommon.service.settle.settlerecord.DiffCurrencySettleRecordBuilder;
import kd.fi.arapcommon.service.settle.settlerecord.EntryRelationSettleRecordBuilder;
import kd.fi.arapcommon.service.settle.settlerecord.ISettleRecordBuilder;
import kd.fi.arapcommon.service.settle.settlerecord.OrdinalSettleRecordBuilder;
import kd.fi.arapcommon.service.settle.settlerecord.ProportionNewSettleRecordBuilder;
import kd.fi.arapcommon.service.settle.settlerecord.ProportionSettleRecordBuilder;
import kd.fi.arapcommon.service.settle.settlerecord.RPAOrdinalSettleRecordBuilder;
import kd.fi.arapcommon.service.settle.settlerecord.SettleRecordBuildParam;
import kd.fi.arapcommon.util.DateUtils;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleRecordVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

public class SettleRecordManager {

    private final static Log logger = LogFactory.getLog(SettleRecordManager.class);

    /**
     * Every builder gets initParam with the scheme and settle type before build is called. The
     * early returns in the transfer and liquidation cases do this themselves, and the other cases
     * share the call at the end.
     */
    public static List<SettleRecordVO> buildSettleRecord(List<BillSettleVO> mainList, List<BillSettleVO> asstList,
                                                         SettleSchemeVO scheme, String settleType) {
        ISettleRecordBuilder builder;
        // Only the value 1 means detail; any other value, such as 0, takes the plan branch.
        if (1 == scheme.getSettleEntryParam()) {
            //按明细
            logger.info("settleParam:detail,settlerecord build use new");

            // Premium adjustment is the only detail case that looks at the settle version: old
            // data gets the proportion builder, and new data gets the new proportion builder.
            if (scheme.isPremAutoSettle()) {// 溢价调整
                if (isUseOldSRBuild(mainList)) {
                    builder = new ProportionSettleRecordBuilder();
                } else {
                    builder = new ProportionNewSettleRecordBuilder();
                }
            } else if (scheme.isOnlyByBotp()) {// 单据关联
                builder = new EntryRelationSettleRecordBuilder();
            } else if (scheme.isRpaSchemeSettle()) {// 多维度匹配
                builder = new RPAOrdinalSettleRecordBuilder();
            } else {
                builder = new OrdinalSettleRecordBuilder();
            }

        } else {
            //按计划
            if (isUseOldSRBuild(mainList)) {
                // Old plan logic: besides the flags used in the new branch, adjustment, transfer
                // and liquidation schemes get their own handling here, checked in this order.
                logger.info("settleParam:plan,settlerecord build use old");

                if (scheme.isPremAutoSettle()) {// 溢价调整
                    builder = new ProportionSettleRecordBuilder();
                } else if (scheme.isAdjust()) {
                    builder = new OrdinalSettleRecordBuilder();
                } else if (scheme.isTransferPay()) {
                    // Assistant bills are split by creation time against the upgrade date; each
                    // group is built with its own builder.
                    List<BillSettleVO> upgradeBeforeAsstList = new ArrayList<>(8);
                    List<BillSettleVO> upgradeAfterAsstList = new ArrayList<>(asstList.size());
                    //升级前数据走旧版本逻辑
                    groupForTransferSettle(asstList, upgradeBeforeAsstList, upgradeAfterAsstList);
                    // When old and new bills are mixed, both groups are built and their records
                    // are joined in this result.
                    if (upgradeBeforeAsstList.size() > 0) {
                        logger.info("BIZ_V5.0.023 version execute old transfersettle");
                        builder = new OrdinalSettleRecordBuilder();
                        builder.initParam(new SettleRecordBuildParam(scheme, settleType));
                        // The build result is copied into a new list so the second group's records
                        // can be appended without changing the list the builder returned.
                        List<SettleRecordVO> records = new ArrayList<>(builder.build(mainList, upgradeBeforeAsstList));
                        // Example: three assistant bills, one created before the upgrade time and
                        // two after, give one ordinal-builder pass over the first and one
                        // link-builder pass over the other two, both against the full main list.
                        if (upgradeAfterAsstList.size() > 0) {
                            builder = new EntryRelationSettleRecordBuilder();
                            builder.initParam(new SettleRecordBuildParam(scheme, settleType));
                            records.addAll(builder.build(mainList, upgradeAfterAsstList));
                        }
                        return records;
                    } else if (upgradeAfterAsstList.size() > 0) {
                        builder = new EntryRelationSettleRecordBuilder();
                        builder.initParam(new SettleRecordBuildParam(scheme, settleType));
                        return builder.build(mainList, upgradeAfterAsstList);
                    }
                    builder = new OrdinalSettleRecordBuilder();
                } else if (scheme.isLiquidateSettle()) {
                    // Same split as for transfer, but against the upgrade time of the liquidation
                    // upgrade and its own fallback date.
                    List<BillSettleVO> upgradeBeforeAsstList = new ArrayList<>(8);
                    List<BillSettleVO> upgradeAfterAsstList = new ArrayList<>(asstList.size());
                    //升级前数据走旧版本逻辑
                    groupForLiquidationSettle(asstList, upgradeBeforeAsstList, upgradeAfterAsstList);
                    if (upgradeBeforeAsstList.size() > 0) {
                        logger.info("BIZ_V6.0.001 version execute old liquidationsettle");
                        builder = new OrdinalSettleRecordBuilder();
                        builder.initParam(new SettleRecordBuildParam(scheme, settleType));
                        List<SettleRecordVO> records = new ArrayList<>(builder.build(mainList, upgradeBeforeAsstList));
                        if (upgradeAfterAsstList.size() > 0) {
                            //升级后数据走新版本逻辑
                            builder = new EntryRelationSettleRecordBuilder();
                            builder.initParam(new SettleRecordBuildParam(scheme, settleType));
                            records.addAll(builder.build(mainList, upgradeAfterAsstList));
                        }
                        return records;
                    } else if (upgradeAfterAsstList.size() > 0) {
                        //升级后数据走新版本逻辑
                        builder = new EntryRelationSettleRecordBuilder();
                        builder.initParam(new SettleRecordBuildParam(scheme, settleType));
                        return builder.build(mainList, upgradeAfterAsstList);
                    }
                    builder = new OrdinalSettleRecordBuilder();
                } else if (scheme.isOnlyByBotp()) {// 单据关联
                    builder = new EntryRelationSettleRecordBuilder();
                } else if (scheme.isRpaSchemeSettle()) {// 多维度匹配
                    builder = new RPAOrdinalSettleRecordBuilder();
                } else {
                    builder = new OrdinalSettleRecordBuilder();
                }

            } else {
                // New plan logic: adjustment, transfer and liquidation schemes have no special
                // case here and fall to the flag checks below.
                logger.info("settleParam:plan,settlerecord build use new");

                if (scheme.isPremAutoSettle()) {// 溢价调整
                    builder = new ProportionNewSettleRecordBuilder();
                } else if (scheme.isOnlyByBotp()) {// 单据关联
                    builder = new EntryRelationSettleRecordBuilder();
                } else if (scheme.isRpaSchemeSettle()) {// 多维度匹配
                    builder = new RPAOrdinalSettleRecordBuilder();
                } else {
                    builder = new OrdinalSettleRecordBuilder();
                }

            }

        }
        // Shared path for every case that did not return early; it builds from the whole assistant
        // list.
        builder.initParam(new SettleRecordBuildParam(scheme, settleType));
        return builder.build(mainList, asstList);
    }

    /**
     * Builds records for bills in different currencies: automatic currency matching gets its own
     * builder, and otherwise the plain different-currency builder is used. Unlike
     * buildSettleRecord, this path does not consult the settle version.
     */
    public static List<SettleRecordVO> buildDiffCurrencySettleRecord(List<BillSettleVO> mainList, List<BillSettleVO> asstList,
                                                                     SettleSchemeVO scheme, String settleType) {
        ISettleRecordBuilder builder;
        if (scheme.isMatchDiffCurrency()) {// 差异币种自动匹配核销
            builder = new DiffCurrencyMatchSettleRecordBuilder();
        } else {
            builder = new DiffCurrencySettleRecordBuilder();

        }
        builder.initParam(new SettleRecordBuildParam(scheme, settleType));
        return builder.build(mainList, asstList);
    }

    /**
     * Decides from the first main bill alone, so mainList must not be empty, or get(0) throws.
     * When the new-customer switch is on, the answer is always false. Otherwise a version of "0"
     * or empty means old logic, and any other version, null included, is old only when the bill's
     * organization is not allowed new settlement. Example: switch off, version "1", allowed
     * organizations "100,200" and organization 300 gives true.
     */
    private static boolean isUseOldSRBuild(List<BillSettleVO> mainList) {
        boolean result = false;
        BillSettleVO mainSettleVO = mainList.get(0);
        String settleVersion = mainSettleVO.getSettleVersion();
        boolean newCustomerUseNewSettle = SettleVersionServiceHelper.isNewCustomerUseNewSettle();//新客户新结算
        if (!newCustomerUseNewSettle) {
            // Read before the version test, even though a "0" or empty version decides the result
            // without it.
            boolean allowNewSettleByOrg = SettleVersionServiceHelper.isAllowNewSettleByOrg(mainSettleVO.getOrgId());
            if ("0".equals(settleVersion) || "".equals(settleVersion)) {
                result = true;//老数据老方式
            } else if (!allowNewSettleByOrg) {
                result = true;//当前组织不允许新方式，走旧结算逻辑
            }
        }
        return result;
    }

    /**
     * Loads the id and create time of every assistant bill in one query, using the entity of the
     * first bill for the whole list, then sorts each bill into the before or after list. The lists
     * passed in are filled, not replaced, and keep the order of asstList.
     */
    private static void groupForTransferSettle(List<BillSettleVO> asstList, List<BillSettleVO> upgradeBeforeAsstList, List<BillSettleVO> upgradeAfterAsstList) {
        Set<Long> billIds = asstList.stream().map(BillSettleVO::getId).collect(Collectors.toSet());
        String billEntity = asstList.get(0).getBillEntity();
        DynamicObject[] bills = BusinessDataServiceHelper.load(billEntity, "id,createtime", new QFilter[]{new QFilter("id", "in", billIds)});
        Map<Long, Boolean> billIdToDataVerMap = new HashMap<>(1);
        Date upgradeTime = UpgradeConfigHelper.getUpgradeTime("BIZ_V5.0.023_DataUpgrade");
        // With no recorded upgrade time, a fixed date is used, so the split still happens.
        upgradeTime = upgradeTime == null ? DateUtils.parseDate("2023-07-10", "yyyy-MM-dd") : upgradeTime;
        for (DynamicObject bill : bills) {
            Date billCreateTime = bill.getDate("createtime");
            // A bill created exactly at the upgrade time counts as before the upgrade.
            if (billCreateTime.compareTo(upgradeTime) <= 0) {
                billIdToDataVerMap.put(bill.getLong("id"), Boolean.TRUE);
            } else {
                billIdToDataVerMap.put(bill.getLong("id"), Boolean.FALSE);
            }
        }
        for (BillSettleVO billSettleVO : asstList) {
            long billId = billSettleVO.getId();
            // Bills with the same id share one map entry, so repeated entries in asstList always
            // land in the same group.
            if (billIdToDataVerMap.get(billId)) {
                upgradeBeforeAsstList.add(billSettleVO);
            } else {
                upgradeAfterAsstList.add(billSettleVO);
            }
        }
    }

    /**
     * Same as groupForTransferSettle, but the cutoff comes from the liquidation upgrade key and
     * its own fallback date.
     */
    private static void groupForLiquidationSettle(List<BillSettleVO> asstList, List<BillSettleVO> upgradeBeforeAsstList, List<BillSettleVO> upgradeAfterAsstList) {
        Set<Long> billIds = asstList.stream().map(BillSettleVO::getId).collect(Collectors.toSet());
        String billEntity = asstList.get(0).getBillEntity();
        DynamicObject[] bills = BusinessDataServiceHelper.load(billEntity, "id,createtime", new QFilter[]{new QFilter("id", "in", billIds)});
        Map<Long, Boolean> billIdToDataVerMap = new HashMap<>(1);
        Date upgradeTime = UpgradeConfigHelper.getUpgradeTime("BIZ_V6.0.001_DataUpgrade");
        upgradeTime = upgradeTime == null ? DateUtils.parseDate("2023-10-01", "yyyy-MM-dd") : upgradeTime;
        for (DynamicObject bill : bills) {
            Date billCreateTime = bill.getDate("createtime");
            if (billCreateTime.compareTo(upgradeTime) <= 0) {
                billIdToDataVerMap.put(bill.getLong("id"), Boolean.TRUE);
            } else {
                billIdToDataVerMap.put(bill.getLong("id"), Boolean.FALSE);
            }
        }
        for (BillSettleVO billSettleVO : asstList) {
            long billId = billSettleVO.getId();
            if (billIdToDataVerMap.get(billId)) {
                upgradeBeforeAsstList.add(billSettleVO);
            } else {
                upgradeAfterAsstList.add(billSettleVO);
            }
        }
    }

}
