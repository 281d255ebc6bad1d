/*
 * Prepares payable bills ("ap_finapbill") for settlement and writes settlement results back to
 * them. It builds the field lists used for loading and lock write-back, loads bills that are not
 * in status "A", and converts them to settlement VOs through FinApSettleVOConverter. Results
 * written back as main side or assist side are split per bill between the old write-back service
 * and the newer ISettleWriteBacker. The split depends on the bill's settleversion and two
 * global/org switches. processBillByDetailParam overwrites each bill's unsettle-amount field in
 * memory with the amount assigned for this settlement, so it must run on freshly loaded bills
 * before they are settled.
 */
package kd.fi.arapcommon.service.helper;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.api.param.AssignSettleParam;
import kd.fi.arapcommon.api.param.SettleDetailParam;
import kd.fi.arapcommon.consts.DBRouteConst;
import kd.fi.arapcommon.dev.BeanFactory;
import kd.fi.arapcommon.enums.SettleDetailTypeEnum;
import kd.fi.arapcommon.service.ext.SettleExtDataLoader;
import kd.fi.arapcommon.service.ext.SettleRecordExtDataListKeyVO;
import kd.fi.arapcommon.service.settle.FinSettleWriteBackerFactory;
import kd.fi.arapcommon.service.settle.SettleVersionServiceHelper;
import kd.fi.arapcommon.service.settle.convert.FinApSettleVOConverter;
import kd.fi.arapcommon.service.settle.writeback.ISettleWriteBacker;
import kd.fi.arapcommon.service.settle.writeback.SettleWriteBackerParam;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleRecordEntryVO;
import kd.fi.arapcommon.vo.SettleRecordVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;
import kd.fi.arapcommon.writeback.settle.FinApSettleWBService;

/**
 * 应付单处理帮助类
 */
public class FinApBillHandleHelper{
	private static final Log logger = LogFactory.getLog(FinApBillHandleHelper.class);
	
	/**
	 * 应付单侧查询选择器
	 * 
	 * @return List<String>，查询字段集合
	 */
	public static List<String> getSelector(){
		// Header, detail-entry and plan-entry fields are followed by whatever extension keys are
		// configured, and load() joins the whole list with commas into one select string.
		List<String> selector = new ArrayList<>(64);
		// 单据头字段
		selector.add("id");							// 单据ID
		selector.add("org");						// 组织
		selector.add("billno");						// 单据编号
		selector.add("bizdate");					// 业务日期
		selector.add("duedate");					// 到期日
		selector.add("asstacttype");				// 往来类型
		selector.add("asstact");					// 往来户
		selector.add("asstactname");				// 往来户名称
		selector.add("billtypeid");					// 单据类型
		selector.add("unsettleamount");				// 单据未结算金额
		selector.add("amount");						// 单据金额
		selector.add("quotation");
		selector.add("exchangerate");				// 汇率
		selector.add("payproperty");
		selector.add("pricetaxtotal");				// 价税合计
		selector.add("currency");					// 币别
		selector.add("basecurrency");				// 本位币
		selector.add("settleamount");				// 结算金额
		selector.add("settleamountbase");			// (本位币)结算金额
		selector.add("sourcebilltype");				// 源单类型
		selector.add("billstatus");					// 单据状态
		selector.add("settleversion");				// 结算版本，空或0为历史版本
		// 分录字段
		selector.add("detailentry.e_pricetaxtotal");	//价税合计
		selector.add("detailentry.e_pricetaxtotalbase");//（本位币）价税合计
		selector.add("detailentry.material");			//物料
		selector.add("detailentry.expenseitem");		//费用项目
		selector.add("detailentry.e_prepayrate");		//预付比例
		selector.add("detailentry.unsettleamt");		//未结算金额
		selector.add("detailentry.settledamt");			//已结算金额
		selector.add("detailentry.corebillno");			//核心单据编号
		selector.add("detailentry.corebillentryseq");	//核心单据行号
		selector.add("detailentry.e_sourcebillid");		//业务来源单据ID
		selector.add("detailentry.e_sourcebillentryid");//业务来源单据分录ID
		selector.add("detailentry.corebillid");			//核心单据ID
		selector.add("detailentry.corebillentryid");	//核心单据分录ID
		selector.add("detailentry.unlockamt");			//结算锁定未锁定金额
		selector.add("detailentry.lockedamt");			//结算锁定已锁定金额
		selector.add("detailentry.e_fixlockedamt");		//固定归属执行锁定金额
		// 合同相关字段
		selector.add("detailentry.e_conbillnumber");
		selector.add("detailentry.e_conbillrownum");
		//计划字段-应付计划信息
		selector.add("planentity.planduedate");//到期日
		selector.add("planentity.plansettletype");//收付类型
		selector.add("planentity.planpricetax");//计划金额
		selector.add("planentity.unplanlockamt");//计划结算锁定未锁定金额
		selector.add("planentity.planlockedamt");//计划结算锁定已锁定金额
		selector.add("planentity.unplansettleamt");//计划未结算金额
		selector.add("planentity.plansettledamt");//计划已结算金额
		selector.add("planentity.e_fixsettleedamt");//固定归属计划已结算金额
		selector.add("planentity.p_sourcebillid");//业务来源单据ID
		selector.add("planentity.p_sourcebillentryid");//业务来源单据分录ID
		selector.add("planentity.plancorebillno");//计划核心单据编号
		selector.add("planentity.plancontract");//计划合同编号
		// 扩展字段
		List<SettleRecordExtDataListKeyVO> keys = SettleExtDataLoader.loadSettleRecordExtListKeys("ap_finapbill");
		keys.forEach(v -> selector.add(v.getBillKey()));
		return selector;
	}
	
