/*
 * Builds settlement VOs for paid bills. convert2VO loads the "ap_paidbill" extension keys once and
 * creates a VO through newVO for each entry whose e_unsettledamt is non-zero. newVO marks the VO
 * as PAID and switches it to ADVPAY when the payment type's biztype equals PAYMENTTYPE_NUM. The
 * counterparty comes from the payee fields, and the pay property from the header's payment type.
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

public class PaidSettleVOConverter {

    private static final Log logger = LogFactory.getLog(PaidSettleVOConverter.class);

    /**
     * Compared with the payment type's biztype to decide whether a paid bill settles as an advance
     * payment.
     */
    private static final String PAYMENTTYPE_NUM="202";//支付类型-预付款编码
    /**
     * 将付款单据转换为对应的核销VO
     * @param bills   付款单单据
     * @return
     */
    public static List<BillSettleVO> convert2VO(DynamicObject[] bills){
        logger.info("PaidSettleVOConverter convert2VO start");
        // Initial capacity only; the list grows with the number of qualifying entries.
        List<BillSettleVO> resultList = new ArrayList<>(64);
        List<SettleRecordExtDataListKeyVO> extKeys = SettleExtDataLoader.loadSettleRecordExtListKeys("ap_paidbill");
        for (DynamicObject bill : bills) {
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entry");
            //对于每一条可以核销的分录，构建一条核销VO
            for (DynamicObject entry: entrys){
                // Entries with zero unsettled amount are skipped; any non-zero value, including a
                // negative one, produces a VO.
                BigDecimal allowSettleAmt = entry.getBigDecimal("e_unsettledamt");
                if (allowSettleAmt.compareTo(BigDecimal.ZERO) != 0){
                    BillSettleVO settleVO = newVO(bill, entry,extKeys);
                    resultList.add(settleVO);
                }
            }
        }
        logger.info("PaidSettleVOConverter convert2VO end");
        return resultList;
    }

    private static BillSettleVO newVO(DynamicObject bill, DynamicObject entry,List<SettleRecordExtDataListKeyVO> extKeys){
        BillSettleVO settleVO = new BillSettleVO();
        // The header entity name comes from getDynamicObjectType, while the entry name below comes
        // from getDataEntityType.
        settleVO.setBillEntity(bill.getDynamicObjectType().getName());
        settleVO.setId(bill.getLong("id"));
        settleVO.setBillNo(bill.getString("billno"));
        settleVO.setOrgId(bill.getLong("org.id"));
        settleVO.setBillType(SettleBillTypeEnum.PAID.getValue());
        //当支付类型为预付款时，单据类型取预付款
        DynamicObject paymentType= bill.getDynamicObject("paymenttype");
        // All three checks must hold. A null payment type or one without a biztype property keeps
        // PAID; biztype "202" gives ADVPAY, and any other code stays PAID. The property check runs
        // before getString so payment types lacking biztype are not read.
        if (paymentType != null && EntityMetadataUtils.isExistProperty(paymentType,"biztype")
                && PAYMENTTYPE_NUM.equals(paymentType.getString("biztype"))) {
            settleVO.setBillType(SettleBillTypeEnum.ADVPAY.getValue());
        }
        settleVO.setBizdate(bill.getDate("bizdate"));
        settleVO.setCurrencyId(bill.getLong("currency.id"));
        settleVO.setBasePrecision(bill.getInt("basecurrency.amtprecision"));
        settleVO.setExchangeRate(bill.getBigDecimal("exchangerate"));
        settleVO.setQuotation(bill.getString("quotation"));
        //核销款类
        settleVO.setPayPropertyType("cas_paymentbilltype");
        settleVO.setPayPropertyField(bill.getLong("paymenttype.id"));
        // The counterparty type, id and name come from the payee fields rather than asstact
        // fields.
        settleVO.setAsstActType(bill.getString("payeetype"));
        settleVO.setAsstActId(bill.getLong("payee.id"));
        settleVO.setAsstActName(bill.getString("payeename"));
        settleVO.setEntryEntity(entry.getDataEntityType().getName());
        settleVO.setEntryId(entry.getLong("id"));
        settleVO.setEntryMaterialId(entry.getLong("e_material.id"));
        settleVO.setEntryExpenseItemId(entry.getLong("e_expenseitem.id"));
        // The actual amount of the entry (e_actamt) is stored as the payable amount, alongside its
        // unsettled and settled amounts.
        settleVO.setEntryPayableAmt(entry.getBigDecimal("e_actamt"));
        settleVO.setEntryUnSettleAmt(entry.getBigDecimal("e_unsettledamt"));
        settleVO.setEntrySettledAmt(entry.getBigDecimal("e_settledamt"));
        settleVO.setEntryCoreBillNum(entry.getString("e_corebillno")); //核心单据编号
        settleVO.setEntryCoreBillseq(entry.getString("e_corebillentryseq")); //核心单据分录序号
        // Extension fields are filled only when keys were loaded; with none, they stay unset.
        if (extKeys.size() > 0) {
            settleVO.setExtFields(SettleRecordExtConverter.convert(bill, entry, extKeys));
        }
        return settleVO;
    }

}
