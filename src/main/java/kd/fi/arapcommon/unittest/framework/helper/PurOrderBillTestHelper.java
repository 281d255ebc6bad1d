/*
 * Builds an audited purchase order in CNY at exchange rate one from parallel arrays of quantities
 * and prices, one entry row per pair. It fills a header VO and a list of detail VOs, hands them to
 * the purchase-order data provider, and reloads the saved order by id.
 */
package kd.fi.arapcommon.unittest.framework.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.unittest.framework.dataprovider.BaseDataTestProvider;
import kd.fi.arapcommon.unittest.framework.dataprovider.PurOrderBillTestDataProvider;
import kd.fi.arapcommon.unittest.framework.entity.PurOrderBillDataDetailVO;
import kd.fi.arapcommon.unittest.framework.entity.PurOrderBillDataVO;

/**
 * 采购订单辅助类
 */
public class PurOrderBillTestHelper {

    /** 行类型：存货 */
    private static final long LINE_TYPE_STORAGE = 1194150915045641216L;

    /**
     * 构建已审核的人民币采购订单，每组数量、单价一行
     *
     * @param qtys 各行数量
     * @param prices 各行含税单价，长度不小于 qtys
     * @param isPlan 是否为计划组织（否则为物料行结算组织）
     * @param isStorage 是否存货行（可下推采购入库单）
     * @return 重新加载的采购订单
     */
    public static DynamicObject getAuditStatusPurOrderBill(BigDecimal[] qtys, BigDecimal[] prices, boolean isPlan, boolean isStorage) {
        // The currency is passed as the CNY record's id, not as the record itself.
        PurOrderBillDataVO headVO = PurOrderBillDataVO.New()
                .setCurrency(BaseDataTestProvider.getCurrencyCNY().getLong("id"))
                .setExchangeRate(BigDecimal.ONE);
        // When isPlan is false, no org is set and the header VO's own default applies.
        if (isPlan) {
            headVO.setOrg(BaseDataTestProvider.getPlanInitOrg());
        }
        List<PurOrderBillDataDetailVO> entryInfoList = new ArrayList<>(qtys.length);
        // Row i takes qtys[i] and prices[i]; a prices array shorter than qtys throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < qtys.length; i++) {
            PurOrderBillDataDetailVO detailVO = new PurOrderBillDataDetailVO().setSeq(i + 1).setQuantity(qtys[i]).setPrice(prices[i]);
            // Without isStorage, the row keeps the detail VO's default line type.
            if (isStorage) {
                detailVO.setLineTypeId(LINE_TYPE_STORAGE);
            }
            entryInfoList.add(detailVO);
        }
        // The provider saves the order with status "C", so it is already audited.
        DynamicObject purOrderBill = PurOrderBillTestDataProvider.buildByDetailAndHead(headVO, entryInfoList);
        // Reloading by id returns the order as stored, with every field filled.
        return BusinessDataServiceHelper.loadSingle(purOrderBill.getLong("id"), "pm_purorderbill");
    }
}
