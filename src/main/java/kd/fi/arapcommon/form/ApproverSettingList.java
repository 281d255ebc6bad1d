/*
 * Shows the current workflow handler of each bill in a list view. beforeCreateListColumns adds an
 * "approver" text column at the creator column's position. If the bill form has an enabled process
 * definition, beforeCreateListDataProvider swaps in a data provider. For each page it loads, that
 * provider fills the shared auditorsNameMap with bill id to "node/handlers" text. packageData then
 * reads that map to fill each approver cell, so the page must be loaded before its cells are
 * packaged.
 */
package kd.fi.arapcommon.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.DynamicTextColumnDesc;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.BillList;
import kd.bos.list.DynamicTextListColumn;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.api.BizProcessStatus;
import kd.fi.arapcommon.helper.BizExtendHelper;
import kd.fi.arapcommon.util.StringUtils;

/**
 * 单据列表显示当前处理人
 */
public class ApproverSettingList extends AbstractListPlugin {
    private static Log log = LogFactory.getLog(ApproverSettingList.class);
    /**
     * Shared between the data provider and packageData, and replaced as a whole for each loaded
     * page. It stays empty when no provider is swapped in, so approver cells then get null.
     */
    private Map<String, String> auditorsNameMap = new HashMap<>();

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);

        this.getModel();
        //新增列，显示每个审批单的当前处理人
        DynamicTextListColumn col = new DynamicTextListColumn();

        String caption = ResManager.loadKDString("当前处理人", "ApproverSettingList_0", "fi-arapcommon");
        String captionExt = BizExtendHelper.showApproverCaptionExt();
        // A non-empty caption from the extension helper replaces the default caption.
        caption = ObjectUtils.isEmpty(captionExt) ? caption : captionExt;
        col.setCaption(new LocaleString(caption));
        col.setKey("approver");
        col.setFieldName("approver");
        col.setSeq(2);
        args.getDynamicTextListColumns().add(col);

        //移动至创建人列所在位置
        int insertIndex = 0;
        List<IListColumn> listColumns = args.getListColumns();
        for (int i = 0; i < listColumns.size(); i++) {
            IListColumn column = listColumns.get(i);
            if (column instanceof ListColumn) {
                String key = ((ListColumn) column).getFieldKey();
                if ("creator.name".equals(key)) {
                    insertIndex = i;
                    break;
                }
            }
        }
        listColumns.add(insertIndex, col);


    }

    /**
     * 存在启用的流程定义时，替换列表数据提供者以加载当前处理人
     */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {

        super.beforeCreateListDataProvider(args);
        //该单据没有启用的流程定义则不进行替换
        QFilter qFilter = new QFilter("entrabill", "=", ((BillList) args.getSource()).getBillFormId());
        qFilter = qFilter.and("enable", "=", "enable");//是否启用
        // With no enabled definition for this form, the default provider is kept and the approver
        // column stays blank.
        if (!QueryServiceHelper.exists("wf_processdefinition", new QFilter[] { qFilter })) {
            return;
        }
        args.setListDataProvider(new ListDataProvider() {

            @Override
            public DynamicObjectCollection getData(int startIndex, int endIndex) {
                long t1 = System.currentTimeMillis();
                // Loads the requested page through the standard provider before the approver
                // lookup runs.
                DynamicObjectCollection collection = super.getData(startIndex, endIndex);
                List<String> pkId = new ArrayList<>();
                // Keys are stringified primary keys, matching the String.valueOf(id) lookup in
                // packageData.
                collection.forEach(v -> pkId.add(String.valueOf(v.getPkValue())));
                try {
                    if (pkId.size() > 0) {
                        setNextAuditor(collection, pkId);
                    }
                } catch (Exception ex) {
                    log.info("ApproverSettingList >>>>> 设置审批人时出现异常");
                }
                long t2 = System.currentTimeMillis();
                log.info("审核人数据加载B 用时： " + (t2 - t1) + "ms");
                return collection;
            }

            /**
             * 非查找模式时返回true
             */
            protected boolean isOnlyPK4SelectedAllRows() {
                ListShowParameter listShowParameter = (ListShowParameter) getView().getFormShowParameter();
                // Returns true unless the list is opened in lookup mode.
                return !listShowParameter.isLookUp();
            }

        });
    }

    //设置下一个审批人
    private void setNextAuditor(DynamicObjectCollection collection, List<String> pkId) {
        // Replacing rather than merging means only the current page's bills can be resolved later.
        auditorsNameMap = getNextAuditor(pkId);

    }

    //获取下一处理人
    private Map<String, String> getNextAuditor(List<String> pkIds) {
        Map<String, String> nodeMap = new HashMap<>(8);

        String[] ids = new String[pkIds.size()];
        pkIds.toArray(ids);
        //获取流程审批状态
        Map<String, List<BizProcessStatus>> allPro = WorkflowServiceHelper.getBizProcessStatus(ids);
        for (Map.Entry<String, List<BizProcessStatus>> entry : allPro.entrySet()) {
            List<BizProcessStatus> node = entry.getValue();
            //拼接当前节点名称和最多三个处理人
            int count = 0;
            String nodeName = "";
            StringBuilder participantName = new StringBuilder();
            StringBuilder msg = new StringBuilder();
            try {
                for (BizProcessStatus e : node) {
                    // Overwritten on each status read, so the node name of the last status read
                    // before the loop ends wins.
                    nodeName = e.getCurrentNodeName();
                    String auditor = e.getParticipantName();
                    e.getProcessStatus();
                    // Blank participants are skipped and do not count toward the limit of three.
                    if (auditor == null || "".equals(auditor.trim())) {
                        continue;
                    }
                    participantName.append(',').append(auditor);
                    count++;
                    // With handlers A to E the builder holds ",A,B,C...", and after the leading
                    // comma is removed the text is "Node/A,B,C...".
                    if (count == 3) {
                        participantName.append("...");
                        break;
                    }
                }
                // An empty node name leaves msg empty, even if participants were found.
                if (!StringUtils.isEmpty(nodeName)) {
                    msg.append(nodeName);
                    if (!ObjectUtils.isEmpty(participantName)) {
                        msg.append('/').append(participantName.toString().replaceFirst(",", ""));
                    }
                }
            } catch (Exception e) {
                log.info("ErWorkFlowFlexListForOtherPlugin>>>获取审批人出现异常: " + e.getMessage());
            }
            // Stores an entry for every bill key in the status map, an empty string when nothing
            // was built.
            nodeMap.put(entry.getKey(), msg.toString());
        }

        Map<String, String> nodeExtMap = BizExtendHelper.showApproverExt(pkIds);
        // Entries from the extension helper override workflow-derived text for the same bill id.
        if (nodeExtMap.size() == 0)
            return nodeMap;
        nodeMap.putAll(nodeExtMap);

        return nodeMap;
    }

    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
        Object source = e.getSource();
        if (source instanceof DynamicTextColumnDesc) {
            String key = ((DynamicTextColumnDesc) source).getKey();
            // Only the approver column is formatted here; other dynamic columns are untouched.
            if ("approver".equals(key)) {
                //原始数据
                DynamicObject rowData = e.getRowData();
                Object pk = rowData.get("id");
                // Bills missing from the map, for example rows from another page, get a null cell
                // value.
                e.setFormatValue(auditorsNameMap.get(String.valueOf(pk)));
            }
        }
    }
}
