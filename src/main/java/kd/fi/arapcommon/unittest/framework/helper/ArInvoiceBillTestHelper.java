/*
 * Test helpers for receivable invoices ("ar_invoice"): they set an org's "ar_001" system
 * parameter, build a two-row invoice from prices and quantities, recompute one row's amounts,
 * delete bills by number, and push invoices from source bills. A push goes through
 * BOTPHelper.push. setArInvoice then fills fixed header fields and tax classes. Save, submit and
 * audit follow in that order through BusBillTestHelper. pushInvoice can also rewrite
 * local-currency amounts for a rate other than one before saving. It returns the invoice reloaded
 * from storage, not the pushed object.
 */
package kd.fi.arapcommon.unittest.framework.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.SystemParameterHelper;
import kd.fi.arapcommon.unittest.framework.dataprovider.ArInvoiceBillTestDataProvider;
import kd.fi.arapcommon.unittest.framework.dataprovider.BaseDataTestProvider;
import kd.fi.arapcommon.unittest.framework.entity.ArInvoiceBillDataDetailVO;

import org.apache.commons.lang3.ObjectUtils;

/**
 * @Description: 应收发票
 */
public class ArInvoiceBillTestHelper {

    /**
     * Stores 1 when AR001 is true and 0 otherwise under "ar_001" for the given org; the leading
     * true argument goes to SystemParameterHelper.setSystemParameter as is.
     */
    public static void setAR001(long orgId, boolean AR001) {
        Map<String, Object> params = new HashMap<>(8);
        if (AR001) {
            params.put("ar_001", 1);
        } else {
            params.put("ar_001", 0);
        }
        SystemParameterHelper.setSystemParameter(true, orgId, params);
    }

    /**
     * Builds two detail rows, seq 1 and 2, each with its own price and quantity but the same tax
     * rate id 2 and entry tax rate 0.09. They go with the detail-init org to
     * ArInvoiceBillTestDataProvider.buildByPriceAndQuantity, whose result is returned.
     */
    public static DynamicObject createArInvoice(String billNo, BigDecimal quantity_1, BigDecimal price_1, BigDecimal quantity_2, BigDecimal price_2){
        DynamicObject org = BaseDataTestProvider.getDetailInitOrg();
        List<ArInvoiceBillDataDetailVO> arInvoiceBillDataDetailVO_list = new ArrayList<>();

        ArInvoiceBillDataDetailVO arInvoiceBillDataDetailVO_1 = new ArInvoiceBillDataDetailVO();
        arInvoiceBillDataDetailVO_1.setSeq(1);
        arInvoiceBillDataDetailVO_1.setPrice(price_1);
        arInvoiceBillDataDetailVO_1.setQuantity(quantity_1);
        arInvoiceBillDataDetailVO_1.setTaxrateid(2L);
        arInvoiceBillDataDetailVO_1.setE_taxrate(BigDecimal.valueOf(0.09));
        arInvoiceBillDataDetailVO_list.add(arInvoiceBillDataDetailVO_1);

        ArInvoiceBillDataDetailVO arInvoiceBillDataDetailVO_2 = new ArInvoiceBillDataDetailVO();
        arInvoiceBillDataDetailVO_2.setSeq(2);
        arInvoiceBillDataDetailVO_2.setPrice(price_2);
        arInvoiceBillDataDetailVO_2.setQuantity(quantity_2);
        arInvoiceBillDataDetailVO_2.setTaxrateid(2L);
        arInvoiceBillDataDetailVO_2.setE_taxrate(BigDecimal.valueOf(0.09));
        arInvoiceBillDataDetailVO_list.add(arInvoiceBillDataDetailVO_2);

        return ArInvoiceBillTestDataProvider.buildByPriceAndQuantity(billNo,org,arInvoiceBillDataDetailVO_list);
    }

