/*
 * Finds the bills and entries that a settlement scheme can match, and loads them. The settle
 * relation and settle type select the main and assistant entity numbers. For each entity, a query
 * filter is built from the org, the default filter keys, the scheme's JSON condition and
 * bill-specific flags, and a selector is built from the base fields plus the scheme's match
 * fields. The filtered rows are read as (bill id, entry id) pairs and grouped by a normalized
 * counterparty key: either the business partner or the master-data id. For receipt and payment
 * bills, bills whose settlement flow is still unfinished are dropped. The caller then loads full
 * bills, keeping only the chosen entries.
 */
package kd.fi.arapcommon.service.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.enums.SettleTypeEnum;
import kd.fi.arapcommon.helper.ArApXDBHelper;
import kd.fi.arapcommon.service.ext.SettleExtDataLoader;
import kd.fi.arapcommon.util.StdConfig;

/**
 * 加载方案核销的单据信息
 */
public class LoadBillForSettleSchemeHelper {
	
	private static final Log logger = LogFactory.getLog(LoadBillForSettleSchemeHelper.class);
	
	/**
	 * Indexes into the varargs param array used by the builders below. Index 1 holds the org id
	 * (cast to long), index 2 the match-field selector string, index 3 the scheme condition JSON,
	 * and index 4 the assistant entity number. The finance bill filters read a boolean
	 * submit-settle flag from the last element instead of from a fixed index.
	 */
	public static final Integer param_ONE = 1;
	public static final Integer param_TWO = 2;
	public static final Integer param_THREE = 3;
	public static final Integer param_FOUR = 4;

	/**
	 * Returns null unless settleType is the match type and the relation is one of the listed
	 * pairs. For example, the AP–AR relation picks ap_finapbill here, while getAsstNumber picks
	 * ar_finarbill for it. ARTRANSFER and PAYTRANS have a main number but no assistant number.
	 */
	public static String getMainNumber(String settleRelation, String settleType) {
		String number = null;
		if (SettleTypeEnum.MATCH.getValue().equals(settleType)) {
			if (SettleRelationEnum.APPAYSETTLE.getValue().equals(settleRelation)
					|| SettleRelationEnum.APSELF.getValue().equals(settleRelation)
					|| SettleRelationEnum.PAYTRANS.getValue().equals(settleRelation)
					|| SettleRelationEnum.APARSETTLE.getValue().equals(settleRelation)) {// 应付-付款,应付-自身,应付-预付转资金,应收-应付
				number = "ap_finapbill";// 应付单
			} else if (SettleRelationEnum.PAYSELF.getValue().equals(settleRelation)
					|| SettleRelationEnum.PAYRECSETTLE.getValue().equals(settleRelation)) {// 付款-自身，付款-收款
				number = "cas_paybill";// 付款单
			} else if (SettleRelationEnum.RECSETTLE.getValue().equals(settleRelation)
					|| SettleRelationEnum.ARAPSETTLE.getValue().equals(settleRelation)
					|| SettleRelationEnum.ARSELF.getValue().equals(settleRelation)
					|| SettleRelationEnum.ARTRANSFER.getValue().equals(settleRelation)) {// 应收-收款，应收-应付，应收-自身，收款-预收转资金
				number = "ar_finarbill";// 应收单
			} else if (SettleRelationEnum.RECSELF.getValue().equals(settleRelation)
					|| SettleRelationEnum.RECPAYSETTLE.getValue().equals(settleRelation)) {// 收款-自身，收款-付款
				number = "cas_recbill";// 收款单
			}
		}
		return number;
	}

