/*
 * Turns receipt bills into settlement VOs, one for each entry line that still has an unsettled
 * amount and whose receiving type allows partial receipt. convert2VO loads the "cas_recbill"
 * extension keys once, walks each bill's "entry" lines and passes each kept pair to newVO. newVO
 * fills a BillSettleVO from the header (biztype, currency, payer, precisions, rate) and from the
 * line (receivable, unsettled and settled amounts, core bill references, source entry id).
 * Extension fields are converted only when the key list is non-empty.
 */
package kd.fi.arapcommon.service.settle.convert;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.arapcommon.enums.SettleBillTypeEnum;
import kd.fi.arapcommon.service.ext.SettleExtDataLoader;
import kd.fi.arapcommon.service.ext.SettleRecordExtDataListKeyVO;
import kd.fi.arapcommon.util.EntityMetadataUtils;
import kd.fi.arapcommon.vo.BillSettleVO;

/**
 * 收款结算记录转换类
 *
 */
public class RecSettleVOConverter {
	
	private static final Log logger = LogFactory.getLog(RecSettleVOConverter.class);

    /** 预收款类型 */
    private static final String RECTYPE_NUM = "101";

    /**
     * 收款单转换为结算记录VO对象
     *
     * @param bills 收款单数组
     * @return List
     */
    public static List<BillSettleVO> convert2VO(final DynamicObject[] bills) {
    	logger.info("RecSettleVOConverter convert2VO start");

        final List<BillSettleVO> resultList = new ArrayList<>(64);
        List<SettleRecordExtDataListKeyVO> extKeys = SettleExtDataLoader.loadSettleRecordExtListKeys("cas_recbill");

        for (final DynamicObject bill : bills) {
            final DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entry");
            for (final DynamicObject entry : entrys) {
                // 核销方式则判断是否允许结算
                // 拿到收款方式，判断是否允许部分核销，再去拿 e_unsettledamt() 判断该笔金额是否已全部结清
                final DynamicObject receivingType = entry.getDynamicObject("e_receivingtype");
                // A line without a receiving type yields no VO, because newVO takes the pay
                // property field from this type's id.
                if (ObjectUtils.isEmpty(receivingType)) {
                    continue;
                }
                
                boolean isPartReceivable = receivingType.getBoolean("ispartreceivable");
                
                // Both tests must pass for a VO to be built. Unsettled 0 is skipped even when
                // partial receipt is allowed, and unsettled 120 is skipped when it is not.
                // compareTo treats 0.00 as zero whatever its scale.
                BigDecimal allowSettleAmt = entry.getBigDecimal("e_unsettledamt");
                // 过滤掉结清以及不允许部分核销
                if (allowSettleAmt.compareTo(BigDecimal.ZERO) != 0 && isPartReceivable) {
                    final BillSettleVO settleVO = newVO(bill, entry, extKeys);
                    resultList.add(settleVO);
                }

            }
        }
    	logger.info("RecSettleVOConverter convert2VO end");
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
        // The org comes from the entry's e_settleorg, not from the header org, so lines of one
        // bill may differ.
        settleVO.setOrgId(entry.getLong("e_settleorg.id"));
        settleVO.setBillNo(bill.getString("billno"));
        // The header biztype is only the default. The check below replaces it with ADVREC when the
        // header receiving type's biztype equals RECTYPE_NUM, so this line must stay before that
        // check.
        settleVO.setBillType(bill.getString("biztype"));// 预收款类型判断
        final DynamicObject receivingType = bill.getDynamicObject("receivingtype");
        // The property check skips receiving types whose metadata has no biztype field instead of
        // reading it.
        if (receivingType != null && EntityMetadataUtils.isExistProperty(receivingType, "biztype")) {
            if (RECTYPE_NUM.equals(receivingType.getString("biztype")) ) {
                settleVO.setBillType(SettleBillTypeEnum.ADVREC.getValue());
            }
        }
        settleVO.setBizdate(bill.getDate("bizdate"));

        settleVO.setCurrencyId(bill.getLong("currency.id"));

        // 往来单位
        settleVO.setAsstActType(bill.getString("payertype"));
        settleVO.setAsstActId(bill.getLong("payer"));
        settleVO.setAsstActName(bill.getString("payername"));
        // 结算单记录金额精度（暂时使用付款币种精度）
        settleVO.setPrecision(bill.getInt("currency.amtprecision"));
        // 本位币金额精度
        settleVO.setBasePrecision(bill.getInt("basecurrency.amtprecision"));
        settleVO.setQuotation(bill.getString("quotation"));
        settleVO.setExchangeRate(bill.getBigDecimal("exchangerate"));
        // 收款单结算一定有收款方式的 
        settleVO.setPayPropertyType("cas_receivingbilltype");
        // The pay property field is the entry's receiving type id, which convert2VO has already
        // required to be present.
        settleVO.setPayPropertyField(entry.getLong("e_receivingtype.id"));

        settleVO.setEntryId(entry.getLong("id"));
        settleVO.setEntryEntity(entry.getDataEntityType().getName());
        settleVO.setEntryMaterialId(entry.getLong("e_material.id"));
        settleVO.setEntryExpenseItemId(entry.getLong("e_expenseitem.id"));
        // The receivable amount fills the VO's payable slot, so receipt and payment records share
        // one field.
        settleVO.setEntryPayableAmt(entry.getBigDecimal("e_receivableamt"));
        settleVO.setEntryUnSettleAmt(entry.getBigDecimal("e_unsettledamt"));
        settleVO.setEntrySettledAmt(entry.getBigDecimal("e_settledamt"));

        // The core bill type is copied here along with the core bill number and entry seq; no
        // contract bill references are set for receipts.
        settleVO.setEntryCoreBillType(entry.getString("e_corebilltype"));
        settleVO.setEntryCoreBillNum(entry.getString("e_corebillno"));
        settleVO.setEntryCoreBillseq(entry.getString("e_corebillentryseq"));
        settleVO.setEntrySouBillId(entry.getLong("e_sourcebillentryid"));
        
        if (extKeys.size() > 0) {
        	settleVO.setExtFields(SettleRecordExtConverter.convert(bill, entry, extKeys));
        }
        return settleVO;
    }

}
