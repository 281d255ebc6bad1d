/*
 * Wraps calls to the invoice cloud service: fetching access tokens, querying invoice details by
 * serial number, downloading invoices page by page or by code and number, and building a viewer
 * URL for an AR or AP invoice. Most calls build an action object, set a token on it, execute it,
 * and read the "errcode" field of the reply, where "0000" means success and "1300" means an
 * expired token that triggers a retry. Public entry points read the "invoicecloud.invoicecloudxh"
 * setting to choose between a remote "imc"/"rim" business-service path and a direct action path.
 * The download methods append results into a caller-supplied list and may change the caller's
 * parameter map.
 */
package kd.fi.arapcommon.business.piaozone.kingdee;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.arapcommon.business.piaozone.cv.JsonParseUtils;
import kd.fi.arapcommon.business.piaozone.exception.PZAuthException;
import kd.fi.arapcommon.business.piaozone.info.CompanyInfo;
import kd.fi.arapcommon.business.piaozone.info.InvoiceAttachmentVo;
import kd.fi.arapcommon.business.piaozone.info.InvoiceDetailRetrunVO;
import kd.fi.arapcommon.business.piaozone.info.InvoiceVO;
import kd.fi.arapcommon.business.piaozone.info.QueryInvoiceDetailInfo;
import kd.fi.arapcommon.business.piaozone.info.QueryInvoiceDetailParam;
import kd.fi.arapcommon.business.piaozone.kingdee.action.AbstractAction;
import kd.fi.arapcommon.business.piaozone.kingdee.action.ApTokenAction;
import kd.fi.arapcommon.business.piaozone.kingdee.action.ApTokenActionImg;
import kd.fi.arapcommon.business.piaozone.kingdee.action.InvDownloadAction;
import kd.fi.arapcommon.business.piaozone.kingdee.action.InvDownloadByNoAction;
import kd.fi.arapcommon.business.piaozone.kingdee.action.InvoiceFilesAction;
import kd.fi.arapcommon.business.piaozone.kingdee.action.QueryBySerialNoAction;
import kd.fi.arapcommon.business.piaozone.kingdee.action.QueryXbrlBySerialNoAction;
import kd.fi.arapcommon.business.piaozone.kingdee.action.TokenAction;
import kd.fi.arapcommon.business.piaozone.kingdee.action.UserKeyAction;
import kd.fi.arapcommon.util.CollectionUtils;
import kd.fi.arapcommon.util.ErStdConfig;
import kd.fi.arapcommon.util.JsonUtils;
import kd.fi.arapcommon.util.StringUtils;

/**
 * Stateless static helper; its only field is the logger, so all state lives in the actions, the
 * parameter maps and the result lists passed in.
 */
public class APIHelper {
    private static final Log logger = LogFactory.getLog(APIHelper.class);

    /**
     * Gets a token for the action's tax number and sets it before executing, so the action must
     * already carry that tax number. The reply goes through handleRawResponse, which returns it as
     * a map or throws KDBizException if it cannot be parsed.
     */
    public static Map<?, ?> invokeAction(AbstractAction action) {
        action.setToken(getToken(action.getTaxRegNum()));
        String raw_response = action.execute();
        Map<?, ?> response = handleRawResponse(raw_response, action, false);

        return response;
    }

    /**
     * 按企业税号获取token
     *
     * @param taxRegNum 企业税号
     * @return token
     */
    public static String getToken(String taxRegNum) {
        // A new TokenAction is executed on each call, so tokens are not cached here; every caller
        // pays one extra request per token.
        TokenAction tokenAction = new TokenAction(taxRegNum);
        String raw_response = tokenAction.execute();
        Map<?, ?> response = JsonUtils.jsonToObj(raw_response, Map.class);
        if (!ObjectUtils.isEmpty(response)) {
            Object errCode = response.get("errcode");
            // Success is an exact string match: errcode must be the String "0000", so a numeric
            // value in the reply would not count as success.
            if (errCode != null && "0000".equals(errCode)) {
                logger.info("【调用发票云】获取token成功");
                return response.get("access_token").toString();
            }
        }

        // The localized template takes the tax number as its first argument and the reply's
        // description as its second.
        throw new KDBizException(String.format(ResManager.loadKDString("获取token失败，企业税号: %1$s，失败原因: %2$s。",
                "APIHelper_0", "fi-arapcommon", new Object[]{}), taxRegNum, response.get("description").toString()));
    }