	public static String getAsstNumber(String settleRelation, String settleType, Object... param) {
		String number = null;
		if (SettleTypeEnum.MATCH.getValue().equals(settleType)) {
			if (SettleRelationEnum.APPAYSETTLE.getValue().equals(settleRelation)
					|| SettleRelationEnum.PAYSELF.getValue().equals(settleRelation)) {// 应付-付款，付款-自身
				// The processing bill is chosen only when exactly five params are passed and the
				// fifth equals the entity number. Any other call, such as one with four params,
				// falls back to the cash payment bill.
				if (param.length == 5 && !ObjectUtils.isEmpty(param[param_FOUR]) && "ap_paidbill".equals(param[param_FOUR])) {
					number = "ap_paidbill";// 付款处理单
				} else {
					number = "cas_paybill";// 付款单
				}
			} else if (SettleRelationEnum.RECSETTLE.getValue().equals(settleRelation)
					|| SettleRelationEnum.RECSELF.getValue().equals(settleRelation)) {
				// Uses the same five-param rule as the payment side, with the receipt processing
				// bill in place of the cash receipt bill.
				if (param.length == 5 && !ObjectUtils.isEmpty(param[param_FOUR]) && "ar_receivedbill".equals(param[param_FOUR])) {
					number = "ar_receivedbill";// 收款处理单
				} else {
					number = "cas_recbill";// 收款单
				}
			} else if (SettleRelationEnum.APARSETTLE.getValue().equals(settleRelation)
					|| SettleRelationEnum.ARSELF.getValue().equals(settleRelation)) {// 应收-应付关系
				number = "ar_finarbill";// 应收单
			} else if (SettleRelationEnum.ARAPSETTLE.getValue().equals(settleRelation)
					|| SettleRelationEnum.APSELF.getValue().equals(settleRelation)) {// 应付-应收关系
				number = "ap_finapbill";// 应付单
			} else if (SettleRelationEnum.PAYRECSETTLE.getValue().equals(settleRelation)) {// 付款-收款关系
				number = "cas_recbill";// 收款单
			} else if (SettleRelationEnum.RECPAYSETTLE.getValue().equals(settleRelation)) {// 收款-付款关系
				number = "cas_paybill";// 付款单
			}
		}
		return number;
	}

	public static List<Object> getPks(String entityNumber, QFilter qFilter) {
		return QueryServiceHelper.queryPrimaryKeys(entityNumber, qFilter.toArray(), "bizdate desc", -1);
	}

