/*
 * Splits one transfer request into new bills of the same entity. It first pushes the source
 * entries through a conversion rule, then clones each pushed bill once per target tag.
 * Tax-inclusive totals and amounts are apportioned across pushed bills, then tags, then detail
 * rows. The last item at each level takes the remainder so the sums come out exact. Subclasses
 * supply the entity keys and rule id in initParams and write the computed values through the fill
 * and post-processing hooks. init must run before transfer, because the lock, the push and the
 * save all use finBillKey and ruleId.
 */
package kd.fi.arapcommon.service.fin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.service.concurrency.ConcurrencyCtrlUtil;
import kd.fi.arapcommon.service.plan.split.helper.PlanSplitSchemeServiceHelper;
import kd.fi.arapcommon.util.StdConfig;
import kd.fi.arapcommon.validator.DecimalScopeValidator;

/**
 * Holds the request (transferInfo) plus the precisions, quotation and rate read from it in the
 * constructor. The entity and entry keys stay null until init calls the subclass's initParams.
 */
public abstract class TransferAllService {

	protected static final Log logger = LogFactory.getLog(TransferAllService.class);

	/** 转出信息 **/
	protected DynamicObject transferInfo;
	/** 实体key（单字符串） **/
	protected String finBillKey;
	/** 明细key（单字符串） **/
	protected String finDetailEntryKey;
	protected String finPlanEntryKey;
	/** 明细解锁金额key（单字符串） **/
	protected String finDetailEntryUnLockKey;
	/** 币种精度 **/
	protected int currencyPrecison;
	/** 本币精度 **/
	protected int localCurrencyPrecison;
	/** 换算方式 **/
	protected String quotation;
	/**
	 * Header exchange rate read in the constructor. Subclasses can pass it to getLocalAmt together
	 * with the quotation mode.
	 */
	protected BigDecimal exchange;
	/** 转换关系 **/
	protected String ruleId;
	/** 匹配的拆分方案列表 **/
	protected DynamicObject[] needMatchSplitSchemes;
	/** 含税总价（本币） **/
	protected String finHeadPriceTaxTotalLocalKey;
	protected String finHeadDueDate;
	
	protected Map<String, Set<String>> extendFields = new HashMap<>(2);
	
	/** 物管结算 **/
	protected boolean isMaterialSettle;

	/**
	 * Reads only currency precisions, quotation and rate here; everything key-dependent is
	 * deferred to init.
	 */
	public TransferAllService(DynamicObject transferInfo) {
		this.transferInfo = transferInfo;
		this.localCurrencyPrecison = transferInfo.getInt("basecurrency.amtprecision");
		this.currencyPrecison = transferInfo.getInt("fincurrency.amtprecision");
		this.quotation = transferInfo.getString("quotation");
		this.exchange = transferInfo.getBigDecimal("head_exchangerate");
	}

	/**
	 *
	 * @description 初始化Service
	 */
	public TransferAllService init() {
		// Must come before getMatchSchemes, which needs finBillKey that initParams sets.
		initParams();
		this.needMatchSplitSchemes = PlanSplitSchemeServiceHelper.getMatchSchemes(this.finBillKey,
				transferInfo.getLong("org.id"));
		return this;
	}

    /**
     *
     * @description 参数初始化，子类实现。初始化以下字段 finBillKey，finDetailEntryKey，finPlanEntryKey，ruleId
     */
    protected abstract void initParams();
    
