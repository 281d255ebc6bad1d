/*
 * Supplies the freeze-list fields and freeze-log conversion for payable bills, whose entries come
 * from the payment plan (planentity). In entry freeze, billConvertFreezeLog writes one
 * PAYPLAN-range log per selected plan row. In whole-bill freeze, it writes one WHOLEORDER log per
 * bill with an empty line number and entry id. Both modes start from setFreezeLog, which fills the
 * header fields and the creator captured when the provider is built.
 */
package kd.fi.arapcommon.service.freeze.selector;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.enums.OpRangeEnum;
import kd.fi.arapcommon.service.freeze.vo.FreezeVO;

/**
 * 应付单数据源提供
 *
 */
public class FinApBillProvider implements IFreezeListProvider {

    /**
     * Captured at construction, so all logs from this instance share this creator.
     */
    private String userId = String.valueOf(RequestContext.get().getCurrUserId());

    @Override
    public List<String> getSelector(boolean isEntryFreeze) {
        List<String> selector = new ArrayList<>();
        selector.add("0 e_billentity");
        selector.add("0 e_freezestate");
        selector.add("id e_billid");
        // Counterparty, currency and org are all read from the bill header. Currency fills both
        // the currency and settlement currency columns.
        selector.add("org e_org");
        selector.add("billno e_billno");
        selector.add("asstacttype e_asstacttype");
        selector.add("asstact e_asstact");
        selector.add("asstact e_asstact_number");
        selector.add("currency e_currency");
        selector.add("currency e_settlecurrency");
        // The plan row's price-tax amount serves as both the amount and the freeze amount.
        selector.add("planentity.planpricetax e_amount");
        selector.add("planentity.planpricetax e_freezeamt");
        selector.add("planentity.planlockedamt e_lockedamt");
        // The plan row's freeze state is aliased plan_freezestate, separate from the constant
        // e_freezestate column above.
        selector.add("planentity.e_freezestate plan_freezestate");
        selector.add("planentity.seq e_lineno");
        selector.add("planentity.id e_billentryid");
        return selector;
    }

    @Override
    public List<String> billConvertLogSelector(boolean isEntryFreeze) {
        List<String> selector = new ArrayList<>();
        selector.add("id");
        selector.add("freezestate");
        selector.add("org");
        selector.add("billno");
        selector.add("asstacttype");
        selector.add("asstact");
        selector.add("planentity");
        selector.add("planentity.seq");
        selector.add("planentity.id");
        selector.add("planentity.e_freezestate");
        return selector;
    }

    @Override
    public LocaleString getAmountColumnProperty() {
        // The amount column shows the payable amount, matching the planpricetax alias in
        // getSelector.
        return new LocaleString(ResManager.loadKDString("应付金额", "FinApBillProvider_0", "fi-arapcommon", new Object[0]));
    }

    @Override
    public LocaleString getLockAmtColumnProperty() {
        // The locked amount column is captioned as the already locked amount, matching
        // planlockedamt.
        return new LocaleString(ResManager.loadKDString("已锁定金额", "FinApBillProvider_1", "fi-arapcommon", new Object[0]));
    }

    @Override
    public List<DynamicObject> billConvertFreezeLog(FreezeVO freezeVO) {
        // The capacity is exact for whole-bill freeze. In entry freeze, the list may grow past it.
        List<DynamicObject> freezeLogs = new ArrayList<DynamicObject>(freezeVO.getBills().size());
        // 应付单
        if (freezeVO.isEntryFreeze()) {
            for (DynamicObject bill : freezeVO.getBills()) {
                DynamicObjectCollection dynamicObjectCollection = bill.getDynamicObjectCollection("planentity");
                for (DynamicObject dynamicObject : dynamicObjectCollection) {
                    // Only plan rows whose id is in getEntryIds are logged. Bills with none of
                    // them give no log.
                    if (!freezeVO.getEntryIds().contains(dynamicObject.get("id"))) {
                        continue;
                    }
                    DynamicObject freezelogObject = setFreezeLog(bill);
                    freezelogObject.set("businessop", dynamicObject.get("e_freezestate"));
                    freezelogObject.set("oprange", OpRangeEnum.PAYPLAN.getValue());
                    // 分录增加行号
                    freezelogObject.set("lineno", dynamicObject.get("seq"));
                    freezelogObject.set("freezereason", freezeVO.getFreezeMsg());
                    freezelogObject.set("optype", freezeVO.getOpType());
                    freezelogObject.set("billentryid", dynamicObject.get("id"));
                    freezeLogs.add(freezelogObject);
                }
            }
        } else {
            for (DynamicObject bill : freezeVO.getBills()) {
                // In whole-bill mode, a bill gets one log even if it has no plan rows.
                DynamicObject freezelogObject = setFreezeLog(bill);
                freezelogObject.set("businessop", bill.get("freezestate"));
                freezelogObject.set("oprange", OpRangeEnum.WHOLEORDER.getValue());
                // Line number and entry id are set to empty strings, since the log covers the
                // whole bill.
                freezelogObject.set("lineno", "");
                freezelogObject.set("freezereason", freezeVO.getFreezeMsg());
                freezelogObject.set("optype", freezeVO.getOpType());
                freezelogObject.set("billentryid", "");
                freezeLogs.add(freezelogObject);
            }
        }
        return freezeLogs;
    }

    /**
     * Builds a new ap_freezelog with the fields common to both modes, taking counterparty and org
     * from the bill header. Callers must still set businessop, oprange, lineno, freezereason,
     * optype and billentryid.
     */
    private DynamicObject setFreezeLog(DynamicObject bill) {
        DynamicObject freezelogObject = BusinessDataServiceHelper.newDynamicObject("ap_freezelog");
        freezelogObject.set("billstatus", "A");
        freezelogObject.set("creator", this.userId);
        freezelogObject.set("billtype", bill.getDataEntityType().getName());
        freezelogObject.set("billno", bill.get("billno"));
        freezelogObject.set("asstacttype", bill.get("asstacttype"));
        freezelogObject.set("asstact", bill.get("asstact.id"));
        freezelogObject.set("optime", new Date());
        freezelogObject.set("org", bill.get("org.id"));
        freezelogObject.set("billid", bill.get("id"));
        return freezelogObject;
    }

}
