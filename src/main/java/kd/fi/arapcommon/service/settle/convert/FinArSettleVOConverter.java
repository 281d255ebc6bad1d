/*
 * Turns receivable financial bills into settlement VOs, one VO per detail entry or per plan entry
 * depending on the scheme's entry setting. convert2VO drops bills whose status is "A", picks the
 * entry level, and emits only entries whose remaining amount is non-zero. When the scheme settles
 * only by core bill, it reads the unlocked amount instead of the unsettled one.
 * convert2VOForTransfer and convert2VOForPrem keep every entry and use the entry's payable amount
 * as the unsettled amount; the premium variant also stamps the header's source bill id.
 * newDetailVO and newPlanVO both start from newHeadVO for the bill header, then add entry fields
 * and, when extension keys exist, extension fields.
 */
package kd.fi.arapcommon.service.settle.convert;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.arapcommon.consts.BillTypeConsts;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.service.ext.SettleExtDataLoader;
import kd.fi.arapcommon.service.ext.SettleRecordExtDataListKeyVO;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * 核销方案数据实体转换类
 */
public class FinArSettleVOConverter {

    private static final Log logger = LogFactory.getLog(FinArSettleVOConverter.class);


    /**
     * 根据核销方案将应收单据转换为对应的核销VO
     * @param bills   应收单单据
     * @param scheme   核销方案
     * @return
     */
    public static List<BillSettleVO> convert2VO(DynamicObject[] bills, SettleSchemeVO scheme){
        // The start and end log lines bracket the whole conversion, so a missing end line in the
        // log points to a failure inside the loops.
        logger.info("FinArSettleVOConverter convert2VO start");
        // Copies the array into a new list so draft bills can be removed through the iterator,
        // leaving the caller's array as it was.
        List<DynamicObject> billList = Arrays.stream(bills).collect(Collectors.toList());
        //过滤A级暂存单据
        Iterator<DynamicObject> it = billList.iterator();
        while (it.hasNext()) {
            DynamicObject bill = it.next();
            String billStatus = bill.getString("billstatus");
            // Only an exact "A" status is dropped; a null status fails equals and the bill is
            // kept. With statuses A, C, C, two bills go on.
            if ("A".equals(billStatus)){
                it.remove();
            }
        }
        // Rebinds the parameter to the filtered array, so both branches below only see bills that
        // passed the status filter.
        bills = billList.toArray(new DynamicObject[]{});
        //核销分录
        int settleParam = scheme.getSettleEntryParam();
        //预收预付核销，以核销方案中设置的配置为准
        if (SettleRelationEnum.APARSETTLE.getValue().equals(scheme.getSettleRelation())) {
            // This override applies only to the APARSETTLE relation, and a value of 0 means the
            // assistant setting is not used. For example, settleEntryParam 1 with
            // asstSettleEntryParam 2 switches to plan entries.
            int asstSettleEntryParam = scheme.getAsstSettleEntryParam();
            if (asstSettleEntryParam != 0){
                settleParam = scheme.getAsstSettleEntryParam();
            }
        }
        // Extension keys are loaded once per call and passed to every VO builder; an empty list
        // means no extension fields are set.
        List<SettleRecordExtDataListKeyVO> extKeys = SettleExtDataLoader.loadSettleRecordExtListKeys("ar_finarbill");
        List<BillSettleVO> resultList = new ArrayList<>(8);
        //以明细分录作为核销标准
        if (1 == settleParam){
            // Only the value 1 selects detail entries; any other value, including 0, falls to the
            // plan-entry branch.
            logger.info("FinArSettleVOConverter convert2VO settleParam : detail");
            for (DynamicObject bill : bills) {
                DynamicObjectCollection detailEntries = bill.getDynamicObjectCollection("entry");
                for (DynamicObject detailEntry : detailEntries) {
                    //未核销金额
                    BigDecimal allowSettleAmt = detailEntry.getBigDecimal("e_unsettleamt");
                    //是否两账合一单据核销条件,true:核销可用于冻结余额
                    String detailEntrySeq = "";
                    // When settling only by core bill, the unlocked amount replaces the unsettled
                    // amount and the entry's seq is recorded; otherwise the seq stays an empty
                    // string.
                    if (scheme.isOnlyByCoreBill()) {
                        allowSettleAmt = detailEntry.getBigDecimal("e_unlockamt");
                        detailEntrySeq = detailEntry.getString("seq");
                    }
                    // Zero-amount entries are skipped, but negative amounts pass because only
                    // equality with zero is tested. An entry with 0 unsettled and 50 unlocked is
                    // kept only when settling by core bill.
                    if (allowSettleAmt.compareTo(BigDecimal.ZERO) != 0) {
                        // newDetailVO already fills the unsettled amount from e_unsettleamt; the
                        // setter below overwrites it with the amount chosen above.
                        BillSettleVO settleVO = newDetailVO(bill, detailEntry,extKeys);
                        settleVO.setSettleEntry(settleParam);
                        settleVO.setEntryUnSettleAmt(allowSettleAmt);
                        settleVO.setEntrySeq(detailEntrySeq);
                        resultList.add(settleVO);
                    }
                }
            }
        }else{
            //按照计息分录核销
            logger.info("FinArSettleVOConverter convert2VO settleParam : plan");
            for (DynamicObject bill : bills) {
                DynamicObjectCollection planEntrys = bill.getDynamicObjectCollection("planentity");
                // 取首条明细分录的核心单据id
                DynamicObjectCollection detailEntrys = bill.getDynamicObjectCollection("entry");
                // Plan entries carry no core bill id of their own, so every plan VO of the bill
                // takes the first detail entry's id, or 0 when the bill has no detail entries.
                long coreBillId = 0;
                if(detailEntrys.size()>0){
                    DynamicObject detailEntry = detailEntrys.get(0);
                    coreBillId = detailEntry.getLong("corebillid");
                }
                for (DynamicObject planEntry : planEntrys) {
                    BigDecimal allowSettleAmt = planEntry.getBigDecimal("unplansettleamt");
                    if (scheme.isOnlyByCoreBill()) {
                        // Mirrors the detail branch: the unlocked plan amount is used when
                        // settling only by core bill.
                        allowSettleAmt = planEntry.getBigDecimal("unplanlockamt");
                    }
                    if (allowSettleAmt.compareTo(BigDecimal.ZERO) != 0) {
                        BillSettleVO settleVO = newPlanVO(bill, planEntry,extKeys);
                        settleVO.setSettleEntry(settleParam);
                        settleVO.setEntryUnSettleAmt(allowSettleAmt);
                        // newPlanVO leaves the core bill id unset, so it is filled here from the
                        // value taken above.
                        settleVO.setCorebillId(coreBillId);
                        resultList.add(settleVO);
                    }
                }
            }
        }
        logger.info("FinArSettleVOConverter convert2VO end");
        return resultList;
    }



