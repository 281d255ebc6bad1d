/*
 * Checks invoice-request bills pushed down from receivable estimate bills for excess quantity,
 * price or amount against tolerance schemes, relying on the parent validator's flow and supplying
 * only the parts specific to this bill. initValidataLevel switches on each kind of check from
 * execution-control records. getSourceBusBillMap links each invoice-request entry to its upstream
 * estimate entry and fills the caller's id sets and maps. getToleranceResult and the message
 * methods then grade and word each breach, and payment-property checks are turned off for this
 * bill.
 */
package kd.fi.arapcommon.validator.paysecurity;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.helper.BOTPNewHelper;
import kd.fi.arapcommon.service.ToleranceMatchService;

/**
 * 暂估应收单超额下推开票申请单
 *
 */
public class ArSimExcessBusValidator extends FinArExcessBusValidator {

    /**
     * Picks one of three localized templates by validate type; any value other than "price" or
     * "amount" falls through to the quantity text, and every template takes bill number, row
     * sequence and upstream estimate bill number in that order.
     */
    @Override
    protected String getMessage(BusValidatorResult result, String validateType) {
        // 根据不同的校验类型，取校验结果的单据编号、序号、源头单据编号信息
        if ("price".equals(validateType)) {
            return String.format(
                ResManager.loadKDString("单据编号%1$s：监测到超额下推开票申请单。明细第%2$s行，按暂估应收单%3$s查询的开票申请单单价与暂估应收单单价的差异超过容差范围，请检查单据或前往基础服务云>基础资料>财务数据>容差方案修改或配置容差范围。",
                    "ArSimExcessBusValidator_0", "fi-arapcommon", new Object[0]),
                result.getBillNo(), result.getSeq(), result.getSrcBusNo());
        } else if ("amount".equals(validateType)) {
            return String.format(
                ResManager.loadKDString("单据编号%1$s：监测到超额下推开票申请单。明细第%2$s行，按暂估应收单%3$s查询的开票申请单、手工冲回的暂估应收冲回单金额累计值与暂估应收单金额的差异超过容差范围，请检查单据或前往基础服务云>基础资料>财务数据>容差方案修改或配置容差范围。",
                    "ArSimExcessBusValidator_1", "fi-arapcommon", new Object[0]),
                result.getBillNo(), result.getSeq(), result.getSrcBusNo());
        } else {
            return String.format(
                ResManager.loadKDString("单据编号%1$s：监测到超额下推开票申请单。明细第%2$s行，按暂估应收单%3$s查询的开票申请单、手工冲回的暂估应收冲回单数量累计值与暂估应收单数量的差异超过容差范围，请检查单据或前往基础服务云>基础资料>财务数据>容差方案修改或配置容差范围。",
                    "ArSimExcessBusValidator_2", "fi-arapcommon", new Object[0]),
                result.getBillNo(), result.getSeq(), result.getSrcBusNo());
        }

    }

    @SuppressWarnings("unchecked")
    @Override
    protected Map<String, Object> getToleranceResult(List<Map<String, Object>> toleranceParams,
        String validateType) {
        // Compares the invoice-request field named first with the estimate-bill field named
        // second, so each pair must fit the validate type: price uses unitprice against
        // e_unitprice, amount uses amount against e_amount, and anything else compares num with
        // e_quantity.
        ToleranceMatchService service = new ToleranceMatchService();
        if ("price".equals(validateType)) {
            return service.getAllResult("sim_original_bill", "ar_busbill", "unitprice",
                "e_unitprice", toleranceParams);
        } else if ("amount".equals(validateType)) {
            return service.getAllResult("sim_original_bill", "ar_busbill", "amount", "e_amount",
                toleranceParams);
        } else {
            return service.getAllResult("sim_original_bill", "ar_busbill", "num", "e_quantity",
                toleranceParams);
        }
    }

    @Override
    protected void initValidataLevel() {
        // Reads all three execution controls in one query, one per check type. Flags are only ever
        // set to true here, so a disabled or absent control leaves the inherited flag at whatever
        // value it already held.
        DynamicObjectCollection execcontrols =
            QueryServiceHelper.query("arap_execcontrol", "number,enable",
                new QFilter[] {new QFilter("number", "in", new String[] {"SZJK-PRE-0115",
                    "SZJK-PRE-0116", "SZJK-PRE-0117"})});
        for (DynamicObject ctrl : execcontrols) {
            String number = ctrl.getString("number");
            if ("SZJK-PRE-0115".equals(number)) {
                if (ctrl.getBoolean("enable")) {
                    isValidataQty = true;
                }
            } else if ("SZJK-PRE-0117".equals(number)) {
                if (ctrl.getBoolean("enable")) {
                    isValidataPrice = true;
                }
            } else if ("SZJK-PRE-0116".equals(number)) {
                if (ctrl.getBoolean("enable")) {
                    isValidataAmt = true;
                }
            }
        }
    }