	/**
	 * @return 锁定回写使用的查询字段
	 */
	public static List<String> getLockWBSelector(){
		// Narrower than getSelector: it carries premiumamt and the entry/plan split-dimension ids
		// that lock write-back needs, but no settle or core-bill fields.
		List<String> selector = new ArrayList<>(12);
		selector.add("id");							//单据ID
		selector.add("org");							//组织
		selector.add("pricetaxtotal");  				//价税合计（单据）
		selector.add("currency");  						//币别
		selector.add("settleversion");  				//结算版本号
		selector.add("premiumamt");
		selector.add("detailentry.e_pricetaxtotal");  //价税合计（分录）
		selector.add("detailentry.unlockamt");  //未锁定金额（分录）
		selector.add("detailentry.lockedamt");  //已锁定金额（分录）
		selector.add("detailentry.e_fixlockedamt");  //固定归属执行锁定金额（分录）
		selector.add("detailentry.e_splitdimensionid");  //拆分维度ID（分录）
		selector.add("planentity.planpricetax");  //计划金额（计划）
		selector.add("planentity.unplanlockamt");  //计划结算锁定未锁定金额（计划）
		selector.add("planentity.planlockedamt");  //计划结算锁定已锁定金额（计划）
		selector.add("planentity.p_splitdimensionid");  //拆分维度ID（计划）
		return selector;
	}
	
	/**
	 * 加载应付单数据，排除暂存状态的单据
	 * 
	 * @param filter 过滤条件
	 * @return  DynamicObject[] - 应付单集合
	 */
	public static DynamicObject[] load(QFilter[] filter){
		// The status filter is appended to the caller's filters, so it applies on top of them, and
		// rows come back ordered by createtime, oldest first.
		QFilter billStatusFilter = new QFilter("billstatus", "<>", "A");
		filter = (QFilter[]) ArrayUtils.addAll(filter, new QFilter[] {billStatusFilter});
		DynamicObject[] finApBills = BusinessDataServiceHelper.load("ap_finapbill", 
				String.join(",", getSelector()), filter, "createtime");
		return finApBills;
	}
	
	/**
	 * 获取应付单主数据VO列表
	 * 
	 * @param mains Dyn[]单据
	 * @param scheme 结算策略参数
	 * @return List<BillSettleVO>
	 */
	public static List<BillSettleVO> getMainListVO(DynamicObject[] mains, SettleSchemeVO scheme){
		// Main and assist sides use the same converter, so any side-specific difference must come
		// from the scheme.
		return FinApSettleVOConverter.convert2VO(mains, scheme);
	}
	
