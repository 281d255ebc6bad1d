/*
 * Supplies the freeze-list fields and freeze-log conversion for payment application bills.
 * getSelector gives the aliased fields for the list query. billConvertLogSelector names the fields
 * the bills must be loaded with before billConvertFreezeLog turns their entries into new
 * ap_freezelog objects. Each log is stamped with the user captured when the provider is built. The
 * column captions come from localized resources.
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
 * 付款申请单数据源提供
 *
 */
public class ApplyPayBillProvider implements IFreezeListProvider {

    /**
     * Read once when the instance is created, so every log this instance builds carries that user.
     */
    private String userId = String.valueOf(RequestContext.get().getCurrUserId());

    @Override
    public List<String> getSelector(boolean isEntryFreeze) {
        List<String> selector = new ArrayList<>();
        selector.add("0 e_billentity");
        selector.add("0 e_freezestate");
        selector.add("id e_billid");
        selector.add("settleorg e_org");
        selector.add("billno e_billno");
        // The same entry field is selected under two aliases, one for the value and one for the
        // number column.
        selector.add("entry.e_asstacttype e_asstacttype");
        selector.add("entry.e_asstact e_asstact");
        selector.add("entry.e_asstact e_asstact_number");
        selector.add("paycurrency e_currency");
        selector.add("settlecurrency e_settlecurrency");
        selector.add("entry.seq e_lineno");
        // The approved settlement amount fills both the selectable amount column and the freeze
        // amount column.
        selector.add("entry.e_approvedamt e_amount");
        selector.add("entry.e_approvedseleamt e_seleamount");
        selector.add("entry.e_approvedseleamt e_freezeamt");
        selector.add("entry.lockedamt e_lockedamt");
        // The entry id is needed only when freezing individual entries.
        if (isEntryFreeze) {
            selector.add("entry.id e_billentryid");
        }
        return selector;
    }

    @Override
    public List<String> billConvertLogSelector(boolean isEntryFreeze) {
        // billConvertFreezeLog reads exactly these header and entry fields. Entry fields are
        // listed whatever isEntryFreeze is, because logs are always written per entry.
        List<String> selector = new ArrayList<>();
        selector.add("id");
        selector.add("billno");
        selector.add("freezestate");
        selector.add("settleorg");
        selector.add("entry");
        selector.add("entry.id");
        selector.add("entry.seq");
        selector.add("entry.e_asstacttype");
        selector.add("entry.e_asstact");
        selector.add("entry.e_freezestate");
        selector.add("entry.e_closestatus");
        return selector;
    }

    @Override
    public List<DynamicObject> billConvertFreezeLog(FreezeVO freezeVO) {
        // The capacity is the bill count, but one log is made per entry, so the list may grow past
        // it.
        List<DynamicObject> freezeLogs = new ArrayList<DynamicObject>(freezeVO.getBills().size());
        // 将数据转换为freezeLog
        for (DynamicObject bill : freezeVO.getBills()) {
            DynamicObjectCollection dynamicObjectCollection = bill.getDynamicObjectCollection("entry");
            // A whole-bill freeze also writes one log per entry, each carrying the bill-level
            // freeze state. A bill with no entries gives no log.
            for (DynamicObject dynamicObject : dynamicObjectCollection) {
                // In entry freeze, only entries whose id is in getEntryIds are logged.
                if (freezeVO.isEntryFreeze() && !freezeVO.getEntryIds().contains(dynamicObject.get("id"))) {
                    continue;
                }
                DynamicObject freezelogObject = BusinessDataServiceHelper.newDynamicObject("ap_freezelog");
                freezelogObject.set("billstatus", "A");
                freezelogObject.set("creator", this.userId);
                if (freezeVO.isEntryFreeze()) {
                    // The operation is taken from the entry's freeze state in entry mode and from
                    // the bill's freeze state otherwise.
                    freezelogObject.set("businessop", dynamicObject.get("e_freezestate"));
                    freezelogObject.set("oprange", OpRangeEnum.DETAIL.getValue());
                } else {
                    freezelogObject.set("businessop", bill.get("freezestate"));
                    freezelogObject.set("oprange", OpRangeEnum.WHOLEORDER.getValue());
                }
                // The bill type is the runtime entity name of the loaded bill.
                freezelogObject.set("billtype", bill.getDataEntityType().getName());
                freezelogObject.set("billno", bill.get("billno"));
                freezelogObject.set("asstacttype", dynamicObject.get("e_asstacttype"));
                // The reference's id is stored, not the object.
                freezelogObject.set("asstact", dynamicObject.get("e_asstact.id"));
                freezelogObject.set("lineno", dynamicObject.get("seq"));
                freezelogObject.set("freezereason", freezeVO.getFreezeMsg());
                // Each log gets its own timestamp at creation.
                freezelogObject.set("optime", new Date());
                freezelogObject.set("org", bill.get("settleorg.id"));
                freezelogObject.set("optype", freezeVO.getOpType());
                freezelogObject.set("billid", bill.get("id"));
                freezelogObject.set("billentryid", dynamicObject.get("id"));
                freezeLogs.add(freezelogObject);
            }
        }

        return freezeLogs;
    }

    @Override
    public LocaleString getAmountColumnProperty() {
        // The amount column shows the approved amount, matching the e_amount alias in getSelector.
        return new LocaleString(ResManager.loadKDString("核准金额", "ApplyPayBillProvider_0", "fi-arapcommon", new Object[0]));
    }

    @Override
    public LocaleString getLockAmtColumnProperty() {
        // The locked amount column is captioned as the related payment amount.
        return new LocaleString(ResManager.loadKDString("关联付款金额", "ApplyPayBillProvider_1", "fi-arapcommon", new Object[0]));
    }
}
