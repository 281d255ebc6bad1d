/*
 * Loads cas_recbill and ar_receivedbill bills with fixed field lists plus any configured extension
 * fields, limited to a required bill status and partial-receivable types, and converts them to
 * BillSettleVO lists for settlement. Write-back after settlement goes to RecBillSettleWBService,
 * either for whole settle records or for assistant-side entries. processBillByDetailParam works on
 * already loaded bills and overwrites each entry's e_unsettledamt in memory with the amount to
 * settle this time. It either spreads a bill total over the entries or takes amounts per entry,
 * and throws when the request exceeds what the entries allow.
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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.arapcommon.api.param.AssignSettleParam;
import kd.fi.arapcommon.api.param.SettleDetailParam;
import kd.fi.arapcommon.dev.BeanFactory;
import kd.fi.arapcommon.enums.SettleDetailTypeEnum;
import kd.fi.arapcommon.service.ext.SettleExtDataLoader;
import kd.fi.arapcommon.service.ext.SettleRecordExtDataListKeyVO;
import kd.fi.arapcommon.service.settle.convert.RecSettleVOConverter;
import kd.fi.arapcommon.service.settle.convert.RecedSettleVOConverter;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleRecordEntryVO;
import kd.fi.arapcommon.vo.SettleRecordVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;
import kd.fi.arapcommon.writeback.settle.RecBillSettleWBService;

/**
 * @Description 收款单结算工具类
 */
public class RecBillHandlerHelper {

    /*
     * 收款单业务类型编码
     */
    private static final String RECTYPE_NUM = "101";

    /**
     * Fields read from cas_recbill; getSeletorOfRec appends extension fields, and
     * processBillByDetailParam reads entry.e_unsettledamt, entry.e_settleorg and
     * entry.e_receivingtype from what this list loads.
     */
    public static final String REC_SELECTOR = "id,org,billno,bizdate,receivingtype,"
            + "biztype,payertype,entrance,"
            + "currency,payer,payername,"
            + "quotation,exchangerate,itempayertype,"
            + "entry.id,entry.e_material,entry.e_receivableamt,"
            + "entry.e_sourcebillentryid,"
            + "entry.e_unsettledamt,entry.e_settledamt,entry.e_expenseitem,"
            + "entry.e_corebillno,entry.e_corebillentryseq,"
            + "entry.e_corebilltype,entry.e_settleorg,"
            + "basecurrency,entry.e_receivingtype";

    /**
     * Field list for ar_receivedbill; it has no per-entry settle org or receiving type, and the
     * org and receiving-type check in processBillByDetailParam is applied only to cas_recbill.
     */
    public static final String RECED_SELECTOR = "id,org,billno,bizdate,rectype,"
            + "currency,asstacttype,asstact,quotation,exchangerate,"
            + "entry.id,entry.e_material,entry.e_expenseitem,"
            + "entry.e_amount,"
            + "entry.e_unsettledamt,entry.e_settledamt,"
            + "entry.e_corebillno,entry.e_corebillentryseq,"
            + "basecurrency";

    /**
     * Dispatches on the entity number; an empty entity, an empty filter array or any other entity
     * yields an empty array without running a query, so no unfiltered load happens here.
     */
    public static DynamicObject[] load(String entity, QFilter[] filter) {
        if (ObjectUtils.isEmpty(entity) || ObjectUtils.isEmpty(filter)) {
            return new DynamicObject[] {};
        }
        if ("cas_recbill".equals(entity)) {
            return loadRec(filter);
        } else if ("ar_receivedbill".equals(entity)) {
            return loadReced(filter);
        }
        return new DynamicObject[] {};
    }

