/*
 * Static helpers that connect receivable and payable business code to extension plugins registered
 * under fixed extension point keys. Each method creates a PluginProxy for one interface and key,
 * then runs every plugin through callReplace with a lambda that calls the plugin method. Results
 * are merged in four ways: maps are merged into one, boolean checks are AND-ed so any false wins,
 * query filters are combined with and, and a caption takes the first plugin's value. Several
 * methods serialize value objects to JSON before the call so plugins receive strings. The
 * settle-match proxy is kept in SettleMatchExtContext and reused, and the import and plan-split
 * methods wrap a plugin object supplied by the caller.
 */
package kd.fi.arapcommon.helper;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.IFormView;
import kd.bos.list.ListFilterParameter;
import kd.bos.orm.query.QFilter;
import kd.fi.arapcommon.business.piaozone.info.InvoiceVO;
import kd.fi.arapcommon.service.ext.SettleMatchExtContext;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleRecordVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;
import kd.sdk.fi.ap.extpoint.dap.IAfterGenerateVoucherExt;
import kd.sdk.fi.ap.extpoint.importext.IAfterImportDataExt;
import kd.sdk.fi.ap.extpoint.invoice.IInvoiceImport;
import kd.sdk.fi.ap.extpoint.list.IAfterBizProcess;
import kd.sdk.fi.ap.extpoint.list.IApproverSetting;
import kd.sdk.fi.ap.extpoint.list.IPayeeBankInfoFilter;
import kd.sdk.fi.ap.extpoint.payapply.ICasPayBillPayCallback;
import kd.sdk.fi.ap.extpoint.push.IPushAssignField;
import kd.sdk.fi.ap.extpoint.settle.IAfterSettleProcess;
import kd.sdk.fi.ap.extpoint.settle.IManualSettleCheck;
import kd.sdk.fi.ap.extpoint.settle.IPaySettleWarnFilter;
import kd.sdk.fi.ap.extpoint.settle.IPreSettleFilter;
import kd.sdk.fi.ap.extpoint.settle.ISettleMatchExt;
import kd.sdk.fi.ap.extpoint.woff.IAfterWoffProcess;
import kd.sdk.fi.ap.extpoint.woff.IWoffMatchExt;
import kd.sdk.fi.ar.extpoint.invoice.IInvIssueCallback;
import kd.sdk.fi.ar.extpoint.plan.IPlanRowSplit;

public class BizExtendHelper {

    /**
     * 开票回调扩展插件调用
     */
    public static void invokeIssueCallbackExt(String callBackVoJson) {
        // The key FI_AR_INVOICE_ISSUECALLBACK selects the plugins that run, and the JSON is handed
        // to each plugin unchanged. The lambda returns null because afterProcess yields nothing to
        // collect.
        PluginProxy<IInvIssueCallback> pluginProxy = PluginProxy.create(IInvIssueCallback.class, "FI_AR_INVOICE_ISSUECALLBACK");
        pluginProxy.callReplace(iInvIssueCallback -> {
            iInvIssueCallback.afterProcess(callBackVoJson);
            return null;
        });
    }

    /**
     * 结算回调插件
     **/
    public static void invokeAfterSettleCallback(List<SettleRecordVO> resultList, SettleSchemeVO scheme) {
        // When there are no settle records or no scheme, the method returns before any
        // serialization or plugin call, so plugins are never called with an empty result.
        if (resultList == null || resultList.size() == 0 || scheme == null)
            return;
        // Both arguments are turned into fastjson strings before the call. Plugins receive the
        // scheme JSON first and the record JSON second, which is the reverse of this method's
        // parameter order.
        String settleRecordJson = JSON.toJSONString(resultList);
        String schemeJson = JSON.toJSONString(scheme);
        PluginProxy<IAfterSettleProcess> pluginProxy = PluginProxy.create(IAfterSettleProcess.class, "FI_AFTER_SETTLE_EXTEND");
        pluginProxy.callReplace(iAfterSettleProcess -> {
            iAfterSettleProcess.afterProcess(schemeJson, settleRecordJson);
            return null;
        });
    }

