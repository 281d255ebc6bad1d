/*
 * Builds, saves, deletes and redates journal records for source bills, and rebuilds balances when
 * a change reaches a closed period. Journals go to ap_journal or ar_journal, chosen from the
 * source bill type: settle records touch both tables, types starting with "ap_" or cas_paybill go
 * to ap_journal, and all other types go to ar_journal. pushAndSaveJournals deletes a bill's old
 * journals before converting it again, so a repeated push replaces journals rather than
 * duplicating them. Converter factories for each side are loaded by reflection on first use and
 * then shared by every instance through static fields.
 */
package kd.fi.arapcommon.journal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.xdb.XDBConfig;
import kd.fi.arapcommon.balance.BalanceRebuildService;
import kd.fi.arapcommon.helper.SettingMapperHelper;
import kd.fi.arapcommon.journal.convert.AdjExchPushJournalConverter;
import kd.fi.arapcommon.journal.convert.JournalConvertFactory;
import kd.fi.arapcommon.journal.convert.JournalConverter;
import kd.fi.arapcommon.journal.convert.SettleRecordPushJournalConverter;
import kd.fi.arapcommon.service.closerecord.CacheableCloseRecordLoader;
import kd.fi.arapcommon.util.DateUtils;

public class JournalService {

	private static Log logger = LogFactory.getLog(JournalService.class);

	/**
	 * When true, deleteJournals adds the iswrittenoff and hadwrittenoff false conditions before
	 * its ar_journal query.
	 */
	private boolean isChangeRec = false;

	/**
	 * Stays null until getJournalConverterFactory first needs the ap side.
	 */
	private static JournalConvertFactory apJournalConverterFactory;

	private static JournalConvertFactory arJournalConverterFactory;

	public JournalService() {
	}

	public JournalService(boolean isChangeRec) {
		this.isChangeRec = isChangeRec;
	}

	/**
	 * 生成日志
	 */
	public void pushAndSaveJournals(DynamicObject[] sourceBills) {
		// Old journals are removed first, and balances are recalculated for them, so the new set
		// replaces the previous one.
		deleteJournals(sourceBills);
		List<DynamicObject> journals = pushJournals(sourceBills);
		// A converter may return journals of more than one entity, so they are grouped by entity
		// name and each group is saved and recalculated on its own.
		Map<String, List<DynamicObject>> groupByJournals = journals.stream()
				.collect(Collectors.groupingBy(journal -> journal.getDataEntityType().getName()));
		for (Entry<String, List<DynamicObject>> entry : groupByJournals.entrySet()) {
			List<DynamicObject> eachTypeJournals = entry.getValue();
			String journalType = entry.getKey();
			// 保存并重算余额
			SaveServiceHelper.save(eachTypeJournals.toArray(new DynamicObject[0]));
			// Runs after the save so the new rows exist before the rebuild starts.
			recalculateBalance(journalType, eachTypeJournals);
		}
	}

	public List<DynamicObject> pushJournals(DynamicObject[] sourceBills) {
		// An empty array, or the journal/pushjournal setting equal to "false", yields an empty
		// list. A missing setting defaults to "true", so pushing goes ahead.
		if (sourceBills.length == 0 || !pushJournal()) {
			return new ArrayList<>();
		}
		// 获取单据转日志转换器
		String sourceBillType = sourceBills[0].getDataEntityType().getName();
		// The converter is picked from the first bill only, so every bill in the array is expected
		// to share that type.
		JournalConverter journalConverter = getConverter(sourceBillType);
		return journalConverter.convert(sourceBills);
	}

	private boolean pushJournal() {
		String pushJournal = SettingMapperHelper.getOrCreateValueFromCache("journal",
				"pushjournal", "true");
		return !"false".equals(pushJournal);
	}

