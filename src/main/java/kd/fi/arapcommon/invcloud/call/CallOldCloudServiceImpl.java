/*
 * Pushes AP invoice data and voucher links to an invoice cloud service, reads invoice details back
 * from it, and builds the parameters for the cloud's invoice pages. Most public methods load
 * records through inherited helpers, skip invoices whose serial number is empty, and send one
 * action object per invoice through callBackInvCloud or APIHelper. Within one call, a local map
 * caches InvoiceCloudCfg per org ID, so each org's config is loaded once per call. The detail
 * query refreshes an expired token and retries, up to five attempts per entry, and throws on any
 * other error code.
 */
package kd.fi.arapcommon.invcloud.call;

import com.alibaba.fastjson.JSON;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DB;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.arapcommon.business.piaozone.cv.JsonParseUtils;
import kd.fi.arapcommon.business.piaozone.exception.PZAuthException;
import kd.fi.arapcommon.business.piaozone.info.InvoiceCloudCfg;
import kd.fi.arapcommon.business.piaozone.info.InvoiceDetailRetrunVO;
import kd.fi.arapcommon.business.piaozone.info.InvoiceVO;
import kd.fi.arapcommon.business.piaozone.info.QueryInvoiceDetailInfo;
import kd.fi.arapcommon.business.piaozone.kingdee.APIHelper;
import kd.fi.arapcommon.business.piaozone.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.arapcommon.business.piaozone.kingdee.action.DeleteAction;
import kd.fi.arapcommon.business.piaozone.kingdee.action.GenVoucherAction;
import kd.fi.arapcommon.business.piaozone.kingdee.action.QueryBySerialNoAction;
import kd.fi.arapcommon.business.piaozone.kingdee.action.SaveAction;
import kd.fi.arapcommon.business.piaozone.kingdee.action.UpdateAction;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.JsonUtils;
import kd.fi.arapcommon.util.StringUtils;

/**
 * Cloud-service implementation whose calls go through the kingdee action classes and APIHelper; it
 * keeps no state between calls apart from the static logger.
 */
public class CallOldCloudServiceImpl extends AbstractCallCloudService {

    protected static final Log logger = LogFactory.getLog(CallOldCloudServiceImpl.class);

    /**
     * Sends a save action and then an update action for each loaded invoice that has a serial
     * number. Invoices without one are skipped, and the method returns null in every case.
     */
    @Override
    public Object updateInvoiceCloud(List<Long> invoiceIds) {
        logger.info("CallOldCloudServiceImpl updateInvoiceCloud begin.");
        DynamicObject[] invoices = queryInvoices(invoiceIds);
        // A null or empty result from queryInvoices ends the call before any cloud request is
        // sent.
        if (ObjectUtils.isEmpty(invoices)) {
            return null;
        }
        logger.info("CallOldCloudServiceImpl updateInvoiceCloud invoices length is : " + invoices.length);
        // Config cache for this call only: three invoices of org 100 and one of org 200 cause two
        // getConfig calls, not four.
        Map<Long, InvoiceCloudCfg> cloudCfgMap = new HashMap<>(8);
        for (DynamicObject invoice : invoices) {
            String serialNo = invoice.getString("serialno");
            if (!EmptyUtils.isEmpty(serialNo)) {
                //修改云端发票信息
                long orgId = invoice.getLong("org.id");
                InvoiceCloudCfg config = cloudCfgMap.computeIfAbsent(orgId, v -> KingdeeInvoiceCloudConfig.getConfig(orgId));
                // The save action takes an array, here holding just this invoice's serial number.
                String[] serialNos = {invoice.getString("serialno")};
                SaveAction saveAction = new SaveAction(config, invoice.getPkValue(), invoice.getString("billno"), serialNos);
                // 调用保存接口
                callBackInvCloud(saveAction);
                // 调用更新接口
                UpdateAction updateAction = new UpdateAction(config, invoice.getPkValue(), invoice.getString("billno"));
                // The update goes out after the save for the same invoice, using the same config,
                // primary key and bill number.
                callBackInvCloud(updateAction);
            }
        }
        return null;
    }

