/*
 * Edits an execution-control strategy whose business object and data filter depend on the chosen
 * application type. The business-object F7 only lists bill types for the current apptype ("ar" or
 * "ap"), and changing apptype clears the chosen object. Clicking datafilter needs a business
 * object; it builds that entity's field tree and opens the botp_condition dialog modally,
 * prefilled with the stored condition JSON. When the dialog closes, its callback keeps the full
 * condition JSON in datafilterjson_tag and a display text of at most 255 characters in datafilter.
 */
package kd.fi.arapcommon.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.botp.BillTreeBuildParameter;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.LargeTextEdit;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.orm.query.QFilter;

/**
 * 执行控制策略编辑界面
 */
public class ArApExecControlEdit extends AbstractBillPlugIn {

    /**
     * 绑定监听事件
     *
     * @param e 事件对象，传递了交互过程中的事件信息。
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The F7 filter is attached when listeners are registered, so it applies to every later
        // lookup on bizobj.
        filterBizObj();
        addClickListeners("datafilter");
    }

    /**
     * 按钮单击事件
     * 
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control)evt.getSource();
        // Lower-cased so the key matches "datafilter" regardless of the control key's case.
        String key = c.getKey().toLowerCase();
        if("datafilter".equals(key)) {
            DynamicObject bizobj = (DynamicObject)this.getModel().getValue("bizobj");
            // Without a business object there is no entity to build a field tree from, so the user
            // is told and nothing opens.
            if(bizobj == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择业务对象。", "ArApExecControlEdit_0", "fi-arapcommon"));
                return;
            }
            // The business object's id string is used as the entity number for the metadata
            // lookup.
            String entityName = bizobj.getString("id");
            LargeTextEdit largeTextEdit = (LargeTextEdit)getView().getControl("datafilterjson");
            // Reads the stored condition through the large-text control's tag field so the dialog
            // opens with the current filter.
            String conditionJson = (String)this.getModel().getValue(largeTextEdit.getTagFieldKey());
            MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityName);
            HashSet<String> selectedEntity = new HashSet<String>();
            selectedEntity.add(mainType.getName());
            BillTreeBuildParameter parameter = new BillTreeBuildParameter(mainType);
            parameter.getSelectedEntity().addAll(selectedEntity);
            // The field tree of the whole entity type is serialized to JSON and passed to the
            // dialog as its selectable fields.
            TreeNode billTreeNode = FormTreeBuilder.buildDynamicPropertyTree(mainType, null);
            String fldNodes = SerializationUtils.toJsonString(billTreeNode);
            // The control key becomes the callback action id, which closedCallBack matches against
            // "datafilter".
            showConditionForm(conditionJson, entityName, fldNodes, key);
        }
    }

    /**
     * 回调函数
     * 
     * @param e
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // 获取回调时的ActionId
        String actionId = e.getActionId();
        // 条件设置界面回调
        if("datafilter".equals(actionId)) {
            String returnData = (String)e.getReturnData();
            // A blank return leaves the stored filter unchanged.
            if(StringUtils.isNotBlank(returnData)) {
                CRCondition condition = SerializationUtils.fromJsonString(returnData, CRCondition.class);
                this.getModel().setValue("datafilterjson_tag", returnData);
                // The description is cut to its first 255 characters; the untruncated condition
                // stays in datafilterjson_tag.
                if(condition.getExprDesc().length() > 255) {
                    this.getModel().setValue("datafilter", condition.getExprDesc().substring(0, 255));
                } else {
                    getModel().setValue("datafilter", condition.getExprDesc());
                }
            }
        }
    }

    /**
     * 变更值拦截事件
     * 
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        ChangeData[] changeDatas = e.getChangeSet(); // 变更集合
        Object newValue = changeDatas[0].getNewValue();
        Object oldValue = changeDatas[0].getOldValue();
        switch(key) {
            case "apptype":
                // 当上面切换了 “应用类型” 时，下面的选择了业务对象单据类型做清空处理
                if(newValue != oldValue)
                    getModel().setValue("bizobj", null);
                break;
            default:
                break;
        }
    }

    /**
     * 条件设置form
     *
     * @param conditionJson 控制条件的JSON字符串，用于传递条件信息。
     * @param entityNumber 实体编号，标识要显示条件的实体。
     * @param fieldNodes 字段节点数据，包含当前可用字段的详细信息。
     * @param sourceCtrlKey 源控件键，标识触发此操作的控件。
     */
    private void showConditionForm(String conditionJson, String entityNumber, String fieldNodes, String sourceCtrlKey) {
        // 创建表单显示参数对象
        FormShowParameter showParameter = new FormShowParameter();
        // 设置表单标识
        showParameter.setFormId("botp_condition");
        // 将条件JSON字符串存入自定义参数
        showParameter.getCustomParams().put("formula", conditionJson);
        // 将实体编号存入自定义参数
        showParameter.getCustomParams().put("entitynumber", entityNumber);
        // 将只包含头部字段的标识存入自定义参数
        showParameter.getCustomParams().put("onlyheadfield", String.valueOf(true));
        // 将字段节点数据存入自定义参数
        showParameter.getCustomParams().put("treenodes", fieldNodes);
        // 设置关闭回调
        showParameter.setCloseCallBack(new CloseCallBack(this, sourceCtrlKey));
        // 设置表单显示样式为模态框
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // 显示表单
        this.getView().showForm(showParameter);
    }