	private void recalculateBalance(String journalType, List<DynamicObject> eachTypeJournals) {
		// 查询关账日期
		Map<Long, Date> orgDateMap = new HashMap<>();
		// Any type other than ap_journal is handled as the ar side for both the close record
		// lookup and the rebuild.
		boolean isAp = "ap_journal".equals(journalType);
		CacheableCloseRecordLoader cacheableCloseRecordLoader = new CacheableCloseRecordLoader(isAp);
		for (DynamicObject journal : eachTypeJournals) {
			long orgId = 0;
			Object org = journal.get("org");
			// org may hold a bare id or a loaded object; any other value leaves orgId at 0.
			if (org instanceof Long) {
				orgId = (long) org;
			} else if (org instanceof DynamicObject) {
				orgId = ((DynamicObject) org).getLong("id");
			}

			DynamicObject closeRecord = cacheableCloseRecordLoader.queryLastestCloseRecord(orgId);
			// Orgs without a close record, and journals lacking either date, need no rebuild.
			if (closeRecord == null) {
				continue;
			}
			Date closeDate = closeRecord.getDate("closedate");
			Date bizDate = journal.getDate("bizdate");
			if (bizDate == null || closeDate == null) {
				continue;
			}
			closeDate = DateUtils.getDataFormat(closeDate, false);
			// Only journals dated on or before the last close date affect closed balances; later
			// ones are skipped.
			if (bizDate.compareTo(closeDate) > 0) {
				continue;
			}
			Date recalculateDate = orgDateMap.get(orgId);
			// Keeps the earliest affected date per org. If one org has journals on day 5 and then
			// day 2 of a closed month, day 2 stays in the map, and a later day 4 is ignored.
			if (recalculateDate != null && bizDate.compareTo(recalculateDate) >= 0) {
				continue;
			}
			orgDateMap.put(orgId, bizDate);

		}
		// 按财务组织从最早的业务日期起重算余额
		for (Entry<Long, Date> entry : orgDateMap.entrySet()) {
			// One rebuild runs per org, starting from its earliest affected date.
			BalanceRebuildService balanceRebuildService = new BalanceRebuildService(entry.getKey(), entry.getValue(),
					isAp ? "ap" : "ar");
			balanceRebuildService.rebuild();
		}
	}

	/**
	 * 删除日志并重算应收应付余额
	 */
	public void deleteJournals(String sourceBillType, Long[] sourceBillIds) {

		boolean deleteApJournal = false;
		boolean deleteArJournal = false;
		QFilter sourceTypeFilter = new QFilter("sourcebilltype", QCP.equals,
				sourceBillType);
		// Settle record journals may carry either settle type as their source, so both types are
		// matched and both journal tables are searched.
		if ("ap_settlerecord".equals(sourceBillType) || "ar_settlerecord".equals(sourceBillType)) {
			deleteApJournal = true;
			deleteArJournal = true;
			sourceTypeFilter = new QFilter("sourcebilltype", QCP.in,
					new String[] { "ap_settlerecord", "ar_settlerecord" });
		} else if (sourceBillType.startsWith("ap_") || "cas_paybill".equals(sourceBillType)) {
			deleteApJournal = true;
		} else {
			deleteArJournal = true;
		}
		QFilter sourceIdFilter = new QFilter("sourcebillid", QCP.in, sourceBillIds);
		QFilter[] deleteJournalFilters = new QFilter[] { sourceTypeFilter, sourceIdFilter };

		// 删除应付日志
		if (deleteApJournal) {
			DynamicObjectCollection journalList = QueryServiceHelper.query("ap_journal", "id", deleteJournalFilters);

			// Ids come in batches of at most 5000. Each batch is loaded before deletion so that
			// org and bizdate are still available for the balance recalculation that follows it.
			List<Long[]> splitJournalIdArrays = getBatchJournalId(journalList);
			for (Long[] journalIdArray : splitJournalIdArrays) {
				DynamicObject[] journals = BusinessDataServiceHelper.load("ap_journal", "org,bizdate,billno,sourcebilltype", new QFilter[]{new QFilter("id", QCP.in, journalIdArray)});
				// Skips the batch if its rows vanished between the query and the load.
				if (ObjectUtils.isEmpty(journals)) {
					continue;
				}
				IDataEntityType dataEntityType = journals[0].getDataEntityType();
				DeleteServiceHelper.delete(dataEntityType, journalIdArray);
				recalculateBalance("ap_journal", Arrays.asList(journals));
			}
		}
		// 查询要删除的应收日志
		if (deleteArJournal) {
			// Only services created with isChangeRec true add these conditions, and only for
			// ar_journal; the ap branch above has already run without them.
			if(isChangeRec){
				sourceIdFilter.and("iswrittenoff", QCP.equals, false);
				sourceIdFilter.and("hadwrittenoff", QCP.equals, false);
			}
			DynamicObjectCollection journalList = QueryServiceHelper.query("ar_journal", "id", deleteJournalFilters);

			List<Long[]> splitJournalIdArrays = getBatchJournalId(journalList);
			for (Long[] journalIdArray : splitJournalIdArrays) {
				DynamicObject[] journals = BusinessDataServiceHelper.load("ar_journal", "org,bizdate,billno,sourcebilltype",
						new QFilter[]{new QFilter("id", QCP.in, journalIdArray)});
				if (ObjectUtils.isEmpty(journals)) {
					continue;
				}
				IDataEntityType dataEntityType = journals[0].getDataEntityType();
				DeleteServiceHelper.delete(dataEntityType, journalIdArray);
				recalculateBalance("ar_journal", Arrays.asList(journals));
			}
		}
	}