    public static String getToken4Ap(String taxRegNum) {
        // Same flow as getToken but uses ApTokenAction keyed by tax number; the retry loops below
        // call it again to get a fresh token.
        ApTokenAction tokenAction = new ApTokenAction(taxRegNum);
        String raw_response = tokenAction.execute();
        Map<?, ?> response = JsonUtils.jsonToObj(raw_response, Map.class);
        if (!ObjectUtils.isEmpty(response)) {
            Object errCode = response.get("errcode");
            if (errCode != null && "0000".equals(errCode)) {
                logger.info("【调用发票云】获取token成功");
                return response.get("access_token").toString();
            }
        }
        throw new KDBizException(String.format(ResManager.loadKDString("获取token失败，企业税号: %1$s，失败原因: %2$s。",
                "APIHelper_0", "fi-arapcommon", new Object[]{}), taxRegNum, response.get("description").toString()));
    }

    public static String getToken4Ap(Long orgId) {
        // Org-keyed variant used in group mode; on failure the reply's description is thrown as it
        // is, without the localized template.
        ApTokenAction tokenAction = new ApTokenAction(orgId);
        String raw_response = tokenAction.execute();
        Map<?, ?> response = JsonUtils.jsonToObj(raw_response, Map.class);
        if (!ObjectUtils.isEmpty(response)) {
            Object errCode = response.get("errcode");
            if (errCode != null && "0000".equals(errCode)) {
                logger.info("【调用发票云】获取token成功");
                return response.get("access_token").toString();
            }
        }
        throw new KDBizException(response.get("description").toString());
    }

    public static String getToken4ApImg(Long orgId) {
        ApTokenActionImg tokenAction = new ApTokenActionImg(orgId);
        String raw_response = tokenAction.execute();
        Map<?, ?> response = JsonUtils.jsonToObj(raw_response, Map.class);
        if (!ObjectUtils.isEmpty(response)) {
            Object errCode = response.get("errcode");
            if (errCode != null && "0000".equals(errCode)) {
                logger.info("【调用发票云】获取token成功");
                // This endpoint nests the token under data.accessToken instead of the top-level
                // access_token field read by the other token methods.
                Map<?, ?> data = (Map<?, ?>) response.get("data");
                return data.get("accessToken").toString();
            }
        }
        throw new KDBizException(response.get("description").toString());
    }

