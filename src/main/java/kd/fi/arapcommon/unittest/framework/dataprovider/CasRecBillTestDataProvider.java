/*
 * Creates receipt bills of entity "cas_recbill" with entry rows for tests, saves and reloads them,
 * and loads stored bills by id. The simple overloads build a CasRecBillDataVO with CNY and rate 1
 * and pass it to the VO-based buildByEntryPriceTaxTotal. That method clears any bill with the same
 * number and fills the header, the customer payer and the rows. It sums the rounded row amounts
 * and their local values into the header, then saves and reloads. createCasRecBillByReturnMoney
 * adds plan-org and USD options on top of that build, changes the payer fields afterwards and
 * saves a second time.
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
import kd.fi.arapcommon.unittest.framework.entity.CasRecBillDataDetailVO;
import kd.fi.arapcommon.unittest.framework.entity.CasRecBillDataVO;

public class CasRecBillTestDataProvider {

	/**
	 * 构建收款单(含单据行)
	 * 
	 * @return 收款单DynamicObject
	 */
	public static DynamicObject buildByHeadPriceTaxTotal(BigDecimal amount) {
		// An empty number skips the delete step and makes the build generate an "RV-" number.
		return buildByHeadPriceTaxTotal("", amount);
	}
	
	/**
	 * 构建收款单(含单据行)
	 * 
	 * @return 收款单DynamicObject
	 */
	public static DynamicObject buildByHeadPriceTaxTotal(String billNo, BigDecimal amount) {
		CasRecBillDataVO billInfo =  CasRecBillDataVO.New().setCurrency(BaseDataTestProvider.getCurrencyCNY().getLong("id"))
				.setExchangerate(BigDecimal.ONE).setPricetaxTotal(amount).setBillNo(billNo);
		List<CasRecBillDataDetailVO> entryInfoList = new ArrayList<CasRecBillDataDetailVO>(1);
		// One row holds the whole amount, so the header actual amount equals the amount rounded to
		// two places.
		entryInfoList.add(CasRecBillDataDetailVO.New().setPriceTaxTotal(amount));
		
		return buildByEntryPriceTaxTotal(billInfo, entryInfoList);
	}
	
	/**
	 * 构建收款单(含单据行)
	 * 
	 * @return 收款单DynamicObject
	 */
	public static DynamicObject buildByEntryPriceTaxTotal(List<CasRecBillDataDetailVO> entryInfoList) {
		return buildByEntryPriceTaxTotal("", entryInfoList);
	}
	
	/**
	 * 构建收款单(含单据行)
	 * 
	 * @return 收款单DynamicObject
	 */
	public static DynamicObject buildByEntryPriceTaxTotal(String billNo, DynamicObject org, List<CasRecBillDataDetailVO> entryInfoList) {
		CasRecBillDataVO billInfo =  CasRecBillDataVO.New().setCurrency(BaseDataTestProvider.getCurrencyCNY().getLong("id"))
				.setExchangerate(BigDecimal.ONE).setBillNo(billNo).setOrg(org);
		
		return buildByEntryPriceTaxTotal(billInfo, entryInfoList);
	}
	
	/**
	 * 构建收款单(含单据行)
	 * 
	 * @return 收款单DynamicObject
	 */
	public static DynamicObject buildByEntryPriceTaxTotal(String billNo, List<CasRecBillDataDetailVO> entryInfoList) {
		CasRecBillDataVO billInfo =  CasRecBillDataVO.New().setCurrency(BaseDataTestProvider.getCurrencyCNY().getLong("id"))
				.setExchangerate(BigDecimal.ONE).setBillNo(billNo);
		
		return buildByEntryPriceTaxTotal(billInfo, entryInfoList);
	}
	
	/**
	 * 构建收款单(含单据行)
	 * 
	 * @return 收款单DynamicObject
	 */
	public static DynamicObject buildByEntryPriceTaxTotal(CasRecBillDataVO billInfo, List<CasRecBillDataDetailVO> entryInfoList) {
		
		// Removing a stored bill with this number first lets tests reuse a fixed number across
		// runs; an empty or null number skips the delete.
		if (StringUtils.isNotEmpty(billInfo.getBillNo())) {
			// 先删掉原来的数据
			DeleteServiceHelper.delete("cas_recbill", new QFilter[] {new QFilter("billno", "=", billInfo.getBillNo())});
		}
		
		// 生成空的主表实体
		DynamicObject casBill = BusinessDataServiceHelper.newDynamicObject("cas_recbill");

		// A null org in the VO falls back to BaseDataTestProvider.getDetailInitOrg; the same org
		// becomes each row's e_settleorg.
		DynamicObject org = billInfo.getOrg() == null ? BaseDataTestProvider.getDetailInitOrg() : billInfo.getOrg();
		// 设置创建时组织
		casBill.set("openorg", org);
		// 设置单据所属组织
		casBill.set("org", org);
		// 设置单据编号
		casBill.set("billno", StringUtils.isEmpty(billInfo.getBillNo()) ? "RV-" + DBServiceHelper.genGlobalLongId() : billInfo.getBillNo());
		// 设置单据日期
		casBill.set("bizdate", new Date());
		// 设置币种
		casBill.set("currency", billInfo.getCurrency());
		// 设置本位币
		casBill.set("basecurrency", BaseDataTestProvider.getCurrencyCNY());
		// Quotation and rate come straight from the VO; with the defaults the rate is 1, so local
		// amounts equal the row amounts.
		casBill.set("quotation", billInfo.getQuotation());
		casBill.set("exchangerate", billInfo.getExchangerate());
		// 设置付款人类型
		casBill.set("payertype", "bd_customer");
		// A null counterpart in the VO falls back to the default customer. That object supplies
		// the payer id and the payer name, so it needs "id" and "name" values.
		DynamicObject customer = billInfo.getAsstact() != null ? billInfo.getAsstact() : BaseDataTestProvider.getCustomer();
		// 设置客户
		casBill.set("customerf7", customer);
		casBill.set("payer", customer.getLong("id"));
		casBill.set("payerformid", "bd_customer");
		casBill.set("itempayertype", "bd_customer");
		//付款人账户类型
		casBill.set("payeraccformid", "other");
		// 设置付款方名称
		casBill.set("payername", customer.getString("name"));
		// 设置付款方银行账号
		casBill.set("payeracctbanknum", "test123");
		// 设置开户银行
		casBill.set("payerbankname", "test123");
		casBill.set("billstatus", billInfo.getStatus());
		casBill.set("biztype", "SalesRec");
		casBill.set("matchflag", "0");
		//收款方式
		casBill.set("receivingtype", BaseDataTestProvider.getReceivingType());

		// 获取单据行属性
        DynamicObjectType dataEntityType = casBill.getDataEntityType();
        DynamicObjectType entrydt =  ((EntryProp) dataEntityType.getProperty("entry")).getDynamicCollectionItemPropertyType();
        DynamicObjectCollection entry = casBill.getDynamicObjectCollection("entry");
        BigDecimal pricetaxTotalHeader = BigDecimal.ZERO;
        BigDecimal localTotalHeader = BigDecimal.ZERO;
        // Each detail VO becomes one row. An empty list saves a bill with no rows and header
        // amounts of zero.
        for (CasRecBillDataDetailVO entryInfo : entryInfoList) {
			
        	DynamicObject row = new DynamicObject(entrydt);
        	// The amount is rounded half up to two places before anything else uses it, so 3.335
        	// becomes 3.34. getPriceTaxTotal must not be null.
        	BigDecimal amount = entryInfo.getPriceTaxTotal().setScale(2, RoundingMode.HALF_UP);
			// 设置行本位币金额
			BigDecimal localAmount = amount.multiply(billInfo.getExchangerate()).setScale(2, RoundingMode.HALF_UP);
			// seq is copied from the VO as given and is not renumbered here.
			row.set("seq", entryInfo.getSeq());
	        row.set("e_settleorg", org);
	        row.set("e_receivingtype", BaseDataTestProvider.getReceivingType());
	        row.set("e_material", BaseDataTestProvider.getMaterial());
	        // 应收金额
	        row.set("e_receivableamt", amount);
	        // 应收本位币金额
	        row.set("e_receivablelocamt", localAmount);
	        row.set("e_actamt", amount);
	        row.set("e_localamt", localAmount);
	        row.set("e_unlockamt", amount);
	        row.set("e_unsettledamt", amount);
	        row.set("e_unsettledlocalamt", localAmount);
	        row.set("e_corebilltype", "pm_purorderbill");
	        row.set("e_corebillno", entryInfo.getCorebillno());
	        row.set("e_corebillentryseq", entryInfo.getCorebillentryseq());
	        pricetaxTotalHeader = pricetaxTotalHeader.add(amount);
	        // The local total adds the already rounded row local amounts. At a rate of 1.5, two
	        // rows of 0.01 give 0.02 each for a total of 0.04, whereas converting the 0.02 total
	        // directly would give 0.03.
	        localTotalHeader = localTotalHeader.add(localAmount);
	        entry.add(row);
		}
        
        // actrecamt is the sum of the rounded row amounts, not the VO's pricetaxTotal.
        casBill.set("actrecamt", pricetaxTotalHeader);
        // localamt is the sum of the rows' local amounts.
        casBill.set("localamt", localTotalHeader);       
        
        // 保存数据库
        SaveServiceHelper.save(new DynamicObject[] { casBill });

        // 重新查出单据
        return BusinessDataServiceHelper.loadSingle(casBill.getLong("id"), "cas_recbill");
	}
	
	/**
	 * 加载收款单数据
	 */
	public static DynamicObject[] loadData(Long[] ids) {
		// A throwaway new object supplies the "cas_recbill" type that load requires.
		return BusinessDataServiceHelper.load(ids, BusinessDataServiceHelper.newDynamicObject("cas_recbill").getDynamicObjectType());
	}
	
	/**
	 * 加载收款单数据
	 */
	public static DynamicObject loadSingle(Long id) {
		return BusinessDataServiceHelper.loadSingle(id, "cas_recbill");
	}



	/**
	 * Builds and saves a single-row receipt bill for the given amount, then sets payertype and
	 * f7_payer and saves again. The object returned is the instance from that second save, not a
	 * fresh load.
	 */
	public static DynamicObject createCasRecBillByReturnMoney(String billNo,
														BigDecimal amount,
														boolean isPlan,
														boolean isDiffCurrency) {
		CasRecBillDataVO billInfo =  CasRecBillDataVO.New().setCurrency(BaseDataTestProvider.getCurrencyCNY().getLong("id"))
				.setExchangerate(BigDecimal.ONE).setPricetaxTotal(amount).setBillNo(billNo);

		// The plan org replaces the detail org that would otherwise be chosen as the fallback
		// during the build.
		if (isPlan) {
			billInfo.setOrg(BaseDataTestProvider.getPlanInitOrg());
		}
		// This switches to USD at 6.045, so an amount of 100 gives local row and header amounts of
		// 604.50.
		if (isDiffCurrency) {
			billInfo.setCurrency(BaseDataTestProvider.getCurrencyUSD().getLong("id"))
					.setExchangerate(BigDecimal.valueOf(6.045));
		}

		List<CasRecBillDataDetailVO> entryInfoList = new ArrayList<CasRecBillDataDetailVO>(1);
		entryInfoList.add(CasRecBillDataDetailVO.New().setPriceTaxTotal(amount));

		// The build itself already deletes any bill with the same number, saves, and returns a
		// reloaded object, which is then changed below.
		DynamicObject recBill = buildByEntryPriceTaxTotal(billInfo, entryInfoList);

		recBill.set("payertype", "bd_customer");
		// f7_payer is filled with the default supplier, although the build set the customer
		// fields.
		recBill.set("f7_payer", BaseDataTestProvider.getSupplier());

		// The second save stores the payer changes on the bill that was already persisted and
		// reloaded.
		SaveServiceHelper.save(new DynamicObject[] { recBill });

		return recBill;
	}
}
