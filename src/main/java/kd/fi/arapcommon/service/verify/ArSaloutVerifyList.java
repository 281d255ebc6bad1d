/*
 * Configures the list of sales-outbound write-off records by overriding the parent list's hooks
 * for filters, write-off type ids, bill opening and the record entity. When the list is opened
 * with any non-empty "isView" custom parameter, the filter panel is hidden and its common columns
 * are cleared. Otherwise the "writeofftypeid.name" combo filter gets its items from
 * getWriteOffTypesComboItem. Opening a row shows either the AR finance bill or the inventory sales
 * outbound bill.
 */
package kd.fi.arapcommon.service.verify;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.list.ListShowParameter;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 * 销售出库核销记录列表
 */
public class ArSaloutVerifyList extends ArOriginalVerifyRecordList {
	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		List<FilterColumn> filterColumnList = args.getFilterContainerInitEvent().getCommonFilterColumns();
		ListShowParameter listShowParameter = (ListShowParameter)getView().getFormShowParameter();
		Object isView = listShowParameter.getCustomParam("isView");
		if(!EmptyUtils.isEmpty(isView)){
			this.getView().setVisible(Boolean.FALSE, "filtercontainerap");
			filterColumnList.clear();
		} else {
			final List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
			for (final FilterColumn commonFilterColumn : commonFilterColumns) {
				CommonFilterColumn commonFilter = (CommonFilterColumn) commonFilterColumn;
				final String fieldName = commonFilterColumn.getFieldName();
				if ("writeofftypeid.name".equals(fieldName)){
					// The old combo items are cleared before the replacement list is set, so only
					// the items from getWriteOffTypesComboItem remain.
					commonFilter.getComboItems().clear();
					commonFilter.setComboItems(getWriteOffTypesComboItem());
				}
			}
		}
	}

	@Override
	public Set<Long> getWriteOffTypesSet() {
		// This override returns exactly two fixed write-off type ids.
		Set<Long> idSet = new HashSet<>(8);
		idSet.add(1682538187484133376L);
		idSet.add(1679120508043735040L);
		return idSet;
	}

	@Override
	public void setBillShowParameter(BillShowParameter param,Object pk,boolean isMain) {
		// The same pk is opened as ar_finarbill when isMain is true and as im_saloutbill when it
		// is false.
		if (isMain) {
			param.setFormId("ar_finarbill");
		}else {
			param.setFormId("im_saloutbill");
		}
		param.setPkId(pk);
	}

	@Override
	public String getRecordEntityName() {
		return "ar_saloutwfrecord";
	}
}