    public static String getViewUrl(Object pk, boolean isAr) {
        // Loads one invoice by primary key from ar_invoice when isAr is true, otherwise from
        // ap_invoice, reading only the listed fields.
        QFilter[] filters = {new QFilter("id", "=", pk),};

        List<String> selectors = new ArrayList<>();
        selectors.add("org");
        selectors.add("billno");
        selectors.add("biztype");
        selectors.add("serialno");
        // AR invoices are keyed by the seller's tax number and name, AP invoices by the buyer's,
        // so UserKeyAction sees the party that owns the document.
        selectors.add(isAr ? "sellertin" : "buyertin");
        selectors.add(isAr ? "sellername" : "buyername");

        String entityKey = isAr ? "ar_invoice" : "ap_invoice";
        DynamicObject invoice = BusinessDataServiceHelper.loadSingle(entityKey, String.join(",", selectors), filters);

        String serialNo = invoice.getString("serialno");

        // A blank serial number means the invoice has no linked cloud record, so the method stops
        // before any remote call.
        if (StringUtils.isEmpty(serialNo)) {
            throw new KDBizException(String.format(ResManager.loadKDString("没有关联数据。",
                    "APIHelper_1", "fi-arapcommon", new Object[]{})));
        }

        String domain = KingdeeInvoiceCloudConfig.getDomain4AP();

        // The whole loaded invoice is handed to UserKeyAction, which gets the key that the viewer
        // URL needs.
        UserKeyAction userKeyAction = new UserKeyAction(invoice);
        String raw_response = userKeyAction.execute();
        Map<?, ?> response = JsonUtils.jsonToObj(raw_response, Map.class);
        if (!ObjectUtils.isEmpty(response)) {
            Object errCode = response.get("errcode");
            if (errCode != null && "0000".equals(errCode)) {
                // The data field is turned into text and parsed again into a map before userKey is
                // read from it.
                Map<?, ?> data = JsonUtils.jsonToObj(response.get("data").toString(), Map.class);
                String userKey = data.get("userKey").toString();
                // The URL is the AP domain followed by the fixed viewer path, with the userKey and
                // the invoice's serial number as query parameters.
                return domain + "/m4-web/fpzs/expense/showInvoice?userKey=" + userKey + "&serialNo=" + serialNo;
            }
        }

        // The tax number is read from the same side (seller for AR, buyer for AP) chosen when the
        // fields were selected.
        String taxRegNum = invoice.getString(isAr ? "sellertin" : "buyertin");

        // 移除配置缓存
        ConfigCache.remove("er_bd_kdinvoicecloudcfg::taxregnum", taxRegNum);

        throw new KDBizException(String.format(ResManager.loadKDString("获取userKey失败，失败原因: %s", "APIHelper_2", "fi-arapcommon", new Object[]{}), response.get("description").toString()));
    }

    /**
     * 初步处理发票云返回的字符串
     */
    private static Map<?, ?> handleRawResponse(String raw_response, AbstractAction action, boolean reInvoke) {
        // The raw reply is logged before parsing, so it stays in the log even when parsing fails.
        logger.info("【发票云返回结果】" + raw_response);
        String errMsg = ResManager.loadKDString("原因不明。", "APIHelper_3", "fi-arapcommon", new Object[]{});
        Map<?, ?> response = null;

        try {
            // A parse that does not throw returns at once; the code below runs only when parsing
            // raised an exception.
            return (response = JsonUtils.jsonToObj(raw_response, Map.class));
        } catch (Exception e) {
            errMsg = ResManager.loadKDString("响应信息解析出错。", "APIHelper_4", "fi-arapcommon", new Object[]{});
        }

        String logfmt = String.format(ResManager.loadKDString("【调用发票云】失败，错误描述：%1$s%2$s调用信息：%3$s%4$s响应信息：%5$s。", "APIHelper_5", "fi-arapcommon", new Object[]{}));
        // The failure log joins the error text, the action's own description and the raw reply,
        // with line separators between them.
        logger.info(String.format(logfmt, errMsg, System.lineSeparator(), action.desc(), System.lineSeparator(), raw_response));

        String msgfmt = ResManager.loadKDString("调用发票云失败，%s。", "APIHelper_8", "fi-arapcommon", new Object[]{});
        // The user-facing message holds only the short reason, not the raw reply.
        throw new KDBizException(String.format(msgfmt, errMsg));
    }