    /**
     * For each loaded invoice with a serial number, sends a delete action built from the invoice's
     * org object rather than a cached config; returns null in every case.
     */
    @Override
    public Object releaseInvoice(List<Long> invoiceIds) {
        logger.info("CallOldCloudServiceImpl releaseInvoice begin.");
        DynamicObject[] invoices = queryInvoices(invoiceIds);
        if (ObjectUtils.isEmpty(invoices)) {
            return null;
        }
        logger.info("CallOldCloudServiceImpl releaseInvoice invoices length is : " + invoices.length);
        // 需要删除反馈的发票
        for (DynamicObject inv : invoices) {
            if (!EmptyUtils.isEmpty(inv.getString("serialno"))) {
                DeleteAction deleteAction = new DeleteAction(inv.getDynamicObject("org"), inv.getPkValue(), inv.getString("billno"));
                callBackInvCloud(deleteAction);
            }
        }
        return null;
    }

    /**
     * Queries invoice details for the serial numbers grouped per org and collects every returned
     * InvoiceVO into one list. It returns null when the input map or the derived query map is
     * empty.
     */
    @Override
    public List<InvoiceVO> queryCloudInvoice(Map<Long, String> orgForSerialMap) {
        logger.info("CallOldCloudServiceImpl queryCloudInvoice begin.");
        if (ObjectUtils.isEmpty(orgForSerialMap)) {
            return null;
        }
        Map<Long, QueryInvoiceDetailInfo> queryInvoiceDetailInfoMap = queryInvoiceDetailMap(orgForSerialMap);
        logger.info("CallXHCloudServiceImpl queryCloudInvoice orgForSerialMap is : " + queryInvoiceDetailInfoMap);
        if (queryInvoiceDetailInfoMap.isEmpty()) {
            return null;
        }
        // 查询发票的实体
        List<InvoiceVO> queryResult = new ArrayList<>(64);
        for (Map.Entry<Long, QueryInvoiceDetailInfo> entry : queryInvoiceDetailInfoMap.entrySet()) {
            QueryInvoiceDetailInfo queryBO = entry.getValue();
            String serialNos = queryBO.getSerialNo();
            logger.info("查询发票详细, 传递进来的序列号", serialNos);
            // An entry with no serial-number string is skipped rather than sent as an empty query.
            if (serialNos == null || serialNos.isEmpty()) {
                logger.info("查询发票详细, 传递进来的序列号为空");
                continue;
            }
            String taxRegNum = queryBO.getTaxNo();
            QueryBySerialNoAction queryAction = new QueryBySerialNoAction(serialNos);
            queryAction.setTaxNo(queryBO.getTaxNo());
            queryAction.setCompanyName(queryBO.getCompanyName());
            queryAction.setBxdKey(queryBO.getBxdKey());
            Long orgId = queryBO.getOrgId();
            String token = "";
            logger.info("发票序列号查询，获取token");
            // Token choice: group pattern with a known org ID gets the token by org and also tags
            // the action with the org; otherwise the token is fetched by the entry's tax number.
            if (orgId != null && KingdeeInvoiceCloudConfig.isGroupPattern()) {
                token = APIHelper.getToken4Ap(orgId);
                queryAction.setOrgId(orgId);
                logger.info("InvoiceConfigPattern:集团模式，" + orgId);
            } else {
                token = APIHelper.getToken4Ap(taxRegNum);
                logger.info("InvoiceConfigPattern:组织模式");
            }
            // Retry loop. "0000" adds the data and stops. "1300" means the token expired, so a new
            // one is fetched and the next pass retries. Any other code throws PZAuthException
            // carrying the returned description. If "1300" comes back on all five passes, the
            // fifth (i == 4) throws KDBizException instead of refreshing.
            for (int i = 0; i < 5; i++) {
                // The token is set on each pass so that a token refreshed on the previous pass is
                // used.
                queryAction.setToken(token);
                String apiReturnJson = queryAction.execute();
                InvoiceDetailRetrunVO invoiceDetailReturnVO = JsonParseUtils.parseInvoiceDetailReturnVO(apiReturnJson);
                String errcode = invoiceDetailReturnVO.getErrcode();
                if ("0000".equals(errcode)) {
                    List<InvoiceVO> returnVOData = invoiceDetailReturnVO.getData();
                    logger.info("APIHelper----调用发票云查询详细信息成功"+JSON.toJSONString(returnVOData));
                    queryResult.addAll(returnVOData);
                    break;
                } else if ("1300".equals(errcode)) {
                    logger.info("token过期, 重新获取tocken发送请求");
                    if (i == 4) {
                        ErrorCode ec = new ErrorCode("token_is_expired", ResManager.loadKDString("Token一直过期， 查询发票详情失败。", "APIHelper_9", "fi-arapcommon"));
                        throw new KDBizException(ec);
                    }
                    // The refresh follows the same org-or-tax-number rule as the first token, so a
                    // retry never switches between the two modes.
                    token = (orgId != null && KingdeeInvoiceCloudConfig.isGroupPattern()) ? APIHelper.getToken4Ap(orgId) : APIHelper.getToken4Ap(taxRegNum);
                } else {
                    logger.error("查询发票详情返回数据异常:" + apiReturnJson);
                    ErrorCode ec = new ErrorCode("query_other_exception", invoiceDetailReturnVO.getDescription());
                    throw new PZAuthException(ec);
                }
            }
        }
        logger.info("CallOldCloudServiceImpl queryCloudInvoice queryInvoiceVOS.size" + queryResult.size());
        return queryResult;
    }

