/*
 * Builds, for a set of payable bill IDs, per-bill lists of invoice records as JSON objects and
 * returns them through the GetBizBillInfo interface. getBizBillTicketList loads ap_finapbill
 * records and keeps those with invoice entries. It adds contract numbers from linked
 * conm_purcontract bills (getContractInfoMap) and, for asset-type bills, a depreciation method
 * traced through im_purreceivebill to fa_card_fin cards (getFaInfoMap). Entries whose type code is
 * not in getInvoiceTypeMap are dropped. getXbrlUrl then asks the cloud invoice service by
 * organization and serial number and writes xbrlUrl and a replacement red-invoice flag into the
 * JSON objects already built, so it must run after assembly.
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

/**
 * Holds no instance fields, only the static logger, so each call works purely on its arguments and
 * the data it queries.
 */
public class ApGetBizBillInfoImpl implements GetBizBillInfo {
    private static final Log logger = LogFactory.getLog(ApGetBizBillInfoImpl.class);

    /**
     * 查询单据关联的发票信息
     * @param billType 要查询的单据类型
     * @param billIds 单据ID
     * @return key-单据ID；value-发票信息数组
     */
    @Override
    public Map<Long, List<JSONObject>> getBizBillTicketList(String billType, Set<Long> billIds) {
        logger.info("ap_param-billType:" + billType + " billIds:" + billIds);
        // 验证入参
        if(StringUtils.isEmpty(billType) || ObjectUtils.isEmpty(billIds)){
            // Blank billType or an empty ID set yields null rather than an empty map, so callers
            // must check for null. Beyond this check billType is not used; the load below always
            // targets ap_finapbill.
            return null;
        }

        //用ap_finapbill
        Map<Long, List<JSONObject>> result = new HashMap<>(billIds.size());
        // detailentry.id is loaded so that entry IDs can be passed to the link lookups, and the i_
        // fields are read per invoice entry when building the JSON.
        String selectors = "org,billtypeid,settlestatus,i_invoicetype,i_invoicecode,i_invoiceno,i_serialno,i_invoicedate,i_pricetaxtotal,i_currency,i_asstactname,i_istaxdeduction,detailentry.id";
        DynamicObject[] bills = BusinessDataServiceHelper.load(
                "ap_finapbill", selectors, new QFilter[]{new QFilter("id", "in", billIds)});
        // IDs that match no bill give an empty map here, unlike the null returned for invalid
        // input.
        if(bills.length == 0){
            return result;
        }

        // 遍历并筛选有发票信息的单据
        List<DynamicObject> relateInvoiceBills = Arrays.stream(bills)
                .filter(apBill -> apBill.getDynamicObjectCollection("inventry").size() > 0)
                .collect(Collectors.toList());
        // Only bills with at least one invoice entry go further, so bills without invoice entries
        // never get a key in the result.
        logger.info("ap_relateInvoiceBills:" + relateInvoiceBills.size());
        if (!relateInvoiceBills.isEmpty()) {

            // 收集应付单ID、应付单分录ID
            Set<Long> billIdSet = new HashSet<>(8);
            Set<Long> billEntryIdSet= new HashSet<>(8);

            // Bill IDs and detail entry IDs from all kept bills are gathered into two flat sets,
            // because the contract lookup takes every bill and entry in one call.
            for (DynamicObject relateInvoiceBill : relateInvoiceBills) {
                long billId = relateInvoiceBill.getLong("id");
                billIdSet.add(billId);

                DynamicObjectCollection entryColl = relateInvoiceBill.getDynamicObjectCollection("detailentry");
                for(DynamicObject entry : entryColl){
                    long billEntryId = entry.getLong("id");
                    billEntryIdSet.add(billEntryId);
                }
            }

            // 获取合同号
            Map<Long, List<String>> contractInfoMap = getContractInfoMap(billIdSet, billEntryIdSet);

            // 获取折旧方式
            Map<Long, String> faInfoMap = getFaInfoMap(relateInvoiceBills);

            // 发票类型
            Map<String, String> invoiceTypeMap = getInvoiceTypeMap();

            // 查询发票信息
            for (DynamicObject bill : relateInvoiceBills) {
                // Either lookup can return null: a bill with no contract link gets an empty
                // ContractNumber below, and a non-asset bill or one with no depreciation method
                // gets a null depreciation value.
                List<String> contractList = contractInfoMap.get(bill.getLong("id"));
                String faInfo = faInfoMap.get(bill.getLong("id"));

                String settleStatus = bill.getString("settlestatus");

                // 组装发票信息
                DynamicObjectCollection inventries = bill.getDynamicObjectCollection("inventry");
                List<JSONObject> billInvoiceList = new ArrayList<>(inventries.size());
                for (DynamicObject inventry : inventries) {
                    String invoiceCode = inventry.getString("i_invoicecode");
                    String invoiceNo = inventry.getString("i_invoiceno");
                    String invoicetype = inventry.getString("i_invoicetype");
                    // An entry is skipped when its type is blank or is not one of the codes in
                    // getInvoiceTypeMap. If every entry of a bill is skipped, that bill gets no
                    // result key.
                    if(StringUtils.isEmpty(invoicetype)){
                        continue;
                    }
                    String type = invoiceTypeMap.get(invoicetype);
                    if(type == null){
                        continue;
                    }

                    // The invoice date is written as a yyyy-MM-dd string, for example 2-digit
                    // month and day padded as in 2023-05-07.
                    String invoiceDate = DateUtils.formatString(inventry.getDate("i_invoicedate"), "yyyy-MM-dd");
                    JSONObject invoiceJson = new JSONObject();
                    invoiceJson.put("costcompany", bill.getLong("org.id"));
                    // Paid is "true" only when the bill's settle status equals the SETTLED value;
                    // every other status, including a null one, gives "false". Both paid keys
                    // carry the same value.
                    String isPaid = APSettleStatusEnum.SETTLED.getValue().equals(settleStatus) ? "true" : "false";
                    invoiceJson.put("WhetherInvoiceHasBeenPaid", isPaid); //发票是否已支付(按结算状态)
                    invoiceJson.put("WhetherEinvoiceHasBeenPaid", isPaid); //电子发票是否已支付
                    invoiceJson.put("tickettype", type); //票据类型
                    // seqNo is the key that getXbrlUrl uses later to match cloud results back to
                    // this object.
                    invoiceJson.put("seqNo", inventry.getString("i_serialno")); //发票流水号
                    //发票代码和发票号码拼成
                    invoiceJson.put("UniqueCodeOfInvoice", !StringUtils.isEmpty(invoiceCode) && !StringUtils.isEmpty(invoiceNo) ? invoiceCode + invoiceNo : ""); //发票唯一编码
                    // Several linked contracts are joined with commas, for example ["C1","C2"]
                    // gives "C1,C2".
                    invoiceJson.put("ContractNumber", contractList != null && !contractList.isEmpty() ? String.join(",", contractList) : ""); //合同编号
                    // Uses the same both-present test as the unique code, so the matching state is
                    // "true" exactly when that code is non-empty.
                    invoiceJson.put("MatchingStateBetweenBusinessDocumentsAndVatEInvoice", !StringUtils.isEmpty(invoiceCode) && !StringUtils.isEmpty(invoiceNo) ? "true" : "false"); //业务单据与增值税电子票据匹配状态
                    invoiceJson.put("DepreciationMethodsOfFixedAssetsAndAmortizationMethodsOfIntangibleAssets", faInfo); //固定资产折旧方式
                    invoiceJson.put("BILL_DATE", invoiceDate); //开票日期
                    invoiceJson.put("PAID_AMT", inventry.getBigDecimal("i_pricetaxtotal")); //价税合计
                    // The same invoice number is written under three keys, one for each kind of
                    // ticket the caller may read.
                    invoiceJson.put("ElectronicInvoiceAirTransportReceiptNumber", invoiceNo);//电子发票航空运输电子客票行程单票号
                    invoiceJson.put("InvoiceNumber", invoiceNo);//发票号码
                    invoiceJson.put("ElectronicInvoiceRailwayETicketNumber", invoiceNo);//电子发票铁路电子客票发票号码
                    // Both EInvoiceID and EINVOICE_ID are the code and number joined by a
                    // separator and then reversed as a whole string. For example, code "144" and
                    // number "0123" give "3210+441" here and "3210-441" below, so the separator
                    // character matters to whoever reads these keys. A null code is treated as empty.
                    StringBuilder builder = new StringBuilder(invoiceCode == null ? "" : invoiceCode);
                    builder.append('+');
                    builder.append(invoiceNo);
                    invoiceJson.put("EInvoiceID", builder.reverse().toString());//云平台的发票唯一标识
                    builder = new StringBuilder(invoiceCode == null ? "" : invoiceCode);
                    builder.append('-');
                    builder.append(invoiceNo);
                    invoiceJson.put("EINVOICE_ID", builder.reverse().toString());//云平台发票索引
                    // The checked flag is a constant "true" for every entry produced here.
                    invoiceJson.put("WhetherInvoiceHasBeenChecked", "true");
                    // 判断是否为红冲发票
                    invoiceJson.put("WhetherInvoiceIsRedInvoice", inventry.getBigDecimal("i_pricetaxtotal").signum() < 0
                            ? "true" : "false");

                    billInvoiceList.add(invoiceJson);
                }

                // 保存并返回发票信息
                if(!billInvoiceList.isEmpty()) {
                    // Results are keyed by the payable bill ID that was passed in.
                    result.put(bill.getLong("id"), billInvoiceList);
                }
            }

        }
        //调云平台接口,获取发票的xbrl地址
        getXbrlUrl(result);
        logger.info("ap_getBizBillTicketList-result:" + result);
        return result;
    }