    /**
     * 调发票云接口，查询发票详情
     *
     * @param queryBO 请求参数实体
     * @return 接口返回的列表数据
     */
    public static List<InvoiceVO> queryInvoiceDetailByXh(QueryInvoiceDetailInfo queryBO) {
        // Builds the request for the remote "imc"/"rim" FpzsService path; queryBO.getOrgId() must
        // be non-null because it is converted to a string.
        QueryInvoiceDetailParam param = new QueryInvoiceDetailParam();
        param.setOrgId(queryBO.getOrgId().toString());

        // 查询发票详情
        String taxRegnum = queryBO.getTaxNo();
        String companyName = queryBO.getCompanyName();
        // Tax numbers and company names arrive as '='-separated lists that are paired by position,
        // and the pairing stops at the shorter list. Example: "T1=T2=T3" with "N1=N2" gives two
        // entries, (T1,N1) and (T2,N2); T3 is dropped.
        List<String> taxNoList = Arrays.stream(taxRegnum.split("=")).collect(Collectors.toList());
        List<String> companyNameList = Arrays.stream(companyName.split("=")).collect(Collectors.toList());
        int companyInfoCount = taxNoList.size() < companyNameList.size() ? taxNoList.size() : companyNameList.size();
        List<CompanyInfo> companyInfos = new ArrayList<>(companyInfoCount);
        for(int i = 0; i < companyInfoCount; i++){
            companyInfos.add(new CompanyInfo(taxNoList.get(i), companyNameList.get(i)));
        }
        param.setCompanyInfo(companyInfos);
        // Serial numbers are comma-separated, so "S1,S2" becomes the list [S1, S2].
        param.setSerialNos(Arrays.asList(queryBO.getSerialNo().split(",")));

        logger.info("queryInvoiceDetailByXh查询发票，请求参数：{}", JSON.toJSONString(param));

        // The remote service returns a map, which is turned back into JSON text and parsed into
        // InvoiceDetailRetrunVO so that errcode and data can be read in one typed object.
        Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBizService("imc", "rim", "FpzsService", "queryVerify", new Object[]{JSON.toJSON(param)});
        String respJson = JSON.toJSONString(result);

        logger.info("queryInvoiceDetailByXh查询发票，请求参数：{}，返回的详细信息：{}", JSON.toJSONString(param), respJson);
        InvoiceDetailRetrunVO invoiceDetailReturnVO = JSON.parseObject(respJson, InvoiceDetailRetrunVO.class);
        String errcode = invoiceDetailReturnVO.getErrcode();
        // This path has no token handling or retry: any code other than "0000" becomes a
        // PZAuthException carrying the reply's description.
        if ("0000".equals(errcode)) {
            logger.info("调用发票云查询详细信息成功");
            logger.info("queryInvoiceDetailByXh查询发票的返回结果" + JSON.toJSONString(invoiceDetailReturnVO.getData()));
            return invoiceDetailReturnVO.getData();
        } else {
            // 其他的返回code直接提示用户
            logger.error("查询发票详情返回数据异常:" + errcode);
            ErrorCode ec = new ErrorCode("query_other_exception", invoiceDetailReturnVO.getDescription());
            throw new PZAuthException(ec);
        }
    }