    /**
     * Tells the cloud whether each invoice with a serial number can be deducted, using an
     * UpdateAction that carries an extra invoiceData payload; returns null in every case.
     */
    @Override
    public Object updateTaxDeduction(List<Long> invoiceIds) {
        logger.info("CallOldCloudServiceImpl updateTaxDeduction begin.");
        DynamicObject[] invoices = queryInvoices(invoiceIds);
        if (ObjectUtils.isEmpty(invoices)) {
            return null;
        }
        logger.info("CallOldCloudServiceImpl updateTaxDeduction invoices length is : " + invoices.length);
        Map<Long, InvoiceCloudCfg> cloudCfgMap = new HashMap<>(8);
        for (DynamicObject invoice : invoices) {
            String serialNo = invoice.getString("serialno");
            if (!EmptyUtils.isEmpty(serialNo)) {
                long orgId = invoice.getLong("org.id");
                InvoiceCloudCfg config = cloudCfgMap.computeIfAbsent(orgId, v -> KingdeeInvoiceCloudConfig.getConfig(orgId));
                Map<String, Object> extendParam = new HashMap<>(8);
                Map<String, Object> data = new HashMap<>();
                data.put("serialNo", serialNo);
                // The flag is sent as a string: istaxdeduction true becomes "1" and false becomes
                // "0".
                data.put("canBeDeduction", invoice.getBoolean("istaxdeduction") ? "1" : "0");
                // invoiceData is a one-element list because each update covers one invoice.
                extendParam.put("invoiceData", Collections.singletonList(data));
                // 调用更新接口，更新发票是否抵扣
                UpdateAction updateAction = new UpdateAction(config, invoice.getPkValue(), invoice.getString("billno"), extendParam);
                callBackInvCloud(updateAction);
            }
        }
        return null;
    }