    /**
     *
     * @description 转出流程
     */
	public void transfer() {
	    logger.info("TransferAllService.transfer() start");
		// 转出方分录信息
		DynamicObjectCollection transferFromInfos = transferInfo.getDynamicObjectCollection("entryentity");
		// 转出方id
		List<Long> transferFromIds = (List)transferFromInfos.stream().map(info -> info.getLong("id"))
				.collect(Collectors.toList());
		// Registers concurrency control on the source entry ids under the "transferall" key before
		// anything is pushed.
		ConcurrencyCtrlUtil.addCtrlInTX(this.finBillKey, "transferall", new HashSet<>(transferFromIds), false);
		// 下推单据
		List<DynamicObject> pushBills = BOTPHelper.push(finBillKey, finBillKey, ruleId,
                transferFromIds);
		logger.info("转出方信息大小：" + transferFromInfos.size() + "," + "下推单据大小：" + pushBills.size());
		// 转入方信息
		DynamicObjectCollection transferTagInfos = transferInfo.getDynamicObjectCollection("tagentry");
		// 生成转销单据
		List<DynamicObject> transferBills = buildTransferBills(pushBills, transferFromInfos, transferTagInfos);
		// 后处理
		postProcessTransferBill(transferFromIds, transferBills);
		// 转销单据校验
		validateTransferBills(transferBills);
		// 保存提交单据
		OperateOption option = OperateOption.create();
        // The same option, with the write-back mutex off, is reused for the submit below.
        option.setVariableValue("mutex_writeback", "false");//保存不执行并发互斥
		OperationResult operateResult = OperationServiceHelper.executeOperate("save", finBillKey,
				transferBills.toArray(new DynamicObject[0]), option);
		OperationHelper.assertResult(operateResult);
		// Submit works only on the ids the save reports as successful, not on the whole built
		// list.
		List<Object> successPkIds = operateResult.getSuccessPkIds();
		// Submit is skipped when StdConfig's isTransferasSaved is exactly "true", or when the save
		// returned no ids.
		if (!isTransferasSaved() && !ObjectUtils.isEmpty(successPkIds)) {
			// 提交时也不执行并发互斥
			OperationResult submitResult = OperationServiceHelper.executeOperate("submit", finBillKey,
					successPkIds.toArray(), option);
			OperationHelper.assertResult(submitResult);
		}
		//处理源单
		disposeSrcBills(transferFromIds, transferBills);
		logger.info("TransferAllService.transfer() end");
	}

