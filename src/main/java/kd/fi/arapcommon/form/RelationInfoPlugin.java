/*
 * Builds a card-entry list of the bills linked to the current bill by conversion (upstream bills
 * first, then downstream), and opens any listed bill read-only when its number link is clicked.
 * afterBindData shows the relation tab only for a saved bill. It activates that tab unless a
 * custom tab page exists. Selecting the tab calls createRelationEntity, which fills the entry from
 * getOtherInfo. getOtherInfo loads each linked entity type's bills in one query through
 * getSelector and batchGetBillInfo. The fold button rebuilds the list with a larger row limit.
 */
package kd.fi.arapcommon.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.ext.data.idi.formplugin.SmartPanelPlugin;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.TextEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.util.EntityMetadataUtils;
import kd.fi.arapcommon.util.StringUtils;

/**
 * 单据关联信息
 */
public class RelationInfoPlugin extends SmartPanelPlugin implements TabSelectListener, HyperLinkClickListener, RowClickEventListener {

    /**
     * Rows per page is 5, so the row limit used by createRelationEntity is 5 times its page count.
     */
    private static final Log logger = LogFactory.getLog(RelationInfoPlugin.class);
    // 每页显示5条
    private static final int pageSize = 5;
    // 标签页
    public static final String TABAP = "tabap";
    //关联单据分录
    public static final String RELATION_ENTRY = "relationentry";
    // 折叠按钮
    public static final String FLOD = "flod";
    //单据关联信息标签页面
    public static final String RELATIONTAB = "relationtab";

    //关联信息标签页面
    public static final String TABPAGEAP = "tabpageap";

    public static final String PAGEINDEX = "pageindex";
    // 单据关联信息单据处理人
    public static final String RELATION_USER = "relationuser";
    //关联信息单据类型名称
    public static final String RELATION_BILL_NAME = "relationbillname";
    //关联单据名称
    public static final String RELATION_NAME = "relationname";
    //单据编号
    public static final String RELATION_BILLNO = "relationbillno";
    //标示字段
    public static final String BILL_TAG = "billtag";
    //业务标示字段billid
    public static final String BILL_ID = "billid";

    /**
     * Listens for tab selection, clicks on the bill-number field and the fold button, and row and
     * hyperlink clicks on the card entry. click reacts only to the fold key, and hyperLinkClick
     * only to the bill-number column.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Tab tab = this.getView().getControl(TABAP);
        tab.addTabSelectListener(this);
        TextEdit textEdit = this.getView().getControl(RELATION_BILLNO);
        textEdit.addClickListener(this);
        //绑定分录监听
        CardEntry cardEntry = this.getView().getControl(RELATION_ENTRY);
        cardEntry.addRowClickListener(this);
        //超级链接列点击监听
        cardEntry.addHyperClickListener(this);

        addClickListeners(new String[] {FLOD});
    }

    /**
     * Selecting the relation tab rebuilds the list with the default limit of 5*4=20 rows.
     * Selecting the custom page only shows the smart panel, and any other tab key does nothing.
     */
    @Override
    public void tabSelected(TabSelectEvent event) {
        String key = event.getTabKey();
        switch (key) {
            case RELATIONTAB:
                this.createRelationEntity("DEFAULT");
                break;
            case TABPAGEAP:
                //控制自定义页签面板显示或隐藏
                this.getView().setVisible(true, getSmartPanelKey());
                break;
        }
    }