    /**
     * Builds the custom parameters for the cloud's invoice-list view of the given bills. It
     * returns an empty map when no bills are found.
     */
    @Override
    public Map<String, Object> buildViewInvoiceParam(List<Long> billIds, String entityName, List<String> serialNos) {
        logger.info("CallOldCloudServiceImpl buildViewInvoiceParam begin.");
        DynamicObject[] bills = getViewInvoiceBill(billIds, entityName);
        if (ObjectUtils.isEmpty(bills)) {
            logger.info("CallOldCloudServiceImpl buildViewInvoiceParam bill is null .");
            return new HashMap<>(8);
        }
        // 获取单据所有的发票的序列号，作为查询出所有发票
        if (ObjectUtils.isEmpty(serialNos)) {
            // When the caller passes no serial numbers, every serial number on the bills is added
            // to the caller's own list, so that list has to be modifiable.
            serialNos.addAll(getBillAllSerialNo(bills, entityName));
        }
        // Only the first bill sets the org; payment applications use their settlement org and
        // every other entity uses org.
        long orgId = bills[0].getLong("ap_payapply".equals(entityName) ? "settleorg.id": "org.id");
        InvoiceCloudCfg config = KingdeeInvoiceCloudConfig.getConfig(orgId);
        String invId= getBillNoCachedInCloud(entityName, bills[0]);
        logger.info("调用前端查看发票列表界面>>> serialNosKey:" + invId + ", serialNos:" + serialNos);
        // 构建url参数
        Map<String, Object> customParam = new HashMap<>(16);
        customParam.put("actionType", "viewInvoiceList");
        customParam.put("invoiceOrgId", orgId);
        customParam.put("onPC", Boolean.TRUE);
        customParam.put("billNumber", invId);
        // The serial numbers are sent as a JSON string, not a list.
        customParam.put("serialNo", JsonUtils.objToJson(serialNos));
        // 生成单据小助手打开查验弹框的参数
        Map<String, Object> showInvoiceParam = new HashMap<>();
        showInvoiceParam.put("billId", invId);
        showInvoiceParam.put("billNumber", bills[0].getString("billno"));
        showInvoiceParam.put("orgId", orgId);
        // A copy is stored, so later changes to the caller's list do not alter this parameter.
        showInvoiceParam.put("serialNos", new ArrayList<>(serialNos));
        String taxRegnums = config.getTaxRegnum();
        // Only the text before the first "=" is kept: "A=B" gives "A", and a value with no "=" is
        // used whole.
        String taxRegNum = taxRegnums.split("=")[0];
        showInvoiceParam.put("taxRegNum", taxRegNum);
        // 如果是发票单据，不需要关联费用
        if (!"ap_invoice".equals(entityName)) {
            List<String> relevanceExpenseIdList = new ArrayList<>(16);
            for (DynamicObject bill : bills) {
                if ("ap_finapbill".equals(entityName) || "ap_payapply".equals(entityName)) {
                    // 应付单或申请单可能会有多条关联费用，查询所有的费用，并组合参数
                    DynamicObjectCollection invEntries = bill.getDynamicObjectCollection("inventry");
                    for (DynamicObject invEntry : invEntries) {
                        if (!ObjectUtils.isEmpty(invEntry.getString("i_serialno"))) {
                            String invBillId = invEntry.getString("invid");
                            relevanceExpenseIdList.add("ap_invoice_" + invBillId);
                        }
                    }
                } else if ("ap_replaceinvapply".equals(entityName)) {
                    // 1、查询出老发票，放入关联费用单据ID（同一字段）
                    DynamicObjectCollection oldInvEntry = bill.getDynamicObjectCollection("oldinventry");
                    // For replacement applications, old-invoice rows are added before new-invoice
                    // rows, and both go into the same list.
                    for (DynamicObject oldInvRow : oldInvEntry) {
                        if (ObjectUtils.isEmpty(oldInvRow.getString("o_serialno"))) {
                            continue;
                        }
                        relevanceExpenseIdList.add("ap_invoice_" + oldInvRow.getString("o_invid"));
                    }
                    // 2、查询出新发票，放入关联费用单据ID（同一字段）
                    DynamicObjectCollection newInvEntry = bill.getDynamicObjectCollection("newinventry");
                    for (DynamicObject newInvRow : newInvEntry) {
                        if (ObjectUtils.isEmpty(newInvRow.getString("n_serialno"))) {
                            continue;
                        }
                        relevanceExpenseIdList.add("ap_invoice_" + newInvRow.getString("n_invid"));
                    }
                }
            }
            String relevanceExpenseId = String.join(",", relevanceExpenseIdList);
            logger.info("查询发票关联的单据ID" + relevanceExpenseId);
            showInvoiceParam.put("relevanceExpenseId", relevanceExpenseId);
        }
        // The view parameters are nested as a JSON string inside the outer map.
        customParam.put("showInvoiceUrlReqParam", JsonUtils.objToJson(showInvoiceParam));
        return customParam;
    }