    /**
     * 下推后赋值字段扩展插件
     **/
    public static Map<String, List<String>> invoicePushAssignFieldCallback() {
        // This single map collects the output of every plugin. Each non-empty map is merged with
        // putAll, so a key returned by two plugins keeps the value from whichever ran last. If no
        // plugin contributes, the caller gets an empty map, never null.
        Map<String, List<String>> extendFieldMap = new HashMap<String, List<String>>(2);
        PluginProxy<IPushAssignField> pluginProxy = PluginProxy.create(IPushAssignField.class, "FI_PUSH_ASSIGN_FIELD_EXTEND");
        pluginProxy.callReplace(iPushAssignField -> {
            Map<String, List<String>> afterPushAssignFieldMap = iPushAssignField.getAfterPushAssignField();
            // Null or empty maps from a plugin are skipped rather than merged.
            if (afterPushAssignFieldMap != null && !afterPushAssignFieldMap.isEmpty()) {
                extendFieldMap.putAll(afterPushAssignFieldMap);
            }
            return null;
        });
        return extendFieldMap;
    }

    /**
     * 手工结算回调插件
     **/
    public static Boolean invokeBeforeSettleCallback(IFormView view) {
        PluginProxy<IManualSettleCheck> pluginProxy = PluginProxy.create(IManualSettleCheck.class, "FI_BEFORE_MANUAL_SETTLE_CALLBACK");
        // Each plugin's check(view) verdict is collected by callReplace into a list, one entry per
        // plugin that ran.
        List<Boolean> pluginExecuteResults = pluginProxy.callReplace(iManualSettleCheck -> {
            return iManualSettleCheck.check(view);
        });
        // The result starts as true, so with no plugins or an empty result list the manual settle
        // is allowed. The loop stops at the first false: for example, results [true, false, true]
        // return false.
        boolean checkResult = true;
        if (pluginExecuteResults != null && pluginExecuteResults.size() > 0) {
            for (Boolean result : pluginExecuteResults) {
                if (!result) {
                    checkResult = result;
                    break;
                }
            }
        }
        return checkResult;
    }

    /**
     * 结算匹配扩展校验，任一插件返回false即不匹配
     */
    public static boolean settleMatchCallbackExt(BillSettleVO main, BillSettleVO asst, SettleSchemeVO scheme) {
        // The proxy is looked up in SettleMatchExtContext first and created and stored there only
        // when absent. Later calls for other bill pairs therefore reuse it instead of building a
        // new proxy each time.
        PluginProxy<ISettleMatchExt> pluginProxy = SettleMatchExtContext.getSettleMatchExt();
        if (pluginProxy == null) {
            pluginProxy = PluginProxy.create(ISettleMatchExt.class, "FI_BEFORE_SETTLE_MATCH_EXT");
            SettleMatchExtContext.setSettleMatchExt(pluginProxy);
        }
        // With no plugins registered, the method returns true before serializing the three
        // objects. This keeps the cost of a pair check low when nobody extends matching.
        if (pluginProxy.getPlugins().size() == 0) {
            return true;
        }
        // Serialization uses SerializationUtils rather than the fastjson used elsewhere in this
        // class. Plugins receive the main bill, the assistant bill and the scheme, in that order.
        String mainBillSettleVoJson = SerializationUtils.toJsonString(main);
        String asstBillSettleVoJson = SerializationUtils.toJsonString(asst);
        String schemeJson = SerializationUtils.toJsonString(scheme);

        List<Boolean> pluginExecuteResults = pluginProxy.callReplace(iSettleMatchExt ->
                iSettleMatchExt.match(mainBillSettleVoJson, asstBillSettleVoJson, schemeJson));
        // The AND rule is the same as in the manual check: any plugin returning false rejects the
        // pair, and an empty or null result list counts as a match.
        boolean checkResult = true;
        if (pluginExecuteResults != null && pluginExecuteResults.size() > 0) {
            for (Boolean result : pluginExecuteResults) {
                if (!result) {
                    checkResult = result;
                    break;
                }
            }
        }
        return checkResult;
    }

    public static void afterImportInvoice(List<InvoiceVO> invoiceVOs, List<DynamicObject> downLoadInvs) {
        // The invoice value objects go to plugins as one JSON string, while the downloaded invoice
        // DynamicObjects are passed as objects.
        String invoiceVOsJSON = JSON.toJSONString(invoiceVOs);
        PluginProxy<IInvoiceImport> pluginProxy = PluginProxy.create(IInvoiceImport.class, "FI_AP_INVOICE_AFTERINVOICEIM");
        pluginProxy.callReplace(iInvoiceImport -> {
            iInvoiceImport.afterImportInvoice(invoiceVOsJSON, downLoadInvs);
            return null;
        });
    }

