/*
 * Customizes a list of revenue verification records. It limits the write-off type filter to two
 * fixed write-off type records. It hides the filter container when the list is opened with an
 * "isView" parameter. It sends clicks on three bill number columns to the related bill. The combo
 * items and the F7 lookup both use the same two ids, so they must stay in step. On a link click,
 * the code loads the record behind the focused row, matches the clicked display row to an entry id
 * through the selected rows, and opens the linked bill read-only in a new main tab.
 */
package kd.fi.arapcommon.service.verify;

import java.util.ArrayList;
import java.util.List;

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
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 * 收入核销明细  列表扩展
 */
public class ArRevVerifyRecordList extends AbstractListPlugin  {
    /**
     * 过滤容器初始化：替换核销类型下拉项，查看模式下隐藏过滤容器
     *
     * @param args
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        for (FilterColumn commonFilterColumn : commonFilterColumns) {
            CommonFilterColumn commonFilter = (CommonFilterColumn) commonFilterColumn;
            String fieldName = commonFilterColumn.getFieldName();
            // Only the write-off type number column gets new items; every other common filter
            // column keeps its defaults.
            if ("writeofftypeid.number".equals(fieldName)){
                commonFilter.getComboItems().clear();
                // The old items are cleared first, so the combo shows exactly what
                // getWriteOffTypes loads, in load order.
                commonFilter.setComboItems(getWriteOffTypes());
            }
        }
        // When isView is set, clearing this list removes every common filter column, in addition
        // to hiding the container control.
        List<FilterColumn> filterColumnList = args.getFilterContainerInitEvent().getCommonFilterColumns();
        ListShowParameter listShowParameter = (ListShowParameter) getView().getFormShowParameter();
        Object isView = listShowParameter.getCustomParam("isView");
        // The value of isView is not read as true or false; any value that EmptyUtils does not
        // treat as empty switches on view mode.
        if(!EmptyUtils.isEmpty(isView)){
            getView().setVisible(Boolean.FALSE, "filtercontainerap");
            filterColumnList.clear();
        }
    }

    //过滤核销类型
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        //过滤核销类型
        ListShowParameter showParameter = (ListShowParameter) this.getView().getFormShowParameter();
        showParameter.getBillFormId();
        // The number, name and id subfields all get the same id filter, so the lookup offers only
        // the two records whichever subfield is used.
        if ("writeofftypeid.number".equals(fieldName)||
                "writeofftypeid.name".equals(fieldName)||
                "writeofftypeid.id".equals(fieldName)) {
            //msmod_writeofftype 只显示两种核销类型
            args.addCustomQFilter(new QFilter("id", "in", new Object[]{1566715159244716032L, 1569651463666271232L}));
        }
    }
    /**
     * 单据列表超链接点击事件回调接口
     *
     * @param args 链接事件参数
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        String fieldName = args.getHyperLinkClickEvent().getFieldName();
       if("billno".equals(fieldName) || "assbillno".equals(fieldName)
               || "revbillno".equals(fieldName)){
            //取消默认的单号点击事件 ，，列表正常不显示分录字段，这里根据分录行的id得到主表id，打开主表进行展示
            args.setCancel(true);
            // This is the displayed row position, which can differ from a selected row's key when
            // the list is grouped.
            int rowIndex = args.getHyperLinkClickEvent().getRowIndex();
            BillList billList = (BillList) args.getHyperLinkClickEvent().getSource();
            Object pkId = billList.getFocusRowPkId();
            // Only the three entry id fields are loaded, which is all the form switch below reads.
            DynamicObject verifyRecord = BusinessDataServiceHelper.loadSingle(pkId,"ar_revcrm_verifyrecord","billid,assbillid,revbillid");
            //得到选中分录行的id，用于获取对象
            BillList list = this.getControl("billlistap");
            // If no selected row matches, rowId stays 0 and normally no entry is found, so nothing
            // opens.
            long rowId = 0L;
            ListSelectedRowCollection selectedRows = list.getSelectedRows();
            //由于分录行id和行索引存在对应问题。所以通过index 比较
            int indexOffset = -1;
            // Example: in a grouped list every row key is -1, so selected rows get offsets 0, 1, 2
            // in order, and clicking display row 1 picks the second row. In an ungrouped list with
            // keys 3 and 5, clicking row 5 matches the second row directly.
            for (ListSelectedRow row : selectedRows) {
                int rowKey = row.getRowKey();
                if (rowKey==-1) {
                    //当前处于分组状态，无法根据展示的rowIndex 取分录行id
                    if (rowIndex == ++indexOffset) {
                        rowId = (Long) row.getEntryPrimaryKeyValue();
                        break;
                    }
                } else if (rowIndex == rowKey) {
                    //非分组列表，可以直接通过分录id的index，相等即时选中值
                    rowId = (Long) row.getEntryPrimaryKeyValue();
                    break;
                }else{
                    //不相等，是可以认为没有分组，可以直接该更新偏移index,继续循环
                    indexOffset = rowKey;
                }
            }
            //根据id比较得到动态对象
            DynamicObjectCollection entryColl = verifyRecord.getDynamicObjectCollection("entry");
            DynamicObject entry =null;
            for (DynamicObject entryObj : entryColl) {
                // The cast to primitive long requires each entry key to be a Long.
                long entryId = (long) entryObj.getPkValue();
                if(rowId == entryId){
                    entry=entryObj;
                    break;
                }
            }
            // The click stays cancelled even when no entry matches, so the default link action
            // does not run.
            if (entry!=null){
                BillShowParameter param = new BillShowParameter();
                param.setStatus(OperationStatus.VIEW);
                param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                // billno opens ar_finarbill by billid, while assbillno and revbillno both open
                // ar_revcfmbill, by assbillid and revbillid.
                if("billno".equals(fieldName)){
                    param.setFormId("ar_finarbill");
                    param.setPkId(entry.get("billid"));
                }else if("assbillno".equals(fieldName)){
                    param.setFormId("ar_revcfmbill");
                    param.setPkId(entry.get("assbillid"));
                }else{
                    param.setFormId("ar_revcfmbill");
                    param.setPkId(entry.get("revbillid"));
                }
                this.getView().showForm(param);
            }
        }
    }

    private List<ComboItem> getWriteOffTypes() {
        List<ComboItem> comboItems = new ArrayList<>(2);
        //只显示两种核销类型 msmod_writeofftype
        DynamicObject[] writeOffTypes = BusinessDataServiceHelper.load(new Object[]{1566715159244716032L,1569651463666271232L}, EntityMetadataCache.getDataEntityType("msmod_writeofftype"));
        for (DynamicObject writeOffType : writeOffTypes) {
            comboItems.add(new ComboItem(new LocaleString(writeOffType.getLocaleString("name").getLocaleValue()), writeOffType.getPkValue().toString()));
        }
        return comboItems;
    }

}
