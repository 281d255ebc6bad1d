/*
 * Warns about possible duplicate bills. It looks for other bills of the same entity with the same
 * organization, counterparty type, counterparty, currency and total including tax, dated from 30
 * days before this bill onward. A hit produces a hyperlinked message, and forward runs the same
 * query again to open those bills in a list.
 */
package kd.fi.arapcommon.service.check.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.plugin.support.util.ObjectUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.service.check.AbstractBillCheck;
import kd.fi.arapcommon.service.check.info.CheckInfo;
import kd.fi.arapcommon.util.DateUtils;

/**
 * 同一组织、往来户、币别下30天内价税合计相同的其他单据校验，点击提示可以打开这些单据的列表页
 *
 */
public class FinApSameInfoCheck extends AbstractBillCheck {

	public FinApSameInfoCheck(String entityKey, IDataModel model) {
		super(entityKey, model);
	}
	
	@Override
	public CheckInfo check(DynamicObject item) {
		CheckInfo info = null;
		DynamicObjectCollection bills = query();
		if(!ObjectUtils.isEmpty(bills)){
			info = buildCheckInfo(item);
		}
		return info;
	}

	/**
	 * Reads the current values from the data model, not from the rule record. Org, counterparty
	 * and currency are cast to DynamicObject for their primary keys, while the counterparty type
	 * and total are compared as raw values.
	 */
	private DynamicObjectCollection query() {
		List<QFilter> filters = new ArrayList<>(6);
		filters.add(new QFilter("org", "=", ((DynamicObject) model.getValue(m.HEAD_ORG)).getPkValue()));
		// The lower bound is what DateUtils.getNextDay returns for an offset of -30 from this
		// bill's business date. No upper bound is set, so later-dated bills also match.
		filters.add(new QFilter("bizdate", ">=", DateUtils.getNextDay((Date)model.getValue(m.HEAD_BIZDATE), -30)));
		filters.add(new QFilter("asstacttype", "=", model.getValue(m.HEAD_ASSTACTTYPE)));
		filters.add(new QFilter("asstact", "=", ((DynamicObject) model.getValue(m.HEAD_ASSTACT)).getPkValue()));
		filters.add(new QFilter("currency", "=", ((DynamicObject) model.getValue(m.HEAD_CURRENCY)).getPkValue()));
		filters.add(new QFilter("pricetaxtotal", "=", model.getValue(m.HEAD_PRICETAXTOTAL)));
		// Excludes the bill itself, which would otherwise always match its own values.
		filters.add(new QFilter("id", "!=", model.getValue(m.HEAD_PK)));
		return QueryServiceHelper.query(entityKey, m.HEAD_PK, filters.toArray(new QFilter[0]));
	}
	
	@Override
	protected boolean isHyperLink() {
		return Boolean.TRUE;
	}
	
	@Override
	public FormShowParameter forward(Long itemPk) {
		// The query runs again with the model's current values, so the list reflects the data at
		// click time rather than at check time.
		DynamicObjectCollection bills = query();
		ListShowParameter parameter = new ListShowParameter();
		parameter.setBillFormId(entityKey);
		parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		// Restricts the list to the matched ids. The list opens as a new tab in the main page.
		QFilter qFilter = new QFilter("id", "in", bills.stream().map(b -> b.getLong(m.HEAD_PK)).collect(Collectors.toList()));
		parameter.getListFilterParameter().setFilter(qFilter);
		return parameter;
	}
}