    /**
     * 转账时使用，未核销金额取分录应收金额
     */
    public static List<BillSettleVO> convert2VOForTransfer(DynamicObject[] assts,SettleSchemeVO scheme) {
        // Unlike convert2VO, there is no draft filter, no APARSETTLE override and no zero-amount
        // filter, so every entry of every bill yields a VO.
        int settleParam = scheme.getSettleEntryParam();
        List<SettleRecordExtDataListKeyVO> extKeys = SettleExtDataLoader.loadSettleRecordExtListKeys("ar_finarbill");
        //核销分录
        List<BillSettleVO> asstList = new ArrayList<>(8);
        if (1 == settleParam) {
            for (DynamicObject asst : assts) {
                DynamicObjectCollection detailEntrys = asst.getDynamicObjectCollection("entry");
                for (DynamicObject detailEntry : detailEntrys) {
                    BillSettleVO settleVO = newDetailVO(asst, detailEntry, extKeys);
                    settleVO.setSettleEntry(settleParam);
                    // The unsettled amount is replaced by the payable amount (e_recamount for
                    // detail entries). For an entry with 1000 receivable, 300 settled and 700
                    // unsettled, the VO carries 1000 as unsettled.
                    settleVO.setEntryUnSettleAmt(settleVO.getEntryPayableAmt());
                    asstList.add(settleVO);
                }
            }
        } else {
            for (DynamicObject asst : assts) {
                DynamicObjectCollection planEntrys = asst.getDynamicObjectCollection("planentity");
                for (DynamicObject planEntry : planEntrys) {
                    BillSettleVO settleVO = newPlanVO(asst, planEntry, extKeys);
                    settleVO.setSettleEntry(settleParam);
                    // For plan entries, the payable amount is planpricetax, so the whole plan
                    // amount counts as unsettled.
                    settleVO.setEntryUnSettleAmt(settleVO.getEntryPayableAmt());
                    asstList.add(settleVO);
                }
            }
        }
        return asstList;
    }