	/**
	 * 获取应付单辅助方数据VO列表
	 * 
	 * @param assts Dyn[]单据
	 * @param scheme 结算策略参数
	 * @return List<BillSettleVO>
	 */
	public static List<BillSettleVO> getAsstListVO(DynamicObject[] assts, SettleSchemeVO scheme){
		return FinApSettleVOConverter.convert2VO(assts, scheme);
	}
	
	/**
	 * 获取应付单辅助方数据VO列表
	 * 
	 * @param assts 查询的Dyn[]单据
	 * @param scheme 结算策略参数
	 * @return List<BillSettleVO>
	 */
	public static List<BillSettleVO> getAsstListVOForPremAndTransfor(DynamicObject[] assts, SettleSchemeVO scheme){
		// Uses the converter variant for premium and transfer cases instead of convert2VO.
		return FinApSettleVOConverter.convert2VOForPremAndTransfor(assts, scheme);
	}
	
	/**
	 * 按主方回写单条结算记录
	 * 
	 * @param result 结算记录
	 * @param scheme 结算策略参数
	 */
	public static void disposeByMainBill(SettleRecordVO result, SettleSchemeVO scheme) {
		// Wraps the single record in a one-element list so single and batch calls share the same
		// status check and routing.
		List<SettleRecordVO> voList = new ArrayList<>(1);
		voList.add(result);
		FinApBillHandleHelper.batchDisposeByMainBill(voList, scheme);
	}
	
	/**
	 * 按辅助方回写结算
	 * 
	 * @param entryList 结算记录分录数据
	 * @param scheme 结算策略参数
	 */
	public static void disposeByAsstBill(List<SettleRecordEntryVO> entryList, SettleSchemeVO scheme) {
		// Distinct bill ids, so several entries of one bill trigger a single load of that bill.
		Set<Long> billIdSet=entryList.stream().map(SettleRecordEntryVO::getBillId).collect(Collectors.toSet());
		DynamicObject[] apBills=BusinessDataServiceHelper.load("ap_finapbill", 
				"id,org,settleversion,billstatus,billno",new QFilter[]{new QFilter("id", "in",billIdSet)});
		Map<Long,String> billVersion=new HashMap<>(8);
		for(DynamicObject apBill:apBills) {
			String billstatus=apBill.getString("billstatus");
			String billno=apBill.getString("billno");
			// For unsettlement by write-off, every loaded bill must be in status "C". The first
			// bill that is not throws before anything is written back, so no entry is processed.
			if(scheme.isUnSettleByWriteOff()) {
				if(!"C".equals(billstatus)){
					throw new KDBizException(ResManager.loadKDString("反结算失败，财务应付单：%s的单据状态不为已审核。",
							"FinApBillHandleHelper_4", "fi-arapcommon", new Object[] {billno}));
				}
			}
			Long id=apBill.getLong("id");
			String version=apBill.getString("settleversion");
			billVersion.put(id, version);
		}
		List<SettleRecordEntryVO> oldList=new ArrayList<>(8);
		List<SettleRecordEntryVO> newList=new ArrayList<>(8);
		// The org switch is read from the first loaded bill only and applied to every entry.
		// entryList must therefore reference at least one existing bill.
		boolean allowNewSettleByOrg=SettleVersionServiceHelper.isAllowNewSettleByOrg(Long
				.valueOf(apBills[0].getLong("org.id")));
		boolean newCustomerUseNewSettle=SettleVersionServiceHelper.isNewCustomerUseNewSettle();
		logger.info("FinApBillHandleHelper.disposeByAsstBill newCustomerUseNewSettle:" + newCustomerUseNewSettle);
		// Routing order is the global switch, then an old version, then the org switch. Example:
		// with the global switch off, version "3" and the org not enabled, the entry goes to the
		// old list. An id missing from billVersion yields null, which matches neither "0" nor "",
		// so the org switch decides.
		for(SettleRecordEntryVO vo:entryList) {
			long billId=vo.getBillId();
			String version=billVersion.get(billId);
			if(newCustomerUseNewSettle) {
				newList.add(vo);
				continue;
			}
			if("0".equals(version)||"".equals(version)) {//老单，老流程
				oldList.add(vo);
				continue;
			}
			if(allowNewSettleByOrg) {//组织启用新结算时走新流程
				newList.add(vo);
				continue;
			}
			oldList.add(vo);
		}
		logger.info("FinApBillHandleHelper.disposeByAsstBill oldList.size:" + oldList.size() + ",newList.size:" + newList.size());
		// Both branches can run in one call when the batch mixes old and new bills.
		if(oldList.size()>0) {
			FinApSettleWBService wbSesrvice=BeanFactory.getBean(FinApSettleWBService.class);
			wbSesrvice.writeBackAsst(oldList, scheme);
		}
		if(newList.size()>0) {
			ISettleWriteBacker finApSettleWriteBacker = FinSettleWriteBackerFactory.getFinApSettleWriteBacker(scheme);
			// initParam must be called before writeBackAsAsst, because the writer takes its scheme
			// and entity key from this parameter.
			finApSettleWriteBacker.initParam(new SettleWriteBackerParam(scheme, "ap_finapbill"));
			finApSettleWriteBacker.writeBackAsAsst(newList);
		}
	}
	
