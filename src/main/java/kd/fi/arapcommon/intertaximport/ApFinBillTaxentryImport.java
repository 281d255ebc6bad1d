/*
 * Checks and fills in each imported payable finance bill row before it is saved. It validates
 * header fields and sets defaults for currency, counterparty type, settlement type and purchase
 * mode, then prices and taxes each detail line. beforeImportData runs the steps in order: header
 * checks, then checkExchangeRate, then TaxentryImportHelper.checkTaxentry and sumEntryAmt for each
 * line, then sumHeadAmt, and finally the payment plan is either checked against the header total
 * or built from it. The order matters because sumEntryAmt reads the exchange rate set earlier, and
 * sumHeadAmt reads the line amounts that sumEntryAmt writes.
 */
package kd.fi.arapcommon.intertaximport;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.helper.ArapAbstractImport;
import kd.fi.arapcommon.helper.BaseDataHelper;
import kd.fi.arapcommon.helper.TaxentryImportHelper;

public class ApFinBillTaxentryImport extends ArapAbstractImport {
    /**
     * Bill numbers of rows that passed every check in this import. checkNumberOnly uses it to
     * reject a duplicate number within the same batch under the "new" import type.
     */
    private LinkedHashSet<String> numberList = null;


    /**
     * Returns true to let the row be imported. Returns false after adding a log entry, so every
     * failure inside the try rejects only this row and does not stop the import.
     */
    public boolean beforeImportData(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> importlogs) {
        super.beforeImportData(data, option, importlogs);
        try {
            // Read first because it chooses between the opening-bill and regular-bill rules below.
            // A row with no isperiod flag counts as an opening bill.
            boolean isPeriod = isPeriod(data);
            this.checkOrgNew();
            // Created lazily and kept on the instance, so the list builds up across rows rather
            // than being reset for each one.
            if(numberList==null){
                numberList=new  LinkedHashSet<String>();
            }
            checkText("billno", ResManager.loadKDString("单据编号", "ApFinBillTaxentryImport_0", "fi-arapcommon"),
                    true, 80, null);
            String number = (String) data.get("billno");
            // Runs before the number is added to numberList at the end, so a row is compared only
            // with earlier accepted rows and with saved bills.
            checkNumberOnly(number);  // 唯一性校验
            data.remove("billstatus");
            // Opening bills are refused for the borrowing adjustment bill type and once
            // initialization is finished. Their business date is then checked against the
            // initialization start date.
            if(isPeriod){
                JSONObject billtype = (JSONObject) data.get("billtypeid");
                if (billtype != null) {
                    String billtypenumber=billtype.getString("number");
                    if("ApFin_borr_BT_S".equals(billtypenumber)){// 供应商借贷项调整单不支持导入期初单据
                        throw new Exception(ResManager.loadKDString("借贷项调整，不能导入期初单据。", "ApFinBillTaxentryImport_1", "fi-arapcommon"));
                    }
                }
                if (init.isFinishInit()) {
                    throw new Exception(ResManager.loadKDString("已结束初始化不允许导入期初单据。", "ApFinBillTaxentryImport_2", "fi-arapcommon"));
                }
                checkDate("bizdate", ResManager.loadKDString("单据日期", "ApFinBillTaxentryImport_3", "fi-arapcommon"),
                        true, null, init.getStartDate(), null);
            } else {
                // Regular bills check the business date against the current period date, or
                // against the start date when no current date is set.
                Date currentDate = init.getCurrentDate();
                if(ObjectUtils.isEmpty(currentDate)){
                    currentDate = init.getStartDate();
                }
                checkDate("bizdate", ResManager.loadKDString("单据日期", "ApFinBillTaxentryImport_3", "fi-arapcommon"),
                        true, currentDate, null, null);
            }
            checkDateCompare("duedate",ResManager.loadKDString("到期日", "ApFinBillTaxentryImport_4", "fi-arapcommon"));

            checkText("remark", ResManager.loadKDString("备注", "ApFinBillTaxentryImport_5", "fi-arapcommon"), false, 80, null);
            JSONObject currencyData =(JSONObject)data.get("currency");
            // An empty currency number falls back to CNY. The amount and price precisions loaded
            // here control all rounding in sumEntryAmt.
            String currencyNumber=(String)currencyData.get("number");
            if(ObjectUtils.isEmpty(currencyNumber)){
                currencyNumber="CNY";
            }
            QFilter[] filters = {new QFilter("number", "=", currencyNumber)};
            DynamicObject currency = BusinessDataServiceHelper.loadSingle("bd_currency", "id,number,name,amtprecision,priceprecision", filters);
            if (currency == null) {
                throw new Exception(ResManager.loadKDString("请补充“结算币”。", "ApFinBillTaxentryImport_6", "fi-arapcommon"));
            }
            int amtprecision = currency.getInt("amtprecision");
            int priceprecision = currency.getInt("priceprecision");
            // Must run before the line loop, because sumEntryAmt reads the exchangerate this sets.
            checkExchangeRate();
            data.put("purmode","CREDIT");
            String asstacttype=(String)data.get("asstacttype");
            // The counterparty type defaults to supplier only when absent. checkAsstAct uses this
            // type to look up the counterparty.
            if(asstacttype==null){
                data.put("asstacttype","bd_supplier");
            }

            checkNull("asstact", ResManager.loadKDString("往来户", "ApFinBillTaxentryImport_7", "fi-arapcommon"));
            //校验往来户是否存在
            checkAsstAct();
            checkF7("paycond", ResManager.loadKDString("付款条件", "ApFinBillTaxentryImport_8", "fi-arapcommon"), false, null);
            // The default settlement type applies when the row gives none. It may be null if no
            // settlement type is marked default.
            checkF7("settlementtype", ResManager.loadKDString("结算方式", "ApFinBillTaxentryImport_9", "fi-arapcommon"), false, getDefaultSettleType());
            checkF7("purorg", ResManager.loadKDString("采购组织", "ApFinBillTaxentryImport_10", "fi-arapcommon"), false, null);
            checkF7("purdept", ResManager.loadKDString("采购组", "ApFinBillTaxentryImport_11", "fi-arapcommon"), false, null);
            checkF7("purchaser", ResManager.loadKDString("采购员", "ApFinBillTaxentryImport_12", "fi-arapcommon"), false, null);
            JSONArray entryList=(JSONArray)data.get("detailentry");
            if (entryList != null) {

                for (int i = 0; i < entryList.size(); i++) {
                    JSONObject entry = (JSONObject) entryList.get(i);
                    // Expense-type bills, as decided by isMaterial, need an expense item on each
                    // line. All other bills need a material and a valid measure unit.
                    if(!isMaterial()){
                        checkEntryNull("expenseitem",ResManager.loadKDString("费用项目", "ApFinBillTaxentryImport_13", "fi-arapcommon"),
                                entry,i);
                    }else {
                        checkEntryNull("material",ResManager.loadKDString("物料", "ApFinBillTaxentryImport_14", "fi-arapcommon"),
                                entry,i);
                        checkEntryNull("measureunit",ResManager.loadKDString("计量单位", "ApFinBillTaxentryImport_15", "fi-arapcommon"),
                                entry,i);

                        checkEntryF7("measureunit",ResManager.loadKDString("计量单位", "ApFinBillTaxentryImport_15", "fi-arapcommon"),
                                entry,i, false,null);

                    }
                    // A missing quantity or price becomes 0, which gives a zero line amount and
                    // zero discount.
                    if(entry.get("quantity")==null){
                        entry.put("quantity",0);
                    }
                    if(entry.get("price")==null){
                        entry.put("price",0);
                    }
                    // The discount type is limited to three values and defaults to NULL. The value
                    // picks the pricing branch in sumEntryAmt.
                    checkEntryEnum("discounttype", ResManager.loadKDString("折扣方式", "ApFinBillTaxentryImport_16", "fi-arapcommon"), entry, i,
                            false, new String[]{"PERCENT", "PERUNIT", "NULL"},"NULL");
                    // The tax rows checked for this line go straight to sumEntryAmt, which
                    // computes the line tax from them.
                    JSONArray taxRowColls =TaxentryImportHelper.checkTaxentry(data,entry,i,"1");
                    this.sumEntryAmt(entry, amtprecision, priceprecision,taxRowColls);
                }
                // Runs only after every line is priced, because it sums the e_ amounts written by
                // sumEntryAmt.
                this.sumHeadAmt();
                JSONArray planEntryList=(JSONArray)data.get("planentity");
                // Supplied plan rows get their local and open amounts from planpricetax. For
                // example, 100 at rate 7 gives planpricetaxloc and unplansettlelocamt of 700,
                // while the locked and settled amounts start at 0.
                if(planEntryList!=null && planEntryList.size()>0){
                    BigDecimal exchanegRate=parseBigDecimal(data.get( "exchangerate"));
                    BigDecimal sumpricetax=BigDecimal.ZERO;
                    for(int seq=0;seq< (planEntryList.size());seq++){
                        JSONObject row=(JSONObject)planEntryList.get( seq);
                        BigDecimal planRowAmt=parseBigDecimal(row.get( "planpricetax"));
                        sumpricetax=sumpricetax.add( planRowAmt);
                        row.put( "planpricetaxloc",planRowAmt.multiply( exchanegRate).toPlainString());
                        row.put( "planlockedamt","0");
                        row.put( "unplanlockamt",planRowAmt);
                        row.put( "plansettledamt","0");
                        row.put( "plansettledlocamt","0");
                        row.put( "unplansettleamt",planRowAmt);
                        row.put( "unplansettlelocamt",planRowAmt.multiply( exchanegRate).toPlainString());
                    }
                    //付款计划总金额不等于表头应付金额 提示
                    if(sumpricetax.compareTo( parseBigDecimal(data.get( "pricetaxtotal")))!=0){
                        // Uses compareTo, so 100 and 100.00 count as equal. Any real difference
                        // between the plan total and the header total rejects the row.
                        throw new Exception(ResManager.loadKDString("付款计划应付金额合计与整单应付金额一致才能保存，请修改后重试。","ApFinBillTaxentryImport_17","fi-arapcommon"));
                    }

                }else {
                    // With no plan rows, one row is built that covers the whole header amount, due
                    // date and settlement type, all still open.
                    planEntryList= new JSONArray();
                    JSONObject row= new JSONObject();
                    row.put( "planduedate",data.get( "duedate"));
                    row.put( "plansettletype",data.get( "settlementtype"));
                    row.put( "planpricetax",data.get( "pricetaxtotal"));
                    row.put( "planpricetaxloc",data.get( "pricetaxtotalbase"));
                    row.put( "planlockedamt","0");
                    row.put( "unplanlockamt",data.get( "pricetaxtotal"));
                    row.put( "plansettledamt","0");
                    row.put( "plansettledlocamt","0");
                    row.put( "unplansettleamt",data.get( "pricetaxtotal"));
                    row.put( "unplansettlelocamt",data.get( "pricetaxtotalbase"));
                    planEntryList.add( row);
                    data.put( "planentity",planEntryList);
                }
                // The isperiod flag is written back only when the row has detail lines.
                data.put("isperiod",isPeriod);
            }

            // Reached only after every check has passed, so the number of a rejected row can still
            // be used by a later row.
            numberList.add(number);
            return true;
        } catch (Exception exc) {
            // Business exceptions are logged as their message alone. Any other exception is logged
            // with its full stack trace.
            if (exc instanceof KDBizException) {
                importlogs.add(new ImportLogger.ImportLog(exc.getMessage()));
            } else {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                exc.printStackTrace(pw);
                importlogs.add(new ImportLogger.ImportLog(sw.toString()));
                try {
                    pw.close();
                    sw.close();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
            return false;
        }
    }

    /**
     * Returns false only for the other-payable, purchase-fee and borrowing-adjustment bill types.
     * A row with no bill type counts as material-based.
     */
    private boolean isMaterial() {
        boolean isMaterial=true;
        JSONObject billtype = (JSONObject) data.get("billtypeid");
        if (billtype != null) {
            String billtypenumber=billtype.getString("number");
            if("ApFin_other_BT_S".equals(billtypenumber)  //其他应付单
                ||"ApFin_purfee_BT_S".equals(billtypenumber) //采购费用单
                || "ApFin_borr_BT_S".equals(billtypenumber)) { //供应商借贷项调整单
                isMaterial=false;
            }
        }
        return isMaterial;
    }

    /**
     * A missing counterparty returns quietly, since checkNull has already reported it. An unknown
     * number fails, and otherwise asstactname is filled from cachedF7 under the type, then the
     * number.
     */
    private void  checkAsstAct() throws Exception {

        JSONObject value = (JSONObject) data.get("asstact");
        if(value==null){
            return;
        }
        String number = (String) value.get("number");
        if (!checkExist(data.get("asstacttype").toString(), number)) {
            throw new Exception(ResManager.loadKDString("供应商编码不存在。", "ApFinBillTaxentryImport_18", "fi-arapcommon"));
        }
        data.put("asstactname", cachedF7.get(data.get("asstacttype").toString()).get(number).get("name"));
    }
    /**
     * When the settlement and base currencies share a number, the rate is forced to "1". Otherwise
     * a rate supplied in the row is kept unchanged.
     */
    private void checkExchangeRate() throws Exception{

        JSONObject currency = (JSONObject) data.get("currency");
        JSONObject baseCurrency = (JSONObject) data.get("basecurrency");
        if (currency.get("number").equals(baseCurrency.get("number"))) { //结算币和本位币一致，汇率为1
            data.put("exchangerate", "1");
            return;
        }
        BigDecimal value=parseBigDecimal(data.get("exchangerate"));

        // Only a missing rate is looked up, using the currency id, the base currency, the org and
        // bizdate. The result is stored as a plain string.
        if (value==null) {
            long currencyId = BusinessDataServiceHelper.loadSingleFromCache("bd_currency",
                    new QFilter[]{new QFilter("number", "=", currency.get("number"))}).getLong("id");
            Date bizDate = (Date) data.get("bizdate");
            BigDecimal exchangeRate = BaseDataHelper.getExchangeRate(currencyId, baseCurrencyId, orgId, bizDate);
            data.put("exchangerate", exchangeRate.toPlainString());
        }
    }
    /**
     * Returns the number of the first settlement type marked default, or null when there is none.
     */
    private String getDefaultSettleType(){
        QFilter filter=new QFilter( "isdefault", "=", "1");
        DynamicObject[] settleTypes=BusinessDataServiceHelper.load( "bd_settlementtype", "number" ,new QFilter[]{filter});
        if(settleTypes!=null && settleTypes.length>0){
            return (String)settleTypes[0].get( "number");
        }
        return null;
    }
    /**
     * Adds up eight line amounts into the header and stores them as plain strings. Note that the
     * header unsettleamount and unsettleamountbase come from the line keys unsettleamt and
     * unsettleamtbase.
     */
    private void sumHeadAmt(){
        BigDecimal pricetaxtotal=BigDecimal.ZERO;
        BigDecimal pricetaxtotalBase=BigDecimal.ZERO;
        BigDecimal amount=BigDecimal.ZERO;
        BigDecimal amountBase=BigDecimal.ZERO;
        BigDecimal tax=BigDecimal.ZERO;
        BigDecimal unverifyamount=BigDecimal.ZERO;
        BigDecimal unsettleamount=BigDecimal.ZERO;
        BigDecimal unsettleamountBase=BigDecimal.ZERO;
        JSONArray entryList=(JSONArray)data.get("detailentry");
        for(int i=0;i<entryList.size();i++){
           JSONObject row=(JSONObject) entryList.get(i);
            BigDecimal epricetaxtotal=parseBigDecimal(row.get("e_pricetaxtotal"));
            BigDecimal epricetaxtotalBase=parseBigDecimal(row.get("e_pricetaxtotalbase"));
            BigDecimal eamount=parseBigDecimal(row.get("e_amount"));
            BigDecimal eamountBase=parseBigDecimal(row.get("e_amountbase"));
            BigDecimal etax=parseBigDecimal(row.get("e_tax"));
            BigDecimal eunverifyamount=parseBigDecimal(row.get("e_unverifyamount"));
            BigDecimal eunsettleamount=parseBigDecimal(row.get("unsettleamt"));
            BigDecimal eunsettleamountBase=parseBigDecimal(row.get("unsettleamtbase"));
            pricetaxtotal=pricetaxtotal.add(epricetaxtotal);
            pricetaxtotalBase=pricetaxtotalBase.add(epricetaxtotalBase);
            amount=amount.add(eamount);
            amountBase=amountBase.add(eamountBase);
            tax=tax.add(etax);
            unverifyamount=unverifyamount.add(eunverifyamount);
            unsettleamount=unsettleamount.add(eunsettleamount);
            unsettleamountBase=unsettleamountBase.add(eunsettleamountBase);
        }
        data.put("pricetaxtotal",pricetaxtotal.toPlainString());
        data.put("pricetaxtotalbase",pricetaxtotalBase.toPlainString());
        data.put("amount",amount.toPlainString());
        data.put("tax",tax.toPlainString());
        data.put("amountbase",amountBase.toPlainString());
        data.put("unverifyamount",unverifyamount.toPlainString());
        data.put("unsettleamount",unsettleamount.toPlainString());
        data.put("unsettleamountbase",unsettleamountBase.toPlainString());
    }
    /**
     * 描述: 单据分录合计
     *
     */
    protected void sumEntryAmt(JSONObject row, int amtprecision, int priceprecision,JSONArray taxRowColls) throws Exception {
        // Reads the header rate set by checkExchangeRate, so this must not run before that method.
        BigDecimal exchangeRate = this.getBigDecimal("exchangerate");
        BigDecimal quantity = this.getEntryBigDecimal(row, "quantity");
        row.put("e_uninvoicedqty",quantity.toPlainString());
        BigDecimal ONE_HUNDRED = new BigDecimal("100");
        BigDecimal discountamount=new BigDecimal(0);
        BigDecimal actunitprice=new BigDecimal(0);
        // Example with quantity 10, price 12.5 and discountrate 20: the rate becomes 0.2, the
        // discount amount is 25.00 at amount precision 2, and actprice is 12.5 × 0.8 = 10.00 at
        // price precision 2.
        if ("PERCENT".equals(row.get("discounttype"))) { //按比例折扣
            BigDecimal discountrate = this.getEntryBigDecimal(row, "discountrate").divide(ONE_HUNDRED);
            //折扣金额=数量*单价*折扣率
            discountamount = quantity.multiply(this.getEntryBigDecimal(row, "price")).multiply(discountrate);
            row.put("discountamount",discountamount.setScale(amtprecision, RoundingMode.HALF_DOWN));
            actunitprice=this.getEntryBigDecimal(row,"price").multiply( BigDecimal.ONE.subtract(discountrate)).setScale( priceprecision,RoundingMode.HALF_DOWN);
            row.put("actprice",actunitprice);
        } else if ("PERUNIT".equals(row.get("discounttype"))) {   //按单位折扣
            //折扣金额=数量*折扣率(折扣率视为单位折扣额)
            BigDecimal discountamt = this.getEntryBigDecimal(row, "discountrate");
            actunitprice= this.getEntryBigDecimal(row,"price").subtract( discountamt);
            row.put("actprice", actunitprice.toPlainString());
            discountamount = quantity.multiply(discountamt).setScale( amtprecision,RoundingMode.HALF_DOWN);
            row.put("discountamount", discountamount.toPlainString());
        }else if("NULL".equals(row.get("discounttype"))){ //没有折扣
            // The price rounded to price precision drives the amount math. actprice stores the
            // unrounded price, and the discount fields are zeroed.
            actunitprice=this.getEntryBigDecimal(row,"price").setScale(priceprecision,RoundingMode.HALF_DOWN);
            row.put("actprice",this.getEntryBigDecimal(row,"price").toPlainString());
            row.put("actpricetax", getEntryBigDecimal(row, "pricetax").toPlainString());
            row.put("discountrate",BigDecimal.ZERO);
            row.put("discountamount",BigDecimal.ZERO);
        }

        // If discounttype matched no branch, discountamount and actunitprice stay zero, so this
        // and the amounts below come out as zero too.
        row.put("discountlocalamt",discountamount.multiply(exchangeRate).setScale(baseCurrencyPrecision,RoundingMode.HALF_DOWN));

        // The line tax comes from the helper, using the unit price after discount and the discount
        // amount.
        BigDecimal tax = TaxentryImportHelper.computationTax(taxRowColls,priceprecision,row,actunitprice,discountamount,amtprecision);
        //行金额 = 数量*执行单价
        BigDecimal e_amount = actunitprice.multiply(quantity).setScale(amtprecision, RoundingMode.HALF_DOWN);
        row.put("e_amount", e_amount);
        //行含税金额 = 行金额 + 行税额
        BigDecimal payAmount =e_amount.add(tax).setScale(amtprecision, RoundingMode.HALF_DOWN);
        // Example with actprice 10.00, quantity 10, tax 13.00 and rate 7 at base precision 2:
        // e_amount is 100.00, payAmount is 113.00 and payLocAmount is 791.00.
        BigDecimal payLocAmount = payAmount.multiply(exchangeRate).setScale(baseCurrencyPrecision, RoundingMode.HALF_DOWN);
        //行含税全价 --- 行金额 + 行税额，
        row.put("e_pricetaxtotal", payAmount.setScale(amtprecision, RoundingMode.HALF_DOWN));
        row.put("e_pricetaxtotalbase", payLocAmount);
        //折本前金额=行金额
        row.put("e_amountbase", this.getEntryBigDecimal(row, "e_amount"));
        //未认证金额 e_unverifyamount=行金额
        row.put("e_unverifyamount", e_amount);
        //未锁定金额、未结算金额=行含税金额
        row.put("unlockamt",payAmount);
        row.put("unsettleamt",payAmount);
        row.put("unsettleamtbase",payLocAmount);
        //发票未认证数量
        row.put("unverifyquantity",quantity.toPlainString());

        //税额
        row.put("e_tax", tax.setScale(amtprecision,RoundingMode.HALF_DOWN));
    }

    /**
     * Only "new" imports check the number, both against numberList and against saved ap_finapbill
     * records. The two override types, and any other value, pass without a check.
     */
    private void checkNumberOnly(String number) throws Exception{
        switch (importtype){
            case "new":
                if(numberList.contains(number)){
                    throw  new Exception(ResManager.loadKDString("数据已存在，无法导入。", "ApFinBillTaxentryImport_19", "fi-arapcommon"));
                }
                DynamicObject existingBill=BusinessDataServiceHelper.loadSingle("ap_finapbill", "id,number,name", new QFilter[]{new QFilter("billno", "=", number)});
                if(existingBill!=null){
                    throw  new Exception(ResManager.loadKDString("数据已存在，无法导入。", "ApFinBillTaxentryImport_19", "fi-arapcommon"));
                }
                break;
            case "override":
                break;
            case "overridenew":

                break;
        }
    }
    /**
     * Returns true when isperiod is absent. Otherwise it casts the stored value to Boolean.
     */
    protected boolean isPeriod(Map<String, Object> data) {
        if(data.get("isperiod")!=null){
            return (Boolean)data.get("isperiod");
        }else{
            return true;
        }
    }
}
