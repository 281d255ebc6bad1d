/*
 * Builds an invoice-status update request for one AP invoice and sends it to the "imc"/"rim"
 * FpzsService save service, then returns that service's reply as a JSON string. The constructor
 * only stores the cloud config, bill key, bill number and bill data entity. execute fills the
 * request from those four inputs plus the user id captured at construction. It logs the request,
 * dispatches it, logs success or the error description by errcode, and returns the response either
 * way.
 */
package kd.fi.arapcommon.business.piaozone.kingdee.action;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.arapcommon.business.piaozone.info.CompanyInfo;
import kd.fi.arapcommon.business.piaozone.info.InvoiceCloudCfg;
import kd.fi.arapcommon.business.piaozone.info.InvoiceData;
import kd.fi.arapcommon.business.piaozone.info.XHUpdateInvoiceStatusParam;

public class UpdateActionXh extends AbstractAction {
    private Object pk;
    private String billNo;
    private DynamicObject dataEntity;
    /**
     * Read from the request context when the action is constructed, not when execute runs, so the
     * user sent is whoever was current at construction.
     */
    private String userID = String.valueOf(RequestContext.get().getCurrUserId());
    private InvoiceCloudCfg config;
    private static Log logger = LogFactory.getLog(UpdateAction.class);

    public UpdateActionXh(InvoiceCloudCfg config, Object pk, String billNo, DynamicObject dataEntity) {
        this.pk = pk;
        this.billNo = billNo;
        this.config = config;
        this.dataEntity = dataEntity;
    }

    @Override
    public String execute() {
        XHUpdateInvoiceStatusParam xhUpdateInvoiceStatusParam = new XHUpdateInvoiceStatusParam();
        //应用号
        xhUpdateInvoiceStatusParam.setAppId("ap");
        //单据id
        xhUpdateInvoiceStatusParam.setBillId(pk.toString());
        //单据号
        xhUpdateInvoiceStatusParam.setBillNo(billNo);
        //业务类别
        xhUpdateInvoiceStatusParam.setBillType("ap_invoice");
        //登陆用户主键
        xhUpdateInvoiceStatusParam.setBillUser(userID);
        String taxRegnum = config.getTaxRegnum();
        String companyName = config.getFirmname();
        // Both config strings hold several values joined by "=", and splitting gives two parallel
        // lists whose entries are paired by position.
        List<String> taxNoList = Arrays.stream(taxRegnum.split("=")).collect(Collectors.toList());
        List<String> companyNameList = Arrays.stream(companyName.split("=")).collect(Collectors.toList());
        //税号与公司名称数目可能不相等,取两个数组的最小值
        int companyInfoCount = Math.min(taxNoList.size(), companyNameList.size());
        // Extra entries in the longer list are dropped: tax numbers "T1=T2" with names "N1" give
        // count 1 and a single CompanyInfo(T1, N1).
        List<CompanyInfo> companyInfos = new ArrayList<>(companyInfoCount);
        for(int i = 0; i < companyInfoCount; i++) {
            companyInfos.add(new CompanyInfo(taxNoList.get(i), companyNameList.get(i)));
        }
        //发票云参数对应的公司信息
        xhUpdateInvoiceStatusParam.setCompanyInfo(companyInfos);
        //实体标识
        xhUpdateInvoiceStatusParam.setEntityId("ap_invoice");
        //更新发票列表
        String serialno = dataEntity.getString("serialno");
        // The request always carries exactly one InvoiceData entry, for this bill's serial number.
        List<InvoiceData> invoiceDatas = new ArrayList<>();
        InvoiceData invo = new InvoiceData();
        invo.setSerialNo(serialno);
        // The deduction flag is sent as the string "1" when istaxdeduction is true and "0"
        // otherwise.
        invo.setDeductionFlag(dataEntity.getBoolean("istaxdeduction")?"1":"0");
        invoiceDatas.add(invo);
        String orgId = dataEntity.getString("org.id");
        xhUpdateInvoiceStatusParam.setInvoiceData(invoiceDatas);
        xhUpdateInvoiceStatusParam.setOrgId(orgId);
        xhUpdateInvoiceStatusParam.setResource("4");
        xhUpdateInvoiceStatusParam.setStatus("30");
        xhUpdateInvoiceStatusParam.setVerifyFlag("0");
        //发票列表viewPage值：固定为ap_invoice
        xhUpdateInvoiceStatusParam.setViewPage("ap_invoice");
        // fastjson's toJSON turns the bean into a JSONObject, which implements Map, so this cast
        // holds. The dispatched service receives this map rather than the bean.
        Map<String, Object> mapParam = (Map<String, Object>) JSON.toJSON(xhUpdateInvoiceStatusParam);
        logger.info("更新发票云状态，请求参数：{}", JSON.toJSONString(xhUpdateInvoiceStatusParam));
        Map<String, Object> response = (Map<String, Object>) DispatchServiceHelper.invokeBizService("imc", "rim", "FpzsService", "save",
                new Object[] {mapParam});
        logger.info("更新发票云状态，请求参数：{}, 返回结果：{}", JSON.toJSONString(xhUpdateInvoiceStatusParam), JSON.toJSONString(response));

        // Only errcode "0000" is logged as success; any other value, including a missing one, logs
        // the description together with the code.
        Object errcode = response.get("errcode");
        if("0000".equals(errcode)){
            logger.info("update is success!");
        }else{
            Object description = response.get("description");
            logger.info("update is error! " + description +"("+errcode+")");
        }
        // The response is returned in both branches, so callers must check errcode themselves to
        // tell success from failure.
        return JSON.toJSONString(response);
    }

    @Override
    public String desc() {
        return "Update ActionXh";
    }

}