	/**
	 * Builds a map from counterparty id (as a string) to the list of (bill id, entry id) pairs,
	 * one pair per queried entry row. A bill with three matching entries therefore adds three
	 * pairs under its key. timeOrder is appended after "bizdate ", so passing "desc" gives
	 * "bizdate desc"; null keeps ascending order.
	 */
	public static Map<String, List<EntryInfo>> getBillMapByAsstactId(String entityNumber, QFilter qFilter,
			boolean isLoadPartner, String timeOrder) {
		String orderBy = "bizdate asc";
		if(timeOrder != null) {
			orderBy = "bizdate " + timeOrder;
		}
		Map<String, List<EntryInfo>> billMap = new HashMap<>(8);

		// 查询单据数据
		DataSet dataSet = ArApXDBHelper.queryDataSet(entityNumber, "id,bizdate," + getAsstactKey(entityNumber), qFilter,
				orderBy, "settleschemequery");
		// dataSet2List consumes every row, so the DataSet can be closed right after the copy. The
		// later steps then work only on plain maps.
		List<Map<String, Object>> dataList = dataSet2List(dataSet);
		dataSet.close();

		if (dataList.size() == 0) {
			return billMap;
		}
		// 是否需要整理为往来单位
		if (isLoadPartner) {
			repairDataListByPartner(dataList);
		} else {
			repairDataListByMaster(dataList);
		}
		// Checked again because repairDataListByPartner removes rows whose counterparty has no
		// business partner, and that can empty the list.
		if (dataList.size() == 0) {
			return billMap;
		}

		// 剔除核销流水未生成完毕的收付款单
        Map<Long, Long> unFinishedIdMap = new HashMap<>(1);
        if ("cas_recbill".equals(entityNumber) || "cas_paybill".equals(entityNumber)) {
            String schemeSettleLoadUnfinishedId = StdConfig.get("SchemeSettleLoadUnfinishedId");
            // The exclusion runs when the config key is absent or equals "true". Any other value
            // skips the lookup, leaving unFinishedIdMap empty so that every row is kept.
            if(schemeSettleLoadUnfinishedId == null || "true".equals(schemeSettleLoadUnfinishedId)){
            	logger.info("schemeSettleLoadUnfinishedId : true");
            	Set<Long> billIds = new HashSet<>(8);
                for (Map<String, Object> rowData : dataList) {
                    // The bill ids are collected into a set first, so a bill with several entries
                    // is sent to the lookup only once.
                    billIds.add((Long)rowData.get("id"));
                }
                List<String> unFinishedIds;
                if ("cas_recbill".equals(entityNumber)) {
                    unFinishedIds = TxSettleServiceHelper.loadRecBillSettleUnfinishedTxBillIds(
                            billIds.stream().map(String::valueOf).collect(Collectors.toList()));
                } else {
                    unFinishedIds = TxSettleServiceHelper.loadPayBillSettleUnfinishedTxBillIds(
                            billIds.stream().map(String::valueOf).collect(Collectors.toList()));
                }
                if (!unFinishedIds.isEmpty()) {
                    for (String unFinishedId : unFinishedIds) {
                        unFinishedIdMap.put(Long.valueOf(unFinishedId), Long.valueOf(unFinishedId));
                    }

                }
            }
            logger.info("exist unfinished billIds size:"+unFinishedIdMap.size());
        }

		// 整理为对应往来单位下，存在的单据的关联分录信息
		for (Map<String, Object> rowData : dataList) {
			Long id = (Long) rowData.get("id");
			// A bill in the unfinished set is skipped for all of its entries, not just some of
			// them.
			if (unFinishedIdMap.get(id) != null) {
                continue;
            }

			Long entryId = (Long) rowData.get("entry.id");
			// By this point asstact.id holds the value rewritten by the repair step: the business
			// partner id, the master id, or the original id when no customer or supplier matched
			// in master mode.
			String key = ((Long) rowData.get("asstact.id")).toString();

			EntryInfo info = new EntryInfo(id, entryId);
			// Each list keeps the query's bizdate order, so the pairs under one counterparty come
			// out sorted by date.
			if (billMap.get(key) != null) {
				billMap.get(key).add(info);
			} else {
				List<EntryInfo> entryInfos = new ArrayList<>(10);
				entryInfos.add(info);
				billMap.put(key, entryInfos);
			}
		}
		return billMap;
	}

	@Deprecated
	public static Map<String, List<EntryInfo>> getBillMapByAsstactId(String entityNumber, QFilter qFilter,
			boolean isLoadPartner) {
		Map<String, List<EntryInfo>> billMap = new HashMap<>();

		// 查询单据数据
		DataSet dataSet = QueryServiceHelper.queryDataSet("queryBill", entityNumber, "id,"+getAsstactKey(entityNumber), qFilter.toArray(), // 业务日期倒序排
				"bizdate desc");
		List<Map<String, Object>> dataList = dataSet2List(dataSet);
		dataSet.close();

		// 是否需要整理为往来单位
		if (isLoadPartner) {
			repairDataListByPartner(dataList);
		} else {
			repairDataListByMaster(dataList);
		}

		// 整理为对应往来单位下，存在的单据的关联分录信息
		for (Map<String, Object> rowData : dataList) {
			Long id = (Long) rowData.get("id");
			Long entryId = (Long) rowData.get("entry.id");
			String key = ((Long) rowData.get("asstact.id")).toString();

			EntryInfo info = new EntryInfo(id, entryId);
			if (billMap.get(key) != null) {
				billMap.get(key)
						.add(info);
			} else {
				List<EntryInfo> entryInfos = new ArrayList<>(10);
				entryInfos.add(info);
				billMap.put(key, entryInfos);
			}
		}
		return billMap;
	}

