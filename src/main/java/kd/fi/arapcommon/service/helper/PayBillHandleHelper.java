/*
 * Loads payment bills (cas_paybill) and paid bills (ap_paidbill) for settlement, converts them
 * into BillSettleVO lists, passes finished settlement records to PayBillSettleWBService for
 * write-back, and trims each loaded bill's entry unsettled amounts to what the current settlement
 * request asks for. load picks loadPay or loadPaid by entity name. Each of those adds its own
 * status and partial-payment conditions and builds the field list from a fixed selector plus the
 * extension fields registered for that entity. processBillByDetailParam rewrites e_unsettledamt on
 * the loaded objects in place, so anything that reads those objects afterwards sees the trimmed
 * amounts.
 */
package kd.fi.arapcommon.service.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.arapcommon.api.param.AssignSettleParam;
import kd.fi.arapcommon.api.param.SettleDetailParam;
import kd.fi.arapcommon.dev.BeanFactory;
import kd.fi.arapcommon.enums.SettleDetailTypeEnum;
import kd.fi.arapcommon.service.ext.SettleExtDataLoader;
import kd.fi.arapcommon.service.ext.SettleRecordExtDataListKeyVO;
import kd.fi.arapcommon.service.settle.convert.PaidSettleVOConverter;
import kd.fi.arapcommon.service.settle.convert.PaySettleVOConverter;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleRecordEntryVO;
import kd.fi.arapcommon.vo.SettleRecordVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;
import kd.fi.arapcommon.writeback.settle.PayBillSettleWBService;

public class PayBillHandleHelper {
    private static final String PAYBILL = "cas_paybill";
    private static final String PAYBILL_PUR = "cas_paybill_pur_BT_S";
    private static final String PAYBILL_EXP = "cas_paybill_other&settle_BT_S";

    private static final String PAIDBILL = "ap_paidbill";

    // 付款类型编码
    private static final String PAYMENTTYPE_NUM = "202";


    // 付款单分录结算：累加已结算和锁定金额，扣减未结算和未锁定金额
    protected static final String PAY_SETTLE_SQL =
            "update t_cas_paymentbillentry set fsettledamount = fsettledamount+?,funsettledamount = funsettledamount-? ," +
            "flockamount = flockamount+?,funlockamount = funlockamount-?  where fentryid=?";

    // 付款单分录反结算：与结算方向相反
    protected static final String PAY_UNSETTLE_SQL =
            "update t_cas_paymentbillentry set fsettledamount = fsettledamount-?,funsettledamount = funsettledamount+? ," +
            "flockamount = flockamount-?,funlockamount = funlockamount+?  where fentryid=?";

    // ap_paidbill分录结算：累加已结算金额，扣减未结算金额，并记录修改人和修改时间
    protected static final String PAID_SETTLE_SQL =
            "update t_ap_paidbillentry set fsettledamount = fsettledamount+?,funsettleamount = funsettleamount-?" +
            ",fmodifierid = ?,fmodifytime = ?  where fentryid=?";

    // ap_paidbill分录反结算：与结算方向相反
    protected static final String PAID_UNSETTLE_SQL =
            "update t_ap_paidbillentry set fsettledamount = fsettledamount-?,funsettleamount = funsettleamount+?" +
            ",fmodifierid = ?,fmodifytime = ?  where fentryid=?";

    /**
     * Field list for payment bill loads; processBillByDetailParam reads entry.settleorg and
     * entry.e_paymenttype on payment bills, so both have to stay in this list.
     */
    public static final String PAY_SELECTOR = "id,org,billno,bizdate,billtype,payeetype,paymenttype,entrance,currency,payee,payeename," +
            "payquotation,exchangerate,itempayeetype,entry.id,entry.e_material,entry.e_payableamt,entry.e_sourcebillentryid," +
            "entry.e_unsettledamt,entry.e_settledamt,entry.e_expenseitem,entry.e_corebillno,entry.e_corebillentryseq," +
            "entry.settleorg,basecurrency,entry.e_paymenttype,entry.conbillnumber,entry.conbillrownum";

    /**
     * Field list for paid bill loads; it has no entry settle org or entry payment type, because
     * the BYHEAD checks that need them run only for cas_paybill.
     */
    public static final String PAID_SELECTOR = "id,billno,org,bizdate,currency,quotation,exchangerate,payeetype,paymenttype,payee,payeename," +
            "entry.id,entry.e_material,entry.e_expenseitem,entry.e_actamt,entry.e_unsettledamt,entry.e_settledamt," +
            "entry.e_corebillno,entry.e_corebillentryseq,basecurrency";

