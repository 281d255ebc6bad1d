/*
 * Runs general-ledger import schemes inside the operation transaction. For each scheme it deletes
 * the opening bills of the entry accounts and runs the import service for each entry whose account
 * deleted cleanly. It then saves one ar_glimportbill record for each bill id the service reports
 * as successful. The totalCount and successCount fields and operationResult are shared by every
 * scheme in the operation, and they feed the summary message and the success flag. Each scheme
 * also gets its own import log, which receives per-entity success counts, the collected error text
 * and, on every path, a completion mark.
 */
package kd.fi.arapcommon.opplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.init.GlImportLogService;
import kd.fi.arapcommon.init.GlImportService;
import kd.fi.arapcommon.validator.GlImportValidator;

import org.apache.commons.lang.StringUtils;

/**
 * 总账取数执行操作插件
 */
public class GlImportSchemeExecuteOp extends AbstractOperationServicePlugIn {
	/**
	 * Read once when the plugin instance is created, so every record built by buildGlImportBill
	 * carries the same creator and create time.
	 */
	private final long userId = RequestContext.get().getCurrUserId();
	private final Date currentDate = new Date();
	/**
	 * Running totals across all schemes of the operation. totalCount also counts deletion error
	 * messages, which adds them as failures in the summary.
	 */
	private int totalCount = 0;
	private int successCount = 0;

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.addValidator(new GlImportValidator());
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		// 清空操作服务成功的单据收集集合
		this.operationResult.getSuccessPkIds().clear();
		// 不显示默认的操作结果提示
		this.operationResult.setShowMessage(false);
		// Schemes run one after another in the operation transaction. An exception from
		// executeImpt leaves the loop, so later schemes are not processed.
		for (DynamicObject scheme : e.getDataEntities()) {
			this.executeImpt(scheme);
		}
	}

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		List<String> list = e.getFieldKeys();
		list.add("appid");
		list.add("org");
		list.add("useorg");
		list.add("e_account");
		list.add("e_balancetype");
		list.add("e_asstactitem");
		list.add("e_entityobject");
		list.add("e_balancedc");
		list.add("e_billtype");
		list.add("e_biztype");
		list.add("e_asstacttype");
		list.add("e_paymenttype");
		list.add("e_rectype");
		list.add("e_arpayproperty");
		list.add("e_appayproperty");
		list.add("e_linetype");
		list.add("e_material");
		list.add("e_expenseitem");
		list.add("e_balancemappingfield");
		list.add("entry.seq");
		// Loads the six numbered sets of assistant-item and mapping fields, e_asstactitem1 through
		// e_mappingfieldname6, on the entries passed to GlImportService.execute.
		for (int i = 1; i <= 6; i++) {
			list.add("e_asstactitem" + i);
			list.add("e_mappingfield" + i);
			list.add("e_mappingfieldname" + i);
		}
	}

	private void executeImpt(DynamicObject scheme) {
		String appId = scheme.getString("appid");
		DynamicObject useOrg = scheme.getDynamicObject("useorg");
		// Picks the AR or AP side by whether appid contains "ar". The useorg primary key is cast
		// to Long, so useorg must be set.
		GlImportService imptService = new GlImportService(StringUtils.contains(appId, "ar"),
				(Long) useOrg.getPkValue());
		// 创建总账取数日志
		DynamicObject importLog = GlImportLogService.newImportLog(scheme, userId);
		try {
			DynamicObjectCollection entries = scheme.getDynamicObjectCollection("entry");
			// 删除所选科目对应的期初单据，删除出错的科目分录不再执行取数
			Set<Long> accountPks = entries.stream().map(row -> row.getLong("e_account.id")).collect(Collectors.toSet());
			// The map holds account ids whose opening bills could not be deleted, each with its
			// messages. Those accounts are reported and then left out of the import below.
			Map<Long, List<String>> errAcctMap = imptService.deleteInitBill(accountPks);
			this.buildErrorInfo(errAcctMap, entries);
			// A Set gives no fixed iteration order, so entries may run in a different order than
			// entry.seq.
			Set<DynamicObject> imptEntries = entries.stream()
					.filter(item -> !errAcctMap.containsKey(item.getLong("e_account.id")))
					.collect(Collectors.toSet());
			List<DynamicObject> glImports = new ArrayList<>(0);
			for (DynamicObject entry : imptEntries) {
				// The result must hold subtotal, successPks, message and success. buildResultInfo
				// unboxes them, so a missing value throws.
				Map<String, Object> resultMap = imptService.execute(entry);
				this.buildResultInfo(resultMap, entry);
				@SuppressWarnings("unchecked")
				List<Long> successPks = (List<Long>) resultMap.get("successPks");
				// Only entries with at least one imported bill produce records. For example, three
				// success ids give three ar_glimportbill rows for that account and entity.
				if (!successPks.isEmpty()) {
					String entityKey = entry.getString("e_entityobject");
					glImports.addAll(
							this.buildGlImportBill(appId, useOrg, entry.getDynamicObject("e_account"), entityKey,
									successPks, scheme.getPkValue()));
				}
			}
			if (!glImports.isEmpty()) {
				// Counts records per entitykey. For example, two entries of one entity with 3 and
				// 2 bills log a success count of 5 for that entity.
				Map<String, Long> entityMap = glImports.stream()
						.collect(Collectors.groupingBy(item -> item.getString("entitykey"), Collectors.counting()));
				for (Map.Entry<String, Long> entry : entityMap.entrySet()) {
					GlImportLogService.updateSuccDataCount(importLog, entry.getKey(), entry.getValue().intValue());

				}
				// All records of the scheme are saved in one call after every entry has run.
				SaveServiceHelper.save(glImports.toArray(new DynamicObject[0]));
			}
			this.buildOperationResultInfo();
			StringBuilder errorMessage = new StringBuilder();
			// operationResult collects errors across schemes, so a later scheme's log text also
			// holds errors from earlier schemes in the same operation.
			List<OperateErrorInfo> errorInfos = operationResult.getAllErrorInfo();
			errorInfos.forEach((info) -> {
				errorMessage.append(info.getMessage());
			});
			GlImportLogService.updateErrorInfo(importLog, errorMessage.toString());
		} catch (Exception e) {
			// The stack trace is written to the log, then the exception is rethrown so the
			// operation transaction fails. The finally block still marks the log complete.
			String message = ArApHelper.getStackTraceMessage(e);
			GlImportLogService.updateErrorInfo(importLog, message);
			throw e;
		} finally {
			GlImportLogService.updateProgressComplete(importLog);
		}

	}

	private void buildOperationResultInfo() {
		this.operationResult.setMessage(String.format(ResManager.loadKDString("数据导入共%1$s张，成功%2$s张，失败%3$s张。",
				"GlImportSchemeExecuteOp_1", "fi-arapcommon", new Object[0]), this.totalCount, this.successCount,
				this.totalCount - this.successCount));
		// Nothing was counted and no error was recorded, for example when deletions succeeded and
		// every entry returned subtotal 0. An explicit error gives the user a reason.
		if (this.totalCount == 0 && this.operationResult.getAllErrorInfo().size() == 0) {
			OperateErrorInfo errorInfo = new OperateErrorInfo();
			String message = ResManager.loadKDString("方案所选的科目余额不满足方案条件。", "GlImportSchemeExecuteOp_2",
					"fi-arapcommon", new Object[0]);
			errorInfo.setMessage(message);
			errorInfo.setLevel(ErrorLevel.Error);
			this.operationResult.addErrorInfo(errorInfo);
		}
		// Any shortfall marks the whole operation unsuccessful. For example, 10 in total with 8
		// succeeded does so.
		if (this.totalCount != this.successCount) {
			this.operationResult.setSuccess(false);
		}
	}

	private void buildErrorInfo(Map<Long, List<String>> errAcctMap, DynamicObjectCollection entries) {
		Set<DynamicObject> accounts = entries.stream().map(entry -> entry.getDynamicObject("e_account"))
				.collect(Collectors.toSet());
		for (DynamicObject account : accounts) {
			Long accountPk = (Long) account.getPkValue();
			List<String> msgList = errAcctMap.get(accountPk);
			if (msgList != null) {
				for (String msg : msgList) {
					// Each deletion message becomes its own error, keyed by the account id and
					// prefixed with the account number.
					String message = String.format(
							ResManager.loadKDString("科目编码%1$s：%2$s", "GlImportSchemeExecuteOp_0", "fi-arapcommon", new Object[0]),
							account.getString("number"), msg);
					OperateErrorInfo errorInfo = new OperateErrorInfo();
					errorInfo.setPkValue(accountPk);
					errorInfo.setMessage(message);
					errorInfo.setLevel(ErrorLevel.Error);
					this.operationResult.addErrorInfo(errorInfo);
				}
				// Deletion errors raise only the total. For example, two messages add 2 failures
				// to the summary.
				this.totalCount += msgList.size();
			}
		}
	}

	private void buildResultInfo(Map<String, Object> resultMap, DynamicObject entry) {
		// subtotal raises the total while only the size of successPks raises the successes. For
		// example, subtotal 5 with 3 ids leaves 2 failures.
		int subtotal = (int) resultMap.get("subtotal");
		@SuppressWarnings("unchecked")
		List<Long> successPks = (List<Long>) resultMap.get("successPks");
		String message = (String) resultMap.get("message");
		boolean isSuccess = (Boolean) resultMap.get("success");
		this.totalCount += subtotal;
		this.successCount += successPks.size();
		// This error is keyed by the entry's primary key, while deletion errors use the account
		// key.
		if (!isSuccess) {
			OperateErrorInfo errorInfo = new OperateErrorInfo();
			errorInfo.setPkValue(entry.getPkValue());
			errorInfo.setMessage(message);
			errorInfo.setLevel(ErrorLevel.Error);
			this.operationResult.addErrorInfo(errorInfo);
		}
	}

	private List<DynamicObject> buildGlImportBill(String appId, DynamicObject org, DynamicObject account,
			String entityKey, List<Long> billPks, Object schemeid) {
		List<DynamicObject> glImports = new ArrayList<>(billPks.size());
		// 按单据ID创建总账取数单据
		MainEntityType dataType = EntityMetadataCache.getDataEntityType("ar_glimportbill");
		for (Long billPk : billPks) {
			DynamicObject glImport = new DynamicObject(dataType);
			glImport.set("appid", appId);
			glImport.set("org", org);
			// schemeid links each record back to the scheme that produced it.
			glImport.set("schemeid", schemeid);
			glImport.set("account", account);
			glImport.set("entitykey", entityKey);
			glImport.set("billid", billPk);
			glImport.set("creator", userId);
			glImport.set("createtime", currentDate);
			glImports.add(glImport);
		}
		return glImports;
	}
}