	/**
	 * Turns every row into a map keyed by the field alias from the selector, for example "id",
	 * "asstact.id" and "entry.id". Iterating the DataSet consumes it, so it cannot be read a
	 * second time afterwards.
	 */
	private static List<Map<String, Object>> dataSet2List(DataSet dataSet) {
		// 行元数据 包含行字段名信息
		RowMeta rowMeta = dataSet.getRowMeta();

		List<Map<String, Object>> dataList = new ArrayList<>(64);
		Map<String, Object> rowMap;
		for (Row row : dataSet) {
			rowMap = new HashMap<>(8);
			int fieldCount = rowMeta.getFieldCount();// 字段数
			for (int i = 0; i < fieldCount; i++) {
				// 字段名称
				String fieldName = rowMeta.getFieldName(i);
				// 字段值
				Object value = row.get(i);
				rowMap.put(fieldName, value);
			}
			dataList.add(rowMap);
		}
		return dataList;

	}

	/**
	 * 整理为往来单位下，存在的单据信息
	 * 
	 * @param dataList 未整理的单据数据
	 */
	private static void repairDataListByPartner(List<Map<String, Object>> dataList) {
		// 取出所有的业务往来单位
		Set<Long> asstactIds = new HashSet<>(8);
		for (Map<String, Object> row : dataList) {
			Long asstactId = (Long) row.get("asstact.id");
			asstactIds.add(asstactId);
		}
		// 查询客户 供应商 获取是否存在业务往来单位信息
		Map<Object, DynamicObject> customers = BusinessDataServiceHelper.loadFromCache("bd_customer",
				"id,bizpartner.id", new QFilter[] { new QFilter("id", "in", asstactIds) });

		Map<Object, DynamicObject> suppliers = BusinessDataServiceHelper.loadFromCache("bd_supplier",
				"id,bizpartner.id", new QFilter[] { new QFilter("id", "in", asstactIds) });

		// 核对单据中的往来单位信息，剔除没有业务往来单位的数据
		Iterator<Map<String, Object>> dataListItr = dataList.iterator();
		Map<String, Object> data;
		while (dataListItr.hasNext()) {
			data = dataListItr.next();
			Object asstactId = data.get("asstact.id");
			DynamicObject customer = customers.get(asstactId);
			// The customer is checked before the supplier. If both have this id and the customer's
			// partner is non-zero, the customer wins. For example, asstact 100 is replaced by the
			// customer's bizpartner 500.
			if (customer != null && customer.getLong("bizpartner.id") != 0) {
				data.put("asstact.id", customer.getLong("bizpartner.id"));
			} else {
				DynamicObject supplier = suppliers.get(asstactId);
				if (supplier != null && supplier.getLong("bizpartner.id") != 0) {
					data.put("asstact.id", supplier.getLong("bizpartner.id"));
				} else {
					// A row is dropped when neither record exists or both partner ids are 0.
					// Removing through the iterator avoids a ConcurrentModificationException while
					// scanning the list.
					dataListItr.remove();
				}
			}
		}

	}

	/**
	 * 将单据中的往来单位替换为主数据id
	 * 
	 * @param dataList 未整理的单据数据
	 */
	private static void repairDataListByMaster(List<Map<String, Object>> dataList) {
		// 取出所有的往来单位id
		Set<Long> asstactIds = new HashSet<>(8);
		for (Map<String, Object> row : dataList) {
			Long asstactId = (Long) row.get("asstact.id");
			asstactIds.add(asstactId);
		}
		// 查询客户 供应商 获取主数据id
		Map<Object, DynamicObject> customers = BusinessDataServiceHelper.loadFromCache("bd_customer", "id,masterid",
				new QFilter[] { new QFilter("id", "in", asstactIds) });

		Map<Object, DynamicObject> suppliers = BusinessDataServiceHelper.loadFromCache("bd_supplier", "id,masterid",
				new QFilter[] { new QFilter("id", "in", asstactIds) });

		// 替换单据中的往来单位为主数据id
		Map<String, Object> data;
		for (Iterator<Map<String, Object>> dataListItr = dataList.iterator(); dataListItr.hasNext(); ) {
			data = dataListItr.next();
			Object asstactId = data.get("asstact.id");
			DynamicObject customer = customers.get(asstactId);
			if (customer != null) {
				// Customers are checked first, so a supplier with the same id is used only when no
				// customer record is loaded.
				data.put("asstact.id", customer.getLong("masterid"));
			} else {
				DynamicObject supplier = suppliers.get(asstactId);
				if (supplier != null) {
					data.put("asstact.id", supplier.getLong("masterid"));
				}
			}
		}

	}

