/*
 * Supplies the manual-settlement grid with paid-bill rows. getSelector lists the header and entry
 * columns read from ap_paidbill. getQueryFilter builds the query condition from the grid's filter
 * and the inherited org, settlement object and filterType. Before the fixed conditions are
 * appended, keys used by the payment-bill provider's filters, such as itempayee and itempayeetype,
 * are paired with this entity's own fields. The remaining overrides return null.
 */
package kd.fi.arapcommon.service.manualsettle;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.fi.arapcommon.helper.BaseDataHelper;
import kd.fi.arapcommon.service.ext.SettleExtDataFilterKeyVO;
import kd.fi.arapcommon.service.ext.SettleExtDataLoader;

/**
 * <p>手工核销-已付款单Provider</p>
 *
 **/
public class ManualSettlePaidBillProvider extends AbstractSettleBillProvider {

	public ManualSettlePaidBillProvider(ManualProviderParam param) {
		super(param);
	}

	@Override
	public List<String> getSelector(boolean totalDisplay) {
		List<String> selector = super.getSelector(totalDisplay);
		selector.add("id");
		selector.add("billno");
		selector.add("bizdate");
		selector.add("paymenttype");
		selector.add("'" + this.getEntityNumber() + "' billtype");
		selector.add("payeetype asstacttype");
		selector.add("payee asstact");
		selector.add("payeetype asstacttypeenum");
		selector.add("payee.name asstactname");
		selector.add("currency");
		selector.add("quotation");
		selector.add("exchangerate");
		// With totalDisplay, the entry's actual amount fills the bill-level pricetaxtotal column
		// and e_pricetaxtotal is the constant 0. Without it the two are swapped, and material,
		// expense item and core bill number are added. In both modes the unsettled amount feeds
		// unsettleamt, enableamt and cursettleamt.
		if (totalDisplay) {
			selector.add("entry.e_actamt pricetaxtotal");
			selector.add("entry.id entryid");
			selector.add("0 e_pricetaxtotal");
			selector.add("entry.e_unsettledamt unsettleamt");
			selector.add("entry.e_unsettledamt enableamt");
			selector.add("entry.e_unsettledamt cursettleamt");
		} else {
			selector.add("0 pricetaxtotal");
			selector.add("entry.id entryid");
			selector.add("entry.e_material material");
			selector.add("entry.e_expenseitem expenseitem");
			selector.add("entry.e_actamt e_pricetaxtotal");
			selector.add("entry.e_unsettledamt unsettleamt");
			selector.add("entry.e_unsettledamt enableamt");
			selector.add("entry.e_unsettledamt cursettleamt");
			selector.add("entry.e_corebillno corebillno");
		}
		return selector;
	}

	@Override
	public QFilter getQueryFilter(QFilter gridFilter) {
		QFilter filter = new QFilter("org", "=", orgPk);
		if (gridFilter != null) {
			filter.and(gridFilter);
		}
		if (asstact != null) {
			filter.and("payee", "in", BaseDataHelper.getBaseDataIds(asstact.getDataEntityType().getName(), asstact.getLong("masterid")));
		}

		// Each pair puts a key used on the payment-bill side first and this entity's field second,
		// for example itempayee against payee and entry.e_settleorg against org.
		replaceFilterProp("description", "usage", filter);
		replaceFilterProp("itempayeetype", "payeetype", filter);
		replaceFilterPropForMulti("itempayee", "payee", filter);
		replaceFilterProp("entry.e_unlockamt", "entry.e_unsettledamt", filter);
		replaceFilterProp("entry.e_settleorg", "org", filter);


		List<SettleExtDataFilterKeyVO> vos = SettleExtDataLoader.loadManualSettleFilterInfo("cas_paybill");
		for (SettleExtDataFilterKeyVO vo : vos) {
			String matchFieldKey = vo.getMatchFieldKey();
			if (StringUtils.isNotEmpty(matchFieldKey)) {
				// Extension keys are checked against cas_paybill metadata, not this entity. Only
				// the part before the first dot is looked up, and when it is not a header property
				// the full key gets an entry. prefix. For example, a key x.name whose x is absent
				// becomes entry.x.name.
				String filedKey = vo.getFiledKey().split("\\.")[0];
				DynamicProperty property = EntityMetadataCache.getDataEntityType("cas_paybill").getProperty(filedKey);
				filedKey = vo.getFiledKey();
				if (property == null) {
					filedKey = "entry." + filedKey;
				}
				replaceFilterProp(filedKey, matchFieldKey, filter);
			}
		}

		// filterType 0 keeps entries with any non-zero unsettled amount, 1 keeps only positive
		// ones, and any other value keeps only negative ones.
		String sign = filterType == 0 ? "<>" : filterType == 1 ? ">" : "<";
		filter.and("billstatus", "=", "C")
				.and("paymenttype.ispartpayment", "=", Boolean.TRUE)
				.and("entry.e_unsettledamt", sign, 0);
		return filter;
	}

	@Override
	public LocaleString getAmtColumnName() {
		return null;
	}

	@Override
	public String getEntityNumber() {
		return "ap_paidbill";
	}

	@Override
	public List<String> getFilterFieldKeys() {
		return null;
	}

	@Override
	public FilterCondition getDefaultFilter() {
		return null;
	}

	@Override
	public FilterCondition getServletFilter(DynamicObject finarbill) {
		return null;
	}

}
