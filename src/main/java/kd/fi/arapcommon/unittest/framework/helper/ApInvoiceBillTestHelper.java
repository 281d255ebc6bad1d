/*
 * Drives ap_invoice bills in tests. Source bills are pushed into invoices through BOTPHelper,
 * required seller and buyer fields are filled, and base-currency amounts are recomputed when the
 * exchange rate is not 1. The invoices are then saved, submitted and audited through
 * BusBillTestHelper. Field changes are applied before save, while submit and audit receive only
 * ids after it. Other methods switch the ap_001 system parameter for an organization and post a
 * formatted list row-click action through InvokeTestHelper.
 */
package kd.fi.arapcommon.unittest.framework.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.unittest.AbstractJUnitTestPlugIn;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.SystemParameterHelper;

import org.apache.commons.lang3.ObjectUtils;

public class ApInvoiceBillTestHelper {

    /**
     * Formats the invoice's primary key and bill number into a fixed postData payload that selects
     * row 0 of billlistap and calls entryRowClick. The other values in the payload are fixed and
     * are not taken from the invoice.
     */
    public static void searchOneRowDataByBillNo(AbstractJUnitTestPlugIn junit, DynamicObject invoice){
        String param = "[{\"key\":\"billlistap\",\"methodName\":\"entryRowClick\",\"args\":[0],\"postData\":[{\"billlistap\":{\"fieldKey\":\"0\",\"row\":0,\"selRows\":[0],\"isClientNewRow\":false,\"clientNewRows\":\"\",\"selDatas\":[[\"%s\",\"574546959092681728\",\"C\",\"%s\",\" \"]]}},[]]}]";

        InvokeTestHelper.invokeAction(String.format(param, invoice.getPkValue(), invoice.getString("billno")), junit);
    }

    /**
     * Maps the flag to 1 or 0 under key ap_001 and writes that single entry for the given
     * organization.
     */
    public static void setAP001(long orgId, boolean AP001) {
        Map<String, Object> params = new HashMap<>(8);
        if (AP001) {
            params.put("ap_001", 1);
        } else {
            params.put("ap_001", 0);
        }
        SystemParameterHelper.setSystemParameter(false, orgId, params);
    }
    
    /**
     * 下推生成发票并保存、提交、审核
     * @param srcBillEntity 源单实体
     * @param srcIds 源单id列表
     * @return 重新加载的发票
     */
    public static DynamicObject pushInvoice(String srcBillEntity, List<Long> srcIds) {
    	// Delegates with status "C", no rule id and rate 1, so submit and audit run and no base
    	// amounts are recomputed.
    	return pushInvoice(srcBillEntity, srcIds, "C", null, BigDecimal.ONE);
    }

	/**
	 * 下推生成发票并保存、提交、审核
	 * @param srcBillEntity 源单实体
	 * @param srcIds 源单id列表
	 * @param exchangeRate 汇率
	 * @return 重新加载的发票
	 */
	public static DynamicObject pushInvoice(String srcBillEntity, List<Long> srcIds, BigDecimal exchangeRate) {
		return pushInvoice(srcBillEntity, srcIds, "C", null, exchangeRate);
	}

