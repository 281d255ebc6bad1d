/*
 * Turns payment bills into settlement VOs, one for each entry line that still has an unsettled
 * amount and whose payment type allows partial payment. convert2VO walks every bill's "entry"
 * lines, filters them, and hands each kept bill and entry pair to newVO. newVO copies header data
 * (bill type, currency, precisions, rate, payee) and line data (amounts, material, expense item,
 * core and contract bill references) into a BillSettleVO. The "cas_paybill" extension keys are
 * loaded once per convert2VO call and shared by every newVO call.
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
 * 付款结算记录转换类
 *
 */
public class PaySettleVOConverter {
	
	private static final Log logger = LogFactory.getLog(PaySettleVOConverter.class);

	/** 采购付款单标识 */
	private static final String PAYBILL_PUR = "cas_paybill_pur_BT_S";
	/** 费用付款单标识 */
	private static final String PAYBILL_EXP = "cas_paybill_other&settle_BT_S";
	/** 预付款类型 */
	private static final String PAYMENTTYPE_NUM = "202";

	/**
	 * 付款单转换为结算记录VO对象
	 *
	 * @param bills
	 *            付款单据
	 * @return List<BillSettleVO>
	 */
	public static List<BillSettleVO> convert2VO(final DynamicObject[] bills) {
		logger.info("PaySettleVOConverter convert2VO start");

		final List<BillSettleVO> resultList = new ArrayList<>(64);
		// Loaded once before the loops, so every entry reuses the same key list instead of
		// reloading it for each line.
		List<SettleRecordExtDataListKeyVO> extKeys = SettleExtDataLoader.loadSettleRecordExtListKeys("cas_paybill");

		for (final DynamicObject bill : bills) {

			final DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entry");

			for (final DynamicObject entry : entrys) {

				// A line without a payment type yields no VO, because newVO takes the pay property
				// field from this type's id.
				final DynamicObject paymentType = entry.getDynamicObject("e_paymenttype");
				if (ObjectUtils.isEmpty(paymentType)) {
					continue;
				}
				boolean isPartPayment = paymentType.getBoolean("ispartpayment");

				// Both tests must pass for a VO to be built. Unsettled 0 with partial payment
				// allowed is skipped, and unsettled 300 with partial payment not allowed is also
				// skipped. compareTo treats 0.00 as zero whatever its scale.
				BigDecimal allowSettleAmt = entry.getBigDecimal("e_unsettledamt");
				// 过滤掉结清以及不允许部分核销
				if (allowSettleAmt.compareTo(BigDecimal.ZERO) != 0 && isPartPayment) {
					final BillSettleVO settleVO = newVO(bill, entry, extKeys);

					resultList.add(settleVO);
				}
			}

		}
		logger.info("PaySettleVOConverter convert2VO end");
		return resultList;

	}

	/**
	 * 组装单据VO
	 *
	 * @param bill
	 *            单据
	 * @param entry
	 *            单据分录
	 * @return BillSettleVO
	 */
	private static BillSettleVO newVO(final DynamicObject bill, final DynamicObject entry,
			List<SettleRecordExtDataListKeyVO> extKeys) {

		final BillSettleVO settleVO = new BillSettleVO();

		settleVO.setBillEntity(bill.getDynamicObjectType().getName());
		settleVO.setId(bill.getLong("id"));
		settleVO.setBillNo(bill.getString("billno"));
		// 结算单组织
		settleVO.setOrgId(entry.getLong("settleorg.id"));
		// 采购付款单/费用付款单
		final String billTypeNo = bill.getDynamicObject("billtype").getString("number");
		// The bill type number picks the settlement bill type: the purchase payment number becomes
		// APPAY, the expense payment number becomes OTHERPAY, and any other number is kept as it
		// is.
		if (PAYBILL_PUR.equals(billTypeNo)) {
			settleVO.setBillType(SettleBillTypeEnum.APPAY.getValue());
		} else if (PAYBILL_EXP.equals(billTypeNo)) {
			settleVO.setBillType(SettleBillTypeEnum.OTHERPAY.getValue());
		} else {
			settleVO.setBillType(bill.getString("billtype.number"));
		}
		// 付款类型为业务预付款时单据类型为预付款
		final DynamicObject paymentType = bill.getDynamicObject("paymenttype");
		// This check runs after the mapping above, so a header payment type whose biztype equals
		// PAYMENTTYPE_NUM overrides any of those results with ADVPAY. The property check skips
		// types whose metadata has no biztype field.
		if (paymentType != null && EntityMetadataUtils.isExistProperty(paymentType, "biztype")) {
			if (PAYMENTTYPE_NUM.equals(paymentType.getString("biztype"))) {
				settleVO.setBillType(SettleBillTypeEnum.ADVPAY.getValue());
			}
		}

		settleVO.setBizdate(bill.getDate("bizdate"));

		settleVO.setCurrencyId(bill.getLong("currency.id"));
		// 结算单 付款金额精度（暂时使用付款币种精度）
		settleVO.setPrecision(bill.getInt("currency.amtprecision"));
		// 本位币金额精度
		settleVO.setBasePrecision(bill.getInt("basecurrency.amtprecision"));

		settleVO.setQuotation(bill.getString("payquotation"));
		settleVO.setExchangeRate(bill.getBigDecimal("exchangerate"));

		// 付款单结算一定有付款方式的
		settleVO.setPayPropertyType("cas_paymentbilltype");
		// The pay property is the payment bill type entity plus the entry's payment type id, which
		// convert2VO has already required to be present.
		settleVO.setPayPropertyField(entry.getLong("e_paymenttype.id"));

		// 往来单位
		settleVO.setAsstActType(bill.getString("payeetype"));
		settleVO.setAsstActId(bill.getLong("payee"));
		settleVO.setAsstActName(bill.getString("payeename"));

		settleVO.setEntryId(entry.getLong("id"));
		settleVO.setEntryEntity(entry.getDataEntityType().getName());
		settleVO.setEntryMaterialId(entry.getLong("e_material.id"));
		settleVO.setEntryExpenseItemId(entry.getLong("e_expenseitem.id"));
		settleVO.setEntryPayableAmt(entry.getBigDecimal("e_payableamt"));
		settleVO.setEntryUnSettleAmt(entry.getBigDecimal("e_unsettledamt"));
		settleVO.setEntrySettledAmt(entry.getBigDecimal("e_settledamt"));

		settleVO.setEntryCoreBillNum(entry.getString("e_corebillno"));
		settleVO.setEntryCoreBillseq(entry.getString("e_corebillentryseq"));
		settleVO.setEntryConBillNum(entry.getString("conbillnumber"));
		settleVO.setEntryConBillseq(entry.getString("conbillrownum"));
		settleVO.setEntrySouBillId(entry.getLong("e_sourcebillentryid"));

		// Extension fields stay unset when no extension keys exist for the payment bill.
		if (extKeys.size() > 0) {
			settleVO.setExtFields(SettleRecordExtConverter.convert(bill, entry, extKeys));
		}
		return settleVO;
	}

}