    /**
     * load receivable bill
     */
    public static DynamicObject[] loadRec(QFilter[] filter) {
        // Caller filters are kept and combined with a bill status condition and an entry-level
        // partial-receivable condition; results are sorted by bizdate.
        final QFilter otherFilter = new QFilter("billstatus", "in", new String[] {"D"});
        otherFilter.and(new QFilter("entry.e_receivingtype.ispartreceivable", "=", Boolean.TRUE));
        filter = (QFilter[]) ArrayUtils.addAll(filter, new QFilter[] {otherFilter});
        return BusinessDataServiceHelper.load("cas_recbill", getSeletorOfRec(), filter, "bizdate");
    }

    /**
     * Unlike loadRec no bill status is required, only the id list and the partial-receivable entry
     * type; a null or empty list returns an empty array.
     */
    public static DynamicObject[] loadRecById(List<Object> idList){
        if (ObjectUtils.isEmpty(idList)) {
            return new DynamicObject[] {};
        }
        QFilter filter =  new QFilter("id", "in", idList);
        filter.and(new QFilter("entry.e_receivingtype.ispartreceivable", "=", Boolean.TRUE));
        return BusinessDataServiceHelper.load("cas_recbill", getSeletorOfRec(), filter.toArray(), "bizdate");
    }

    /**
     * load receive bill
     */
    public static DynamicObject[] loadReced(QFilter[] filter) {
        // Same pattern as loadRec, but the status value differs and the partial-receivable flag is
        // checked on the header rectype instead of on each entry.
        final QFilter otherFilter = new QFilter("billstatus", "=", "C");
        otherFilter.and(new QFilter("rectype.ispartreceivable", "=", Boolean.TRUE));
        filter = (QFilter[]) ArrayUtils.addAll(filter, new QFilter[] {otherFilter});
        return BusinessDataServiceHelper.load("ar_receivedbill", getSeletorOfReced(), filter, "bizdate");
    }

    /**
     * load receivable selector
     */
    public static String getSeletorOfRec() {
        // 获取扩展字段
        String extFields = getExtFields("cas_recbill");
        // With no extension fields the base list is returned unchanged; otherwise they are
        // appended after a comma, e.g. base plus ",f1,f2".
        return REC_SELECTOR + (StringUtils.isEmpty(extFields) ? "" : ("," + extFields));
    }

    public static String getSeletorOfReced() {
        // 获取扩展字段
        String extFields = getExtFields("ar_receivedbill");
        return RECED_SELECTOR + (StringUtils.isEmpty(extFields) ? "" : ("," + extFields));
    }

    private static String getExtFields(String number) {
        List<String> list = new ArrayList<>(100);
        // Each configured extension key contributes its bill field key; no keys gives an empty
        // string, and duplicate keys are not removed.
        List<SettleRecordExtDataListKeyVO> keys = SettleExtDataLoader.loadSettleRecordExtListKeys(number);
        keys.forEach(key -> list.add(key.getBillKey()));
        return String.join(",", list);
    }

    public static List<BillSettleVO> getMainListVO(DynamicObject[] mains){
        List<BillSettleVO> resultList = new ArrayList<BillSettleVO>(64);
        // Bills are grouped by entity type name and each group goes through its own converter, so
        // all cas_recbill VOs come before ar_receivedbill VOs whatever the input order, and bills
        // of any other type are dropped.
        List<DynamicObject> recBills = Arrays.stream(mains).filter(
                main -> "cas_recbill".equals(main.getDynamicObjectType().getName()))
                .collect(Collectors.toList()
        );
        if (recBills.size() > 0) {
            List<BillSettleVO> recSettleVOs = RecSettleVOConverter.convert2VO(recBills.toArray(new DynamicObject[0]));
            resultList.addAll(recSettleVOs);
        }
        List<DynamicObject> recedBills = Arrays.stream(mains).filter(
                main -> "ar_receivedbill".equals(main.getDynamicObjectType().getName()))
                .collect(Collectors.toList()
                );
        if (recedBills.size() > 0) {
            List<BillSettleVO> recedSettleVOs = RecedSettleVOConverter.convert2VO(recedBills.toArray(new DynamicObject[0]));
            resultList.addAll(recedSettleVOs);
        }
        return resultList;
    }