    /**
     * 调发票云接口，按序列号查询发票详情
     *
     * @param queryBO 请求参数实体
     * @return 接口返回的列表数据
     */
    public static List<InvoiceVO> queryInvoiceDetailByPc(QueryInvoiceDetailInfo queryBO) {
        String serialNos = queryBO.getSerialNo();
        logger.info("查询发票详细, 传递进来的序列号", serialNos);
        // A null or empty serial-number string returns an empty list without any remote call.
        if (serialNos == null || serialNos.isEmpty()) {
            logger.info("查询发票详细, 传递进来的序列号为空");
            return Collections.emptyList();
        }
        // 查询发票详情
        String taxRegNum = queryBO.getTaxNo();
        QueryBySerialNoAction queryAction = new QueryBySerialNoAction(serialNos);
        queryAction.setTaxNo(queryBO.getTaxNo());
        queryAction.setCompanyName(queryBO.getCompanyName());
        queryAction.setBxdKey(queryBO.getBxdKey());
        Long orgId = queryBO.getOrgId();
        String token = "";
        logger.info("发票序列号查询，获取token");
        // Group mode needs both a non-null orgId and the group-pattern setting; only then is the
        // token org-keyed and the orgId set on the action. Otherwise the token is keyed by the tax
        // number.
        if (orgId != null && KingdeeInvoiceCloudConfig.isGroupPattern()) {
            token = getToken4Ap(orgId);
            queryAction.setOrgId(orgId);
            logger.info("InvoiceConfigPattern:集团模式，" + orgId);
        } else {
            token = getToken4Ap(taxRegNum);
            logger.info("InvoiceConfigPattern:组织模式");
        }

        // Up to 5 attempts are made; after an expired token a new one is fetched for the next one.
        // Only errcode "1300" continues the loop, "0000" returns the data, and every other code
        // throws PZAuthException.
        for (int i = 0; i < 5; i++) {
            // The token is reset on the same action object each attempt, so a refreshed token from
            // the previous pass is used.
            queryAction.setToken(token);
            String apiReturnJson = queryAction.execute();
            InvoiceDetailRetrunVO invoiceDetailReturnVO = JsonParseUtils.parseInvoiceDetailReturnVO(apiReturnJson);
            String errcode = invoiceDetailReturnVO.getErrcode();
            if ("0000".equals(errcode)) {
                logger.info("APIHelper----调用发票云查询详细信息成功" + JSON.toJSONString(invoiceDetailReturnVO.getData()));
                return invoiceDetailReturnVO.getData();
            } else if ("1300".equals(errcode)) {
                logger.info("token过期, 重新获取tocken发送请求");
                // The refreshed token is taken the same way as the first one, so group and
                // organization modes stay consistent across retries.
                token = (orgId != null && KingdeeInvoiceCloudConfig.isGroupPattern()) ? getToken4Ap(orgId) : getToken4Ap(taxRegNum);
            } else {
                // 其他的返回code直接提示用户
                logger.error("查询发票详情返回数据异常:" + apiReturnJson);
                ErrorCode ec = new ErrorCode("query_other_exception", invoiceDetailReturnVO.getDescription());
                throw new PZAuthException(ec);
            }
        }

        // 如果一直是1300错误, 就给停住
        ErrorCode ec = new ErrorCode("token_is_expired", ResManager.loadKDString("Token一直过期， 查询发票详情失败。", "APIHelper_9", "fi-arapcommon", new Object[]{}));
        throw new KDBizException(ec);
    }

    public static List<InvoiceVO> queryInvoiceDetailBySerialNo(QueryInvoiceDetailInfo queryBO) {
        // Only the exact string "true" selects the remote-service path; a missing or different
        // value falls back to the direct action path.
        if ("true".equals(ErStdConfig.get("invoicecloud.invoicecloudxh"))) {
            // 根据标准公共配置来判断使用哪种接口
            return queryInvoiceDetailByXh(queryBO);
        } else {
            return queryInvoiceDetailByPc(queryBO);
        }
    }


