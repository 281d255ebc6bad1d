/*
 * Sends invoice and bill data from the AR/AP module to an invoice cloud, using action classes and
 * a dispatched 'imc'/'rim' business service. Update and release load invoices by id, skip those
 * without a serial number, and send one update or delete action per invoice. A query sends one
 * request per grouped org entry and merges the returned invoice lists, but aborts on the first
 * reply whose code is not "0000". Other methods build form parameters for viewing or picking
 * invoices, open the 'rim_fpzs_main' modal, and push voucher links into the invoice pool, after
 * which only the successfully pushed invoices have their sync status written. Loading, caching and
 * status writes go through inherited helpers.
 */
package kd.fi.arapcommon.invcloud.call;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.ErrorCode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.arapcommon.business.piaozone.exception.PZAuthException;
import kd.fi.arapcommon.business.piaozone.info.CompanyInfo;
import kd.fi.arapcommon.business.piaozone.info.InvoiceCloudCfg;
import kd.fi.arapcommon.business.piaozone.info.InvoiceDetailRetrunVO;
import kd.fi.arapcommon.business.piaozone.info.InvoiceVO;
import kd.fi.arapcommon.business.piaozone.info.QueryInvoiceDetailInfo;
import kd.fi.arapcommon.business.piaozone.info.QueryInvoiceDetailParam;
import kd.fi.arapcommon.business.piaozone.info.SaveVoucherRequestParam;
import kd.fi.arapcommon.business.piaozone.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.arapcommon.business.piaozone.kingdee.action.ActionResponse;
import kd.fi.arapcommon.business.piaozone.kingdee.action.DeleteActionXh;
import kd.fi.arapcommon.business.piaozone.kingdee.action.GenVoucherActionXh;
import kd.fi.arapcommon.business.piaozone.kingdee.action.UpdateActionXh;
import kd.fi.arapcommon.util.EmptyUtils;

public class CallXHCloudServiceImpl extends AbstractCallCloudService {
    protected final static Log logger = LogFactory.getLog(CallXHCloudServiceImpl.class);

    @Override
    public Object updateInvoiceCloud(List<Long> ids) {
        logger.info("CallXHCloudServiceImpl updateInvoiceCloud begin.");
        // An empty lookup returns null early, so callers get null both here and after a full run.
        final DynamicObject[] invoices = queryInvoices(ids);
        if (ObjectUtils.isEmpty(invoices)) {
            return null;
        }
        logger.info("CallXHCloudServiceImpl updateInvoiceCloud invoices length is : " + invoices.length);

        // Caches one config per org, so invoices that share an org cost a single getConfig lookup;
        // for example, five invoices from two orgs cost two lookups.
        Map<Long, InvoiceCloudCfg> cloudCfgMap = new HashMap<>(8);
        for (DynamicObject invoice : invoices) {
            String serialno = invoice.getString("serialno");
            // Invoices with an empty serial number get no update action.
            if (EmptyUtils.isEmpty(serialno)) {
                continue;
            }
            final long orgId = invoice.getLong("org.id");
            // The lambda ignores its key argument and uses the captured orgId, which is the same
            // value.
            InvoiceCloudCfg config =  cloudCfgMap.computeIfAbsent(orgId, v -> KingdeeInvoiceCloudConfig.getConfig(Long.valueOf(orgId)));
            UpdateActionXh updateActionXh = new UpdateActionXh(
                    config, invoice.getPkValue(), invoice.getString("billno"), invoice);
            callBackInvCloud(updateActionXh);
        }

        return null;
    }

    @Override
    public Object releaseInvoice(List<Long> ids) {
        logger.info("CallXHCloudServiceImpl releaseInvoice begin.");
        DynamicObject[] invoices = queryInvoices(ids);
        if (ObjectUtils.isEmpty(invoices)) {
            return null;
        }
        for (DynamicObject inv : invoices) {

            if (EmptyUtils.isEmpty(inv.getString("serialno"))) {
                continue;
            }

            // Unlike the update path, the delete action receives the org object itself rather than
            // a resolved cloud config.
            DeleteActionXh deleteActionXh = new DeleteActionXh(
                    inv.getDynamicObject("org"), inv.getPkValue(), inv);
            callBackInvCloud(deleteActionXh);
        }

        return null;
    }