	/**
	 * Aliases each entity's counterparty and entry id columns to the same names, "asstact.id" and
	 * "entry.id", so the grouping code reads one set of keys. The AP bill keeps its entries under
	 * detailentry, and cash bills use the payer or payee field. An unknown entity returns null.
	 */
	private static String getAsstactKey(String entityNumber) {
		String asstactKey = null;
		switch (entityNumber) {
			case "ar_finarbill":
				asstactKey = "asstact.id as asstact.id,entry.id";
				break;
			case "ap_finapbill":
				asstactKey = "asstact.id as asstact.id,detailentry.id as entry.id";
				break;
			case "cas_recbill":
				asstactKey = "payer as asstact.id,entry.id";
				break;
			case "cas_paybill":
				asstactKey = "payee as asstact.id,entry.id";
				break;
			case "ar_receivedbill":
				asstactKey = "asstact.id as asstact.id,entry.id";
				break;
			case "ap_paidbill":
				asstactKey = "payee.id as asstact.id,entry.id";
				break;
			default:
				break;
		}
		return asstactKey;
	}

	/**
	 * Loads the bills whose header id is in ids and that contain any of entryIds. It then removes
	 * the other entries from each loaded collection. For example, a bill with entries 11, 12 and
	 * 13 and entryIds [11, 13] returns with entries 11 and 13 only. The entry ids must be Long, or
	 * the cast on the next lines fails.
	 */
	public static DynamicObject[] getBill(String entityNumber, String selector, Set<Object> ids,
			List<Object> entryIds) {
		QFilter qFilter = new QFilter("id", "in", ids);
		String entryIdKey = "entry.id";
		if ("ap_finapbill".equals(entityNumber)) {
			entryIdKey = "detailentry.id";
		}
		qFilter.and(entryIdKey, "in", entryIds);
		// 加载的分录过滤出实际匹配的分录数据，避免无效分录数据
		Map<Long, Long> entryIdMap = new HashMap<>(entryIds.size());
		for (Object entryId : entryIds) {
			entryIdMap.put((Long) entryId, (Long) entryId);
		}
		String entryKey = "entry";
		if ("ap_finapbill".equals(entityNumber)) {
			entryKey = "detailentry";
		}
		// The entry filter picks which bills are returned, not which entries each bill carries, so
		// the trimming loop below is still needed.
		DynamicObject[] bills = BusinessDataServiceHelper.load(entityNumber, selector, qFilter.toArray());
		for (DynamicObject bill : bills) {
			DynamicObjectCollection entries = bill.getDynamicObjectCollection(entryKey);
			Iterator<DynamicObject> iterator = entries.iterator();
			while (iterator.hasNext()) {
				DynamicObject entry = iterator.next();
				long entryId = entry.getLong("id");
				if (entryIdMap.get(entryId) == null) {
					iterator.remove();
				}
			}
		}
		return bills;
	}

	public static DynamicObjectCollection getBillEntryInfo(String entityNumber, String selector,
			List<Object> entryIds) {
		// Returns flat query rows, with no full entity objects. The AP bill is filtered on
		// detailentry.id and all other entities on entry.id.
		String entryIdKey = "entry.id";
		if ("ap_finapbill".equals(entityNumber)) {
			entryIdKey = "detailentry.id";
		}
		QFilter qFilter = new QFilter(entryIdKey, "in", entryIds);
		return QueryServiceHelper.query(entityNumber, selector, qFilter.toArray());
	}