    /**
     * Opens the cloud invoice-selection page as a modal 800x530 form over the current bill, keyed
     * by a newly generated invoice ID.
     */
    @Override
    public void showInvoiceAssistant(AbstractFormPlugin plugin) {
        logger.info("CallOldCloudServiceImpl showInvoiceAssistant begin.");
        // 单据发票小助手界面，生成一个billId
        IFormView view = plugin.getView();
        String entityName = view.getModel().getDataEntityType().getName();
        DynamicObject org;
        // Payment applications take the org from settleorg and every other form from org; the
        // value is assumed non-null, since its primary key is read further down.
        if("ap_payapply".equals(entityName)) {
            org = (DynamicObject) view.getModel().getValue("settleorg");
        } else {
            org = (DynamicObject) view.getModel().getValue("org");
        }
        // A new ID from the invoice table's sequence, prefixed with "ap_invoice_", serves as bill
        // key, bxd_key and bill number for the page.
        long billId = DB.genLongId("t_ap_invoice");
        String billIdStr = "ap_invoice_" + billId;
        String taxRegNum = getTaxNo(org);

        // 构建url参数
        Map<String, Object> customParam = new HashMap<>(8);
        customParam.put("actionType", "selectInvoice");
        customParam.put("taxRegNum", taxRegNum);
        customParam.put("onPC", Boolean.TRUE);
        customParam.put("bxd_key", billIdStr);
        customParam.put("billNumber", billIdStr);

        Map<String, Object> param = new HashMap<>(8);
        param.put("billId", billIdStr);
        param.put("taxRegNum", taxRegNum);
        param.put("invoiceCompanyId", org.getPkValue());
        // The iframe request parameters travel as one JSON string.
        customParam.put("importInvoiceIframeUrlReqParam", JSON.toJSONString(param));

        // 显示参数
        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("800");
        styleCss.setHeight("530");
        // The close-callback action ID carries the same generated number ("selectInvoice_<id>"),
        // so the plugin's close handling can match the returned selection to this opening.
        CloseCallBack closeCallBack = new CloseCallBack(plugin, "selectInvoice_" + billId);
        // 设置弹窗参数
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("er_invoicecloudpage_pc");
        formShowParameter.getOpenStyle().setInlineStyleCss(styleCss);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.getCustomParams().putAll(customParam);
        formShowParameter.setShowTitle(false);
        formShowParameter.setCloseCallBack(closeCallBack);
        plugin.getView().showForm(formShowParameter);
    }