    /**
     * 过滤业务对象F7
     */
    private void filterBizObj() {
        BasedataEdit bizObjF7 = (BasedataEdit)this.getControl("bizobj");
        // 添加监听事件
        bizObjF7.addBeforeF7SelectListener(evt-> {
            // 获取应用类型
            String appType = getModel().getValue("apptype").toString();
            // 构建QFilter
            List<String> bizTypeNumberList = getBizTypeNumber(appType);
            // Restricts the lookup list to bill types whose number is in the list built for this
            // apptype.
            QFilter filter = new QFilter("number", "in", bizTypeNumberList);
            // 设置过滤条件
            ListShowParameter shp = (ListShowParameter)evt.getFormShowParameter();
            ListFilterParameter lfp = shp.getListFilterParameter();
            lfp.getQFilters().add(filter);
        });
    }

    /**
     * 获取业务类型编码列表
     *
     * 此方法根据传入的应用类型 appType 返回一个相应的业务类型编码列表 (List<String>)。
     * 当应用类型为 "ar" 时，返回与应收相关的业务类型编码列表；
     * 当应用类型为 "ap" 时，返回与应付相关的业务类型编码列表；
     * 若应用类型不匹配上述任何一个，则返回一个空列表。
     *
     * @param appType 应用类型，用于确定返回的业务类型编码列表。
     * @return 返回一个字符串列表，包含与指定应用类型相关的所有业务类型编码。
     */
    private List<String> getBizTypeNumber(String appType) {
        // 初始化一个空的字符串列表，用于存放业务类型编码。
        List<String> list = new ArrayList<>();
        // 如果应用类型为 "ar"，则填充与应收相关的业务类型编码。
        if("ar".equals(appType)) {
            list.add("ar_busbill");
            list.add("ar_finarbill");
            list.add("ar_revcfmbill");
            list.add("ar_invoice");
            list.add("cas_recbill");
            list.add("ar_liquidation");
            list.add("ar_baddebtlossbill");
            list.add("ar_receivedbill");
        }
        // 如果应用类型为 "ap"，则填充与应付相关的业务类型编码。
        else if("ap".equals(appType)) {
            list.add("ap_busbill");
            list.add("ap_finapbill");
            list.add("ap_payapply");
            list.add("cas_paybill");
            list.add("ap_invoice");
            list.add("ap_liquidation");
            list.add("ap_paidbill");
        }
        // 返回填充好的业务类型编码列表。
        return list;
    }

}