	/**
	 * Keeps a match field when its first segment is a property of the entity. For example,
	 * "entry.amount" passes if the entity has an "entry" property, and the full string
	 * "entry.amount" is added.
	 */
	private static List<String> getHeadFields(String entityNumber, Set<String> mainMatchFields) {
		List<String> fields = new ArrayList<>(10);
		for (String field : mainMatchFields) {
			MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
			DynamicProperty property = mainType.getProperty(field.split("\\.")[0]);
			if (property != null) {
				fields.add(field);
			}
		}
		return fields;
	}

	/**
	 * Dispatches to a per-entity builder that reads org, scheme condition and flags from param. An
	 * entity number not listed returns null.
	 */
	public static QFilter buildQFilter(String entityNumber, Object... param) {
		QFilter qFilter = null;
		switch (entityNumber) {
			case "ar_finarbill":
				qFilter = buildFinArBillQFilter(param);
				break;
			case "ap_finapbill":
				qFilter = buildFinApBillQFilter(param);
				break;
			case "cas_recbill":
				qFilter = buildRecBillQFilter(param);
				break;
			case "cas_paybill":
				qFilter = buildPayBillQFilter(param);
				break;
			case "ar_receivedbill":
				qFilter = buildRecedBillQFilter(param);
				break;
			case "ap_paidbill":
				qFilter = buildPaidBillQFilter(param);
				break;
			default:
				break;
		}
		return qFilter;
	}

	/**
	 * Joins the entity's base selector with the scheme match fields from param index 2, stripping
	 * entry prefixes. For AR and AP bills the planentity prefix is stripped as well. param must
	 * hold at least three elements.
	 */
	public static String buildSelector(String entityNumber, Object... param) {
		String selector = "";
		switch (entityNumber) {
			case "ar_finarbill":
				selector = String.join(",", FinArBillHandleHelper.getSelector()) + ","
						+ processMatchField(param[param_TWO], "entry","planentity");
				break;
			case "ap_finapbill":
				selector = String.join(",", FinApBillHandleHelper.getSelector()) + ","
						+ processMatchField(param[param_TWO], "detailentry","planentity");
				break;
			case "cas_recbill":
				selector = RecBillHandlerHelper.getSeletorOfRec() + ","
						+ processMatchField(param[param_TWO], "entry");
				break;
			case "cas_paybill":
				selector = PayBillHandleHelper.getSelectorOfPay() + ","
						+ processMatchField(param[param_TWO], "entry");
				break;
			case "ar_receivedbill":
				selector = RecBillHandlerHelper.getSeletorOfReced() + ","
						+ processMatchField(param[param_TWO], "entry");
				break;
			case "ap_paidbill":
				selector = PayBillHandleHelper.getSelectorOfPaid() + ","
						+ processMatchField(param[param_TWO], "entry");
				break;
			default:
				break;
		}
		return selector;

	}

	/**
	 * The filter is assembled in this order: the org; the default filter, which may be rewritten
	 * first; the scheme condition; and the two not-written-off flags. The flags are always ANDed
	 * at the end.
	 */
	private static QFilter buildFinArBillQFilter(Object[] param) {
		long orgId = (long) param[param_ONE];
		boolean isSubmitSettle = (boolean)param[param.length-1];
		QFilter qFilter = new QFilter("org", "=", orgId);
		QFilter filter = SettleExtDataLoader.loadSchemeSettleDefaultFilterKeys("ar_finarbill");
        // When settling on submit, the default filter's status condition is rewritten before use,
        // so bills in other statuses are allowed as well.
        if(isSubmitSettle && filter != null){
            generateNewQFilter(filter);//重新生成过滤条件
        }
		if (filter != null) {
			qFilter.and(filter);
		}
		QFilter filterScheme = getSchemeFilter((String)param[param_THREE], "ar_finarbill");
		if(filterScheme != null) {
			qFilter.and(filterScheme);
		}
		qFilter.and("hadwrittenoff", "=", false);
		qFilter.and("iswrittenoff", "=", false);
		return qFilter;
	}