	/**
	 * 下推生成发票并保存，状态为空或C时再提交、审核
	 * @param srcBillEntity 源单实体
	 * @param srcIds 源单id列表
	 * @param billStatus 发票状态
	 * @param ruleId 下推规则id
	 * @param exchangeRate 汇率，不为1时重算本位币金额
	 * @return 重新加载的发票
	 */
	public static DynamicObject pushInvoice(String srcBillEntity, List<Long> srcIds, String billStatus, String ruleId,
			BigDecimal exchangeRate) {
		// 下推发票
		List<DynamicObject> invoices = BOTPHelper.push(srcBillEntity, "ap_invoice", ruleId,
				srcIds, "暂估应付下推增值税发票失败");
		// Only the first pushed invoice is filled, saved and returned; an empty push result makes
		// get(0) throw.
		DynamicObject invoiceBill = invoices.get(0);
		setApInvoice(invoiceBill);
		long invoiceId = invoiceBill.getLong("id");
		// Uses compareTo rather than equals, so a rate such as 1.00 also counts as one and skips
		// the recomputation.
		if (exchangeRate.compareTo(BigDecimal.ONE) != 0) {
			long currencyId = invoiceBill.getLong("currency.id");
			invoiceBill.set("exchangerate", exchangeRate);
			QFilter currencyFilter = new QFilter("id", "=", currencyId);
			DynamicObject currency = QueryServiceHelper.queryOne("bd_currency", "amtprecision", new QFilter[]{currencyFilter});
			// Each row's base amount is rounded half-up to the currency's amount precision before
			// it is summed, so the header totals are sums of rounded values. Example at precision
			// 2 and rate 1.5: two rows of 10.01 give 15.015 each, which rounds to 15.02, so the
			// header is 30.04 rather than 30.03.
			int amtPrecision = currency.getInt("amtprecision");
			DynamicObjectCollection entry = invoiceBill.getDynamicObjectCollection("entry");
			BigDecimal amountBaseSum = BigDecimal.ZERO;
			BigDecimal priceTaxTotalBaseSum = BigDecimal.ZERO;
			for (DynamicObject row : entry) {
				BigDecimal amount = row.getBigDecimal("e_amount");
				BigDecimal priceTaxTotal = row.getBigDecimal("e_pricetaxtotal");
				// The discount is converted to base currency per row, but it does not feed any
				// header total.
				BigDecimal discountAmt = row.getBigDecimal("discountamt");
				BigDecimal amountBase = amount.multiply(exchangeRate).setScale(amtPrecision, RoundingMode.HALF_UP);
				BigDecimal priceTaxTotalBase = priceTaxTotal.multiply(exchangeRate).setScale(amtPrecision, RoundingMode.HALF_UP);
				BigDecimal discountAmtBase = discountAmt.multiply(exchangeRate).setScale(amtPrecision, RoundingMode.HALF_UP);
				amountBaseSum = amountBaseSum.add(amountBase);
				priceTaxTotalBaseSum = priceTaxTotalBaseSum.add(priceTaxTotalBase);
				row.set("e_amountbase", amountBase);
				row.set("e_pricetaxtotalbase", priceTaxTotalBase);
				row.set("discountlocalamt", discountAmtBase);
			}
			invoiceBill.set("amountbase", amountBaseSum);
			invoiceBill.set("pricetaxtotalbase", priceTaxTotalBaseSum);
		}
		BusBillTestHelper.executeOperation("save", "ap_invoice", new DynamicObject[] {invoiceBill});
		// An empty or "C" status submits and audits. Any other status, for example "A", leaves the
		// invoice only saved.
		if (ObjectUtils.isEmpty(billStatus) || "C".equals(billStatus)) {
			BusBillTestHelper.executeOperation("submit", "ap_invoice", new Object[] {invoiceId});
			BusBillTestHelper.executeOperation("audit", "ap_invoice", new Object[] {invoiceId});
		}
		// Reloads by id so the caller gets the stored state after the operations, not the
		// in-memory push result.
		invoiceBill = BusinessDataServiceHelper.loadSingle(invoiceId, "ap_invoice");
		return invoiceBill;
	}

	/**
	 * 下推生成发票并保存、提交、审核
	 * @param srcBillEntity 源单实体
	 * @param srcIds 源单id列表
	 * @return 发票id列表
	 */
	public static List<Long> pushInvoiceAndAudit(String srcBillEntity, List<Long> srcIds) {
		// 下推发票
		List<DynamicObject> invoices = BOTPHelper.push(srcBillEntity, "ap_invoice", null,
				srcIds, "暂估应付下推增值税发票失败");
		// Unlike pushInvoice, every pushed invoice is filled and included in one save, submit and
		// audit, and the exchange rate is not adjusted.
		List<Long> invoiceIds = new ArrayList<>(invoices.size());
		for (DynamicObject invoice : invoices) {
			setApInvoice(invoice);
			invoiceIds.add(invoice.getLong("id"));
		}
		BusBillTestHelper.executeOperation("save", "ap_invoice", invoices.toArray(new DynamicObject[0]));
		BusBillTestHelper.executeOperation("submit", "ap_invoice", invoiceIds.toArray());
		BusBillTestHelper.executeOperation("audit", "ap_invoice", invoiceIds.toArray());
		return invoiceIds;
	}

    /**
     * Fills the seller and buyer tax id, address, phone, bank and account with fixed values and
     * stamps receivedate with the current time. In this class it is called on each invoice before
     * its save.
     */
    public static void setApInvoice(DynamicObject invoiceBill) {
        invoiceBill.set("sellertin", "1");
        invoiceBill.set("selleraddr", "test");
        invoiceBill.set("sellertel", "17212345678");
        invoiceBill.set("sellerbank", "bank");
        invoiceBill.set("selleracct", "110");
        invoiceBill.set("buyertin", "2");
        invoiceBill.set("buyeraddr", "test");
        invoiceBill.set("buyertel", "17287654321");
        invoiceBill.set("buyerbank", "bank");
        invoiceBill.set("buyeracct", "120");
        invoiceBill.set("receivedate", new Date());
    }
}