    /**
     * 加载单据
     * 付款单只加载分录付款类型可部分付款的单据。
     */
    public static DynamicObject[] load(String entity, QFilter[] filter) {
        // An empty entity name or an empty filter array returns an empty array instead of running
        // an unfiltered load; any entity other than the two bill names also gives an empty array.
        if (ObjectUtils.isEmpty(entity) || ObjectUtils.isEmpty(filter)) {
            // 实体或条件为空，不加载
            return new DynamicObject[0];
        }
        if (PAYBILL.equals(entity))
            return loadPay(filter);
        else if (PAIDBILL.equals(entity))
            return loadPaid(filter);
        else
            return new DynamicObject[0];
    }

    public static DynamicObject[] loadPay(QFilter[] filter) {
        // The caller's filters are kept, and one more filter is appended: bill status in D, F or
        // I, and an entry payment type flagged ispartpayment.
        QFilter otherFilter = new QFilter("billstatus", QCP.in, new String[]{"D", "F", "I"});
        otherFilter.and(new QFilter("entry.e_paymenttype.ispartpayment", QCP.equals, Boolean.TRUE));
        filter = (QFilter[]) ArrayUtils.addAll(filter, new QFilter[]{otherFilter});

        // Bills come back ordered by bizdate, which sets the order later settlement steps see them
        // in.
        return BusinessDataServiceHelper.load(PAYBILL, getSelectorOfPay(), filter, "bizdate");
    }

    /**
     * 根据单据id加载部分付款的付款单字段
     */
    public static DynamicObject[] loadPayById(List<Object> idList) {
        // A null or empty id list returns an empty array without querying.
        if (ObjectUtils.isEmpty(idList))
            return new DynamicObject[0];
        // 从表交易类型的可部分付款字段用于筛选单据
        QFilter filter = new QFilter("id", QCP.in, idList);
        // Unlike loadPay, no bill status condition is added here; only the partial-payment entry
        // type condition narrows the ids.
        filter.and(new QFilter("entry.e_paymenttype.ispartpayment", QCP.equals, Boolean.TRUE));
        return BusinessDataServiceHelper.load(PAYBILL, getSelectorOfPay(), filter.toArray(), "bizdate");
    }

    public static DynamicObject[] loadPaid(QFilter[] filter) {
        // For paid bills the partial-payment flag is read from the header payment type, not from
        // the entries, and the status must equal C.
        QFilter otherFilter = new QFilter("billstatus", QCP.equals, "C");
        otherFilter.and(new QFilter("paymenttype.ispartpayment", QCP.equals, Boolean.TRUE));
        filter = (QFilter[]) ArrayUtils.addAll(filter, new QFilter[]{otherFilter});

        return BusinessDataServiceHelper.load(PAIDBILL, getSelectorOfPaid(), filter, "bizdate");
    }

    public static String getSelectorOfPay() {
        // 加载扩展字段
        String extFields = getExtFields(PAYBILL);
        // When no extension keys are registered, getExtFields returns an empty string and the bare
        // selector is used, so no trailing comma is added.
        return PAY_SELECTOR + (StringUtils.isEmpty(extFields) ? "" : "," + extFields);
    }

    public static String getSelectorOfPaid() {
        // 加载扩展字段
        String extFields = getExtFields(PAIDBILL);
        return PAID_SELECTOR + (StringUtils.isEmpty(extFields) ? "" : "," + extFields);
    }

    /**
     * 获取扩展字段
     */
    private static String getExtFields(String number) {
        // 所需字段
        List<String> list = new ArrayList<>(100);
        // 读取源头适配字段
        List<SettleRecordExtDataListKeyVO> keys = SettleExtDataLoader.loadSettleRecordExtListKeys(number);
        // Each registered extension key contributes its bill-side field key, and the keys are
        // joined with commas in load order.
        keys.forEach(key -> list.add(key.getBillKey()));
        return String.join(",", list);
    }