    /**
     * 动态返回审批过程标题
     */
    public static String showApproverCaptionExt() {
        PluginProxy<IApproverSetting> pluginProxy = PluginProxy.create(IApproverSetting.class, "FI_ARAP_SHOWAPPROVER_EXTEND");
        // Only the caption from the first entry in the result list is used, and any later plugins'
        // captions are ignored. A null or empty list yields an empty string instead of null.
        List<String> captionList = pluginProxy.callReplace(iApproverSetting -> iApproverSetting.showApproverCaptionExt());
        if (ObjectUtils.isEmpty(captionList)) {
            return "";
        }
        return captionList.get(0);
    }

    /**
     * 获取审批人显示扩展字段
     */
    @Deprecated
    public static Map<String, String> showApproverExt() {
        // This is the deprecated overload without bill ids. It merges the plugin maps the same
        // way, with the last writer winning on duplicate keys, and returns an empty map when
        // nothing is supplied.
        Map<String, String> extendFieldMap = new HashMap<String, String>(2);
        PluginProxy<IApproverSetting> pluginProxy = PluginProxy.create(IApproverSetting.class, "FI_ARAP_SHOWAPPROVER_EXTEND");
        pluginProxy.callReplace(iApproverSetting -> {
            Map<String, String> approverMap = iApproverSetting.showApproverExt();
            if (approverMap != null && !approverMap.isEmpty()) {
                extendFieldMap.putAll(approverMap);
            }
            return null;
        });
        return extendFieldMap;
    }

    /**
     * 按单据id获取审批人显示扩展字段
     */
    public static Map<String, String> showApproverExt(List<String> billIds) {
        // The same bill id list is forwarded to every plugin, and the non-empty maps are merged
        // into one result, with the last writer winning on duplicate keys.
        Map<String, String> extendFieldMap = new HashMap<String, String>(2);
        PluginProxy<IApproverSetting> pluginProxy = PluginProxy.create(IApproverSetting.class, "FI_ARAP_SHOWAPPROVER_EXTEND");
        pluginProxy.callReplace(iApproverSetting -> {
            Map<String, String> approverMap = iApproverSetting.showApproverExt(billIds);
            if (approverMap != null && !approverMap.isEmpty()) {
                extendFieldMap.putAll(approverMap);
            }
            return null;
        });
        return extendFieldMap;
    }

    /**
     * 凭证生成成功事件
     */
    public static void afterGenerateVoucherApExt(String voucherOpValue, String billEntityNumber, Map<Long, Long> billPkMap) {
        // This method and afterGenerateVoucherArExt differ only in the key. Plugins registered
        // under FI_AP_AFTER_VOUCHER_EXTEND run here, and those under FI_AR_AFTER_VOUCHER_EXTEND
        // run in the receivable method.
        PluginProxy<IAfterGenerateVoucherExt> pluginProxy = PluginProxy.create(IAfterGenerateVoucherExt.class, "FI_AP_AFTER_VOUCHER_EXTEND");
        pluginProxy.callReplace(iAfterGenerateVoucherExt -> {
            iAfterGenerateVoucherExt.afterGenerateVoucher(voucherOpValue, billEntityNumber, billPkMap);
            return null;
        });
    }

    /**
     * 凭证生成成功事件
     */
    public static void afterGenerateVoucherArExt(String voucherOpValue, String billEntityNumber, Map<Long, Long> billPkMap) {
        // This is the receivable counterpart. The voucher operation value, the entity number and
        // the bill id map are forwarded unchanged.
        PluginProxy<IAfterGenerateVoucherExt> pluginProxy = PluginProxy.create(IAfterGenerateVoucherExt.class, "FI_AR_AFTER_VOUCHER_EXTEND");
        pluginProxy.callReplace(iAfterGenerateVoucherExt -> {
            iAfterGenerateVoucherExt.afterGenerateVoucher(voucherOpValue, billEntityNumber, billPkMap);
            return null;
        });
    }

