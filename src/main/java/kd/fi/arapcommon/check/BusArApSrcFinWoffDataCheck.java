/*
 * Batch check for bills with no recorded source financial bill (srcfinbillid <= 0, per
 * getExtendQFilter). Each downstream AR or AP financial bill found through the link tracker must
 * be backed by at least one record of this entity whose srcfinbillid points to it. dataCheck seeds
 * one passing result per bill and collects downstream financial bill ids per bill with
 * loadNearTarBillIds. It then queries this entity once for records whose entry source bill id is
 * one of the checked bills. A bill fails when any of its downstream ids has no matching record.
 */
package kd.fi.arapcommon.check;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.fi.arapcommon.check.base.AbstractDataCheck;
import kd.fi.arapcommon.check.base.DataCheckResult;

public class BusArApSrcFinWoffDataCheck extends AbstractDataCheck {

    protected boolean isAr() {
        return false;
    }

    @Override
    public String getEntityName() {
        return null;
    }

    @Override
    public List<String> listSelector() {
        List<String> selector = new ArrayList<>(16);
        selector.add("id");
        selector.add("billno");
        selector.add("srcfinbillid");
        return selector;
    }

    @Override
    public QFilter getExtendQFilter() {
        return getBaseFilter().and(new QFilter("srcfinbillid", "<=", 0));
    }

    @Override
    public boolean isBatch() {
        return true;
    }

    @Override
    public DataCheckResult dataCheck(DynamicObject bill) {
        return null;
    }

    @Override
    public List<DataCheckResult> dataCheck(List<DynamicObject> billList) {
        List<DataCheckResult> results = new ArrayList<>(billList.size());
        billList.forEach(t -> {
            DataCheckResult result = new DataCheckResult();
            result.setSuccess(true);
            results.add(result);
        });
        // These are the checked bills' own ids; they serve both as link-tracker roots and as the
        // entry.e_srcbillid filter values.
        Long[] srcFinBillIds = billList.stream().map(entity -> entity.getLong("id")).toArray(Long[]::new);
        String targetBill = isAr() ? "ar_finarbill" : "ap_finapbill";

        Map<Long, List<Long>> finTarMap = this.loadNearTarBillIds(this.getEntityName(), targetBill, srcFinBillIds);
        DynamicObjectCollection busCollection = QueryServiceHelper.query(getEntityName(), "sourcebillid,srcfinbillid", new QFilter[]{new QFilter("entry.e_srcbillid", "in", srcFinBillIds), new QFilter("sourcebilltype", "=", getEntityName())});
        for (int i = 0; i < billList.size(); i++) {
            DataCheckResult result = results.get(i);
            Long billId = billList.get(i).getLong("id");
            List<Long> finSet = finTarMap.get(billId);
            // Bills with no downstream financial bill keep their seeded passing result.
            if (finSet == null || finSet.size() <= 0) {
                continue;
            }

            for (Iterator<Long> it = finSet.iterator(); it.hasNext(); ) {
                Long finId = it.next();
                // Matching scans the whole queried collection, not only records tied to this bill.
                // Several missing ids just set the same message again.
                List<DynamicObject> busBills = busCollection.stream().filter(t -> t.getLong("srcfinbillid") == finId).collect(Collectors.toList());
                if (busBills == null || busBills.size() == 0) {
                    result.setSuccess(false);
                    result.setErrorMessage(ResManager.loadKDString("未找到源财务单。", "BusArApSrcFinWoffDataCheck_0", "fi-arapcommon", new Object[0]));
                } else {
                    continue;
                }

            }
        }
        return results;
    }

    public Map<Long, List<Long>> loadNearTarBillIds(String entityNumber, String tarEntityNumber, Long[] ids) {
        Map<Long, List<Long>> resultMap = new HashMap<>(ids.length);
        // The table id loaded for the target entity is what findSourceNodes matches against each
        // node's main table id.
        TableDefine tableDefine = EntityMetadataCache.loadTableDefine(tarEntityNumber, tarEntityNumber);
        Long upTableId = tableDefine.getTableId();
        List<BFRowLinkDownNode> bfRowLinkDownNodes = BFTrackerServiceHelper.loadLinkDownNodes(entityNumber, "", ids);
        // A null or empty tracker result leaves the map empty, so every bill passes.
        if (bfRowLinkDownNodes != null && bfRowLinkDownNodes.size() >= 1) {
            for (Long id : ids) {
                // Tracker nodes are grouped per requested id by the bill id of their row.
                List<BFRowLinkDownNode> nodes = bfRowLinkDownNodes.stream().filter(bfRowLinkUpNode -> bfRowLinkUpNode.getRowId().getBillId().compareTo(id) == 0
                ).collect(Collectors.toList());
                List<Long> srcPks = new ArrayList<>(10);
                for (BFRowLinkDownNode node : nodes) {
                    List<BFRowLinkDownNode> sourceNodes = findSourceNodes(node, upTableId, id);
                    List<Long> pkList = sourceNodes.stream().map(srcNode -> srcNode.getRowId().getBillId()).collect(Collectors.toList());
                    srcPks.addAll(pkList);
                }
                // Ids with no downstream financial bill are left out of the map rather than mapped
                // to an empty list.
                if (!srcPks.isEmpty()) {
                    resultMap.put(id, srcPks);
                }
            }
        }
        return resultMap;
    }

    private List<BFRowLinkDownNode> findSourceNodes(BFRowLinkDownNode node, Long sMainTableId, Long id) {
        List<BFRowLinkDownNode> nodes = new ArrayList<>(10);
        // A node counts when it sits on the target table and is not the starting bill itself. Its
        // children are then not searched, so each branch yields only its nearest financial bill.
        // Any other node is searched through its child nodes recursively.
        if (node.getRowId().getMainTableId().compareTo(sMainTableId) == 0 && node.getRowId().getBillId().compareTo(id) != 0) {
            nodes.add(node);
        } else {
            for (BFRowLinkDownNode sNode : node.getTNodes().values()) {
                nodes.addAll(findSourceNodes(sNode, sMainTableId, id));
            }
        }
        return nodes;
    }
}
