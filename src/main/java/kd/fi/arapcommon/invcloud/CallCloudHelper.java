/*
 * Static entry points that hand invoice-cloud operations to the ICallCloudService chosen by
 * CallCloudServiceFactory. These operations are refreshing invoices, releasing them, querying by
 * organization and serial number, updating tax deduction, building view parameters, opening the
 * assistant and refreshing the cloud pool. Each call logs first, and most of them return early on
 * empty input before asking the factory. The service is fetched anew on every call, so a changed
 * switch setting applies from the next call on.
 */
package kd.fi.arapcommon.invcloud;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.arapcommon.business.piaozone.info.InvoiceVO;
import kd.fi.arapcommon.invcloud.call.ICallCloudService;

public class CallCloudHelper {
	/**
	 * 日志引用
	 */
	private static final Log logger = LogFactory.getLog(CallCloudHelper.class);

	/**
	 * 从发票云更新发票，发票ID为空时返回null
	 *
	 * @param invoiceIds 发票ID
	 * @return 云服务的处理结果
	 */
	public static Object updateInvoiceCloud(List<Long> invoiceIds) {
		logger.info("CallCloudHelper updateInvoiceCloud begin");
		// An empty id list returns null rather than an empty result, so callers must check the
		// result for null; no service is created in that case.
		if (ObjectUtils.isEmpty(invoiceIds)) {
			return null;
		}
		ICallCloudService callCloudService = CallCloudServiceFactory.getCloudService();
		return callCloudService.updateInvoiceCloud(invoiceIds);
	}

	/**
	 * 释放云平台发票，发票ID为空时返回null
	 *
	 * @param invoiceIds 发票ID
	 * @return 云服务的处理结果
	 */
	public static Object releaseInvoice(List<Long> invoiceIds) {
		logger.info("CallCloudHelper releaseInvoice begin");
		if (ObjectUtils.isEmpty(invoiceIds)) {
			return null;
		}
		ICallCloudService callCloudService = CallCloudServiceFactory.getCloudService();
		return callCloudService.releaseInvoice(invoiceIds);
	}

	/**
	 * 查询云平台发票
	 *
	 * @param orgForSerialMap 组织ID与发票序列号
	 * @return 云平台发票，参数为空时返回空列表
	 */
	public static List<InvoiceVO> queryCloudInvoice(Map<Long, String> orgForSerialMap) {
		logger.info("CallCloudHelper updateInvoiceCloud begin");
		if (ObjectUtils.isEmpty(orgForSerialMap)) {
			// Unlike the id-list methods, an empty map gives a new mutable empty list, not null,
			// so callers can iterate the result directly.
			return new ArrayList<>(2);
		}

		ICallCloudService callCloudService = CallCloudServiceFactory.getCloudService();
		return callCloudService.queryCloudInvoice(orgForSerialMap);
	}

	/**
	 * 更新发票抵扣状态，发票ID为空时返回null
	 * 
	 * @param invoiceIds 发票ID
	 * @return 云服务的处理结果
	 */
	public static Object updateTaxDeduction(List<Long> invoiceIds) {
		logger.info("CallCloudHelper updateTaxDeduction begin");
		if (ObjectUtils.isEmpty(invoiceIds)) {
			return null;
		}
		ICallCloudService callCloudService = CallCloudServiceFactory.getCloudService();
		return callCloudService.updateTaxDeduction(invoiceIds);
	}

	/**
	 * 构建查看发票的参数，单据ID为空时返回空map
	 *
	 * @param billIds 单据ID
	 * @param entityName 单据实体标识
	 * @param serialNos 发票序列号
	 * @return 查看发票参数
	 */
	public static Map<String, Object> buildViewInvoiceParam(List<Long> billIds, String entityName, List<String> serialNos) {
		logger.info("CallCloudHelper buildViewInvoiceParam begin");

		if (ObjectUtils.isEmpty(billIds)) {
			// Only billIds is checked; entityName and serialNos go to the service as given.
			return new HashMap<>(8);
		}

		ICallCloudService callCloudService = CallCloudServiceFactory.getCloudService();
		return callCloudService.buildViewInvoiceParam(billIds, entityName, serialNos);
	}

	/**
	 * 打开发票助手
	 *
	 * @param plugin 表单插件
	 */
	public static void showInvoiceAssistant(AbstractFormPlugin plugin) {
		logger.info("CallCloudHelper showInvoiceAssistant begin");
		// No input check here; the plugin goes straight to the service.
		ICallCloudService callCloudService = CallCloudServiceFactory.getCloudService();
		callCloudService.showInvoiceAssistant(plugin);

	}

	/**
	 * 更新云票池
	 * 
	 * @param invoiceIds 发票ID
	 * @return 云服务的处理结果
	 */
	public static Object updateCloudInvoicePool(List<Long> invoiceIds) {
		logger.info("CallCloudHelper updateCloudInvoicePool begin");
		// Unlike the other id-list methods there is no empty-list shortcut, so a service is always
		// created and the list is passed through even when empty.
		ICallCloudService callCloudService = CallCloudServiceFactory.getCloudService();
		return callCloudService.updateCloudInvoicePool(invoiceIds);
	}
}