    @Override
    public List<InvoiceVO> queryCloudInvoice(Map<Long, String> orgForSerinalMap) {

        logger.info("CallXHCloudServiceImpl queryCloudInvoice begin.");

        // A null or empty map yields null, not an empty list.
        if (ObjectUtils.isEmpty(orgForSerinalMap)){
            return null;
        }
        logger.info("CallXHCloudServiceImpl queryCloudInvoice orgForSerinalMap is : " + orgForSerinalMap);

        // 查询数据
        final Map<Long, QueryInvoiceDetailInfo> queryInvoiceDetailInfoMap = queryInvoiceDetailMap(orgForSerinalMap);
        List<InvoiceVO> queryResult = new ArrayList<>(64);
        // One cloud request is made per entry of the grouped detail map, not per serial number.
        for (Map.Entry<Long, QueryInvoiceDetailInfo> entrySet : queryInvoiceDetailInfoMap.entrySet()) {
            final QueryInvoiceDetailInfo queryBO = entrySet.getValue();
            QueryInvoiceDetailParam param = new QueryInvoiceDetailParam();
            param.setOrgId(queryBO.getOrgId().toString());


            String taxRegnum = queryBO.getTaxNo();
            String companyName = queryBO.getCompanyName();
            // Tax numbers and company names come as '='-joined lists matched by position. Pairs
            // are formed up to the shorter list, so 'A=B=C' with 'X=Y' gives (A,X) and (B,Y) and
            // drops C.
            List<String> taxNoList = Arrays.stream(taxRegnum.split("=")).collect(Collectors.toList());
            List<String> companyNameList = Arrays.stream(companyName.split("=")).collect(Collectors.toList());

            int companyInfoCount = Math.min(taxNoList.size(), companyNameList.size());
            List<CompanyInfo> companyInfos = new ArrayList<>(companyInfoCount);
            for (int i = 0; i < companyInfoCount; i++) {
                companyInfos.add(new CompanyInfo(taxNoList.get(i), companyNameList.get(i)));
            }
            param.setCompanyInfo(companyInfos);


            // The grouped serial numbers are a single comma-joined string, split back into a list
            // for the request.
            param.setSerialNos(Arrays.asList(queryBO.getSerialNo().split(",")));
            logger.info("queryInvoiceDetailByXh查询发票，请求参数：{}", JSON.toJSONString(param));
            Map<String, Object> result = invokeBizService(param);
            String respJson = JSON.toJSONString(result);
            logger.info("queryInvoiceDetailByXh查询发票，请求参数：{}，返回的详细信息：{}", JSON.toJSONString(param), respJson);

            // The raw map is turned back into JSON and parsed again, so that it can be read as the
            // typed return VO.
            InvoiceDetailRetrunVO invoiceDetailReturnVO = JSON.parseObject(respJson, InvoiceDetailRetrunVO.class);
            String errcode = invoiceDetailReturnVO.getErrcode();
            // Only "0000" counts as success. Any other code throws PZAuthException carrying the
            // reply description, which discards the invoices already gathered for earlier orgs.
            if ("0000".equals(errcode)) {
                logger.info("调用发票云查询详细信息成功");
                List<InvoiceVO> returnVOData = invoiceDetailReturnVO.getData();
                logger.info("queryInvoiceDetailByXh查询发票的返回结果"+ JSON.toJSONString(returnVOData));

                queryResult.addAll(returnVOData);
            } else {
                // 查询发票详情返回数据异常
                logger.error("查询发票详情返回数据异常:" + errcode);
                ErrorCode ec = new ErrorCode("query_other_exception",invoiceDetailReturnVO.getDescription());
                throw new PZAuthException(ec);
            }

        }
        return queryResult;
    }

    /**
     * Calls queryVerify on FpzsService of app 'rim' in cloud 'imc', passing the JSON-converted
     * param as the only argument. The reply is cast to a map without a check.
     */
    private Map<String, Object> invokeBizService(QueryInvoiceDetailParam param) {
        return (Map<String, Object>) DispatchServiceHelper.invokeBizService("imc", "rim", "FpzsService", "queryVerify", new Object[]{JSON.toJSON(param)});
    }

