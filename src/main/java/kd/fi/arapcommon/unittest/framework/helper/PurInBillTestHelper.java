package kd.fi.arapcommon.unittest.framework.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.unittest.framework.KDAssert;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.unittest.framework.dataprovider.PurInBillDataTestProvider;
import kd.fi.arapcommon.unittest.framework.entity.PurInBillDataDetailVO;
import kd.fi.arapcommon.unittest.framework.entity.PurInBillDataVO;

/**
 * 采购入库单辅助类：构建已审核的采购入库单，下推采购入库单（含红字退货），由采购入库单下推暂估应付单、财务应付单
 */
public class PurInBillTestHelper {

    private static final String ENTITY_NAME = "im_purinbill";

    /** The quantity and amount fields of an inbound row that a halving push scales together. */
    private static final String[] ROW_QTY_AMT_FIELDS = {"qty", "baseqty", "amount", "curamount", "amountandtax",
            "curamountandtax", "remainreturnqty", "remainreturnbaseqty", "remainjoinpriceqty", "remainjoinpricebaseqty",
            "unverifyqty", "unverifybaseqty"};

    /**
     * 构建并保存、提交、审核一张采购入库单
     *
     * @param qtys 各分录数量，每个数量一行
     * @param prices 各分录单价，长度不小于 qtys
     * @param billInfo 表头信息（结算币、汇率、业务类型、库存事务等）
     * @return 审核后重新加载的采购入库单
     */
    public static DynamicObject getAuditStatusPurinBill(BigDecimal[] qtys, BigDecimal[] prices, PurInBillDataVO billInfo) {
        // A prices array shorter than qtys throws ArrayIndexOutOfBoundsException; extra prices are
        // ignored.
        List<PurInBillDataDetailVO> entryInfoList = new ArrayList<>(qtys.length);
        for (int i = 0; i < qtys.length; i++) {
            PurInBillDataDetailVO entryInfo = new PurInBillDataDetailVO();
            // Rows are numbered from 1.
            entryInfo.setSeq(i + 1);
            entryInfo.setQuantity(qtys[i]);
            entryInfo.setPrice(prices[i]);
            entryInfoList.add(entryInfo);
        }
        // The provider returns the bill unsaved; it is saved before submit and audit, which then
        // run by id.
        DynamicObject purInBill = PurInBillDataTestProvider.buildByEntryPriceAndQty(billInfo, entryInfoList);
        // Forced to "A", whatever the provider set, before the save, submit and audit.
        purInBill.set("billstatus", "A");
        SaveServiceHelper.save(new DynamicObject[]{purInBill});
        long purInBillId = purInBill.getLong("id");
        BusBillTestHelper.executeOperation("submit", ENTITY_NAME, new Object[]{purInBillId});
        BusBillTestHelper.executeOperation("audit", ENTITY_NAME, new Object[]{purInBillId});
        // Reloaded so the returned bill reflects the audited state.
        return BusinessDataServiceHelper.loadSingle(purInBillId, ENTITY_NAME);
    }

    /**
     * 全量下推采购入库单并审核
     *
     * @param sourceEntity 源单实体标识（采购订单或采购入库单）
     * @param srcIds 源单id集合
     * @param billNo 第一张采购入库单指定的编号，为空则保留生成的编号
     * @return 审核后的采购入库单
     */
    public static DynamicObject[] fullPushPruInBill(String sourceEntity, List<Long> srcIds, String billNo) {
        // Full quantity with status "C", so the bills are saved, submitted and audited.
        return pushPruInBill(sourceEntity, srcIds, billNo, false, "C");
    }