	/**
	 * Returns pushBills.size() * transferTagInfos.size() bills, ordered by pushed bill, then tag.
	 * Example at precision 2: cantransferamt total 300, pushed totals 100 and 200, tags A=120 and
	 * B=180. Bill 1 ratio is 0.3333333333, so A gets 40.00 and B gets 100-40=60. Bill 2 is last: A
	 * gets 120-40=80, B gets 180-60=120.
	 */
	private List<DynamicObject> buildTransferBills(List<DynamicObject> pushBills,
			DynamicObjectCollection transferFromInfos,
			DynamicObjectCollection transferTagInfos) {
		// 需要生成的转销单据
		List<DynamicObject> transferBills = new ArrayList<>(pushBills.size() * transferTagInfos.size());

		CloneUtils cloneUtil = new CloneUtils(false, true);
		// 转出方可转金额总和
		BigDecimal transferTotalAmt = BigDecimal.ZERO;
		// This sum is the divisor for every non-last pushed bill's ratio. If it is zero,
		// BigDecimal.divide throws ArithmeticException.
		for (DynamicObject transferFromInfo : transferFromInfos) {
			transferTotalAmt = transferTotalAmt.add(transferFromInfo.getBigDecimal("cantransferamt"));
		}
		// 下推单据下标
		int srcBillIndex = 0;
		// 下推单据大小
		int srcBillSize = pushBills.size();
		// 转入标记下标
		int transferTagIndex = 0;
		// 转入标记大小
		int transferTagSize = transferTagInfos.size();

		// 存储当前转入标记，前几张单据已经分配的转入价税合计总值
		Map<Integer, BigDecimal> remainTransferAllPriceTaxTotalMap = new HashMap<>(transferTagInfos.size());
		// 存储当前转入标记，前几张单据已经分配的转入金额总值
        Map<Integer, BigDecimal> remainTransferAllAmountMap = new HashMap<>(transferTagInfos.size());

		for (DynamicObject pushBill : pushBills) {
			srcBillIndex++;
			// 存放明细行下标->已分配的价税合计
			Map<Integer, BigDecimal> remainDetailEntryPriceTaxTotalMap = new HashMap<>(transferTagInfos.size());
			// Every pushed bill except the last is split by ratio. With a single pushed bill this
			// branch is never entered, and the bill takes the full tag values below.
			if (isNoEnd(srcBillIndex, srcBillSize)) {
				// 下推单据价税合计
				BigDecimal pushBillCanTransferAmt = pushBill.getBigDecimal("pricetaxtotal");
				// 本单占转出方总金额的比例
				BigDecimal transverseProportion = pushBillCanTransferAmt.divide(transferTotalAmt, 10,
						RoundingMode.HALF_UP);
				// 本单已分配给前几个转入标记的价税合计
				BigDecimal remainTransferBillTotalAmount = BigDecimal.ZERO;
				// The tag index restarts at 1 for each pushed bill. The cumulative maps are keyed
				// by this 1-based index.
				transferTagIndex = 0;
				for (DynamicObject transferTagInfo : transferTagInfos) {
					transferTagIndex++;
					DynamicObject transferBill = (DynamicObject) cloneUtil.clone(pushBill);
					// 转入标记转入价税合计
					BigDecimal transferTagPriceTaxTotal = transferTagInfo.getBigDecimal("transpricetaxtotal");
					// 转入标记转入金额
					BigDecimal transferTagAmount = transferTagInfo.getBigDecimal("transamount");
					// 转销单据价税合计
					BigDecimal transferBillPriceTaxTotal;
					// Non-last tags get tag total × ratio. The last tag gets this bill's
					// pricetaxtotal minus the earlier tags, so the clones of one pushed bill sum
					// exactly to it. Amounts get no such remainder step within a bill.
					if (isNoEnd(transferTagIndex, transferTagSize)) {
						// 转销单据价税合计 = 转入标记转入价税合计 * 本单比例
						transferBillPriceTaxTotal = transferTagPriceTaxTotal.multiply(transverseProportion)
								.setScale(currencyPrecison, RoundingMode.HALF_UP);
						remainTransferBillTotalAmount = remainTransferBillTotalAmount.add(transferBillPriceTaxTotal);
					} else {
						// 最后一个转入标记取差
						transferBillPriceTaxTotal = pushBillCanTransferAmt.subtract(remainTransferBillTotalAmount);
					}
					// 转销单据金额 = 转入标记转入金额 * 本单比例
					BigDecimal transferBillAmount = transferTagAmount.multiply(transverseProportion)
							.setScale(currencyPrecison, RoundingMode.HALF_UP);
					// 累计各转入标记已分配的价税合计、金额
					if (srcBillIndex == 1) {
						// The first pushed bill seeds each tag's running totals. Later bills add
						// to them, which relies on every tag index having been put here first.
						remainTransferAllPriceTaxTotalMap.put(transferTagIndex, transferBillPriceTaxTotal);
						remainTransferAllAmountMap.put(transferTagIndex, transferBillAmount);
					} else {
						remainTransferAllPriceTaxTotalMap.put(transferTagIndex,
								remainTransferAllPriceTaxTotalMap.get(transferTagIndex).add(transferBillPriceTaxTotal));
						remainTransferAllAmountMap.put(transferTagIndex,
								remainTransferAllAmountMap.get(transferTagIndex).add(transferBillAmount));
					}
					// The per-row map passed here is shared by all tags of the current pushed
					// bill, and it starts fresh for each pushed bill.
					calculateAndFillDetailEntry(transferTagIndex, transferTagSize, remainDetailEntryPriceTaxTotalMap,
							transferBill, transferBillPriceTaxTotal, transferBillAmount);
					// 处理表头金额
					fillHead(transferBill, transferTagInfo, transferBillPriceTaxTotal, transferBillAmount);
					// 计划值处理
					calculateAndFillPlanEntry(transferBill, transferBillPriceTaxTotal);
					transferBills.add(transferBill);
				}
				// Skips the remainder branch, which is reserved for the last pushed bill.
				continue;
			}
			// 最后一张单据：转入标记的值减去前几张单据已分配的值
			transferTagIndex = 0;
			for (DynamicObject transferTagInfo : transferTagInfos) {
				transferTagIndex++;
				DynamicObject transferBill = (DynamicObject) cloneUtil.clone(pushBill);
				BigDecimal transferTagPriceTaxTotal = transferTagInfo.getBigDecimal("transpricetaxtotal");
				BigDecimal transferTagAmount = transferTagInfo.getBigDecimal("transamount");
				// The last pushed bill takes each tag's full value minus what earlier bills
				// already took. The null check covers the case where there was only one pushed
				// bill.
				BigDecimal transferBillPriceTaxTotal = transferTagPriceTaxTotal.subtract(
						remainTransferAllPriceTaxTotalMap.get(transferTagIndex) == null ? BigDecimal.ZERO
								: remainTransferAllPriceTaxTotalMap.get(transferTagIndex));
				BigDecimal transferBillAmount = transferTagAmount.subtract(
						remainTransferAllAmountMap.get(transferTagIndex) == null ? BigDecimal.ZERO
								: remainTransferAllAmountMap.get(transferTagIndex));
				calculateAndFillDetailEntry(transferTagIndex, transferTagSize, remainDetailEntryPriceTaxTotalMap,
						transferBill, transferBillPriceTaxTotal, transferBillAmount);
				// 处理表头金额
				fillHead(transferBill, transferTagInfo, transferBillPriceTaxTotal, transferBillAmount);
				// 计划值处理
				calculateAndFillPlanEntry(transferBill, transferBillPriceTaxTotal);
				transferBills.add(transferBill);
			}
		}
		return transferBills;
	}