    /**
     * Besides returning parameters keyed by upstream entry, this fills srcBusEntryIds,
     * currentEntryIdToBusEntryIds and srcBusBillIds for the caller as side effects, and returns an
     * empty map when no upstream estimate entry is found.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected Map<Long, BusValidatorParam> getSourceBusBillMap(Set<Long> srcBusBillIds,
        Set<Long> srcBusEntryIds, DataSet currentBills,
        Map<Long, Long> currentEntryIdToBusEntryIds, String operateKey) {
        // 按单据分录下推，所以把单据ID、分录ID取出，用来找下游单据的上游单据ID
        // 为后面的数量、价格作容差匹配做准备
        Set<Long> simBillIds = new HashSet<>(16);
        Set<Long> simEntryIds = new HashSet<>(16);
        // Keyed by invoice-request entry id; if the data set holds the same entry twice, the later
        // row's quantity and amount replace the earlier one.
        Map<Long, Tuple<BigDecimal, BigDecimal>> currentBillQtyAndAmt = new HashMap<>(16);
        // 分录ID==》分录数量、金额
        for (Row row : currentBills) {
            currentBillQtyAndAmt.put(row.getLong("entryid"),
                Tuple.create(row.getBigDecimal("qty"), row.getBigDecimal("amount")));
            simBillIds.add(row.getLong("id"));
            simEntryIds.add(row.getLong("entryid"));
        }

        // 取开票申请单分录的上游暂估应收单分录
        if (simEntryIds.size() > 0) {
            // Resolves only the nearest upstream row of estimate-bill type for each
            // invoice-request entry; entries with no such link are absent from the result and take
            // no further part.
            Map<Long, Long> trgToBusEntryIds = BOTPNewHelper.loadNearSourceRowIds("sim_original_bill",
                this.getEntryKey(), simBillIds.toArray(new Long[0]), simEntryIds.toArray(new Long[0]),
                "ar_busbill");
            if (trgToBusEntryIds.size() > 0) {
                for (Entry<Long, Long> entrySet : trgToBusEntryIds.entrySet()) {
                    srcBusEntryIds.add(entrySet.getValue());
                    // Each invoice-request entry maps to one estimate entry, but several
                    // invoice-request entries may share the same estimate entry.
                    currentEntryIdToBusEntryIds.put(entrySet.getKey(), entrySet.getValue());
                }
            }
        }
        // Tested after the lookup, so it also covers bills that have entries none of which trace
        // back to an estimate bill.
        if (srcBusEntryIds.size() == 0) {
            return new HashMap<>(2);
        }

        // 上游暂估应收单ID
        DataSet srcBills = QueryServiceHelper.queryDataSet("paysecurity", this.getSrcEntity(), "id",
            new QFilter[] {new QFilter("entry.id", "in", srcBusEntryIds)}, null);
        // Collects the header ids of the estimate bills owning the matched entries, found by
        // querying the source entity on entry id.
        for (Row row : srcBills) {
            srcBusBillIds.add(row.getLong("id"));
        }

        // Inverts the entry mapping so each estimate entry lists every invoice-request entry drawn
        // from it; for example, current entries 11 and 12 both traced to estimate entry 7 give {7:
        // {11, 12}}, so both lines are set against one upstream line.
        Map<Long, Set<Long>> busToCurrentEntryIds = new HashMap<>(16);
        for (Entry<Long, Long> entry : currentEntryIdToBusEntryIds.entrySet()) {
            Long entryId = entry.getKey();
            Long busEntryId = entry.getValue();
            Set<Long> curEntryIds = busToCurrentEntryIds.get(busEntryId);
            if (curEntryIds == null) {
                curEntryIds = new HashSet<>(16);
                curEntryIds.add(entryId);
                busToCurrentEntryIds.put(busEntryId, curEntryIds);
            } else {
                curEntryIds.add(entryId);
            }
        }
        // The per-entry quantities and amounts gathered at the start are handed over here together
        // with the inverted entry mapping.
        return this.buildBusValidatorParam("ar_busbill", srcBusBillIds, srcBusEntryIds,
            busToCurrentEntryIds, currentBillQtyAndAmt);
    }

    /**
     * Left empty so no payment-property result is added for invoice-request bills, in line with
     * needSetPayproperty returning false.
     */
    @Override
    protected void validataPayproperty(List<BusValidatorResult> results,
        Map<Long, Long> currentEntryIdToBusEntryIds,
        Map<Long, BusValidatorParam> busValidatorParams) {
        // 开票申请单不需要校验款项性质
    }

    /**
     * 获取暂估应收超额信息提示文案信息
     *
     * @param result
     */
    @Override
    protected void writeAmtMessage(BusValidatorResult result) {
        // Unlike getMessage, this text points to the system parameter for estimate invoicing
        // excess control. An existing message is kept and this one is appended after a newline, so
        // a row failing several checks shows every reason.
        String message = String.format(
            ResManager.loadKDString("单据编号%1$s：明细第%2$s行，按暂估应收单%3$s查询的开票申请单、手工冲回的暂估应收冲回单金额累计值与暂估应收单金额的差异超过容差范围，请检查单据或前往基础服务云>公共设置>参数配置>系统参数>应收-启用暂估开票超额控制修改或配置容差范围。",
                "ArSimExcessBusValidator_3", "fi-arapcommon", new Object[0]),
            result.getBillNo(), result.getSeq(), result.getSrcBusNo());
        if (result.getMessage() == null) {
            result.setMessage(message);
        } else {
            result.setMessage(result.getMessage() + '\n' + message);
        }
    }

    @Override
    protected String getTargetEntity() {
        return "sim_original_bill";
    }

    @Override
    protected QFilter getFilter() {
        // Only invoice-request bills whose billsourcetype is "A" are loaded for validation.
        return new QFilter("billsourcetype", "=", "A");
    }

    @Override
    protected String getSelector() {
        // The aliases give the parent fixed column names, the same ones getSourceBusBillMap reads
        // from each row; num is read as qty and taxamount as taxamt.
        return "id,billno,orgid org,sim_original_bill_item.num qty,sim_original_bill_item.unitprice price,sim_original_bill_item.id entryid,sim_original_bill_item.seq seq,sim_original_bill_item.taxamount taxamt,sim_original_bill_item.amount amount";
    }

    @Override
    protected String getEntryKey() {
        // Must match the entry prefix used in getSelector, since it is also passed to the
        // upstream-row lookup.
        return "sim_original_bill_item";
    }

    @Override
    protected boolean needSetPayproperty() {
        // 开票申请单不需要校验款项性质
        return false;
    }
}
