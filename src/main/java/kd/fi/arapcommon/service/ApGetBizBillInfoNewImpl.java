/*
 * Builds, for each accounts-payable financial bill that has invoice entries, a list of JSON
 * invoice records keyed by bill id, answering the GetBizBillInfo contract. getBizBillTicketList
 * loads the bills and gathers their detail-entry ids. It then resolves three lookups before
 * building records: purchase-contract numbers from getContractInfoMap, a fixed-asset
 * depreciation-method name from getFaInfoMap, and ticket types from getInvoiceTypeMap. Once the
 * records exist, getXbrlUrl queries the invoice cloud by organisation and serial number and adds
 * file URLs and red-invoice flags to matching records in place. The lookup helpers share no state
 * and take all their inputs as arguments.
 */
package kd.fi.arapcommon.service;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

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
import kd.fi.arapcommon.business.piaozone.info.InvoiceVO;
import kd.fi.arapcommon.enums.APSettleStatusEnum;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.invcloud.CallCloudHelper;
import kd.fi.arapcommon.util.DateUtils;
import kd.fi.arapcommon.util.StringUtils;

public class ApGetBizBillInfoNewImpl implements GetBizBillInfo {
    private static final Log logger = LogFactory.getLog(ApGetBizBillInfoNewImpl.class);

