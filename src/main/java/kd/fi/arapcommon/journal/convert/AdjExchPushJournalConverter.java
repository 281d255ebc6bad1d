/*
 * Turns exchange-adjustment bills into AR or AP journal records, one per bill or one per bill
 * entry. convert first registers every bill's counterpart type and id with the shared batch
 * reader, and both build paths read counterparts from it afterwards. Bills with zero gain/loss are
 * dropped. Bills adjusting a cash payment or receipt bill are grouped and converted per entry,
 * with a single query per group. All other bills become one journal each, with a business
 * description cached per source bill in bizdescMap for the life of this instance.
 */
package kd.fi.arapcommon.journal.convert;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.helper.BaseDataHelper;
import kd.fi.arapcommon.journal.BizDescriptionEnum;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.EntityMetadataUtils;

/**
 * 调汇
 */
public class AdjExchPushJournalConverter implements JournalConverter {
	private static final Log logger = LogFactory.getLog(AdjExchPushJournalConverter.class);
	/**
	 * Cache of business descriptions keyed by source bill type, an underscore and source bill id,
	 * e.g. "ap_paidbill_1001"; a miss also stores the default, so a missing source bill is queried
	 * only once.
	 */
	private Map<String, String> bizdescMap = new HashMap<String,String>(8);
	
	/**
	 * Filled by the first loop of convert before convertJournal or convertJournalForCas call read
	 * on it.
	 */
	private BasedataBatchReader basedataBatchReader = new BasedataBatchReader();
	@Override
	public List<DynamicObject> convert(DynamicObject[] sourceBills) {
		for(DynamicObject adjExchBill : sourceBills) {
			// Registers every bill, including those skipped below for zero gain/loss, so later
			// reads in either path find the counterpart in the batch.
			basedataBatchReader.addParam(adjExchBill.getString("asstacttype"), adjExchBill.get("asstact"));
		}
		List<DynamicObject> journals = new ArrayList<>(8);
		List<DynamicObject> payAdjExchBills = new ArrayList<>(8);
		List<DynamicObject> recAdjExchBills = new ArrayList<>(8);
		for(DynamicObject adjExchBill : sourceBills) {
			BigDecimal gainloss = adjExchBill.getBigDecimal("gainloss");
			// compareTo treats 0 and 0.00 alike, so any zero-valued gain/loss produces no journal.
			if(BigDecimal.ZERO.compareTo(gainloss) == 0) continue;
			String sourceBillType = adjExchBill.getString("sourcebilltype");
			// Cash-bill adjustments are split by direction because each group needs its own
			// source-entry query and amount field.
			if("cas_paybill".equals(sourceBillType) || "cas_recbill".equals(sourceBillType)){
				if("cas_paybill".equals(sourceBillType)) {
					payAdjExchBills.add(adjExchBill);
				}else {
					recAdjExchBills.add(adjExchBill);
				}
			}else {
				DynamicObject journal = convertJournal(adjExchBill);
				journals.add(journal);
			}
		}
		// Resulting order is the other journals in input order, then payment-derived, then
		// receipt-derived ones.
		if(!payAdjExchBills.isEmpty()) {
			journals.addAll(convertJournalForCas(payAdjExchBills, true));
		}
		if(!recAdjExchBills.isEmpty()) {
			journals.addAll(convertJournalForCas(recAdjExchBills, false));
		}
		
		return journals;
	}
	
