/*
 * Turns received bills into settlement VOs, one for each entry line whose unsettled amount is
 * nonzero, with no check on receiving type or partial settlement. convert2VO loads the
 * "ar_receivedbill" extension keys once and passes each kept bill and entry pair to newVO. newVO
 * fills a BillSettleVO mostly from the header: org, currency, rate, counterparty, and the rectype,
 * which serves both as the advance marker and as the pay property. Only the base-currency
 * precision is set; the transaction-currency precision is left unset.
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
import kd.fi.arapcommon.util.EntityMetadataUtils;
import kd.fi.arapcommon.vo.BillSettleVO;

/**
 * 预收单结算记录转换类
 *
 */
public class RecedSettleVOConverter {
	
	private static final Log logger = LogFactory.getLog(RecedSettleVOConverter.class);

    /** 预收款类型 */
    private static final String RECTYPE_NUM = "101";
    
    /**
     * 收款单转换为结算记录VO对象
     *
     * @param bills 预收单数组
     * @return List
     */
    public static List<BillSettleVO> convert2VO(final DynamicObject[] bills) {
    	logger.info("RecedSettleVOConverter convert2VO start");
        final List<BillSettleVO> resultList = new ArrayList<>(64);
	    List<SettleRecordExtDataListKeyVO> extKeys = SettleExtDataLoader.loadSettleRecordExtListKeys("ar_receivedbill");

	    for (final DynamicObject bill : bills) {
            final DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entry");
            for (final DynamicObject entry : entrys) {
                // 过滤掉结清 ( e_unsettledamt() 判断该笔金额是否已全部结清 )
                BigDecimal allowSettleAmt = entry.getBigDecimal("e_unsettledamt");
                // Only a zero unsettled amount excludes a line: unsettled 0.00 is skipped, and
                // unsettled 80 produces a VO.
                if (allowSettleAmt.compareTo(BigDecimal.ZERO) != 0) {
	                final BillSettleVO settleVO = newVO(bill, entry, extKeys);
                    resultList.add(settleVO);
                }
            }
        }
    	logger.info("RecedSettleVOConverter convert2VO end");
	    return resultList;
    }

    /**
     * 组装单据VO
     *
     * @param bill  单据
     * @param entry 单据分录
     * @return BillSettleVO
    */
    private static BillSettleVO newVO(final DynamicObject bill, final DynamicObject entry,
                                      List<SettleRecordExtDataListKeyVO> extKeys) {
        final BillSettleVO settleVO = new BillSettleVO();

        settleVO.setBillEntity(bill.getDynamicObjectType().getName());
        settleVO.setId(bill.getLong("id"));
        // The org comes from the header, so every line of one bill gets the same org.
        settleVO.setOrgId(bill.getLong("org.id"));
        settleVO.setBillNo(bill.getString("billno"));
        // Starts as RECEIVED and is replaced by ADVREC only when the header rectype exists, has a
        // biztype field, and that value equals RECTYPE_NUM.
        settleVO.setBillType(SettleBillTypeEnum.RECEIVED.getValue());
        //预收单类型
        final DynamicObject receivingType = bill.getDynamicObject("rectype");
        if (receivingType != null && EntityMetadataUtils.isExistProperty(receivingType, "biztype")){
        	if(RECTYPE_NUM.equals(receivingType.getString("biztype"))){
                settleVO.setBillType(SettleBillTypeEnum.ADVREC.getValue());
            }
        }
        settleVO.setBizdate(bill.getDate("bizdate"));

        settleVO.setCurrencyId(bill.getLong("currency.id"));
        // 本位币金额精度
        settleVO.setBasePrecision(bill.getInt("basecurrency.amtprecision"));

        settleVO.setQuotation(bill.getString("quotation"));
        settleVO.setExchangeRate(bill.getBigDecimal("exchangerate"));

        // The counterparty type, id and name are read from the header asstact fields.
        settleVO.setAsstActType(bill.getString("asstacttype"));
        settleVO.setAsstActId(bill.getLong("asstact.id"));
        settleVO.setAsstActName(bill.getString("asstact.name"));
        // 预收单结算一定有收款方式的，用预收单类型
        settleVO.setPayPropertyType("cas_receivingbilltype");
        // The pay property field is the header rectype id, so every line of a bill carries the
        // same value.
        settleVO.setPayPropertyField(bill.getLong("rectype.id"));

        settleVO.setEntryId(entry.getLong("id"));
        settleVO.setEntryEntity(entry.getDataEntityType().getName());
        settleVO.setEntryMaterialId(entry.getLong("e_material.id"));
        settleVO.setEntryExpenseItemId(entry.getLong("e_expenseitem.id"));
        // e_amount fills the VO's payable amount slot for received bills.
        settleVO.setEntryPayableAmt(entry.getBigDecimal("e_amount"));
        settleVO.setEntryUnSettleAmt(entry.getBigDecimal("e_unsettledamt"));
        settleVO.setEntrySettledAmt(entry.getBigDecimal("e_settledamt"));

        settleVO.setEntryCoreBillNum(entry.getString("e_corebillno"));
        settleVO.setEntryCoreBillseq(entry.getString("e_corebillentryseq"));

        if (extKeys.size() > 0) {
        	settleVO.setExtFields(SettleRecordExtConverter.convert(bill, entry, extKeys));
        }
        return settleVO;
    }
}