    /**
     * Returns null when the bill type or the id set is empty, but an empty map when no bills load
     * or none has invoice entries, so callers must handle both. billType is only checked for
     * emptiness; the entity read is always ap_finapbill.
     */
    @Override
    public Map<Long, List<JSONObject>> getBizBillTicketList(String billType, Set<Long> billIds) {
        logger.info("ApGetBizBillInfoNewImpl ap_param-billType:" + billType + " billIds:" + billIds);
        if (StringUtils.isEmpty(billType) || ObjectUtils.isEmpty(billIds)) {
            return null;
        }

        Map<Long, List<JSONObject>> result = new HashMap<>(billIds.size());

        // The selector list limits what load reads, so a new field read below from the bill or its
        // invoice entries belongs here too.
        String selectors = "org,billtypeid,settlestatus,i_invoicetype,i_invoicecode,i_invoiceno,i_serialno,i_invoicedate,i_pricetaxtotal,i_currency,i_asstactname,i_istaxdeduction,currency,invid,bookdate,detailentry.id";
        DynamicObject[] bills = BusinessDataServiceHelper.load("ap_finapbill", selectors, new QFilter[] {new QFilter("id", "in", billIds)});

        if (bills.length == 0) {
            return result;
        }
        // Bills with no invoice entries are dropped here and never appear in the result.
        List<DynamicObject> relateInvoiceBills = Arrays.stream(bills).filter(apBill -> apBill.getDynamicObjectCollection("inventry").size() > 0).collect(Collectors.toList());

        logger.info("ap_relateInvoiceBills:" + relateInvoiceBills.size());
        if (relateInvoiceBills.isEmpty()) {
            logger.info("ap_getBizBillTicketList-result:" + result);
            return result;
        }

        // billIdMap is used only for its key set, which removes duplicate bill ids. entryIdSet
        // collects every detail-entry id across bills so the contract lookup can trace upstream by
        // entry.
        Map<Long, DynamicObject> billIdMap = new HashMap<>(8);
        Set<Long> entryIdSet = new HashSet<>(8);
        for (DynamicObject bill : relateInvoiceBills) {
            long billId = bill.getLong("id");
            DynamicObjectCollection entryColl = bill.getDynamicObjectCollection("detailentry");
            for (DynamicObject entry : entryColl) {
                entryIdSet.add(entry.getLong("id"));
            }

            billIdMap.put(billId, bill);
        }

        // ids holds only bills that have invoice entries, so the contract and asset lookups skip
        // the rest.
        Set<Long> ids = billIdMap.keySet();
        // 合同信息
        Map<Long, List<String>> contractInfoMap = getContractInfoMap(ids, entryIdSet);

        // 固定资产信息
        Map<Long, String> faInfoMap = getFaInfoMap(relateInvoiceBills);

        // 发票类型
        Map<String, String> invoiceTypeMap = getInvoiceTypeMap();

        // A bill whose invoice entries are all skipped adds no key to result.
        for (DynamicObject bill : relateInvoiceBills) {
            List<String>  contractList = contractInfoMap.get(bill.getLong("id"));
            String faInfo = faInfoMap.get(bill.getLong("id"));
            String settleStatus = bill.getString("settlestatus");

            DynamicObjectCollection inventries = bill.getDynamicObjectCollection("inventry");
            List<JSONObject> billInvoiceList = new ArrayList<>(inventries.size());
            for (DynamicObject inventry : inventries) {
                String invoiceCode = inventry.getString("i_invoicecode");
                String invoiceNo = inventry.getString("i_invoiceno");
                String invoicetype = inventry.getString("i_invoicetype");

                // An entry with a blank type code, or a code missing from invoiceTypeMap, is
                // skipped. For example, SE maps to inv_spcl_receiver, while an unlisted code drops
                // the entry.
                if (StringUtils.isEmpty(invoicetype)) {
                    continue;
                }

                String type = invoiceTypeMap.get(invoicetype);
                if (type == null) {
                    continue;
                }

                String invoiceDate = DateUtils.formatString(inventry.getDate("i_invoicedate"), "yyyy-MM-dd");

                JSONObject invoiceJson = new JSONObject();
                invoiceJson.put("costcompany", bill.getLong("org.id"));
                // hasbeenpaid is 1 only when the bill's settle status equals the SETTLED enum
                // value; any other status gives 0.
                String isPaid = APSettleStatusEnum.SETTLED.getValue().equals(settleStatus) ? "1" : "0";
                invoiceJson.put("hasbeenpaid", isPaid);
                invoiceJson.put("tickettype", type);
                // seqNo, with a capital N, carries the raw serial number and is the key getXbrlUrl
                // uses to match cloud invoices. It is separate from the lowercase seqno set below.
                invoiceJson.put("seqNo", inventry.getString("i_serialno"));
                // 唯一识别码
                invoiceJson.put("uniquecode", (!StringUtils.isEmpty(invoiceCode) && !StringUtils.isEmpty(invoiceNo)) ? invoiceCode + invoiceNo : "");
                // 合同号
                invoiceJson.put("contractnumber", (contractList == null || contractList.isEmpty()) ? "" : String.join(",", contractList));
                // Set to 1 only when both code and number are non-empty, the same test used for
                // uniquecode. For code 0441 and number 123, uniquecode is 0441123 and this flag is
                // 1.
                invoiceJson.put("MatchingStateBetweenBusinessDocumentsAndVatEInvoice", (!StringUtils.isEmpty(invoiceCode) && !StringUtils.isEmpty(invoiceNo)) ? "1" : "0");
                // faInfo is null for bills that are not asset bills, or whose asset cards give no
                // depreciation method name.
                invoiceJson.put("DepreciationMethodsOfFixedAssetsAndAmortizationMethodsOfIntangibleAssets", faInfo);
                invoiceJson.put("billdate", invoiceDate);
                invoiceJson.put("paidamt", inventry.getBigDecimal("i_pricetaxtotal"));
                invoiceJson.put("invoicenumber", invoiceNo);
                // A null invoiceCode is treated as empty. The value is the code and number joined,
                // then reversed, so 0441 and 123 give "3211440".
                StringBuilder builder = new StringBuilder(invoiceCode == null ? "" : invoiceCode);
                builder.append(invoiceNo);
                invoiceJson.put("einvoiceid", builder.reverse().toString());
                invoiceJson.put("hasbeenchecked", "1");
                // A negative price-tax total marks the invoice as red. getXbrlUrl may later
                // overwrite this with true or false taken from the cloud record.
                invoiceJson.put("isredinvoice", inventry.getBigDecimal("i_pricetaxtotal").signum() < 0 ? "1" : "0");
                invoiceJson.put("billid", inventry.getLong("invid"));
                // For ordinary, special and toll invoices, seqno is the code and number joined;
                // every other type uses the serial number.
                if ("inv_ord_receiver".equals(type) || "inv_spcl_receiver".equals(type) || "inv_tlf_receiver".equals(type)) {
                    invoiceJson.put("seqno", invoiceCode + invoiceNo);
                }
                else {
                    invoiceJson.put("seqno", inventry.getString("i_serialno"));
                }

                invoiceJson.put("batchcode", " ");
                invoiceJson.put("org", bill.getLong("org.id"));
                invoiceJson.put("costcompany", bill.getLong("org.id"));
                invoiceJson.put("currency", bill.getLong("currency.id"));
                invoiceJson.put("bookdate", bill.getDate("bookdate"));

                billInvoiceList.add(invoiceJson);
            }
            if (billInvoiceList.isEmpty()) {
                continue;
            }
            result.put(bill.getLong("id"), billInvoiceList);
        }

        // Runs after all records are built, because it changes them in place through the result
        // map.
        getXbrlUrl(result);

        logger.info("ap_getBizBillTicketList-result:" + result);
        return result;
    }

