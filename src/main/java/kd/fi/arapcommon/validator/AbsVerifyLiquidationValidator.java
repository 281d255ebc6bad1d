/*
 * Checks clearing (liquidation) bills before they go on, for a bill entity named by each subclass.
 * Each entry's clearing amount must lie within the range set by its amount. Every entry's source
 * entry id is then gathered into one set, and a single query finds bills of the same entity in
 * status B or C that already carry any of those ids. Each matching entry gets an error naming its
 * row.
 */
package kd.fi.arapcommon.validator;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 核销清理单校验器
 *
 */
public abstract class AbsVerifyLiquidationValidator extends AbstractValidator {
	/**
	 * Entity key of the clearing bill. It is used both to read the display name of the amount
	 * property and as the entity searched for existing bills.
	 */
	protected abstract String getBillEntity();

	@Override
	public void validate() {
		// An empty or missing batch has nothing to check.
		if (dataEntities == null || dataEntities.length == 0) {
			return;
		}

		MainEntityType entityType  = EntityMetadataCache.getDataEntityType(getBillEntity());

		Set<Long> sourceEntryIds = new HashSet<>(8);
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject info = dataEntity.getDataEntity();
			DynamicObjectCollection entryCol = info.getDynamicObjectCollection("entryentity");
			// 校验清理分录金额
			for (DynamicObject entryInfo : entryCol) {
				BigDecimal amount = entryInfo.getBigDecimal("amount");
				BigDecimal unsettleamt = entryInfo.getBigDecimal("unsettleamt");

				String amountName = entityType.findProperty("amount").getDisplayName().getLocaleValue();
				// The clearing amount must lie between zero and the entry amount, inclusive, on
				// the amount's side of zero. For example, amount 100 accepts 0 to 100 and rejects
				// 120 or -5, and amount -50 accepts -50 to 0. An amount of zero gets no range
				// check at all.
				if (amount.compareTo(BigDecimal.ZERO) > 0) {
					// 原币金额>0
					if (unsettleamt.compareTo(BigDecimal.ZERO) < 0
							|| unsettleamt.compareTo(amount) > 0) {
						addErrorMessage(dataEntity,
								String.format(
										ResManager.loadKDString("分录第%1$s行，清理金额应>0并且≤%2$s，请检查。",
												"AbsVerifyLiquidationValidator_1", "fi-arapcommon",
												new Object[0]),
										entryInfo.getInt("seq"),
										amountName));
					}
				} else if (amount.compareTo(BigDecimal.ZERO) < 0) {
					// 原币金额<0
					if (unsettleamt.compareTo(BigDecimal.ZERO) > 0
							|| unsettleamt.compareTo(amount) < 0) {
						addErrorMessage(dataEntity,
								String.format(
										ResManager.loadKDString("分录第%1$s行，清理金额应<0并且≥%2$s，请检查。",
												"AbsVerifyLiquidationValidator_2", "fi-arapcommon",
												new Object[0]),
										entryInfo.getInt("seq"),
										amountName));
					}
				}

				// Every entry's source entry id is collected, whatever the amount check gave,
				// because the duplicate lookup below uses it.
				Long sourceEntryId = entryInfo.getLong("sourceentryid");
				sourceEntryIds.add(sourceEntryId);
			}
		}

		// 校验是否已存在未清项清理单
		if (sourceEntryIds.size() > 0) {
			QFilter filter = new QFilter("entryentity.sourceentryid", "in", sourceEntryIds);
			// Only bills in status B or C count as existing ones; bills in any other status do not
			// block.
			filter.and(new QFilter("billstatus", "in", new String[] { "B", "C" }));
			DynamicObjectCollection billCol = QueryServiceHelper.query(getBillEntity(), "entryentity.sourceentryid", new QFilter[] { filter });
			// One value per returned entry row. Repeated ids stay in the list, which only matters
			// to the cost of the contains check.
			List<Long> existsList = billCol.stream().map(billInfo -> billInfo.getLong("entryentity.sourceentryid")).collect(Collectors.toList());
			if (existsList.size() > 0) {
				for (ExtendedDataEntity dataEntity : dataEntities) {
					DynamicObject info = dataEntity.getDataEntity();
					DynamicObjectCollection entryCol = info.getDynamicObjectCollection("entryentity");
					for (DynamicObject entryInfo : entryCol) {
						Long sourceEntryId = entryInfo.getLong("sourceentryid");
						// Each entry in the batch whose source entry already appears on such a
						// bill gets its own error carrying its seq.
						if (existsList.contains(sourceEntryId)) {
							addErrorMessage(dataEntity,
									ResManager.loadKDString("分录第%s行，已存在未清项清理单，不允许提交。",
											"AbsVerifyLiquidationValidator_3", "fi-arapcommon",
											new Object[] { entryInfo.getInt("seq") }));
						}
					}
				}
			}
		}
	}
}