    /**
     * 下推采购入库单
     *
     * @param sourceEntity 源单实体标识；由采购入库单下推时得到红字（退货）入库单
     * @param srcIds 源单id集合
     * @param billNo 第一张采购入库单指定的编号，为空则保留生成的编号
     * @param isHalf 是否将下推出的每行数量、金额减半
     * @param billStatus 保存下推出来的单据的指定的状态：B-提交 C-审核，其他仅保存
     * @return 重新加载的采购入库单
     */
    public static DynamicObject[] pushPruInBill(String sourceEntity, List<Long> srcIds, String billNo, boolean isHalf,
                                                String billStatus) {
        List<DynamicObject> purInBills = BOTPHelper.push(sourceEntity, ENTITY_NAME, srcIds);
        DynamicObject[] purInBillArray = purInBills.toArray(new DynamicObject[0]);
        if (isHalf) {
            // 下推的每行数量、金额减半，表头无汇总金额字段
            for (DynamicObject purInBill : purInBillArray) {
                DynamicObjectCollection entry = purInBill.getDynamicObjectCollection("billentry");
                for (DynamicObject row : entry) {
                    for (String field : ROW_QTY_AMT_FIELDS) {
                        // Division by two always terminates, so no rounding mode is needed. For
                        // example, 5 becomes 2.5 and 3.01 becomes 1.505, one decimal place more. A
                        // null field throws NullPointerException.
                        row.set(field, row.getBigDecimal(field).divide(BigDecimal.valueOf(2)));
                    }
                }
            }
        }
        // The save runs before submit and audit so that the bills have persisted ids for the
        // id-based operations.
        BusBillTestHelper.executeOperation("save", ENTITY_NAME, purInBillArray);
        Long[] purInIds = Arrays.stream(purInBillArray).map(bill -> bill.getLong("id")).toArray(Long[]::new);
        // "B" stops after submit and "C" also audits. Any other value, null included, leaves the
        // bills only saved.
        if ("B".equals(billStatus) || "C".equals(billStatus)) {
            BusBillTestHelper.executeOperation("submit", ENTITY_NAME, purInIds);
        }
        if ("C".equals(billStatus)) {
            BusBillTestHelper.executeOperation("audit", ENTITY_NAME, purInIds);
        }
        // Reloaded so the returned bills carry the status reached above.
        purInBillArray = BusinessDataServiceHelper.load(purInIds, EntityMetadataCache.getDataEntityType(ENTITY_NAME));
        // The bill number goes only on the first bill, written by a plain save.
        if (billNo != null) {
            // If the push produced no bill and a number is given, this throws
            // ArrayIndexOutOfBoundsException.
            purInBillArray[0].set("billno", billNo);
            SaveServiceHelper.save(purInBillArray);
        }
        return purInBillArray;
    }

    /**
     * 采购入库单全量下推暂估应付单并审核
     *
     * @param purInBillIds 采购入库单id集合
     * @return 第一张暂估应付单
     */
    public static DynamicObject purInBillPushBusApBill(List<Long> purInBillIds) {
        // Only the first bill is returned, even when several source bills produce several
        // payables.
        return BusBillTestHelper.fullPushBusApBill(ENTITY_NAME, purInBillIds, null)[0];
    }

    /**
     * 采购入库单下推财务应付单并审核
     *
     * @param purInBillIds 采购入库单id集合
     * @param isHalf 是否只下推一半数量（否则全量下推）
     * @param isReturn 是否采购退库：退库单下推的应付单价税合计须为负数，否则为正数
     * @return 第一张财务应付单
     */
    public static DynamicObject purInBillPushFinApBill(List<Long> purInBillIds, boolean isHalf, boolean isReturn) {
        DynamicObject[] finApBills = isHalf
                ? FinApBillTestHelper.pushFinApBill(ENTITY_NAME, purInBillIds, "C", null, null)
                : FinApBillTestHelper.fullPushFinApBill(ENTITY_NAME, purInBillIds, null);
        // Only the first pushed payable is checked and returned.
        DynamicObject finApBill = finApBills[0];
        // A zero total has signum 0, so it fails for both values of isReturn.
        int sign = finApBill.getBigDecimal("pricetaxtotal").signum();
        KDAssert.assertEquals("财务应付单价税合计方向与源单不一致", isReturn ? -1 : 1, sign);
        return finApBill;
    }
}