	/**
	 * 按主方批量回写结算，按单据结算版本区分新老流程
	 * 
	 * @param voList 结算记录数据
	 * @param scheme 结算策略参数
	 */
	public static void batchDisposeByMainBill(List<SettleRecordVO> voList, SettleSchemeVO scheme) {
		Set<Long> billIdSet=voList.stream().map(SettleRecordVO::getMainBillId).collect(Collectors.toSet());
		// Only the fields needed for the status check and version routing are loaded.
		DynamicObject[] apBills=BusinessDataServiceHelper.load("ap_finapbill", 
				"id,org,settleversion,billstatus,billno",new QFilter[]{new QFilter("id", "in",billIdSet)});
		Map<Long,String> billVersion=new HashMap<>(8);
		for(DynamicObject apBill:apBills) {
			String billstatus=apBill.getString("billstatus");
			String billno=apBill.getString("billno");
			if(scheme.isUnSettleByWriteOff()) {
				if(!"C".equals(billstatus)){
					throw new KDBizException(ResManager.loadKDString("反结算失败，财务应付单：%s的单据状态不为已审核。",
							"FinApBillHandleHelper_4", "fi-arapcommon", new Object[] {billno}));
				}
			}
			Long id=apBill.getLong("id");
			String version=apBill.getString("settleversion");
			billVersion.put(id, version);
		}
		List<SettleRecordVO> oldList=new ArrayList<>(8);
		List<SettleRecordVO> newList=new ArrayList<>(8);
		// As in disposeByAsstBill, the first loaded bill's org decides for the whole batch, so
		// voList must reference at least one existing bill.
		boolean allowNewSettleByOrg=SettleVersionServiceHelper.isAllowNewSettleByOrg(Long
				.valueOf(apBills[0].getLong("org.id")));
		boolean newCustomerUseNewSettle=SettleVersionServiceHelper.isNewCustomerUseNewSettle();
		logger.info("FinApBillHandleHelper.batchDisposeByMainBill newCustomerUseNewSettle:" + newCustomerUseNewSettle);
		// Same routing rules as the assist path, keyed by the record's main bill id.
		for(SettleRecordVO vo:voList) {
			long mainBillId=vo.getMainBillId();
			String version=billVersion.get(mainBillId);
			if(newCustomerUseNewSettle) {
				newList.add(vo);
				continue;
			}
			if("0".equals(version)||"".equals(version)) {//老单走老结算流程
				oldList.add(vo);
				continue;
			}
			if(allowNewSettleByOrg) {//组织启用新结算时走新流程
				newList.add(vo);
				continue;
			}
			oldList.add(vo);
		}
		logger.info("FinApBillHandleHelper.batchDisposeByMainBill oldList.size:" + oldList.size() + ",newList.size:" + newList.size());
		if(oldList.size()>0) {
			FinApSettleWBService wbSesrvice=BeanFactory.getBean(FinApSettleWBService.class);
			wbSesrvice.writeBack(oldList, scheme);
		}
		if(newList.size()>0) {
			ISettleWriteBacker finApSettleWriteBacker = FinSettleWriteBackerFactory.getFinApSettleWriteBacker(scheme);
			// initParam must come before writeBackAsMain.
			finApSettleWriteBacker.initParam(new SettleWriteBackerParam(scheme, "ap_finapbill"));
			finApSettleWriteBacker.writeBackAsMain(newList);
		}
	}
	