	/**
	 * Splits one clone's total and amount over its detail rows by each row's share of the unlock
	 * amount. For the last tag, a row's total is its unlock amount minus what earlier tags gave
	 * it. Example: unlocks 60 and 40, tag 1 total 30 gives 18.00 and 12; tag 2 then gives 60-18=42
	 * and 40-12=28.
	 */
	private void calculateAndFillDetailEntry(int transferTagIndex, int transferTagSize,
                                             Map<Integer, BigDecimal> remainDetailEntryPriceTaxTotalMap,
                                             DynamicObject transferBill,
                                             BigDecimal transferBillPriceTaxTotal,
                                             BigDecimal transferBillAmount) {
        // 核销方明细分录
        DynamicObjectCollection detailEntries = transferBill.getDynamicObjectCollection(finDetailEntryKey);
        // 核销方解锁金额总额
        BigDecimal unLockTotalAmt = BigDecimal.ZERO;
        // The unlock total is the ratio divisor. It throws ArithmeticException when it is zero and
        // any row other than the last is reached.
        for (DynamicObject detailEntry : detailEntries) {
            unLockTotalAmt = unLockTotalAmt.add(detailEntry.getBigDecimal(finDetailEntryUnLockKey));
        }
        // 拆分处理表体
        // 分摊到的信息，每次需要+起来，因为每行的已确认金额都不一样，总和不一样
        if (isNoEnd(transferTagIndex, transferTagSize)) {
            // 存放核销方明细单折算至本单的转销价税合计
            BigDecimal remainDetailEntryTotalAmount = BigDecimal.ZERO;
            // 存放核销方明细单折算至本单的转销金额
            BigDecimal remainDetailEntryAmount = BigDecimal.ZERO;
            // 核销方明细分录处理
            int detailEntryIndex = 0;
            int detailEntrySize = detailEntries.size();
            for (DynamicObject detailEntry : detailEntries) {
                detailEntryIndex++;
                // 解锁金额，该单的解锁金额
                BigDecimal unLockAmt = detailEntry.getBigDecimal(finDetailEntryUnLockKey);
                // 转销方明细单中的金额占全部明细单金额的比例
                BigDecimal unLockProportion = unLockAmt.divide(unLockTotalAmt, 10, RoundingMode.HALF_UP);
                BigDecimal detailEntryPriceTaxTotal;
                BigDecimal detailEntryAmount;
                // The last row takes the clone's total and amount minus the earlier rows, so the
                // rows sum exactly.
                if (isNoEnd(detailEntryIndex, detailEntrySize)) {
                    // 该明细已结算的价税合计 = 转销单据已确认的价税合计 * 比例
                    detailEntryPriceTaxTotal = transferBillPriceTaxTotal.multiply(unLockProportion)
                            .setScale(currencyPrecison, RoundingMode.HALF_UP);
                    // 该明细已结算的金额 = 转销单据已确认的金额 * 比例
                    detailEntryAmount = transferBillAmount.multiply(unLockProportion)
                            .setScale(currencyPrecison, RoundingMode.HALF_UP);

                    // 累计该明细的折算至本单的转销价税合计
                    remainDetailEntryTotalAmount = remainDetailEntryTotalAmount.add(detailEntryPriceTaxTotal);
                    // 累积明细单折算至本单的转销金额
                    remainDetailEntryAmount = remainDetailEntryAmount.add(detailEntryAmount);
                } else {
                    // 不算当前的取差
                    detailEntryPriceTaxTotal = transferBillPriceTaxTotal.subtract(remainDetailEntryTotalAmount);
                    detailEntryAmount = transferBillAmount.subtract(remainDetailEntryAmount);
                }
                // 累计各明细已分配的价税合计
                if (transferTagIndex == 1) {
                    // Row totals are keyed by 1-based row index and cumulated across tags. The
                    // last tag's branch subtracts them from each row's unlock amount.
                    remainDetailEntryPriceTaxTotalMap.put(detailEntryIndex, detailEntryPriceTaxTotal);
                } else {
                    remainDetailEntryPriceTaxTotalMap.put(detailEntryIndex,
                            remainDetailEntryPriceTaxTotalMap.get(detailEntryIndex).add(detailEntryPriceTaxTotal));
                }
                fillDetailEntry(detailEntry, detailEntryPriceTaxTotal, detailEntryAmount);
            }
        } else {
            // Last tag: only amounts are accumulated here, because totals come from the unlock
            // residuals.
            BigDecimal remainDetailEntryAmount = BigDecimal.ZERO;
            // 核销方明细分录处理
            int detailEntrySize = detailEntries.size();
            for (int detailEntryIndex = 1; detailEntryIndex <= detailEntrySize; detailEntryIndex++) {
                DynamicObject detailEntry = detailEntries.get(detailEntryIndex - 1);
                BigDecimal unLockAmt = detailEntry.getBigDecimal(finDetailEntryUnLockKey);
                // Tax-inclusive total for this row = its unlock amount minus what earlier tags of
                // the same pushed bill gave it. It is zero-based when there is only one tag.
                BigDecimal detailEntryPriceTaxTotal = unLockAmt.subtract(
                        remainDetailEntryPriceTaxTotalMap.get(detailEntryIndex) == null ? BigDecimal.ZERO
                                : remainDetailEntryPriceTaxTotalMap.get(detailEntryIndex));
                BigDecimal detailEntryAmount;
                if (isNoEnd(detailEntryIndex, detailEntrySize)) {
                    // 该明细金额 = 转销单据金额 * 比例
                    BigDecimal unLockProportion = unLockAmt.divide(unLockTotalAmt, 10, RoundingMode.HALF_UP);
                    //转销单据金额等于价税合计时，明细金额直接取明细价税合计
                    if(transferBillPriceTaxTotal.compareTo(transferBillAmount) == 0) {
                        // When the clone's amount equals its total, the row amount copies the row
                        // total, so the two stay equal per row without ratio rounding.
                        detailEntryAmount = detailEntryPriceTaxTotal;
                    }else {
                        detailEntryAmount = transferBillAmount.multiply(unLockProportion).setScale(currencyPrecison, BigDecimal.ROUND_HALF_UP);
                    }
                    remainDetailEntryAmount = remainDetailEntryAmount.add(detailEntryAmount);
                } else {
                    // The last row's amount takes the clone amount minus the earlier rows. Its
                    // total is still the unlock residual computed above.
                    detailEntryAmount = transferBillAmount.subtract(remainDetailEntryAmount);
                }
                fillDetailEntry(detailEntry, detailEntryPriceTaxTotal, detailEntryAmount);
            }
        }
    }


