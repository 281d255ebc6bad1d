package kd.fi.arapcommon.unittest.framework.helper;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.helper.BOTPHelper;

/**
 * 委外入库单辅助类
 */
public class OmInBillTestHelper {

    private static final String ENTITY_NAME = "im_mdc_ominbill";

    /**
     * 全量下推委外入库单，保存、提交并审核
     *
     * @param sourceEntity 源单实体标识（委外订单）
     * @param srcIds 源单id集合
     * @param billNo 第一张委外入库单指定的编号，为空则保留生成的编号
     * @return 审核后重新加载的委外入库单
     */
    public static DynamicObject[] fullPushOmInBill(String sourceEntity, List<Long> srcIds, String billNo) {
        // The pushed bills are not yet saved and have no ids.
        List<DynamicObject> omInBills = BOTPHelper.push(sourceEntity, ENTITY_NAME, srcIds);
        DynamicObject[] omInBillArray = omInBills.toArray(new DynamicObject[0]);
        // Saved first so that submit and audit run by id on the persisted bills.
        BusBillTestHelper.executeOperation("save", ENTITY_NAME, omInBillArray);
        // The ids exist only after the save above.
        Long[] omInIds = Arrays.stream(omInBillArray).map(bill -> bill.getLong("id")).toArray(Long[]::new);
        BusBillTestHelper.executeOperation("submit", ENTITY_NAME, omInIds);
        BusBillTestHelper.executeOperation("audit", ENTITY_NAME, omInIds);
        // Reloaded because submit and audit ran by id and left the pushed objects stale.
        omInBillArray = BusinessDataServiceHelper.load(omInIds, EntityMetadataCache.getDataEntityType(ENTITY_NAME));
        // The bill number goes only on the first bill, written by a plain save after audit.
        if (billNo != null) {
            // If the push produced no bill and a number is given, this throws
            // ArrayIndexOutOfBoundsException.
            omInBillArray[0].set("billno", billNo);
            SaveServiceHelper.save(omInBillArray);
        }
        return omInBillArray;
    }
}