    @Override
    public Object updateTaxDeduction(List<Long> ids) {
        // Tax deduction changes reuse the full invoice update path unchanged.
        return updateInvoiceCloud(ids);
    }

    @Override
    public Map<String, Object> buildViewInvoiceParam(List<Long> billIds, String entityName, List<String> serialNos) {

        logger.info("CallXHCloudServiceImpl buildViewInvoiceParam begin.");
        DynamicObject[] bills = getViewInvoiceBill(billIds, entityName);
        if (ObjectUtils.isEmpty(bills)) {
            logger.info("CallXHCloudServiceImpl buildViewInvoiceParam bill is null .");
            return new HashMap<>(8);
        }

        // When the caller passes an empty list, it is filled in place with every serial number on
        // the bills. The caller's list therefore changes and must be modifiable.
        if (ObjectUtils.isEmpty(serialNos)) {
            serialNos.addAll(getBillAllSerialNo(bills, entityName));
        }

        // Only the first bill supplies the org and the cached bill key. Payment applications take
        // the org from settleorg, all other entities from org.
        DynamicObject billOne = bills[0];
        String orgId = billOne.getString("ap_payapply".equals(entityName) ? "settleorg.id" : "org.id");

        String invId = getBillNoCachedInCloud(entityName, billOne);
        // The bill id sent is the last '_'-separated segment of the cached key; for example, a key
        // 'x_y_123' yields '123'.
        String[] invIdExistLine = invId.split("_");
        logger.info("调用前端查看发票列表界面>>> serialNosKey:" + invId + ", serialNos:" + serialNos);
        Map<String, Object> customParams = new HashMap<>(16);
        customParams.put("billId", invIdExistLine[invIdExistLine.length - 1]);
        customParams.put("entityId", entityName);
        customParams.put("serialNos", serialNos);
        customParams.put("billType", entityName);
        customParams.put("orgId", orgId);
        if (!"ap_invoice".equals(entityName)) {//选发票的单据不需要
            List<String> relevanceExpenseIdList = new ArrayList<>(16);
            for (DynamicObject bill : bills) {
                // Financial AP bills and payment applications contribute the invid of every
                // invoice row that has a serial number. Invoice replacement applications
                // contribute rows from both the old and the new invoice entries. Other entity
                // types add nothing.
                if ("ap_finapbill".equals(entityName) || "ap_payapply".equals(entityName)) {
                    DynamicObjectCollection invEntries = bill.getDynamicObjectCollection("inventry");
                    for (DynamicObject invEntry : invEntries) {
                        if (ObjectUtils.isEmpty(invEntry.getString("i_serialno"))) {
                            continue;
                        }
                        relevanceExpenseIdList.add(invEntry.getString("invid"));
                    }
                } else if ("ap_replaceinvapply".equals(entityName)) {
                    //替票申请单，关联新旧发票分录
                    DynamicObjectCollection oldInvEntry = bill.getDynamicObjectCollection("oldinventry");

                    for (DynamicObject oldInvRow : oldInvEntry) {
                        if (ObjectUtils.isEmpty(oldInvRow.getString("o_serialno"))) {
                            continue;
                        }
                        relevanceExpenseIdList.add(oldInvRow.getString("o_invid"));
                    }

                    DynamicObjectCollection newInvEntry = bill.getDynamicObjectCollection("newinventry");

                    for (DynamicObject newInvRow : newInvEntry) {
                        if (ObjectUtils.isEmpty(newInvRow.getString("n_serialno"))) {
                            continue;
                        }
                        relevanceExpenseIdList.add(newInvRow.getString("n_invid"));
                    }
                }
            }
            // The relevanceExpenseId key is set only when at least one linked id was found.
            if (!relevanceExpenseIdList.isEmpty()) {
                logger.info("查询发票关联的单据ID" + relevanceExpenseIdList);
                customParams.put("relevanceExpenseId", relevanceExpenseIdList);
            }
        }
        return customParams;
    }

