/*
 * Validates and fills in a batch of imported settlement rows before passing them to the platform
 * batch save. save first requires every row to share one batch number that is not yet in the
 * subclass entity. It then collects main and auxiliary bill numbers per settlement relation and
 * loads those bills with one query per bill type into ImportSettleVo maps. checkAndPut runs on
 * each row: a failing row is logged against its start index and removed, while a passing row gains
 * header and entry fields copied from the loaded bills. Subclasses supply the allowed relations,
 * the target entity and the per-row business checks in checkDataInfo, and can reuse the public
 * check helpers here.
 */
package kd.fi.arapcommon.impt;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.helper.QuotationHelper;
import kd.fi.arapcommon.util.QueryUtil;
import kd.fi.arapcommon.util.StringUtils;
import kd.fi.arapcommon.vo.ImportSettleVo;

/**
 * description: 抽象的结算单导入类
 *
 */
public abstract class BaseSettleImportPlugin extends BatchImportPlugin {
	/**
	 * 数据缓存
	 */
	private final Map<String, Object> dataCache = new HashMap<>(2);
	/**
	 * Used only by checkOrg to read the org's ap_init record. dataCache above holds orgs,
	 * base-currency precisions and business-partner ids under prefixed keys, and lives as long as
	 * this plugin instance, so lookups are shared across every row of the batch.
	 */
	private final QueryUtil queryUtil =  new QueryUtil();

	// 应付单select列表
	public static final String FINAPBILL = "billno,bizdate,org.number org,asstacttype,asstact.id asstact,currency.id,exchangerate,pricetaxtotal,detailentry.unlockamt unlockamt,basecurrency.id,exratetable.id,exratedate,quotation,id,billstatus";

	// 应收单select列表
	public static final String FINARBILL = "billno,bizdate,org.number org,asstacttype,asstact.id asstact,currency.id,exchangerate,recamount pricetaxtotal,entry.e_unlockamt unlockamt,basecurrency.id,exratetable.id,exratedate,quotation,id,billstatus";

	// 收款单select列表
	public static final String RECBILL = "billno,bizdate,payertype asstacttype,payer asstact,entry.e_settleorg.number org,currency.id,exchangerate,entry.e_receivableamt pricetaxtotal,entry.e_unsettledamt unlockamt,basecurrency.id,exratetable.id,exratedate,quotation,id,billstatus";

	// 付款单select列表
	public static final String PAYBILL = "billno,bizdate,payeetype asstacttype,payee asstact,entry.settleorg.number org,currency.id,exchangerate,entry.e_payableamt pricetaxtotal,entry.e_unsettledamt unlockamt,basecurrency.id,exratetable.id,exratedate,payquotation quotation,id,billstatus";

	/**
	 * 保存前对数据校验和处理的方法
	 *
	 * @param rowdatas 导入数据
	 * @param logger   日志记录
	 */
	@Override
	protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
		// 校验批次号
		checkBatchNo(rowdatas);

		// 根据结算关系取出主方和辅方单据编码
		Map<String, Set<String>> billNoTypeGroup = getBillNoGroupByType(rowdatas);

		// 查所有单据，封装成map对象
		Map<String, Map<String, ImportSettleVo>> billMapGroupByType = getAllBills(billNoTypeGroup);

		// 每个数据做业务校验
		loopRowDatas(rowdatas, logger, billMapGroupByType);

