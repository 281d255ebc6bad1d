/*
 * Shared helpers for invoice-cloud services: running a cloud action and turning a failed reply
 * into a business exception, loading invoices and the bills shown when viewing invoices, building
 * per-organization query parameters, deriving a bill's cloud key and collecting serial numbers.
 * Vouchers are traced in two steps: getInvoiceForVoucherMap links each serial-numbered invoice to
 * voucher ids found in ai_daptracker for the invoice and for the ap_finapbill and ap_payapply
 * bills carrying it, then getVoucherMap loads those gl_voucher records. updateInvoiceSynStatus
 * marks invoices synced only when their status-change time is unchanged.
 */
package kd.fi.arapcommon.invcloud.call;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.business.piaozone.info.InvoiceCloudCfg;
import kd.fi.arapcommon.business.piaozone.info.QueryInvoiceDetailInfo;
import kd.fi.arapcommon.business.piaozone.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.arapcommon.business.piaozone.kingdee.action.ActionResponse;
import kd.fi.arapcommon.business.piaozone.kingdee.action.IAction;

/**
 * <h1>调用发票云服务的抽象实现</h1>
 */
public abstract class AbstractCallCloudService implements ICallCloudService{

    protected static final String INVOICE_PAGE_SELECT_INVOICE = "selectInvoice";
    /**
     * <b>回调发票云</b><br>
     * <p>
     * - 执行操作<br>
     * - 响应为空或不成功时抛出业务异常<br>
     *
     * @param action 要执行的操作
     */
    protected void callBackInvCloud(IAction action) {
        String execute = action.execute();
        ActionResponse actionResponse = JSON.parseObject(execute, ActionResponse.class);
        if (actionResponse == null || !actionResponse.success()) {
            // The message comes from action.desc() when the reply parses to null, otherwise from
            // the reply's own description.
            String tipString;
            if (actionResponse == null) {
                tipString = ResManager.loadKDString("%s：执行失败", "AbstractInvoiceCloud_0", "fi-ap-common", action.desc());
            } else {
                tipString = actionResponse.getDescription();
            }
            throw new KDBizException(tipString);
        }
    }

    /**
     * <b>查询本地发票</b><br>
     *
     * @param invoiceIds 发票ID
     * @return 发票，ID为空时返回null
     */
    protected DynamicObject[] queryInvoices(List<Long> invoiceIds) {
        // Empty ids give null rather than an empty array, and getViewInvoiceBill passes that null
        // on for ap_invoice.
        if (ObjectUtils.isEmpty(invoiceIds)) {
            return null;
        }

        String selectors = "serialno,invoicecode,invoiceno,org,billno,istaxdeduction,org,imageno,changesynstatustime,buyertin";
        return BusinessDataServiceHelper.load("ap_invoice", selectors,
                new QFilter[]{new QFilter("id", "in", invoiceIds)});
    }

    /**
     * <b>构造查询云票池参数</b><br>
     * - 所属组织<br>
     * - 发票序列号<br>
     * - 组织对应的云平台税号和企业名称<br>
     *
     * @param orgForSerialMap 组织ID与发票序列号
     * @return 以组织ID为key的查询参数
     */
    protected Map<Long, QueryInvoiceDetailInfo> queryInvoiceDetailMap(Map<Long, String> orgForSerialMap) {
        // Empty input gives an empty map, not null.
        if (ObjectUtils.isEmpty(orgForSerialMap)) {
            return new HashMap<>(8);
        }

        Map<Long, QueryInvoiceDetailInfo> queryInvoiceDetailMap = new HashMap<>(64);
        for (Map.Entry<Long, String> invoiceMap : orgForSerialMap.entrySet()) {
            Long orgId = invoiceMap.getKey();
            // Configuration is read once per organization; the tax number and company name sent to
            // the cloud come from it, not from the invoices.
            InvoiceCloudCfg invoiceCloudCfg = KingdeeInvoiceCloudConfig.getConfig(orgId);
            QueryInvoiceDetailInfo detailInfo = new QueryInvoiceDetailInfo();
            String taxNo = invoiceCloudCfg.getTaxRegnum();
            detailInfo.setTaxNo(taxNo);
            detailInfo.setSerialNo(invoiceMap.getValue());
            String firmName = invoiceCloudCfg.getFirmname();
            detailInfo.setCompanyName(firmName);
            detailInfo.setOrgId(orgId);
            detailInfo.setBxdKey(null);
            // Keyed by organization, so each organization gets exactly one entry carrying the
            // serial-number string given for it, with bxdKey left null.
            queryInvoiceDetailMap.put(orgId, detailInfo);
        }
        return queryInvoiceDetailMap;
    }