    private void calculateAndFillPlanEntry(DynamicObject transferBill, BigDecimal transferBillPriceTaxTotal) {

	}

	/**
	 *
	 * @description 设置表头单据字段
	 * @param transferBill          转销单据
	 * @param transferTagInfo       转入标记信息
	 * @param transferBillPriceTaxTotal   转销单据总金额(含税)
	 * @param transferBillAmount    转销单据金额
	 */
	protected abstract void fillHead(DynamicObject transferBill, DynamicObject transferTagInfo,
			BigDecimal transferBillPriceTaxTotal, BigDecimal transferBillAmount);

	/**
	 * Called once per detail row of each clone, with that row's apportioned total and amount.
	 */
	protected abstract void fillDetailEntry(DynamicObject detailEntry, BigDecimal detailEntryPriceTaxTotal,
			BigDecimal detailEntryAmount);

	protected abstract void fillPlanEntry(DynamicObject transferBill, DynamicObject planEntry,
                                          BigDecimal planPriceTaxTotal, BigDecimal planAmount, Date planDate);

	/**
	 * Runs after all clones are built and before decimal validation and save.
	 */
	protected abstract void postProcessTransferBill(List<Long> transferFromOrderIds, List<DynamicObject> transferBills);

	/**
	 * Runs only after the save, and any submit, have passed their result checks.
	 */
	protected abstract void disposeSrcBills(List<Long> transferFromOrderIds, List<DynamicObject> transferBills);

