/*
 * Stand-in for the AP and AR applications (see README.md): the bill sides of their settle relations. For each
 * bill entity a relation settles (finance payables and receivables, payment bills, receipts) it names the
 * project's handle helper that loads the bills, fits them to the assigned amounts, makes their settle VOs and
 * writes the settled amounts back, as main or as asst; the paid and received bills (prepayments) go with the
 * payments' and receipts' helpers, which load and write back both. The bad-debt loss bills of bad-debt recovery
 * become VOs by the project's BaddebtSettleVOConverter; their load, fit and write-back are the AR application's,
 * written here plainly. The settle templates and settle APIs of every relation (ApPaySettleService,
 * ApPaySettleServiceImpl and their thin subclasses) go through it.
 */
package kd.fi.ap.mservice;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.api.param.AssignSettleParam;
import kd.fi.arapcommon.api.param.SettleDetailParam;
import kd.fi.arapcommon.enums.SettleDetailTypeEnum;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.service.helper.FinApBillHandleHelper;
import kd.fi.arapcommon.service.helper.FinArBillHandleHelper;
import kd.fi.arapcommon.service.helper.PayBillHandleHelper;
import kd.fi.arapcommon.service.helper.RecBillHandlerHelper;
import kd.fi.arapcommon.service.settle.convert.BaddebtSettleVOConverter;
import kd.fi.arapcommon.service.settle.convert.LiquApSettleVOConverter;
import kd.fi.arapcommon.service.settle.convert.LiquArSettleVOConverter;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleRecordEntryVO;
import kd.fi.arapcommon.vo.SettleRecordVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

public final class SettleSides {

    private static final String FINAP = "ap_finapbill";
    private static final String FINAR = "ar_finarbill";
    private static final String PAY = "cas_paybill";
    private static final String PAID = "ap_paidbill";
    private static final String RECED = "ar_receivedbill";
    private static final String AP_LIQU = "ap_liquidation";
    private static final String AR_LIQU = "ar_liquidation";
    private static final String LOSS = "ar_baddebtlossbill";

    private static final String LOSS_SELECTOR = "id,billno,org,bizdate,billtype,currency,basecurrency,quotation,"
        + "exchangerate,asstacttype,asstact,unsettleamt,entry.id,entry.e_material,entry.e_expenseitem,entry.e_baddebtamt,"
        + "entry.e_settledamt,entry.e_unsettleamt,entry.e_srcentryid,planentry.id,planentry.p_baddebtamt,"
        + "planentry.p_settledamt,planentry.p_unsettleamt,planentry.p_duedate,planentry.p_srcplanentryid";

    private SettleSides() {
    }

    /** Whether the relation's settle records are the AR application's (ar_settlerecord). */
    public static boolean isAr(String relation) {
        return Arrays.stream(SettleRelationEnum.getArSettleRelation()).anyMatch(r -> r.getValue().equals(relation));
    }

    /**
     * The main and asst bill entities of a relation; bad-debt recovery, which SettleRelationEnum leaves out, settles
     * loss bills by receipts.
     */
    public static List<String> entities(String relation) {
        return SettleRelationEnum.BADDEBTRECOVERY.getValue().equals(relation) ? Arrays.asList(LOSS, "cas_recbill")
            : SettleRelationEnum.getEntityByRelation(relation);
    }

    public static DynamicObject[] load(String entity, Set<Long> ids) {
        QFilter[] filter = {new QFilter("id", "in", ids)};
        switch (entity) {
            case LOSS: return BusinessDataServiceHelper.load(LOSS, LOSS_SELECTOR, filter);
            case FINAP: return FinApBillHandleHelper.load(filter);
            case FINAR: return FinArBillHandleHelper.load(filter);
            case PAY: return PayBillHandleHelper.loadPay(filter);
            case PAID: return PayBillHandleHelper.loadPaid(filter);
            case RECED: return RecBillHandlerHelper.loadReced(filter);
            default: return RecBillHandlerHelper.loadRec(filter);
        }
    }

    /**
     * The asst bills: with containPre (cash bills and prepayments in one settle, as the settle import hands them)
     * the payments or receipts and the paid or received bills of the same ids.
     */
    public static DynamicObject[] load(String entity, Set<Long> ids, boolean containPre) {
        DynamicObject[] bills = load(entity, ids);
        if (!containPre) {
            return bills;
        }
        DynamicObject[] pre = load(PAY.equals(entity) ? PAID : RECED, ids);
        DynamicObject[] all = Arrays.copyOf(bills, bills.length + pre.length);
        System.arraycopy(pre, 0, all, bills.length, pre.length);
        return all;
    }

    /** Fits the bills' open amounts to the amounts the caller assigned. */
    public static void process(String entity, AssignSettleParam param, DynamicObject[] bills,
                               List<SettleDetailParam> details, int settleModel) {
        switch (entity) {
            case FINAP: FinApBillHandleHelper.processBillByDetailParam(param, bills, details, settleModel); break;
            case FINAR: FinArBillHandleHelper.processBillByDetailParam(param, bills, details, settleModel); break;
            case PAY: case PAID: PayBillHandleHelper.processBillByDetailParam(param, bills, details); break;
            case LOSS: fitLoss(param, bills, details, settleModel); break;
            default: RecBillHandlerHelper.processBillByDetailParam(param, bills, details);
        }
    }