		// Only rows that passed every check remain here, each carrying the copied bill fields;
		// removed rows were already logged as failures.
		return super.save(rowdatas, logger);
	}

	/**
	 * 循环遍历校验每行数据，对不合法的数据处理
	 *
	 * @param rowdatas 导入数据
	 * @param logger   日志记录
	 * @param bills    所需单据对象
	 */
	public void loopRowDatas(List<ImportBillData> rowdatas, ImportLogger logger, Map<String, Map<String, ImportSettleVo>> bills) {
		// The allowed relations come from the subclass and are fetched once for the whole batch.
		List<String> rightRelation = getSettleRelation();
		// An explicit iterator is needed so failed rows can be removed while looping; removing
		// inside a for-each loop would throw ConcurrentModificationException.
		Iterator<ImportBillData> iterator = rowdatas.iterator();
		while (iterator.hasNext()) {
			ImportBillData rowdata = iterator.next();
			JSONObject data = rowdata.getData();
			// A null message means the row passed and checkAndPut has already written the bill
			// fields into it.
			String message = checkAndPut(data, bills, rightRelation);
			if (message == null) {
				continue;
			}
			// The failure is recorded against the row's start index before the row is dropped, so
			// super.save never sees it.
			logger.log(rowdata.getStartIndex(), message).fail();
			iterator.remove();
		}
	}

	/**
	 * 校验数据合法性，并将提取的值赋给每行数据
	 *
	 * @param data             导入的一条数据
	 * @param billGroupByType  所有单据的数据
	 * @param relations        结算关系
	 * @return 错误信息
	 */
	private String checkAndPut(JSONObject data, Map<String, Map<String, ImportSettleVo>> billGroupByType, List<String> relations) {
		String message = null;
		// The org field must be a JSON object with a number key; these reads sit outside the try,
		// so a missing org ends save with an exception instead of a logged row message.
		JSONObject orgJson = (JSONObject) data.get("org");
		String orgNumber = orgJson.getString("number");
		String settleRelation = data.getString("settlerelation");

		// Only KDBizException becomes a row message; any other exception propagates out of save
		// and stops the whole import.
		try {
			// 1.校验结算组织
			message = checkOrg(orgNumber);
			// Checks run in order and stop at the first failure, so each row reports a single
			// message.
			if (message != null) {
				return message;
			}
			// 2.校验结算关系
			if (!relations.contains(settleRelation)) {
				return String.format(ResManager.loadKDString("结算关系不存在，不允许导入。",
						"BaseSettleImportPlugin_2", "fi-arapcommon"), orgNumber);
			}

			// 获取单据编码
			String mainBillNo = data.getString("mainbillnum");
			// One number per entry, in entry order, repeats included when several entries name the
			// same bill.
			List<String> asstBillNos = getAsstBillnos(data);

			// 获取主方和辅方单据实体Number
			List<String> entitys = SettleRelationEnum.getEntityByRelation(settleRelation);
			// Index 0 is the main-side entity and index 1 the auxiliary side; these entity numbers
			// must match the keys getAllBills stored.
			String mainEntity = entitys.get(0);
			String asstEneity = entitys.get(1);

			// 获取主辅方要校验的单据信息
			Map<String, ImportSettleVo> mainSettleVoMap = billGroupByType.get(mainEntity);
			Map<String, ImportSettleVo> asstSettleVoMap = billGroupByType.get(asstEneity);
			ImportSettleVo mainBillVo = mainSettleVoMap.get(mainBillNo);
			// Unlike asstSettleVoMap, this list holds only bills that were found, in entry order,
			// with repeats kept.
			List<ImportSettleVo> asstBillVos = getAsstBill(asstEneity, billGroupByType, asstBillNos);

			// 3.校验单据数据信息
			message = checkDataInfo(data, mainBillNo, asstBillNos, asstSettleVoMap, mainBillVo, asstBillVos, settleRelation, orgNumber, mainEntity, asstEneity);

			// 4.无异常，将值塞到每一行数据中
			if(message == null) {
				// putBillFromVo reads mainBillVo and each entry's auxiliary bill without null
				// checks, so checkDataInfo must reject rows whose bills were not loaded.
				putBillFromVo(data, mainBillVo, asstSettleVoMap, mainEntity, asstEneity);
			}
		} catch (KDBizException e) {
			// Business exceptions from the checks or lookups become this row's error text instead
			// of aborting the batch.
			message = e.getMessage();
		}
		return message;
	}

	/**
	 * 将ImportSettleVo中的值赋给每一行数据data
	 */
	private void putBillFromVo(JSONObject data, ImportSettleVo mainBillVo, Map<String, ImportSettleVo> asstBillVoMap, String mainEntity, String asstEntity) {
		// Header values use the main bill's quotation, exchange rate and base-currency precision;
		// each entry below uses its own auxiliary bill's values instead.
		String mainQuotation = mainBillVo.getQuotation();
		BigDecimal totalsettleamt = data.getBigDecimal("totalsettleamt");
		BigDecimal mainExchangeRate = mainBillVo.getExchangerate();
		int mainPrecision = mainBillVo.getPrecision();

		// The header mirrors the main bill so the saved settlement record does not depend on the
		// imported file for these values.
		data.put("mainbizdate", mainBillVo.getBizdate());
		data.put("mainasstacttype", mainBillVo.getAsstacttype());
		// Receives whatever mergeBillByNo stored from the selector's asstact column.
		data.put("mainasstactid", mainBillVo.getAssttactNumber());
		data.put("maincurrency", mainBillVo.getCurrencyId());
		data.put("exchangerate", mainExchangeRate);
		data.put("mainpayableamt", mainBillVo.getPricetaxtotal());
		// The open amount summed over all of the bill's rows in mergeBillByNo.
		data.put("totalunsettledamt", mainBillVo.getCanSettleamt());
		// The local amount is derived from the imported totalsettleamt, not from the bill,
		// converted by QuotationHelper with the main quotation and exchange rate at the main base
		// currency's amount precision.
		data.put("localtotalsettleamt", QuotationHelper.getLocamtByQuotation(mainQuotation, totalsettleamt, mainExchangeRate,
				mainPrecision));
		data.put("basecurrency", mainBillVo.getBaseCurrencyId());
		data.put("exratetable", mainBillVo.getExratetableId());
		data.put("exratedate", mainBillVo.getExrateDate());
		data.put("quotation", mainQuotation);
		data.put("mainbillid", mainBillVo.getId());
		data.put("billentity", mainEntity);

		// Entries are filled in place, so the same JSON objects later reach super.save.
		JSONArray rows = (JSONArray) data.get("entry");
		for (Object o : rows) {
			JSONObject row = (JSONObject) o;
			String asstBillNo = (String) row.get("billnum");
			// Looked up in the full map by number, so two entries naming one bill receive the same
			// bill values while each keeps its own settleamt.
			ImportSettleVo asstBillVo = asstBillVoMap.get(asstBillNo);

			String asstQuotation = asstBillVo.getQuotation();
			BigDecimal asstExchangeRate = asstBillVo.getExchangerate();
			BigDecimal settleamt = row.getBigDecimal("settleamt");
			int asstPrecision = asstBillVo.getPrecision();

			row.put("billdate", asstBillVo.getBizdate());
			row.put("asstacttype", asstBillVo.getAsstacttype());
			row.put("asstactid", asstBillVo.getAssttactNumber());
			// asstactid and asstact receive the same value.
			row.put("asstact", asstBillVo.getAssttactNumber());
			row.put("currency", asstBillVo.getCurrencyId());
			row.put("e_exchangerate", asstExchangeRate);
			row.put("payableamt", asstBillVo.getPricetaxtotal());
			row.put("unsettledamt", asstBillVo.getCanSettleamt());
			row.put("settleamt", settleamt);
			// Each entry's local amount uses its own auxiliary bill's quotation, rate and
			// precision; the main header rate is never applied to entries.
			row.put("localsettleamt", QuotationHelper.getLocamtByQuotation(asstQuotation, settleamt, asstExchangeRate,
					asstPrecision));
			row.put("e_basecurrency", asstBillVo.getBaseCurrencyId());
			row.put("e_exratetable", asstBillVo.getExratetableId());
			row.put("e_exratedate", asstBillVo.getExrateDate());
			row.put("e_quotation", asstQuotation);
			row.put("billid", asstBillVo.getId());
			row.put("e_billentity", asstEntity);
		}
	}

	/**
	 * 获取辅方单据信息
	 */
	private List<ImportSettleVo> getAsstBill(String entity, Map<String, Map<String, ImportSettleVo>> billGroupByType, List<String> asstBillNos) {
		// Numbers without a loaded bill are skipped, so the result can be shorter than
		// asstBillNos, and a repeated number adds the same bill again.
		List<ImportSettleVo> asstBillVos = new ArrayList<>(2);
		Map<String, ImportSettleVo> importSettleVoMap = billGroupByType.get(entity);
		for (String asstBillNo : asstBillNos) {
			ImportSettleVo asstBillVo = importSettleVoMap.get(asstBillNo);
			if (!ObjectUtils.isEmpty(asstBillVo)) {
				asstBillVos.add(asstBillVo);
			}
		}
		return asstBillVos;
	}

	/**
	 * 获取辅方所有单据编码
	 */
	private List<String> getAsstBillnos(JSONObject data) {
		List<String> asstBillnos = new ArrayList<>(2);
		JSONArray rows = (JSONArray) data.get("entry");
		for (int i = 0; i < rows.size(); i++) {
			JSONObject row = (JSONObject) rows.get(i);
			// Null or missing billnum values are kept as null entries.
			asstBillnos.add((String) row.get("billnum"));
		}
		return asstBillnos;
	}

	/**
	 * 辅方单据存在性校验
	 *
	 * @param asstBillNos 所有辅方单据
	 * @param asstVos     辅方业务校验单据
	 * @param orgNumber   组织编码
	 * @param entity      单据实体
	 * @return 报错信息
	 */
	public String checkAsstBillNo(List<String> asstBillNos, Map<String, ImportSettleVo> asstVos, String orgNumber, String entity) {
		// Returns the message for the first bad number only; later auxiliary numbers are not
		// examined once one fails.
		for (String asstBillNo : asstBillNos) {
			ImportSettleVo asstBillVo = asstVos.get(asstBillNo);
			// 判断辅方单据存在性
			String existsAsstBill = existsBillNo(asstBillVo, orgNumber, entity, asstBillNo);
			if (existsAsstBill != null) {
				return existsAsstBill;
			}
		}
		return null;
	}

	/**
	 * 结算金额校验
	 *
	 * @param data          一条数据
	 * @param settleRelation 结算关系
	 * @param mainBillVo    结算主方单据
	 * @param asstBillVos   结算辅方单据
	 * @param relationName  结算关系名
	 * @return 报错信息
	 */
	public String checkCanSettleAmt(JSONObject data, String settleRelation, ImportSettleVo mainBillVo, List<ImportSettleVo> asstBillVos, String relationName) {
		// Nothing to compare when either side is missing; existence failures are reported by the
		// other checks.
		if (mainBillVo == null || asstBillVos == null) {
			return null;
		}

		Set<Long> asstCurrencyIds = new HashSet<>(2);

		// 校验主方
		BigDecimal mainCurrentAmt = data.getBigDecimal("totalsettleamt");
		BigDecimal mainCanSettleAmt = mainBillVo.getCanSettleamt();
		// BigDecimal compareTo yields -1, 0 or 1 and ignores scale, so 100.0 and 100.00 compare as
		// equal.
		int mainResult = mainCanSettleAmt.compareTo(mainCurrentAmt);
		// For aprecsettle and arpaysettle the row passes only when the open amount is strictly
		// below the request: open -100 against request -80 gives -1 and passes, open 50 against
		// request 30 gives 1 and fails. Every other relation fails only when the open amount is
		// below the request, e.g. open 80 against 100.
		if ("aprecsettle".equals(settleRelation) || "arpaysettle".equals(settleRelation)) {
			if (mainResult > -1) {
				return String.format(ResManager.loadKDString("%s结算关系下，主方本次结算金额超过单据可结算金额，请修改。",
						"BaseSettleImportPlugin_3", "fi-arapcommon"), relationName);
			}
		} else {
			if (mainResult < 0) {
				return String.format(ResManager.loadKDString("%s结算关系下，主方本次结算金额超过单据可结算金额，请修改。",
						"BaseSettleImportPlugin_3", "fi-arapcommon"), relationName);
			}
		}


		// 校验辅方
		JSONArray rows = (JSONArray) data.get("entry");
		// Imported amounts are summed across all entries, so two entries on the same bill both
		// count toward the request.
		BigDecimal asstCurrentAmt = BigDecimal.ZERO;
		BigDecimal asstCanSettleAmt = BigDecimal.ZERO;
		for (Object o : rows) {
			JSONObject row = (JSONObject) o;
			asstCurrentAmt = asstCurrentAmt.add(row.getBigDecimal("settleamt"));
		}
		// Each distinct bill's open amount is counted once even when several entries reference it:
		// entries of 30 and 40 on one bill with 60 open give a request of 70 against 60 available,
		// which fails for non-self relations.
		Set<String> countedAsstBillNos = new HashSet<>(2);
		for (ImportSettleVo asstBillVo : asstBillVos) {
			if (countedAsstBillNos.add(asstBillVo.getBillno())) {
				asstCanSettleAmt = asstCanSettleAmt.add(asstBillVo.getCanSettleamt());
			}
			// Currencies are gathered from the found bills only; with none found, the set stays
			// empty and the currency check below is skipped.
			asstCurrencyIds.add(asstBillVo.getCurrencyId());
		}

		int asstResult = asstCanSettleAmt.compareTo(asstCurrentAmt);
		// Self relations mirror the main-side rule for aprecsettle: they pass only when the summed
		// open amount is strictly below the summed request.
		if ("apself".equals(settleRelation) || "arself".equals(settleRelation) || "payself".equals(settleRelation) || "recself".equals(settleRelation)) {
			if (asstResult > -1) {
				return String.format(ResManager.loadKDString("%s结算关系下，主方本次结算金额超过单据可结算金额，请修改。",
						"BaseSettleImportPlugin_3", "fi-arapcommon"), relationName);
			}
		} else {
			if (asstResult < 0) {
				return String.format(ResManager.loadKDString("%s结算关系下，主方本次结算金额超过单据可结算金额，请修改。",
						"BaseSettleImportPlugin_3", "fi-arapcommon"), relationName);
			}
		}

		// 校验币别，如果所有辅方单据币别相同
		if (asstCurrencyIds.size() == 1) {
			Long mainCurrencyId = mainBillVo.getCurrencyId();
			// 如果辅方币别也是主方币别，本次结算金额必须相等
			if (asstCurrencyIds.contains(mainCurrencyId) && mainCurrentAmt.compareTo(asstCurrentAmt) != 0) {
					return String.format(ResManager.loadKDString("%s结算关系下，主辅方单据币种相同，本次结算金额必须相同。",
							"BaseSettleImportPlugin_4", "fi-arapcommon"), relationName);
			}
		}
		return null;
	}

	/**
	 * @return 客户或供应商的往来户
	 */
	public Long BizPartnerId(ImportSettleVo vo) {
		// Resolves the bill's asstact id to the business partner of the matching customer or
		// supplier; any other asstact type yields null without a lookup.
		String asstactType = vo.getAsstacttype();
		Long asstactNumber = vo.getAssttactNumber();
		if ("bd_customer".equals(asstactType)) {
			// Keys combine type and id, so a customer and a supplier with the same id are cached
			// separately for the life of this instance.
			String key = "bd_customer" + asstactNumber;
			Long bizPartnerId = (Long) dataCache.get(key);
			if (bizPartnerId == null) {
				DynamicObject customer = BusinessDataServiceHelper.loadSingleFromCache("bd_customer", new QFilter[]{new QFilter("id", "=", asstactNumber)});
				bizPartnerId = customer.getLong("bizpartner.id");
				dataCache.put(key, bizPartnerId);
			}
			return bizPartnerId;
		} else if ("bd_supplier".equals(asstactType)) {
			String key = "bd_supplier" + asstactNumber;
			Long bizPartnerId = (Long) dataCache.get(key);
			if (bizPartnerId == null) {
				DynamicObject supplier = BusinessDataServiceHelper.loadSingleFromCache("bd_supplier", new QFilter[]{new QFilter("id", "=", asstactNumber)});

				bizPartnerId = supplier.getLong("bizpartner.id");
				dataCache.put(key, bizPartnerId);
			}
			return bizPartnerId;
		} else {
			return null;
		}
	}

	/**
	 * 校验主辅方往来单位是否一致
	 *
	 * @param mainVo        主方单据
	 * @param asstVos       辅方单据集合
	 * @param settleRelation 结算关系
	 * @return 错误信息
	 */
	public String asstactCheck(ImportSettleVo mainVo, List<ImportSettleVo> asstVos, String settleRelation) {
		// mainVo and its type and id must be non-null, since equals is called on them.
		String mainAsstType = mainVo.getAsstacttype();
		Long mainAsstId = mainVo.getAssttactNumber();
		for (ImportSettleVo asstVo : asstVos) {
			String asstAsstType = asstVo.getAsstacttype();
			Long asstAsstId = asstVo.getAssttactNumber();
			// Both type and id must match for every found auxiliary bill; Long.equals compares
			// values, and the message is formatted with the relation code as passed.
			if (!mainAsstType.equals(asstAsstType) || !mainAsstId.equals(asstAsstId)) {
				return String.format(ResManager.loadKDString("%s结算关系下，主辅方单据的往来类型、往来户必须一致，请修改。",
						"BaseSettleImportPlugin_5", "fi-arapcommon"), settleRelation);
			}
		}
		return null;
	}

	/**
	 * 校验单据编号是否存在
	 *
	 * @param vo          单据对象
	 * @param orgNumber   结算组织number
	 * @param entity      单据实体
	 * @param billNo      单据编号
	 * @return 报错信息
	 */
	public String existsBillNo(ImportSettleVo vo, String orgNumber, String entity, String billNo) {
		// orgName holds the number the selects alias as org, so a bill found under another org
		// counts as missing. Payable and receivable bills need status C, payment and receipt bills
		// status D; any entity other than the three named here falls to the receipt-bill branch.
		if ("ap_finapbill".equals(entity)) {
			// 应付单据存在性判断
			if (vo == null || !vo.getOrgName().equals(orgNumber)) {
				return String.format(ResManager.loadKDString("结算组织%1$s下不存在单据编号%2$s的财务应付单。",
						"BaseSettleImportPlugin_6", "fi-arapcommon"), orgNumber, billNo);
			} else {
				// 已审核
				String mainBillStatus = vo.getStatus();
				if (!"C".equals(mainBillStatus)) {
					return String.format(ResManager.loadKDString("单据编号%s的单据状态不为已审核，不允许导入。",
							"BaseSettleImportPlugin_7", "fi-arapcommon"), vo.getBillno());
				}
			}
		} else if ("ar_finarbill".equals(entity)) {
			// 应收单据存在性判断
			if (vo == null || !vo.getOrgName().equals(orgNumber)) {
				return String.format(ResManager.loadKDString("结算组织%1$s下不存在单据编号%2$s的财务应收单。",
						"BaseSettleImportPlugin_8", "fi-arapcommon"), orgNumber, billNo);
			} else {
				// 已审核
				String mainBillStatus = vo.getStatus();
				if (!"C".equals(mainBillStatus)) {
					return String.format(ResManager.loadKDString("单据编号%s的单据状态不为已审核，不允许导入。",
							"BaseSettleImportPlugin_9", "fi-arapcommon"), vo.getBillno());
				}
			}
		} else if ("cas_paybill".equals(entity)) {
			// 付款单存在性判断
			if (vo == null || !vo.getOrgName().equals(orgNumber)) {
				return String.format(ResManager.loadKDString("结算组织%1$s下不存在单据编号%2$s的付款单。",
						"BaseSettleImportPlugin_10", "fi-arapcommon"), orgNumber, billNo);
			} else {
				// 已付款
				String asstBillStatus = vo.getStatus();
				if (!"D".equals(asstBillStatus)) {
					return String.format(ResManager.loadKDString("单据编号%s的单据状态不为已付款，不允许导入。",
							"BaseSettleImportPlugin_11", "fi-arapcommon"), billNo);
				}
			}
		} else {
			// 收款单存在性判断
			if (vo == null || !vo.getOrgName().equals(orgNumber)) {
				return String.format(ResManager.loadKDString("结算组织%1$s下不存在单据编号%2$s的收款单。",
						"BaseSettleImportPlugin_12", "fi-arapcommon"), orgNumber, billNo);
			} else {
				// 已收款
				String asstBillStatus = vo.getStatus();
				if (!"D".equals(asstBillStatus)) {
					return String.format(ResManager.loadKDString("单据编号%s的单据状态不为已收款，不允许导入。",
							"BaseSettleImportPlugin_13", "fi-arapcommon"), billNo);
				}
			}
		}
		return null;
	}

	/**
	 * 判断主辅方单据金额方向
	 * @param mainBillVo  主方单据
	 * @param asstBillVos 辅方单据
	 * @return 报错信息
	 */
	public String checkDirection(ImportSettleVo mainBillVo, List<ImportSettleVo> asstBillVos, String settleRelation) {
		// 主方
		BigDecimal mainCanSettleAmt = mainBillVo.getCanSettleamt();
		// signum gives -1, 0 or 1 from the open amount; mainBillVo must be non-null, as there is
		// no guard here.
		int mainDirection = mainCanSettleAmt.signum();
		if (mainDirection == 0) {
			return String.format(ResManager.loadKDString("单据%s可结算金额为0，请检查。",
					"BaseSettleImportPlugin_14", "fi-arapcommon"), mainBillVo.getBillno());
		}

		// 辅方
		for (ImportSettleVo asstBillVo : asstBillVos) {
			int asstDirection = asstBillVo.getCanSettleamt().signum();
			if (asstDirection == 0) {
				return String.format(ResManager.loadKDString("单据%s可结算金额为0，请检查。",
						"BaseSettleImportPlugin_14", "fi-arapcommon"), asstBillVo.getBillno());
			}
			// Every auxiliary bill must share the main bill's sign: main -50 with auxiliary 20
			// fails, main -50 with auxiliary -20 passes.
			if (asstDirection != mainDirection) {
				return String.format(ResManager.loadKDString("%s结算关系下，主辅方单据金额方向必须相同，请修改。",
						"BaseSettleImportPlugin_15", "fi-arapcommon"), settleRelation);
			}
		}
		return null;
	}

	/**
	 * 校验组织
	 *
	 * @param orgNumber 组织编码
	 * @return 报错信息
	 */
	public String checkOrg(String orgNumber) {
		String message = null;
		// 查询该结算组织是否启用初始化
		String orgKey = "bos_org_" + orgNumber;
		// A lookup that finds no org stores null, which reads back as a miss, so an unknown number
		// is queried again on every call while found orgs are reused.
		DynamicObject org = (DynamicObject) dataCache.get(orgKey);
		if (org == null) {
			org = BusinessDataServiceHelper.loadSingleFromCache("bos_org", new QFilter[]{new QFilter("number", "=", orgNumber)});
			dataCache.put(orgKey, org);
		}
		// 查询初始化启用日期
		DynamicObject init = org == null ? null : queryUtil.getInitObj(org.getLong("id"), "ap_init");
		// The organization must exist and have an ap_init record with a start date. Otherwise it
		// is treated as not having finished initialization.
		if (init == null || init.getDate("startdate") == null) {
			message = String.format(ResManager.loadKDString("结算组织%s未结束初始化，不允许导入。",
					"BaseSettleImportPlugin_16", "fi-arapcommon"), orgNumber);
		}
		return message;
	}

	/**
	 * 查所有的相关单据,获取可结算金额及币别
	 *
	 * @param billNoGroupByType 根据单据类型分类的编码
	 * @return 所有相关单据<类型，<billno,BillVo>
	 */
	private Map<String, Map<String, ImportSettleVo>> getAllBills(Map<String, Set<String>> billNoGroupByType) {
		// Input keys are the short group names from getBillNoGroupByType, output keys are entity
		// numbers; an entity appears only when its number set is non-empty, so lookups for unused
		// entities return null.
		Map<String, Map<String, ImportSettleVo>> bills = new HashMap<>(2);
		// All four groups must be present, as getBillNoGroupByType always supplies them, because
		// size() is called on each.
		Set<String> finApBillNo = billNoGroupByType.get("apbill");
		Set<String> finArBillNo = billNoGroupByType.get("arbill");
		Set<String> payBillNo = billNoGroupByType.get("paybill");
		Set<String> recBillNo = billNoGroupByType.get("recbill");
		if (finApBillNo.size() > 0) {
			// Each selector aliases its fields to shared names such as org, asstacttype, asstact,
			// pricetaxtotal, unlockamt and quotation, which lets mergeBillByNo read all four bill
			// types the same way.
			Map<String, ImportSettleVo> finApBills = getBatchBillMap(finApBillNo, "ap_finapbill", FINAPBILL);
			bills.put("ap_finapbill", finApBills);
		}

		if (finArBillNo.size() > 0) {
			Map<String, ImportSettleVo> finArBills = getBatchBillMap(finArBillNo, "ar_finarbill", FINARBILL);
			bills.put("ar_finarbill", finArBills);
		}

		if (payBillNo.size() > 0) {
			Map<String, ImportSettleVo> payBills = getBatchBillMap(payBillNo, "cas_paybill", PAYBILL);
			bills.put("cas_paybill", payBills);
		}

		if (recBillNo.size() > 0) {
			Map<String, ImportSettleVo> recBills = getBatchBillMap(recBillNo, "cas_recbill", RECBILL);
			bills.put("cas_recbill", recBills);
		}
		return bills;
	}

	/**
	 * 根据单据编码查可结算金额和币别
	 *
	 * @param billNos  该类型所有单据编码
	 * @param entity   单据对应实体
	 * @param selector 需要查询哪些字段
	 * @return <billno,billVo>
	 */
	public Map<String, ImportSettleVo> getBatchBillMap(Set<String> billNos, String entity, String selector) {
		Map<String, ImportSettleVo> importSettleVoMap = new HashMap<>(8);
		// An empty number set, entity or selector returns an empty map without querying.
		if (ObjectUtils.isEmpty(billNos) || StringUtils.isEmpty(entity) || StringUtils.isEmpty(selector)) {
			return importSettleVoMap;
		}

		// One query per entity with an in-filter; the selectors include entry fields, so a bill
		// with several entries can arrive as several rows.
		DynamicObjectCollection bills = QueryServiceHelper.query(entity, selector,
				new QFilter[]{new QFilter("billno", "in", billNos)});

		// Grouping by billno brings each bill's rows together; a requested number with no match is
		// simply absent from the result.
		Map<String, List<DynamicObject>> importSettleVos = bills.stream().collect
				(Collectors.groupingBy(v -> v.getString("billno")));

		importSettleVoMap = mergeBillByNo(importSettleVos, entity);

		return importSettleVoMap;

	}

	/**
	 * 将相同编码的单据放在一起
	 */
	private Map<String, ImportSettleVo> mergeBillByNo(Map<String, List<DynamicObject>> importSettleVos, String entity) {
		Map<String, ImportSettleVo> importSettleVoMap = new HashMap<>(8);
		// 遍历单据
		for (Map.Entry<String, List<DynamicObject>> entry : importSettleVos.entrySet()) {
			List<DynamicObject> value = entry.getValue();
			// Header fields repeat on every row of one bill, so they are read from the first row.
			DynamicObject bill = value.get(0);
			Long baseCurrencyId = bill.getLong("basecurrency.id");
			// Amount precision is cached per base-currency id; the isEmpty check reloads it
			// whenever nothing usable is cached.
			String currencyKey = "currency_" + baseCurrencyId;
			Object precision = dataCache.get(currencyKey);
			if (ObjectUtils.isEmpty(precision)) {
				DynamicObject basecurrency = BusinessDataServiceHelper.loadSingleFromCache(baseCurrencyId,
						"bd_currency");
				precision = basecurrency.get("amtprecision");
				dataCache.put(currencyKey, precision);
			}
			ImportSettleVo importSettleVo = new ImportSettleVo();
			importSettleVo.setBillno(bill.getString("billno"));
			importSettleVo.setBizdate(bill.getDate("bizdate"));
			importSettleVo.setCurrencyId(bill.getLong("currency.id"));
			importSettleVo.setExchangerate(bill.getBigDecimal("exchangerate"));
			importSettleVo.setBaseCurrencyId(bill.getLong("basecurrency.id"));
			// The cast requires amtprecision to come back as an Integer.
			importSettleVo.setPrecision((Integer) precision);
			importSettleVo.setExratetableId(bill.getLong("exratetable.id"));
			importSettleVo.setExrateDate(bill.getDate("exratedate"));
			importSettleVo.setId(bill.getLong("id"));
			importSettleVo.setOrgName(bill.getString("org"));
			importSettleVo.setAsstacttype(bill.getString("asstacttype"));
			importSettleVo.setAssttactNumber(bill.getLong("asstact"));
			importSettleVo.setQuotation(bill.getString("quotation"));
			importSettleVo.setStatus(bill.getString("billstatus"));
			importSettleVo.setPricetaxtotal(bill.getBigDecimal("pricetaxtotal"));

			// The open amount is the sum of unlockamt over every row, e.g. entries with 60 and 0
			// unlocked give 60.
			BigDecimal canSettleAmt = BigDecimal.ZERO;
			for (DynamicObject entryrow : value) {
				canSettleAmt = canSettleAmt.add(entryrow.getBigDecimal("unlockamt"));
			}
			importSettleVo.setCanSettleamt(canSettleAmt);

			// 收付款单的应收、应付金额按分录汇总
			if ("cas_paybill".equals(entity) || "cas_recbill".equals(entity)) {
				BigDecimal pricetaxtotal = BigDecimal.ZERO;
				for (DynamicObject entryrow : value) {
					pricetaxtotal = pricetaxtotal.add(entryrow.getBigDecimal("pricetaxtotal"));
				}
				importSettleVo.setPricetaxtotal(pricetaxtotal);
			}

			importSettleVoMap.put(bill.getString("billno"), importSettleVo);
		}
		return importSettleVoMap;
	}

	/**
	 * 根据结算关系将所有的单据编号分类
	 *
	 * @param rowdatas 所有导入数据
	 */
	private Map<String, Set<String>> getBillNoGroupByType(List<ImportBillData> rowdatas) {
		// Rows are grouped by their settlerelation code, and each relation routes its main and
		// entry bill numbers into the set for the bill type on each side.
		Map<String, Set<String>> billGroupByType = new HashMap<>(2);
		// 按照结算关系分组
		Map<String, List<ImportBillData>> settlerelation = rowdatas.stream().collect(Collectors.groupingBy(v -> v.getData().
				getString("settlerelation")));

		// 所有单据编码存放集合
		Set<String> finApBillNos = new HashSet<>(2);
		Set<String> finArBillNos = new HashSet<>(2);
		Set<String> recBillNos = new HashSet<>(2);
		Set<String> payBillNos = new HashSet<>(2);
		// 不同结算关系取不同单据编码
		for (Map.Entry<String, List<ImportBillData>> entry : settlerelation.entrySet()) {
			String key = entry.getKey();
			List<ImportBillData> value = entry.getValue();
			// Self relations put both sides into one set; a relation code not listed here adds no
			// numbers, so its bills are never loaded.
			switch (key) {
				case "aparsettle":
					getSettleBillNo(value, finApBillNos, finArBillNos);
					break;
				case "arapsettle":
					getSettleBillNo(value, finArBillNos, finApBillNos);
					break;
				case "aprecsettle":
					getSettleBillNo(value, finApBillNos, recBillNos);
					break;
				case "recsettle":
					getSettleBillNo(value, finArBillNos, recBillNos);
					break;
				case "apself":
					getSettleBillNo(value, finApBillNos, finApBillNos);
					break;
				case "arself":
					getSettleBillNo(value, finArBillNos, finArBillNos);
					break;
				case "recself":
					getSettleBillNo(value, recBillNos, recBillNos);
					break;
				case "payself":
					getSettleBillNo(value, payBillNos, payBillNos);
					break;
				case "appaysettle":
					getSettleBillNo(value, finApBillNos, payBillNos);
					break;
				case "payrecsettle":
					getSettleBillNo(value, payBillNos, recBillNos);
					break;
				case "recpaysettle":
					getSettleBillNo(value, recBillNos, payBillNos);
					break;
				case "arpaysettle":
					getSettleBillNo(value, finArBillNos, payBillNos);
					break;
			}
		}
		// All four groups are always stored, even when empty, which getAllBills relies on.
		billGroupByType.put("apbill", finApBillNos);
		billGroupByType.put("arbill", finArBillNos);
		billGroupByType.put("paybill", payBillNos);
		billGroupByType.put("recbill", recBillNos);

		return billGroupByType;

	}

	/**
	 * 获取主辅实体对应单据编码
	 * @param importBillDatas 导入数据
	 * @param mainBillNos     主方单据编码集合
	 * @param asstBillNos     辅方单据编码集合
	 */
	private void getSettleBillNo(List<ImportBillData> importBillDatas, Set<String> mainBillNos, Set<String> asstBillNos) {
		// Adds each row's mainbillnum to mainBillNos and every entry's billnum to asstBillNos; the
		// sets merge duplicates across rows and, for self relations, across both sides.
		for (ImportBillData importBillData : importBillDatas) {
			JSONObject data = importBillData.getData();
			mainBillNos.add((String) data.get("mainbillnum"));
			JSONArray rows = (JSONArray) data.get("entry");
			for (int i = 0; i < rows.size(); i++) {
				JSONObject row = (JSONObject) rows.get(i);
				asstBillNos.add((String) row.get("billnum"));
			}
		}
	}

	/**
	 * Entity number of the settlement record being imported; checkBatchNo looks for an existing
	 * batch number in it.
	 */
	public abstract String getEntityName();

	/**
	 * 获取允许导入的结算关系
	 */
	public abstract List<String> getSettleRelation();

	/**
	 * 校验数据信息
	 *
	 * @param data             一行基础数据
	 * @param mainBillNo       主方单据编码
	 * @param asstBillNos      辅方单据编码
	 * @param asstSettleVoMap  辅助校验集合
	 * @param mainBillVo       主方单据对象
	 * @param asstBillVos      辅方单据对象集合
	 * @param settleRelation   结算关系
	 * @param currentOrgNumber 结算组织编码
	 * @param mainEntity       主方实体类型
	 * @param asstEntity       辅方实体类型
	 * @return 错误信息
	 */
	public abstract String checkDataInfo(JSONObject data, String mainBillNo, List<String> asstBillNos, Map<String, ImportSettleVo> asstSettleVoMap, ImportSettleVo mainBillVo, List<ImportSettleVo> asstBillVos, String settleRelation, String currentOrgNumber, String mainEntity, String asstEntity);

	/**
	 * Fixed to true for this import; subclasses inherit it unless they override it.
	 */
	protected boolean isForceBatch() {
		return true;
	}

	/**
	 * 校验批次号，使导入必须是同一个批次号
	 *
	 * @param rowdatas 导入数据
	 */
	private void checkBatchNo(List<ImportBillData> rowdatas) {
		// A missing batch number is stored as null and counts as its own value, so blank and
		// filled batch numbers in one import also fail.
		Set<String> batchNos = new HashSet<>(2);
		for (ImportBillData rowdata : rowdatas) {
			JSONObject data = rowdata.getData();
			String batchNumber = (String) data.get("batchnumber");
			batchNos.add(batchNumber);
			// Stops at the second distinct number and throws before any bill query runs, rejecting
			// the whole import rather than single rows.
			if (batchNos.size() > 1) {
				throw new KDBizException(ResManager.loadKDString("导入数据批次号必须一致",
						"BaseSettleImportPlugin_0", "fi-arapcommon"));
			}
		}
		// 批次号已存在
		boolean existsBatchNo = QueryServiceHelper.exists(getEntityName(), new QFilter[]{new QFilter("batchnumber",
				"=", batchNos.iterator().next())});
		// The batch number is read from the set's only element, so at least one row must be
		// present; any existing record carrying it rejects the whole import.
		if (existsBatchNo) {
			throw new KDBizException(ResManager.loadKDString("导入结算批号已存在，请检查",
					"BaseSettleImportPlugin_1", "fi-arapcommon"));
		}
	}
}
