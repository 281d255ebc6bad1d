/*
 * Checks whether the base quantities on suite-material lines of receivable finance bills
 * (ar_finarbill) or business bills (ar_busbill) stay within the limit returned by the inventory
 * service InvKitService.getMaxBaseQty. checkSuite calls getSuiteQtyMap, which uses buildParam to
 * pick suite lines, link each line to its sales-out row (directly or by tracing upstream links),
 * and sum audited history per core bill line. It then calls the remote service in a new
 * transaction and turns the reply into a remaining quantity per core bill line. checkSuite uses up
 * that remaining quantity line by line and reports the lines that exceed it. The three instance
 * maps are filled inside getSuiteQtyMap and read by checkSuite, and nothing clears them, so
 * entries carry over between calls on the same instance.
 */
package kd.fi.arapcommon.service;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.fi.arapcommon.consts.BillTypeConsts;
import kd.fi.arapcommon.enums.BillStatusEnum;
import kd.fi.arapcommon.model.BillModel;
import kd.fi.arapcommon.model.BillModelFactory;

public class ArApSuiteService {
    protected static Log logger = LogFactory.getLog(ArApSuiteService.class);

    private final String entityKey;
    private final BillModel billModel;

    /**
     * Material id to its suite flag, filled from the material's own "suite" property or, when that
     * isn't loaded, by initMaterialCache.
     */
    private final Map<Long, Boolean> materialCache = new HashMap<>(2);
    /**
     * Bill entry id to (sales-out bill id, sales-out entry id); every unsaved line has id 0, so
     * those lines share one key and the last write wins.
     */
    private final Map<Long, Tuple<Long, Long>> saloutMapping = new HashMap<>(2);
    /**
     * Sales-out entry id (the key of the service reply) to the core bill entry id whose quantity
     * limit applies.
     */
    private final Map<Long, Long> salout2CoreEntryMapping = new HashMap<>(2);

    /**
     * The bill model supplies the field keys (entry, material, source and core bill fields) for
     * this entity.
     */
    public ArApSuiteService(String entityKey) {
        this.entityKey = entityKey;
        this.billModel = BillModelFactory.getModel(entityKey);
    }

    /**
     * 校验套件
     *
     * @param dataEntities 数据包实体入参
     * @return 不可套件的数据包 Map<billNo, 序号int>
     */
    public Map<String, List<Integer>> checkSuite(ExtendedDataEntity[] dataEntities) {
        List<DynamicObject> billList = new ArrayList<>(dataEntities.length);
        Map<String, List<Integer>> unSuiteMap = new HashMap<>(2);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            billList.add(dataEntity.getDataEntity());
        }
        // Must run before the loop below, because it fills materialCache, saloutMapping and
        // salout2CoreEntryMapping, which the loop reads.
        Map<Long, BigDecimal> suiteQtyMap = getSuiteQtyMap(billList);