    /**
     * convert assistant bill to vo list
     */
    public static List<BillSettleVO> getAsstListVO(DynamicObject[] assts){
        // assistant bill same as main bill to call convert func
        return getMainListVO(assts);
    }

    /**
     * 批量处理回写
     */
    public static void batchDisposeByMainBill(List<SettleRecordVO> voList, SettleSchemeVO scheme){
        // The write-back bean is looked up on each call, and the whole list is written back with
        // the scheme in one call.
        RecBillSettleWBService wbSesrvice = BeanFactory.getBean(RecBillSettleWBService.class);
        wbSesrvice.writeBack(voList, scheme);
    }

    /**
     * 主子回写
     */
    public static void disposeByMainBill(SettleRecordVO result, SettleSchemeVO scheme){
        // Wraps the single record in a one-element list so single and batch calls share the same
        // write-back path.
        final List<SettleRecordVO> voList = new ArrayList<>(1);
        voList.add(result);
        batchDisposeByMainBill(voList, scheme);
    }

    /**
     * Assistant-side write-back works on settle record entries rather than whole records.
     */
    public static void disposeByAsstBill(List<SettleRecordEntryVO> entryList, SettleSchemeVO scheme){
        RecBillSettleWBService wbSesrvice = BeanFactory.getBean(RecBillSettleWBService.class);
        wbSesrvice.writeBackAsst(entryList, scheme);
    }