    /**
     * 付款单/已付单结算预警扩展过滤
     **/
    public static QFilter addFinapPaySettleWarnFilter(IDataModel model, String entity) {
        // The filter stays null when no plugin returns a filter, so callers must handle a null
        // filter. The entity cas_paybill routes to addPayFilter, and any other entity name routes
        // to addPaidFilter.
        QFilter filter = null;
        PluginProxy<IPaySettleWarnFilter> pluginProxy = PluginProxy.create(IPaySettleWarnFilter.class, "FI_AP_PAYSETTLEWARN_EXTEND");
        List<QFilter> filters;
        if ("cas_paybill".equals(entity)) {
            filters = pluginProxy.callReplace(iPaySettleWarnFilter -> {
                return iPaySettleWarnFilter.addPayFilter(model);
            });
        } else {
            filters = pluginProxy.callReplace(iPaySettleWarnFilter -> {
                return iPaySettleWarnFilter.addPaidFilter(model);
            });
        }
        // The first filter becomes the base and each later one is and-ed onto it. For example,
        // [f1, f2, f3] gives f1 and f2 and f3, built up on the first plugin's filter object.
        for (QFilter qfilter : filters) {
            if (filter == null) {
                filter = qfilter;
            } else {
                filter.and(qfilter);
            }
        }
        return filter;
    }

    /**
     * 付款单支付回调扩展插件
     **/
    public static void casPayBillPayCallbackExt(Object params) {
        // The params object reaches each plugin as given. The plugins' afterProcess calls return
        // nothing, so their effect is whatever they do themselves.
        PluginProxy<ICasPayBillPayCallback> pluginProxy = PluginProxy.create(ICasPayBillPayCallback.class, "FI_AP_CasPayBill_PayCALLBACK");
        pluginProxy.callReplace(iCasPayBillPayCallback -> {
            iCasPayBillPayCallback.afterProcess(params);
            return null;
        });
    }

    /**
     * 导入后事件（应付）
     **/
    public static void afterImportDataApExt(ImportDataEventArgs e, Object plugin, IDataModel model) {
        // The proxy wraps the plugin object passed by the caller, and callReplaceIfPresent is used
        // instead of callReplace. The cast requires the plugin to implement IAfterImportDataExt;
        // otherwise a ClassCastException is thrown.
        PluginProxy<IAfterImportDataExt> pluginProxy = PluginProxy.create((IAfterImportDataExt) plugin, IAfterImportDataExt.class, "FI_AP_AFTER_IMPORT_EXTEND");
        pluginProxy.callReplaceIfPresent(iAfterImportDataExt -> {
            iAfterImportDataExt.afterImportData(e, model);
            return null;
        });
    }

    /**
     * 导入后事件（应收）
     **/
    public static void afterImportDataArExt(ImportDataEventArgs e, Object plugin, IDataModel model) {
        // This is the receivable counterpart, with the same cast requirement but registered under
        // FI_AR_AFTER_IMPORT_EXTEND.
        PluginProxy<IAfterImportDataExt> pluginProxy = PluginProxy.create((IAfterImportDataExt) plugin, IAfterImportDataExt.class, "FI_AR_AFTER_IMPORT_EXTEND");
        pluginProxy.callReplaceIfPresent(iAfterImportDataExt -> {
            iAfterImportDataExt.afterImportData(e, model);
            return null;
        });
    }

    /**
     * 收款计划细化行预置扩展点（应收使用）
     **/
    @Deprecated
    public static void invokePlanRowSplitExt(Object plugin, IFormView view) {
        // The plugin argument must implement IPlanRowSplit for this cast to succeed. The view is
        // handed to splitPlanEntry under the receivable key.
        PluginProxy<IPlanRowSplit> pluginProxy = PluginProxy.create((IPlanRowSplit) plugin, IPlanRowSplit.class, "FI_AR_PLANENTRY_SPLIT");
        pluginProxy.callReplaceIfPresent(iPlanRowSplit -> {
            iPlanRowSplit.splitPlanEntry(view);
            return null;
        });
    }

    /**
     * 付款计划细化行预置扩展点（应付使用）
     **/
    @Deprecated
    public static void invokePlanRowSplitApExt(Object plugin, IFormView view) {
        // This is the payable counterpart, identical except for the key FI_AP_PLANENTRY_SPLIT.
        PluginProxy<IPlanRowSplit> pluginProxy = PluginProxy.create((IPlanRowSplit) plugin, IPlanRowSplit.class, "FI_AP_PLANENTRY_SPLIT");
        pluginProxy.callReplaceIfPresent(iPlanRowSplit -> {
            iPlanRowSplit.splitPlanEntry(view);
            return null;
        });
    }