    /**
     * 将付款单/ap_paidbill单据转化为BillSettleVO
     */
    public static List<BillSettleVO> getMainListVO(DynamicObject[] mains) {
        // Splits the input by entity type name and converts each group with its own converter;
        // payment bill VOs come first, then paid bill VOs, and bills of any other entity type are
        // dropped.
        List<BillSettleVO> resultList = new ArrayList<>(64);
        // 转换付款单
        List<DynamicObject> payBills = Arrays.stream(mains)
                .filter(main -> PAYBILL.equals(main.getDynamicObjectType().getName()))
                .collect(Collectors.toList());
        if (payBills.size() > 0) {
            List<BillSettleVO> paySettleVOs = PaySettleVOConverter.convert2VO(payBills.toArray(new DynamicObject[0]));
            resultList.addAll(paySettleVOs);
        }

        // 转换ap_paidbill单据
        List<DynamicObject> paidBills = Arrays.stream(mains)
                .filter(main -> PAIDBILL.equals(main.getDynamicObjectType().getName()))
                .collect(Collectors.toList());
        if (paidBills.size() > 0) {
            List<BillSettleVO> paidSettleVOs = PaidSettleVOConverter.convert2VO(paidBills.toArray(new DynamicObject[0]));
            resultList.addAll(paidSettleVOs);
        }
        return resultList;
    }

    /**
     * Settlement helper-side bills go through the same conversion as main bills.
     */
    public static List<BillSettleVO> getAsstListVO(DynamicObject[] assts) {
        // 转换结算辅助表的逻辑和原单据一样
        return getMainListVO(assts);
    }

    /**
     * Write-back is delegated to the PayBillSettleWBService bean, which receives the whole record
     * list and the scheme in one call.
     */
    public static void batchDisposeByMainBill(List<SettleRecordVO> voList, SettleSchemeVO scheme) {
        // 回写付款单的待结算金额
        PayBillSettleWBService wbSesrvice = BeanFactory.getBean(PayBillSettleWBService.class);
        wbSesrvice.writeBack(voList, scheme);
    }

    /**
     * A single record is wrapped in a one-element list so it follows the same batch write-back
     * path.
     */
    public static void disposeByMainBill(SettleRecordVO result, SettleSchemeVO scheme) {
        List<SettleRecordVO> voList = new ArrayList<>(1);
        voList.add(result);
        batchDisposeByMainBill(voList, scheme);
    }

    /**
     * Helper-side entries use writeBackAsst rather than writeBack on the same service.
     */
    public static void disposeByAsstBill(List<SettleRecordEntryVO> entryList, SettleSchemeVO scheme) {
        // 回写付款单的待结算金额
        PayBillSettleWBService wbSesrvice = BeanFactory.getBean(PayBillSettleWBService.class);
        wbSesrvice.writeBackAsst(entryList, scheme);
    }