        // Null comes only when buildParam produced no request rows, so no line can be reported.
        if (suiteQtyMap == null) { // 无可校验数据
            return unSuiteMap;
        }

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            String billNo = dataEntity.getBillNo();
            DynamicObjectCollection entryColl = bill.getDynamicObjectCollection(billModel.ENTRY);
            for (DynamicObject entry : entryColl) {
                DynamicObject material = entry.getDynamicObject(billModel.E_MATERIAL);
                // Reads only the cache, so a material that buildParam never reached (for example
                // on a skipped bill) is treated as non-suite.
                if (material == null || !Boolean.TRUE.equals(materialCache.get(material.getLong("id")))) {
                    continue; // 非套件
                }
                long entryid = entry.getLong("id");
                Tuple<Long, Long> tuple = saloutMapping.get(entryid);
                // Lines with no sales-out mapping were not sent to the service and are not
                // checked.
                if (tuple != null) { // 根据FIAR单据行ID获取IMSO中的行ID

                    Long srcEntryId = tuple.item2;
                    // An unsaved line's key 0 may hold another unsaved line's tuple, so the line's
                    // own source entry id is used to find its core line.
                    if (entryid == 0L) { // 未保存的行取来源单据行ID
                        srcEntryId = entry.getLong(billModel.E_SOURCEBILLENTRYID);
                    }
                    Long coreBillEntryId = salout2CoreEntryMapping.get(srcEntryId);
                    if (coreBillEntryId == null) {
                        continue; // 非套件销售出库单来源
                    }

                    // The remaining quantity is shared by every line that maps to the same core
                    // bill line, across all bills in this batch.
                    BigDecimal maxBaseSuiteQty = suiteQtyMap.get(coreBillEntryId);
                    if (maxBaseSuiteQty == null) {
                        continue;
                    }
                    BigDecimal baseQty = entry.getBigDecimal(billModel.E_BASEUNITQTY);
                    // Compares magnitudes, so return lines with negative quantities are checked
                    // the same way. Example: remaining 10, lines of 4 then 7; 4 passes and leaves
                    // 6, and 7 > 6 is reported. A zero quantity is always reported.
                    if (baseQty.signum() == 0 || baseQty.abs().compareTo(maxBaseSuiteQty.abs()) > 0) {
                        handleUnSuiteMap(unSuiteMap, billNo, entry);
                    } else {
                        // Stores the reduced remainder so later lines against the same core line
                        // see what earlier lines used up.
                        maxBaseSuiteQty = maxBaseSuiteQty.subtract(baseQty);// cache qty
                        suiteQtyMap.put(coreBillEntryId, maxBaseSuiteQty);
                    }
                }
            }
        }
        return unSuiteMap;
    }

    /**
     * Groups the row sequence numbers of rejected lines under their bill number, keeping the order
     * in which they were found.
     */
    private void handleUnSuiteMap(Map<String, List<Integer>> unSuiteMap, String billNo, DynamicObject entry) {
        List<Integer> entrySeqs = unSuiteMap.get(billNo);
        if (entrySeqs == null) {
            entrySeqs = new ArrayList<>(2);
        }
        entrySeqs.add(entry.getInt("seq"));
        unSuiteMap.put(billNo, entrySeqs);
    }

    /**
     * 获取行套件可开票基本数量
     *
     * @param billList 数据包实体
     * @return Map<核心单据行id, 套件可开票基本数量>
     */
    public Map<Long, BigDecimal> getSuiteQtyMap(List<DynamicObject> billList) {
        // Keys read from each value map in the service reply.
        String maxOutBaseQty = "maxOutBaseQty";
        String mainBillEntryId = "mainBillEntryId";

        logger.info("ArApSuiteService entityKey:" + entityKey);
        Map<Long, BigDecimal> oldSuiteQtySumMap = new HashMap<>(2);
        List<Map<String, Object>> param = buildParam(billList, oldSuiteQtySumMap);
        // An empty request list means no bill line qualified, and the remote call is skipped.
        if (param.isEmpty()) { // 无核心单据类型，或者非套件单据
            logger.info("ArApSuiteService No Suite Bill!!!");
            return null;
        }

        Map<Long, Map<String, Object>> invokeResult;

        // The remote call runs in its own new transaction; on any failure that transaction is
        // marked for rollback and the exception is passed to the caller.
        try (TXHandle tx = TX.requiresNew("ArApSuiteService")) {
            try {
                logger.info("ArApSuiteService invoke begin. Params:" + JSON.toJSONString(param));
                invokeResult = (Map<Long, Map<String, Object>>) DispatchServiceHelper.invokeBizService(
                        "scmc", "im", "InvKitService", "getMaxBaseQty", new Object[]{param});
                logger.info("ArApSuiteService invoke end. Result:" + JSON.toJSONString(invokeResult));
            } catch (Exception e) {
                tx.markRollback();
                logger.error("ArApSuiteService invokeBizService e.getMessage:" + e.getMessage());
                throw e;
            }
        }

        Map<Long, BigDecimal> suiteQtyMap = new HashMap<>(invokeResult.size());

        // For finance bills the limit is reduced by quantities already on audited bills against
        // the same core line.
        if ("ar_finarbill".equals(entityKey)) { // 应收单需要考虑累计开票数量

            for (Map.Entry<Long, Map<String, Object>> entry : invokeResult.entrySet()) {
                Map<String, Object> value = entry.getValue();
                BigDecimal apiQty = (BigDecimal) value.get(maxOutBaseQty); // SM提供的累计出库基本数量
                Long coreBillEntryId = (Long) value.get(mainBillEntryId);
                salout2CoreEntryMapping.put(entry.getKey(), coreBillEntryId);

                // Several sales-out rows may point to one core line; only the first one met in
                // HashMap iteration order sets the limit, although every row is still mapped.
                if (suiteQtyMap.get(coreBillEntryId) != null) {
                    continue; // 同一核心单据行只计算一次
                }

                // 计算出本次可开票的数量
                BigDecimal oldSuiteQty = oldSuiteQtySumMap.computeIfAbsent(coreBillEntryId, v -> BigDecimal.ZERO); // 此核心单据行已审核的累计开票数量
                // Example: service limit 10 and audited history 6 give a remaining 4; a core line
                // with no history keeps the full 10.
                BigDecimal unVerifyBaseQty = apiQty.subtract(oldSuiteQty);
                suiteQtyMap.put(coreBillEntryId, unVerifyBaseQty);
            }
        } else { // 营销业务单不用考虑累计开票
            for (Map.Entry<Long, Map<String, Object>> entry : invokeResult.entrySet()) {
                Long coreBillEntryId = (Long) entry.getValue().get(mainBillEntryId);
                salout2CoreEntryMapping.put(entry.getKey(), coreBillEntryId);
                // Here every reply row writes its limit, so the last row iterated for a core line
                // wins.
                suiteQtyMap.put(coreBillEntryId, (BigDecimal) entry.getValue().get(maxOutBaseQty));
            }
        }

        logger.info("ArApSuiteService salout2CoreEntryMapping:" + JSON.toJSONString(salout2CoreEntryMapping));
        logger.info("ArApSuiteService VIPMSG suiteQtyMap:" + JSON.toJSONString(suiteQtyMap));
        return suiteQtyMap;
    }

    /**
     * Chooses the suite lines to check, resolves their sales-out source rows into saloutMapping,
     * and sums audited history per core entry id into oldSuiteQtySumMap (finance bills only). It
     * returns one request map per line that can be checked.
     */
    private List<Map<String, Object>> buildParam(List<DynamicObject> billList, Map<Long, BigDecimal> oldSuiteQtySumMap) {
        String billEntity = "billEntity";
        String billId = "billId";
        String billEntryId = "billEntryId";

        String salOutBillId = "salOutBillId";
        String salOutBillEntryId = "salOutBillEntryId";

        boolean isFinar = "ar_finarbill".equals(entityKey);
        boolean isBusar = "ar_busbill".equals(entityKey);

        List<Long> billIdList = new ArrayList<>(billList.size());
        List<Long> billEntryIdList = new ArrayList<>(billList.size());
        List<Long> coreBillIdList = new ArrayList<>(billList.size());
        List<Long> coreBillEntryIdList = new ArrayList<>(billList.size());

        List<DynamicObject> entryCheckList = new ArrayList<>(2);

        // The skip test groups as (finance bill and written off, transferred or borrow type) or
        // (business bill and adjusted).
        for (DynamicObject bill : billList) {
            // 已冲销、已转出、借货类应收单及调整的业务单不参与校验
            if (isFinar && (bill.getBoolean("iswrittenoff") || bill.getBoolean("istransfer")
                    || BillTypeConsts.ARFIN_BORROW.equals(bill.get("billtype.id")))
                    || isBusar && bill.getBoolean("isadjust")) {
                continue;
            }
            DynamicObjectCollection entryColl = bill.getDynamicObjectCollection(billModel.ENTRY);
            for (DynamicObject entry : entryColl) {
                DynamicObject material = entry.getDynamicObject(billModel.E_MATERIAL);
                if (material == null) {
                    continue;
                }

                Long materialid = material.getLong("id");
                Boolean isSuite = materialCache.get(materialid);
                // A cache miss with no loaded "suite" property loads every material in the batch
                // at once, then defaults to false if the material was not found.
                if (isSuite == null) {

                    if (material.containsProperty("suite")) {
                        isSuite = material.getBoolean("suite");
                        materialCache.put(materialid, isSuite);
                    } else {
                        initMaterialCache(billList);
                        isSuite = materialCache.getOrDefault(materialid, false);
                    }
                }
                if (!isSuite) {
                    continue;
                }

                // ar_busar 根据销售出库是否有套件信息来决策
                if (isFinar) {
                    // Only lines whose core bill passes isNeedCheck add their ids to the history
                    // query, but every finance suite line is kept for the request.
                    Object coreBillType = entry.get(billModel.E_COREBILLTYPE);
                    Long coreBillEntryid = entry.getLong(billModel.E_COREBILLENTRYID);
                    Long coreBillId = entry.getLong(billModel.E_COREBILLID);
                    if (isNeedCheck(coreBillType, coreBillId, coreBillEntryid)) {
                        coreBillIdList.add(coreBillId);
                        coreBillEntryIdList.add(coreBillEntryid);
                    }

                    entryCheckList.add(entry);
                    long entryId = entry.getLong("id");
                    // A sales-out source set on the header gives the mapping directly; other bills
                    // are traced through upstream links below.
                    if ("im_saloutbill".equals(bill.get(billModel.HEAD_SOURCEBILLTYPE))) {
                        saloutMapping.put(entryId, Tuple.create(entry.getLong(billModel.E_SOURCEBILLID), entry.getLong(billModel.E_SOURCEBILLENTRYID)));
                    } else {
                        billIdList.add(bill.getLong("id"));
                        billEntryIdList.add(entryId);
                    }
                } else if (isBusar) {
                    // Business bills are checked only when the header source type is sales-out.
                    if ("im_saloutbill".equals(bill.get(billModel.HEAD_SOURCEBILLTYPE))) {
                        entryCheckList.add(entry);
                    }
                }
            }
        }

        if (isFinar) {
            // Loads the upstream link trees only for the finance lines that were not mapped
            // directly.
            List<BFRowLinkUpNode> bfRowLinkUpNodes = BFTrackerServiceHelper.loadLinkUpNodes(entityKey, billModel.ENTRY, billIdList.toArray(new Long[0]), billEntryIdList.toArray(new Long[0]), OperateOption.create());
            if (bfRowLinkUpNodes != null && !bfRowLinkUpNodes.isEmpty()) {
                TableDefine tableDefine = EntityMetadataCache.loadTableDefine("im_saloutbill", "im_saloutbill");
                Long upTableId = tableDefine.getTableId();
                // Each line uses the first tree whose row entry id matches it and, from that tree,
                // the first sales-out ancestor found.
                for (Long entryId : billEntryIdList) {
                    Optional<BFRowLinkUpNode> entryNodeOptional = bfRowLinkUpNodes.stream()
                            .filter(bfRowLinkUpNode -> bfRowLinkUpNode.getRowId().getEntryId().compareTo(entryId) == 0)
                            .findFirst();
                    if (entryNodeOptional.isPresent()) {
                        BFRowLinkUpNode entryNode = entryNodeOptional.get();
                        List<BFRowLinkUpNode> sourceNodes = findSourceEntryNodes(entryNode, upTableId, entryId);
                        if (!ObjectUtils.isEmpty(sourceNodes)) {
                            BFRowId rowId = sourceNodes.get(0).getRowId();
                            saloutMapping.put(entryId, Tuple.create(rowId.getBillId(), rowId.getEntryId()));
                        }
                    }
                }
            }

            if (!coreBillEntryIdList.isEmpty()) {
                String baseUnitQtyKey = "entry.e_baseunitqty";
                // The two "in" filters are applied separately, so any audited line whose core bill
                // id and core entry id are each in the lists is counted; totals are keyed by core
                // entry id only.
                DynamicObjectCollection oldBillColl = QueryServiceHelper.query(entityKey,
                        "id,billstatus,billtype,entry.id,entry.corebillid,entry.corebillentryid," + baseUnitQtyKey,
                        new QFilter[]{
                                new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()),
                                new QFilter("istransfer", "=", Boolean.FALSE),
                                new QFilter("billtype", "!=", BillTypeConsts.ARFIN_BORROW),
                                new QFilter("entry.corebillid", "in", coreBillIdList),
                                new QFilter("entry.corebillentryid", "in", coreBillEntryIdList)
                        });

                if (!oldBillColl.isEmpty()) { // 查询历史已审核已开票记录
                    for (DynamicObject oldBill : oldBillColl) {
                        // Each result row is one bill line, so quantities from every line of every
                        // matching bill add into the total for that core entry.
                        long corebillentryid = oldBill.getLong("entry.corebillentryid");
                        BigDecimal baseUnitQty = oldBill.getBigDecimal(baseUnitQtyKey);
                        BigDecimal entryQty = oldSuiteQtySumMap.computeIfAbsent(corebillentryid, v -> BigDecimal.ZERO);
                        entryQty = entryQty.add(baseUnitQty);
                        oldSuiteQtySumMap.put(corebillentryid, entryQty);
                    }
                    logger.info("ArApSuiteService data on the way. oldSuiteQtySumMap:" + JSON.toJSONString(oldSuiteQtySumMap));
                }
            }
        }

        List<Map<String, Object>> params = new ArrayList<>(entryCheckList.size());
        for (DynamicObject entry : entryCheckList) {

            Map<String, Object> param = new HashMap<>(2);
            Object coreBillType = entry.get(billModel.E_COREBILLTYPE);
            Long coreBillEntryid = entry.getLong(billModel.E_COREBILLENTRYID);
            Long coreBillId = entry.getLong(billModel.E_COREBILLID);
            // Core bill fields are added only when isNeedCheck passes; otherwise the request
            // carries only the sales-out ids.
            if (isNeedCheck(coreBillType, coreBillId, coreBillEntryid)) {
                param.put(billEntity, coreBillType);
                param.put(billId, coreBillId);
                param.put(billEntryId, coreBillEntryid);
            }

            Long entryId = entry.getLong("id");
            // Finance lines without a resolved sales-out row are left out of the request.
            if (isFinar) { // 应收来源于IMSO
                Tuple<Long, Long> tuple = saloutMapping.get(entryId);
                if (tuple != null) {
                    param.put(salOutBillId, tuple.item1);
                    param.put(salOutBillEntryId, tuple.item2);
                    params.add(param);
                }
            } else { // 营销业务单直接来源IMSO
                // Business lines always record their direct source as the sales-out mapping and
                // are always sent.
                Long srcBillId = entry.getLong(billModel.E_SOURCEBILLID);
                Long srcBillEntryId = entry.getLong(billModel.E_SOURCEBILLENTRYID);
                saloutMapping.put(entryId, Tuple.create(srcBillId, srcBillEntryId));

                param.put(salOutBillId, srcBillId);
                param.put(salOutBillEntryId, srcBillEntryId);
                params.add(param);
            }
        }
        return params;
    }

    /**
     * Depth-first search down the source nodes. A branch stops at the first node in the given main
     * table whose entry id differs from the starting line, so the starting line itself is never
     * returned.
     */
    private List<BFRowLinkUpNode> findSourceEntryNodes(BFRowLinkUpNode node, Long sMainTableId, Long entryId) {
        List<BFRowLinkUpNode> nodes = new ArrayList<>(2);
        BFRowId rowId = node.getRowId();
        if (rowId.getMainTableId().compareTo(sMainTableId) == 0 && rowId.getEntryId().compareTo(entryId) != 0) {
            nodes.add(node);
        } else {
            for (BFRowLinkUpNode sNode : node.getSNodes().values()) {
                nodes.addAll(findSourceEntryNodes(sNode, sMainTableId, entryId));
            }
        }

        return nodes;
    }

    /**
     * True only for nonzero core bill and entry ids whose core bill type is sm_salorder or
     * sm_returnapply.
     */
    private boolean isNeedCheck(Object coreBillType, Long coreBillId, Long coreBillEntryid) {
        return coreBillId != null && coreBillId != 0L
                && coreBillEntryid != null && coreBillEntryid != 0L
                && ("sm_salorder".equals(coreBillType) || "sm_returnapply".equals(coreBillType));
    }

    /**
     * Gathers every material id from all entries in the batch and caches their suite flags in a
     * single lookup.
     */
    private void initMaterialCache(List<DynamicObject> billList) {
        Set<Object> idSet = new HashSet<>();
        for (DynamicObject bill : billList) {
            DynamicObjectCollection entryColl = bill.getDynamicObjectCollection(billModel.ENTRY);
            for (DynamicObject entry : entryColl) {
                DynamicObject material = entry.getDynamicObject(billModel.E_MATERIAL);
                if (material == null) {
                    continue;
                }
                Long id = material.getLong("id");
                idSet.add(id);
            }
        }
        // Materials that are not found get no cache entry, so a later miss on them triggers this
        // reload again.
        Map<Object, DynamicObject> materialMap = BusinessDataServiceHelper.loadFromCache("bd_material", "id,suite", new QFilter[]{new QFilter("id", "in", idSet)});
        for (DynamicObject material : materialMap.values()) {
            materialCache.put(material.getLong("id"), material.getBoolean("suite"));
        }
    }

}