    /**
     * <b>获取单据在云平台的写入key</b><br>
     * - 应付单、付款申请单、更换发票申请单取第一条有序列号的发票<br>
     * - 其他单据按发票ID构造key<br>
     * - 没有找到进行统一构造<br>
     *
     * @param entityName 单据实体标识
     * @param bill 单据
     * @return 云平台写入key
     */
    protected String getBillNoCachedInCloud(String entityName, DynamicObject bill) {

        // The key follows the first invoice entry that has a serial number: rows [invid 7 with
        // blank i_serialno, invid 9 with "S1"] give "ap_invoice_9".
        if ("ap_finapbill".equals(entityName) || "ap_payapply".equals(entityName)) {
            DynamicObjectCollection invEntries = bill.getDynamicObjectCollection("inventry");
            for (DynamicObject invEntry : invEntries) {
                if (!ObjectUtils.isEmpty(invEntry.getString("i_serialno"))) {
                    // 单据上有序号不为空的发票
                    long invPk = invEntry.getLong("invid");
                    return "ap_invoice_" + invPk;
                }
            }
        } else if ("ap_replaceinvapply".equals(entityName)) {
            // For a replacement application only new-invoice rows are searched; old-invoice rows
            // are ignored.
            DynamicObjectCollection newInvEntry = bill.getDynamicObjectCollection("newinventry");
            for (DynamicObject newInvRow : newInvEntry) {
                if (!ObjectUtils.isEmpty(newInvRow.getString("n_serialno"))) {
                    // 单据上有序号不为空的发票
                    long invPk = newInvRow.getLong("n_invid");
                    return "ap_invoice_" + invPk;
                }
            }
        } else {
            // Any other entity uses the bill's own id, so an ap_invoice with id 55 maps to
            // "ap_invoice_55"; this branch always returns.
            long id = bill.getLong("id");
            return "ap_invoice_" + id;
        }
        // Reached only when no entry row has a serial number; the entity name plus a 32-character
        // hex UUID differs on every call, so this key cannot be rebuilt later.
        String uid = UUID.randomUUID().toString().replace("-", "");
        return entityName + "_" + uid;
    }

    /**
     * <b>查询查看发票所需的单据</b><br>
     * - 按单据类型加载对应的发票字段<br>
     *
     * @param billIds 单据ID
     * @param entityName 单据实体标识
     * @return 单据
     */
    protected DynamicObject[] getViewInvoiceBill(List<Long> billIds, String entityName) {
        // Each entity loads only the entry fields that getBillAllSerialNo and
        // getBillNoCachedInCloud read for it; ap_payapply carries settleorg instead of org, and
        // ap_replaceinvapply needs both old and new invoice entries.
        if ("ap_invoice".equals(entityName)) {
            return queryInvoices(billIds);
        }
        else if ("ap_payapply".equals(entityName)) {
            String selectors = "billno,settleorg,inventry.invid,inventry.i_serialno";
            return BusinessDataServiceHelper.load(entityName, selectors,
                    new QFilter[]{new QFilter("id", "in", billIds)});
        }
        else if ("ap_replaceinvapply".equals(entityName)) {
            String selectors = "billno,org,oldinventry.o_invid,oldinventry.o_serialno,newinventry.n_invid,newinventry.n_serialno";
            return BusinessDataServiceHelper.load(entityName, selectors,
                    new QFilter[]{new QFilter("id", "in", billIds)});
        }
        // Every other entity, ap_finapbill included, must have an org field and an inventry entry
        // with invid and i_serialno.
        String selectors = "billno,org,inventry.invid,inventry.i_serialno";
        return BusinessDataServiceHelper.load(entityName, selectors,
                new QFilter[]{new QFilter("id", "in", billIds)});
    }

