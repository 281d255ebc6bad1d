/*
 * Turns payables bills into BillSettleVO rows for settlement, one per detail row when the
 * effective settle-entry parameter is 1 and one per plan row otherwise. convert2VO serves the main
 * side: it drops bills in status A, lets a non-zero assistant parameter override the main one for
 * AR-AP settlement, skips rows with nothing available, and overwrites the unsettled amount with
 * the available amount. convert2VOForPremAndTransfor serves assistant bills: it keeps every row
 * and sets the unsettled amount to the payable amount and the source bill id from the header. Both
 * build rows with newDetailVO or newPlanVO, which share newHeadVO, and load ap_finapbill extension
 * keys once per call.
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
 * 应付单结算行转通用结算VO
 */
public class FinApSettleVOConverter {

    private static final Log logger = LogFactory.getLog(FinApSettleVOConverter.class);
    
    /**
    * 待核销单据转化为结算VO
    * @param bills 待核销单据
    * @param scheme 核销方案
    * @return 结算VO列表
    */
    public static List<BillSettleVO> convert2VO(DynamicObject[] bills, SettleSchemeVO scheme) {

        logger.info("FinApSettleVOConverter convert2VO start");

        // 单据状态为暂存的数据不可核销
        List<DynamicObject> billList = Arrays.stream(bills).collect(Collectors.toList());
        // The bills are copied into a new list, so status-A bills can be removed through the
        // iterator without touching the caller's array. The local bills variable is then replaced
        // by the filtered array.
        Iterator<DynamicObject> it = billList.iterator();
        while (it.hasNext()) {
            DynamicObject bill = it.next();
            String billStatus = bill.getString("billstatus");
            if ("A".equals(billStatus)) {
                it.remove();// 暂存状态移除
            }
        }
        bills = billList.toArray(new DynamicObject[0]);

        // Starts from the main settle-entry parameter, which the assistant parameter may override
        // below.
        int settleParam = scheme.getSettleEntryParam();

        // 应收应付核销且辅助方结算行参数不为0时，使用辅助方结算行参数
        if (SettleRelationEnum.ARAPSETTLE.getValue().equals(scheme.getSettleRelation())) {
            // A zero assistant parameter counts as unset and keeps the main parameter. For
            // example, main 2 with assistant 1 under ARAPSETTLE gives detail settlement.
            int asstSettleEntryParam = scheme.getAsstSettleEntryParam();
            if (asstSettleEntryParam != 0) {
                settleParam = scheme.getAsstSettleEntryParam();
            }
        }
        
        // 按应付单加载扩展字段
        List<SettleRecordExtDataListKeyVO> extKeys =
            SettleExtDataLoader.loadSettleRecordExtListKeys("ap_finapbill");
        
        List<BillSettleVO> resultList = new ArrayList<>(8);

        // 单据结算行参数：明细结算
        if (1 == settleParam) {

            logger.info("FinApSettleVOConverter convert2VO settleParam : detail");
            for (DynamicObject bill : bills) {

                DynamicObjectCollection detailEntries = bill.getDynamicObjectCollection("detailentry");
                for (DynamicObject detailEntry : detailEntries) {

                    BigDecimal allowSettleAmt = detailEntry.getBigDecimal("unsettleamt");
                    // When the scheme settles only by core bill or only by contract bill, the
                    // unlocked amount replaces the unsettled amount as the amount available for
                    // settlement.
                    if (scheme.isOnlyByCoreBill() || scheme.isOnlyByConBill()) {
                        allowSettleAmt = detailEntry.getBigDecimal("unlockamt");
                    }

                    // 过滤掉结算金额为0的分录
                    if (allowSettleAmt.compareTo(BigDecimal.ZERO) == 0) {
                        continue;
                    }

                    BillSettleVO settleVO = newDetailVO(bill, detailEntry, extKeys);

                    // 设置结算行业务参数
                    settleVO.setSettleEntry(settleParam);

                    // 未核销金额取可核销金额
                    settleVO.setEntryUnSettleAmt(allowSettleAmt);

                    resultList.add(settleVO);
                }
            }
        } else {
            // 单据结算行参数：计划结算
            logger.info("FinApSettleVOConverter convert2VO settleParam : plan");
            for (DynamicObject bill : bills) {
                DynamicObjectCollection planEntrys = bill.getDynamicObjectCollection("planentity");
                DynamicObjectCollection detailEntrys = bill.getDynamicObjectCollection("detailentry");
                // 取首行明细的核心单据id
                long coreBillId = 0;
                if (detailEntrys.size() > 0) {
                    DynamicObject detailEntry = detailEntrys.get(0);
                    coreBillId = detailEntry.getLong("corebillid");
                }

                for (DynamicObject planEntry : planEntrys) {

                    // Plan rows pick their available amount the same way as detail rows, from
                    // unplansettleamt or, in the core-only and contract-only case, from
                    // unplanlockamt.
                    BigDecimal allowSettleAmt = planEntry.getBigDecimal("unplansettleamt");
                    if (scheme.isOnlyByCoreBill() || scheme.isOnlyByConBill()) {
                        allowSettleAmt = planEntry.getBigDecimal("unplanlockamt");
                    }

                    // 过滤掉结算金额为0的分录
                    if (allowSettleAmt.compareTo(BigDecimal.ZERO) == 0) {
                        continue;
                    }

                    BillSettleVO settleVO = newPlanVO(bill, planEntry, extKeys);

                    settleVO.setSettleEntry(settleParam);

                    // 未核销金额取可核销金额
                    settleVO.setEntryUnSettleAmt(allowSettleAmt);

                    // This is set after newPlanVO, so it is the only core bill id a plan VO
                    // receives.
                    settleVO.setCorebillId(coreBillId);

                    resultList.add(settleVO);
                }
            }
        }

        logger.info("FinApSettleVOConverter convert2VO end");

        return resultList;
    }
    