    /**
     * Changes the JSON objects in place and returns nothing. Serial numbers are grouped by
     * organization because the cloud query takes a map from organization ID to a comma-joined list
     * of serials.
     */
    private void getXbrlUrl(Map<Long, List<JSONObject>> result) {
        if(result == null || result.size() == 0){
            return;
        }
        //调用查询,获取发票的xbrl地址
        Set<Long> billIdSet = result.keySet();
        // One row is returned per invoice entry of the bills in the result, including entries
        // skipped during assembly; only serials that appear as seqNo in the assembled JSON are
        // updated below.
        DataSet finApDataSet = QueryServiceHelper.queryDataSet("addXbrlUrl", "ap_finapbill",
                "id,org,inventry.i_serialno", new QFilter[]{new QFilter("id", "in", billIdSet)}, "");
        Map<Long, Set<String>> tempOrgForSerialMap = new HashMap<>(8);
        try {
            for(Row row : finApDataSet){
                String serialNo = row.getString("inventry.i_serialno");
                Long orgId = row.getLong("org");
                // getOrDefault followed by put builds one set per organization. For example, rows
                // (org 10, "A"), (org 10, "B"), (org 10, "A") give {10: {"A","B"}}, which becomes
                // "A,B" below.
                Set<String> serialNos = tempOrgForSerialMap.getOrDefault(orgId, new HashSet<>(8));
                serialNos.add(serialNo);
                tempOrgForSerialMap.put(orgId, serialNos);
            }
        } finally {
            // Closing in finally releases the data set even when reading a row throws.
            finApDataSet.close();
        }
        logger.info("getXbrlUrl tempOrgForSerialMap:" + tempOrgForSerialMap);
        if(tempOrgForSerialMap.isEmpty()){
            return;
        }

        Map<Long, String> orgForSerialMap = new HashMap<>(tempOrgForSerialMap.size());
        for(Map.Entry<Long, Set<String>> entry : tempOrgForSerialMap.entrySet()){
            orgForSerialMap.put(entry.getKey(), String.join(",", entry.getValue()));
        }
        List<InvoiceVO> invoiceVOS = CallCloudHelper.queryCloudInvoice(orgForSerialMap);
        // Cloud invoices are indexed by serial number so each JSON object can find its match
        // through its seqNo.
        Map<String, InvoiceVO> invoiceVOMap = invoiceVOS.stream()
                .collect(Collectors.toMap(InvoiceVO::getSerialNo, Function.identity()));

        for (Map.Entry<Long, List<JSONObject>> entry:result.entrySet()) {
            List<JSONObject> invoiceJsonList = entry.getValue();
            for (JSONObject invoiceJson:invoiceJsonList){
                String seqNo = (String)invoiceJson.get("seqNo");
                InvoiceVO invoiceVO = invoiceVOMap.get(seqNo);
                // Invoices the cloud did not return keep their earlier values, including the red
                // flag that was based on the amount's sign.
                if(invoiceVO == null){
                    continue;
                }
                // For a matched invoice, xbrlUrl is added, and the cloud type replaces the
                // amount-sign result for WhetherInvoiceIsRedInvoice.
                String xbrlUrl = invoiceVO.getXbrlUrl();
                invoiceJson.put("xbrlUrl", xbrlUrl);

                //发票类型
                String type = invoiceVO.getType();
                // 1-红字
                invoiceJson.put("WhetherInvoiceIsRedInvoice", "1".equals(type) ? "true" : "false");
            }
        }
    }