	/**
	 * 资金单据的调汇需要将业务描述压入日记账，按分录生成日记账，
	 * 业务描述取自源单分录上支持部分结算的付款/收款类型的业务类型
	 */
	private List<DynamicObject> convertJournalForCas(List<DynamicObject> casAdjExchBills, boolean isPay){
		// Source bill ids and source entry ids from all bills in the group feed one combined
		// query.
		Set<Long> casBillIds = new HashSet<>(8), casBillEntryIds = new HashSet<>(8);
		for(DynamicObject casAdjExchBill : casAdjExchBills) {
			casBillIds.add(casAdjExchBill.getLong("sourcebillid"));
			DynamicObjectCollection entries = casAdjExchBill.getDynamicObjectCollection("entry");
			for(DynamicObject entry : entries) {
				casBillEntryIds.add(entry.getLong("e_srcentryid"));
			}
		}
		QFilter filter = new QFilter("id", "in", casBillIds);
		filter.and(new QFilter("entry.id", "in", casBillEntryIds));
		String partSettle = isPay ? "entry.e_paymenttype.ispartpayment" : "entry.e_receivingtype.ispartreceivable";
		// Only source entries whose payment or receipt type allows partial settlement come back,
		// so other entries get no map value and a null description.
		filter.and(new QFilter(partSettle, "=", "1"));
		String selectors = isPay ? "id,entry.id,entry.e_paymenttype.biztype" : "id,entry.id,entry.e_receivingtype.biztype";
		// The query returns flat rows, one per matching source entry, which is why results are
		// keyed by entry.id.
		DynamicObjectCollection datas = QueryServiceHelper.query((isPay ? "cas_paybill" : "cas_recbill"), selectors,  new QFilter[] {filter});
		Map<Long,String> entryIdAndBizDescription = new HashMap<Long,String>(8);
		for(DynamicObject data : datas) {
			entryIdAndBizDescription.put(data.getLong("entry.id"), getBizDescriptionForCas(data.getString(isPay ? "entry.e_paymenttype.biztype" : "entry.e_receivingtype.biztype"), isPay));
		}
		List<DynamicObject> journals = new ArrayList<>(8);
		for(DynamicObject casAdjExchBill : casAdjExchBills) {
			String bizSystem = casAdjExchBill.getString("bizsystem");//业务系统
			String sourceBillType = casAdjExchBill.getString("sourcebilltype");//源单类型
			String asstactType = casAdjExchBill.getString("asstacttype");
			long asstactId = casAdjExchBill.getLong("asstact");
			// Counterpart is read once per bill and shared by all of its entries.
			DynamicObject asstact = basedataBatchReader.read(asstactType, asstactId);
			String localAmtType = journalAmtBySourceBillType(sourceBillType);
			// Any business system other than exactly "AP", including null, is treated as AR.
			boolean isAr = isAr(bizSystem); //AR
			Map<String, String> propertyMap = getPropertyMap(isAr ? "ar_adjustexchbill" : "ap_adjexchbill");
			DynamicObjectCollection entries = casAdjExchBill.getDynamicObjectCollection("entry");
			for(DynamicObject entry : entries) {
				// One journal per adjustment entry, each inheriting header fields of its bill.
				DynamicObject journal = BusinessDataServiceHelper.newDynamicObject(isAr ? "ar_journal" : "ap_journal");
				journal.set("org", casAdjExchBill.get("org"));//ORG
				journal.set("bizdate", casAdjExchBill.get("bizdate"));//BIZDATE
				//ASSTACTTYPE:
				journal.set("asstacttype", asstactType);
				//Asstact
				if(asstact != null) {
					// Journal stores the counterpart's masterid when the batch reader found it,
					// otherwise the raw id from the bill.
					journal.set("asstact", asstact.get("masterid"));
				}else {
					journal.set("asstact", asstactId);
				}
				journal.set("currency", casAdjExchBill.get("currency"));//CURRENCY
				journal.set("basecurrency", casAdjExchBill.get("basecurrency"));//BASECURRENCY
				journal.set("biztype", "adjustExchange");//BIZTYPE
				journal.set("sourcebilltype", isAr ? "ar_adjustexchbill" : "ap_adjexchbill");//SOURCEBILLTYPE
				journal.set("sourcebillid", casAdjExchBill.getLong("id"));//SOURCEBILLID
				journal.set("billno", casAdjExchBill.get("billno"));//BILLNO
				if(EmptyUtils.isNotEmpty(localAmtType)) {
					// Amount comes from the entry, not the bill total: a bill with entries of 30
					// and -10 gives two journals of 30 and -10 in localprepaidamt or
					// localreceivedamt. A zero entry still yields a journal, since only the bill
					// total was checked.
					journal.set(localAmtType, entry.getBigDecimal("e_gainloss"));//Local Amt
				}
				journal.set("bizdescription", entryIdAndBizDescription.get(entry.getLong("e_srcentryid")));//BIZDESCRIPTION
				List<String> journalproperties = EntityMetadataUtils.getProperties(journal);
				if(ObjectUtils.isEmpty(propertyMap)) {
					journals.add(journal);
					continue;
				}
				Set<Map.Entry<String, String>> properties = propertyMap.entrySet();
				for(Map.Entry<String, String> property : properties) {
					String billField = property.getValue();
					String journalField = property.getKey();
					// A mapped field is skipped only when it lacks this system's suffix and the
					// journal also has no property of that name; either condition alone lets it
					// through.
					if(!judgeArApIsMatch(isAr, billField)&&!journalproperties.contains(journalField)) {
						continue;
					}
					Object billFieldValue = casAdjExchBill.get(billField);
					// Referenced data is stored as its masterid when the type defines one, else as
					// its id.
					if(billFieldValue instanceof DynamicObject) {
						DynamicProperty masterIdProperty = ((DynamicObject)billFieldValue).getDynamicObjectType().getProperty("masterid");
						long masterId = ((DynamicObject)billFieldValue).getLong(masterIdProperty == null ? "id" : "masterid");
						journal.set(journalField, masterId);
						continue;
					}
					journal.set(journalField, billFieldValue);
				}
				journals.add(journal);
			}
		}
		return journals;
	}
	
