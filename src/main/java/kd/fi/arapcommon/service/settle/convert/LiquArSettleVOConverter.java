/*
 * Builds settlement VOs for receivable liquidation bills. convert2VO loads the "ar_liquidation"
 * extension keys once, then builds one VO through newVO for each entryentity row whose unsettleamt
 * is non-zero. newVO fills bill-level data from the header and entry-level data from the row. It
 * fixes the bill type as LIQUIDATION and uses liquidationdate as the business date. It tags the
 * pay property with "ar_payproperty" using the row's e_payproperty id.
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

/**
 * 核销数据实体转换类-理赔应收单
 */
public class LiquArSettleVOConverter {

    private static final Log logger = LogFactory.getLog(LiquArSettleVOConverter.class);


    /**
     * Builds one VO from a bill and one of its rows, copying the header first and then the entry
     * fields; extension fields are added only when keys were loaded.
     */
    private static BillSettleVO newVO(DynamicObject bill, DynamicObject entry, List<SettleRecordExtDataListKeyVO> extKeys){
        BillSettleVO settleVO = new BillSettleVO();
        settleVO.setId(bill.getLong("id"));
        settleVO.setBillEntity(bill.getDataEntityType().getName());
        settleVO.setBillNo(bill.getString("billno"));
        // The org id is read from the org object itself, not through an "org.id" path as for
        // currency.
        settleVO.setOrgId(bill.getDynamicObject("org").getLong("id"));
        settleVO.setBillType(SettleBillTypeEnum.LIQUIDATION.getValue());
        settleVO.setBizdate(bill.getDate("liquidationdate"));
        settleVO.setCurrencyId(bill.getLong("currency.id"));
        settleVO.setQuotation(bill.getString("quotation"));
        settleVO.setExchangeRate(bill.getBigDecimal("exchangeRate"));
        settleVO.setBasePrecision(bill.getInt("basecurrency.amtprecision"));
        //核销款类
        settleVO.setPayPropertyType("ar_payproperty");
        settleVO.setPayPropertyField(entry.getLong("e_payproperty.id"));
        settleVO.setAsstActType(bill.getString("asstacttype"));
        settleVO.setAsstActId(bill.getLong("asstact.id"));
        settleVO.setAsstActName(bill.getString("asstact.name"));
        settleVO.setEntryId(entry.getLong("id"));
        settleVO.setEntryEntity(entry.getDataEntityType().getName());
        // A row whose itemtype is "bd_material", ignoring case, sets the material id; any other
        // value, including null, stores the item as an expense item.
        String itemType = entry.getString("itemtype");
        if ("bd_material".equalsIgnoreCase(itemType)){
            settleVO.setEntryMaterialId(entry.getLong("item.id"));
        }else {
            settleVO.setEntryExpenseItemId(entry.getLong("item.id"));
        }
        settleVO.setEntryPayableAmt(entry.getBigDecimal("amount"));
        settleVO.setEntryUnSettleAmt(entry.getBigDecimal("unsettleamt"));
        // The settled amount starts at zero instead of being read from the row; only the payable
        // and unsettled amounts come from the data.
        settleVO.setEntrySettledAmt(new BigDecimal("0"));
        settleVO.setEntrySouBillId(entry.getLong("sourceentryid"));
        // The source bill id is taken per row, so rows of one liquidation bill may refer to
        // different source bills.
        settleVO.setSouBillId(entry.getLong("sourcebillid"));

        if (extKeys.size() > 0) {
            settleVO.setExtFields(SettleRecordExtConverter.convert(bill, entry, extKeys));
        }
        return settleVO;
    }

    public static List<BillSettleVO> convert2VO(DynamicObject[] bills){
        logger.info("LiquArSettleVOConverter convert2VO start");

        List<BillSettleVO> resultList = new ArrayList<>(64);
        // The extension keys are loaded once and shared by every newVO call in this conversion.
        List<SettleRecordExtDataListKeyVO> extKeys = SettleExtDataLoader.loadSettleRecordExtListKeys("ar_liquidation");
        for (DynamicObject bill : bills) {
            DynamicObjectCollection entries = bill.getDynamicObjectCollection("entryentity");
            //对于每一条可以核销的分录，构建一条核销VO
            for (DynamicObject entry: entries){
                BigDecimal allowSettleAmt = entry.getBigDecimal("unsettleamt");
                // Only rows with a non-zero remaining amount become VOs; negative remainders are
                // kept.
                if (allowSettleAmt.compareTo(BigDecimal.ZERO) != 0){
                    BillSettleVO settleVO = newVO(bill, entry,extKeys);
                    resultList.add(settleVO);
                }
            }
        }
        logger.info("LiquArSettleVOConverter convert2VO end");
        return resultList;
    }
}