    /**
     * 按发票类型等条件分页下载发票
     *
     * @param param 参数
     */
    public static void invDownloadPc(Map<String, Object> param, List<InvoiceVO> invoiceVOs) {
        // Each attempt builds a new action from the current param values and fetches a new token
        // by buyer tax number, so a "1300" reply retries with a new token without extra code.
        for (int i = 0; i < 5; i++) {
            InvDownloadAction downloadAction = new InvDownloadAction((Integer) param.get("pageNo"), (Integer) param.get("pageSize"),
                    (Date) param.get("startTime"), (Date) param.get("endTime"),
                    (String) param.get("invoiceTypes"), "",
                    (String) param.get("salerTaxNo"), (String) param.get("buyerTaxNo"),
                    (String) param.get("invoiceStatus"));
            String token = getToken4Ap((String) param.get("buyerTaxNo"));
            logger.info("---invDownload.token---:" + token);
            downloadAction.setToken(token);
            String apiReturnJson = downloadAction.execute();
            InvoiceDetailRetrunVO invoiceDetailReturnVO = JsonParseUtils.parseInvoiceDetailReturnVO(apiReturnJson);
            String errcode = invoiceDetailReturnVO.getErrcode();
            if ("0000".equals(errcode)) {
                logger.info("调用发票云查询详细信息成功");
                List<InvoiceVO> data = invoiceDetailReturnVO.getData();
                if (data != null) {
                    // Keeps only invoices whose expendStatus is "1" and then removes repeated
                    // serial numbers, keeping the first one seen. Example: statuses 1,1,0 for
                    // serials A,A,B give [A].
                    data = data.stream().filter(invoiceVo -> "1".equals(invoiceVo.getExpendStatus()))
                            .filter(CollectionUtils.distinctByKey(InvoiceVO::getSerialNo))
                            .collect(Collectors.toList());
                }

                if (data != null && !data.isEmpty()) {
                    // Serial numbers already in the caller's list are skipped, so repeated pages
                    // or repeated calls do not add the same invoice twice. Example: list holds B,
                    // page gives [A,B], only A is added.
                    Set<String> serialNoSet = invoiceVOs.stream().map(InvoiceVO::getSerialNo).collect(Collectors.toSet());
                    data = data.stream().filter(invoiceVO -> !serialNoSet.contains(invoiceVO.getSerialNo())).collect(Collectors.toList());
                    invoiceVOs.addAll(data);
                }
                JSONObject returnJson = JSON.parseObject(apiReturnJson);
                // Paging info is read from the raw reply rather than from the parsed object; both
                // fields must be present because the comparison unboxes them.
                Integer totalPage = returnJson.getInteger("totalPage");
                Integer currentPage = returnJson.getInteger("currentPage");

                logger.info("invDownload.returnJson:totalPage = " + totalPage + ",currentPage = " + currentPage);
                // Example: currentPage 5 with totalPage 5 ends the download; currentPage 2 with
                // totalPage 5 moves on to page 3.
                if (currentPage >= totalPage) {
                    return;
                }
                // The caller's param map is changed in place, so after the call pageNo holds the
                // last page requested.
                param.put("pageNo", currentPage + 1);
                invDownload(param, invoiceVOs);

            } else if ("1300".equals(errcode)) {
                logger.info("token过期, 重新获取tocken发送请求");
            } else {
                // 其他的返回code直接提示用户
                logger.error("查询发票详情返回数据异常:" + apiReturnJson);
                ErrorCode ec = new ErrorCode("query_other_exception", invoiceDetailReturnVO.getDescription());
                throw new PZAuthException(ec);
            }
        }

        // The expired-token error is raised only when the caller's list is still empty after the
        // attempts; results collected earlier suppress it.
        if (invoiceVOs.isEmpty()) {
            // 如果一直是1300错误, 就给停住
            ErrorCode ec = new ErrorCode("token_is_expired", ResManager.loadKDString("Token一直过期， 查询发票详情失败。", "APIHelper_9", "fi-arapcommon", new Object[]{}));
            throw new KDBizException(ec);
        }
    }

    public static void invDownload(Map<String, Object> param, List<InvoiceVO> invoiceVOs) {
        // Chooses the implementation with the same "invoicecloud.invoicecloudxh" flag that the
        // other dispatchers read.
        if ("true".equals(ErStdConfig.get("invoicecloud.invoicecloudxh"))) {
            invDownloadByNoXh(param, invoiceVOs);
        } else {
            invDownloadPc(param, invoiceVOs);
        }
    }