	/**
	 * Builds a single journal from a non-cash-bill adjustment, filling the same fields as the
	 * per-entry path but taking the amount from the bill's total gain/loss.
	 */
	private DynamicObject convertJournal(DynamicObject adjExchBill) {
		// 日记账的业务系统需要跟调汇单的业务系统一致
		String bizSystem = adjExchBill.getString("bizsystem");//业务系统
		DynamicObject journal = BusinessDataServiceHelper.newDynamicObject(isAr(bizSystem) ? "ar_journal" : "ap_journal" );
		journal.set("org", adjExchBill.get("org"));//ORG
		journal.set("bizdate", adjExchBill.get("bizdate"));//BIZDATE
		String asstactType = adjExchBill.getString("asstacttype");
		journal.set("asstacttype", asstactType);//ASSTACTTYPE
		long asstactId = adjExchBill.getLong("asstact");
		DynamicObject asstact = basedataBatchReader.read(asstactType, asstactId);
		if(asstact != null) {
			journal.set("asstact", asstact.get("masterid"));
		}else {
			journal.set("asstact", asstactId);
		}
		journal.set("currency", adjExchBill.get("currency"));//CURRENCY
		journal.set("basecurrency", adjExchBill.get("basecurrency"));//BASECURRENCY
		journal.set("biztype", "adjustExchange");//BIZTYPE
		journal.set("sourcebilltype", isAr(bizSystem) ? "ar_adjustexchbill" : "ap_adjexchbill");//SOURCEBILLTYPE
		journal.set("sourcebillid", adjExchBill.getLong("id"));//SOURCEBILLID
		journal.set("billno", adjExchBill.get("billno"));//BILLNO
		String sourceBillType = adjExchBill.getString("sourcebilltype");
		String localAmtType = journalAmtBySourceBillType(sourceBillType);
		if(EmptyUtils.isNotEmpty(localAmtType)) {
			journal.set(localAmtType, adjExchBill.getBigDecimal("gainloss"));//Local Amt
		}
		// Looked up, and cached, per source bill rather than per entry.
		journal.set("bizdescription", getBizDescription(sourceBillType,adjExchBill.getLong("sourcebillid")));//BIZDESCRIPTION
		List<String> journalproperties = EntityMetadataUtils.getProperties(journal);
		// Key is always one of the two types getPropertyMap accepts, so the exception there cannot
		// arise from this call.
		Map<String, String> propertyMap = getPropertyMap(isAr(bizSystem) ? "ar_adjustexchbill" : "ap_adjexchbill");
		if(ObjectUtils.isEmpty(propertyMap)) {
			return journal;
		}
		Set<Map.Entry<String, String>> properties = propertyMap.entrySet();
		for(Map.Entry<String, String> property : properties) {
			String billField = property.getValue();
			String journalField = property.getKey();
			// Same rule as the per-entry path: skipped only when both the suffix test and the
			// property test fail.
			if(!judgeArApIsMatch(isAr(bizSystem), billField)&&!journalproperties.contains(journalField)) {
				continue;
			}
			Object billFieldValue = adjExchBill.get(billField);
			if(billFieldValue instanceof DynamicObject) {
				DynamicProperty masterIdProperty = ((DynamicObject)billFieldValue).getDynamicObjectType().getProperty("masterid");
				long masterId = ((DynamicObject)billFieldValue).getLong(masterIdProperty == null ? "id" : "masterid");
				journal.set(journalField, masterId);
				continue;
			}
			journal.set(journalField, billFieldValue);
		}
		return journal;
	}
	
	/**
	 * Maps a payment type's business type to paid when it is "202", else pay; a receipt type's to
	 * received when "101", else rec. A null business type gives pay or rec.
	 */
	private String getBizDescriptionForCas(String bizType, boolean isPay) {
		if(isPay) {
			return "202".equals(bizType) ? BizDescriptionEnum.paid.name() : BizDescriptionEnum.pay.name();
		}
		return "101".equals(bizType) ? BizDescriptionEnum.received.name() : BizDescriptionEnum.rec.name();
	}
	
