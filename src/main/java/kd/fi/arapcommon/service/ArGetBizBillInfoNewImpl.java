/*
 * Builds, for a set of receivable bills (ar_finarbill), a map from each bill id to JSON
 * descriptions of the VAT invoices (sim_vatinvoice) that sit directly downstream of it.
 * getBizBillTicketList loads the bills and their entry ids and asks BOTPHelper for the nearest
 * downstream invoice ids per bill. It then reads all those invoices in one query and joins in
 * contract numbers from upstream sales contracts (getContractInfoMap) and a fixed invoice-type
 * table (getInvoiceTypeMap). A bill gets a key only if at least one of its invoices is found and
 * has a type present in that table, so empty input or no match yields an empty map.
 */
package kd.fi.arapcommon.service;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.ext.fi.aef.GetBizBillInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.util.StringUtils;

/**
 * 获取应收单去向单据信息服务类,取sim_vatinvoice的单据
 */
public class ArGetBizBillInfoNewImpl implements GetBizBillInfo {

    private static final Log logger = LogFactory.getLog(ArGetBizBillInfoNewImpl.class);

    @Override
    public Map<Long, List<JSONObject>> getBizBillTicketList(String billType, Set<Long> billIds) {
        logger.info("ArGetBizBillInfoNewImpl ar_param-billType:" + billType + " billIds:" + billIds);
        Map<Long, List<JSONObject>> result = new HashMap<>(billIds.size());
        // 如果单据类型或单据ids为空，直接返回
        if (StringUtils.isEmpty(billType) || ObjectUtils.isEmpty(billIds)) {
            return result;
        }
        // 查询应收单实体
        DynamicObject[] finArBills = BusinessDataServiceHelper.load("ar_finarbill", "org,currency,bookdate,entry.id", new QFilter[]{new QFilter("id", "in", billIds)});
        // 如果没有查到数据，直接返回
        if (finArBills.length == 0) {
            // Ids that match no stored bill are simply absent here; when none match, the empty map
            // is returned and no BOTP lookup is made.
            return result;
        }

        // 存储单据id和单据体id的集合
        Set<Long> idSet = new HashSet<>(8);
        Set<Long> entryIdSet = new HashSet<>(8);
        // The id sets come from the loaded bills, not from billIds, so only existing bills and
        // their entry rows are passed to the downstream lookup.
        for (DynamicObject bill : finArBills) {
            idSet.add(bill.getLong("id"));
            DynamicObjectCollection entryColl = bill.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entryColl) {
                entryIdSet.add(entry.getLong("id"));
            }
        }

        // 查询应收单的去向单据
        Map<Long, List<Long>> tarInvoiceMap = BOTPHelper.loadNearTarBillIds("ar_finarbill", "entry",
                idSet.toArray(new Long[0]), entryIdSet.toArray(new Long[0]), "sim_vatinvoice");