    /**
     * super.click runs first so the parent panel keeps its own click handling. The fold button
     * then reloads with the ALLINFO limit of 5*40=200 rows.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        switch (key) {
            case FLOD:
                this.createRelationEntity("ALLINFO");
                break;
        }
    }

    /**
     * An id of 0 means the bill has not been saved, so it cannot have links yet and the relation
     * tab is hidden.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        long billId = ((Long)this.getModel().getDataEntity().getLong("id")).longValue();
        if (billId == 0L) {
            this.getView().setVisible(false, new String[] {RELATIONTAB});
        } else {
            this.getView().setVisible(true, new String[] {RELATIONTAB});
        }
        //加载页签信息
        if (!isVisCustomControl()) {
            Tab tab = this.getView().getControl(TABAP);
            tab.activeTab(RELATIONTAB);
        }
    }

    /**
     * 根据展开折叠状态生成一览信息,不改变数据修改状态，当点击折叠，展开按钮会将表单的修改状态修改为true，导致弹出保存提示框，不予许
     */
    public void createRelationEntity(String showType) {
        // Rebuilds the entry from scratch: old rows are deleted, up to showSize rows are fetched
        // and inserted in one batch between beginInit and endInit, and the changed flag is
        // restored afterwards.
        AbstractFormDataModel formModel = (AbstractFormDataModel)this.getModel();
        // Any showType other than ALLINFO keeps 4 pages, so DEFAULT gives 20 rows.
        int pageIndex = 4;// 默认显示4页
        // Read before deleteEntryData and the batch insert, since those can mark the model as
        // changed and would trigger a save prompt.
        boolean isChanged = formModel.getDataChanged();//关联信息一览是否改变数据
        if (showType.equals("ALLINFO")) {
            pageIndex = 40;// 设置最大显示页数
        }
        // 分几个部分显示
        int showSize = pageSize * pageIndex;
        //删除关联单据行
        formModel.deleteEntryData(RELATION_ENTRY);
        // getOtherInfo returns as soon as it holds showSize rows, so the list never exceeds that
        // size.
        List<Map<String, Object>> list = this.getOtherInfo(showSize);//获取其它信息列表信息
        if (list.size() > 0) {
            // 页面加载---数据开始
            formModel.beginInit();
            // 创建批量创建行的参数
            TableValueSetter vs = new TableValueSetter(new String[0]);
            // These fields must be added in the same order as the keys put into each LinkedHashMap
            // by getOtherInfo, because rows are filled by position from values().
            vs.addField(RELATION_USER, new Object[0]);
            vs.addField(RELATION_BILL_NAME, new Object[0]);
            vs.addField(RELATION_NAME, new Object[0]);
            vs.addField(RELATION_BILLNO, new Object[0]);
            vs.addField(BILL_TAG, new Object[0]);
            vs.addField(BILL_ID, new Object[0]);
            // 批量插入
            for (int i = 0; i < list.size(); i++) {
                // values() follows put order: user, bill type name, relation label, number, entity
                // tag, id.
                vs.addRow(((Map)list.get(i)).values().toArray()); //构建分录对象
            }
            formModel.batchCreateNewEntryRow(RELATION_ENTRY, vs); //批量创建分录对象
            formModel.endInit();
            // 更新分录面板
            this.getView().updateView(RELATION_ENTRY);
        }
        //页显示size大于数据集，不显示折叠标签
        boolean isFlod = (showSize > list.size()) ? Boolean.FALSE : Boolean.TRUE;
        // The fold button shows only when the list filled the limit. With limit 20, 15 rows hide
        // it and 20 rows show it, since the code cannot tell whether more links exist.
        this.getView().setVisible(isFlod, new String[] {FLOD});
        // The flag is reset only if it was false before, so real unsaved edits still keep the
        // model marked as changed.
        if (!isChanged) {
            formModel.setDataChanged(isChanged);
        }
    }