    /**
     * 调发票云接口，按发票号码、发票代码下载发票
     *
     * @param param 参数
     */
    public static void invDownloadByNoPc(Map<String, Object> param, List<InvoiceVO> invoiceVOs) {
        for (int i = 0; i < 5; i++) {
            // Looks up one invoice by its code, number and buyer tax number, using the lowercase
            // keys "invoicecode" and "invoiceno" from param.
            InvDownloadByNoAction downloadAction = new InvDownloadByNoAction((String) param.get("invoicecode"),
                    (String) param.get("invoiceno"), (String) param.get("buyerTaxNo"));
            String token = getToken4Ap((String) param.get("buyerTaxNo"));
            logger.info("---invDownload.token---:" + token);
            downloadAction.setToken(token);
            String apiReturnJson = downloadAction.execute();
            InvoiceDetailRetrunVO invoiceDetailReturnVO = JsonParseUtils.parseInvoiceDetailReturnVO(apiReturnJson);
            String errcode = invoiceDetailReturnVO.getErrcode();
            // A "0000" reply ends the method after at most one append, keeping only invoices whose
            // expendStatus is "1"; an empty or null data list adds nothing.
            if ("0000".equals(errcode)) {
                logger.info("调用发票云查询详细信息成功");
                List<InvoiceVO> data = invoiceDetailReturnVO.getData();
                if (!ObjectUtils.isEmpty(data)) {
                    data = data.stream().filter(invoiceVo -> "1".equals(invoiceVo.getExpendStatus()))
                            .collect(Collectors.toList());
                    invoiceVOs.addAll(data);
                }

                return;
            } else if ("1300".equals(errcode)) {
                logger.info("token过期, 重新获取tocken发送请求");
            } else if ("0601".equals(errcode)) {
                ErrorCode ec = new ErrorCode("0601", ResManager.loadKDString("暂不支持全电发票，请输入发票号码和代码进行下载。", "APIHelper_10", "fi-arapcommon", new Object[]{}));
                throw new PZAuthException(ec);
            } else {
                // 其他的返回code直接提示用户
                logger.error("查询发票详情返回数据异常:" + apiReturnJson);
                ErrorCode ec = new ErrorCode("query_other_exception", invoiceDetailReturnVO.getDescription());
                throw new PZAuthException(ec);
            }
        }

        // The loop can only end here after five "1300" replies, and even then no error is raised
        // if the caller's list already had entries.
        if (invoiceVOs.isEmpty()) {
            // 如果一直是1300错误, 就给停住
            ErrorCode ec = new ErrorCode("token_is_expired", ResManager.loadKDString("Token一直过期， 查询发票详情失败。", "APIHelper_9", "fi-arapcommon", new Object[]{}));
            throw new KDBizException(ec);
        }
    }

    /**
     * 调发票云接口，按发票号码、发票代码下载发票
     *
     * @param param 请求参数
     */
    public static void invDownloadByNoXh(Map<String, Object> param, List<InvoiceVO> invoiceVOs) {
        // Renames the lowercase keys to the camel-case names used by the remote service and adds
        // expenseStatus "1". The map is changed in place, and an absent old key leaves the new key
        // mapped to null.
        param.put("invoiceCode", param.remove("invoicecode"));
        param.put("invoiceNo", param.remove("invoiceno"));
        param.put("expenseStatus", "1");

        logger.info("invDownloadByNoXh查询发票，请求参数：{}", param);
        // Calls the "imc"/"rim" InputService queryInvoice service; there is no token or retry loop
        // on this path.
        Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBizService("imc", "rim", "InputService", "queryInvoice", new Object[]{JSON.toJSON(param)});
        String respJson = JSON.toJSONString(result);
        logger.info("invDownloadByNoXh查询发票，请求参数：{}，返回的详细信息：{}", param, respJson);
        InvoiceDetailRetrunVO invoiceDetailReturnVO = JSON.parseObject(respJson, InvoiceDetailRetrunVO.class);
        String errcode = invoiceDetailReturnVO.getErrcode();
        if ("0000".equals(errcode)) {
            // A successful reply with null data is logged and treated as no result rather than as
            // an error.
            if (invoiceDetailReturnVO.getData() != null) {
                logger.info("调用发票云查询信息成功");
                logger.info("invDownloadByNoXh查询发票的返回结果" + JSON.toJSONString(invoiceDetailReturnVO.getData()));
                invoiceVOs.addAll(invoiceDetailReturnVO.getData());
            } else {
                logger.error("查询发票详情返回数据为空:");
            }
            return;
        } else {
            // 其他的返回code直接提示用户
            logger.error("查询发票详情返回数据异常:" + errcode);
            // Failures here use the error code "queryInvoice_exception", unlike the
            // "query_other_exception" used by the other query paths.
            ErrorCode ec = new ErrorCode("queryInvoice_exception", invoiceDetailReturnVO.getDescription());
            throw new PZAuthException(ec);
        }
    }