        // 如果有增值票信息，才取获取相应的数据
        if (tarInvoiceMap.size() > 0) {
            // 将应收单按id存入map
            Map<Long, DynamicObject> finArBillMap = new HashMap<>(32);
            // Indexed by id so the per-invoice loop below can read org, currency and bookdate of
            // the owning bill without searching the array.
            for (DynamicObject finArBill : finArBills) {
                finArBillMap.put(finArBill.getLong("id"), finArBill);
            }

            // 根据应收单id分别查询关联的合同信息
            Map<Long, List<String>> contractInfoMap = getContractInfoMap(billIds);

            // 获取需要展示的增值票填写的code
            Map<String, String> invoiceTypeMap = getInvoiceTypeMap();

            // All invoice ids of all bills are flattened into one list so a single IN query
            // fetches every invoice.
            List<Long> tarInvoiceIdList = new ArrayList<>(10);
            for (Map.Entry<Long, List<Long>> entry : tarInvoiceMap.entrySet()) {
                tarInvoiceIdList.addAll(entry.getValue());
            }
            // 查询增值票信息
            DataSet vatinvoiceDataSet = QueryServiceHelper.queryDataSet("querysim_vatinvoice", "sim_vatinvoice", "id,invoicecode,invoiceno,invoicetype,orderno", new QFilter[]{new QFilter("id", "in", tarInvoiceIdList)}, "");

            // 将增值票信息转换成map
            Map<Long, Map<String, String>> vatinvoiceMap = new HashMap<>(tarInvoiceIdList.size());
            // The finally block closes the DataSet even if reading a row throws.
            try {
                for (Row row : vatinvoiceDataSet) {
                    Map<String, String> propMap = new HashMap<>(4);
                    propMap.put("invoicecode", row.getString("invoicecode"));
                    propMap.put("invoiceno", row.getString("invoiceno"));
                    // The invoice's orderno is stored under the key serialno; it later feeds
                    // uniquecode and, for some types, seqno.
                    propMap.put("serialno", row.getString("orderno"));
                    propMap.put("invoicetype", row.getString("invoicetype"));
                    vatinvoiceMap.put(row.getLong("id"), propMap);
                }
            } finally {
                vatinvoiceDataSet.close();
            }
            logger.info("vatinvoiceMap:" + vatinvoiceMap);
            // 如果没有增值票信息，直接返回
            if (vatinvoiceMap.isEmpty()) {
                // Downstream links exist but none of the linked invoices were returned by the
                // query, so no bill can get an entry.
                return result;
            }

            for (Map.Entry<Long, List<Long>> entry : tarInvoiceMap.entrySet()) {
                Long billId = entry.getKey();
                // 获取对应的应收单信息
                DynamicObject finArBill = finArBillMap.get(billId);

                // 获取增值票id并遍历
                List<Long> vatinvoiceIds = entry.getValue();
                // Null when the bill has no upstream sales contract; contractnumber then becomes
                // an empty string.
                List<String> contractList = contractInfoMap.get(billId);
                List<JSONObject> invoiceJsonList = new ArrayList<>(vatinvoiceIds.size());
                // 遍历增值票id
                for (Long vatinvoiceId : vatinvoiceIds) {
                    Map<String, String> propMap = vatinvoiceMap.get(vatinvoiceId);
                    // 如果没有对应的增值票信息跳过
                    if (propMap == null) {
                        // Skips invoice ids the query did not return.
                        continue;
                    }
                    // 获取增值票类型
                    String invoicetype = propMap.get("invoicetype");
                    if (StringUtils.isEmpty(invoicetype)) {
                        continue;
                    }
                    // Codes are matched exactly: "028" gives inv_spcl_receiver and "PLANE" gives
                    // atr_receiver, while any code not in the table gives null and the invoice is
                    // dropped.
                    String type = invoiceTypeMap.get(invoicetype);
                    // 如果不是需要展示的增值票类型，直接跳过
                    if (type == null) {
                        continue;
                    }
                    // 构建发票json
                    JSONObject invoiceJson = new JSONObject();
                    // 存储发票类型
                    invoiceJson.put("tickettype", type);
                    // 存储唯一标识
                    invoiceJson.put("uniquecode", propMap.get("serialno"));
                    // 存储合同编号
                    invoiceJson.put("contractnumber", contractList != null && !contractList.isEmpty() ? String.join(",", contractList) : "");
                    // 存储是否对应 根据是否有发票代码与发票号码进行匹配
                    invoiceJson.put("MatchingStateBetweenBusinessDocumentsAndVatEInvoice", StringUtils.isEmpty(propMap.get("invoicecode")) || StringUtils.isEmpty(propMap.get("invoiceno")) ? "false" : "true");
                    // 存储文件路径
                    invoiceJson.put("fileurl", " ");
                    // 存储增值票id
                    invoiceJson.put("billid", vatinvoiceId);
                    // 普通、专用和通行费增值票存储发票代码和发票号码，
                    // 其他存储序号
                    if ("inv_ord_receiver".equals(type) || "inv_spcl_receiver".equals(type) || "inv_tlf_receiver".equals(type)) {
                        // For the ordinary, special and toll types seqno is invoice code followed
                        // directly by invoice number, e.g. code "C1" and number "N2" give "C1N2".
                        invoiceJson.put("seqno", propMap.get("invoicecode") + propMap.get("invoiceno"));
                    } else {
                        // The train and plane types use the orderno value instead.
                        invoiceJson.put("seqno", propMap.get("serialno"));
                    }
                    // 存储批次号
                    invoiceJson.put("batchcode", " ");
                    // 存储业务单元
                    invoiceJson.put("org", finArBill.getLong("org.id"));
                    // 存储成本核算公司
                    invoiceJson.put("costcompany", finArBill.getLong("org.id"));
                    // 存储币别
                    invoiceJson.put("currency", finArBill.getLong("currency.id"));
                    // 存储账务日期
                    invoiceJson.put("bookdate", finArBill.getDate("bookdate"));
                    // 将结果加入list
                    invoiceJsonList.add(invoiceJson);
                }
                // 将结果加入map
                if (!invoiceJsonList.isEmpty()) {
                    // A bill whose invoices were all skipped gets no key, so callers see absence
                    // rather than an empty list.
                    result.put(billId, invoiceJsonList);
                }
            }
        }

