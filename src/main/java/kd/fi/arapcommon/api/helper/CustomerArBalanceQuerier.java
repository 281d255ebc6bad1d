/*
 * Works out a customer's receivable balances for one org, counterparty and currency, and returns
 * them as a JSON object. queryArBalance runs four queries in a fixed order, and each one adds its
 * amounts into the BigDecimal fields, which start at zero. The queryFinBill pass fills three of
 * those fields. The received balance takes amounts from both ar_receivedbill and cas_recbill. The
 * fields are only ever added to, so a second queryArBalance call on the same instance adds its
 * results on top of the first call's totals.
 */
package kd.fi.arapcommon.api.helper;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.util.DateUtils;

public class CustomerArBalanceQuerier {
    /**
     * These three ids are used as equality filters in every query; the no-arg constructor leaves
     * all of them at 0, and the queries then filter on id 0.
     */
    private long orgId;
    private long asstactId;
    private long currencyId;
    // 财务业务未核销
    BigDecimal finBalance = BigDecimal.ZERO;
    // 财务包含未审核业务未核销
    BigDecimal finBalancecontainsUnAudit = BigDecimal.ZERO;
    // 业务未核销
    BigDecimal busBalance = BigDecimal.ZERO;
    // 到期财务未核销
    BigDecimal overdueFinBalance = BigDecimal.ZERO;
    // 收款单未结算
    BigDecimal receivedBalance = BigDecimal.ZERO;

    public CustomerArBalanceQuerier() {
    }

    public CustomerArBalanceQuerier(long orgId, long asstactId, long currencyId) {
        this.orgId = orgId;
        this.asstactId = asstactId;
        this.currencyId = currencyId;
    }

    /**
     * All four queries must finish before the JSON is built, because each one only fills fields.
     * The ids are echoed back next to the computed totals.
     */
    public JSONObject queryArBalance(){
        this.queryFinBill();
        this.queryBusBill();
        this.queryReceivedBill();
        this.queryRecBill();

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("orgid", orgId);
        jsonObject.put("asstactid", asstactId);
        jsonObject.put("currencyid", currencyId);
        jsonObject.put("finbalance", finBalance);
        jsonObject.put("finbalancecontainsunaudit", finBalancecontainsUnAudit);
        // Combined figure computed at output time rather than stored: for example finBalance 100
        // and busBalance 30 give 130.
        jsonObject.put("finandbusbalance", finBalance.add(busBalance));
        jsonObject.put("overduefinbalance", overdueFinBalance);
        jsonObject.put("receivedbalance", receivedBalance);

        return jsonObject;
    }

    /**
     * 查询客户财务单据信息
     */
    private void queryFinBill() {
        // 客户财务应收
        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter asstactFilter =  new QFilter("asstact", "=", asstactId);
        QFilter currencyFilter = new QFilter("currency", "=", currencyId);
        // 未结算、部分结算
        QFilter settleStatusFilter = new QFilter("settlestatus", "in", Arrays.asList("unsettle", "partsettle"));
        // Only bills whose settle status is unsettle or partsettle are read; no billstatus filter
        // is applied, so unaudited bills come back too.
        DataSet finBills = QueryServiceHelper.queryDataSet("CustomerArBalanceQuerier.queryFinBill", "ar_finarbill", "billstatus,duedate,unsettleamount",
                new QFilter[]{orgFilter, asstactFilter, currencyFilter, settleStatusFilter}, null);
        // 当前日期不包含时分秒
        Date newDate = DateUtils.getDataFormat(new Date(), true);
        for (Row finBill : finBills) {
            BigDecimal unsettleAmt = finBill.getBigDecimal("unsettleamount");
            // 财务包含未审核业务未核销
            finBalancecontainsUnAudit = finBalancecontainsUnAudit.add(unsettleAmt);
            // Only billstatus "C" rows feed finBalance and the overdue total; other rows appear
            // only in the figure that includes unaudited bills.
            if ("C".equals(finBill.getString("billstatus"))) {
                // 财务业务未核销
                finBalance = finBalance.add(unsettleAmt);
                // 到期财务未核销
                Date dueDate = finBill.getDate("duedate");
                dueDate = DateUtils.getDataFormat(dueDate, true);
                // A bill due today counts as due: both dates truncate to the same day, compareTo
                // returns 0, and 0 <= 0 holds.
                if (dueDate.compareTo(newDate) <= 0) {
                    overdueFinBalance = overdueFinBalance.add(unsettleAmt);
                }
            }
        }
    }