    /**
     * 保费收入核销，未核销金额取分录应收金额，并记录源单id
     */
    public static List<BillSettleVO> convert2VOForPrem(DynamicObject[] assts,SettleSchemeVO scheme) {
        // Follows the same entry-level choice as the transfer variant, with no filtering, and adds
        // the header's source bill id to each VO.
        int settleParam = scheme.getSettleEntryParam();
        List<SettleRecordExtDataListKeyVO> extKeys = SettleExtDataLoader.loadSettleRecordExtListKeys("ar_finarbill");
        //核销分录
        List<BillSettleVO> asstList = new ArrayList<>(8);
        if (1 == settleParam) {
            for (DynamicObject asst : assts) {
                DynamicObjectCollection detailEntrys = asst.getDynamicObjectCollection("entry");
                for (DynamicObject detailEntry : detailEntrys) {
                    BillSettleVO settleVO = newDetailVO(asst, detailEntry, extKeys);
                    settleVO.setSettleEntry(settleParam);
                    // The source bill id comes from the bill header, so all VOs built from one
                    // bill share the same value.
                    settleVO.setSouBillId(asst.getLong("sourcebillid"));
                    settleVO.setEntryUnSettleAmt(settleVO.getEntryPayableAmt());
                    asstList.add(settleVO);
                }
            }
        } else {
            for (DynamicObject asst : assts) {
                DynamicObjectCollection planEntrys = asst.getDynamicObjectCollection("planentity");
                for (DynamicObject planEntry : planEntrys) {
                    BillSettleVO settleVO = newPlanVO(asst, planEntry,extKeys);
                    settleVO.setSettleEntry(settleParam);
                    settleVO.setSouBillId(asst.getLong("sourcebillid"));
                    settleVO.setEntryUnSettleAmt(settleVO.getEntryPayableAmt());
                    asstList.add(settleVO);
                }
            }
        }
        return asstList;
    }

    /**
     * Builds a detail-level VO. It fills the header via newHeadVO, then the entry id, material,
     * expense item, amounts, core bill reference and source entry id.
     */
    private static BillSettleVO newDetailVO(DynamicObject bill, DynamicObject detailEntry,List<SettleRecordExtDataListKeyVO> extKeys){
        BillSettleVO settleVO = new BillSettleVO();
        newHeadVO(settleVO,bill);
        // The entry entity name is read from the entry's own metadata, so VOs record which
        // collection the entry id belongs to.
        settleVO.setEntryEntity(detailEntry.getDataEntityType().getName());
        settleVO.setEntryId(detailEntry.getLong("id"));
        settleVO.setEntryMaterialId(detailEntry.getLong("e_material.id"));
        settleVO.setEntryExpenseItemId(detailEntry.getLong("e_expenseitem.id"));
        settleVO.setEntryPayableAmt(detailEntry.getBigDecimal("e_recamount"));
        settleVO.setEntrySettledAmt(detailEntry.getBigDecimal("e_settledamt"));
        settleVO.setEntryUnSettleAmt(detailEntry.getBigDecimal("e_unsettleamt"));
        settleVO.setEntryCoreBillNum(detailEntry.getString("e_corebillno")); //核心单据编号
        settleVO.setEntryCoreBillseq(detailEntry.getString("e_corebillentryseq")); //核心单据分录序号
        settleVO.setCorebillId(detailEntry.getLong("corebillid"));
        settleVO.setCorebillEntryId(detailEntry.getLong("corebillentryid"));
        settleVO.setEntrySouBillId(detailEntry.getLong("e_srcentryid"));
        // SettleRecordExtConverter is called only when extension keys exist, so with none
        // configured the extension fields stay unset.
        if (extKeys.size() > 0) {
            settleVO.setExtFields(SettleRecordExtConverter.convert(bill, detailEntry, extKeys));
        }
        return settleVO;
    }

