/*
 * Builds and navigates the settlement console's left tree of counterparties. loadTreeView asks a
 * bill data provider for bill counts per counterparty of the main entity. When the console is
 * settlement-type, it may drop counterparties that have no match on the settlement-object side. It
 * then renders the rest as children of an "all" root, labelled with the counterparty type and the
 * total count. It stores the surviving ids under "mainAsstactIdSet" and the serialized root under
 * "rootnode" in the view's page cache; search reads that root back, so loadTreeView must run
 * before it.
 */
package kd.fi.arapcommon.service.settleconsole;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.enums.SettleRelationEnum;

/**
 * 核销台树视图业务处理器
 */
public class SettleConsoleLeftTreeHandler extends SettleConsoleBaseHandler {

    public SettleConsoleLeftTreeHandler() {
    }

    /**
     * entityName is accepted, but only view, plugin and initEntityName are passed to the base
     * class.
     */
    public SettleConsoleLeftTreeHandler(IFormView view, AbstractFormPlugin plugin, String entityName, String initEntityName) {
        super(view, plugin, initEntityName);
    }

    public void addListeners() {
    }

    /**
     * 搜索按钮事件
     */
    public void search(SearchEnterEvent evt) {
        // Each Enter with the same text moves focus to the next match; the position is kept in the
        // page cache, so it carries over between calls.
        String searchText = evt.getText();
        TreeView treeView = this.getControl("treeview");
        // Restores the tree that loadTreeView stored under "rootnode"; matches are looked up in
        // this copy, not in the control.
        TreeNode root = SerializationUtils.fromJsonString(this.getView().getPageCache().get("rootnode"), TreeNode.class);
        //获取缓存上下文
        IPageCache pageCache = this.getView().getService(IPageCache.class);
        // Every search key is prefixed with the page id, so each page keeps its own search state.
        String searchNodesCacheKey = this.getView().getPageId() + "_searchNodes";//搜索节点缓存
        String matchNodesCacheKey = this.getView().getPageId() + "_matchNodes";//匹配的节点缓存
        String oldSearchTextCacheKey = this.getView().getPageId() + "_oldSearchText";//缓存历史搜索值，用于判断搜索值是否发生更改
        String searchIndexCacheKey = this.getView().getPageId() + "_searchIndex";//匹配的节点的索引缓存
        String oldSearchText = pageCache.get(oldSearchTextCacheKey);
        // The new text is stored before the comparison below, so the next call compares against
        // this one.
        pageCache.put(oldSearchTextCacheKey, searchText);
        String matchNodesCache = pageCache.get(matchNodesCacheKey);
        List<TreeNode> treeNodes;
        // 当是首次搜索或搜索值改变，则根据搜索值得到符合的节点并加入缓存。否则对缓存中的搜索节点进行查找
        if ((oldSearchText != null && !oldSearchText.equals(searchText)) || StringUtils.isBlank(matchNodesCache)) {
            // A changed text rebuilds the match list and restarts at index 0.
            treeNodes = root.getTreeNodeListByText(new LinkedList<>(), searchText, 16);
            pageCache.put(matchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            pageCache.put(searchIndexCacheKey, String.valueOf(0));
        } else {
            // The search-node cache is preferred, and the match cache is the fallback when it is
            // blank.
            String searchNodesCache = pageCache.get(searchNodesCacheKey);
            if (StringUtils.isBlank(searchNodesCache)) {
                treeNodes = SerializationUtils.fromJsonStringToList(matchNodesCache, TreeNode.class);
            } else {
                treeNodes = SerializationUtils.fromJsonStringToList(searchNodesCache, TreeNode.class);
            }
        }

        // 没有匹配节点时重新查找并提示
        if (treeNodes.isEmpty()) {
            treeNodes = root.getTreeNodeListByText(new LinkedList<>(), searchText, 16);
            pageCache.put(matchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            pageCache.put(searchIndexCacheKey, String.valueOf(0));
            this.getView().showTipNotification(ResManager.loadKDString("已完成搜索，没有找到搜索项。",
                    "SettleConsoleLeftTreeHandler_0", "fi-arapcommon"));
        } else {
            // The index names the next match to show. Example with three matches: successive calls
            // show 0, 1 and 2 and leave the index at 3, which the next call wraps back to 0.
            if (StringUtils.isNotEmpty(pageCache.get(searchIndexCacheKey))) {
                int indexCache = Integer.parseInt(pageCache.get(searchIndexCacheKey));
                if (indexCache == treeNodes.size()) {
                    indexCache = 0;
                }
                // The parent is shown first so the match is visible, then it is focused and
                // selected through treeNodeClick with its parent id.
                treeView.showNode(treeNodes.get(indexCache).getParentid());
                treeView.focusNode(treeNodes.get(indexCache));
                treeView.treeNodeClick(treeNodes.get(indexCache).getParentid(), treeNodes.get(indexCache).getId());
                indexCache = indexCache + 1;
                pageCache.put(searchIndexCacheKey, String.valueOf(indexCache));
            } else {
                // Reached only when the index entry is missing: the first match is shown and the
                // index stays 0, so the next call shows it again.
                treeView.showNode(treeNodes.get(0).getParentid());
                treeView.focusNode(treeNodes.get(0));
                treeView.treeNodeClick(treeNodes.get(0).getParentid(), treeNodes.get(0).getId());
                pageCache.put(searchIndexCacheKey, String.valueOf(0));
            }
            // The list is written back so the following call reads it from the search-node cache.
            pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
        }
    }

    /**
     * 加载树视图节点
     */
    public void loadTreeView() {
        TreeView treeView = this.getControl("treeview");
        // The tree is rebuilt from scratch on every call, so earlier nodes are removed first.
        treeView.deleteAllNodes();
        String rootNodeId = "all";
        TreeNode root = new TreeNode(null, rootNodeId, "", true);
        root.setIsOpened(true);
        List<TreeNode> nodes = new ArrayList<>(100);
        String mainEntity = this.getPageCache().get("mainEntity");
        // Counts come keyed by counterparty masterid, and those keys become node ids, so a node id
        // is the masterid as text.
        IBillDataProvider provider = BillDataProviderFactory.getBillProvider(mainEntity, this.isRedBillDataProvider(true), this.getBillDataProviderParam(true));
        Map<Long, AsstactCount> map = provider.getAsstactCount();
        String asstEntity = this.getPageCache().get("asstEntity");
        String settleRelation = this.getSettleRelation();

        //是否结算类
        boolean settlable = (boolean) this.getModel().getValue("issettlable");
        // Filtering below applies only to settlement-type consoles; otherwise every counterparty
        // the main provider returns is listed.
        if (settlable) {
            //匹配条件为asstandcur时单独处理
            if ("asstandcur".equals(this.getModel().getValue("matchcondition"))) {
                //应收应付核销、应收预收核销、应付预付核销 默认匹配客户、供应商
                if ("aparsettle".equals(settleRelation) || "payrecsettle".equals(settleRelation)
                        || "aprecsettle".equals(settleRelation) || "arapsettle".equals(settleRelation)
                        || "recpaysettle".equals(settleRelation) || "arpaysettle".equals(settleRelation)) {
                    // For these six relations the counterpart is a customer or supplier, so main
                    // counterparties are matched by name. getAsstAsstactType picks bd_customer or
                    // bd_supplier, and the settlement-object provider supplies the names it holds.
                    String asstAsstactType = getAsstAsstactType(settleRelation);
                    IBillDataProvider asstProvider = BillDataProviderFactory.getBillProvider(asstEntity, this.isRedBillDataProvider(false), this.getBillDataProviderParamForSettlable(asstAsstactType));
                    Set<String> asstAsstactSet = asstProvider.getAsstactName();
                    Set<Long> masterIdList = map.keySet();
                    // Loads the records of the selected counterparty type whose masterid is among
                    // the main keys; one masterid may map to several records, so names are grouped
                    // into a list.
                    DynamicObject[] asstactName = BusinessDataServiceHelper.load((String) this.getModel().getValue("asstactype"), "id,name,masterid", new QFilter[]{new QFilter("masterid", "in", masterIdList)});
                    //主方往来户masterid对应的名称
                    Map<Long, List<String>> mainasstactName = new HashMap<>();
                    for (DynamicObject value : asstactName) {
                        Long masterid = value.getLong("masterid");
                        if (ObjectUtils.isEmpty(mainasstactName.get(masterid))) {
                            List<String> list = new ArrayList<>();
                            list.add(value.getString("name"));
                            mainasstactName.put(masterid, list);
                        } else {
                            mainasstactName.get(masterid).add(value.getString("name"));
                        }
                    }
                    // An entry is kept when any of its names appears on the settlement-object
                    // side. Example: masterid 7 with names [X, Y] stays if the other side has Y,
                    // and is removed if it has neither.
                    Iterator<Map.Entry<Long, AsstactCount>> iterator = map.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Map.Entry<Long, AsstactCount> entry = iterator.next();
                        List<String> mainAsstactList = mainasstactName.get(entry.getKey());
                        boolean isRemove = true;
                        for (String mainAsstact : mainAsstactList) {
                            if (asstAsstactSet.contains(mainAsstact)) {
                                isRemove = false;
                                break;
                            }
                        }
                        if (isRemove) {
                            iterator.remove();
                        }
                    }
                } else if (!"recclearing".equals(settleRelation) && !"payclearing".equals(settleRelation)) {
                    //其他类型只保留结算对象中也存在的往来户，收款冲销、付款冲销不需要匹配
                    IBillDataProvider asstProvider = BillDataProviderFactory.getBillProvider(asstEntity, this.isRedBillDataProvider(false), this.getBillDataProviderParam(false));
                    Map<Long, AsstactCount> asstMap = asstProvider.getAsstactCount();
                    Set<Long> asstMasterId = asstMap.keySet();
                    map.entrySet().removeIf(mainEntry -> !asstMasterId.contains(mainEntry.getKey()));
                }
            } else if (!"recclearing".equals(settleRelation) && !"payclearing".equals(settleRelation)) {
                //需要匹配辅助核算类型，收款冲销、付款冲销不需要匹配
                String asstAsstactType = getAsstAsstactType(settleRelation);
                IBillDataProvider asstProvider = BillDataProviderFactory.getBillProvider(asstEntity, this.isRedBillDataProvider(false), this.getBillDataProviderParamForSettlable(asstAsstactType));
                Set<String> asstAsstactSet = asstProvider.getAsstactName();
                if (ObjectUtils.isEmpty(asstAsstactSet)) {
                    map.clear();
                }
            }
        }

        Set<Long> mainAsstactIdSet = map.keySet();
        // The masterids are cached after filtering, so the cached set matches the nodes built
        // below.
        this.getPageCache().put("mainAsstactIdSet", SerializationUtils.toJsonString(mainAsstactIdSet));
        // 构造节点，id为辅助核算项的基础资料Id，方便获取对应的财务数据
        Iterator it = map.entrySet().iterator();
        //单据总数量
        int allCount = 0;
        while (it.hasNext()) {
            Map.Entry<Long, AsstactCount> entry = (Map.Entry) it.next();
            Long key = entry.getKey();
            AsstactCount asstactCount = entry.getValue();
            TreeNode node = new TreeNode();
            String nodeID = String.valueOf(key);
            // Node text is the name and the bill count, e.g. "X(3)", and the counts are summed
            // into allCount for the root label.
            node.setText(String.format("%s(%s)", asstactCount.getName(), asstactCount.getCount()));
            allCount += asstactCount.getCount().intValue();
            node.setParentid(rootNodeId);
            node.setId(nodeID);
            nodes.add(node);
        }
        ComboEdit asstactType = this.getControl("asstactype");
        ComboProp comboProp = (ComboProp) asstactType.getProperty();
        List<ValueMapItem> mapItems = comboProp.getComboItems();
        String displayValue = "";
        // Finds the combo display name of the selected counterparty type for the root label, which
        // stays empty if no item matches. Example: children with counts 3 and 5 give that name
        // followed by "(8)".
        for (ValueMapItem mapItem : mapItems) {
            if (mapItem.getValue().equals((String) this.getModel().getValue("asstactype"))) {
                displayValue = mapItem.getName().getLocaleValue();
                break;
            }
        }
        root.setText(ResManager.loadKDString(displayValue + "(" + allCount + ")", "SettleConsoleLeftTreeHandler_3", "fi-arapcommon"));
        root.addChildren(nodes);
        treeView.addNode(root);
        treeView.setRootVisible(true);
        treeView.expand(rootNodeId);
        TreeNode focusNode = root;
        treeView.focusNode(root);
        if (nodes.size() > 0) {
            // A node id cached under "node" is refocused if it is still in the list; otherwise
            // focus stays on the root, and the click then targets the root id under itself.
            if (this.getPageCache().get("node") != null) {
                String nodeId = this.getPageCache().get("node");
                Iterator nodeIterator = nodes.iterator();
                while (nodeIterator.hasNext()) {
                    TreeNode node = (TreeNode) nodeIterator.next();
                    if (nodeId.equals(node.getId())) {
                        focusNode = node;
                        break;
                    }
                }
            }
            treeView.focusNode(focusNode);
            treeView.treeNodeClick(rootNodeId, focusNode.getId());
        } else {
            // With no children the root itself is clicked, with no parent.
            treeView.treeNodeClick(null, root.getId());
        }
        // Saved only after the tree is complete, so search works on the same nodes the control
        // shows.
        this.getView().getPageCache().put("rootnode", SerializationUtils.toJsonString(root));
    }

    /**
     * Builds the provider query from the form: the org primary key (null when no org is chosen),
     * the selected counterparty type, settle entry, relation, display mode and whether this is the
     * main side.
     */
    private BillDataProviderParam getBillDataProviderParam(boolean isMain) {
        DynamicObject org = (DynamicObject) this.getModel().getValue("settleorg");
        String assactType = (String) this.getModel().getValue("asstactype");
        BillDataProviderParam param = new BillDataProviderParam();
        param.setOrgPk(org == null ? org : org.getPkValue());
        param.setAsstactype(assactType);
        param.setSettleEntry(this.getSettleEntry());
        param.setSettleRelation(this.getSettleRelation());
        param.setTotalDisplay(this.isTotalDisplay());
        param.setMain(isMain);
        return param;
    }

    /**
     * Same as getBillDataProviderParam, but with an explicit counterparty type and without setting
     * the main flag.
     */
    private BillDataProviderParam getBillDataProviderParamForSettlable(String asstAsstactType) {
        DynamicObject org = (DynamicObject) this.getModel().getValue("settleorg");
        String assactType = asstAsstactType;
        BillDataProviderParam param = new BillDataProviderParam();
        param.setOrgPk(org == null ? org : org.getPkValue());
        param.setAsstactype(assactType);
        param.setSettleEntry(this.getSettleEntry());
        param.setSettleRelation(this.getSettleRelation());
        param.setTotalDisplay(this.isTotalDisplay());
        return param;
    }

    /**
     * True only for the relations whose values equal APRECSETTLE and ARPAYSETTLE; isMain does not
     * affect the result.
     */
    private boolean isRedBillDataProvider(boolean isMain) {
        if (SettleRelationEnum.APRECSETTLE.getValue().equals(this.getSettleRelation()) || SettleRelationEnum.ARPAYSETTLE.getValue().equals(this.getSettleRelation())) {
            return true;
        }
        return false;
    }

    /**
     * Example: aparsettle, payrecsettle and aprecsettle give bd_customer; arapsettle, recpaysettle
     * and arpaysettle give bd_supplier; any other relation keeps the form's own type.
     */
    private String getAsstAsstactType(String settleRelation) {
        String asstAsstactType = (String) this.getModel().getValue("asstactype");
        if ("aparsettle".equals(settleRelation) || "payrecsettle".equals(settleRelation)
                || "aprecsettle".equals(settleRelation) || "arapsettle".equals(settleRelation)
                || "recpaysettle".equals(settleRelation) || "arpaysettle".equals(settleRelation)) {
            asstAsstactType = "bd_customer";
            if ("arapsettle".equals(settleRelation) || "recpaysettle".equals(settleRelation) || "arpaysettle".equals(settleRelation)) {
                asstAsstactType = "bd_supplier";
            }
        }
        return asstAsstactType;
    }
}