    /**
     * 查询客户业务应收单据信息
     */
    private void queryBusBill() {
        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter asstactFilter =  new QFilter("asstact", "=", asstactId);
        QFilter currencyFilter = new QFilter("currency", "=", currencyId);
        QFilter billStatusFilter = new QFilter("billstatus", "=", "C");
        // 未核销金额不为0
        QFilter unwoffAmtFilter = new QFilter("unwoffamt", "<>", BigDecimal.ZERO);
        // 不是调整单据
        QFilter isadjustFilter = new QFilter("isadjust", "=", Boolean.FALSE);
        // Audited (status "C") non-adjustment business bills with a non-zero unwoffamt are read,
        // for the same org, counterparty and currency.
        DataSet busBills = QueryServiceHelper.queryDataSet("CustomerArBalanceQuerier.queryBusBill", "ar_busbill", "asstact,unwoffamt",
                new QFilter[]{orgFilter, asstactFilter, currencyFilter, billStatusFilter, unwoffAmtFilter, isadjustFilter}, null);
        // Grouping by asstact gives one summed row per counterparty; because the filter fixes a
        // single asstact, at most one row remains. With no matching bills the loop does not run
        // and busBalance stays zero.
        busBills = busBills.groupBy(new String[]{"asstact"}).sum("unwoffamt").finish();
        // 业务未核销
        for (Row busBill : busBills) {
            busBalance = busBalance.add(busBill.getBigDecimal("unwoffamt"));
        }
    }

    /**
     * 查询客户收款单未结算金额
     */
    private void queryReceivedBill() {
        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter asstactFilter =  new QFilter("asstact", "=", asstactId);
        QFilter currencyFilter = new QFilter("currency", "=", currencyId);
        QFilter billStatusFilter = new QFilter("billstatus", "=", "C");
        // 部分预收
        QFilter recTypeFilter = new QFilter("rectype.ispartreceivable", "=", Boolean.TRUE);
        // 未结算金额不为0
        QFilter unsettledAmtFilter = new QFilter("entry.e_unsettledamt", "<>", 0);
        // Reads entry-level unsettled amounts of audited receipt bills whose receipt type is
        // marked ispartreceivable.
        DataSet receivedBills = QueryServiceHelper.queryDataSet("CustomerArBalanceQuerier.queryReceivedBill", "ar_receivedbill", "asstact,entry.e_unsettledamt",
                new QFilter[]{orgFilter, asstactFilter, currencyFilter, billStatusFilter, recTypeFilter, unsettledAmtFilter}, null);
        // Sums the entry amounts per counterparty, so a bill with entries of 40 and 60 contributes
        // 100.
        receivedBills = receivedBills.groupBy(new String[]{"asstact"}).sum("entry.e_unsettledamt").finish();
        // 收款单未结算
        for (Row receivedBill : receivedBills) {
            receivedBalance = receivedBalance.add(receivedBill.getBigDecimal("entry.e_unsettledamt"));
        }
    }

    /**
     * 查询出纳收款单未结算金额
     */
    private void queryRecBill() {
        // Cashier receipt bills carry the org on their entries as e_settleorg and the counterparty
        // as payer, so those fields are filtered here; the status matched is "D", not "C".
        QFilter orgFilter = new QFilter("entry.e_settleorg", "=", orgId);
        QFilter asstactFilter =  new QFilter("payer", "=", asstactId);
        QFilter currencyFilter = new QFilter("currency", "=", currencyId);
        QFilter billStatusFilter = new QFilter("billstatus", "=", "D");
        // 部分预收
        QFilter recTypeFilter = new QFilter("receivingtype.ispartreceivable", "=", Boolean.TRUE);
        // 未结算金额不为0
        QFilter unsettledAmtFilter = new QFilter("entry.e_unsettledamt", "<>", 0);
        DataSet recbills = QueryServiceHelper.queryDataSet("CustomerArBalanceQuerier.queryRecBill", "cas_recbill", "payer,entry.e_unsettledamt",
                new QFilter[]{orgFilter, asstactFilter, currencyFilter, billStatusFilter, recTypeFilter, unsettledAmtFilter}, null);
        recbills = recbills.groupBy(new String[]{"payer"}).sum("entry.e_unsettledamt").finish();
        // 收款单未结算
        for (Row receivedBill : recbills) {
            // Adds into the same receivedBalance as queryReceivedBill, so the reported
            // receivedbalance is the sum of both bill types.
            receivedBalance = receivedBalance.add(receivedBill.getBigDecimal("entry.e_unsettledamt"));
        }
    }

}
