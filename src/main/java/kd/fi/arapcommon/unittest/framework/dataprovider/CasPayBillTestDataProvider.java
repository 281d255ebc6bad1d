/*
 * Creates payment bills of entity "cas_paybill" with entry rows for tests, saves them and reads
 * them back, and loads stored bills by id. Every build overload fills a CasPayBillDataVO with CNY
 * currency and exchange rate 1 and hands it to the VO-based buildByEntryPriceTaxTotal. That method
 * deletes any bill with the same number and fills the header and rows from BaseDataTestProvider
 * base data. It then sums the rounded row amounts into the header, saves, and reloads the bill by
 * its new id. Callers that need a repeatable number pass one; others get a generated number.
 */
package kd.fi.arapcommon.unittest.framework.dataprovider;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.unittest.framework.entity.CasPayBillDataDetailVO;
import kd.fi.arapcommon.unittest.framework.entity.CasPayBillDataVO;

public class CasPayBillTestDataProvider {

	/**
	 * 构建付款单(含单据行)
	 * 
	 * @return 付款单DynamicObject
	 */
	public static DynamicObject buildByHeadPriceTaxTotal(BigDecimal amount) {
		// An empty bill number means no earlier bill is deleted and a fresh number is generated
		// during the build.
		return buildByHeadPriceTaxTotal("", amount);
	}
	
	/**
	 * 构建付款单(含单据行)
	 * 
	 * @return 付款单DynamicObject
	 */
	public static DynamicObject buildByHeadPriceTaxTotal(String billNo, BigDecimal amount) {
		CasPayBillDataVO billInfo =  CasPayBillDataVO.New().setCurrency(BaseDataTestProvider.getCurrencyCNY().getLong("id"))
				.setExchangerate(BigDecimal.ONE).setPricetaxTotal(amount).setBillNo(billNo);
		List<CasPayBillDataDetailVO> entryInfoList = new ArrayList<CasPayBillDataDetailVO>(1);
		// A single row carries the whole amount, so the header total summed from the rows equals
		// the amount rounded to two places.
		entryInfoList.add(CasPayBillDataDetailVO.New().setPriceTaxTotal(amount));
		
		return buildByEntryPriceTaxTotal(billInfo, entryInfoList);
	}
	
	/**
	 * 构建付款单(含单据行)
	 * 
	 * @return 付款单DynamicObject
	 */
	public static DynamicObject buildByEntryPriceTaxTotal(List<CasPayBillDataDetailVO> entryInfoList) {
		return buildByEntryPriceTaxTotal("", entryInfoList);
	}
	
	/**
	 * 构建付款单(含单据行)
	 * 
	 * @return 付款单DynamicObject
	 */
	public static DynamicObject buildByEntryPriceTaxTotal(String billNo, List<CasPayBillDataDetailVO> entryInfoList) {
		CasPayBillDataVO billInfo =  CasPayBillDataVO.New().setCurrency(BaseDataTestProvider.getCurrencyCNY().getLong("id"))
				.setExchangerate(BigDecimal.ONE).setBillNo(billNo);
		
		return buildByEntryPriceTaxTotal(billInfo, entryInfoList);
	}
	
	/**
	 * 构建付款单(含单据行)
	 * 
	 * @return 付款单DynamicObject
	 */
	public static DynamicObject buildByEntryPriceTaxTotal(String billNo, DynamicObject org, List<CasPayBillDataDetailVO> entryInfoList) {
		CasPayBillDataVO billInfo =  CasPayBillDataVO.New().setCurrency(BaseDataTestProvider.getCurrencyCNY().getLong("id"))
				.setExchangerate(BigDecimal.ONE).setBillNo(billNo).setOrg(org);
		
		return buildByEntryPriceTaxTotal(billInfo, entryInfoList);
	}
	