    /**
     * 辅助方单据转化为结算VO
     * @param assts 辅助方单据
     * @param scheme 核销方案
     * @return 结算VO列表
     */
    public static List<BillSettleVO> convert2VOForPremAndTransfor(DynamicObject[] assts, SettleSchemeVO scheme) {

        logger.info("FinApSettleVOConverter convert2VOForPremAndTransfor start");

        // Only the main settle-entry parameter is used here; unlike convert2VO, there is no
        // assistant override, no status filter and no zero-amount skip.
        int settleParam = scheme.getSettleEntryParam();
   
        // 按应付单加载扩展字段
        List<SettleRecordExtDataListKeyVO> extKeys =
            SettleExtDataLoader.loadSettleRecordExtListKeys("ap_finapbill");
        
        List<BillSettleVO> asstList = new ArrayList<>(8);

        // 单据结算行参数：明细结算
        if (1 == settleParam) {

            logger.info("FinApSettleVOConverter convert2VOForPremAndTransfor settleParam : detail");
            for (DynamicObject asst : assts) {

                DynamicObjectCollection detailEntrys = asst.getDynamicObjectCollection("detailentry");
                for (DynamicObject detailEntry : detailEntrys) {

                    BillSettleVO settleVO = newDetailVO(asst, detailEntry, extKeys);
                    settleVO.setSettleEntry(settleParam);
                    // 设置来源单据ID
                    settleVO.setSouBillId(asst.getLong("sourcebillid"));
                    // 未核销金额默认为应付金额
                    settleVO.setEntryUnSettleAmt(settleVO.getEntryPayableAmt());

                    asstList.add(settleVO);
                }
            }
        } else {
            // 单据结算行参数：计划结算
            logger.info("FinApSettleVOConverter convert2VOForPremAndTransfor settleParam : plan");
            for (DynamicObject asst : assts) {

                DynamicObjectCollection planEntrys = asst.getDynamicObjectCollection("planentity");
                for (DynamicObject planEntry : planEntrys) {

                    BillSettleVO settleVO = newPlanVO(asst, planEntry, extKeys);

                    settleVO.setSettleEntry(settleParam);
                    // 设置来源单据ID
                    settleVO.setSouBillId(asst.getLong("sourcebillid"));
                    // 未核销金额默认为应付金额
                    settleVO.setEntryUnSettleAmt(settleVO.getEntryPayableAmt());

                    asstList.add(settleVO);
                }
            }
        }

        logger.info("FinApSettleVOConverter convert2VOForPremAndTransfor end");

        return asstList;
    }