    /**
     * 根据本次结算配置，处理单据行可结算金额
     */
    public static void processBillByDetailParam(AssignSettleParam param, DynamicObject[] bills, List<SettleDetailParam> detailParamList) {
        // BYHEAD spreads one total per bill over its entries in entry order; BYENTRY sets each
        // listed entry to its own requested total; any other detail type leaves the bills
        // unchanged. BYHEAD example: total 150 and eligible entries of 100, 80 and 50 end as 100,
        // 50 and 0.
        if (SettleDetailTypeEnum.BYHEAD.getValue().equals(param.getSettleDetailType())) {
            // 按整张单据的结算金额，依分录顺序分配
            for (DynamicObject bill : bills) {
                // 获取当前单据，当前本次结算
                List<SettleDetailParam> billSettleDetailParams = detailParamList.stream().filter(settleDetailParam -> settleDetailParam.getBillId() == (bill.getLong("id"))).collect(Collectors.toList());
                // If no detail rows match this bill, the total stays zero, and every entry with a
                // nonzero unsettled amount drops into the else branch below and is set to zero
                // without an error.
                BigDecimal billSettleAmt = BigDecimal.ZERO;
                DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entry");
                // 获取当前单据总的结算金额
                for (SettleDetailParam billSettleDetailParam : billSettleDetailParams) {
                    BigDecimal settleAmt = billSettleDetailParam.getSettleAmt();
                    billSettleAmt = billSettleAmt.add(settleAmt);
                }
                // 将总的结算金额按单据行的未结算金额进行分配
                for (DynamicObject entry : entrys) {
                    BigDecimal entryUnSettleAmt = entry.getBigDecimal("e_unsettledamt");

                    // 原始可结算金额为0，不参与分配
                    if (entryUnSettleAmt.compareTo(BigDecimal.ZERO) == 0) {
                        // A zero-unsettled entry is skipped and does not consume any of the
                        // remaining total.
                        continue;
                    }

                    // 未结算金额与剩余结算金额异号的分录不参与分配，未结算直接清零
                    if (entryUnSettleAmt.multiply(billSettleAmt).compareTo(BigDecimal.ZERO) < 0 ||
                            // 对于付款单，只允许本组织且可部分付款的分录进行结算，否则未结算不可结算
                            (PAYBILL.equals(bill.getDataEntityType().getName()) && !(param.getOrgId() == entry.getLong("settleorg.id") && entry.getDynamicObject("e_paymenttype").getBoolean("ispartpayment")))) {
                        // 将未结算直接清零
                        entry.set("e_unsettledamt", BigDecimal.ZERO);
                        continue;
                    }

                    // 否则按部分结算的规则分配
                    // 剩余结算金额>=未结算金额，未结算保持不变，剩余结算金额再扣除未结算金额
                    // 剩余结算金额小于未结算金额，将剩余结算金额更新至未结算金额，且剩余结算金额更新为0
                    if (billSettleAmt.abs().compareTo(entryUnSettleAmt.abs()) >= 0) {
                        // Subtraction keeps the sign, so negative totals work the same way: a
                        // remaining -150 minus an entry of -100 leaves -50.
                        billSettleAmt = billSettleAmt.subtract(entryUnSettleAmt);
                    } else {
                        // The entry is cut down to the leftover, and later entries then see a zero
                        // remainder and are zeroed too.
                        entry.set("e_unsettledamt", billSettleAmt);
                        billSettleAmt = BigDecimal.ZERO;
                    }
                }

                // 一轮分配后仍有剩余结算金额，说明分录的可结算金额不足以支持整张单据的结算金额
                if (billSettleAmt.compareTo(BigDecimal.ZERO) != 0) {
                    throw new KDBizException(ResManager.loadKDString("单据%s的允许结算金额小于指定的结算金额，请检查。",
                            "FinApBillHandleHelper_0", "fi-arapcommon", bill.getString("billno")));
                }
            }
        } else if (SettleDetailTypeEnum.BYENTRY.getValue().equals(param.getSettleDetailType())) {
            // Entry ids are gathered from the details of every bill. An entry whose id appears
            // only under another bill's detail is kept, matches nothing in the loop below, and
            // ends with zero.
            Set<Long> billEntryIdSet = detailParamList.stream().map(SettleDetailParam::getBillEntryId).collect(Collectors.toSet());
            // 按单据分录指定的结算金额处理
            for (DynamicObject bill : bills) {
                long id = bill.getLong("id");
                List<SettleDetailParam> billSettleDetailParams = detailParamList.stream().filter(settleDetailParam -> settleDetailParam.getBillId() == (id)).collect(Collectors.toList());
                DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entry");
                // 遍历时倒序遍历，因为可能需要删除单据行
                for (int i = entrys.size() - 1; i >= 0; i--) {
                    DynamicObject entry = entrys.get(i);
                    long entryId = entry.getLong("id");
                    BigDecimal unSettleAmt = entry.getBigDecimal("e_unsettledamt");

                    // 不在结算明细中的单据行直接删除
                    if (!billEntryIdSet.contains(entryId)) {
                        entrys.remove(i);
                        continue;
                    }

                    // 同一单据行可能有多条结算明细，累加其本次结算金额
                    BigDecimal totalSettleAmt = BigDecimal.ZERO;
                    for (SettleDetailParam settleDetailParam : billSettleDetailParams) {
                        long billId = settleDetailParam.getBillId();
                        long billEntryId = settleDetailParam.getBillEntryId();
                        // The same entry may appear in several details; only rows matching both
                        // this bill id and this entry id are added up.
                        if (id != billId || entryId != billEntryId) {
                            continue;
                        }
                        BigDecimal settleAmt = settleDetailParam.getSettleAmt();
                        // 需要保证结算金额与该单据可结算方向一致
                        if (unSettleAmt.multiply(settleAmt).compareTo(BigDecimal.ZERO) < 0) {
                            throw new KDBizException(ResManager.loadKDString("单据%s指定的分录本次结算金额与单据分录的未结算金额方向不一致，请检查。",
                                    "FinApBillHandleHelper_1", "fi-arapcommon", bill.getString("billno")));
                        }

                        totalSettleAmt = totalSettleAmt.add(settleAmt);
                    }

                    // 结算金额不能超过可结算金额
                    if (totalSettleAmt.abs().subtract(unSettleAmt.abs()).compareTo(BigDecimal.ZERO) > 0) {
                        throw new KDBizException(ResManager.loadKDString("单据%s指定的分录本次结算金额不能大于单据分录的可结算金额，请检查。",
                                "FinApBillHandleHelper_2", "fi-arapcommon", bill.getString("billno")));
                    }

                    // The entry now carries only this request's amount instead of its full
                    // unsettled balance.
                    entry.set("e_unsettledamt", totalSettleAmt);
                }
            }
        }
    }


}