    /**
     * Applies a new unit price ("price") or quantity ("quantity") to one entry row, recomputes its
     * four amount fields and returns the new amount. For example, type "price", temp 10 and
     * e_quantity 3 set e_amount, e_localamt, e_recamount and e_reclocalamt all to 30, with no
     * exchange rate applied to the local fields. Any other type leaves the row untouched and
     * returns zero. A null stored quantity or unit price makes multiply throw
     * NullPointerException.
     */
    public static BigDecimal invoiceEntrySet(DynamicObject entryInfo , String type, BigDecimal temp){
        BigDecimal amt = BigDecimal.ZERO;
        switch (type){
            case "price":{
                BigDecimal e_quantity = (BigDecimal) entryInfo.get("e_quantity");
                entryInfo.set("e_amount",temp.multiply(e_quantity));
                entryInfo.set("e_localamt",temp.multiply(e_quantity));
                entryInfo.set("e_recamount",temp.multiply(e_quantity));
                entryInfo.set("e_reclocalamt",temp.multiply(e_quantity));

                amt = temp.multiply(e_quantity);
            }
            break;
            case "quantity":{
                BigDecimal e_unitprice = (BigDecimal) entryInfo.get("e_unitprice");
                // Quantity and base-unit quantity both take the new value.
                entryInfo.set("e_quantity",temp);
                entryInfo.set("e_baseunitqty",temp);

                entryInfo.set("e_amount",temp.multiply(e_unitprice));
                entryInfo.set("e_localamt",temp.multiply(e_unitprice));
                entryInfo.set("e_recamount",temp.multiply(e_unitprice));
                entryInfo.set("e_reclocalamt",temp.multiply(e_unitprice));

                amt = temp.multiply(e_unitprice);
            }
            break;

        }
        return amt;
    }

    /**
     * 删除单据
     * ar_invoice 应收发票
     * @param entityName   单据标识
     * @param billnos      单据编号
     */
    public static void deleteBill(String entityName, String... billnos) {
        // Copies the varargs into a list for the "in" filter; a null array throws
        // NullPointerException at billnos.length.
        List<String> billNoList = new ArrayList<>(billnos.length);
        for (int i = 0; i < billnos.length; i++) {
            billNoList.add(billnos[i]);
        }
        DeleteServiceHelper.delete(entityName, new QFilter[] {
            new QFilter("billno", "in", billNoList)
        });
    }

    /**
     * Defaults are status "C" (submit and audit), a null rule id and a rate of one, which skips
     * the local-currency rewrite.
     */
    public static DynamicObject pushInvoice(String srcBillEntity, List<Long> srcIds) {
        return pushInvoice(srcBillEntity, srcIds, "C", null, BigDecimal.ONE);
    }

    public static DynamicObject pushInvoice(String srcBillEntity, List<Long> srcIds,
        BigDecimal exchangeRate) {
        return pushInvoice(srcBillEntity, srcIds, "C", null, exchangeRate);
    }