    /**
     * <b>获取发票对应的凭证</b><br>
     * <p>
     * - 只拿有序列号的发票<br>
     * - 收集发票自身、应付单和付款申请单生成的凭证<br>
     * - 返回key发票id，value凭证id列表<br>
     *
     * @param allInvoiceIds 发票ID
     * @return 发票与凭证的对应关系
     */
    protected Map<Long, List<Long>> getInvoiceForVoucherMap(List<Long> allInvoiceIds) {

        // Only invoices with a non-empty serial number get a key; the others are absent from the
        // result rather than mapped to an empty list.
        Map<Long, List<Long>> invoiceForVoucherMap = new HashMap<>(8);
        DataSet invoiceDataSet =
                QueryServiceHelper.queryDataSet("query_inv_org", "ap_invoice", "id,org,serialno",
                        new QFilter[] {new QFilter("id", "in", allInvoiceIds)}, "");
        Set<Long> orgIds = new HashSet<>(8);
        // 只拿有序列号的发票信息
        List<Long> invoiceIds = new ArrayList<>(32);
        for (Row invoice : invoiceDataSet) {
            if (!ObjectUtils.isEmpty(invoice.getString("serialno"))) {
                orgIds.add(invoice.getLong("org"));
                invoiceIds.add(invoice.getLong("id"));
            }
        }
        // With no serial-numbered invoice the map is empty and no tracker or bill query runs.
        if (invoiceIds.isEmpty()) {
            return invoiceForVoucherMap;
        }
        for (Long invoiceId : invoiceIds) {
            // 防止空指针
            invoiceForVoucherMap.put(invoiceId, new ArrayList<>(8));
        }
        // First source: vouchers generated from the invoices themselves, found through tracker
        // rows whose sourcebillid is the invoice id.
        DataSet dapTrackerDataSet =
                QueryServiceHelper.queryDataSet("query_inv_voucher", "ai_daptracker", "sourcebillid,voucherid",
                        new QFilter[] {new QFilter("sourcebillid", "in", invoiceIds)},
                        "");
        for (Row dapTracker : dapTrackerDataSet) {
            Long sourceBillId = dapTracker.getLong("sourcebillid");
            // Every sourcebillid here is one of invoiceIds, all pre-seeded above, so get never
            // returns null.
            List<Long> voucherIds = invoiceForVoucherMap.get(sourceBillId);
            voucherIds.add(dapTracker.getLong("voucherid"));
        }
        // Second source: ap_finapbill bills in the same organizations whose invoice entries
        // reference these invoices.
        QFilter filter = new QFilter("org", "in", orgIds);
        filter.and(new QFilter("inventry.invid", "in", invoiceIds));
        DataSet finApDataSet =
                QueryServiceHelper.queryDataSet("query_finap", "ap_finapbill", "id,inventry.invid",
                        new QFilter[] {filter}, "");
        Map<Long, List<Long>> invoiceForFinApMap = new HashMap<>(8);
        List<Long> allFinApBillIds = new ArrayList<>(32);
        for (Row finAp : finApDataSet) {
            Long invId = finAp.getLong("inventry.invid");
            Long billId = finAp.getLong("id");
            // An invoice on two bills collects both bill ids; a bill id is also added to
            // allFinApBillIds once per matching entry row.
            List<Long> finApBillIds = invoiceForFinApMap.getOrDefault(invId, new ArrayList<>(8));
            finApBillIds.add(billId);
            invoiceForFinApMap.put(invId, finApBillIds);
            allFinApBillIds.add(billId);
        }
        if (!invoiceForFinApMap.isEmpty()) {
            DataSet finApTrackerDataSet =
                    QueryServiceHelper.queryDataSet("query_finAp_voucher", "ai_daptracker", "sourcebillid,voucherid",
                            new QFilter[] {new QFilter("sourcebillid", "in", allFinApBillIds)}, "");
            Map<Long, Long> finApForVoucherMap = new HashMap<>(8);
            for (Row dapTrack : finApTrackerDataSet) {
                // One voucher is kept per bill: if the tracker has several rows for a bill, the
                // last row read wins.
                finApForVoucherMap.put(dapTrack.getLong("sourcebillid"), dapTrack.getLong("voucherid"));
            }
            if (!finApForVoucherMap.isEmpty()) {
                for (Map.Entry<Long, List<Long>> entry : invoiceForFinApMap.entrySet()) {
                    Long invoiceId = entry.getKey();
                    List<Long> finApBillIds = entry.getValue();
                    for (Long finApBillId : finApBillIds) {
                        Long voucherId = finApForVoucherMap.get(finApBillId);
                        // Null means the bill has no tracker row, and a zero id is skipped as
                        // well.
                        if (voucherId == null || voucherId == 0) {
                            continue;
                        }
                        // invoiceId came through the invoiceIds filter, so its list was
                        // pre-seeded.
                        List<Long> voucherIds = invoiceForVoucherMap.get(invoiceId);
                        voucherIds.add(voucherId);
                    }
                }
            }
        }
        // 构造支付申请单发票凭证
        QFilter applyFilter = new QFilter("settleorg", "in", orgIds);
        // Third source: ap_payapply bills, matched on settleorg rather than org.
        applyFilter.and(new QFilter("inventry.invid", "in", invoiceIds));
        DataSet applyDataSet =
                QueryServiceHelper.queryDataSet("query_apply", "ap_payapply", "id,inventry.invid",
                        new QFilter[] {applyFilter}, "");
        Map<Long, Long> invoiceForApplyMap = new HashMap<>(8);
        for (Row apply : applyDataSet) {
            Long invId = apply.getLong("inventry.invid");
            Long billId = apply.getLong("id");
            // One application is kept per invoice: if two applications carry the same invoice,
            // only the last row read is used.
            invoiceForApplyMap.put(invId, billId);
        }

        // Early returns from here on still keep the invoice and ap_finapbill vouchers already
        // added.
        if (invoiceForApplyMap.isEmpty()) {
            return invoiceForVoucherMap;
        }
        DataSet applyTrackerDataSet =
                QueryServiceHelper.queryDataSet("query_apply_voucher", "ai_daptracker", "sourcebillid,voucherid",
                        new QFilter[] {new QFilter("sourcebillid", "in", invoiceForApplyMap.values())}, "");
        Map<Long, Long> applyForVoucherMap = new HashMap<>(8);
        for (Row dapTrack : applyTrackerDataSet) {
            // As with ap_finapbill, a later tracker row for the same application replaces an
            // earlier one.
            applyForVoucherMap.put(dapTrack.getLong("sourcebillid"), dapTrack.getLong("voucherid"));
        }
        if (applyForVoucherMap.isEmpty()) {
            return invoiceForVoucherMap;
        }
        for (Map.Entry<Long, Long> entry : invoiceForApplyMap.entrySet()) {
            Long invoiceId = entry.getKey();
            Long applyId = entry.getValue();
            Long voucherId = applyForVoucherMap.get(applyId);
            if (voucherId == null || voucherId == 0) {
                continue;
            }
            // Same pre-seeding guarantee as above, since these invoice ids also came through the
            // invoiceIds filter.
            List<Long> voucherIds = invoiceForVoucherMap.get(invoiceId);
            voucherIds.add(voucherId);
        }
        return invoiceForVoucherMap;
    }