    /**
     * 选择收款人账号前的过滤（应付用）
     */
    public static void payeeBankInfoFilter(ListFilterParameter lfp, IFormView view) {
        // Nothing is returned, so plugins must apply their filters to lfp directly. The caller
        // sees those changes through the same ListFilterParameter it passed in.
        PluginProxy<IPayeeBankInfoFilter> pluginProxy = PluginProxy.create(IPayeeBankInfoFilter.class, "FI_AP_PAYBANKFILTER_EXTEND");
        pluginProxy.callReplace(iPayeeBankInfoFilter -> {
            iPayeeBankInfoFilter.setIFilters(lfp, view);
            return null;
        });
    }

    /**
     * 业务处理后事件
     */
    public static void afterBizProcess(IFormView view, String bizName) {
        // Every plugin receives the same view and the same bizName, and nothing is collected from
        // them.
        PluginProxy<IAfterBizProcess> pluginProxy = PluginProxy.create(IAfterBizProcess.class, "FI_AP_AFTERBIZPROCESS_EXTEND");
        pluginProxy.callReplace(iAfterBizProcess -> {
            iAfterBizProcess.afterBizProcess(view, bizName);
            return null;
        });
    }

    /**
     * 核销匹配时扩展匹配其他字段
     */
    public static Map<String, String> moreMatchField(final String woffMode, final String finEntityKey) {
        // Non-empty maps are merged with the last writer winning. An empty map means no extra
        // match fields, and null is never returned.
        Map<String, String> matchField = new HashMap<String, String>(2);
        PluginProxy<IWoffMatchExt> pluginProxy = PluginProxy.create(IWoffMatchExt.class, "FI_BEFORE_WOFF_MATCH_EXT");
        pluginProxy.callReplace(iWoffMatchExt -> {
            Map<String, String> matchFieldMap = iWoffMatchExt.moreMatchField(woffMode, finEntityKey);
            if (!ObjectUtils.isEmpty(matchFieldMap)) {
                matchField.putAll(matchFieldMap);
            }
            return null;
        });
        return matchField;
    }

    /**
     * 核销处理后事件
     */
    public static void afterProcess(final boolean isWoff, final String woffMode, final Set<Long> finBillIds,
                                    final Set<Long> srcBusBillIds, List<Object> woffBillIds) {
        // All five arguments are forwarded unchanged to every plugin, and no result is collected.
        PluginProxy<IAfterWoffProcess> pluginProxy = PluginProxy.create(IAfterWoffProcess.class, "FI_AFTER_WOFF_EXTEND");
        pluginProxy.callReplace(iAfterWoffProcess -> {
            iAfterWoffProcess.afterProcess(isWoff, woffMode, finBillIds, srcBusBillIds,  woffBillIds);
            return null;
        });
    }

    /**
     * 打开收付款单F7之前事件扩展点
     */
    public static QFilter getFilterbeforeShowRecOrPayBillF7(IFormView view, String entityKey) {
        QFilter filter = null;
        // The list starts empty so that an entityKey outside the four handled values skips the
        // combining loop and the method returns null. The routing is cas_paybill to
        // getPayExtFilter, ap_paidbill to getPaidExtFilter, cas_recbill to getRecExtFilter, and
        // ar_receivedbill to getReceivedExtFilter.
        List<QFilter> filters = new ArrayList<QFilter>(2);
        PluginProxy<IPreSettleFilter> pluginProxy = PluginProxy.create(IPreSettleFilter.class, "FI_ARAP_ADDPREFILTER_EXTEND");
        if ("cas_paybill".equals(entityKey)) {
            filters = pluginProxy.callReplace(iPreSettleFilter -> {
                return iPreSettleFilter.getPayExtFilter(view);
            });
        } else if ("ap_paidbill".equals(entityKey)) {
            filters = pluginProxy.callReplace(iPreSettleFilter -> {
                return iPreSettleFilter.getPaidExtFilter(view);
            });
        } else if ("cas_recbill".equals(entityKey)) {
            filters = pluginProxy.callReplace(iPreSettleFilter -> {
                return iPreSettleFilter.getRecExtFilter(view);
            });
        } else if ("ar_receivedbill".equals(entityKey)) {
            filters = pluginProxy.callReplace(iPreSettleFilter -> {
                return iPreSettleFilter.getReceivedExtFilter(view);
            });
        }
        // The filters are combined with the same AND rule as addFinapPaySettleWarnFilter: the
        // first filter is the base and the rest are and-ed onto it, with null returned when there
        // are none.
        for (QFilter qFilter : filters) {
            if (filter == null) {
                filter = qFilter;
            } else {
                filter.and(qFilter);
            }
        }
        return filter;
    }
}