    @Override
    public void showInvoiceAssistant(AbstractFormPlugin plugin) {
        logger.info("CallXHCloudServiceImpl showInvoiceAssistant begin.");
        final IFormView view = plugin.getView();
        final IDataModel model = view.getModel();

        final String entityName = model.getDataEntityType().getName();
        DynamicObject org;
        String asstactType = null;
        DynamicObject asstact = null;
        // Payment applications take the counterparty type and value from the first row of the
        // entry. Financial AP bills and replacement applications read header fields. Any other
        // entity leaves both null, so no seller info is sent.
        if ("ap_payapply".equals(entityName)) {
            org = (DynamicObject) model.getValue("settleorg");
            asstactType = (String) model.getValue("e_asstacttype", 0);
            asstact = (DynamicObject) model.getValue("e_asstact", 0);
        } else {
            org = (DynamicObject) model.getValue("org");
            if ("ap_finapbill".equals(entityName) || "ap_replaceinvapply".equals(entityName)) {
                asstact = (DynamicObject) model.getValue("asstact");
                asstactType = (String) model.getValue("asstacttype");
            }
        }

        // A fresh id from the t_ap_invoice sequence is used as billNo suffix, billId and the
        // close-callback key, so the callback can be matched to this request.
        long billId = DB.genLongId("t_ap_invoice");
        Map<String, Object> customParams = new HashMap<>(8);
        customParams.put("billType", "ap_invoice");
        customParams.put("billNo", "ap_invoice_" + billId);
        customParams.put("billId", billId + "");
        customParams.put("entityId", "ap_invoice");
        customParams.put("viewPage", "ap_invoice");
        // An org must be set on the model before this call, because its primary key is read
        // directly.
        customParams.put("orgId", org.getPkValue());
        customParams.put("resource", "4");
        List<Map<String, Object>> companyInfo = getTaxNo(org);
        customParams.put("companyInfo", companyInfo);
        if (asstactType != null && asstact != null) {
            Map<String, Object> salerInfoParams = new HashMap<>(2);
            // The counterparty is reloaded by its type, so that name and tax number come from the
            // full record.
            asstact = BusinessDataServiceHelper.loadSingleFromCache(asstact.getPkValue(), asstactType);
            String name = asstact.getLocaleString("name").getLocaleValue();
            salerInfoParams.put("name", name);
            // For user-type counterparties only the name is sent.
            if(!"bos_user".equals(asstactType)){
                String taxNo = asstact.getString("tx_register_no");
                salerInfoParams.put("taxNo", taxNo);
            }
            List<Map<String, Object>> salerInfo = new ArrayList<>(1);
            salerInfo.add(salerInfoParams);
            customParams.put("salerInfo", salerInfo);
        }

        // The callback action id is "selectInvoice_" plus the generated id, and it returns to the
        // calling plugin.
        CloseCallBack closeCallBack = new CloseCallBack(plugin, "selectInvoice_" + billId);
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setCustomParams(customParams);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setFormId("rim_fpzs_main");
        formShowParameter.setCloseCallBack(closeCallBack);
        plugin.getView().showForm(formShowParameter);

    }

