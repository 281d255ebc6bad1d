/*
 * Turns bad-debt loss bills into BillSettleVO rows for settlement. convert2VO reads the scheme's
 * settle-entry parameter and builds one VO per detail row ("entry") when it is 1, or one per plan
 * row ("planentry") otherwise. Rows whose unsettled amount is zero are dropped. Each row is built
 * by newDetailVO or newPlanVO, which both fill the bill-level fields through newHead. Both also
 * attach extension fields, using keys for ar_baddebtlossbill that are loaded once per convert2VO
 * call.
 */
package kd.fi.arapcommon.service.settle.convert;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.arapcommon.consts.BillTypeConsts;
import kd.fi.arapcommon.service.ext.SettleExtDataLoader;
import kd.fi.arapcommon.service.ext.SettleRecordExtDataListKeyVO;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * 坏账损失单结算行转通用结算VO
 */
public class BaddebtSettleVOConverter {
    
    private static final Log logger = LogFactory.getLog(BaddebtSettleVOConverter.class);
    
    /**
     * The result keeps bill order, then entry order within each bill. It is empty when bills is
     * empty or every row has zero unsettled amount. Each row's unsettled amount must be non-null
     * for the zero check.
     */
    public static List<BillSettleVO> convert2VO(DynamicObject[] bills, SettleSchemeVO scheme) {
        
        logger.info("BaddebtSettleVOConverter convert2VO start");
        
        // Only the value 1 selects detail settlement; 0, 2 or any other value falls through to
        // plan settlement.
        int settleParam = scheme.getSettleEntryParam();
        
        // 按坏账损失单加载扩展字段
        List<SettleRecordExtDataListKeyVO> extKeys =
            SettleExtDataLoader.loadSettleRecordExtListKeys("ar_baddebtlossbill");
        
        List<BillSettleVO> mainList = new ArrayList<>(8);
        
        // 单据结算行参数：明细结算
        if (1 == settleParam) {
            
            logger.info("BaddebtSettleVOConverter convert2VO settleParam : detail");
            // The extension keys loaded above are shared by every VO built in both loops.
            for (DynamicObject bill : bills) {
                
                DynamicObjectCollection detailEntries = bill.getDynamicObjectCollection("entry");
                for (DynamicObject detailEntry : detailEntries) {
                    
                    // compareTo treats 0 and 0.00 alike as zero, while negative amounts are kept
                    // as settleable rows.
                    BigDecimal allowSettleAmt = detailEntry.getBigDecimal("e_unsettleamt");
                    
                    // 过滤掉结算金额为0的分录
                    if (allowSettleAmt.compareTo(BigDecimal.ZERO) == 0) {
                        continue;
                    }
                    
                    // The settle-entry parameter is stamped after the VO is built, so every VO
                    // records which mode produced it.
                    BillSettleVO settleVO = newDetailVO(bill, detailEntry, extKeys);
                    
                    // 设置结算行业务参数
                    settleVO.setSettleEntry(settleParam);
                    
                    mainList.add(settleVO);
                    
                }
            }
        }
        // 单据结算行参数：收款计划结算
        else {
            
            logger.info("BaddebtSettleVOConverter convert2VO settleParam : plan");
            for (DynamicObject bill : bills) {
                
                DynamicObjectCollection planEntries = bill.getDynamicObjectCollection("planentry");
                for (DynamicObject planEntry : planEntries) {
                    
                    // Plan rows use their own unsettled-amount field, p_unsettleamt, with the same
                    // zero rule as detail rows.
                    BigDecimal allowSettleAmt = planEntry.getBigDecimal("p_unsettleamt");
                    
                    // 过滤掉结算金额为0的分录
                    if (allowSettleAmt.compareTo(BigDecimal.ZERO) == 0) {
                        continue;
                    }
                    
                    BillSettleVO settleVO = newPlanVO(bill, planEntry, extKeys);
                    
                    settleVO.setSettleEntry(settleParam);
                    
                    mainList.add(settleVO);
                    
                }
            }
        }
        
        logger.info("BaddebtSettleVOConverter convert2VO end");
        
        return mainList;
    }
    