    /**
     * 查询应付单关联的合同，返回合同编号
     * @param billIdSet 应付单ID
     * @param billEntryIdSet 应付单明细ID
     * @return 合同编号信息
     */
    private Map<Long, List<String>> getContractInfoMap(Set<Long> billIdSet, Set<Long> billEntryIdSet) {
        // Returns a map from payable bill ID to contract bill numbers. Bills with no linked
        // contract are absent, and the caller treats them as having no contract.
        Map<Long, List<String>> contractInfoMap = new HashMap<>(billIdSet.size());

        // The result is read as payable bill ID to the IDs of linked conm_purcontract bills, found
        // through the detailentry entries.
        Map<Long, List<Long>> sourceBillMap = BOTPHelper.loadNearUpBillIds("ap_finapbill", "detailentry", billIdSet.toArray(new Long[0]),
                billEntryIdSet.toArray(new Long[0]), "conm_purcontract");
        // A null or empty link map skips all queries and returns the empty map.
        if(sourceBillMap != null && sourceBillMap.size() > 0){
            // 获取合同ID
            List<Long> contractIdList = new ArrayList<>();
            for(Map.Entry<Long, List<Long>> entry : sourceBillMap.entrySet()){
                contractIdList.addAll(entry.getValue());
            }
            // 查询合同编码
            DataSet contractDataSet = QueryServiceHelper.queryDataSet("querycontract", "conm_purcontract",
                    "id,billno", new QFilter[]{new QFilter("id", "in", contractIdList)}, "");
            // Contract IDs are mapped to bill numbers so each bill's linked IDs can be turned into
            // numbers below.
            Map<Long, String> contractBillnoMap = new HashMap<>(contractIdList.size());
            try {
                for(Row row : contractDataSet){
                    contractBillnoMap.put(row.getLong("id"), row.getString("billno"));
                }
            } finally {
                contractDataSet.close();
            }
            // 获取合同编码并封装结果
            for(Map.Entry<Long, List<Long>> entry : sourceBillMap.entrySet()){
                Long billId = entry.getKey();
                List<Long> contractBillIds = entry.getValue();
                List<String> contractBillNos = new ArrayList<>(contractBillIds.size());
                for(Long contractBillId : contractBillIds){
                    // Numbers keep the order of the linked contract IDs for each bill, which is
                    // the order the caller joins them with commas.
                    contractBillNos.add(contractBillnoMap.get(contractBillId));
                }
                contractInfoMap.put(billId, contractBillNos);
            }
        }
        logger.info("ap_contractInfoMap:" + contractInfoMap);
        return contractInfoMap;
    }