    @Override
    public Object updateCloudInvoicePool(List<Long> billIds) {
        logger.info("CallXHCloudServiceImpl updateCloudInvoicePool begin.");
        if (ObjectUtils.isEmpty(billIds)) {
            return null;
        }
        // 查发票和凭证的关联关系
        Map<Long, List<Long>> invoiceForVoucherMap = getInvoiceForVoucherMap(billIds);
        logger.info("CallXHCloudServiceImpl updateCloudInvoicePool invoiceForVoucherMap is ：" + invoiceForVoucherMap);
        if (invoiceForVoucherMap.isEmpty()) {
            return null;
        }

        // 查询发票信息
        DynamicObject[] invoices = queryInvoices(new ArrayList<>(invoiceForVoucherMap.keySet()));
        Map<Long, DynamicObject> voucherMap = getVoucherMap(invoiceForVoucherMap);
        // 需要更新状态的发票
        List<DynamicObject> needUpdateSynStatusInvs = new ArrayList<>(8);
        for (DynamicObject invoice : invoices) {
            String buyertIn = invoice.getString("buyertin");
            List<Long> voucherIds = invoiceForVoucherMap.get(invoice.getLong("id"));
            // 拼接参数
            SaveVoucherRequestParam saveParam = new SaveVoucherRequestParam();
            saveParam.setExpenseId(String.valueOf(invoice.getLong("id")));
            List<SaveVoucherRequestParam.VoucherInfo> vouchArray
                    = new ArrayList<>(2);
            // An invoice without voucher ids is still sent, but with no voucher array set.
            if (!ObjectUtils.isEmpty(voucherIds)) {
                for (Long voucherId : voucherIds) {
                    DynamicObject voucher = voucherMap.get(voucherId);
                    // Voucher ids that have no loaded voucher record are skipped rather than
                    // failing the invoice.
                    if (voucher == null) {
                        continue;
                    }
                    SaveVoucherRequestParam.VoucherInfo voucherInfo
                            = new SaveVoucherRequestParam.VoucherInfo();
                    voucherInfo.setVouchId(voucher.getString("id"));
                    voucherInfo.setVouchNo(voucher.getString("billno"));
                    voucherInfo.setAccountTime(voucher.getDate("bizdate"));
                    voucherInfo.setAccountDate(voucher.getDate("bookeddate"));
                    vouchArray.add(voucherInfo);
                }
                saveParam.setVouchArray(vouchArray);
            }

            // Each invoice makes its own cloud call. A failure is only logged, and that invoice is
            // left out of the status update.
            boolean isAllSuccess = updateVoucher(saveParam, buyertIn);
            if (isAllSuccess) {
                needUpdateSynStatusInvs.add(invoice);
            }

        }

        // 更新数据
        updateInvoiceSynStatus(needUpdateSynStatusInvs);
        logger.info("CallXHCloudServiceImpl updateCloudInvoicePool end.");
        return null;
    }

    /**
     * Runs the voucher action with the buyer tax number, parses its JSON reply, and returns true
     * only when the errcode equals "0000". On any other code it logs the description and never
     * throws.
     */
    private boolean updateVoucher(SaveVoucherRequestParam saveParam, String buyertIn) {
        logger.info("CallXHCloudServiceImpl genVoucher NEWparam is " + JSON.toJSONString(saveParam));
        GenVoucherActionXh genVoucherActionXh = new GenVoucherActionXh(buyertIn , saveParam);
        String execute = genVoucherActionXh.execute();
        ActionResponse actionResponse = JSON.parseObject(execute,ActionResponse.class);
        Object errCode = actionResponse.getErrcode();
        if ("0000".equals(errCode)) {
            logger.info("CallXHCloudServiceImpl : updateVoucher is success ! ");
            return true;
        } else {
            Object desc = actionResponse.getDescription();
            logger.info("CallXHCloudServiceImpl : updateVoucher exist error ! error message is : " + desc + "(" + errCode + ")");
        }
        return false;
    }


    /**
     * In group mode the org's config holds '='-joined tax numbers and names, which are paired by
     * position into a map, so a duplicate tax number keeps its last name. When group mode is off
     * or no pair was formed, the org's single tax number and name are used instead. The output
     * order follows HashMap iteration, not the config order.
     */
    private List<Map<String, Object>> getTaxNo(DynamicObject org) {
        Map<String, String> paramMap = new HashMap<>(8);
        if (KingdeeInvoiceCloudConfig.isGroupPattern()) {
            InvoiceCloudCfg config = KingdeeInvoiceCloudConfig.getConfig((Long) org.getPkValue());
            String[] taxRegnum = config.getTaxRegnum().split("=");
            String[] firmname = config.getFirmname().split("=");
            int size = Math.min(taxRegnum.length, firmname.length);
            for (int i = 0; i < size; i++) {
                paramMap.put(taxRegnum[i], firmname[i]);
            }
        }

        if (paramMap.isEmpty()) {
            InvoiceCloudCfg config = KingdeeInvoiceCloudConfig.getConfig(org);
            paramMap.put(config.getTaxRegnum(), config.getFirmname());
        }

        List<Map<String, Object>> companyInfo = new ArrayList<>(16);
        for (Map.Entry<String, String> entry : paramMap.entrySet()) {
            Map<String, Object> map = new HashMap<>(8);
            map.put("taxNo", entry.getKey());
            map.put("name", entry.getValue());
            companyInfo.add(map);
        }
        return companyInfo;
    }
}
