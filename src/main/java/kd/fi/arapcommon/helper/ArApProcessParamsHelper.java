/*
 * Builds parameter maps that carry receivable and payable bill figures back to upstream sales
 * orders, sales contracts, purchase orders, purchase contracts and subcontract orders. Each
 * builder walks the given bills and their entries, keeps only entries whose core bill has the
 * wanted type and nonzero bill and entry ids, and writes one map per kept entry. The isAudit or
 * isSettle flag picks the sign, so a reversal sends the same keys with negated figures. An
 * internal-unit flag comes from AsstactHelper, keyed by the contact id. The sales builders only
 * append to a list the caller owns, while writeBackScmcBill also calls Settle4ScmcHelper itself.
 */
package kd.fi.arapcommon.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.consts.BillTypeConsts;
import kd.fi.arapcommon.enums.BillSrcTypeEnum;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 * @Desc: 对外单据参数构造
 */
public class ArApProcessParamsHelper {

    /**
     * Used only by writeBackScmcBill, to log that parameter building has started.
     */
    private static final Log logger = LogFactory.getLog(ArApProcessParamsHelper.class);

    /**
     * 构造回写销售订单、销售合同的参数
     *
     * @param params   回用 存放参数的list
     * @param entities 待处理的数据库entity
     */
    public static void processArToSm(List<Map<String, Object>> params, DynamicObject[] entities, boolean isAudit) {
        // Keyed by asstact id; any contact absent from this map is treated as not internal through
        // getOrDefault further down.
        Map<Long, Boolean> assactInterMap = AsstactHelper.isExistInternalBusinessUnit(entities);
        // 上游单据查询
        Set<Long> billIdSet = new HashSet<>(8);
        // Both sets gather every header id and entry id, so one BOTP lookup can cover the whole
        // batch instead of one lookup per bill.
        Set<Long> billEntryIdSet = new HashSet<>(8);
        for (DynamicObject entity : entities) {
            billIdSet.add(entity.getLong("id"));
            DynamicObjectCollection entryColl = entity.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entryColl) {
                billEntryIdSet.add(entry.getLong("id"));
            }
        }
        // The result is read by header id below; a bill with no key or an empty list has no
        // nearest im_saloutbill upstream.
        Map<Long, List<Long>> upBillMaps = BOTPHelper.loadNearUpBillIds("ar_finarbill", "entry", billIdSet.toArray(new Long[0]), billEntryIdSet.toArray(new Long[0]), "im_saloutbill");
        for (DynamicObject bill : entities) {
            // 借方调整单，或上游有销售出库单的单据才处理
            boolean isAdjust = BillTypeConsts.ARFIN_BORROW.equals(bill.getLong("billtype.id"));
            // 是否压差单
            boolean isPremimum = bill.getBoolean("ispremium");
            Long billId = bill.getLong("id");
            // A bill qualifies when it has the ARFIN_BORROW bill type or has a nearest sales
            // outbound upstream, and it never qualifies when ispremium is set. For example, a
            // plain bill with no upstream list adds nothing, even if its entries point at a sales
            // order.
            if ((isAdjust || (!isAdjust && !ObjectUtils.isEmpty(upBillMaps.get(billId)))) && !isPremimum) {
                DynamicObject currency = bill.getDynamicObject("currency");
                Long settleOrgId = bill.getLong("org.id");
                Long asstactId = bill.getLong("asstact.id");
                // Looked up once per bill, because every entry of the bill shares the same
                // contact.
                Boolean isExistInternal = assactInterMap.getOrDefault(asstactId, Boolean.FALSE);
                DynamicObjectCollection entryCol = bill.getDynamicObjectCollection("entry");
                for (DynamicObject entryInfo : entryCol) {
                    // 主单据类型
                    String coreBillType = entryInfo.getString("e_corebilltype");
                    Long coreBillId = entryInfo.getLong("corebillid");
                    Long coreBillEntryId = entryInfo.getLong("corebillentryid");
                    // 基本单位 数量（应收来源）
                    BigDecimal baseQty = isAudit ? entryInfo.getBigDecimal("e_baseunitqty") : entryInfo.getBigDecimal("e_baseunitqty").negate();
                    // 价税合计（应收金额）
                    BigDecimal recAmount = isAudit ? entryInfo.getBigDecimal("e_recamount") : entryInfo.getBigDecimal("e_recamount").negate();
                    // The contract fields are copied into the map unchanged; only quantity and
                    // amount depend on isAudit.
                    Long conbillid = entryInfo.getLong("e_conbillid");
                    Long conbillentryid = entryInfo.getLong("e_conbillentryid");
                    String conbillentity = entryInfo.getString("e_conbillentity.number");
                    // 组装参数(回写销售订单、销售合同)
                    if (!(coreBillId == 0L || coreBillEntryId == 0L) && ("sm_salorder".equals(coreBillType) || "conm_salcontract".equals(coreBillType))) {
                        // wbtype tells the two targets apart: sm_salorder gives "salorder", and
                        // conm_salcontract, the only other type that reaches here, gives
                        // "salcontract".
                        String wbType = "sm_salorder".equals(coreBillType) ? "salorder" : "salcontract";
                        Map<String, Object> map = new HashMap<>(8);
                        map.put("arinternalasst", isExistInternal);
                        map.put("arasstactid", asstactId);
                        map.put("arsettleorgid", settleOrgId);
                        map.put("arMainBillEntity", coreBillType);
                        map.put("soid", coreBillId);
                        map.put("soentryid", coreBillEntryId);
                        map.put("baseqty", baseQty);
                        // The amount is rounded to the currency's amtprecision with HALF_UP, which
                        // rounds ties away from zero. With precision 2, 10.125 becomes 10.13 and
                        // the negated -10.125 becomes -10.13. The base quantity is not rounded.
                        map.put("amount", recAmount.setScale(currency.getInt("amtprecision"), RoundingMode.HALF_UP));
                        map.put("conbillentity", conbillentity);
                        map.put("conbillid", conbillid);
                        map.put("conbillentryid", conbillentryid);
                        map.put("wbtype", wbType);
                        map.put("ArApBillId", bill.getLong("id"));
                        params.add(map);
                    }
                }
            }
        }
    }


    /**
     * 结算 - 构造回写销售订单的参数
     *
     * @param params   参数构造结果
     * @param entities DB data
     * @param isAudit  入参表识
     */
    public static void processRevcfmToSmParams(List<Map<String, Object>> params, DynamicObject[] entities, boolean isAudit) {
        // 获取上游信息
        Map<Long, Long> billTypeMap = new HashMap<>(8);
        // These lists feed one sm_salorder query; an entry is kept only when its core bill is a
        // sales order with nonzero ids.
        List<Long> orderIds = new ArrayList<>(8);
        List<Long> orderEntryIds = new ArrayList<>(8);
        // Links each confirmation entry id to the sales order entry it comes from, so the order's
        // line type can be mapped back onto the confirmation entry.
        Map<Long, Long> revcfmEntryIdAndOrderEntryId = new HashMap<>(8);
        for (DynamicObject entity : entities) {
            DynamicObjectCollection entries = entity.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entries) {
                long entryId = entry.getLong("id");
                long coreBillId = entry.getLong("e_corebillid");
                long coreBillEntryId = entry.getLong("e_corebillentryid");
                String coreBillType = entry.getString("e_corebilltype");
                // 只收集核心单据为销售订单的分录
                if (!(coreBillId == 0L || coreBillEntryId == 0L) && "sm_salorder".equals(coreBillType)) {
                    orderIds.add(coreBillId);
                    orderEntryIds.add(coreBillEntryId);
                    revcfmEntryIdAndOrderEntryId.put(entryId, coreBillEntryId);
                }
            }
        }
        // Holds confirmation entry id to order line service-attribute number. Entries with no key
        // here fall into the skip path of the no-line-type branch below.
        Map<Long, String> revcfmEntryIdAndOrderEntryLineType = new HashMap<>(8);
        if (orderIds.size() > 0 && orderEntryIds.size() > 0) {
            // Filtering on both id and billentry.id returns one row per matching order entry, so
            // billentry.id identifies the row.
            DynamicObjectCollection orders = QueryServiceHelper.query("sm_salorder", "id,billentry.id,billentry.linetype.serviceattribute.number",
                    new QFilter[]{
                            new QFilter("id", "in", orderIds),
                            new QFilter("billentry.id", "in", orderEntryIds),
                    });
            for (DynamicObject order : orders) {
                long orderEntryId = order.getLong("billentry.id");
                String lineType = order.getString("billentry.linetype.serviceattribute.number");
                // Every stored pair is scanned for each order row, so several confirmation entries
                // that point to the same order entry all receive that entry's line type.
                for (Map.Entry<Long, Long> mapEntry : revcfmEntryIdAndOrderEntryId.entrySet()) {
                    Long key = mapEntry.getKey();
                    Long value = mapEntry.getValue();
                    if (orderEntryId == value) {
                        revcfmEntryIdAndOrderEntryLineType.put(key, lineType);
                    }
                }
            }
        }
        // 应收单首次查询
        Set<Long> srcFinArIds = Arrays.stream(entities).filter(entity -> "ar_finarbill".equals(entity.getString("sourcebilltype")))
                .map(entity -> entity.getLong("sourcebillid")).collect(Collectors.toSet());
        // A bill whose source is a receivable stores that receivable's bill type under the
        // receivable id, which equals the bill's own sourcebillid.
        DynamicObjectCollection finArBillCol = QueryServiceHelper.query("ar_finarbill", "id,billtype", new QFilter[]{new QFilter("id", "in", srcFinArIds)});
        for (DynamicObject finArBillInfo : finArBillCol) {
            billTypeMap.put(finArBillInfo.getLong("id"), finArBillInfo.getLong("billtype"));
        }
        // 应收确认单暂存一下ID
        Set<Long> srcArRevcfmIds = Arrays.stream(entities).filter(entity -> "ar_revcfmbill".equals(entity.getString("sourcebilltype")))
                .map(entity -> entity.getLong("sourcebillid")).collect(Collectors.toSet());
        // A bill whose source is another confirmation bill needs one more hop: that confirmation
        // bill's own sourcebillid leads to the receivable.
        DynamicObjectCollection arRevcfmBillCol = QueryServiceHelper.query("ar_revcfmbill", "id,sourcebillid",
                new QFilter[]{new QFilter("id", "in", srcArRevcfmIds)});
        Map<Long, Long> idSrcIdMap = new HashMap<>(8);
        for (DynamicObject arRevcfmBillInfo : arRevcfmBillCol) {
            // The key and value are inverted here, receivable id to confirmation id, so the
            // receivable rows read next can be traced back to the confirmation bill.
            idSrcIdMap.put(arRevcfmBillInfo.getLong("sourcebillid"), arRevcfmBillInfo.getLong("id"));
        }
        // 获取应收确认单的应收单信息
        DynamicObjectCollection finalFinArBillCol = QueryServiceHelper.query("ar_finarbill", "id,billtype",
                new QFilter[]{new QFilter("id", "in", idSrcIdMap.keySet())});
        for (DynamicObject billInfo : finalFinArBillCol) {
            Long billId = billInfo.getLong("id");
            Long billTypeId = billInfo.getLong("billtype");
            // The bill type is stored under the upstream confirmation id, which is the current
            // bill's sourcebillid. Example: bill A has source confirmation R (id 5), and R has
            // source receivable F (id 9) of type T. That gives idSrcIdMap {9→5}, then billTypeMap
            // {5→T}, and A finds T.
            billTypeMap.put(idSrcIdMap.get(billId), billTypeId);
        }
        Map<Long, Boolean> assactInterMap = AsstactHelper.isExistInternalBusinessUnit(entities);
        for (DynamicObject bill : entities) {
            // 来源单据，应收单or应收确认单
            Long sourceBillId = bill.getLong("sourcebillid");
            // 来源单据类型为借方调整单时，销售出库行也回写
            Long billTypeId = billTypeMap.getOrDefault(sourceBillId, 0L);
            // If no source bill type was found, the default 0 makes this false, so the bill is
            // treated as a non-adjustment bill.
            boolean isAdjust = BillTypeConsts.ARFIN_BORROW.equals(billTypeId);

            DynamicObject currency = bill.getDynamicObject("currency");
            Long settleOrgId = bill.getLong("org.id");
            Long asstactId = bill.getLong("asstact.id");
            Boolean isExistInternal = assactInterMap.getOrDefault(asstactId, Boolean.FALSE);

            DynamicObjectCollection entryCol = bill.getDynamicObjectCollection("entry");
            for (DynamicObject entryInfo : entryCol) {
                long entryId = entryInfo.getLong("id");
                // The entry's own line type wins. Only when it is null does the method use the
                // sales order line type gathered above.
                DynamicObject lineTypeInfo = entryInfo.getDynamicObject("linetype");
                // 非核销生成的单据按行类型的服务属性过滤
                if (!BillSrcTypeEnum.VERIFY.getValue().equals(bill.getString("billsrctype"))) {
                    if (lineTypeInfo != null) {
                        // 行类型中能使用 取行类型
                        DynamicObject serviceaTtributeInfo = lineTypeInfo.getDynamicObject("serviceattribute");
                        // If the line type has no service attribute, the entry adds nothing.
                        if (serviceaTtributeInfo != null) {
                            String serviceNumber = serviceaTtributeInfo.getString("number");
                            // 首先销售出库不是调整单才执行
                            if (isAdjust || !"1001".equals(serviceNumber)) {
                                String coreBillType = entryInfo.getString("e_corebilltype");
                                Long coreBillId = entryInfo.getLong("e_corebillid");
                                Long coreBillEntryId = entryInfo.getLong("e_corebillentryid");
                                // 确认数量（结算单位）
                                BigDecimal confirmQty = entryInfo.getBigDecimal("e_confirmqty");
                                // 销售单位 - 结算单位 ~ 换算率(e_unitcoefficient)
                                BigDecimal unitcoefficient = entryInfo.getBigDecimal("e_unitcoefficient");
                                // 把销售单位换算率 -> 基本单位 保持参数传递的一致性
                                BigDecimal baseQty = isAudit ? confirmQty.multiply(unitcoefficient) : confirmQty.multiply(unitcoefficient).negate();
                                // 价税合计（应收金额）
                                BigDecimal confirmAmt = isAudit ? entryInfo.getBigDecimal("e_confirmamt") : entryInfo.getBigDecimal("e_confirmamt").negate();
                                // 组装参数(回写销售订单)
                                if (!(coreBillId == 0L || coreBillEntryId == 0L) && "sm_salorder".equals(coreBillType)) {
                                    // The base quantity is the confirmed quantity times
                                    // e_unitcoefficient. For example, 3 × 12 gives 36 on audit and
                                    // -36 otherwise. Unlike processArToSm, these maps carry no
                                    // wbtype or contract keys.
                                    Map<String, Object> map = new HashMap<>(8);
                                    map.put("arinternalasst", isExistInternal);
                                    map.put("arasstactid", asstactId);
                                    map.put("arsettleorgid", settleOrgId);
                                    map.put("arMainBillEntity", coreBillType);
                                    map.put("soid", coreBillId);
                                    map.put("soentryid", coreBillEntryId);
                                    map.put("baseqty", baseQty);
                                    map.put("amount", confirmAmt.setScale(currency.getInt("amtprecision"), RoundingMode.HALF_UP));
                                    map.put("ArApBillId", bill.getLong("id"));
                                    params.add(map);
                                }
                            }
                        }
                    } else {
                        // 获取销售订单的行类型的 服务属性
                        String lineTypeServiceNum = revcfmEntryIdAndOrderEntryLineType.get(entryId);
                        // 查询不到行类型服务属性 || 非调整 && 行类型为销售出库 跳过单据处理
                        if (!(EmptyUtils.isEmpty(lineTypeServiceNum) || (!isAdjust && "1001".equals(lineTypeServiceNum)))) {
                            // This branch is reached only when the order line's service attribute
                            // was found and is not "1001", or when the bill is an adjustment. An
                            // entry whose core bill was not a sales order never has a key in the
                            // map, so it is skipped here.
                            String coreBillType = entryInfo.getString("e_corebilltype");
                            Long coreBillId = entryInfo.getLong("e_corebillid");
                            Long coreBillEntryId = entryInfo.getLong("e_corebillentryid");
                            // 确认数量（结算单位）
                            BigDecimal confirmQty = entryInfo.getBigDecimal("e_confirmqty");
                            // 销售单位 - 结算单位 ~ 换算率(e_unitcoefficient)
                            BigDecimal unitcoefficient = entryInfo.getBigDecimal("e_unitcoefficient");
                            // 把销售单位换算率 -> 基本单位 保持参数传递的一致性
                            BigDecimal baseQty = isAudit ? confirmQty.multiply(unitcoefficient) : confirmQty.multiply(unitcoefficient).negate();
                            // 价税合计（应收金额）
                            BigDecimal confirmAmt = isAudit ? entryInfo.getBigDecimal("e_confirmamt") : entryInfo.getBigDecimal("e_confirmamt").negate();
                            // 组装参数(回写销售订单)
                            if (!(coreBillId == 0L || coreBillEntryId == 0L) && "sm_salorder".equals(coreBillType)) {
                                Map<String, Object> map = new HashMap<>(8);
                                map.put("arinternalasst", isExistInternal);
                                map.put("arasstactid", asstactId);
                                map.put("arsettleorgid", settleOrgId);
                                map.put("arMainBillEntity", coreBillType);
                                map.put("soid", coreBillId);
                                map.put("soentryid", coreBillEntryId);
                                map.put("baseqty", baseQty);
                                map.put("amount", confirmAmt.setScale(currency.getInt("amtprecision"), RoundingMode.HALF_UP));
                                map.put("ArApBillId", bill.getLong("id"));
                                params.add(map);
                            }
                        }
                    }
                } else {
                    // In the verification branch, every entry pointing at a sales order with
                    // nonzero ids yields a map, whatever its line type.
                    String coreBillType = entryInfo.getString("e_corebilltype");
                    Long coreBillId = entryInfo.getLong("e_corebillid");
                    Long coreBillEntryId = entryInfo.getLong("e_corebillentryid");
                    // 确认数量（结算单位）
                    BigDecimal confirmQty = entryInfo.getBigDecimal("e_confirmqty");
                    // 销售单位 - 结算单位 ~ 换算率(e_unitcoefficient)
                    BigDecimal unitcoefficient = entryInfo.getBigDecimal("e_unitcoefficient");
                    // 把销售单位换算率 -> 基本单位 保持参数传递的一致性
                    BigDecimal baseQty = isAudit ? confirmQty.multiply(unitcoefficient) : confirmQty.multiply(unitcoefficient).negate();
                    // 价税合计（应收金额）
                    BigDecimal confirmAmt = isAudit ? entryInfo.getBigDecimal("e_confirmamt") : entryInfo.getBigDecimal("e_confirmamt").negate();
                    // 组装参数(回写销售订单)
                    if (!(coreBillId == 0L || coreBillEntryId == 0L) && "sm_salorder".equals(coreBillType)) {
                        Map<String, Object> map = new HashMap<>(8);
                        map.put("arinternalasst", isExistInternal);
                        map.put("arasstactid", asstactId);
                        map.put("arsettleorgid", settleOrgId);
                        map.put("arMainBillEntity", coreBillType);
                        map.put("soid", coreBillId);
                        map.put("soentryid", coreBillEntryId);
                        map.put("baseqty", baseQty);
                        map.put("amount", confirmAmt.setScale(currency.getInt("amtprecision"), RoundingMode.HALF_UP));
                        map.put("ArApBillId", bill.getLong("id"));
                        params.add(map);
                    }
                }
            }
        }
    }

    /**
     * 结算 - 构造回写销售订单的参数 已弃用
     *
     * @param params   参数构造结果
     * @param entities DB data
     * @param isAudit  入参表识
     */
    @Deprecated
    public static void processRevcfmToSmParam(List<Map<String, Object>> params, DynamicObject[] entities, boolean isAudit) {
        // Ids are gathered as raw objects because getSalOutVerifyBillIds takes Object[] for its IN
        // filter.
        Object[] ids = Arrays.stream(entities).map(entity -> entity.get("id")).toArray();
        // 查询是否关联了出库核销记录
        Set<Long> salOutVerifyBillIds = getSalOutVerifyBillIds(ids);
        // 拿被核销的应收单去找应收确认单有没有生成出库后确认金额的记录
        Object[] srcIds = Arrays.stream(entities).filter(entity -> entity.getBoolean("iswrittenoff")).map(entity -> entity.get("sourcebillid")).toArray();
        // The sources of written-off bills are checked too, so a bill is also excluded when its
        // source receivable is tied to a sales outbound verification.
        salOutVerifyBillIds.addAll(getSalOutVerifyBillIds(srcIds));
        Map<Long, Boolean> assactInterMap = AsstactHelper.isExistInternalBusinessUnit(entities);
        for (DynamicObject bill : entities) {
            Long billId = bill.getLong("id");
            Long sourceBillId = bill.getLong("sourcebillid");
            // A bill is skipped when either its own id or its source id appears in the
            // verification results; otherwise each sales order entry yields a map.
            if (!salOutVerifyBillIds.contains(billId) && !salOutVerifyBillIds.contains(sourceBillId)) {
                DynamicObject currency = bill.getDynamicObject("currency");
                Long settleOrgId = bill.getLong("org.id");
                Long asstactId = bill.getLong("asstact.id");
                Boolean isExistInternal = assactInterMap.getOrDefault(asstactId, Boolean.FALSE);
                DynamicObjectCollection entryCol = bill.getDynamicObjectCollection("entry");
                for (DynamicObject entryInfo : entryCol) {
                    // 主单据类型
                    String coreBillType = entryInfo.getString("e_corebilltype");
                    Long coreBillId = entryInfo.getLong("e_corebillid");
                    Long coreBillEntryId = entryInfo.getLong("e_corebillentryid");
                    // 确认数量（应收数量）
                    BigDecimal confirmQty = entryInfo.getBigDecimal("e_confirmqty");
                    // The coefficient converts the confirmed quantity into the base unit, matching
                    // the baseqty meaning used by the other builders.
                    BigDecimal unitcoefficient = entryInfo.getBigDecimal("e_unitcoefficient");
                    // 把销售单位换算率 -> 基本单位 保持参数传递的一致性
                    BigDecimal baseQty  = isAudit ? confirmQty.multiply(unitcoefficient) : confirmQty.multiply(unitcoefficient).negate();
                    // 价税合计（应收金额）
                    BigDecimal confirmAmt = isAudit ? entryInfo.getBigDecimal("e_confirmamt") : entryInfo.getBigDecimal("e_confirmamt").negate();
                    // 组装参数(回写销售订单)
                    if (!(coreBillId == 0L || coreBillEntryId == 0L) && "sm_salorder".equals(coreBillType)) {
                        Map<String, Object> map = new HashMap<>(8);
                        map.put("arinternalasst", isExistInternal);
                        map.put("arasstactid", asstactId);
                        map.put("arsettleorgid", settleOrgId);
                        map.put("arMainBillEntity", coreBillType);
                        map.put("soid", coreBillId);
                        map.put("soentryid", coreBillEntryId);
                        map.put("baseqty", baseQty);
                        map.put("amount", confirmAmt.setScale(currency.getInt("amtprecision"), RoundingMode.HALF_UP));
                        map.put("ArApBillId", bill.getLong("id"));
                        params.add(map);
                    }
                }
            }
        }
    }

    /**
     * 查询关联了销售出库核销记录的单据
     * @param billIds BillId
     * @return Set<Long>
     */
    @Deprecated
    public static Set<Long> getSalOutVerifyBillIds(Object[] billIds) {
        // A mutable set is returned even for empty input, because processRevcfmToSmParam calls
        // addAll on the first result.
        Set<Long> salOutIds = new HashSet<>(8);

        // Null or empty input returns before any query is run.
        if (billIds == null || billIds.length == 0) {
            return salOutIds;
        }
        QFilter asstFilter = new QFilter("entry.e_billid", "in", billIds);
        // The bill-id filter is combined with the verify-record filter that ArApXDBHelper builds
        // for ar_revcfmbill.
        QFilter commonFilter = ArApXDBHelper.getVerifyRecordXDBFilter("ar_revcfmbill", billIds, true);
        asstFilter.and(commonFilter);
        List<String> relationList = Arrays.asList("arsalout", "arsalreturn");
        // Only verify records whose relation is arsalout or arsalreturn count as sales outbound
        // verification.
        QFilter relationFilter = new QFilter("verifyrelation", "in", relationList);

        // The DataSet is a streamed result, so it is closed in the finally block even if reading a
        // row throws.
        DataSet vr4Assts = QueryServiceHelper.queryDataSet("queryVR4Asst",
                "ar_verifyrecord", "id,entry.e_billid", new QFilter[]{asstFilter.and(relationFilter)}, null);

        try {
            for (Row vr4Asst : vr4Assts) {
                // A bill that appears in several records or entries is stored once, because the
                // result is a Set.
                salOutIds.add(vr4Asst.getLong("entry.e_billid"));
            }
        } finally {
            vr4Assts.close();
        }
        return salOutIds;
    }

    /**
     * 采购业务反写
     * @param entities {@link DynamicObject} 处理的单据实体
     */
    public static void writeBackScmcBill(DynamicObject[] entities, boolean isSettle) {
        // step. 校验是否调整单，其他单据类型不处理
        DynamicObject[] adjustBills = Arrays.stream(entities).filter(entity -> "ApFin_borr_BT_S".equals(entity.getString("billtypeid.number"))).toArray(DynamicObject[]::new);
        // Only bills whose billtypeid number is ApFin_borr_BT_S are processed; if none are
        // present, no parameters are built and no write-back is called.
        if (EmptyUtils.isEmpty(adjustBills)) {
            return;
        }
        logger.info("writeBackScmcBill - begin to structure write back param ");
        List<Map<String, Object>> writePurOrderParam = new ArrayList<>(64);
        List<Map<String, Object>> writeScpoOrderParam = new ArrayList<>(64);
        List<Map<String, Object>> writeContractParam = new ArrayList<>(64);
        // The internal flags are computed from the adjustment bills only, since the other bills
        // are never read again.
        Map<Long, Boolean> assactInterMap = AsstactHelper.isExistInternalBusinessUnit(adjustBills);

        for (DynamicObject adjustBill : adjustBills) {
            long asstactId = adjustBill.getLong("asstact.id");
            Boolean isExistInternal = assactInterMap.getOrDefault(asstactId, Boolean.FALSE);
            // Payable adjustment bills keep their lines in detailentry, not in entry as the
            // receivable builders do.
            DynamicObjectCollection detailEntry = adjustBill.getDynamicObjectCollection("detailentry");
            for (DynamicObject detail : detailEntry) {
                long coreBillId = detail.getLong("corebillid");
                long coreBillEntryId = detail.getLong("corebillentryid");
                String coreBillType = detail.getString("corebilltype");
                long orgId = adjustBill.getLong("org.id");
                long conBillId = detail.getLong("e_conbillid");
                long conBillEntryId = detail.getLong("e_conbillentryid");
                BigDecimal baseUnitQty = detail.getBigDecimal("e_baseunitqty");
                // Only the amount changes sign with isSettle; baseqty and qty are passed with the
                // sign they are stored with.
                BigDecimal amount = BigDecimal.ZERO;
                // 反向参数取反
                if (isSettle) {
                    amount = detail.getBigDecimal("e_pricetaxtotal");
                } else {
                    amount = detail.getBigDecimal("e_pricetaxtotal").negate();
                }
                // 构造合同参数
                if ("conm_purcontract".equals(coreBillType) || "pm_purorderbill".equals(coreBillType)) {
                    Map<String, Object> param = new HashMap<>(8);
                    param.put("apinternalasst", isExistInternal);
                    param.put("apasstactid", asstactId);
                    param.put("apsettleorgid", orgId);
                    param.put("apMainBillEntity", coreBillType);
                    param.put("poid", coreBillId);
                    param.put("poentryid", coreBillEntryId);
                    param.put("baseqty", baseUnitQty);
                    param.put("amount", amount);
                    param.put("conbillentity", detail.getString("e_conbillentity.number"));
                    param.put("conbillid", conBillId);
                    param.put("conbillentryid", conBillEntryId);
                    writeContractParam.add(param);
                }
                // 校验是否是采购订单
                if ("pm_purorderbill".equals(coreBillType) || "sctm_scpo".equals(coreBillType)) {
                    // Here continue only skips the order map; a contract map for the same line, if
                    // any, was already added above.
                    if (0 == coreBillId || 0 == coreBillEntryId) {
                        continue;
                    }
                    Map<String, Object> param = new HashMap<>(8);
                    param.put("mainbillid", coreBillId);
                    param.put("mainbillentryid", coreBillEntryId);
                    param.put("mainbillentity", coreBillType);
                    param.put("internal_company", isExistInternal);
                    param.put("settleorgid", orgId);
                    param.put("supplierid", asstactId);
                    // 取反处理
                    param.put("amount", amount);
                    param.put("baseqty", baseUnitQty);
                    // baseUnitQty 库存基本单位 quantity 采购基本单位， 回写采购订单结算数量要按照订单的基本单位来，
                    // 取数时候不要随便取 baseUnitQty
                    param.put("qty", detail.getBigDecimal("quantity"));
                    // sctm_scpo lines go to the subcontract list; pm_purorderbill lines go to the
                    // purchase order list.
                    if ("sctm_scpo".equals(coreBillType)) {
                        writeScpoOrderParam.add(param);
                    } else {
                        writePurOrderParam.add(param);
                    }
                }
            }
        }
        // Each write-back runs only when its list has entries, in this order: purchase orders,
        // then contracts, then subcontract orders, each receiving the same isSettle flag.
        if (!writePurOrderParam.isEmpty()) {
            Settle4ScmcHelper.writeBackPmOrderBillEntry(writePurOrderParam, isSettle);
        }
        if (!writeContractParam.isEmpty()) {
            Settle4ScmcHelper.writeBackContractBillEntry(writeContractParam, isSettle);
        }
        if (!writeScpoOrderParam.isEmpty()) {
            Settle4ScmcHelper.writeBackScpoOrderBillEntry(writeScpoOrderParam, isSettle);
        }
    }

}