	/**
	 * Splits the query result ids into arrays of up to 5000, in query order. For example, 12001
	 * ids give batches of 5000, 5000 and 2001, and an empty result gives an empty list.
	 */
	private List<Long[]> getBatchJournalId(DynamicObjectCollection journals) {
		//每次删除批量日志
		List<Long[]> splitJournalIdArrays = new ArrayList<>(16);
		List<Long> batchJnIds = new ArrayList<>(16);
		List<Long> journalIds = journals.stream().map(v -> v.getLong("id"))
				.collect(Collectors.toList());
		for (Long id : journalIds) {
			batchJnIds.add(id);
			if (batchJnIds.size() == 5000) {
				splitJournalIdArrays.add(batchJnIds.toArray(new Long[0]));
				batchJnIds.clear();
			}
		}
		// Flushes the last partial batch; without this, a remainder under 5000 would never be
		// deleted.
		if (batchJnIds.size() > 0) {
			splitJournalIdArrays.add(batchJnIds.toArray(new Long[0]));
		}
		return splitJournalIdArrays;
	}

	public void deleteJournals(DynamicObject[] sourceBills) {
		// Uses the same guard as pushJournals, so when pushing is turned off, existing journals
		// are left untouched.
		if (sourceBills.length == 0 || !pushJournal()) {
			return;
		}
		// The type comes from the first bill, while ids are taken from all of them.
		String sourceBillType = sourceBills[0].getDataEntityType().getName();
		Long[] sourceBillIds = Arrays.stream(sourceBills).map(bill -> bill.getLong("id")).collect(Collectors.toList())
				.toArray(new Long[0]);
		deleteJournals(sourceBillType, sourceBillIds);
	}

	/**
	 * Sets bizdate on every journal of the given source bills to modifyDate, using the same ap/ar
	 * routing as deleteJournals. No balance rebuild is done here.
	 */
	public void modifyJournalDate(String sourceBillType, Long[] sourceBillIds, Date modifyDate) {
		boolean modifyApJournal = false;
		boolean modifyArJournal = false;
		if ("ap_settlerecord".equals(sourceBillType) || "ar_settlerecord".equals(sourceBillType)) {
			modifyApJournal = true;
			modifyArJournal = true;
		} else if (sourceBillType.startsWith("ap_") || "cas_paybill".equals(sourceBillType)) {
			modifyApJournal = true;
		} else {
			modifyArJournal = true;
		}
		QFilter sourceBillTypeFilter = new QFilter("sourcebilltype", QCP.equals,
				sourceBillType);
		QFilter[] journalFilters = new QFilter[] { sourceBillTypeFilter,
				new QFilter("sourcebillid", QCP.in, sourceBillIds) };
		if (modifyApJournal) {
			DynamicObject[] journals = BusinessDataServiceHelper.load("ap_journal", "bizdate", journalFilters);
			updateBizDate(journals, modifyDate);
		}
		if (modifyArJournal) {
			DynamicObject[] journals = BusinessDataServiceHelper.load("ar_journal", "bizdate", journalFilters);
			updateBizDate(journals, modifyDate);
		}
	}

