/*
 * Runs business write-off between receivable and payable financial bills and their business source
 * bills, and writes invoiced figures back to the business-bill tables. doBusWoffFromFinAr and
 * doBusWoffFromFinAp filter bills by state and by a per-organization parameter, then pass the
 * remaining bill ids through a fixed chain of matchers, each removing the bills it handled before
 * the next one runs. prepaidWoffMatch links financial entries to source entries through two
 * near-source lookups, prices each record with calculatorFinInvoice against a shared per-entry
 * capacity record, rejects over-fulfilment and batches updates through dealSqlParams and
 * execSqlUpdate. The other methods build filters, read parameters and choose between the legacy
 * and V2 write-back paths.
 */
package kd.fi.arapcommon.service.buswoff;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.business.price.IPriceCalculate;
import kd.fi.arapcommon.business.price.PriceLocalCalculator;
import kd.fi.arapcommon.business.price.PriceTotalCalculator;
import kd.fi.arapcommon.business.price.TaxUnitPriceCalculator;
import kd.fi.arapcommon.business.price.UnitPriceCalculator;
import kd.fi.arapcommon.consts.BillTypeConsts;
import kd.fi.arapcommon.consts.DBRouteConst;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.BOTPNewHelper;
import kd.fi.arapcommon.helper.BizExtendHelper;
import kd.fi.arapcommon.helper.SystemParameterHelper;
import kd.fi.arapcommon.helper.WriteOffBillWriteBackHelper;
import kd.fi.arapcommon.model.FinBillModel;
import kd.fi.arapcommon.service.bus.WoffModeEnum;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.StdConfig;
import kd.fi.arapcommon.util.StringUtils;

/**
 * description: 业务核销工具类
 *
 */
public class BusWoffHelper {

    private static final Log logger = LogFactory.getLog(BusWoffHelper.class);

    /**
     * Returns false when the woffServiceV2 configuration entry is absent or empty. Otherwise
     * Boolean.valueOf gives true only for the text "true" in any letter case, so values such as
     * "1" or "yes" yield false. This flag decides which write-back path the two
     * finWriteOffWriteBack methods take.
     */
    public static Boolean woffServiceV2() {
        String woffServiceV2 = StdConfig.get("woffServiceV2");
        if (EmptyUtils.isEmpty(woffServiceV2)) {
            return Boolean.FALSE;
        }
        return Boolean.valueOf(woffServiceV2);
    }

    /**
     * Narrows orgIds in place to the organizations whose ar_004 (receivable) or ap_004 (payable)
     * parameter is on. An organization is dropped when its value is Boolean false or the string
     * "0". An empty value, Boolean true, any other string or another type leaves it in the list.
     * The caller's list must be mutable, because removal happens on it directly.
     */
    public static void matchSystemParameter(boolean isAr, List<Long> orgIds) {
        Map<Long, Object> orgMap = SystemParameterHelper.batchGetAppParameter(isAr, orgIds, isAr ? "ar_004" : "ap_004");
        for (Map.Entry<Long, Object> orgEntry : orgMap.entrySet()) {
            Object value = orgEntry.getValue();
            if (ObjectUtils.isEmpty(value)) {
                continue;
            }
            if (value instanceof Boolean) {
                if (!(Boolean) value) {
                    orgIds.remove(orgEntry.getKey());
                }
                continue;
            }
            if (value instanceof String) {
                if ("0".equals(value)) {
                    orgIds.remove(orgEntry.getKey());
                    continue;
                }
            }
        }
    }

    /**
     * Builds one QFilter per organization from the write-off switch parameters and their stored
     * filter conditions. Each organization whose switches turn write-off off is removed from
     * orgIds in place. An organization that is kept but has no condition gets the always-true
     * filter 1 = 1, so callers can apply the returned filter without a null check. Only
     * organizations present in the map returned by batchGetAppParameters are visited; ids missing
     * from it stay in orgIds without a map entry.
     */
    public static Map<Long, QFilter> getQFilterByAppParameters(Boolean isAr, List<Long> orgIds,
                                                               String param004, String param040,
                                                               String paramConditionValue,
                                                               String entityKey) {
        Map<Long, QFilter> filterByOrgId = new HashMap<>(2);
        Map<Long, Map<String, Object>> orgMaps = SystemParameterHelper.batchGetAppParameters(isAr, orgIds, param004, param040, paramConditionValue);
        for (Map.Entry<Long, Map<String, Object>> orgMapsEntry : orgMaps.entrySet()) {
            Long orgId = orgMapsEntry.getKey();
            // Starts true for every organization. Any one switch parameter that is off clears it,
            // and nothing sets it back.
            boolean needWoff = true;
            QFilter filter = null;
            // Inside this switch, continue moves on to the next parameter entry of the same
            // organization, while break only leaves the switch; both end the handling of the
            // current entry.
            for (Map.Entry<String, Object> parametersEntry : orgMapsEntry.getValue().entrySet()) {
                Object value = parametersEntry.getValue();
                switch (parametersEntry.getKey()) {
                    case "ar_004":
                    case "ap_004":
                    case "ar_0042":
                        // For these on/off switches an empty value counts as on: the entry is
                        // skipped and needWoff keeps its current value.
                        if (ObjectUtils.isEmpty(value)) {
                            continue;
                        }
                        if (value instanceof Boolean) {
                            if (!(Boolean) value) {
                                needWoff = false;
                            }
                            break;
                        }
                        if (value instanceof String) {
                            if ("0".equals(value)) {
                                needWoff = false;
                            }
                            break;
                        }
                        break;
                    // These switches behave differently from the ones above. An empty value turns
                    // write-off off, and a non-empty value is read as a Boolean, where false also
                    // turns it off.
                    case "ar_0041":
                    case "ap_0041":
                    case "ap_0042":
                        if (ObjectUtils.isEmpty(value)) {
                            needWoff = false;
                            break;
                        }
                        if (!(Boolean) value) {
                            needWoff = false;
                        }
                        break;
                    // There is no break here. After an empty ar0042 condition is replaced by the
                    // built-in default JSON, control falls into the shared condition handling
                    // below, so the default is parsed like a stored condition.
                    case "ar0042_conditionvalue":
                        if (ObjectUtils.isEmpty(value)) {
                            value = getDefaultConditionValue("ar0042_conditionvalue");
                        }
                    case "ar0041_conditionvalue":
                    case "ap0041_conditionvalue":
                    case "ap0042_conditionvalue":
                        // A condition is parsed only while needWoff is still true, so it is
                        // ignored once a switch handled earlier among this organization's entries
                        // has disabled write-off.
                        if (ObjectUtils.isEmpty(value) || !needWoff) {
                            continue;
                        }
                        // The stored value is the JSON form of a CRCondition, and its filter
                        // condition is compiled into a QFilter against the metadata of entityKey.
                        // If more than one condition parameter is present, the one handled last
                        // wins, because filter is simply overwritten.
                        CRCondition condition = SerializationUtils.fromJsonString(String.valueOf(value), CRCondition.class);
                        {
                            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityKey);
                            FilterBuilder filterBuilder = new FilterBuilder(dataEntityType, condition.getFilterCondition(), true);
                            filterBuilder.buildFilter(false);
                            filter = filterBuilder.getQFilter();
                        }
                    // The condition cases fall into default, which only ends the switch. Unknown
                    // keys are ignored.
                    default:
                        break;
                }
            }
            // Example: with ar_004 on and no stored condition, the organization maps to 1 = 1.
            // With ar_004 off, it gets no map entry and is removed from orgIds.
            if (needWoff) {
                if (ObjectUtils.isEmpty(filter)) {
                    filter = new QFilter("1", "=", 1);
                }
                filterByOrgId.put(orgId, filter);
            } else {
                orgIds.remove(orgId);
            }
        }