    private static BillSettleVO newDetailVO(DynamicObject bill, DynamicObject detailEntry,
        List<SettleRecordExtDataListKeyVO> extKeys) {
        
        BillSettleVO settleVO = new BillSettleVO();
        // 单头
        newHead(settleVO, bill);
        
        // 明细分录
        settleVO.setEntryId(detailEntry.getLong("id"));
        // The entry entity name comes from the row's metadata, so consumers can tell detail rows
        // from plan rows.
        settleVO.setEntryEntity(detailEntry.getDataEntityType().getName());
        settleVO.setEntryMaterialId(detailEntry.getLong("e_material.id"));
        settleVO.setEntryExpenseItemId(detailEntry.getLong("e_expenseitem.id"));
        // For a detail row the payable amount is the bad-debt amount, and the settled and
        // unsettled amounts are copied straight from the row.
        settleVO.setEntryPayableAmt(detailEntry.getBigDecimal("e_baddebtamt"));
        settleVO.setEntryUnSettleAmt(detailEntry.getBigDecimal("e_unsettleamt"));
        settleVO.setEntrySettledAmt(detailEntry.getBigDecimal("e_settledamt"));
        // 来源单据分录
        settleVO.setEntrySouBillId(detailEntry.getLong("e_srcentryid"));
        
        // 扩展字段
        if (extKeys.size() > 0) {
            // Extension fields are converted only when at least one key is configured; otherwise
            // the VO's extension fields are never set.
            settleVO.setExtFields(SettleRecordExtConverter.convert(bill, detailEntry, extKeys));
        }
        
        return settleVO;
    }
    
    private static BillSettleVO newPlanVO(DynamicObject bill, DynamicObject planEntry,
        List<SettleRecordExtDataListKeyVO> extKeys) {
        
        BillSettleVO settleVO = new BillSettleVO();
        
        // 单头
        newHead(settleVO, bill);
        
        // 计划分录
        settleVO.setEntryId(planEntry.getLong("id"));
        settleVO.setEntryEntity(planEntry.getDataEntityType().getName());
        settleVO.setEntryPayableAmt(planEntry.getBigDecimal("p_baddebtamt"));
        settleVO.setEntrySettledAmt(planEntry.getBigDecimal("p_settledamt"));
        settleVO.setEntryUnSettleAmt(planEntry.getBigDecimal("p_unsettleamt"));
        // Plan VOs carry a due date but no material or expense item, unlike detail VOs.
        settleVO.setPlanDueDate(planEntry.getDate("p_duedate"));
        // 计划来源单据分录
        settleVO.setEntrySouBillId(planEntry.getLong("p_srcplanentryid"));
        
        // 扩展字段
        if (extKeys.size() > 0) {
            settleVO.setExtFields(SettleRecordExtConverter.convert(bill, planEntry, extKeys));
        }
        
        return settleVO;
    }
    
    private static void newHead(BillSettleVO settleVO, DynamicObject bill) {
        
        settleVO.setId(bill.getLong("id"));
        settleVO.setBillEntity(bill.getDataEntityType().getName());
        settleVO.setOrgId(bill.getLong("org.id"));
        settleVO.setBillNo(bill.getString("billno"));
        settleVO.setBizdate(bill.getDate("bizdate"));
        // The bill type is looked up by billtype id in BillTypeConsts; an id missing from the map
        // leaves the type null, with no fallback to the type number.
        settleVO.setBillType(BillTypeConsts.getBillTypeMap().get(bill.getLong("billtype.id")));
        
        settleVO.setCurrencyId(bill.getLong("currency.id"));
        // The base precision comes from the bill's base currency, alongside the transaction
        // currency id set just above.
        settleVO.setBasePrecision(bill.getInt("basecurrency.amtprecision"));
        settleVO.setQuotation(bill.getString("quotation"));
        settleVO.setExchangeRate(bill.getBigDecimal("exchangerate"));
        
        settleVO.setAsstActType(bill.getString("asstacttype"));
        settleVO.setAsstActId(bill.getLong("asstact.id"));
        settleVO.setAsstActName(bill.getString("asstact.name"));
    }
    
}