	private void updateBizDate(DynamicObject[] journals, Date modifyDate) {
		if (!ObjectUtils.isEmpty(journals)) {
			IDataEntityType dataType = journals[0].getDataEntityType();
			// Sharded storage applies when XDB is enabled and the journal entity's alias has a
			// sharding config.
			boolean isXdb = DB.isXDBEnable() && !ObjectUtils.isEmpty(XDBConfig.getShardingConfigProvider().getConfig(dataType.getAlias()));
			// 支持XDB业务日志修改日期的
			if (isXdb) {
				final MainEntityType dt = EntityMetadataCache.getDataEntityType(dataType.getName());
				final CloneUtils utils = new CloneUtils(true, false);

				//更新日志业务日期会导致当前xdb分片不满足规则，先删除后新增
				List<DynamicObject> journalList = new ArrayList<>(journals.length);
				Object[] pks = Arrays.stream(journals).map(j -> j.getLong("id")).collect(Collectors.toList()).toArray();
				// Full objects are reloaded by id so the clones carry every field, not just
				// bizdate.
				journals = BusinessDataServiceHelper.load(pks, dt);
				for (DynamicObject journal : journals) {
					DynamicObject newObj = (DynamicObject) utils.clone(dt, journal);
					newObj.set("bizdate", modifyDate);
					journalList.add(newObj);
				}

				// Delete and save share one transaction. Any failure marks it for rollback and is
				// rethrown, so neither the removal nor a partial resave is kept.
				try (TXHandle h = TX.required()) {
					try {
						DeleteServiceHelper.delete(dt, pks);
						SaveServiceHelper.save(journalList.toArray(new DynamicObject[0]));
					} catch (Throwable e) {
						h.markRollback();
						throw e;
					}
				}
			} else {
				// Without sharding, the loaded rows are changed in place and saved.
				for (DynamicObject journal : journals) {
					journal.set("bizdate", modifyDate);
				}
				SaveServiceHelper.save(journals);
			}
		}
	}

	/**
	 * Writes red journals for cas_recbill source bills whose ar_journal rows are neither written
	 * off nor already marked. It then sets hadwrittenoff on those rows.
	 */
	public void pushAndSaveRedJournals(List<Long> sourceBillIds) {
		// 查询对冲的收款或退款原始单对应的日志，需要过滤掉已转过应收日志的数据
		DynamicObject[] journals = queryJournals(sourceBillIds);
		if (ObjectUtils.isEmpty(journals)) {
			return;
		}
		// 生成应收日志的红字数据
		List<DynamicObject> redJournals = pushRedJournals(journals);
		// 生成收款,付款或退票对应的应收日志数据
		SaveServiceHelper.save(redJournals.toArray(new DynamicObject[0]));
		for (DynamicObject journal : journals) {
			journal.set("hadwrittenoff", true);
		}
		// Setting the flag after saving the red journals means queryJournals' filter will not pick
		// these rows up again on a later call.
		SaveServiceHelper.update(journals);

	}

	private DynamicObject[] queryJournals(List<Long> sourceBillIds) {
		QFilter sourceBillIdFilter = new QFilter("sourcebillid", QCP.in, sourceBillIds);
		QFilter sourceBillTypeFilter = new QFilter("sourcebilltype", QCP.equals,
				"cas_recbill");
		QFilter isWrittenOffFilter = new QFilter("iswrittenoff", QCP.equals, false);
		QFilter hadWrittenOffFilter = new QFilter("hadwrittenoff", QCP.equals, false);
		DynamicObject[] journals = BusinessDataServiceHelper.load("ar_journal", "id,hadwrittenoff,sourcebillid",
				new QFilter[] { sourceBillIdFilter, sourceBillTypeFilter, isWrittenOffFilter, hadWrittenOffFilter });
		return journals;
	}