    /**
     * Sends each invoice's voucher links and deduction flag to the cloud, then marks as
     * synchronized, in one batch, the invoices whose call succeeded. Returns null in every case.
     */
    @Override
    public Object updateCloudInvoicePool(List<Long> invoiceIds) {
        logger.info("CallOldCloudServiceImpl updateCloudInvoicePool begin.");
        if (ObjectUtils.isEmpty(invoiceIds)) {
            return null;
        }
        Map<Long, List<Long>> invoiceForVoucherMap = getInvoiceForVoucherMap(invoiceIds);
        logger.info("CallOldCloudServiceImpl updateCloudInvoicePool invoiceForVoucherMap is ：" + invoiceForVoucherMap);
        if (invoiceForVoucherMap.isEmpty()) {
            return null;
        }
        // Only invoices that appear as keys in the invoice-to-voucher map are loaded.
        DynamicObject[] invoices = queryInvoices(new ArrayList<>(invoiceForVoucherMap.keySet()));
        // 获取所有的凭证
        Map<Long, DynamicObject> voucherMap = getVoucherMap(invoiceForVoucherMap);
        Map<Long, InvoiceCloudCfg> invoiceCloudCfgMap = new HashMap<>(8);
        List<DynamicObject> needUpdateSynStatusInvs = new ArrayList<>(8);
        for (DynamicObject invoice : invoices) {
            List<Long> voucherIds = invoiceForVoucherMap.get(invoice.getLong("id"));
            List<Object> awsVoucherInfos = new ArrayList<>(8);
            // An invoice with no voucher IDs is still sent, with an empty voucherInfo list.
            if (!ObjectUtils.isEmpty(voucherIds)) {
                // Dates go out as "yyyy-MM-dd"; bizdate and bookeddate must be set, because
                // SimpleDateFormat.format rejects null.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                for (Long voucherId : voucherIds) {
                    DynamicObject voucher = voucherMap.get(voucherId);
                    // A voucher ID missing from voucherMap is skipped, so voucherInfo can be
                    // shorter than the ID list.
                    if (voucher == null) {
                        continue;
                    }
                    Map<String, Object> awsVoucherParamMap = new HashMap<>(8);
                    awsVoucherParamMap.put("vouchId", voucher.getLong("id"));
                    awsVoucherParamMap.put("vouchNo", voucher.getString("billno"));
                    DynamicObject period = voucher.getDynamicObject("period");
                    // The period number is added only when the voucher has a period.
                    if (period != null) {
                        awsVoucherParamMap.put("period", period.get("number"));
                    }
                    awsVoucherParamMap.put("businessDate", sdf.format(voucher.getDate("bizdate")));
                    awsVoucherParamMap.put("accountDate", sdf.format(voucher.getDate("bookeddate")));
                    awsVoucherInfos.add(awsVoucherParamMap);
                }
            }
            Map<String, Object> awsParamMap = new HashMap<>(8);
            awsParamMap.put("voucherInfo", awsVoucherInfos);
            // The expense ID uses the same "ap_invoice_<id>" form as the view and assistant
            // parameters.
            awsParamMap.put("expenseId", "ap_invoice_" + invoice.getLong("id"));
            Map<String, Object> awsInvoiceParamMap = new HashMap<>(2);
            awsInvoiceParamMap.put("serialNo", invoice.get("serialno"));
            awsInvoiceParamMap.put("deductionFlag", invoice.getBoolean("istaxdeduction") ? "1" : "0");
            awsParamMap.put("invoiceData", Collections.singletonList(awsInvoiceParamMap));
            // A failed call is only logged inside callAwsUpdateVoucher, so one bad invoice does
            // not stop the rest.
            boolean isSuccess = callAwsUpdateVoucher(invoiceCloudCfgMap, awsParamMap, invoice.getLong("org.id"));
            if (isSuccess) {
                needUpdateSynStatusInvs.add(invoice);
            }
        }
        // Called once after the loop, even when the list is empty.
        updateInvoiceSynStatus(needUpdateSynStatusInvs);
        logger.info("CallOldCloudServiceImpl updateCloudInvoicePool end.");
        return null;
    }

    /**
     * 调用aws接口，更新发票凭证
     * @param invoiceCloudCfgMap 组织配置
     * @param awsParamMap 参数
     * @param orgId 组织ID
     * @return 是否调用成功
     */
    private boolean callAwsUpdateVoucher(Map<Long, InvoiceCloudCfg> invoiceCloudCfgMap, Map<String, Object> awsParamMap, long orgId) {
        InvoiceCloudCfg config = invoiceCloudCfgMap.get(orgId);
        if (config == null) {
            config = KingdeeInvoiceCloudConfig.getConfig(orgId);
            invoiceCloudCfgMap.put(orgId, config);
        }
        // 发起调用
        logger.info("CallOldCloudServiceImpl callAwsUpdateVoucher awsParamMap is " + awsParamMap);
        GenVoucherAction genVoucherAction = new GenVoucherAction(getTaxNo(orgId), awsParamMap);
        Map<?, ?> response = APIHelper.invokeAction(genVoucherAction);
        Object errCode = response.get("errcode");
        if ("0000".equals(errCode)) {
            logger.info("CallOldCloudServiceImpl : callAwsUpdateVoucher is success ! ");
            return true;
        } else {
            // 处理异常
            Object desc = response.get("description");
            logger.info("CallOldCloudServiceImpl : callAwsUpdateVoucher exist error ! error message is : " + desc + "(" + errCode + ")");
        }
        return false;
    }

    /**
     * In group pattern the tax number is the text before the first "=" of the config loaded by the
     * org's primary key, and that key must be a Long for the cast. If that yields empty, or the
     * mode is not group pattern, the whole tax registration string of the config loaded by the org
     * object is used.
     */
    private String getTaxNo(DynamicObject org) {
        String taxRegNum = "";
        if(KingdeeInvoiceCloudConfig.isGroupPattern()){
            InvoiceCloudCfg config = KingdeeInvoiceCloudConfig.getConfig((Long) org.getPkValue());
            String taxRegnums = config.getTaxRegnum();
            taxRegNum = taxRegnums.split("=")[0];
        }
        if(StringUtils.isEmpty(taxRegNum)){
            InvoiceCloudCfg config = KingdeeInvoiceCloudConfig.getConfig(org);
            taxRegNum = config.getTaxRegnum();
        }
        return taxRegNum;
    }

    /**
     * Same rule as the DynamicObject overload, keyed by org ID; the fallback reads the same org's
     * config and returns its tax registration string unsplit.
     */
    private String getTaxNo(Long orgId) {
        String taxRegNum = "";
        if (KingdeeInvoiceCloudConfig.isGroupPattern()) {
            InvoiceCloudCfg config = KingdeeInvoiceCloudConfig.getConfig(orgId);
            String taxRegnums = config.getTaxRegnum();
            taxRegNum = taxRegnums.split("=")[0];
        }
        if (StringUtils.isEmpty(taxRegNum)) {
            InvoiceCloudCfg config = KingdeeInvoiceCloudConfig.getConfig(orgId);
            taxRegNum = config.getTaxRegnum();
        }
        logger.info("CallOldCloudServiceImpl getTaxNo orgid is " + orgId + ",taxRegNum is " + taxRegNum);
        return taxRegNum;
    }
}
