/*
 * Builds settlement VOs for payable liquidation bills. convert2VO loads the "ap_liquidation"
 * extension keys once, walks every entryentity row of each bill, and calls newVO only for rows
 * with non-zero unsettleamt. newVO copies header fields, fixes the bill type as LIQUIDATION, takes
 * the business date from liquidationdate, and reads the pay property from the entry rather than
 * the header.
 */
package kd.fi.arapcommon.service.settle.convert;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.arapcommon.enums.SettleBillTypeEnum;
import kd.fi.arapcommon.service.ext.SettleExtDataLoader;
import kd.fi.arapcommon.service.ext.SettleRecordExtDataListKeyVO;
import kd.fi.arapcommon.vo.BillSettleVO;

public class LiquApSettleVOConverter {
    private static final Log logger = LogFactory.getLog(LiquApSettleVOConverter.class);

    /**
     * 为理赔应付单构建核销VO
     * @param bills 理赔应付单
     * @return BillSettleVO
     */
    public static List<BillSettleVO> convert2VO(DynamicObject[] bills){
        logger.info("LiquApSettleVOConverter convert2VO start");
        // The capacity is only an initial size; the list grows with the number of qualifying rows.
        List<BillSettleVO> resultList = new ArrayList<>(64);
        List<SettleRecordExtDataListKeyVO> extKeys = SettleExtDataLoader.loadSettleRecordExtListKeys("ap_liquidation");
        for (DynamicObject bill : bills) {
            DynamicObjectCollection entries = bill.getDynamicObjectCollection("entryentity");
            //对于每一条可以核销的分录，构建一条核销VO
            for (DynamicObject entry: entries){
                BigDecimal allowSettleAmt = entry.getBigDecimal("unsettleamt");
                // Rows with zero unsettled amount are left out, while negative amounts still
                // produce VOs.
                if (allowSettleAmt.compareTo(BigDecimal.ZERO) != 0){
                    BillSettleVO settleVO = newVO(bill, entry,extKeys);
                    resultList.add(settleVO);
                }
            }
        }
        logger.info("LiquApSettleVOConverter convert2VO end");
        return resultList;
    }

    private static BillSettleVO newVO(DynamicObject bill,DynamicObject entry,List<SettleRecordExtDataListKeyVO> extKeys){
        BillSettleVO settleVO = new BillSettleVO();
        settleVO.setId(bill.getLong("id"));
        settleVO.setBillEntity(bill.getDataEntityType().getName());
        settleVO.setBillType(SettleBillTypeEnum.LIQUIDATION.getValue());
        settleVO.setBillNo(bill.getString("billno"));
        // The org id is read through the org object itself rather than an "org.id" path.
        settleVO.setOrgId(bill.getDynamicObject("org").getLong("id"));
        settleVO.setBizdate(bill.getDate("liquidationdate"));
        settleVO.setCurrencyId(bill.getLong("currency.id"));
        settleVO.setBasePrecision(bill.getInt("basecurrency.amtprecision"));
        settleVO.setQuotation(bill.getString("quotation"));
        settleVO.setExchangeRate(bill.getBigDecimal("exchangeRate"));
        //核销款类
        settleVO.setPayPropertyType("ap_payproperty");
        settleVO.setPayPropertyField(entry.getLong("e_payproperty.id"));
        settleVO.setAsstActType(bill.getString("asstacttype"));
        settleVO.setAsstActId(bill.getLong("asstact.id"));
        settleVO.setAsstActName(bill.getString("asstact.name"));
        settleVO.setEntryId(entry.getLong("id"));
        settleVO.setEntryEntity(entry.getDataEntityType().getName());
        String itemType = entry.getString("itemtype");
        // The item goes to the material id when itemtype is "bd_material", in any case; otherwise
        // the same item id is stored as the expense item. Only one of the two is set per VO.
        if ("bd_material".equalsIgnoreCase(itemType)){
            settleVO.setEntryMaterialId(entry.getLong("item.id"));
        }else {
            settleVO.setEntryExpenseItemId(entry.getLong("item.id"));
        }
        settleVO.setEntryPayableAmt(entry.getBigDecimal("amount"));
        settleVO.setEntryUnSettleAmt(entry.getBigDecimal("unsettleamt"));
        // The settled amount is set to zero rather than read from the entry.
        settleVO.setEntrySettledAmt(new BigDecimal("0"));
        settleVO.setEntrySouBillId(entry.getLong("sourceentryid"));
        // Source bill and source entry ids both come from the entry row, so one bill's rows may
        // point to different source bills.
        settleVO.setSouBillId(entry.getLong("sourcebillid"));
        if (extKeys.size() > 0) {
            settleVO.setExtFields(SettleRecordExtConverter.convert(bill, entry, extKeys));
        }
        return settleVO;
    }
}