	/**
	 * The journals themselves act as source bills here. pushJournals takes the first journal's
	 * entity name, ar_journal, which getConverter routes to the ar factory.
	 */
	private List<DynamicObject> pushRedJournals(DynamicObject[] journals) {
		return pushJournals(journals);
	}

	/**
	 * 获取转换器
	 */
	public JournalConverter getConverter(String entityKey) {
		// Settle records and exchange adjustment bills use fixed converters; every other type is
		// looked up in its side's factory.
		if ("ap_settlerecord".equals(entityKey) || "ar_settlerecord".equals(entityKey)) {
			return new SettleRecordPushJournalConverter();
		} else if ("ap_adjexchbill".equals(entityKey) || "ar_adjustexchbill".equals(entityKey)) {
			return new AdjExchPushJournalConverter();
		}
		boolean isAp = false;
		if (entityKey.startsWith("ap_") || "cas_paybill".equals(entityKey)) {
			isAp = true;
		}
		return getJournalConverterFactory(isAp).getConverter(entityKey);
	}

	private JournalConvertFactory getJournalConverterFactory(boolean isAp) {
		if (isAp) {
			// The factory class is loaded by name at run time. A missing or non-instantiable class
			// is rethrown as an unchecked exception.
			if (apJournalConverterFactory == null) {
				try {
					apJournalConverterFactory = (JournalConvertFactory) Class
							.forName("kd.fi.ap.business.journal.ApJournalConverterFactory")
							.newInstance();
				} catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
					throw new RuntimeException(e);
				}
			}
			return apJournalConverterFactory;
		} else {
			if (arJournalConverterFactory == null) {
				try {
					arJournalConverterFactory = (JournalConvertFactory) Class
							.forName("kd.fi.ar.business.journal.ArJournalConverterFactory")
							.newInstance();
				} catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
					throw new RuntimeException(e);
				}
			}
			return arJournalConverterFactory;
		}
	}

	/**
	 * Writes one application log entry per journal, described as opName followed by the journal's
	 * billno and sourcebilltype.
	 */
	public void addAppLog(String journalType, String opName, List<DynamicObject> journals) {
		// 应付日志
		String appId = "+HKZHSKFXOX";
		// ap_journal and any other type keep the default id; only ar_journal switches.
		if ("ar_journal".equals(journalType)) {
			appId = "/BBRH+122=39";
		}
		List<AppLogInfo> appLogInfos = new ArrayList<>(journals.size());
		try {
			for (DynamicObject journal : journals) {
				AppLogInfo appLogInfo = new AppLogInfo();
				appLogInfo.setBizAppID(appId);
				appLogInfo.setBizObjID(journalType);
				appLogInfo.setOpName(opName);
				String desc = new StringBuilder().append(opName).append(": billno【")
						.append(journal.getString("billno")).append("】, billtype【").append(journal.getString("sourcebilltype")).append("】").toString();
				appLogInfo.setOpDescription(desc);
				appLogInfos.add(appLogInfo);

			}
			LogServiceHelper.addBatchLog(appLogInfos);
		} catch (Exception e) {
			// Logging failures are recorded here and not propagated to the caller.
			logger.error(e);
		}
	}

	/**
	 * Deletes every journal of the org dated strictly before startDate, with no balance rebuild.
	 */
	public void deleteJournal4Init(boolean isAr, long orgPk, Date startDate) {
		QFilter qFilter = new QFilter("org", QCP.equals, orgPk);
		qFilter.and(new QFilter("bizdate", QCP.less_than, startDate));
		DeleteServiceHelper.delete(isAr ? "ar_journal" : "ap_journal", new QFilter[] {qFilter});
	}
}