	/**
	 *
	 * @description 本位币计算
	 * @param srcAmt   金额
	 * @param exchange 汇率
	 * @param presion  精度
	 */
	protected BigDecimal getLocalAmt(BigDecimal srcAmt, BigDecimal exchange, int presion) {
		BigDecimal localAmt;
		// Quotation "0" multiplies by the rate; any other value divides. Example: 100 at rate 6.5
		// gives 650.00 or 15.38 at precision 2. A zero rate throws in the divide branch.
		if ("0".equals(quotation)) {
			localAmt = srcAmt.multiply(exchange).setScale(presion, RoundingMode.HALF_UP);
		} else {
			localAmt = srcAmt.divide(exchange, presion, RoundingMode.HALF_UP);
		}
		return localAmt;
	}

	/**
	 * Builds per-counterparty payment info keyed by id. The entity type is read from the first
	 * element only and applied to all ids; any other type yields an empty map. An empty input
	 * throws KDBizException.
	 */
	protected Map<Long, Map<String, Object>> getAsstactInfo(List<DynamicObject> asstacts) {
		if (asstacts.size() == 0) {
			throw new KDBizException("asstacts size is 0");
		}
		Map<Long, Map<String, Object>> asstactInfo = new HashMap<>(asstacts.size());
		String asstactType = asstacts.get(0).getDataEntityType().getName();
		Set<Long> asstactIds = asstacts.stream().map(asstact -> asstact.getLong("id")).collect(Collectors.toSet());
		// 客户或供应商业务伙伴
		if ("bd_customer".equals(asstactType) || "bd_supplier".equals(asstactType)) {
			Map<Object, DynamicObject> asstactDOs = BusinessDataServiceHelper.loadFromCache(asstactIds.toArray(),
					asstactType);
			asstactDOs.forEach((key, asstact) -> {
				Map<String, Object> infoMap = new HashMap<>(8);
				// 银行账号
				String accountOb = null;
				// 开户银行
				DynamicObject bebankOb = null;
				// 客户账户集合
				DynamicObjectCollection bankColls = asstact.getDynamicObjectCollection("entry_bank");
				// 取默认的银行信息，若无默认，取第一个
				for (int i = 0; i < bankColls.size(); i++) {
					DynamicObject bankInfo = bankColls.get(i);
					// A row marked default wins and stops the scan. Otherwise the first row's
					// account and bank are kept. With no bank rows, both stay null.
					if (bankInfo.getBoolean("isdefault_bank")) {
						accountOb = bankInfo.getString("bankaccount");
						bebankOb = bankInfo.getDynamicObject("bank");
						break;
					}
					if (i == 0) {
						accountOb = bankInfo.getString("bankaccount");
						bebankOb = bankInfo.getDynamicObject("bank");
					}
				}
				infoMap.put("accountOb", accountOb);
				infoMap.put("bebankOb", bebankOb);
				// Only suppliers add receiving, invoice, deliver and bizfunction entries;
				// customers get a null paycond.
				if ("bd_supplier".equals(asstactType)) {
					infoMap.put("paycond", asstact.getDynamicObject("paycond"));
					infoMap.put("receivingsupplierid", asstact.getDynamicObject("receivingsupplierid"));
					infoMap.put("e_invoicesupplierid", asstact.getDynamicObject("invoicesupplierid"));
					infoMap.put("e_deliversupplierid", asstact.getDynamicObject("deliversupplierid"));
					infoMap.put("bizfunction", asstact.getString("bizfunction"));
				}else {
					infoMap.put("paycond", null);
				}
				infoMap.put("settlementtypeid", asstact.getDynamicObject("settlementtypeid"));
				asstactInfo.put((Long) key, infoMap);
			});
		} else if ("bos_user".equals(asstactType)) {
			// Results are ordered with default rows first; for each payer the first row put into
			// the map survives.
			Map<Object, DynamicObject> asstactDOs = BusinessDataServiceHelper.loadFromCache("er_payeer",
					"id,payer,payerbank,payeraccount", new QFilter[] { new QFilter("payer", "in", asstactIds) },
					"isdefault desc");
			Map<Long, DynamicObject> asstactMap = new HashMap<>(asstactDOs.size());
			// 按收款人分组，同一收款人只保留一条收款信息
			asstactDOs.forEach((key, value) -> asstactMap.putIfAbsent(value.getLong("payer.id"), value));
			// These keys are payer ids from the payee rows, not the payee row ids, so they match
			// the ids passed in.
			asstactMap.forEach((key, value) -> {
				Map<String, Object> infoMap = new HashMap<>(4);
				String accountOb = value.getString("payeraccount");
				DynamicObject bebankOb = value.getDynamicObject("payerbank");
				infoMap.put("accountOb", accountOb);
				infoMap.put("bebankOb", bebankOb);
				infoMap.put("paycond", null);
				// 员工类型没有结算方式
				infoMap.put("settlementtypeid", null);
				asstactInfo.put(key, infoMap);
			});
		}
		return asstactInfo;
	}

	private void validateTransferBills(List<DynamicObject> transferBills) {
		// One validator instance checks every built bill before anything is saved.
		DecimalScopeValidator decimalScopeValidator = new DecimalScopeValidator();
		for (DynamicObject bill : transferBills) {
			decimalScopeValidator.validate(bill);
		}

	}

	/**
	 * Indexes are 1-based, so this is false only for the last element. For size 1, the single
	 * element is always treated as the end.
	 */
	private boolean isNoEnd(int index, int size) {
		return index != size;
	}

	private boolean isTransferasSaved() {
		 // Only the exact string "true" suppresses submit; a missing or other value leaves submit
		 // on.
		 String isTransferasSaved = StdConfig.get("isTransferasSaved");
		 return "true".equals(isTransferasSaved);
	}
}