    /**
     * <b>查询凭证信息</b><br>
     *
     * @param invoiceForVoucherMap 发票与凭证的对应关系
     * @return 以凭证ID为key的凭证
     */
    protected Map<Long, DynamicObject> getVoucherMap(Map<Long, List<Long>> invoiceForVoucherMap) {
        // A set, so a voucher reached through both an invoice and one of its bills is loaded once.
        Set<Long> voucherIds = new HashSet<>(32);
        for (Map.Entry<Long, List<Long>> entry : invoiceForVoucherMap.entrySet()) {
            voucherIds.addAll(entry.getValue());
        }
        String selectors = "id,billno,period,bizdate,bookeddate";
        DynamicObject[] vouchers = BusinessDataServiceHelper.load("gl_voucher", selectors,
                new QFilter[] {new QFilter("id", "in", voucherIds)});

        // Vouchers that are not found are simply absent from the map, so callers must expect
        // misses for ids in invoiceForVoucherMap.
        return Arrays.stream(vouchers).collect(Collectors.toMap(v -> v.getLong("id"), Function.identity()));
    }

    /**
     * <b>更新发票的同步状态为已同步</b><br>
     * - 查询发票最新状态<br>
     * - 发票同步状态设置为hassynchro 已同步<br>
     *
     * @param needUpdateSynStatusInvs 待更新的发票
     */
    protected void updateInvoiceSynStatus(List<DynamicObject> needUpdateSynStatusInvs) {
        if (needUpdateSynStatusInvs.isEmpty()) {
            return;
        }
        // Current rows are reloaded by id so the check below compares against what is stored now,
        // not against the caller's copies.
        Set<Long> invoiceIds =
                needUpdateSynStatusInvs.stream().map(inv -> inv.getLong("id")).collect(Collectors.toSet());
        DynamicObject[] invoices = BusinessDataServiceHelper.load("ap_invoice", "synstatus,changesynstatustime",
                new QFilter[] {new QFilter("id", "in", invoiceIds)});
        Map<Long, DynamicObject> invoiceMap =
                Arrays.stream(invoices).collect(Collectors.toMap(e -> e.getLong("id"), Function.identity()));
        List<DynamicObject> toSaveInvoices = new ArrayList<>(32);
        for (DynamicObject needUpdateSynStatusInv : needUpdateSynStatusInvs) {
            DynamicObject latestInvoice = invoiceMap.get(needUpdateSynStatusInv.getLong("id"));
            // 同步状态变更时间未变时才更新为已同步
            if (latestInvoice != null) {
                // Equal times mean nothing changed the status since the caller read the invoice;
                // if the time moved on, the invoice is left alone so a newer status is not
                // overwritten.
                if (latestInvoice.getDate("changesynstatustime").compareTo(needUpdateSynStatusInv.getDate("changesynstatustime")) == 0) {
                    latestInvoice.set("synstatus", "hassynchro");
                    toSaveInvoices.add(latestInvoice);
                }
            }
        }
        if (!toSaveInvoices.isEmpty()) {
            // All qualifying invoices are saved in one call; nothing is saved when none qualify.
            SaveServiceHelper.save(toSaveInvoices.toArray(new DynamicObject[0]));
        }
    }