        return filterByOrgId;
    }

    /**
     * Only ar0042_conditionvalue has a built-in default. Any other key returns the empty string,
     * which the caller's isEmpty check treats as no condition.
     */
    public static String getDefaultConditionValue(String paramKey) {
        String conditionJson = "";
        if ("ar0042_conditionvalue".equals(paramKey)) {
            // The serialized CRCondition holds two filter rows, one on sourcebilltype with value
            // sm_salorder and one on billtype.number with value ar_busbill_standard_BT_S.
            // filterString repeats the same rows as escaped JSON, and exprTran is their readable
            // text.
            conditionJson = "{\"exprTran\":\"源单类型 等于 销售订单   and    单据类型.编码 等于 ar_busbill_standard_BT_S\",\"description\":{\"zh_CN\":\"\"},\"filterCondition\":{\"filterRow\":[{\"id\":\"40GY388SD5=A\",\"leftBracket\":\"\",\"compareType\":\"105\",\"fieldName\":\"sourcebilltype\",\"rightBracket\":\"\",\"logic\":\"0\",\"value\":[{\"id\":\"40GY388SD4M1\",\"value\":\"sm_salorder\"}],\"baseDataIds\":[]},{\"id\":\"40GY388SD5=B\",\"leftBracket\":\"\",\"compareType\":\"67\",\"fieldName\":\"billtype.number\",\"rightBracket\":\"\",\"logic\":\"0\",\"value\":[{\"id\":\"40GY388SD4M2\",\"value\":\"ar_busbill_standard_BT_S\"}],\"baseDataIds\":[{\"id\":\"40GY388W/KGU\",\"value\":\"676495785168226304\"}]}],\"forList\":false},\"filterString\":\"{\\\"filterRow\\\":[{\\\"id\\\":\\\"40GY388SD5=A\\\",\\\"leftBracket\\\":\\\"\\\",\\\"compareType\\\":\\\"105\\\",\\\"fieldName\\\":\\\"sourcebilltype\\\",\\\"rightBracket\\\":\\\"\\\",\\\"logic\\\":\\\"0\\\",\\\"value\\\":[{\\\"id\\\":\\\"40GY388SD4M1\\\",\\\"value\\\":\\\"sm_salorder\\\"}],\\\"baseDataIds\\\":[]},{\\\"id\\\":\\\"40GY388SD5=B\\\",\\\"leftBracket\\\":\\\"\\\",\\\"compareType\\\":\\\"67\\\",\\\"fieldName\\\":\\\"billtype.number\\\",\\\"rightBracket\\\":\\\"\\\",\\\"logic\\\":\\\"0\\\",\\\"value\\\":[{\\\"id\\\":\\\"40GY388SD4M2\\\",\\\"value\\\":\\\"ar_busbill_standard_BT_S\\\"}],\\\"baseDataIds\\\":[{\\\"id\\\":\\\"40GY388W/KGU\\\",\\\"value\\\":\\\"676495785168226304\\\"}]}],\\\"forList\\\":false}\",\"initialized\":false,\"localeExprTran\":{\"zh_CN\":\"源单类型 等于 销售订单   and    单据类型.编码 等于 ar_busbill_standard_BT_S\"},\"exprDesc\":\"源单类型 等于 销售订单   and    单据类型.编码 等于 ar_busbill_standard_BT_S\"}";
        }
        return conditionJson;
    }

    /**
     * Runs automatic business write-off for receivable financial bills. A bill is skipped if it is
     * already written off, of the borrow type, transferred or premium, which matches
     * getFinArQFilter; every other bill also needs its organization's ar_004 equal to "1". The
     * surviving bill ids then go through the matchers in a fixed order. After each matcher, the
     * bill ids in its BusWoffResult are removed from finBillIds, so a bill written off by an
     * earlier matcher is not offered to a later one.
     */
    public static void doBusWoffFromFinAr(DynamicObject[] finBills) {
        if (ObjectUtils.isEmpty(finBills)) {
            return;
        }
        logger.info("----------doBusWoffFromFinAr start");
        {
            // Caches ar_004 per organization so the parameter is read once per org within this
            // call. A missing value is cached as "0".
            Map<Long, Object> orgParamMap = new HashMap<>(2);
            Set<Long> prepaidFinIds = new HashSet<>(2);
            Map<Long, Long> entryIdToBillId = new HashMap<>(finBills.length);
            for (DynamicObject finBill : finBills) {
                long billtypeId = finBill.getLong("billtype.id");
                // A bill that meets any of these four conditions is skipped before its
                // organization's parameter is read.
                if (finBill.getBoolean("iswrittenoff")
                        || BillTypeConsts.ARFIN_BORROW.compareTo(billtypeId) == 0
                        || finBill.getBoolean("istransfer") || finBill.getBoolean("ispremium")) {
                    continue;
                }
                Long orgId = finBill.getLong("org.id");
                Object ar004 = orgParamMap.get(orgId);
                if (ObjectUtils.isEmpty(ar004)) {
                    ar004 = SystemParameterHelper.getAppParameter("/BBRH+122=39", orgId, "ar_004");
                    if (ObjectUtils.isEmpty(ar004)) {
                        ar004 = "0";
                    }
                    orgParamMap.put(orgId, ar004);
                }

                // Only the string "1" enables write-off here. Any other cached value, including
                // the "0" default, leaves the bill out entirely.
                if ("1".equals(ar004)) {
                    // A bill goes to the prepaid subset when its type is none of ARFIN_STANDARD,
                    // ARFIN_SERSAL, ARFIN_EXPENSE and ARFIN_BORROW and it was generated from an
                    // ap_finapbill. Such bills also have their entries registered below, so they
                    // stay in the chain unless the prepaid step reports them done.
                    if (BillTypeConsts.ARFIN_STANDARD.compareTo(billtypeId) != 0
                            && BillTypeConsts.ARFIN_SERSAL.compareTo(billtypeId) != 0
                            && BillTypeConsts.ARFIN_EXPENSE.compareTo(billtypeId) != 0
                            && BillTypeConsts.ARFIN_BORROW.compareTo(billtypeId) != 0
                            && "ap_finapbill".equals(finBill.getString("sourcebilltype"))) {
                        prepaidFinIds.add(finBill.getLong("id"));
                    }

                    // Every entry of an enabled bill is mapped to its bill id. This map supplies
                    // finBillIds and also traces the source rows found per entry back to their
                    // bill.
                    for (DynamicObject entry : finBill.getDynamicObjectCollection("entry")) {
                        entryIdToBillId.put(entry.getLong("id"), finBill.getLong("id"));
                    }
                }
            }

            // Nothing is done when no bill passed the filters, or when the enabled bills had no
            // entries.
            if (ObjectUtils.isEmpty(entryIdToBillId)) {
                return;
            }
            // The set of remaining bill ids. It shrinks after each matcher, and each later matcher
            // receives it as it stands.
            Set<Long> finBillIds = entryIdToBillId.values().stream().collect(Collectors.toSet());
            logger.info("----------BusPrepaidWoffFromFinAr start");
            // 预付冲销
            if (!ObjectUtils.isEmpty(prepaidFinIds)) {
                // Prepaid write-off runs first and only on the prepaid subset. The bills it
                // reports are removed before the linked-row lookup.
                BusPrepaidWoffFromFinAr prepaidWoff = new BusPrepaidWoffFromFinAr();
                BusWoffResult result = prepaidWoff.busWoff(prepaidFinIds);
                finBillIds.removeAll(result.getFinBillIds());
            }
            logger.info("----------BusPrepaidWoffFromFinAr end");
            logger.info("----------BusBotpWoffFromFinar start");
            // 业务核销（关联生单） 手动核销
            Map<Long, BFRowId> sourceBusBFRowMap = BOTPHelper.loadNearSrcBFRowIdMap("ar_finarbill", "entry", finBillIds.toArray(new Long[0]),
                    entryIdToBillId.keySet().toArray(new Long[0]), "ar_busbill");
            Set<Long> needBotpWoffFinIdSet = new HashSet<>(8);
            // Collapses the linked entries to their bill ids, so a bill with several linked
            // entries appears once.
            for (Long finEntryId : sourceBusBFRowMap.keySet()) {
                needBotpWoffFinIdSet.add(entryIdToBillId.get(finEntryId));
            }
            if (!ObjectUtils.isEmpty(needBotpWoffFinIdSet)) {
                BusBotpWoffFromFinar busBotpWoff = new BusBotpWoffFromFinar();
                // The linked-row matcher receives both the bill ids and the entry-to-source-row
                // map, so it can pair each entry with its own source row.
                BusWoffResult result = busBotpWoff.busAssignWoff(needBotpWoffFinIdSet, sourceBusBFRowMap);
                finBillIds.removeAll(result.getFinBillIds());
            }
            logger.info("----------BusBotpWoffFromFinar end");
            logger.info("----------BusSameSourceWoffFromFinar start");
            // 同源自动核销
            Set<Long> srcEntryIdSet = new HashSet<>(8);
            // Same-source matching is tried only if at least one remaining bill has an entry with
            // a source entry id. The id set serves only as this gate; all remaining bills are
            // passed to the matcher.
            for (DynamicObject finBill : finBills) {
                if (!finBillIds.contains(finBill.getLong("id"))) {
                    continue;
                }
                for (DynamicObject entry : finBill.getDynamicObjectCollection("entry")) {
                    srcEntryIdSet.add(entry.getLong("e_srcentryid"));
                }
            }
            // Entries without a source entry id read as 0, so 0 is removed. Otherwise bills with
            // no real source would still pass the gate.
            srcEntryIdSet.remove(0L);

            if (!ObjectUtils.isEmpty(srcEntryIdSet)) {
                BusSameSourceWoffFromFinar busSameSourceWoff = new BusSameSourceWoffFromFinar();
                BusWoffResult result = busSameSourceWoff.busWoff(finBillIds);
                finBillIds.removeAll(result.getFinBillIds());
            }
            logger.info("----------BusSameSourceWoffFromFinar end");
            logger.info("----------BusGroupWoffFromFinar start");
            // 分组自动核销
            BusGroupWoffFromFinar busGroupWoff = new BusGroupWoffFromFinar();
            // Group matching and core-field matching run unconditionally on whatever bills remain.
            BusWoffResult result = busGroupWoff.busWoff(finBillIds);
            finBillIds.removeAll(result.getFinBillIds());
            logger.info("----------BusGroupWoffFromFinar end");
            logger.info("----------BusCoreBillWoffFromFinar start");
            // 核心单据字段匹配业务核销
            BusCoreBillWoffFromFinar busCoreBillWoff = new BusCoreBillWoffFromFinar();
            // Core-bill field matching is the final step and sees only the bills that no earlier
            // matcher reported as written off.
            result = busCoreBillWoff.busWoff(finBillIds);
            finBillIds.removeAll(result.getFinBillIds());
            logger.info("----------BusCoreBillWoffFromFinar end");
        }
        logger.info("----------doBusWoffFromFinAr end");
    }

    /**
     * Payable counterpart of doBusWoffFromFinAr, with these differences: the bill type is read
     * from billtypeid.id, the transfer flag is istanspay, entries live in detailentry, and there
     * is no prepaid step. The skip rule matches getFinApQFilter, and a bill is enabled when its
     * organization's ap_004 equals "1".
     */
    public static void doBusWoffFromFinAp(DynamicObject[] finBills) {
        if (ObjectUtils.isEmpty(finBills)) {
            return;
        }

        logger.info("----------doBusWoffFromFinAp start");
        {
            Map<Long, Object> orgParamMap = new HashMap<>(2);
            Map<Long, Long> entryIdToBillId = new HashMap<>(finBills.length);
            for (DynamicObject finBill : finBills) {
                if (finBill.getBoolean("iswrittenoff")
                        || BillTypeConsts.APFIN_BORROW.compareTo(finBill.getLong("billtypeid.id")) == 0
                        || finBill.getBoolean("istanspay") || finBill.getBoolean("ispremium")) {
                    continue;
                }
                Long orgId = finBill.getLong("org.id");
                // ap_004 is cached per organization in the same way, with a missing value stored
                // as "0" and only "1" enabling the bill.
                Object ap004 = orgParamMap.get(orgId);
                if (ObjectUtils.isEmpty(ap004)) {
                    ap004 = SystemParameterHelper.getAppParameter("+HKZHSKFXOX", orgId, "ap_004");
                    if (ObjectUtils.isEmpty(ap004)) {
                        ap004 = "0";
                    }
                    orgParamMap.put(orgId, ap004);
                }

                if ("1".equals(ap004)) {
                    for (DynamicObject entry : finBill.getDynamicObjectCollection("detailentry")) {
                        entryIdToBillId.put(entry.getLong("id"), finBill.getLong("id"));
                    }
                }
            }

            if (ObjectUtils.isEmpty(entryIdToBillId)) {
                return;
            }
            Set<Long> finBillIds = entryIdToBillId.values().stream().collect(Collectors.toSet());
            // 业务核销（关联生单） 手动核销
            logger.info("----------BusBotpWoffFromFinap start");
            // Looks up the nearest upstream ap_busbill row for each detailentry of the remaining
            // bills, keyed by financial entry id. The result is then collapsed to bill ids.
            Map<Long, BFRowId> sourceBusBFRowMap = BOTPHelper.loadNearSrcBFRowIdMap("ap_finapbill", "detailentry", finBillIds.toArray(new Long[0]),
                    entryIdToBillId.keySet().toArray(new Long[0]), "ap_busbill");
            Set<Long> needBotpWoffFinIdSet = new HashSet<>(8);
            for (Long finEntryId : sourceBusBFRowMap.keySet()) {
                needBotpWoffFinIdSet.add(entryIdToBillId.get(finEntryId));
            }
            if (!ObjectUtils.isEmpty(needBotpWoffFinIdSet)) {
                BusBotpWoffFromFinap busBotpWoff = new BusBotpWoffFromFinap();
                BusWoffResult result = busBotpWoff.busAssignWoff(needBotpWoffFinIdSet, sourceBusBFRowMap);
                finBillIds.removeAll(result.getFinBillIds());
            }
            logger.info("----------BusBotpWoffFromFinap end");
            logger.info("----------BusSameSourceWoffFromFinap start");
            // 同源自动核销
            {
                Set<Long> srcEntryIdSet = new HashSet<>(8);
                // Unlike the receivable side, the same-source matcher here receives only the
                // remaining bills with at least one entry carrying a nonzero e_sourcebillentryid,
                // not every remaining bill.
                Set<Long> haveSrcEntryIdFinBillIds = new HashSet<>(16);
                for (DynamicObject finBill : finBills) {
                    if (!finBillIds.contains(finBill.getLong("id"))) {
                        continue;
                    }
                    for (DynamicObject entry : finBill.getDynamicObjectCollection("detailentry")) {
                        long srcEntryId = entry.getLong("e_sourcebillentryid");
                        if (srcEntryId != 0) {
                            srcEntryIdSet.add(srcEntryId);
                            haveSrcEntryIdFinBillIds.add(finBill.getLong("id"));
                        }
                    }
                }
                logger.info("samesourcefin:" + haveSrcEntryIdFinBillIds);
                // The two conditions rise and fall together, because a bill id is added whenever a
                // source entry id is added.
                if (!ObjectUtils.isEmpty(srcEntryIdSet) && haveSrcEntryIdFinBillIds.size() > 0) {
                    BusSameSourceWoffFromFinap busSameSourceWoff = new BusSameSourceWoffFromFinap();
                    BusWoffResult result = busSameSourceWoff.busWoff(haveSrcEntryIdFinBillIds);
                    finBillIds.removeAll(result.getFinBillIds());
                }

                logger.info("----------BusSameSourceWoffFromFinap end");
            }
            logger.info("----------BusGroupWoffFromFinap start");
            // 分组自动核销
            BusGroupWoffFromFinap busGroupWoff = new BusGroupWoffFromFinap();
            // Group matching and core-field matching run unconditionally on the bills that are
            // left.
            BusWoffResult result = busGroupWoff.busWoff(finBillIds);
            finBillIds.removeAll(result.getFinBillIds());
            logger.info("----------BusGroupWoffFromFinap end");
            logger.info("----------BusCoreBillWoffFromFinap start");
            // 核心单据字段匹配业务核销
            BusCoreBillWoffFromFinap busCoreBillWoff = new BusCoreBillWoffFromFinap();
            result = busCoreBillWoff.busWoff(finBillIds);
            finBillIds.removeAll(result.getFinBillIds());
            logger.info("----------BusCoreBillWoffFromFinap end");
        }
        logger.info("----------doBusWoffFromFinAp end");
    }

    /**
     * Writes back write-off bills after save. With woffServiceV2 on, every given bill goes
     * straight to WriteOffBillWriteBackHelper.writeBackForSave. Otherwise only bills flagged
     * iswrittenoff are considered: the written-off matcher for the receivable or payable side
     * handles what it can, and only the bills it did not report are passed to writeBackForSave.
     * Bills not flagged iswrittenoff get no write-back on this path.
     */
    public static void finWriteOffWriteBackBusForSave(boolean isAr, List<DynamicObject> writeOffBills) {
        if (BusWoffHelper.woffServiceV2()) {
            WriteOffBillWriteBackHelper.writeBackForSave(writeOffBills.toArray(new DynamicObject[0]), false);
        } else {
            Map<Long, DynamicObject> writtenOffMap = new HashMap<>(2);
            for (DynamicObject writeOffBill : writeOffBills) {
                if (writeOffBill.getBoolean("iswrittenoff")) {
                    writtenOffMap.put(writeOffBill.getLong("id"), writeOffBill);
                }
            }

            // Returns early, so neither the matcher nor the helper is called when no bill is
            // flagged.
            if (ObjectUtils.isEmpty(writtenOffMap)) {
                return;
            }

            AbstractBusWrittenOffWoff writtenOffWoff = null;
            if (isAr) {
                writtenOffWoff = new BusWrittenOffWoffFromFinar();
            } else {
                writtenOffWoff = new BusWrittenOffWoffFromFinap();
            }
            // Example: bills 1, 2 and 3 are flagged and the result reports 1 and 3, so only bill 2
            // is passed to the helper.
            BusWoffResult result = writtenOffWoff.busWoff(writtenOffMap.keySet());
            for (Long doneWriteOffBillId : result.getFinBillIds()) {
                writtenOffMap.remove(doneWriteOffBillId);
            }

            if (!ObjectUtils.isEmpty(writtenOffMap)) {
                WriteOffBillWriteBackHelper.writeBackForSave(writtenOffMap.values().toArray(new DynamicObject[0]), false);
            }
        }
    }

    /**
     * Unaudit mirror of finWriteOffWriteBackBusForSave. With V2 on, every bill is passed to
     * writeBackForUnAudit. On the legacy path the written-off matcher first undoes write-offs for
     * iswrittenoff bills through busUnWoffBills, and the bills it did not report go to
     * writeBackForUnAudit. The helper receives true here, while the save path passes false.
     */
    public static void finWriteOffWriteBackBusForUnAudit(boolean isAr, DynamicObject[] writeOffBills) {
        if (woffServiceV2()) {
            WriteOffBillWriteBackHelper.writeBackForUnAudit(writeOffBills, true);
        } else {
            Map<Long, DynamicObject> needWrittenOffMap = new HashMap<>(2);
            for (DynamicObject bill : writeOffBills) {
                if (bill.getBoolean("iswrittenoff")) {
                    needWrittenOffMap.put(bill.getLong("id"), bill);
                }
            }
            if (ObjectUtils.isEmpty(needWrittenOffMap)) {
                return;
            }

            AbstractBusWrittenOffWoff writtenOffWoff = null;
            if (isAr) {
                writtenOffWoff = new BusWrittenOffWoffFromFinar();
            } else {
                writtenOffWoff = new BusWrittenOffWoffFromFinap();
            }
            BusWoffResult result = writtenOffWoff.busUnWoffBills(needWrittenOffMap.keySet());
            for (Long doneBillId : result.getFinBillIds()) {
                needWrittenOffMap.remove(doneBillId);
            }

            if (!ObjectUtils.isEmpty(needWrittenOffMap)) {
                WriteOffBillWriteBackHelper.writeBackForUnAudit(needWrittenOffMap.values().toArray(new DynamicObject[0]), true);
            }
        }
    }

    /**
     * The extra matching fields come from BizExtendHelper, keyed by the write-off mode's value and
     * the financial entity. This method adds nothing of its own.
     */
    public static Map<String, String> getOtherMatchField(WoffModeEnum woffMode, String finEntityKey) {
        return BizExtendHelper.moreMatchField(woffMode.getValue(), finEntityKey);
    }

    /**
     * Query-side form of the skip rule in doBusWoffFromFinAr: not written off, not transferred,
     * not premium and not of the borrow type.
     */
    public static QFilter getFinArQFilter() {
        return new QFilter("iswrittenoff", "=", Boolean.FALSE).and("istransfer", "=", Boolean.FALSE)
                .and("ispremium", "=", Boolean.FALSE)
                .and("billtype.id", "!=", BillTypeConsts.ARFIN_BORROW);
    }

    /**
     * Payable form of the same rule, using istanspay and billtypeid.id as doBusWoffFromFinAp does.
     */
    public static QFilter getFinApQFilter() {
        return new QFilter("iswrittenoff", "=", Boolean.FALSE).and("istanspay", "=", Boolean.FALSE)
                .and("ispremium", "=", Boolean.FALSE)
                .and("billtypeid.id", "!=", BillTypeConsts.APFIN_BORROW);
    }

    /**
     * Replaces the auxiliary-account columns of dataSet with a single asstact column that holds
     * the account's master id where one is known. When asstactIdSet is non-empty, the asstacttype
     * entity is queried for those ids and left-joined on asstact = id, and a null asstact.masterid
     * is filled from the joined cs.masterid for rows of that asstacttype. The caller's selector
     * list is changed in place, so afterwards it lists the final columns.
     */
    public static DataSet dealAsstactDataSet(String asstacttype, Set<Long> asstactIdSet, DataSet dataSet, List<String> selector) {
        if (!ObjectUtils.isEmpty(asstactIdSet)) {
            // Aliasing masterid as cs.masterid keeps it apart from the data set's own
            // asstact.masterid after the join.
            DataSet asstactDataSet = QueryServiceHelper.queryDataSet("buswoff_cs", asstacttype,
                    "id,masterid as cs.masterid", new QFilter[]{new QFilter("id", "in", asstactIdSet)}, "");
            List<String> joinSelector = new ArrayList<>(8);
            joinSelector.addAll(selector);
            // The joined select uses a copy of the selector in which asstact.masterid is swapped
            // for the CASE expression, so the caller's selector is not touched until the final
            // step.
            joinSelector.remove("asstact.masterid");
            joinSelector.add("case when asstact.masterid is null and asstacttype='" + asstacttype + "' then cs.masterid else asstact.masterid end as asstact.masterid");
            dataSet = dataSet.leftJoin(asstactDataSet).on("asstact", "id").select(joinSelector.toArray(new String[0])).finish();
        }
        // Example: a row with asstact 10 and masterid 7 yields asstact 7, and a row with asstact
        // 11 and no masterid yields 11. The add comes before the removals, and the removals match
        // only the plain column names, so the new expression stays in the list.
        selector.add("case when asstact.masterid is null then asstact else asstact.masterid end as asstact");
        selector.remove("asstact");
        selector.remove("asstact.masterid");
        // The select returns a data set over the final columns, whether or not the join ran.
        return dataSet.select(selector.toArray(new String[0]));
    }

    /**
     * Loads header and entry invoicing figures for the given source business bills, plus
     * payproperty.isbasedonamt and entry.e_ispresent, which dealSqlParams reads. The rows are
     * sorted ascending by bookdate, so updates are built in booking-date order.
     */
    private static DataSet getSrcBusDataSet(String entity, Set<Long> srcBusIdSet) {
        String orderByDate = "bookdate";
        StringBuilder selector = new StringBuilder(
                "id,billno,invoicedamt,uninvoicedamt,invoicedlocamt,uninvoicedlocamt,");
        selector.append("entry.id,entry.e_quantity,entry.e_amount,entry.e_invoicedqty,entry.e_uninvoicedqty,entry.e_invoicedamt,entry.e_uninvoicedamt,entry.e_invoicedlocamt,entry.e_uninvoicedlocamt,");
        selector.append("entry.e_invoicednotaxamt,entry.e_uninvnotaxamt,entry.e_invnotaxlocalamt,entry.e_uninvnotaxlocalamt");
        selector.append(',').append(orderByDate);
        selector.append(",payproperty.isbasedonamt");
        selector.append(",entry.e_ispresent");
        DataSet dataSet = QueryServiceHelper.queryDataSet("getSrcBusDataSet",
                entity, selector.toString(),
                new QFilter[]{new QFilter("id", "in", srcBusIdSet)}, "");
        dataSet = dataSet.orderBy(new String[]{orderByDate});
        return dataSet;
    }

    /**
     * Writes summed write-off record amounts back to the source business entries. Records are
     * grouped by source entry id. For each source row that has records, the quantities and amounts
     * are summed and turned into update parameters by dealSqlParams, which also accumulates header
     * totals per bill. The updates go out in batches of batchSize entry rows.
     */
    public static void writeBackSrcBusEntry(String busEntityKey, Set<Long> srcBusIdSet,
                                            List<BusWoffRecordVO> woffRecordListVO, int batchSize) {
        if (ObjectUtils.isEmpty(srcBusIdSet) || ObjectUtils.isEmpty(woffRecordListVO)) {
            return;
        }
        DataSet srcBusDataSet = getSrcBusDataSet(busEntityKey, srcBusIdSet);
        if (ObjectUtils.isEmpty(srcBusDataSet)) {
            return;
        }
        Map<Long, BigDecimal[]> headParamMap = new HashMap<>(2);
        List<Object[]> entryParams = new ArrayList<>(8);
        List<Object[]> entryEParams = new ArrayList<>(8);
        Map<Long, List<BusWoffRecordVO>> woffRecordListVOMap = woffRecordListVO.stream().collect(Collectors.groupingBy(BusWoffRecordVO::getSrcBusEntryId));

        BigDecimal finQuantity;
        BigDecimal finAmount;
        BigDecimal finLocalAmt;
        BigDecimal finPriceTaxTotal;
        BigDecimal finPriceTaxTotalLocal;
        // Any key other than ar_busbill selects the payable route and tables, not just ap_busbill.
        boolean isAr = "ar_busbill".equals(busEntityKey);
        for (Row srcBusRow : srcBusDataSet) {
            Long srcBusEntryId = srcBusRow.getLong("entry.id");
            // A source entry without any write-off record produces no update.
            List<BusWoffRecordVO> woffRecordListVOBySrcBusEntryId = woffRecordListVOMap.get(srcBusEntryId);
            if (ObjectUtils.isEmpty(woffRecordListVOBySrcBusEntryId)) {
                continue;
            }

            finQuantity = BigDecimal.ZERO;
            finAmount = BigDecimal.ZERO;
            finLocalAmt = BigDecimal.ZERO;
            finPriceTaxTotal = BigDecimal.ZERO;
            finPriceTaxTotalLocal = BigDecimal.ZERO;
            // Example: two records for one entry with invoiced amounts 60 and 40 give a
            // finPriceTaxTotal of 100. The entry's and its bill's invoiced amount then rise by
            // 100, and their uninvoiced amount falls by 100.
            for (BusWoffRecordVO busWoffRecordVO : woffRecordListVOBySrcBusEntryId) {
                finQuantity = finQuantity.add(busWoffRecordVO.getInvoicedQty());
                finAmount = finAmount.add(busWoffRecordVO.getInvoicedNoTaxAmt());
                finLocalAmt = finLocalAmt.add(busWoffRecordVO.getInvNoTaxLocalAmt());
                finPriceTaxTotal = finPriceTaxTotal.add(busWoffRecordVO.getInvoicedAmt());
                finPriceTaxTotalLocal = finPriceTaxTotalLocal.add(busWoffRecordVO.getInvoicedLocAmt());
            }
            dealSqlParams(headParamMap, entryParams, entryEParams, srcBusRow, false, finQuantity, finAmount, finLocalAmt, finPriceTaxTotal, finPriceTaxTotalLocal);
            // Flushes when exactly batchSize entry rows are pending, and clears all three buffers
            // together so no header total is sent twice. With a batchSize of 0 or less this never
            // matches, and everything goes out in the final flush. A bill whose entries span two
            // batches gets two header updates with partial totals, and they add up because the
            // header SQL is incremental.
            if (entryParams.size() == batchSize) {
                execSqlUpdate(isAr, headParamMap, entryParams, entryEParams);
                headParamMap.clear();
                entryParams.clear();
                entryEParams.clear();
            }
        }
        // Sends the last, partial batch.
        if (entryParams.size() > 0) {
            execSqlUpdate(isAr, headParamMap, entryParams, entryEParams);
        }

    }

    /**
     * Turns one source entry's summed figures into update parameters. Header amounts accumulate
     * per bill id in headParamMap as deltas in the order invoiced, uninvoiced, invoiced local,
     * uninvoiced local. One entry row and one entry _e row are appended, each ending with the
     * entry id. With isRevert all five figures are negated first, so the same incremental SQL
     * undoes an earlier write-back.
     */
    public static void dealSqlParams(Map<Long, BigDecimal[]> headParamMap, List<Object[]> entryParams,
                                     List<Object[]> entryEParams, Row srcBusRow, boolean isRevert, BigDecimal finQuantity,
                                     BigDecimal finAmount, BigDecimal finLocalAmt, BigDecimal finPriceTaxTotal,
                                     BigDecimal finPriceTaxTotalLocal) {
        if (isRevert) {
            finQuantity = finQuantity.negate();
            finAmount = finAmount.negate();
            finLocalAmt = finLocalAmt.negate();
            finPriceTaxTotal = finPriceTaxTotal.negate();
            finPriceTaxTotalLocal = finPriceTaxTotalLocal.negate();
        }
        Long srcBusId = srcBusRow.getLong("id");
        Long srcBusEntryId = srcBusRow.getLong("entry.id");
        BigDecimal[] headParams = headParamMap.get(srcBusId);
        // The first entry of a bill seeds the array, and later entries of the same bill add to
        // each slot. Both slots of each pair hold the same value, because the SQL adds it to the
        // invoiced column and subtracts it from the uninvoiced one.
        if (headParams == null) {
            headParams = new BigDecimal[]{finPriceTaxTotal, finPriceTaxTotal, finPriceTaxTotalLocal,
                    finPriceTaxTotalLocal};
        } else {
            // 判断开票金额与未开票金额
            headParams[0] = finPriceTaxTotal.add(headParams[0]);
            headParams[1] = finPriceTaxTotal.add(headParams[1]);
            headParams[2] = finPriceTaxTotalLocal.add(headParams[2]);
            headParams[3] = finPriceTaxTotalLocal.add(headParams[3]);
        }
        headParamMap.put(srcBusId, headParams);
        // 分录
        BigDecimal quantity = srcBusRow.getBigDecimal("entry.e_quantity");
        // 判断开票数量与未开票数量
        BigDecimal invoicedqty = srcBusRow.getBigDecimal("entry.e_invoicedqty").add(finQuantity);

        // When the payment property is amount-based, the invoiced quantity becomes either the full
        // entry quantity or zero, depending on the amounts.
        if (srcBusRow.getBoolean("payproperty.isbasedonamt")) {
            BigDecimal e_amount = srcBusRow.getBigDecimal("entry.e_amount");
            BigDecimal e_invoicednotaxamt = srcBusRow.getBigDecimal("entry.e_invoicednotaxamt").add(finAmount);
            // Entries flagged e_ispresent and entries with a zero amount get the full quantity on
            // write-off and zero on revert.
            if (srcBusRow.getBoolean("entry.e_ispresent") || e_amount.compareTo(BigDecimal.ZERO) == 0) {
                invoicedqty = isRevert ? BigDecimal.ZERO : quantity;
            } else if (e_invoicednotaxamt.compareTo(BigDecimal.ZERO) == 0) {
                invoicedqty = isRevert ? BigDecimal.ZERO : quantity;
            } else {
                // Otherwise the full quantity counts as invoiced only once the invoiced no-tax
                // amount reaches the entry amount in magnitude. Example: with an amount of 100 and
                // 60 already invoiced, adding 40 gives 100 and invoicedqty becomes quantity;
                // adding 30 gives 90 and invoicedqty becomes 0.
                if (e_amount.abs().compareTo(e_invoicednotaxamt.abs()) <= 0) {
                    invoicedqty = quantity;
                } else {
                    invoicedqty = BigDecimal.ZERO;
                }
            }
        }

        Object[] entryParam = new Object[7];
        entryParam[0] = invoicedqty;
        // The uninvoiced quantity is derived from the value chosen above, so the pair always sums
        // to quantity.
        entryParam[1] = quantity.subtract(invoicedqty);
        entryParam[2] = finPriceTaxTotal;
        entryParam[3] = finPriceTaxTotal;
        entryParam[4] = finPriceTaxTotalLocal;
        entryParam[5] = finPriceTaxTotalLocal;
        entryParam[6] = srcBusEntryId;

        entryParams.add(entryParam);
        // 分录未税
        Object[] entryEParam = new Object[5];
        // No-tax amounts go to the separate _e entry table, with the same delta in the add slot
        // and in the subtract slot.
        entryEParam[0] = finAmount;
        entryEParam[1] = finAmount;
        entryEParam[2] = finLocalAmt;
        entryEParam[3] = finLocalAmt;
        entryEParam[4] = srcBusEntryId;

        entryEParams.add(entryEParam);
    }

    /**
     * Runs the pending updates on the AR or AP database route in a fixed order: header totals per
     * bill, then entry quantities and amounts, then entry _e no-tax amounts. The parameter arrays
     * must follow the placeholder order built by dealSqlParams: four amounts then the bill id for
     * the header, seven values ending in the entry id for the entry, and five values ending in the
     * entry id for _e.
     */
    public static void execSqlUpdate(boolean isAr, Map<Long, BigDecimal[]> headParamMap, List<Object[]> entryParams, List<Object[]> entryEParams) {
        DBRoute dbRoute = isAr ? DBRouteConst.AR : DBRouteConst.AP;
        String headTable = isAr ? "t_ar_busbill" : "t_ap_busbill";
        String entryTable = isAr ? "t_ar_busbillentry" : "t_ap_busbillentry";
        String updateHeadSql = "UPDATE " + headTable
                + " SET finvoicedamt = finvoicedamt+?, funinvoicedamt = funinvoicedamt-?,"
                + "finvoicedlocamt = finvoicedlocamt+?, funinvoicedlocamt = funinvoicedlocamt-?"
                + " WHERE FID = ?;";
        // The first two placeholders overwrite finvoicedqty and funinvoicedqty outright. The
        // remaining amount placeholders are deltas added to or subtracted from the stored columns.
        String updateEntrySql = "UPDATE " + entryTable
                + " SET finvoicedqty = ?,funinvoicedqty = ?,finvoicedamt = finvoicedamt+?,funinvoicedamt = funinvoicedamt-?,"
                + "finvoicedlocamt = finvoicedlocamt+?,funinvoicedlocamt = funinvoicedlocamt-? WHERE FENTRYID = ?;";
        String updateEntryESql = "UPDATE " + entryTable + "_e" + " SET finvoicednotaxamt = finvoicednotaxamt+?,funinvnotaxamt = funinvnotaxamt-?,"
                + "finvnotaxlocalamt = finvnotaxlocalamt+?,funinvnotaxlocalamt = funinvnotaxlocalamt-? WHERE FENTRYID = ?;";
        // 表头参数整理
        List<Object[]> headParams = new ArrayList<>(8);
        // Flattens the per-bill arrays into positional parameter rows. The map's iteration order
        // decides the order of the header updates.
        for (Map.Entry<Long, BigDecimal[]> headParamEntry : headParamMap.entrySet()) {
            Object[] headParam = new Object[5];
            BigDecimal[] amounts = headParamEntry.getValue();
            headParam[0] = amounts[0];
            headParam[1] = amounts[1];
            headParam[2] = amounts[2];
            headParam[3] = amounts[3];
            headParam[4] = headParamEntry.getKey();
            headParams.add(headParam);
        }
        DB.executeBatch(dbRoute, updateHeadSql, headParams);
        DB.executeBatch(dbRoute, updateEntrySql, entryParams);
        DB.executeBatch(dbRoute, updateEntryESql, entryEParams);
    }

    /**
     * 更新源单-已核销标记
     *
     * @param busEntity          业务单据实体
     * @param isRevert           是否冲销反写
     * @param woffBusIdSet       已核销源单id
     * @param woffBusEntryIdSet  已核销源单分录id
     */
    public static void writeOffExecSqlUpdate(String busEntity, boolean isRevert, Set<Long> woffBusIdSet, Set<Long> woffBusEntryIdSet) {
        // Any busEntity other than ar_busbill selects the payable route and tables. With isRevert,
        // the header flag fwriteoffbusiness is set to 1 and entries in the set whose funwoffqty is
        // 0 get fiswriteoff 1. Without it, the header flag is set to 0 and entries whose
        // funwoffqty is not 0 get fiswriteoff 0. Both id sets are rendered into IN lists by
        // StringUtils.setToString.
        boolean isAr = "ar_busbill".equals(busEntity);
        DBRoute dbRoute = isAr ? DBRouteConst.AR : DBRouteConst.AP;
        String headTable = isAr ? "t_ar_busbill_e" : "t_ap_busbill_e";
        String entryTable = isAr ? "t_ar_busbillentry" : "t_ap_busbillentry";
        String updateHeadSql = "UPDATE " + headTable + " SET fwriteoffbusiness = " + (isRevert ? 1 : 0) + " WHERE FID in "+StringUtils.setToString(woffBusIdSet)+";";
        String entryIdStr = StringUtils.setToString(woffBusEntryIdSet);
        String updateEntrySql = isRevert ? "UPDATE " + entryTable + " SET fiswriteoff = 1 WHERE FENTRYID in " + entryIdStr + " and funwoffqty = 0;"
                : "UPDATE " + entryTable + " SET fiswriteoff = 0 WHERE FENTRYID in "+entryIdStr+" and funwoffqty != 0;";
        // The header and entry statements run as two separate executions, header first.
        DB.execute(dbRoute, updateHeadSql);
        DB.execute(dbRoute, updateEntrySql);
    }

    /**
     * @param finModel            财务单据信息
     * @param finDataSet          待核销的财务单据
     * @param srcBusDataSet       待核销的源单
     * @param woffRecordListVO    核销记录
     * @param batchSize           批大小
     * @param isRevert            是否冲销反写
     * @param execSqlUpdate       是否执行update语句
     */
    public static Map<Long, String> prepaidWoffMatch(FinBillModel finModel, DataSet finDataSet,
                                                     DataSet srcBusDataSet, List<BusWoffRecordVO> woffRecordListVO,
                                                     int batchSize, boolean isRevert, boolean execSqlUpdate) {
        // Matches prepaid write-off records against receivable financial entries and, unless a
        // source entry would be over-fulfilled, writes the result back to the AR business bills.
        // Returns a map from financial bill id to the bill number of an over-fulfilled source
        // bill; an empty map means every entry passed or there was nothing to match. Each record
        // in woffRecordListVO is updated in place with its financial ids and computed invoiced
        // figures, whether or not execSqlUpdate is set.
        Map<Long, String> overfulfilBillnoMap = new HashMap<>(2);
        // If either data set is empty, the empty map is returned before any lookup.
        if (!finDataSet.hasNext() || !srcBusDataSet.hasNext()) {
            return overfulfilBillnoMap;
        }
        // Maps each source entry id to its source bill id. copy() is iterated so that
        // srcBusDataSet is still available for the write-back loop below; finDataSet is handled
        // the same way.
        Map<Long, Long> srcBusIdMap = new HashMap<>(2);
        // 源单分录id 源单id
        srcBusDataSet.copy().forEach(row -> srcBusIdMap.put(row.getLong("entry.id"), row.getLong("id")));
        // Looks up from ar_busbill entries toward ap_busbill rows, keyed by AR business entry id.
        // The map is inverted below so that an AP business entry can be traced back to its AR
        // business entry. If two AR entries link to the same AP entry, the inversion keeps
        // whichever comes last.
        Map<Long, Long> srcBusToBusApRowIdsMap = BOTPNewHelper.loadNearSourceRowIds(
                "ar_busbill", "entry",
                srcBusIdMap.values().toArray(new Long[0]), srcBusIdMap.keySet().toArray(new Long[0]),
                "ap_busbill");
        // 采购源单分录id 源单分录id
        Map<Long, Long> busApToSrcBusArRowIdsMap = new HashMap<>(srcBusToBusApRowIdsMap.size());
        for (Map.Entry<Long, Long> entry : srcBusToBusApRowIdsMap.entrySet()) {
            busApToSrcBusArRowIdsMap.put(entry.getValue(), entry.getKey());
        }
        // 财务应收分录id 财务应收id
        Map<Long, Long> finIdMap = new HashMap<>(2);
        finDataSet.copy().forEach(row -> finIdMap.put(row.getLong(finModel.ENTRY_PK), row.getLong("id")));
        // Second lookup, from receivable financial entries to their nearest ap_busbill rows.
        // Chained with the inverted map it gives financial entry, then AP business entry, then AR
        // business entry. Example: financial entry 5 links to AP entry 8, which links to AR entry
        // 3, so the records of AR entry 3 are charged to financial entry 5.
        Map<Long, Long> finToBusApRowIdsMap = BOTPNewHelper.loadNearSourceRowIds(
                "ar_finarbill", "entry",
                finIdMap.values().toArray(new Long[0]), finIdMap.keySet().toArray(new Long[0]),
                "ap_busbill");
        // 源单分录id 财务应收id
        Map<Long, Long> srcBusEntryIdToFinId = new HashMap<>(2);
        // Holds the remaining invoice capacity per financial entry. It is shared by all records
        // charged to that entry, so each record consumes what the earlier ones left.
        Map<Long, BusWoffRecordVO> finEnableInvoiceListVO = new HashMap<>(2);
        // 源单分录id 对应VO
        Map<Long, List<BusWoffRecordVO>> woffRecordListVOBySrcBusEntryId = woffRecordListVO.stream()
                .collect(Collectors.groupingBy(BusWoffRecordVO::getSrcBusEntryId));
        // 计算核销信息对应财务应收的开票金额
        for (Row finRow : finDataSet) {
            // srcBusEntryIdToFinId records which financial bill an AR entry was charged to, so
            // over-fulfilment can be reported later. If several financial entries reach the same
            // AR entry, the last one wins.
            Long finEntryId = finRow.getLong(finModel.ENTRY_PK);
            Long busApEntryId = finToBusApRowIdsMap.get(finEntryId);
            Long srcBusEntryId = busApToSrcBusArRowIdsMap.get(busApEntryId);
            srcBusEntryIdToFinId.put(srcBusEntryId, finIdMap.get(finEntryId));
            BusWoffRecordVO finEnableInvoiceVO = getFinEnableInvoiceListVO(finEnableInvoiceListVO, finRow, finModel);
            List<BusWoffRecordVO> woffRecordListVOTemp = woffRecordListVOBySrcBusEntryId.get(srcBusEntryId);
            // Every record of the linked AR entry is tagged with this financial entry and priced
            // against its remaining capacity, in list order.
            for (BusWoffRecordVO vo : woffRecordListVOTemp) {
                vo.setFinId(finRow.getLong("id"));
                vo.setFinEntryId(finEntryId);
                calculatorFinInvoice(finModel, finRow, finEnableInvoiceVO, vo);
            }
        }
        // 源单核销反写
        Map<Long, BigDecimal[]> headParamMap = new HashMap<>(2);
        List<Object[]> entryParams = new ArrayList<>(8);
        List<Object[]> entryEParams = new ArrayList<>(8);
        // Second pass over the source rows: sum each entry's records, project the unwritten-off
        // and uninvoiced figures after this write-off or revert, and reject the entry if any
        // projected figure has the opposite sign to the entry total or exceeds it in magnitude.
        for (Row srcBusRow : srcBusDataSet) {
            Long srcBusEntryId = srcBusRow.getLong("entry.id");
            List<BusWoffRecordVO> woffRecordListVOTemp = woffRecordListVOBySrcBusEntryId.get(srcBusEntryId);
            BigDecimal woffQuantity = BigDecimal.ZERO;
            BigDecimal woffAmount = BigDecimal.ZERO;
            BigDecimal finQuantity = BigDecimal.ZERO;
            BigDecimal finAmount = BigDecimal.ZERO;
            BigDecimal finLocalAmt = BigDecimal.ZERO;
            BigDecimal finPriceTaxTotal = BigDecimal.ZERO;
            BigDecimal finPriceTaxTotalLocal = BigDecimal.ZERO;
            // The record quantities and amounts accumulate into the woff sums, and the priced
            // invoiced figures accumulate into the fin sums.
            for (BusWoffRecordVO vo : woffRecordListVOTemp) {
                woffQuantity = woffQuantity.add(vo.getQuantity());
                woffAmount = woffAmount.add(vo.getAmount());
                finQuantity = finQuantity.add(vo.getInvoicedQty());
                finAmount = finAmount.add(vo.getInvoicedNoTaxAmt());
                finLocalAmt = finLocalAmt.add(vo.getInvNoTaxLocalAmt());
                finPriceTaxTotal = finPriceTaxTotal.add(vo.getInvoicedAmt());
                finPriceTaxTotalLocal = finPriceTaxTotalLocal.add(vo.getInvoicedLocAmt());
            }
            // 计算是否超额核销
            Boolean isBasedonAmt = srcBusRow.getBoolean("payproperty.isbasedonamt");
            BigDecimal unWoffQty = srcBusRow.getBigDecimal("entry.e_unwoffqty");
            BigDecimal unWoffNoTaxAmt = srcBusRow.getBigDecimal("entry.e_unwoffnotaxamt");
            BigDecimal quantity = srcBusRow.getBigDecimal("entry.e_quantity");
            BigDecimal amount = srcBusRow.getBigDecimal("entry.e_amount");
            BigDecimal unInvocedQty = srcBusRow.getBigDecimal("entry.e_uninvoicedqty");
            BigDecimal unInvoiceNoTaxAmt = srcBusRow.getBigDecimal("entry.e_uninvnotaxamt");
            boolean overfulfil = false;
            // The directions are opposite. A write-off adds the record quantity to unWoffQty and
            // subtracts the invoiced quantity from unInvocedQty; a revert does the reverse.
            if (isRevert) {
                unWoffQty = unWoffQty.subtract(woffQuantity);
                unWoffNoTaxAmt = unWoffNoTaxAmt.subtract(woffAmount);
                unInvocedQty = unInvocedQty.add(finQuantity);
                unInvoiceNoTaxAmt = unInvoiceNoTaxAmt.add(finAmount);
            } else {
                unWoffQty = unWoffQty.add(woffQuantity);
                unWoffNoTaxAmt = unWoffNoTaxAmt.add(woffAmount);
                unInvocedQty = unInvocedQty.subtract(finQuantity);
                unInvoiceNoTaxAmt = unInvoiceNoTaxAmt.subtract(finAmount);
            }
            // Amount-based entries are checked on no-tax amounts against e_amount, and all others
            // on quantities against e_quantity.
            if (isBasedonAmt) {
                if (unWoffNoTaxAmt.multiply(amount).compareTo(BigDecimal.ZERO) < 0
                        || unInvoiceNoTaxAmt.multiply(amount).compareTo(BigDecimal.ZERO) < 0
                        || (unWoffNoTaxAmt.abs().compareTo(amount.abs()) > 0)
                        || (unInvoiceNoTaxAmt.abs().compareTo(amount.abs()) > 0)) {
                    overfulfil = true;
                }
            } else {
                // Example: quantity 10, uninvoiced 3 and an invoiced quantity of 5 project the
                // uninvoiced figure to -2. Since -2 × 10 < 0, the entry is over-fulfilled. A
                // projected uninvoiced figure of 12 would also fail, because |12| > |10|.
                if (unWoffQty.multiply(quantity).compareTo(BigDecimal.ZERO) < 0
                        || unInvocedQty.multiply(quantity).compareTo(BigDecimal.ZERO) < 0
                        || (unWoffQty.abs().compareTo(quantity.abs()) > 0)
                        || (unInvocedQty.abs().compareTo(quantity.abs()) > 0)) {
                    overfulfil = true;
                }
            }
            // An over-fulfilled entry is reported and skipped, so it produces no SQL parameters.
            // The other entries in the same call are still written back.
            if (overfulfil) {
                overfulfilBillnoMap.put(srcBusEntryIdToFinId.get(srcBusEntryId), srcBusRow.getString("billno"));
                continue;
            }
            // With execSqlUpdate false, the method only computes the records and reports
            // over-fulfilment.
            if (execSqlUpdate) {
                dealSqlParams(headParamMap, entryParams, entryEParams, srcBusRow, isRevert,
                        finQuantity, finAmount, finLocalAmt, finPriceTaxTotal, finPriceTaxTotalLocal);
                // Always writes to the AR tables, with isAr true. It flushes once batchSize or
                // more entry rows are pending and clears all three buffers together.
                if (entryParams.size() >= batchSize) {
                    execSqlUpdate(true, headParamMap, entryParams, entryEParams);
                    headParamMap.clear();
                    entryParams.clear();
                    entryEParams.clear();
                }
            }
        }
        if (execSqlUpdate) {
            if (!entryParams.isEmpty()) {
                execSqlUpdate(true, headParamMap, entryParams, entryEParams);
            }
        }

        return overfulfilBillnoMap;
    }

    /**
     * Returns the shared remaining-capacity record for a financial entry, creating it on first use
     * from the entry's quantity, no-tax amount, local amount, price-tax total and local price-tax
     * total, read through the finModel field names. Later calls for the same entry return the same
     * object, so anything calculatorFinInvoice subtracted from it carries over.
     */
    public static BusWoffRecordVO getFinEnableInvoiceListVO(Map<Long, BusWoffRecordVO> finEnableInvoiceListVO, Row finRow, FinBillModel finModel) {
        Long finEntryId = finRow.getLong(finModel.ENTRY_PK);
        BusWoffRecordVO finEnableInvoiceVO = finEnableInvoiceListVO.get(finEntryId);
        if (finEnableInvoiceVO == null) {
            finEnableInvoiceVO = new BusWoffRecordVO(finEntryId,
                    finRow.getBigDecimal(finModel.ENTRY + "." + finModel.E_QUANTITY),
                    finRow.getBigDecimal(finModel.ENTRY + "." + finModel.E_AMOUNT));
            finEnableInvoiceVO.setInvNoTaxLocalAmt(finRow.getBigDecimal(finModel.ENTRY + "." + finModel.E_LOCALAMT));
            finEnableInvoiceVO.setInvoicedAmt(finRow.getBigDecimal(finModel.ENTRY + "." + finModel.E_PRICETAXTOTAL));
            finEnableInvoiceVO.setInvoicedLocAmt(finRow.getBigDecimal(finModel.ENTRY + "." + finModel.E_PRICETAXTOTALLOC));
            finEnableInvoiceListVO.put(finEntryId, finEnableInvoiceVO);
        }
        return finEnableInvoiceVO;
    }

    /**
     * Prices one write-off record against a financial entry. The record's quantity and amount are
     * negated to give the starting invoiced quantity and no-tax amount. If the entry's remaining
     * capacity is strictly larger than the record needs, a price calculator derives the amounts,
     * which are set on the record and subtracted from the capacity. Otherwise the record takes the
     * entire remaining amounts, and both records are flagged all-woffed.
     */
    public static void calculatorFinInvoice(FinBillModel finModel, Row finRow, BusWoffRecordVO finEnableInvoiceVO, BusWoffRecordVO busWoffRecordVO) {
        int precision = finRow.getInteger("currency.amtprecision");
        BigDecimal invNoTaxLocalAmt;
        BigDecimal invoicedAmt;
        BigDecimal invoicedLocAmt;
        BigDecimal taxRate = finRow.getBigDecimal(finModel.ENTRY + "." + finModel.E_TAXRATE);

        String discountMode = finRow.getString(finModel.ENTRY + "." + finModel.E_DISCOUNTMODE);
        BigDecimal discountRate = finRow.getBigDecimal(finModel.ENTRY + "." + finModel.E_DISCOUNTRATE);
        BigDecimal discountAmount = finRow.getBigDecimal(finModel.ENTRY + "." + finModel.E_DISCOUNTAMOUNT);
        BigDecimal invoicedQty = busWoffRecordVO.getQuantity().negate();
        BigDecimal invoicedNoTaxAmt = busWoffRecordVO.getAmount().negate();
        IPriceCalculate calculator = null;
        // Amount-based: capacity is compared on the no-tax amount and the calculator starts from
        // that amount. The invoiced quantity is the whole financial quantity only on a record
        // flagged isBusLastForAll, and zero on all others.
        if (finRow.getBoolean("payproperty.isbasedonamt")) {
            BigDecimal finQuantity = finRow.getBigDecimal(finModel.ENTRY + "." + finModel.E_QUANTITY);
            if (finEnableInvoiceVO.getInvoicedNoTaxAmt().abs().compareTo(invoicedNoTaxAmt.abs()) > 0) {
                calculator = new PriceTotalCalculator(finQuantity, invoicedNoTaxAmt, taxRate, discountMode, discountRate, precision);
            }
            invoicedQty = busWoffRecordVO.isBusLastForAll() ? finQuantity : BigDecimal.ZERO;
        } else {
            // Quantity-based: capacity is compared on quantity, and the calculator starts from the
            // quantity and a unit price. The price is tax-inclusive or not, depending on the
            // header include-tax flag.
            if (finEnableInvoiceVO.getInvoicedQty().abs().compareTo(invoicedQty.abs()) > 0) {
                if (finRow.getBoolean(finModel.HEAD_ISINCLUDETAX)) {
                    // 先修正折扣额，再计算
                    if ("TOTAL".equals(discountMode)) {
                        // 整单折扣按数量折算折扣额
                        discountAmount = discountRate.multiply(invoicedQty).setScale(precision, RoundingMode.HALF_UP);
                    }
                    // For a TOTAL discount, the discount amount is re-derived as rate × invoiced
                    // quantity. Example: rate 2, quantity -5 and precision 2 give -10.00.
                    calculator = new TaxUnitPriceCalculator(invoicedQty,
                            finRow.getBigDecimal(finModel.ENTRY + "." + finModel.E_TAXUNITPRICE),
                            taxRate, discountMode, discountRate, precision, BigDecimal.ZERO, discountAmount);
                } else {
                    // With an untaxed unit price, the TOTAL discount is grossed up by the tax
                    // rate, which is given in percent. Example: rate 2, quantity 5 and tax rate 13
                    // give 2 × 5 × 1.13 = 11.30. Dividing by 100 always yields a terminating
                    // decimal, so divide needs no rounding mode here.
                    if ("TOTAL".equals(discountMode)) {
                        // 整单折扣按数量折算含税折扣额
                        discountAmount = discountRate.multiply(invoicedQty).multiply(BigDecimal.ONE.add(taxRate.divide(BigDecimal.valueOf(100)))).setScale(precision, RoundingMode.HALF_UP);
                    }
                    calculator = new UnitPriceCalculator(invoicedQty,
                            finRow.getBigDecimal(finModel.ENTRY + "." + finModel.E_UNITPRICE),
                            taxRate, discountMode, discountRate, precision, BigDecimal.ZERO, discountAmount);
                }
            } else if (finRow.getBoolean(finModel.ENTRY + "." + finModel.E_ISALLVERIFY)) {
                invoicedQty = finEnableInvoiceVO.getInvoicedQty();
            }
        }
        // These are set before pricing. The no-tax amount is then overwritten by whichever branch
        // below runs.
        busWoffRecordVO.setInvoicedQty(invoicedQty);
        busWoffRecordVO.setInvoicedNoTaxAmt(invoicedNoTaxAmt);
        if (calculator != null) {
            // Wraps the currency calculator to convert to local currency using the header exchange
            // rate, the base-currency precision and the quotation field. It then reads back the
            // no-tax amount, local no-tax amount, price-tax total and local price-tax total.
            PriceLocalCalculator localCalculator = new PriceLocalCalculator(calculator,
                    finRow.getBigDecimal(finModel.HEAD_EXCHANGERATE),
                    finRow.getInteger("basecurrency.amtprecision"),
                    finRow.getString(finModel.HEAD_QUOTATION));
            localCalculator.calculate();
            invoicedNoTaxAmt = localCalculator.getAmount();
            invNoTaxLocalAmt = localCalculator.getAmountlocal();
            invoicedAmt = localCalculator.getPricetaxtotal();
            invoicedLocAmt = localCalculator.getPricetaxtotallocal();
            busWoffRecordVO.setInvoicedNoTaxAmt(invoicedNoTaxAmt);
            busWoffRecordVO.setInvNoTaxLocalAmt(invNoTaxLocalAmt);
            busWoffRecordVO.setInvoicedAmt(invoicedAmt);
            busWoffRecordVO.setInvoicedLocAmt(invoicedLocAmt);

            // 更新金额
            finEnableInvoiceVO.setInvoicedQty(finEnableInvoiceVO.getInvoicedQty().subtract(invoicedQty));
            // The capacity is reduced by exactly what this record took, in all five figures.
            finEnableInvoiceVO.setInvoicedNoTaxAmt(finEnableInvoiceVO.getInvoicedNoTaxAmt().subtract(invoicedNoTaxAmt));
            finEnableInvoiceVO.setInvNoTaxLocalAmt(finEnableInvoiceVO.getInvNoTaxLocalAmt().subtract(invNoTaxLocalAmt));
            finEnableInvoiceVO.setInvoicedAmt(finEnableInvoiceVO.getInvoicedAmt().subtract(invoicedAmt));
            finEnableInvoiceVO.setInvoicedLocAmt(finEnableInvoiceVO.getInvoicedLocAmt().subtract(invoicedLocAmt));
        } else {
            // Example: with a remaining quantity of 10, a record needing 4 takes the calculator
            // path and leaves 6. A next record needing 6 is not strictly smaller than 6, so it
            // lands here and receives all remaining amounts. In this branch the capacity is not
            // reduced, and the invoiced quantity set above is kept.
            finEnableInvoiceVO.setFinAllWoffed(true);
            busWoffRecordVO.setFinAllWoffed(true);
            // 直接全部核销
            busWoffRecordVO.setInvoicedNoTaxAmt(finEnableInvoiceVO.getInvoicedNoTaxAmt());
            busWoffRecordVO.setInvNoTaxLocalAmt(finEnableInvoiceVO.getInvNoTaxLocalAmt());
            busWoffRecordVO.setInvoicedAmt(finEnableInvoiceVO.getInvoicedAmt());
            busWoffRecordVO.setInvoicedLocAmt(finEnableInvoiceVO.getInvoicedLocAmt());
        }
    }

}
