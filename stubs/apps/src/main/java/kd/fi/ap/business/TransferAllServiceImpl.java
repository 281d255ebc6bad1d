/*
 * Stand-in for the AP application (see README.md): its 整单转付 service, the concrete side of TransferAllService:
 * the AP finance bill's keys and how a transfer bill's head and rows are filled, and the source bills' amounts
 * locked by the transfer through the project's ApTransferWBFinBillServiceHelper.
 */
package kd.fi.ap.business;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.service.fin.TransferAllService;
import kd.fi.arapcommon.service.writeback.helper.ApTransferWBFinBillServiceHelper;

/** Transfer bills of AP finance bills to the counterparties of the transfer form's tagentry. */
public class TransferAllServiceImpl extends TransferAllService {

    public TransferAllServiceImpl(DynamicObject transferInfo) {
        super(transferInfo);
    }

    @Override
    protected void initParams() {
        finBillKey = "ap_finapbill";
        finDetailEntryKey = "detailentry";
        finPlanEntryKey = "planentity";
        finDetailEntryUnLockKey = "unlockamt";
        ruleId = "ap_finap_transferall";
    }

    /** The tag's counterparty and pay property; the amounts given, tax the rest, local amounts by the rate. */
    @Override
    protected void fillHead(DynamicObject bill, DynamicObject tag, BigDecimal priceTaxTotal, BigDecimal amount) {
        bill.set("asstacttype", tag.get("t_asstacttype"));
        bill.set("asstact", tag.get("t_asstact"));
        bill.set("payproperty", tag.get("t_payproperty"));
        bill.set("exchangerate", exchange);
        bill.set("amount", amount);
        bill.set("tax", priceTaxTotal.subtract(amount));
        bill.set("pricetaxtotal", priceTaxTotal);
        bill.set("unsettleamount", priceTaxTotal);
        bill.set("amountbase", getLocalAmt(amount, exchange, localCurrencyPrecison));
        bill.set("pricetaxtotalbase", getLocalAmt(priceTaxTotal, exchange, localCurrencyPrecison));
        bill.set("unsettleamountbase", bill.get("pricetaxtotalbase"));
    }

    @Override
    protected void fillDetailEntry(DynamicObject row, BigDecimal priceTaxTotal, BigDecimal amount) {
        row.set("e_amount", amount);
        row.set("e_tax", priceTaxTotal.subtract(amount));
        row.set("e_pricetaxtotal", priceTaxTotal);
        row.set("unsettleamt", priceTaxTotal);
        row.set("lockedamt", BigDecimal.ZERO);
        row.set("unlockamt", priceTaxTotal);
        row.set("e_amountbase", getLocalAmt(amount, exchange, localCurrencyPrecison));
        row.set("e_pricetaxtotalbase", getLocalAmt(priceTaxTotal, exchange, localCurrencyPrecison));
    }

    @Override
    protected void fillPlanEntry(DynamicObject bill, DynamicObject planEntry, BigDecimal planPriceTaxTotal,
            BigDecimal planAmount, Date planDate) {
        planEntry.set("planpricetax", planPriceTaxTotal);
        planEntry.set("planduedate", planDate);
    }

    /** The transfer bills are marked as such (转付). */
    @Override
    protected void postProcessTransferBill(List<Long> transferFromOrderIds, List<DynamicObject> transferBills) {
        for (DynamicObject bill : transferBills) {
            bill.set("istanspay", Boolean.TRUE);
        }
    }

    /** The source bills' rows (and plan rows) are locked by the transfer bills' amounts (ApTransferWBFinBillServiceHelper). */
    @Override
    protected void disposeSrcBills(List<Long> transferFromOrderIds, List<DynamicObject> transferBills) {
        DynamicObject[] sources = BusinessDataServiceHelper.load(transferFromOrderIds.toArray(), 
                transferBills.get(0).getDataEntityType());
        ApTransferWBFinBillServiceHelper.directWriteBack(sources, transferBills);
    }
}