	/**
	 * 重新生成过滤条件：将单据状态条件改为不等于A
	 */
	private static void generateNewQFilter(QFilter filter) {
		// Handles a default filter that is a single billstatus condition: the comparison and value
		// change in place, for example billstatus = 'C' becomes billstatus <> 'A'.
		if("billstatus".equals(filter.getProperty())){//兼容一个字段作为过滤条件的情况
            filter.__setCP("<>");
            filter.__setValue("A");
            return;
        }
        // Otherwise the method searches the nested conditions and rewrites only the first one on
        // billstatus, then stops. A filter with no billstatus condition is left unchanged.
        List<QFilter.QFilterNest> filterNest = filter.getNests(true);
        for(QFilter.QFilterNest nest : filterNest){
            QFilter filterInner = nest.getFilter();
            String innerProperty = filterInner.getProperty();
            if(!"billstatus".equals(innerProperty)){
                continue;
            }
            filterInner.__setCP("<>");
            filterInner.__setValue("A");
            return;
        }
	}

	/**
	 * Uses the same parts as the AR builder, except that the scheme filter is ANDed before the
	 * default filter. The submit-settle rewrite is applied in the same way.
	 */
	private static QFilter buildFinApBillQFilter(Object[] param) {
		long orgId = (long) param[param_ONE];
		boolean isSubmitSettle = (boolean)param[param.length-1];
		QFilter qFilter = new QFilter("org", "=", orgId);
		QFilter filterScheme = getSchemeFilter((String)param[param_THREE], "ap_finapbill");
		if(filterScheme != null) {
			qFilter.and(filterScheme);
		}

		QFilter filter = SettleExtDataLoader.loadSchemeSettleDefaultFilterKeys("ap_finapbill");
        if(isSubmitSettle && filter != null){
            generateNewQFilter(filter);//重新生成过滤条件
        }
		if (filter != null) {
			qFilter.and(filter);
		}

		qFilter.and("hadwrittenoff", "=", false);
		qFilter.and("iswrittenoff", "=", false);
		return qFilter;
	}

	private static QFilter buildRecBillQFilter(Object[] param) {
		long orgId = (long) param[param_ONE];
		// Receipt bills filter the org on the entry's settle org, not on a header org field.
		QFilter qFilter = new QFilter("entry.e_settleorg", "=", orgId);
		QFilter filterScheme = getSchemeFilter((String)param[param_THREE], "cas_recbill");
		if(filterScheme != null) {
			qFilter.and(filterScheme);
		}
		QFilter filter = SettleExtDataLoader.loadSchemeSettleDefaultFilterKeys("cas_recbill");
		// The partial-receivable condition is added only inside the default filter. When the
		// loader returns null, no receiving-type restriction is applied.
		if (filter != null) {
			filter.and(new QFilter("entry.e_receivingtype.ispartreceivable", "=", true));
			qFilter.and(filter);
		}
		return qFilter;
	}

	private static QFilter buildPayBillQFilter(Object[] param) {
		long orgId = (long) param[param_ONE];
		QFilter qFilter = new QFilter("entry.settleorg", "=", orgId);
		QFilter filterScheme = getSchemeFilter((String)param[param_THREE], "cas_paybill");
		if(filterScheme != null) {
			qFilter.and(filterScheme);
		}
		QFilter filter = SettleExtDataLoader.loadSchemeSettleDefaultFilterKeys("cas_paybill");
		if (filter != null) {
			// Mirrors the receipt builder: the partial-payment condition applies only when a
			// default filter exists.
			filter.and(new QFilter("entry.e_paymenttype.ispartpayment", "=", true));
			qFilter.and(filter);
		}
		return qFilter;
	}

