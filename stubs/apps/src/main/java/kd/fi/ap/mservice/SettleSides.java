/*
 * Stand-in for the AP and AR applications (see README.md): the bill sides of their settle relations. For each
 * bill entity a relation settles (finance payables and receivables, payment bills, receipts) it names the
 * project's handle helper that loads the bills, fits them to the assigned amounts, makes their settle VOs and
 * writes the settled amounts back, as main or as asst. The settle templates and settle APIs of every relation
 * (ApPaySettleService, ApPaySettleServiceImpl and their thin subclasses) go through it.
 */
package kd.fi.ap.mservice;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.fi.arapcommon.api.param.AssignSettleParam;
import kd.fi.arapcommon.api.param.SettleDetailParam;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.service.helper.FinApBillHandleHelper;
import kd.fi.arapcommon.service.helper.FinArBillHandleHelper;
import kd.fi.arapcommon.service.helper.PayBillHandleHelper;
import kd.fi.arapcommon.service.helper.RecBillHandlerHelper;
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
    private static final String AP_LIQU = "ap_liquidation";
    private static final String AR_LIQU = "ar_liquidation";

    private SettleSides() {
    }

    /** Whether the relation's settle records are the AR application's (ar_settlerecord). */
    public static boolean isAr(String relation) {
        return Arrays.stream(SettleRelationEnum.getArSettleRelation()).anyMatch(r -> r.getValue().equals(relation));
    }

    public static DynamicObject[] load(String entity, Set<Long> ids) {
        QFilter[] filter = {new QFilter("id", "in", ids)};
        switch (entity) {
            case FINAP: return FinApBillHandleHelper.load(filter);
            case FINAR: return FinArBillHandleHelper.load(filter);
            case PAY: return PayBillHandleHelper.loadPay(filter);
            default: return RecBillHandlerHelper.loadRec(filter);
        }
    }

    /** Fits the bills' open amounts to the amounts the caller assigned. */
    public static void process(String entity, AssignSettleParam param, DynamicObject[] bills,
                               List<SettleDetailParam> details, int settleModel) {
        switch (entity) {
            case FINAP: FinApBillHandleHelper.processBillByDetailParam(param, bills, details, settleModel); break;
            case FINAR: FinArBillHandleHelper.processBillByDetailParam(param, bills, details, settleModel); break;
            case PAY: PayBillHandleHelper.processBillByDetailParam(param, bills, details); break;
            default: RecBillHandlerHelper.processBillByDetailParam(param, bills, details);
        }
    }

    public static List<BillSettleVO> getListVO(String entity, DynamicObject[] bills, SettleSchemeVO scheme, boolean main) {
        switch (entity) {
            case FINAP: return main ? FinApBillHandleHelper.getMainListVO(bills, scheme) : FinApBillHandleHelper.getAsstListVO(bills, scheme);
            case FINAR: return main ? FinArBillHandleHelper.getMainListVO(bills, scheme) : FinArBillHandleHelper.getAsstListVO(bills, scheme);
            case PAY: return main ? PayBillHandleHelper.getMainListVO(bills) : PayBillHandleHelper.getAsstListVO(bills);
            case AP_LIQU: return LiquApSettleVOConverter.convert2VO(bills);
            case AR_LIQU: return LiquArSettleVOConverter.convert2VO(bills);
            default: return main ? RecBillHandlerHelper.getMainListVO(bills) : RecBillHandlerHelper.getAsstListVO(bills);
        }
    }

    public static void disposeMain(String entity, List<SettleRecordVO> records, SettleSchemeVO scheme) {
        switch (entity) {
            case FINAP: FinApBillHandleHelper.batchDisposeByMainBill(records, scheme); break;
            case FINAR: FinArBillHandleHelper.batchDisposeByMainBill(records, scheme); break;
            case PAY: PayBillHandleHelper.batchDisposeByMainBill(records, scheme); break;
            default: RecBillHandlerHelper.batchDisposeByMainBill(records, scheme);
        }
    }

    public static void disposeAsst(String entity, List<SettleRecordEntryVO> entries, SettleSchemeVO scheme) {
        switch (entity) {
            case FINAP: FinApBillHandleHelper.disposeByAsstBill(entries, scheme); break;
            case FINAR: FinArBillHandleHelper.disposeByAsstBill(entries, scheme); break;
            case PAY: PayBillHandleHelper.disposeByAsstBill(entries, scheme); break;
            // a liquidation bill keeps its amounts: the liquidation write-backers read them as the amounts cleared
            case AP_LIQU: case AR_LIQU: break;
            default: RecBillHandlerHelper.disposeByAsstBill(entries, scheme);
        }
    }
}