    /**
     * Only the first pushed bill is used, so an empty push result makes get(0) throw. exchangeRate
     * must not be null, because compareTo is called on it. A null, empty or "C" billStatus also
     * submits and audits the saved bill; any other value leaves it only saved.
     */
    public static DynamicObject pushInvoice(String srcBillEntity, List<Long> srcIds, String billStatus,
        String ruleId, BigDecimal exchangeRate) {
        List<DynamicObject> invoiceBills = BOTPHelper.push(srcBillEntity, "ar_invoice", ruleId, srcIds);
        DynamicObject invoiceBill = invoiceBills.get(0);
        ArInvoiceBillTestHelper.setArInvoice(invoiceBill);
        long invoiceBillId = invoiceBill.getLong("id");
        // 非同币种
        if (exchangeRate.compareTo(BigDecimal.ONE) != 0) {
            long currencyId = invoiceBill.getLong("currency.id");
            invoiceBill.set("exchangerate", exchangeRate);
            DynamicObject currency = QueryServiceHelper.queryOne("bd_currency", "amtprecision",
                new QFilter[] {
                    new QFilter("id", "=", currencyId)
            });
            int amtPrecision = currency.getInt("amtprecision");
            DynamicObjectCollection entry = invoiceBill.getDynamicObjectCollection("entry");
            BigDecimal amountBaseSum = BigDecimal.ZERO;
            BigDecimal priceTaxTotalBaseSum = BigDecimal.ZERO;
            for (DynamicObject row : entry) {
                BigDecimal amount = row.getBigDecimal("e_amount");
                BigDecimal priceTaxTotal = row.getBigDecimal("e_recamount");
                BigDecimal discountAmt = row.getBigDecimal("e_discountamount");
                // Each row's local amount is its original amount times the rate, rounded half-up
                // to the currency's amount precision. For example, e_amount 100.01 at rate 6.5 and
                // precision 2 gives 650.065, stored as 650.07. Header totals sum the rounded row
                // values.
                BigDecimal amountBase =
                    amount.multiply(exchangeRate).setScale(amtPrecision, RoundingMode.HALF_UP);
                BigDecimal priceTaxTotalBase =
                    priceTaxTotal.multiply(exchangeRate).setScale(amtPrecision, RoundingMode.HALF_UP);
                BigDecimal discountAmtBase =
                    discountAmt.multiply(exchangeRate).setScale(amtPrecision, RoundingMode.HALF_UP);
                amountBaseSum = amountBaseSum.add(amountBase);
                priceTaxTotalBaseSum = priceTaxTotalBaseSum.add(priceTaxTotalBase);
                row.set("e_localamt", amountBase);
                row.set("e_reclocalamt", priceTaxTotalBase);
                // The discount local amount is set on the row but not added to any header total.
                row.set("e_discountlocalamt", discountAmtBase);
            }
            invoiceBill.set("localamt", amountBaseSum);
            invoiceBill.set("reclocalamt", priceTaxTotalBaseSum);
        }
        BusBillTestHelper.executeOperation("save", "ar_invoice", new DynamicObject[] {
            invoiceBill
        });
        if (ObjectUtils.isEmpty(billStatus) || "C".equals(billStatus)) {
            BusBillTestHelper.executeOperation("submit", "ar_invoice", new Object[] {
                invoiceBillId
            });
            BusBillTestHelper.executeOperation("audit", "ar_invoice", new Object[] {
                invoiceBillId
            });
        }
        // Reloading by id returns the stored state after save and any submit and audit.
        invoiceBill = BusinessDataServiceHelper.loadSingle(invoiceBillId, "ar_invoice");
        return invoiceBill;
    }

    /**
     * Unlike pushInvoice, every pushed bill is kept. All of them are saved in one call, then
     * submitted and audited by id in one call each, with no status choice and no exchange-rate
     * handling. The ids follow the order of the pushed list.
     */
    public static List<Long> pushInvoiceAndAudit(String srcBillEntity, List<Long> srcIds, String ruleId) {
        List<DynamicObject> invoiceBills = BOTPHelper.push(srcBillEntity, "ar_invoice", ruleId, srcIds);
        List<Long> invoiceIds = new ArrayList<>(invoiceBills.size());
        for (DynamicObject invoiceBill : invoiceBills) {
            ArInvoiceBillTestHelper.setArInvoice(invoiceBill);
            invoiceIds.add(invoiceBill.getLong("id"));
        }
        BusBillTestHelper
            .executeOperation("save", "ar_invoice", invoiceBills.toArray(new DynamicObject[0]));
        BusBillTestHelper.executeOperation("submit", "ar_invoice", invoiceIds.toArray());
        BusBillTestHelper.executeOperation("audit", "ar_invoice", invoiceIds.toArray());
        return invoiceIds;
    }

    public static void setArInvoice(DynamicObject invoiceBill) {
        invoiceBill.set("invoicetype", "ELE");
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
        // A tax class with rate zero is preferred; only when none is found is one with a non-zero
        // rate taken. If neither exists, taxClass is null and rows without a tax class stay empty.
        // Rows that already have one keep it, and all others share the same record.
        DynamicObject taxClass = BusinessDataServiceHelper.loadSingleFromCache("er_taxclasscode",
            new QFilter[] {
                new QFilter("taxrate", "=", BigDecimal.ZERO)
        });
        if (ObjectUtils.isEmpty(taxClass)) {
            taxClass = BusinessDataServiceHelper.loadSingleFromCache("er_taxclasscode",
                new QFilter[] {
                    new QFilter("taxrate", "!=", BigDecimal.ZERO)
            });
        }
        DynamicObjectCollection entry = invoiceBill.getDynamicObjectCollection("entry");
        for (DynamicObject row : entry) {
            if (row.getDynamicObject("e_taxclass") == null) {
                row.set("e_taxclass", taxClass);
            }
        }
    }

}