    /**
     * Enriches records already in result. It re-queries each bill's org and invoice-entry serial
     * numbers rather than reading them from the JSON.
     */
    private void getXbrlUrl(Map<Long, List<JSONObject>> result) {
        if (result == null || result.size() == 0) {
            return;
        }
        Set<Long> billIdSet = result.keySet();
        // Each row is one invoice entry, so a bill with three invoice entries yields three rows
        // with the same org.
        DataSet finApDataSet = QueryServiceHelper.queryDataSet("addXbrlUrl", "ap_finapbill", "id,org,inventry.i_serialno", new QFilter[] {new QFilter("id", "in", billIdSet)}, "");
        Map<Long, Set<String>> tempOrgForSerialMap = new HashMap<>(8);
        try {
            for (Row row : finApDataSet) {
                String serialNo = row.getString("inventry.i_serialno");
                Long orgId = row.getLong("org");
                // Serial numbers are grouped per organisation and the set drops duplicates. Org
                // 100 with serials A, B, A gives A and B joined by a comma, in HashSet order.
                Set<String> serialNos = tempOrgForSerialMap.getOrDefault(orgId, new HashSet<>(8));
                serialNos.add(serialNo);
                tempOrgForSerialMap.put(orgId, serialNos);
            }
        } finally {
            // Closing in finally releases the data set even if reading a row fails.
            finApDataSet.close();
        }
        logger.info("getXbrlUrl tempOrgForSerialMap:" + tempOrgForSerialMap);
        if (tempOrgForSerialMap.isEmpty()) {
            return;
        }
        Map<Long, String> orgForSerialMap = new HashMap<>(tempOrgForSerialMap.size());
        for (Map.Entry<Long, Set<String>> entry : tempOrgForSerialMap.entrySet()) {
            orgForSerialMap.put(entry.getKey(), String.join(",", entry.getValue()));
        }
        List<InvoiceVO> invoiceVOS = CallCloudHelper.queryCloudInvoice(orgForSerialMap);
        // Serial numbers must be unique in the cloud reply, because toMap throws
        // IllegalStateException on a duplicate key.
        Map<String, InvoiceVO> invoiceVOMap = invoiceVOS.stream().collect(Collectors.toMap(InvoiceVO::getSerialNo, Function.identity()));
        for (Map.Entry<Long, List<JSONObject>> entry : result.entrySet()) {
            List<JSONObject> invoiceJsonList = entry.getValue();
            for(JSONObject invoiceJson : invoiceJsonList) {
                // A record whose serial number is absent from the cloud reply keeps its existing
                // values and gets no fileurl.
                String seqNo = (String) invoiceJson.get("seqNo");
                InvoiceVO invoiceVO = invoiceVOMap.get(seqNo);
                if (invoiceVO == null) {
                    continue;
                }
                String  xbrlUrl= invoiceVO.getXbrlUrl();
                invoiceJson.put("fileurl", xbrlUrl);
                String type = invoiceVO.getType();
                // For matched records this replaces the earlier 1 or 0 flag with the string true
                // or false; it is true only when the cloud type is 1.
                invoiceJson.put("isredinvoice", "1".equals(type) ? "true" : "false");
            }
        }
    }