    public static List<BillSettleVO> getListVO(String entity, DynamicObject[] bills, SettleSchemeVO scheme, boolean main) {
        switch (entity) {
            case FINAP: return main ? FinApBillHandleHelper.getMainListVO(bills, scheme) : FinApBillHandleHelper.getAsstListVO(bills, scheme);
            case FINAR: return main ? FinArBillHandleHelper.getMainListVO(bills, scheme) : FinArBillHandleHelper.getAsstListVO(bills, scheme);
            case PAY: case PAID: return main ? PayBillHandleHelper.getMainListVO(bills) : PayBillHandleHelper.getAsstListVO(bills);
            case AP_LIQU: return LiquApSettleVOConverter.convert2VO(bills);
            case LOSS: return BaddebtSettleVOConverter.convert2VO(bills, scheme);
            case AR_LIQU: return LiquArSettleVOConverter.convert2VO(bills);
            default: return main ? RecBillHandlerHelper.getMainListVO(bills) : RecBillHandlerHelper.getAsstListVO(bills);
        }
    }

    public static void disposeMain(String entity, List<SettleRecordVO> records, SettleSchemeVO scheme) {
        switch (entity) {
            case FINAP: FinApBillHandleHelper.batchDisposeByMainBill(records, scheme); break;
            case FINAR: FinArBillHandleHelper.batchDisposeByMainBill(records, scheme); break;
            case PAY: case PAID: PayBillHandleHelper.batchDisposeByMainBill(records, scheme); break;
            case LOSS: writeBackLoss(records, scheme); break;
            default: RecBillHandlerHelper.batchDisposeByMainBill(records, scheme);
        }
    }

    public static void disposeAsst(String entity, List<SettleRecordEntryVO> entries, SettleSchemeVO scheme) {
        switch (entity) {
            case FINAP: FinApBillHandleHelper.disposeByAsstBill(entries, scheme); break;
            case FINAR: FinArBillHandleHelper.disposeByAsstBill(entries, scheme); break;
            case PAY: case PAID: PayBillHandleHelper.disposeByAsstBill(entries, scheme); break;
            // a liquidation bill keeps its amounts: the liquidation write-backers read them as the amounts cleared
            case AP_LIQU: case AR_LIQU: break;
            default: RecBillHandlerHelper.disposeByAsstBill(entries, scheme);
        }
    }

    /**
     * The AR application's fit of loss bills to the assigned amounts: the rows (detail rows, or plan rows as the
     * settle goes by plan) take a bill's amount in order, or each its own row's; the other rows settle nothing.
     */
    private static void fitLoss(AssignSettleParam param, DynamicObject[] bills, List<SettleDetailParam> details, int settleModel) {
        boolean byHead = SettleDetailTypeEnum.BYHEAD.getValue().equals(param.getSettleDetailType());
        String unsettle = settleModel == 1 ? "e_unsettleamt" : "p_unsettleamt";
        for (DynamicObject bill : bills) {
            BigDecimal left = BigDecimal.ZERO;
            for (SettleDetailParam detail : details) {
                if (detail.getBillId() == bill.getLong("id")) {
                    left = left.add(detail.getSettleAmt());
                }
            }
            for (DynamicObject row : bill.getDynamicObjectCollection(settleModel == 1 ? "entry" : "planentry")) {
                BigDecimal amt = BigDecimal.ZERO;
                if (byHead) {
                    amt = left.min(row.getBigDecimal(unsettle));
                    left = left.subtract(amt);
                } else {
                    for (SettleDetailParam detail : details) {
                        if (detail.getBillEntryId() == row.getLong("id")) {
                            amt = amt.add(detail.getSettleAmt());
                        }
                    }
                }
                row.set(unsettle, amt);
            }
        }
    }

    /**
     * The AR application's write-back of loss bills settled as main: the settled and unsettled amounts of the rows
     * the records name (detail or plan rows, as the settle went) and the head's unsettled amount.
     */
    private static void writeBackLoss(List<SettleRecordVO> records, SettleSchemeVO scheme) {
        String prefix = scheme.getSettleEntryParam() == 1 ? "e_" : "p_";
        Set<Long> ids = records.stream().map(SettleRecordVO::getMainBillId).collect(Collectors.toSet());
        DynamicObject[] bills = load(LOSS, ids);
        for (SettleRecordVO record : records) {
            BigDecimal amt = scheme.isSettle() ? record.getTotalSettleAmt() : record.getTotalSettleAmt().negate();
            for (DynamicObject bill : bills) {
                if (bill.getLong("id") != record.getMainBillId()) {
                    continue;
                }
                bill.set("unsettleamt", bill.getBigDecimal("unsettleamt").subtract(amt));
                for (DynamicObject row : bill.getDynamicObjectCollection("e_".equals(prefix) ? "entry" : "planentry")) {
                    if (row.getLong("id") == record.getMainBillEntryId()) {
                        row.set(prefix + "settledamt", row.getBigDecimal(prefix + "settledamt").add(amt));
                        row.set(prefix + "unsettleamt", row.getBigDecimal(prefix + "unsettleamt").subtract(amt));
                    }
                }
            }
        }
        SaveServiceHelper.save(bills);
    }
}