	/**
	 * 处理锁定金额相关字段
	 * 
	 * @param billEntryId 分录ID
	 * @param amt 金额
	 * @param isTrans true时增加已锁定金额，false时释放已锁定金额
	 */
	@Deprecated
	public static void disposeLockedAmt(long billEntryId, BigDecimal amt, Boolean isTrans) {
		// Updates the entry table directly by SQL and moves amt between the locked and unlocked
		// columns, keeping their sum unchanged. Example: locked 100 and unlocked 50 with amt 20
		// and isTrans true become 120 and 30. isTrans is unboxed, so it must not be null.
		String entrySql = "update t_ap_finapbilldetailentry ";
		long modifierId=RequestContext.get().getCurrUserId();
		Date modifyTime = Date.from(Instant.now());
		if(isTrans) {
			entrySql = entrySql + " set flockedamt = flockedamt+?,funlockamt = funlockamt-?,fmodifierid = ?,fmodifytime = ?";
		}else {
			entrySql = entrySql + " set flockedamt = flockedamt-?,funlockamt = funlockamt+?,fmodifierid = ?,fmodifytime = ?";
		}
		entrySql = entrySql + " where fentryid = ?";
		// Order must match the placeholders: amt twice, then modifier, modify time and entry id.
		Object[] entryParam = new Object[] { amt, amt,modifierId,modifyTime,billEntryId};
		DB.execute(DBRouteConst.AP, entrySql, entryParam);
	}

	/**
	 * 获取应付单核销状态
	 * 
	 * <pre>
	 * 已核销：所有分录未核销数量为0
	 * 部分核销：其余情况
	 * 未核销：所有分录核销数量为0
	 * </pre>
	 * 
	 * @param bill 应付单
	 * @return verify status string
	 */
	public static String getBillVerifyStatus(DynamicObject bill) {
		if (bill == null) {
			return null;
		}
		// A bill with no entries returns "30", because the fully-verified check runs first and
		// nothing breaks it.
		DynamicObjectCollection entryColl = bill.getDynamicObjectCollection("detailentry");
		// 已核销
		boolean verified = true;
		for (DynamicObject entry : entryColl) {
			BigDecimal unverify = entry.getBigDecimal("unverifyquantity");
			if (unverify.compareTo(BigDecimal.ZERO) != 0) {
				verified = false;
				break;
			}
		}
		if (verified) {
			return "30";
		}
		// 未核销
		boolean unVerify = true;
		// Runs only when some entry still has an unverified quantity. Example: unverify (0, 5)
		// with verify (3, 0) fails both checks and gives "20".
		for (DynamicObject entry : entryColl) {
			BigDecimal unverify = entry.getBigDecimal("verifyquantity");
			if (unverify.compareTo(BigDecimal.ZERO) != 0) {
				unVerify = false;
				break;
			}
		}
		if (unVerify) {
			return "10";
		}
		// 部分核销
		return "20";
	}