    /**
     * 计算本次结算金额，按单据分录汇总顺序分摊
     */
    public static void processBillByDetailParam(AssignSettleParam param, DynamicObject[] bills, final List<SettleDetailParam> detailParamList) {
        // By head, the requested amounts for a bill are summed and spread over its entries in
        // entry order, and e_unsettledamt is overwritten with each entry's share, so the bill
        // objects are changed in place; settle detail types other than by head or by entry leave
        // the bills untouched.
        if (SettleDetailTypeEnum.BYHEAD.getValue().equals(param.getSettleDetailType())) {//按单头结算
            for (DynamicObject bill : bills) {
                //根据billId查找出明细参数
                List<SettleDetailParam> billSettleDetailParams = detailParamList.stream().filter(
                        settleDetailParam -> settleDetailParam.getBillId() == bill.getLong("id"))
                        .collect(Collectors.toList());
                //获取本次单据实际结算金额
                BigDecimal billSettleAmt = BigDecimal.ZERO;
                DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entry");
                // All detail params with this bill id are added up; a bill with none gets a total
                // of zero, which sets every non-zero entry to zero below without an error.
                for (SettleDetailParam billSettleDetailParam:billSettleDetailParams){
                    BigDecimal settleAmt = billSettleDetailParam.getSettleAmt();
                    billSettleAmt = billSettleAmt.add(settleAmt);
                }
                //将结算金额按顺序更新到分录未结算金额上，或回滚前面分录的结算金额
                for (DynamicObject entry : entrys) {
                    BigDecimal entryUnSettleAmt = entry.getBigDecimal("e_unsettledamt");
                    // Entries with nothing unsettled are skipped and keep their zero.
                    if(entryUnSettleAmt.compareTo(BigDecimal.ZERO) == 0){
                        continue;
                    }
                    //同向
                    if (entryUnSettleAmt.multiply(billSettleAmt).compareTo(BigDecimal.ZERO) >= 0) {
                        // For cas_recbill, entries of a settle org other than param.getOrgId() or
                        // with a receiving type that is not partial-receivable are set to zero
                        // without consuming any of the amount.
                        if ("cas_recbill".equals(bill.getDataEntityType().getName())
                                && (param.getOrgId() != entry.getLong("e_settleorg.id") || !entry.getDynamicObject("e_receivingtype").getBoolean("ispartreceivable"))) {
                            entry.set("e_unsettledamt", BigDecimal.ZERO);
                            continue;
                        }
                        // Example: entries 100 and 60 with 130 requested; the first keeps 100 and
                        // 30 remains, the second is set to 30 and 0 remains, and any later entry
                        // is then set to 0 because 0 cannot cover it.
                        if (billSettleAmt.abs().compareTo(entryUnSettleAmt.abs()) >= 0) {
                            //被本次结算金额抵消
                            billSettleAmt = billSettleAmt.subtract(entryUnSettleAmt);
                        } else {
                            //被本次结算金额部分抵消
                            entry.set("e_unsettledamt", billSettleAmt);
                            billSettleAmt = BigDecimal.ZERO;
                        }
                    } else {
                        // 本次结算金额不被本条分录插抵消
                        entry.set("e_unsettledamt", BigDecimal.ZERO);
                        continue;
                    }
                }
                // Any amount left after all entries means more was requested than the eligible
                // entries hold, e.g. 200 against 100 and 60 leaves 40 and throws.
                if (billSettleAmt.compareTo(BigDecimal.ZERO) != 0) {
                    throw new KDBizException(ResManager.loadKDString("单据%s的允许结算金额小于指定的结算金额，请检查。", "FinApBillHandleHelper_0", "fi-arapcommon", bill.getString("billno")));
                }
            }
        } else if (SettleDetailTypeEnum.BYENTRY.getValue().equals(param.getSettleDetailType())) {//按单据分录结算
            //将指定的结算明细的分录id汇总到set
            final Set<Long> billEntryIdSet = detailParamList.stream().map(SettleDetailParam::getBillEntryId).collect(Collectors.toSet());
            for (DynamicObject bill : bills) {
                long id = bill.getLong("id");
                //根据billId查找出明细参数
                List<SettleDetailParam> billSettleDetailParams = detailParamList.stream().filter(
                        settleDetailParam -> settleDetailParam.getBillId() == id)
                        .collect(Collectors.toList());
                DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entry");
                // Iterates backwards so removing index i does not shift entries not yet visited.
                for(int i=entrys.size()-1;i>=0;i--){
                    DynamicObject entry = entrys.get(i);
                    long entryId = entry.getLong("id");
                    BigDecimal unSettleAmt = entry.getBigDecimal("e_unsettledamt");
                    if(!billEntryIdSet.contains(entryId)){
                        // Entries named by no detail are removed from the loaded bill, leaving
                        // only the entries to settle.
                        entrys.remove(i);
                    }else{
                        BigDecimal totalSettleAmt = BigDecimal.ZERO;
                        //循环当前传入单据所有分录
                        for (SettleDetailParam settleDetailParam:billSettleDetailParams){
                            long billId = settleDetailParam.getBillId();
                            long billEntryId = settleDetailParam.getBillEntryId();
                            //定位单据分录
                            if(id == billId && entryId == billEntryId){
                                BigDecimal settleAmt = settleDetailParam.getSettleAmt();
                                // A negative product means the requested and unsettled amounts
                                // have opposite signs; a zero on either side passes.
                                if((unSettleAmt.multiply(settleAmt)).compareTo(BigDecimal.ZERO) < 0){
                                    throw new KDBizException(ResManager.loadKDString("单据%s指定的分录本次结算金额与单据分录的未结算金额方向不一致，请检查。",
                                            "FinApBillHandleHelper_1", "fi-arapcommon", bill.getString("billno")));
                                }
                                totalSettleAmt = totalSettleAmt.add(settleAmt);
                            }
                        }
                        //汇总后的金额不能超过分录的未结算金额
                        if(totalSettleAmt.abs().subtract(unSettleAmt.abs()).compareTo(BigDecimal.ZERO) > 0){
                            throw new KDBizException(ResManager.loadKDString("单据%s指定的分录本次结算金额不能大于单据分录的可结算金额，请检查。",
                                    "FinApBillHandleHelper_2", "fi-arapcommon", bill.getString("billno")));
                        }
                        // The entry's unsettled amount is replaced by the total to settle this
                        // time.
                        entry.set("e_unsettledamt", totalSettleAmt);
                    }
                }
            }
        }
    }
}