    /**
     * The parameter shadows the pageSize field and is the total row limit. Returns an empty list
     * for a blank entity name or id 0. Upstream rows are added before downstream rows and share
     * one counter, so upstream bills take precedence. If a linked type has neither billno nor
     * number, the rows gathered so far are returned and the rest are skipped.
     */
    private List<Map<String, Object>> getOtherInfo(int pageSize) {
        //纪录显示行数
        int currentShowSize = 1;
        IDataModel model = this.getModel();
        long billId = ((Long)model.getValue("id")).longValue();
        List<Map<String, Object>> list = new ArrayList();
        Map<String, Object> map = null;
        String dataEntityType = model.getDataEntityType().getName();
        logger.info(String.format("find source and target bill, dataEntityType[%s], billId[%s]", new Object[] {dataEntityType, Long.valueOf(billId)}));

        if(StringUtils.isNull(dataEntityType) || billId == 0L){
            return list;
        }

        // 1.上游单据
        Map<String, HashSet<Long>> sourceBills = BOTPHelper.findSourceBills(dataEntityType, new Long[] {Long.valueOf(billId)});
        logger.info(String.format("find source bill, dataEntityType[%s], billId[%s], result[%s]", new Object[] {dataEntityType, Long.valueOf(billId), sourceBills}));
        for (Map.Entry<String, HashSet<Long>> entry : sourceBills.entrySet()) {
            String mapKey = entry.getKey();
            MainEntityType type = EntityMetadataCache.getDataEntityType(mapKey);
            HashSet<Long> mapValue = entry.getValue();
            List<String> selector = this.getSelector(type);
            Map<Long, DynamicObject> bills = this.batchGetBillInfo(type.getName(), mapValue, selector);
            for (Long billno : mapValue) {
                DynamicObject bill = bills.get(billno);

                // LinkedHashMap keeps put order, which must match the TableValueSetter field
                // order.
                map = new LinkedHashMap();
                // Stays 0 when the type has no creator property or the creator is empty.
                long creatorId = 0L;
                if(EntityMetadataUtils.isExistProperty(bill, "creator")){
                    DynamicObject creator = bill.getDynamicObject("creator");
                    if(creator != null){
                        creatorId = creator.getLong("id");
                    }
                }
                map.put(RELATION_USER, Long.valueOf(creatorId));
                // The bill type name is taken in its zh_CN locale value.
                map.put(RELATION_BILL_NAME, type.getDisplayName().getLocaleValue_zh_CN());
                map.put(RELATION_NAME, ResManager.loadKDString("上游单据", "RelationInfoPlugin_0", "fi-arapcommon", new Object[0]));
                // billno is preferred, then number.
                String numPrpo = "";
                if(EntityMetadataUtils.isExistProperty(bill, "billno")){
                    numPrpo = "billno";
                }else if(EntityMetadataUtils.isExistProperty(bill, "number")){
                    numPrpo = "number";
                }else {
                    return list;
                }

                map.put(RELATION_BILLNO, bill.get(numPrpo));
                map.put(BILL_TAG, mapKey);
                // BILL_TAG and BILL_ID are read back by dealRelation to open this bill.
                map.put(BILL_ID, billno);
                list.add(map);
                //显示数量和pageSize一致，结束
                if (currentShowSize == pageSize) {
                    return list;
                } else {
                    currentShowSize++;
                }

            }
        }

        // 2.下游单据
        Map<String, HashSet<Long>> targetBills = BOTPHelper.findTargetBills(dataEntityType, new Long[] {Long.valueOf(billId)});
        // Downstream rows use the same layout and the shared counter, so they appear only while
        // the limit has not been reached.
        logger.info(String.format("find target bill, dataEntityType[%s], billId[%s], result[%s]", new Object[] {dataEntityType, Long.valueOf(billId), targetBills}));
        for (Map.Entry<String, HashSet<Long>> entry : targetBills.entrySet()) {
            String mapKey = entry.getKey();
            MainEntityType type = EntityMetadataCache.getDataEntityType(mapKey);
            HashSet<Long> mapValue = entry.getValue();
            List<String> selector = this.getSelector(type);
            Map<Long, DynamicObject> bills = this.batchGetBillInfo(type.getName(), mapValue, selector);
            for (Long billno : mapValue) {
                DynamicObject bill = bills.get(billno);
                // Skips ids that the batch query did not return.
                if (bill == null) {
                    continue;
                }

                map = new LinkedHashMap();
                long creatorId = 0L;
                if(EntityMetadataUtils.isExistProperty(bill, "creator")){
                    DynamicObject creator = bill.getDynamicObject("creator");
                    if(creator != null){
                        creatorId = creator.getLong("id");
                    }
                }
                map.put(RELATION_USER, Long.valueOf(creatorId));
                map.put(RELATION_BILL_NAME, type.getDisplayName().getLocaleValue_zh_CN());
                map.put(RELATION_NAME, ResManager.loadKDString("下游单据", "RelationInfoPlugin_1", "fi-arapcommon", new Object[0]));
                String numPrpo = "";
                if(EntityMetadataUtils.isExistProperty(bill, "billno")){
                    numPrpo = "billno";
                }else if(EntityMetadataUtils.isExistProperty(bill, "number")){
                    numPrpo = "number";
                }else {
                    return list;
                }
                map.put(RELATION_BILLNO, bill.get(numPrpo));
                map.put(BILL_TAG, mapKey);
                map.put(BILL_ID, billno);
                list.add(map);
                //显示数量和pageSize一致，结束
                if (currentShowSize == pageSize) {
                    return list;
                } else {
                    currentShowSize++;
                }

            }
        }
        return list;
    }