	/**
	 * 获取应付单结算状态
	 * <pre>
	 * 已结算：所有分录未结算金额为0
	 * 部分结算：其余情况
	 * 未结算：所有分录已结算金额为0
	 * </pre>
	 * 
	 * @param bill 应付单
	 * @return settle status string
	 */
	@Deprecated
	public static String getBillSettleStatus(DynamicObject bill) {
		if (bill == null) {
			return null;
		}
		// Same shape as getBillVerifyStatus, on amounts. An empty entry list gives "settled", and
		// an entry with both amounts zero counts as settled.
		DynamicObjectCollection entryColl = bill.getDynamicObjectCollection("detailentry");
		// 已结算
		boolean settled = true;
		for (DynamicObject entry : entryColl) {
			BigDecimal unsettleAmt = entry.getBigDecimal("unsettleamt");
			if (unsettleAmt.compareTo(BigDecimal.ZERO) != 0) {
				settled = false;
				break;
			}
		}
		if (settled) {
			return "settled";
		}
		// 未结算
		boolean unSettle = true;
		for (DynamicObject entry : entryColl) {
			BigDecimal settledAmt = entry.getBigDecimal("settledamt");
			if (settledAmt.compareTo(BigDecimal.ZERO) != 0) {
				unSettle = false;
				break;
			}
		}
		if (unSettle) {
			return "unsettle";
		}
		// 部分结算
		return "partsettle";
	}
	