    private static BillSettleVO newDetailVO(DynamicObject bill, DynamicObject detailEntry,
            List<SettleRecordExtDataListKeyVO> extKeys) {

        BillSettleVO settleVO = new BillSettleVO();

        // 新增单头
        newHeadVO(settleVO, bill);

        // The entry entity name comes from the row's metadata, which lets detail and plan VOs be
        // told apart.
        settleVO.setEntryEntity(detailEntry.getDataEntityType().getName());
        // 新增明细分录
        settleVO.setEntryId(detailEntry.getLong("id"));
        settleVO.setEntryMaterialId(detailEntry.getLong("material.id"));
        settleVO.setEntryExpenseItemId(detailEntry.getLong("expenseitem.id"));
        settleVO.setEntryCoreBillNum(detailEntry.getString("corebillno"));
        settleVO.setEntryCoreBillseq(detailEntry.getString("corebillentryseq"));
        // Detail rows carry their own core bill id and entry id, unlike plan rows, which get a
        // core bill id only from convert2VO.
        settleVO.setCorebillId(detailEntry.getLong("corebillid"));
        settleVO.setCorebillEntryId(detailEntry.getLong("corebillentryid"));
        settleVO.setEntryConBillNum(detailEntry.getString("e_conbillnumber"));
        settleVO.setEntryConBillseq(detailEntry.getString("e_conbillrownum"));
        // The payable amount of a detail row is its price-tax total, which
        // convert2VOForPremAndTransfor later copies into the unsettled amount.
        settleVO.setEntryPayableAmt(detailEntry.getBigDecimal("e_pricetaxtotal"));
        settleVO.setEntrySettledAmt(detailEntry.getBigDecimal("settledamt"));
        settleVO.setEntryUnSettleAmt(detailEntry.getBigDecimal("unsettleamt"));
        // 来源单据分录
        settleVO.setEntrySouBillId(detailEntry.getLong("e_sourcebillentryid"));
        // 扩展字段
        if (extKeys.size() > 0) {
            settleVO.setExtFields(SettleRecordExtConverter.convert(bill, detailEntry, extKeys));
        }

        return settleVO;
    }

    private static BillSettleVO newPlanVO(DynamicObject bill, DynamicObject planEntry,
            List<SettleRecordExtDataListKeyVO> extKeys) {

        BillSettleVO settleVO = new BillSettleVO();
        
        // 新增单头
        newHeadVO(settleVO, bill);

        settleVO.setEntryEntity(planEntry.getDataEntityType().getName());
        // 新增计划分录
        settleVO.setEntryId(planEntry.getLong("id"));
        // Plan amounts and the due date come from the plan fields, with planpricetax as the
        // payable amount.
        settleVO.setEntryPayableAmt(planEntry.getBigDecimal("planpricetax"));
        settleVO.setEntrySettledAmt(planEntry.getBigDecimal("plansettledamt"));
        settleVO.setEntryUnSettleAmt(planEntry.getBigDecimal("unplansettleamt"));
        settleVO.setPlanDueDate(planEntry.getDate("planduedate"));
        // 计划来源单据分录
        settleVO.setEntrySouBillId(planEntry.getLong("p_sourcebillentryid"));
        // 扩展字段
        if (extKeys.size() > 0) {
            settleVO.setExtFields(SettleRecordExtConverter.convert(bill, planEntry, extKeys));
        }

        return settleVO;
    }

    private static void newHeadVO(BillSettleVO settleVO, DynamicObject bill) {

        settleVO.setBillEntity(bill.getDataEntityType().getName());
        
        settleVO.setId(bill.getLong("id"));
        settleVO.setCurrencyId(bill.getLong("currency.id"));
        settleVO.setOrgId(bill.getLong("org.id"));
        settleVO.setBillNo(bill.getString("billno"));
        // The type id is mapped through BillTypeConsts; when the result is empty per
        // ObjectUtils.isEmpty, the bill type's number is used instead.
        long billType = bill.getLong("billtypeid.id");
        String billTypeEnum = BillTypeConsts.getBillTypeMap().get(billType);
        if (ObjectUtils.isEmpty(billTypeEnum)) {
            // 未找到时取单据类型编码
            billTypeEnum = bill.getString("billtypeid.number");
        }
        settleVO.setBillType(billTypeEnum);
        settleVO.setBizdate(bill.getDate("bizdate"));
        settleVO.setPayableAmt(bill.getBigDecimal("pricetaxtotal"));
        settleVO.setQuotation(bill.getString("quotation"));
        settleVO.setExchangeRate(bill.getBigDecimal("exchangeRate"));
        settleVO.setAsstActType(bill.getString("asstacttype"));
        settleVO.setAsstActId(bill.getLong("asstact.id"));
        settleVO.setAsstActName(bill.getString("asstact.name"));
        settleVO.setBasePrecision(bill.getInt("basecurrency.amtprecision"));
        // The pay property type is a fixed entity name, and the field holds the id of the bill's
        // payproperty.
        settleVO.setPayPropertyType("ap_payproperty");
        settleVO.setPayPropertyField(bill.getLong("payproperty.id"));
        
        // The bill's settle version is copied onto every VO built from this bill.
        settleVO.setSettleVersion(bill.getString("settleversion"));
    }

}