        logger.info("ArGetBizBillInfoNewImpl ar_getBizBillTicketList-result:" + result);
        return result;
    }

    /**
     * Maps each receivable bill id to the billno values of its nearest upstream sales contracts
     * (conm_salcontract), keeping the order of ids returned by BOTPHelper. When no upstream
     * contract is found the map is empty, so callers must expect a null list per bill.
     */
    private Map<Long, List<String>> getContractInfoMap(Set<Long> ids) {
        Map<Long, List<String>> contractInfoMap = new HashMap<>(8);
        // 查询上游单据合同信息
        Map<Long, List<Long>> sourceBillMap = BOTPHelper.loadNearUpBillIds("ar_finarbill", "conm_salcontract", ids.toArray(new Long[0]));
        if (sourceBillMap != null && sourceBillMap.size() > 0) {
            List<Long> contractIdList = new ArrayList<>();
            for (Map.Entry<Long, List<Long>> entry : sourceBillMap.entrySet()) {
                contractIdList.addAll(entry.getValue());
            }
            // One query resolves the billno of every linked contract; a bill linked to two
            // contracts gets both numbers, later joined with commas.
            DataSet contractDatsSet = QueryServiceHelper.queryDataSet("querycontract", "conm_salcontract", "id,billno", new QFilter[]{new QFilter("id", "in", contractIdList)}, "");
            Map<Long, String> contractBillnoMap = new HashMap<>(contractIdList.size());
            try {
                for (Row row : contractDatsSet) {
                    contractBillnoMap.put(row.getLong("id"), row.getString("billno"));
                }
            } finally {
                contractDatsSet.close();
            }
            for (Map.Entry<Long, List<Long>> entry : sourceBillMap.entrySet()) {
                Long billId = entry.getKey();
                List<Long> contractBillIds = entry.getValue();
                List<String> contractBillNos = new ArrayList<>(contractBillIds.size());
                for (Long contractBillId : contractBillIds) {
                    contractBillNos.add(contractBillnoMap.get(contractBillId));
                }
                contractInfoMap.put(billId, contractBillNos);
            }
        }
        logger.info("ar_contractInfoMap:" + contractInfoMap);
        return contractInfoMap;
    }

    /**
     * Rebuilt on every call; five invoicetype codes map to the ticket type strings placed in
     * tickettype and used to pick how seqno is built.
     */
    private Map<String, String> getInvoiceTypeMap() {
        Map<String, String> invoiceTypeMap = new HashMap<>(8);
        invoiceTypeMap.put("026", "inv_ord_receiver");
        invoiceTypeMap.put("028", "inv_spcl_receiver");
        invoiceTypeMap.put("TRAIN", "rai_receiver");
        invoiceTypeMap.put("PLANE", "atr_receiver");
        invoiceTypeMap.put("TOLL", "inv_tlf_receiver");
        return invoiceTypeMap;
    }
}