	private static QFilter buildRecedBillQFilter(Object[] param) {
		long orgId = (long) param[param_ONE];
		// Receipt processing bills take no extra type flag, only the org, the default filter and
		// the scheme filter.
		QFilter qFilter = new QFilter("org", "=", orgId);// 过滤出收款处理单财务组织

		QFilter filter = SettleExtDataLoader.loadSchemeSettleDefaultFilterKeys("ar_receivedbill");

		if (filter != null) {
			qFilter.and(filter);
		}
		QFilter filterScheme = getSchemeFilter((String)param[param_THREE], "ar_receivedbill");
		if(filterScheme != null) {
			qFilter.and(filterScheme);
		}
		return qFilter;
	}

	private static QFilter buildPaidBillQFilter(Object[] param) {
		long orgId = (long) param[param_ONE];
		QFilter qFilter = new QFilter("org", "=", orgId);// 过滤出付款处理单财务组织
		// Here the partial-payment condition is always applied, whether or not a default filter
		// exists.
		qFilter.and("paymenttype.ispartpayment", "=", true);
		QFilter filter = SettleExtDataLoader.loadSchemeSettleDefaultFilterKeys("ap_paidbill");
		if (filter != null) {
			qFilter.and(filter);
		}
		QFilter filterScheme = getSchemeFilter((String)param[param_THREE], "ap_paidbill");
		if(filterScheme != null) {
			qFilter.and(filterScheme);
		}

		return qFilter;
	}

	/**
	 * Strips the first matching entry prefix and its dot from each comma-separated field. For
	 * example, "entry.e_amount,billno" with key "entry" becomes "e_amount,billno". An empty input
	 * returns "".
	 */
	private static String processMatchField(Object matchFieldSelector, String... entryKeys) {
		StringBuilder selector = new StringBuilder();
		String selectorStr = "";
		if (!ObjectUtils.isEmpty(matchFieldSelector)) {
			String[] fields = matchFieldSelector.toString().split(",");
			for (String field : fields) {
				boolean entryField = false;
				for (String entryKey : entryKeys) {
					if (field.startsWith(entryKey)) {
						entryField = true;
						field = field.substring(entryKey.length() + 1);
						selector.append(field).append(',');
						break;
					}
				}
				if (!entryField) {
					selector.append(field).append(',');
				}
			}
			selectorStr = selector.toString();
			// Drops the trailing comma that the loop appends after the last field.
			selectorStr = selectorStr.substring(0, selectorStr.length() - 1);
		}
		return selectorStr;
	}

	/**
	 * Parses the scheme's stored condition JSON into a CRCondition and builds a QFilter against
	 * the entity's metadata. A blank condition yields null, so callers skip ANDing it.
	 */
	private static QFilter getSchemeFilter(String condition,String number) {
		if(StringUtils.isBlank(condition)) {
			return null;
		}
		CRCondition formula = SerializationUtils.fromJsonString(condition, CRCondition.class);
		FilterCondition filterCondition = formula.getFilterCondition();
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(number);
		FilterBuilder filterBuilder = new FilterBuilder(dataEntityType, filterCondition, true);
		filterBuilder.buildFilter(false);
		return filterBuilder.getQFilter();
	}
	/**
	 * 帮扶单据分录标识
	 *
	 */
	public static class EntryInfo {
		/**
		 * Identifies one matched row by the bill header id together with the entry id. The
		 * grouping methods build one instance for each queried entry row.
		 */
		private Long id;
		private Long entryId;
		
		public EntryInfo(Long id, Long entryId) {
			this.id = id;
			this.entryId = entryId;
		}

		public Long getId() {
			return id;
		}

		public void setId(Long id) {
			this.id = id;
		}

		public Long getEntryId() {
			return entryId;
		}

		public void setEntryId(Long entryId) {
			this.entryId = entryId;
		}

	}

	
}