    private DynamicObject getBillInfo(String dataEntityType, long billId) {
        return BusinessDataServiceHelper.loadSingle(Long.valueOf(billId), dataEntityType);
    }

    /**
     * Loads all ids of one entity type in a single query with an id "in" filter, selecting only
     * the given fields. Results are keyed by id, and ids not found are simply absent from the map.
     */
    private Map<Long, DynamicObject> batchGetBillInfo(String dataEntityType, Set<Long> billIds, List<String> selector) {
        Map<Long, DynamicObject> bills = new HashMap(2);
        DynamicObject[] datas = BusinessDataServiceHelper.load(dataEntityType, String.join(",", selector), new QFilter[] {new QFilter("id", "in", billIds)});
        for (DynamicObject data : datas) {
            bills.put(data.getLong("id"), data);
        }
        return bills;
    }

    /**
     * Requests only properties the type declares, in the order creator, billno, number, so the
     * load never names a missing field.
     */
    private List<String> getSelector(MainEntityType type) {
        List<String> selector = new ArrayList(2);
        if(type.findProperty("creator") != null){
            selector.add("creator");
        }
        if(type.findProperty("billno") != null){
            selector.add("billno");
        }
        if(type.findProperty("number") != null){
            selector.add("number");
        }

        return selector;
    }

    /**
     * Only the bill-number column navigates; other hyperlink columns are ignored.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        String key = event.getFieldName();
        if (RELATION_BILLNO.equals(key)) {
            this.dealRelation(event);
        }
    }

    /**
     * True when the tab container has a child keyed tabpageap. The result only decides whether
     * afterBindData activates the relation tab.
     */
    private boolean isVisCustomControl() {
        Tab tab = this.getView().getControl(RelationInfoPlugin.TABAP);
        List<Control> controls = tab.getItems();
        for (Control control : controls) {
            if (RelationInfoPlugin.TABPAGEAP.equals(control.getKey()))
                return true;
        }
        return false;
    }

    /**
     * 根据子标签名称和位置加载跳转到指定表单，并设置对应
     */
    public void dealRelation(HyperLinkClickEvent evt) {
        // 1、容器初始化
        Control con = (Control)evt.getSource();
        // Handles only events from the relation entry with a real row index; -1 means no row.
        if (RELATION_ENTRY.equals(con.getKey())) {
            // 2、获取当前行索引
            int n = evt.getRowIndex();
            if (n > -1) {
                DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(RELATION_ENTRY, n);
                // billKeys stays null unless the clicked field is the bill number. In that case
                // showBillForm returns on the blank id and nothing opens.
                String[] billKeys = new String[2];
                if (entryRowEntity != null) {
                    // 4、获取点击的字段
                    if (RELATION_BILLNO.equals(evt.getFieldName())) {
                        billKeys[0] = entryRowEntity.getString(BILL_TAG);
                        billKeys[1] = entryRowEntity.getString(BILL_ID);
                    }
                    showBillForm(billKeys[0], billKeys[1]);
                }
            }
        }
    }

    /**
     * Opens the bill in view state in a new main tab, using the stored entity tag as form id and
     * the id as primary key.
     */
    private void showBillForm(String billtag, String billid) {
        if (kd.bos.dataentity.utils.StringUtils.isBlank(billid)) {
            return;
        }
        // 5、定义显示参数
        BillShowParameter formshowParameter = new BillShowParameter();
        formshowParameter.setBillStatus(BillOperationStatus.VIEW);
        formshowParameter.setStatus(OperationStatus.VIEW);
        formshowParameter.setFormId(billtag);
        formshowParameter.setPkId(billid);
        // 在新标签页打开
        formshowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(formshowParameter);
    }

}