    /**
     * <b>获取场景下所有发票序列号</b><br>
     * <p>
     * - 每个场景实体去获取对应的序列号<br>
     * - 发票的序列号 <br>
     * - 更换发票申请单的新旧发票序列号 <br>
     * - 其他单据的发票分录序列号 <br>
     * - 去重，拆分<br>
     *
     * @param bills 单据
     * @param entityName 单据实体标识
     * @return 发票序列号
     */
    protected Set<String> getBillAllSerialNo(DynamicObject[] bills, String entityName) {
        // A set, so a serial number found on several bills or rows is kept once.
        Set<String> serialNos = new HashSet<>(16);
        for (DynamicObject bill : bills) {
            if ("ap_invoice".equals(entityName)) {
                String serialNo = bill.getString("serialno");
                // A serial field can hold several comma-separated numbers: "A,B" adds both A and
                // B.
                String[] split = StringUtils.split(serialNo, ",");
                serialNos.addAll(Arrays.asList(split));
            } else if ("ap_replaceinvapply".equals(entityName)) {
                DynamicObjectCollection oldInvEntry = bill.getDynamicObjectCollection("oldinventry");
                for (DynamicObject oldInvRow : oldInvEntry) {
                    String serialNo = oldInvRow.getString("o_serialno");
                    if (!ObjectUtils.isEmpty(serialNo)) {
                        String[] split = StringUtils.split(serialNo, ",");
                        serialNos.addAll(Arrays.asList(split));
                    }
                }
                DynamicObjectCollection newInvEntry = bill.getDynamicObjectCollection("newinventry");
                for (DynamicObject newInvRow : newInvEntry) {
                    String serialNo = newInvRow.getString("n_serialno");
                    if (!ObjectUtils.isEmpty(serialNo)) {

                        String[] split = StringUtils.split(serialNo, ",");
                        serialNos.addAll(Arrays.asList(split));
                    }
                }
            } else {
                // Every other entity reads i_serialno from inventry, matching the fields
                // getViewInvoiceBill loads for it.
                DynamicObjectCollection invEntries = bill.getDynamicObjectCollection("inventry");
                for (DynamicObject invEntry : invEntries) {
                    String iSerialNo = invEntry.getString("i_serialno");
                    if (!ObjectUtils.isEmpty(iSerialNo)) {
                        String[] split = StringUtils.split(iSerialNo, ",");
                        serialNos.addAll(Arrays.asList(split));
                    }
                }
            }
        }
        return serialNos;
    }

}