    /**
     * Builds a plan-level VO. It fills the header and the plan amounts, due date and source entry
     * id; material, expense item and core bill fields are left unset.
     */
    private static BillSettleVO newPlanVO(DynamicObject bill, DynamicObject planEntry,List<SettleRecordExtDataListKeyVO> extKeys){
        BillSettleVO settleVO = new BillSettleVO();
        newHeadVO(settleVO,bill);
        settleVO.setEntryEntity(planEntry.getDataEntityType().getName());
        settleVO.setEntryId(planEntry.getLong("id"));
        //计息分录的合计含税金额
        settleVO.setEntryPayableAmt(planEntry.getBigDecimal("planpricetax"));
        // 计息分录的已核销金额
        settleVO.setEntrySettledAmt(planEntry.getBigDecimal("plansettledamt"));
        //计息分录的未核销金额
        settleVO.setEntryUnSettleAmt(planEntry.getBigDecimal("unplansettleamt"));
        // Only plan-level VOs get a due date; detail VOs built here leave it unset.
        settleVO.setPlanDueDate(planEntry.getDate("planduedate"));
        //计息分录单据源分录id
        settleVO.setEntrySouBillId(planEntry.getLong("p_sourcebillentryid"));
        if (extKeys.size() > 0) {
            settleVO.setExtFields(SettleRecordExtConverter.convert(bill, planEntry, extKeys));
        }
        return settleVO;

    }

    /**
     * Fills the bill-level fields shared by detail and plan VOs. Callers must invoke it before the
     * entry setters.
     */
    private static void newHeadVO(BillSettleVO settleVO,DynamicObject bill){
        settleVO.setBillEntity(bill.getDataEntityType().getName());
        settleVO.setId(bill.getLong("id"));
        settleVO.setCurrencyId(bill.getLong("currency.id"));
        settleVO.setOrgId(bill.getLong("org.id"));
        /* 根据单据类型FnumberId获取核销交易类型 */
        settleVO.setBillNo(bill.getString("billno"));
        long billType = bill.getLong("billtype.id");
        // Maps the bill type id to a settlement bill type through BillTypeConsts. When the map has
        // no entry or an empty one, the bill type's number is used instead.
        String billTypeEnum = BillTypeConsts.getBillTypeMap().get(billType);
        if(ObjectUtils.isEmpty(billTypeEnum)){
            billTypeEnum = bill.getString("billtype.number");
        }
        settleVO.setBillType(billTypeEnum);
        settleVO.setBizdate(bill.getDate("bizdate"));
        // The header receivable amount (recamount) is stored as the bill-level payable amount,
        // separate from the entry-level amounts.
        settleVO.setPayableAmt(bill.getBigDecimal("recamount"));
        settleVO.setAsstActType(bill.getString("asstacttype"));
        settleVO.setAsstActId(bill.getLong("asstact.id"));
        settleVO.setAsstActName(bill.getString("asstact.name"));
        settleVO.setQuotation(bill.getString("quotation"));
        settleVO.setExchangeRate(bill.getBigDecimal("exchangerate"));
        settleVO.setBasePrecision(bill.getInt("basecurrency.amtprecision"));
        //核销款类
        settleVO.setPayPropertyType("ar_payproperty");
        settleVO.setPayPropertyField(bill.getLong("payproperty.id"));
        settleVO.setSettleVersion(bill.getString("settleversion"));
    }
}
