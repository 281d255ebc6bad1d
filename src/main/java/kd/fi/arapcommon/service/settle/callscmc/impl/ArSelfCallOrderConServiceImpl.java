/*
 * Decides whether a main bill may proceed by checking its linked ar_finarbill counterparts, and
 * builds no write-off parameters of its own. prepareAsstParam caches those bills by id.
 * isMainBillLegal needs that cache filled first, then refuses the main bill as soon as any linked
 * bill has an entry carrying a core bill reference.
 */
package kd.fi.arapcommon.service.settle.callscmc.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.service.settle.callscmc.AbstractNoAsstParamService;
import kd.fi.arapcommon.vo.CallSCMCParam;
import kd.fi.arapcommon.vo.SettleRecordEntryVO;
import kd.fi.arapcommon.vo.SettleRecordVO;

/**
 * 应收-订单
 *
 */
public class ArSelfCallOrderConServiceImpl extends AbstractNoAsstParamService {

    @Override
    public void initParam(CallSCMCParam callSCMCParam) {
        super.initParam(callSCMCParam);
        // 指定动态表单属性名称
        this.entryName = "entry";
        this.eSettleAmtName = "e_settledamt";
    }

    /**
     * Skips loading when there are no records. Otherwise every record's bill is fetched in one
     * ar_finarbill query with only the entry id and core bill fields, and cached whole by bill id;
     * no separate entry cache is filled.
     */
    @Override
    protected void prepareAsstParam(List<SettleRecordVO> settleRecords) {
        if (ObjectUtils.isEmpty(settleRecords)) {
            return;
        }
        List<Long> asstBillIds = new ArrayList<>(64);
        for (SettleRecordVO settleRecord : settleRecords) {
            List<SettleRecordEntryVO> entrys = settleRecord.getEntrys();
            for (SettleRecordEntryVO recordEntry : entrys) {
                asstBillIds.add(recordEntry.getBillId());
            }
        }
        String selectors = "entry.id,corebillid,corebillentryid";
        DynamicObject[] asstBills = BusinessDataServiceHelper.load("ar_finarbill", selectors, new QFilter[]{new QFilter("id", "in", asstBillIds)});
        for (DynamicObject asstBill : asstBills) {
            this.asstBillMap.put(asstBill.getLong("id"), asstBill);
        }
    }

    /**
     * 【单据】对应分录的来源单据为空，执行调用冲销接口
     *
     * @param mainBill 主单
     * @return 返回执行结果
     */
    @Override
    protected boolean isMainBillLegal(DynamicObject mainBill) {
        List<SettleRecordEntryVO> allAsstRecords = new ArrayList<>(64);
        // Records are found through detail entry ids when the settle entry parameter is 1 and
        // through plan entry ids otherwise, matching how the settlement-record map is keyed.
        if (1 == this.scheme.getSettleEntryParam()) {
            DynamicObjectCollection detailEntry = mainBill.getDynamicObjectCollection("entry");
            for (DynamicObject detailRow : detailEntry) {
                List<SettleRecordEntryVO> asstRecords = this.settleRecordsMap.get(detailRow.getLong("id"));
                if (!ObjectUtils.isEmpty(asstRecords)) {
                    allAsstRecords.addAll(asstRecords);
                }
            }
        } else {
            DynamicObjectCollection planEntry = mainBill.getDynamicObjectCollection("planentity");
            for (DynamicObject planRow : planEntry) {
                List<SettleRecordEntryVO> asstRecords = this.settleRecordsMap.get(planRow.getLong("id"));
                if (!ObjectUtils.isEmpty(asstRecords)) {
                    allAsstRecords.addAll(asstRecords);
                }
            }
        }
        // Any entry with a non-zero core bill id or core bill entry id refuses the bill; for
        // example, corebillid 0 with corebillentryid 5 returns false. No linked records, or zeros
        // everywhere, returns true. A linked bill absent from asstBillMap makes
        // getDynamicObjectCollection throw NullPointerException.
        for (SettleRecordEntryVO asstRecord : allAsstRecords) {
            DynamicObject asstBill = this.asstBillMap.get(asstRecord.getBillId());
            DynamicObjectCollection detailEntry = asstBill.getDynamicObjectCollection("entry");
            for (DynamicObject detail : detailEntry) {
                long coreBillId = detail.getLong("corebillid");
                long coreBillEntryId = detail.getLong("corebillentryid");
                if (0L != coreBillId || 0L != coreBillEntryId) {
                    return false;
                }
            }
        }
        return true;
    }
}