	/**
	 * 构建付款单(含单据行)
	 * 
	 * @return 付款单DynamicObject
	 */
	public static DynamicObject buildByEntryPriceTaxTotal(CasPayBillDataVO billInfo, List<CasPayBillDataDetailVO> entryInfoList) {
		
		// Deleting by number first lets a test rerun with a fixed bill number without leaving two
		// bills that share it; an empty or null number skips the delete.
		if (StringUtils.isNotEmpty(billInfo.getBillNo())) {
			// 先删掉原来的数据
			DeleteServiceHelper.delete("cas_paybill", new QFilter[] {new QFilter("billno", "=", billInfo.getBillNo())});
		}
		
		// 生成空的主表实体
		DynamicObject payBill = BusinessDataServiceHelper.newDynamicObject("cas_paybill");

		// A null org in the VO falls back to BaseDataTestProvider.getDetailInitOrg, and the same
		// org is used for both header orgs and as every row's settleorg.
		DynamicObject org = billInfo.getOrg() == null ? BaseDataTestProvider.getDetailInitOrg() : billInfo.getOrg();
		// 设置创建时组织
		payBill.set("openorg", org);
		// 设置单据所属组织
		payBill.set("org", org);
		// 设置单据编号
		payBill.set("billno", StringUtils.isEmpty(billInfo.getBillNo()) ? "PV-" + DBServiceHelper.genGlobalLongId() : billInfo.getBillNo());
		// 设置单据日期
		payBill.set("bizdate", new Date());
		// 设置币种
		payBill.set("currency", billInfo.getCurrency());
		// 设置本位币
		payBill.set("basecurrency", BaseDataTestProvider.getCurrencyCNY());
		payBill.set("payquotation", billInfo.getQuotation());
		payBill.set("exchangerate", billInfo.getExchangerate());
		payBill.set("payeetype", "bd_supplier");
		payBill.set("itempayeetype", "bd_supplier");
		// A null or zero counterpart id makes the default supplier's id the payee.
		payBill.set("payee", (billInfo.getAsstactId() == null || billInfo.getAsstactId() == 0) ? BaseDataTestProvider.getSupplier().getLong("id") : billInfo.getAsstactId());
		payBill.set("billstatus", billInfo.getStatus());
		payBill.set("billtype", 326564972232466432L);
		payBill.set("matchflag", "0");
		//支付方式
		payBill.set("paymenttype", BaseDataTestProvider.getPaymentType());
		
		// 获取单据行属性
        DynamicObjectType dataEntityType = payBill.getDataEntityType();
        // Rows must be created from the entry item type taken from the bill's own metadata so they
        // can be added to its "entry" collection.
        DynamicObjectType entrydt =  ((EntryProp) dataEntityType.getProperty("entry")).getDynamicCollectionItemPropertyType();
        DynamicObjectCollection entry = payBill.getDynamicObjectCollection("entry");
        BigDecimal pricetaxTotalHeader = BigDecimal.ZERO;
        
        for (CasPayBillDataDetailVO entryInfo : entryInfoList) {
			
        	DynamicObject row = new DynamicObject(entrydt);
        	// The row amount is rounded half up to two places, so 10.005 becomes 10.01. The local
        	// amount is that rounded value times the VO's rate, rounded again, so 100.00 at a rate
        	// of 6.045 gives 604.50. getPriceTaxTotal must not return null.
        	BigDecimal amount = entryInfo.getPriceTaxTotal().setScale(2, RoundingMode.HALF_UP);
        	
        	// 设置行本位币金额
			BigDecimal localAmount = amount.multiply(billInfo.getExchangerate()).setScale(2, RoundingMode.HALF_UP);
	        row.set("seq", entryInfo.getSeq());
	        row.set("settleorg", org);
	        row.set("e_paymenttype", BaseDataTestProvider.getPaymentType());
	        row.set("e_material", BaseDataTestProvider.getMaterial());
	        row.set("e_corebilltype", "pm_purorderbill");
	        row.set("e_corebillno", entryInfo.getCorebillno());
	        row.set("e_corebillentryseq", entryInfo.getCorebillentryseq());
	        // 应付金额
	        row.set("e_payableamt", amount);
	        // 应付本位币金额
	        row.set("e_payablelocamt", localAmount);
	        // The actual, refundable, unlocked and unsettled amounts all start equal to the
	        // payable amount, and the local variants equal the local amount, so the row starts
	        // with nothing settled against it.
	        row.set("e_actamt", amount);
	        row.set("e_localamt", localAmount);
	        row.set("e_remainrefundamt", amount);
	        row.set("e_unlockamt", amount);
	        row.set("e_unsettledamt", amount);
	        row.set("e_unsettledlocalamt", localAmount);
	        pricetaxTotalHeader = pricetaxTotalHeader.add(amount);
	        entry.add(row);
		}
        
        // Both header totals are the sum of the rounded row amounts, so rows of 10.005 and 5.004
        // give 10.01 + 5.00 = 15.01.
        payBill.set("actpayamt", pricetaxTotalHeader);
        payBill.set("totalremainrefundamt", pricetaxTotalHeader);       
        
        // 保存数据库
        SaveServiceHelper.save(new DynamicObject[] { payBill });

        // 重新查出单据
        return BusinessDataServiceHelper.loadSingle(payBill.getLong("id"), "cas_paybill");
	}
	
	/**
	 * 加载付款单数据
	 */
	public static DynamicObject[] loadData(Long[] ids) {
		// The empty object is created only to obtain the "cas_paybill" type that load needs.
		return BusinessDataServiceHelper.load(ids, BusinessDataServiceHelper.newDynamicObject("cas_paybill").getDynamicObjectType());
	}
	
	/**
	 * 加载付款单数据
	 */
	public static DynamicObject loadSingle(Long id) {
		return BusinessDataServiceHelper.loadSingle(id, "cas_paybill");
	}
}