    /**
     * Maps each bill id to the bill numbers of the purchase contracts directly upstream of its
     * detail entries; bills without such contracts get no key. Contract ids from all bills are
     * fetched in one query, then the numbers are placed back per bill in the order of its upstream
     * ids.
     */
    private Map<Long, List<String>> getContractInfoMap(Set<Long> ids, Set<Long> entryIdSet) {
        // 合同信息
        Map<Long, List<String>> contractInfoMap = new HashMap<>(ids.size());
        Map<Long, List<Long>> sourceBillMap = BOTPHelper.loadNearUpBillIds("ap_finapbill", "detailentry", ids.toArray(new Long[0]), entryIdSet.toArray(new Long[0]), "conm_purcontract");
        if (sourceBillMap.size() > 0) {
            List<Long> contractIdList = new ArrayList<>();
            for (Map.Entry<Long, List<Long>> entry : sourceBillMap.entrySet()) {
                contractIdList.addAll(entry.getValue());
            }
            DataSet contractDataSet = QueryServiceHelper.queryDataSet("querycontract", "conm_purcontract", "id,billno", new QFilter[] {new QFilter("id", "in", contractIdList)}, "");
            Map<Long, String> contractBillnoMap = new HashMap<>(contractIdList.size());
            try {
                for (Row row : contractDataSet) {
                    contractBillnoMap.put(row.getLong("id"), row.getString("billno"));
                }
            } finally {
                contractDataSet.close();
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
        logger.info("ap_contractInfoMap:" + contractInfoMap);
        return contractInfoMap;
    }

    private Map<Long, String> getFaInfoMap(List<DynamicObject> relateInvoiceBills) {
        // 固定资产
        Map<Long, String> faInfoMap = new HashMap<>(8);
        // Only bills of the asset bill type are traced; no other bill ever gets a depreciation
        // method.
        List<DynamicObject> assetBills = relateInvoiceBills.stream().filter(bill -> "ap_finapbill_asset_BT_S".equals(bill.getString("billtypeid.number"))).collect(Collectors.toList());
        if (!ObjectUtils.isEmpty(assetBills)) {
            Map<Long, DynamicObject> billIdMap = new HashMap<>(8);
            Set<Long> entryIdSet = new HashSet<>(8);
            for (DynamicObject bill : assetBills) {
                long billId = bill.getLong("id");
                DynamicObjectCollection entryColl = bill.getDynamicObjectCollection("detailentry");
                for (DynamicObject entry : entryColl) {
                    entryIdSet.add(entry.getLong("id"));
                }

                billIdMap.put(billId, bill);
            }

            Set<Long> ids = billIdMap.keySet();
            // Walks upstream from the bill's detail entries to purchase receipts, then downstream
            // from those receipts to fixed-asset cards. Both link lookups must finish before the
            // card query.
            Map<Long, List<Long>> sourceBillMap = BOTPHelper.loadNearUpBillIds("ap_finapbill", "detailentry", ids.toArray(new Long[0]), entryIdSet.toArray(new Long[0]), "im_purreceivebill");
            if (!sourceBillMap.isEmpty()) {
                List<Long> purreceiveIdList = new ArrayList<>();
                for (Map.Entry<Long, List<Long>> entry : sourceBillMap.entrySet()) {
                    purreceiveIdList.addAll(entry.getValue());
                }

                Map<Long, List<Long>> faCardMap = BOTPHelper.loadNearTarBillIds("im_purreceivebill", "fa_card_fin", purreceiveIdList.toArray(new Long[0]));
                if (!faCardMap.isEmpty()) {
                    List<Long> faCardIdList = new ArrayList<>();
                    for (Map.Entry<Long, List<Long>> entry : faCardMap.entrySet()) {
                        faCardIdList.addAll(entry.getValue());
                    }

                    DataSet faCardData = QueryServiceHelper.queryDataSet("queryFaCard", "fa_card_fin", "id,depremethod.name", new QFilter[] {new QFilter("id", "in", faCardIdList)}, "");
                    Map<Long, String> cardDepremethodMap = new HashMap<>(faCardIdList.size());
                    try {
                        for (Row row : faCardData) {
                            cardDepremethodMap.put(row.getLong("id"), row.getString("depremethod.name"));
                        }
                    } finally {
                        faCardData.close();
                    }

                    // The label lets the first non-empty depreciation name end the search for the
                    // current bill, and later receipts and cards are not checked. A bill linked to
                    // cards with methods X and then Y gets X.
                    l1:
                    for (Map.Entry<Long, List<Long>> entry : sourceBillMap.entrySet()) {
                        Long apBillId = entry.getKey();
                        List<Long> purreceiveIdValue = entry.getValue();
                        for (Long purreceiveId : purreceiveIdValue) {
                            List<Long> faCardIdValue = faCardMap.get(purreceiveId);
                            // A receipt with no downstream card has no entry in faCardMap and is
                            // skipped.
                            if (faCardIdValue == null) {
                                continue;
                            }
                            for (Long faCardId : faCardIdValue) {
                                String depremethod = cardDepremethodMap.get(faCardId);
                                if (!StringUtils.isEmpty(depremethod)) {
                                    faInfoMap.put(apBillId, depremethod);
                                    continue l1;
                                }
                            }
                        }
                    }
                }
            }
        }
        logger.info("ap_faInfoMap:" + faInfoMap);
        return faInfoMap;
    }

    /**
     * Maps an entry's invoice type code to the ticket type sent out. A new map is built on each
     * call, and any code not listed here causes the entry to be skipped.
     */
    private Map<String, String> getInvoiceTypeMap() {
        Map<String, String> invoiceTypeMap = new HashMap<>(8);
        invoiceTypeMap.put("ELE", "inv_ord_receiver");
        invoiceTypeMap.put("SE", "inv_spcl_receiver");
        invoiceTypeMap.put("TRAIN", "rai_receiver");
        invoiceTypeMap.put("PLANE", "atr_receiver");
        invoiceTypeMap.put("TOLL", "inv_tlf_receiver");
        invoiceTypeMap.put("NOELETIC", "einv_ord_receiver");
        invoiceTypeMap.put("MAELETIC", "einv_spcl_receiver");
        invoiceTypeMap.put("FINE", "efi");
        return invoiceTypeMap;
    }
}
