/*
 * Blocks batch write-off of a business bill in two cases. The first is when a downstream financial
 * bill (ar_finarbill or ap_finapbill) whose status is not C exists. The second is when none of the
 * bill's entries are left unwritten-off. processFinData gathers all bill and entry ids, loads
 * their near BOTP targets, and queries those targets in a single call. validate then matches each
 * bill's targets against that result.
 */
package kd.fi.arapcommon.opplugin;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.helper.BOTPHelper;

public class BusBillBatchWoffValidator extends AbstractValidator {

	/**
	 * <h2>批量业务冲销校验器的校验规则</h2>
	 * <li>查询业务单据下游未审核的财务应收单或财务应付单</li>
	 * <li>若存在，则系统会提示：存在在途的财务应收/应付单，无法冲回。</li>
	 * <li>若单据全部明细已冲回，则提示不需要再次冲回</li>
	 */
	@Override
	public void validate() {
		// The "ar" prefix picks the financial entity to check and which error message is shown.
		String busEntityKey = getEntityKey();
		boolean isAr = false;
		if(busEntityKey.startsWith("ar")){
			isAr = true;
		}
		//查询在途财务单据的引用信息和DO
		Tuple<Map<Long, List<Long>>, DynamicObjectCollection> tuple = processFinData(dataEntities, busEntityKey, isAr);
		Map<Long, List<Long>> tarBillIdsMap = tuple.item1;
		DynamicObjectCollection finCollection = tuple.item2;
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject info = dataEntity.getDataEntity();
			//1.比对在途财务单
			List<Long> finPkList = tarBillIdsMap.get(info.getLong("id"));
			// A null collection means no bill in the batch had targets, so this check is skipped.
			if(finPkList != null && !finPkList.isEmpty() && finCollection != null){
				// Worked example: bill 10 maps to financial bills [100,101]. If the query returned
				// only 101 because 100 has status C, exist holds 101 and the error is added.
				List<DynamicObject> exist = finCollection.stream().filter(fin -> finPkList.contains(fin.getLong("id"))).collect(Collectors.toList());
				if(!exist.isEmpty()){
					addErrorMessage(dataEntity, isAr ? ResManager.loadKDString("存在在途的财务应收单，无法冲回。", "BusBillBatchWoffValidator_1", "fi-arapcommon", new Object[0]) :
							ResManager.loadKDString("存在在途的财务应付单，无法冲回。", "BusBillBatchWoffValidator_2", "fi-arapcommon", new Object[0]));
				}
			}
			//2.比对明细
			List<DynamicObject> unWriteOffList = info.getDynamicObjectCollection("entry").stream()
					.filter(entry -> ! entry.getBoolean("e_iswriteoff")).collect(Collectors.toList());
			// Only entries whose e_iswriteoff is false count, so a bill with no entries at all
			// also gets this error.
			if(unWriteOffList.isEmpty()){
				addErrorMessage(dataEntity, ResManager
						.loadKDString("已经被冲回的明细分录不需要再次冲回。", "BusBillBatchWoffValidator_3", "fi-arapcommon", new Object[0]));
			}
		}
	}
	private Tuple<Map<Long, List<Long>>, DynamicObjectCollection>  processFinData(ExtendedDataEntity[] dataEntities,
																				  String busEntityKey, boolean isAr){
		Set<Long> ids = new HashSet<>(dataEntities.length);
		// The initial capacity follows the bill count, and the set grows when there are more
		// entries.
		Set<Long> entryIds = new HashSet<>(dataEntities.length);
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject busBill = dataEntity.getDataEntity();
			ids.add(busBill.getLong("id"));
			DynamicObjectCollection entryColl = busBill.getDynamicObjectCollection("entry");
			for (DynamicObject entry : entryColl) {
				entryIds.add(entry.getLong("id"));
			}
		}
		String finEntityKey = isAr ? "ar_finarbill" : "ap_finapbill";
		// The returned map goes from each business bill id to its target financial bill ids, and
		// validate looks it up by "id".
		Map<Long, List<Long>> tarBillIdsMap = BOTPHelper.loadNearTarBillIds(busEntityKey, "entry",
				ids.toArray(new Long[0]), entryIds.toArray(new Long[0]), finEntityKey);
		// All target ids are flattened into one set, so a financial bill shared by several bills
		// is queried once.
		Set<Long> finPks = tarBillIdsMap.values().stream().flatMap(Collection::stream).collect(Collectors.toSet());
		DynamicObjectCollection finCollection = null ;
		// With no targets the query is skipped, and finCollection stays null.
		if(!finPks.isEmpty()){
			QFilter qf = new QFilter("id", "in", finPks);
			qf.and("billstatus", "!=", "C");
			// Only "id" is fetched, since validate only tests membership; rows with status C are
			// filtered out here.
			finCollection = QueryServiceHelper.query(finEntityKey, "id", new QFilter[]{qf});
		}
		return Tuple.create(tarBillIdsMap, finCollection);
	}

}