    /**
     * Only bills whose bill type number is ap_finapbill_asset_BT_S are examined. Each is traced to
     * upstream im_purreceivebill bills, then to downstream fa_card_fin cards, whose
     * depremethod.name becomes the bill's value.
     */
    private Map<Long, String> getFaInfoMap(List<DynamicObject> relateInvoiceBills) {
        Map<Long, String> faInfoMap = new HashMap<>(8);
        List<DynamicObject> assetBills = relateInvoiceBills.stream()
                .filter(bill -> "ap_finapbill_asset_BT_S".equals(bill.getString("billtypeid.number")))
                .collect(Collectors.toList());
        if(!ObjectUtils.isEmpty(assetBills)){
            Set<Long> billIdSet = new HashSet<>(8);
            Set<Long> billEntryIdSet = new HashSet<>(8);
            for(DynamicObject asstBill : assetBills){
                long billId = asstBill.getLong("id");
                billIdSet.add(billId);

                DynamicObjectCollection entryColl = asstBill.getDynamicObjectCollection("detailentry");
                for(DynamicObject entry : entryColl){
                    long billEntryId = entry.getLong("id");
                    billEntryIdSet.add(billEntryId);
                }
            }
            Map<Long, List<Long>> sourceBillMap = BOTPHelper.loadNearUpBillIds("ap_finapbill", "detailentry",
                    billIdSet.toArray(new Long[0]), billEntryIdSet.toArray(new Long[0]), "im_purreceivebill");
            if(!sourceBillMap.isEmpty()){
                // 获取采购收货单ID
                List<Long> purreceiveIdList = new ArrayList<>();
                for(Map.Entry<Long, List<Long>> entry : sourceBillMap.entrySet()){
                    purreceiveIdList.addAll(entry.getValue());
                }
                // The result is read as receipt bill ID to the IDs of fa_card_fin cards generated
                // from it.
                Map<Long, List<Long>> faCardMap = BOTPHelper.loadNearTarBillIds("im_purreceivebill", "fa_card_fin", purreceiveIdList.toArray(new Long[0]));
                if(!faCardMap.isEmpty()){
                    // 获取资产卡片ID
                    List<Long> faCardIdList = new ArrayList<>();
                    for(Map.Entry<Long, List<Long>> entry : faCardMap.entrySet()){
                        faCardIdList.addAll(entry.getValue());
                    }
                    // 查询折旧方式
                    DataSet faCardData = QueryServiceHelper.queryDataSet(
                            "queryFaCard",  "fa_card_fin", "id,depremethod.name",
                            new QFilter[]{new QFilter("id", "in", faCardIdList)}, "");
                    // Card IDs are mapped to depreciation method names so the nested loop below
                    // needs no further queries.
                    Map<Long, String> cardDepremethodMap = new HashMap<>(faCardIdList.size());
                    try {
                        for(Row row : faCardData){
                            cardDepremethodMap.put(row.getLong("id"), row.getString("depremethod.name"));
                        }
                    } finally {
                        faCardData.close();
                    }

                    // 遍历资产取折旧方式，取到内层循环跳回外层继续
                    l1:
                    for(Map.Entry<Long, List<Long>> entry : sourceBillMap.entrySet()){
                        // The first non-empty method found wins: continue l1 moves on to the next
                        // payable bill at once. For example, if bill 1 links to receipts R1 and
                        // R2, and R1 has card K1 with no method and card K2 with "straight-line",
                        // bill 1 gets "straight-line" and R2 is not examined.
                        Long apBillId = entry.getKey();
                        List<Long> purreceiveIdValue = entry.getValue();
                        for(Long purreceiveId : purreceiveIdValue){
                            // faCardMap.get can return null for a receipt bill that has no asset
                            // card, and that receipt bill is then skipped.
                            List<Long> faCardIdValue = faCardMap.get(purreceiveId);
                            if(faCardIdValue == null){
                                continue;
                            }
                            for(Long faCardId : faCardIdValue){
                                String depremethod = cardDepremethodMap.get(faCardId);
                                // Cards with a blank method name are passed over, so a later card
                                // of the same bill can still supply one.
                                if(StringUtils.isEmpty(depremethod)){
                                    continue;
                                }
                                faInfoMap.put(apBillId, depremethod);
                                continue l1;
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
     * Maps the i_invoicetype codes read from invoice entries to the values sent as tickettype.
     * Entries whose code is not one of these eight keys are left out of the result, and a new map
     * is built on each call.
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