	/**
	 * 根据源单类型获取日记账的业务描述
	 * 1、源单类型为ap_busbill、ar_busbill：经营
	 * 2、源单类型为付款单或已付单，查询付款类型，业务类型为202时为已付，否则为应付
	 * 3、源单类型为收款单或已收单，查询收款类型，业务类型为101时为已收，否则为应收
	 * 4、其它：融资
	 * 查询结果按源单类型和源单id缓存
	 */
	private String getBizDescription(String sourceBillType, long sourceBillPk) {
		// Default fin applies to any source type not matched below, including null.
		String bizDescription = BizDescriptionEnum.fin.name(); 
		if("ap_busbill".equals(sourceBillType) || "ar_busbill".equals(sourceBillType)) {
			bizDescription = BizDescriptionEnum.bus.name();
		}else if("cas_paybill".equals(sourceBillType) || "ap_paidbill".equals(sourceBillType)) {
			//付款单或已付单
			String key = sourceBillType + "_" + sourceBillPk;
			String value = bizdescMap.get(key);
			if(value != null) {
				bizDescription = value;
			}else {		
				// Only the payment type is loaded; if no bill has this id the description stays
				// fin.
				DynamicObject paybill = BusinessDataServiceHelper.loadSingle(sourceBillType, "paymenttype",  new QFilter[] {new QFilter("id", "=", sourceBillPk)});//cas_paybill/ap_paidbill
				if(paybill != null) {
					bizDescription = "202".equals(paybill.getString("paymenttype.biztype")) ? BizDescriptionEnum.paid.name() : BizDescriptionEnum.pay.name();
				}
				// Stored even when the bill was not found, so the same key never triggers another
				// load.
				bizdescMap.put(key, bizDescription);
			}
		}else if("cas_recbill".equals(sourceBillType) || "ar_receivedbill".equals(sourceBillType)) {
			//收款单或已收单
			String key = sourceBillType + "_" + sourceBillPk;
			String value = bizdescMap.get(key);
			if(value != null) {
				bizDescription = value;
			}else {
				// cas_recbill/ar_receivedbill
				String selector = "cas_recbill".equals(sourceBillType) ? "receivingtype" : "rectype";
				DynamicObject recbill = BusinessDataServiceHelper.loadSingle(sourceBillType, selector, new QFilter[] {new QFilter("id", "=", sourceBillPk)});
				if(recbill != null) {
					bizDescription = "101".equals(recbill.getString(selector + ".biztype")) ? BizDescriptionEnum.received.name() : BizDescriptionEnum.rec.name();
				}
				bizdescMap.put(key, bizDescription);
			}
		}
		return bizDescription;
	}
	
	private boolean judgeArApIsMatch(boolean isAr, String billField) {
		// AR keeps only fields ending in "_ar", AP only those ending in "_ap".
		return isAr ? billField.endsWith("_ar") : billField.endsWith("_ap");
	}
	
	private Map<String,String> getPropertyMap(String Key) {
		Map<String,String> PropertyMap = new HashMap<String, String>(8);
		// Both accepted keys load their mapping from base data; any other key throws
		// IllegalArgumentException.
		switch(Key) {
			case "ap_adjexchbill":
				PropertyMap = BaseDataHelper.getMapperProperties(Key);
				break;
			case "ar_adjustexchbill":
				PropertyMap = BaseDataHelper.getMapperProperties(Key);
				break;
			default:
				throw new IllegalArgumentException("Unknown AdjExch Type :"+Key);
		}
		return PropertyMap;
	}
	
	/**
	 * 根据不同的源单类型,需要把金额放到日记账的哪个字段
	 */
	private String journalAmtBySourceBillType(String sourceBillType) {
		String loaclAmtType = null;
		// A null source type makes the switch throw NullPointerException; an unlisted type returns
		// null, and callers then leave every amount field unset.
		switch (sourceBillType) {
		case "ap_busbill":
			return "localestimatedamt";
		case "ar_busbill":
			return "localestimatedamt";
		case "ap_finapbill":
			return "localpayableamt";
		case "ar_finarbill":
			return "localreceivableamt";
		case "cas_paybill":
			return "localprepaidamt";
		case "cas_recbill":
			return "localreceivedamt";
		case "ap_paidbill":
			return "localprepaidamt";
		case "ar_receivedbill":
			return "localreceivedamt";
		default:
			break;
		}
		return loaclAmtType;
	}
	
	/**
	 * ap还是ar?
	 */
	private boolean isAr(String bizSystem) {
		// Comparison is exact and case-sensitive, so "ap" counts as AR.
		if("AP".equals(bizSystem)) return false;
		return true;
	}
}