    public static void invDownloadByNo(Map<String, Object> param, List<InvoiceVO> invoiceVOs) {
        // Same flag check as the other dispatchers: exactly "true" picks the remote-service
        // variant.
        if ("true".equals(ErStdConfig.get("invoicecloud.invoicecloudxh"))) {
            invDownloadByNoXh(param, invoiceVOs);
        } else {
            invDownloadByNoPc(param, invoiceVOs);
        }
    }

    /**
     * 获取附件信息
     */
    @Deprecated
    public static List<InvoiceAttachmentVo> getTempInoviceAttachments(DynamicObject dataEntity, long orgId) {
        List<InvoiceAttachmentVo> attachments = new ArrayList<>(2);
        // The token is always org-keyed here, whatever the group-pattern setting is.
        String token = getToken4Ap(orgId);
        InvoiceFilesAction filesAction = new InvoiceFilesAction(dataEntity, token);
        String returnData = filesAction.execute();
        JSONObject resultJson = JSON.parseObject(returnData);
        // An unparseable reply, a non-"0000" code or a missing data array all give an empty list;
        // only a successful reply with a data array is mapped into attachment objects.
        if (resultJson != null && "0000".equals(resultJson.getString("errcode"))) {
            //获取到附件
            JSONArray attachmentJSonArray = resultJson.getJSONArray("data");
            if (attachmentJSonArray == null) {
                return attachments;
            }
            attachments = JSON.parseArray(attachmentJSonArray.toJSONString(), InvoiceAttachmentVo.class);
        }
        return attachments;
    }


    /**
     * 按序列号查询发票XBRL信息
     */
    @Deprecated
    public static List<InvoiceVO> queryInvoiceXbrlBySerialNo(QueryInvoiceDetailInfo queryBO) {
        String serialNos = queryBO.getSerialNo();
        Long orgId = queryBO.getOrgId();
        logger.info("queryInvoiceXbrlBySerialNo-serialNos", serialNos);
        // A null or empty serial-number string returns an empty list before any token is
        // requested.
        if (serialNos == null || serialNos.isEmpty()) {
            return Collections.emptyList();
        }

        // The token is fetched by orgId, and fetched again after an expired-token reply.
        QueryXbrlBySerialNoAction action = new QueryXbrlBySerialNoAction(orgId, serialNos);
        String token = getToken4Ap(orgId);

        // Same retry scheme as queryInvoiceDetailByPc: "0000" returns the data, "1300" refreshes
        // the org token, and any other code throws PZAuthException.
        for (int i = 0; i < 5; i++) {
            action.setToken(token);
            String apiReturnJson = action.execute();
            InvoiceDetailRetrunVO invoiceDetailReturnVO = JsonParseUtils.parseInvoiceDetailReturnVO(apiReturnJson);
            String errcode = invoiceDetailReturnVO.getErrcode();
            if ("0000".equals(errcode)) {
                logger.info("APIHelper----queryInvoiceXbrlBySerialNo" + JSON.toJSONString(invoiceDetailReturnVO.getData()));
                return invoiceDetailReturnVO.getData();
            } else if ("1300".equals(errcode)) {
                logger.info("token过期, 重新获取tocken发送请求");
                token = getToken4Ap(orgId);
            } else {
                // 其他的返回code直接提示用户
                logger.error("查询发票详情返回数据异常:" + apiReturnJson);
                ErrorCode ec = new ErrorCode("query_other_exception", invoiceDetailReturnVO.getDescription());
                throw new PZAuthException(ec);
            }
        }

        // Reached only when all five attempts got "1300".
        ErrorCode ec = new ErrorCode("token_is_expired", ResManager.loadKDString("Token一直过期， 查询发票详情失败。", "APIHelper_9", "fi-arapcommon", new Object[]{}));
        throw new KDBizException(ec);
    }

}