	/**
	 * 按指定结算明细处理应付单的本次结算金额
	 * @param param 指定明细参数
	 * @param bills Dyn[]单据
	 * @param detailParamList 结算明细参数
	 * @param settleModel 1按明细分录，其他按计划分录
	 */
	public static void processBillByDetailParam(AssignSettleParam param,DynamicObject[] bills,List<SettleDetailParam> detailParamList, int settleModel) {

		//聚合到整单维度
		if(SettleDetailTypeEnum.BYHEAD.getValue().equals(param.getSettleDetailType())){
			// Sums every assigned amount for the bill, then fills entries in their current order:
			// an entry whose unlocked amount is nonzero and has the same sign takes the smaller of
			// that amount and what remains, and every other entry gets zero. Example: 30 + 50 = 80
			// over unlocked 60 and 40 gives 60 then 20.
			for(DynamicObject bill : bills){
				List<SettleDetailParam> billSettleDetailParams = detailParamList.stream().filter(detailParam->detailParam.getBillId()==bill.getLong("id")).collect(Collectors.toList());
				BigDecimal billSettleAmt = BigDecimal.ZERO;
				DynamicObjectCollection entrys = bill.getDynamicObjectCollection(getApEntryKey(settleModel));
				for(SettleDetailParam billSettleDetailParam : billSettleDetailParams){
					BigDecimal settleAmt = billSettleDetailParam.getSettleAmt();
					billSettleAmt = billSettleAmt.add(settleAmt);
				}
				boolean isSameDirection = false;//方向是否一致
				for(DynamicObject entry : entrys){
					BigDecimal entryUnLockAmt = entry.getBigDecimal(getApEntryUnLockKey(settleModel));
					// Once the remainder reaches zero the product is zero, which still passes, so
					// later entries are set to zero through the smaller-amount branch.
					if(entryUnLockAmt.compareTo(BigDecimal.ZERO)!=0 && entryUnLockAmt.multiply(billSettleAmt).compareTo(BigDecimal.ZERO)>=0){
						isSameDirection = true;
						if(billSettleAmt.abs().compareTo(entryUnLockAmt.abs())>=0){
							entry.set(getApEntryUnSettleKey(settleModel),entryUnLockAmt);
							billSettleAmt = billSettleAmt.subtract(entryUnLockAmt);
						}else {
							entry.set(getApEntryUnSettleKey(settleModel),billSettleAmt);
							billSettleAmt = BigDecimal.ZERO;
						}
					}else {
						entry.set(getApEntryUnSettleKey(settleModel),BigDecimal.ZERO);
					}
				}
				// Thrown only when no entry has a nonzero unlocked amount of the same sign as the
				// sum at that point.
				if(!isSameDirection) {
					throw new KDBizException(
							ResManager.loadKDString("单据%s的未结算金额与指定的结算金额方向不一致，请检查。",
									"FinApBillHandleHelper_3",
									"fi-arapcommon",
									new Object[] { bill.getString("billno")}));
				}
				// A leftover remainder means the unlocked amounts could not absorb the request.
				// Example: 100 over entries of 60 and 30 leaves 10 and throws.
				if(billSettleAmt.compareTo(BigDecimal.ZERO)!=0){
					throw new KDBizException(
							ResManager.loadKDString("单据%s的允许结算金额小于指定的结算金额，请检查。",
									"FinApBillHandleHelper_0",
									"fi-arapcommon",
									new Object[] { bill.getString("billno")}));
				}
			}
			//聚合到分录维度
		}else if(SettleDetailTypeEnum.BYENTRY.getValue().equals(param.getSettleDetailType())){
			// Entry ids from all bills are pooled, so an entry is kept if any detail names its id.
			Set<Long> billEntryIdSet = detailParamList.stream().map(SettleDetailParam::getBillEntryId).collect(Collectors.toSet());
			for(DynamicObject bill : bills){
				long id = bill.getLong("id");
				List<SettleDetailParam> billSettleDetailParams = detailParamList.stream().filter(detailParam->detailParam.getBillId()==id).collect(Collectors.toList());
				DynamicObjectCollection entrys = bill.getDynamicObjectCollection(getApEntryKey(settleModel));
				//倒序遍历,去除分录中多余的数据
				for(int i =entrys.size()-1 ;i>=0;i--){
					DynamicObject entry = entrys.get(i);
					long entryId = entry.getLong("id");
					// The limit is the unsettled amount for refunds pushed by BOTP and the
					// unlocked amount otherwise.
					BigDecimal entryUnLockAmt = entry.getBigDecimal(param.isRefundByBotp() ? getApEntryUnSettleKey(settleModel) : getApEntryUnLockKey(settleModel));
					if(!billEntryIdSet.contains(entryId)){
						entrys.remove(i);
					}else {
						BigDecimal totalSettleAmt = BigDecimal.ZERO;
						for(SettleDetailParam settleDetailParam : billSettleDetailParams){
							long billId = settleDetailParam.getBillId();
							long billEntryId = settleDetailParam.getBillEntryId();
							if(id==billId && entryId==billEntryId) {
								BigDecimal settleAmt = settleDetailParam.getSettleAmt();
								// A zero limit passes this check for any sign but then fails the
								// size check below if the total is nonzero.
								if(entryUnLockAmt.multiply(settleAmt).compareTo(BigDecimal.ZERO)<0){
									throw new KDBizException(
											ResManager.loadKDString("单据%s指定的分录本次结算金额与单据分录的未结算金额方向不一致，请检查。", 
													"FinApBillHandleHelper_1", 
													"fi-arapcommon",
													new Object[] { bill.getString("billno") }));
								}
								totalSettleAmt = totalSettleAmt.add(settleAmt);
							}
						}
						// Compares absolute values. Example: unlocked 100 with details 40 and 70
						// totals 110 and throws.
						if(totalSettleAmt.abs().subtract(entryUnLockAmt.abs()).compareTo(BigDecimal.ZERO)>0){
							throw new KDBizException(
									ResManager.loadKDString("单据%s指定的分录本次结算金额不能大于单据分录的可结算金额，请检查。",
											"FinApBillHandleHelper_2",
											"fi-arapcommon",
											new Object[] { bill.getString("billno") }));
						}
						// The unsettle field now holds this settlement's amount rather than the
						// bill's remaining balance. Settle-detail types other than by-head and
						// by-entry leave the bills untouched.
						entry.set(getApEntryUnSettleKey(settleModel),totalSettleAmt);
					}
				}
			}
		}
	}
	
	/**
	 * settleModel 1 selects detail-entry fields and any other value selects plan-entry fields.
	 * These three helpers must stay in step so the collection and amount keys match.
	 */
	private static String getApEntryKey(int settleEntryParam) {
		return settleEntryParam==1?"detailentry":"planentity";
	}
	private static String getApEntryUnSettleKey(int settleEntryParam) {
		return settleEntryParam==1?"unsettleamt":"unplansettleamt";
	}
	private static String getApEntryUnLockKey(int settleEntryParam) {
		return settleEntryParam==1?"unlockamt":"unplanlockamt";
	}
}
