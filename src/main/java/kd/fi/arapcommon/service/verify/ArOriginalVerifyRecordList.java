/*
 * List plugin for receivable write-off records that limits the write-off type filter and opens the
 * related bill when its number is clicked. Both the filter combo items and the F7 lookup
 * restriction draw on one fixed set of write-off type keys from getWriteOffTypesSet. A click on
 * billno or assbillno loads the focused record's entry collection. It then locates the entry for
 * the clicked row through the list's selected rows and opens either the receivable bill or the
 * original bill in view mode on a new main tab.
 */
package kd.fi.arapcommon.service.verify;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ShowType;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 * 智汇核销核销记录列表
 * 点击单据编号或辅助单据编号时打开对应单据
 *
 */
public class ArOriginalVerifyRecordList extends AbstractListPlugin {

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        // 核销类型过滤项只保留指定的核销类型
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        // Every common filter column is cast to CommonFilterColumn, so any other column type here
        // would throw a ClassCastException.
        for (FilterColumn commonFilterColumn : commonFilterColumns) {
            CommonFilterColumn commonFilter = (CommonFilterColumn) commonFilterColumn;
            String fieldName = commonFilterColumn.getFieldName();
            if ("writeofftypeid.number".equals(fieldName)) {
                commonFilter.getComboItems().clear();
                commonFilter.setComboItems(getWriteOffTypesComboItem());
            }
        }
        // 传入 isView 参数时, 隐藏过滤条件栏, 同时清空常用过滤条件
        List<FilterColumn> filterColumnList = args.getFilterContainerInitEvent().getCommonFilterColumns();
        ListShowParameter listShowParameter = (ListShowParameter) getView().getFormShowParameter();
        Object isView = listShowParameter.getCustomParam("isView");
        // Any non-empty isView value hides the whole filter container and empties the common
        // filter columns of the init event.
        if (!EmptyUtils.isEmpty(isView)) {
            getView().setVisible(Boolean.FALSE, "filtercontainerap");
            filterColumnList.clear();
        }
    }


    /**
     * 过滤条件-核销方式 下拉框单独处理
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        // The number, name and id variants of the write-off type lookup are all restricted to the
        // same key set as the combo items, so both filter forms offer identical types.
        if ("writeofftypeid.number".equals(fieldName) || "writeofftypeid.name".equals(fieldName)
                || "writeofftypeid.id".equals(fieldName)) {
            // 限定为指定的核销方式主键
            args.addCustomQFilter(new QFilter("id", "in", getWriteOffTypesSet()));
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        HyperLinkClickEvent hyperLinkClickEvent = args.getHyperLinkClickEvent();
        String fieldName = hyperLinkClickEvent.getFieldName();
        if ("billno".equals(fieldName) || "assbillno".equals(fieldName)) {
            // Cancelling stops the default hyperlink handling, so only the bill opened below is
            // shown.
            args.setCancel(true);
            int rowIndex = hyperLinkClickEvent.getRowIndex();
            BillList billList = (BillList) hyperLinkClickEvent.getSource();
            // The record key comes from the focused row. The clicked row index is used only later,
            // to pick the matching entry among the selected rows.
            Object pkId = billList.getFocusRowPkId();
            // 根据核销记录主键查询，账单id, 原账单id
            DynamicObject verifyRecord = BusinessDataServiceHelper.loadSingle(pkId, getRecordEntityName(), "billid,assbillid");


            // Stays 0 when no selected row matches the clicked index; then, unless an entry's key
            // is 0, no entry is found and nothing opens.
            long rowId = 0L;
            // 获取选中行
            BillList list = (BillList) getControl("billlistap");
            // 需要获取分录的id
            ListSelectedRowCollection selectedRows = list.getSelectedRows();
            // Rows with rowKey -1 are numbered by counting on from the last explicit key. For
            // example, with keys [3, -1] and rowIndex 4, the first row sets indexOffset to 3 and
            // the second increments it to 4, which matches.
            int indexOffset = -1;
            for (ListSelectedRow row : selectedRows) {
                int rowKey = row.getRowKey();
                // rowKey 为 -1 时按顺序推算行号
                if (rowKey == -1) {
                    if (rowIndex != ++indexOffset) {
                        continue;
                    }
                    rowId = (long) row.getEntryPrimaryKeyValue();
                } else {
                    if (rowIndex != rowKey) {
                        indexOffset = rowKey;
                        continue;
                    }
                    rowId = (long) row.getEntryPrimaryKeyValue();
                }
                break;
            }

            DynamicObjectCollection entryColl = verifyRecord.getDynamicObjectCollection("entry");
            DynamicObject entry = null;
            for (DynamicObject entryObj : entryColl) {
                // The entry key is compared against the entry primary key taken from the matched
                // selected row, not against the row index.
                long entryId = (long) entryObj.getPkValue();
                if (rowId == entryId) {
                    entry = entryObj;
                    break;
                }
            }

            if (entry != null) {
                // 打开点击行对应的单据
                BillShowParameter param = new BillShowParameter();
                // 以查看状态打开
                param.setStatus(OperationStatus.VIEW);
                // 在主界面新页签中打开
                param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                // 此处选择点击的是单据编号还是辅助单据编号
                if ("billno".equals(fieldName)) {
                    // billid opens the main receivable bill; assbillid opens the original bill, as
                    // chosen by setBillShowParameter.
                    setBillShowParameter(param, entry.get("billid"), true);
                } else {
                    setBillShowParameter(param, entry.get("assbillid"), false);
                }
                this.getView().showForm(param);
            }
            return;
        }
    }

    /**
     * 核销方式下拉选择
     */
    public List<ComboItem> getWriteOffTypesComboItem() {
        List<ComboItem> comboItemList = new ArrayList<>(2);
        // Labels are the localized names and values are the primary keys as strings. Item order
        // follows whatever order load returns for the key set.
        DynamicObject[] writeofftypeArray = BusinessDataServiceHelper.load(getWriteOffTypesSet().toArray(new Long[0]),
                EntityMetadataCache.getDataEntityType("msmod_writeofftype"));
        for (DynamicObject writeOffType : writeofftypeArray) {
            comboItemList.add(new ComboItem(new LocaleString(writeOffType.getLocaleString("name").getLocaleValue()),
                    writeOffType.getPkValue().toString()));
        }
        return comboItemList;
    }

    /**
     * Returns a new mutable set of four fixed write-off type keys on each call. Both the combo
     * items and the F7 filter rely on it.
     */
    public Set<Long> getWriteOffTypesSet() {
        // 核销方式主键
        Set<Long> idSet = new HashSet<>(8);
        idSet.add(1678144407779420160L);
        idSet.add(1678148494499522560L);
        idSet.add(1693749472343164928L);
        idSet.add(1693748335779055616L);
        return idSet;
    }


    /**
     * 设置打开单据的参数
     *
     * @param param
     * @param pk
     * @param isMain
     */
    public void setBillShowParameter(BillShowParameter param, Object pk, boolean isMain) {
        // isMain true selects the receivable bill form and false the original bill form. The same
        // primary key from the entry is set in both cases.
        if (isMain) {
            // billNo字段点击后主单的formId为 ar_finarbill
            param.setFormId("ar_finarbill");
        } else {
            // assBillNo字段点击后原单据的formId为 sim_original_bill
            param.setFormId("sim_original_bill");
        }
        param.setPkId(pk);
    }

    /**
     * The record entity loaded on a link click is named here, and since the method is public and
     * non-final, a subclass can override it.
     */
    public String getRecordEntityName() {
        return "ar_originalwfrecord";
    }
}
