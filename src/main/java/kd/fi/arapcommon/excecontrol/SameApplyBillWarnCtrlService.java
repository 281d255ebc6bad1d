/*
 * Warns when a payment application looks like a duplicate of another one. For each given
 * application it looks for other applications with the same settlement organization, payment
 * currency and settlement currency, dated within a window that ends on its own apply date, whose
 * per-counterparty totals match its own exactly. execute first runs one query that covers all
 * given applications, then folds the rows into SameBillVO groups keyed by those three ids, then
 * compares each application with its group. The fold shares an asstactMap cache, so each
 * counterparty object is loaded once. The result maps each application id to the bill numbers it
 * duplicates, and applications without matches are left out.
 */
package kd.fi.arapcommon.excecontrol;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.util.DateUtils;
import kd.fi.arapcommon.vo.SameBillVO;

public class SameApplyBillWarnCtrlService implements IExecCtrlService<Object> {

    /**
     * Returns an empty map when there are no arguments, when the query finds no rows, or when no
     * row yields a group. Each argument must be a DynamicObject of a payment application, because
     * processOutputMessage and getAllSameBillDataSet cast it directly.
     */
    @Override
    public Map<Long, List<String>> execute(Object... params) {
        if (params == null || params.length == 0) {
            return new HashMap<>(2);
        }
        Map<Long, DynamicObject> asstactMap = new HashMap<>(8);
        DataSet allSameBillDataSet = getAllSameBillDataSet(params);
        List<SameBillVO> sameBillVOS;
        try {
            if (!allSameBillDataSet.hasNext()) {
                return new HashMap<>(2);
            }
            sameBillVOS = processSearchData(asstactMap, allSameBillDataSet);
        } finally {
            // The data set is closed here on every path, including the early return, so
            // processOutputMessage works only on the VOs already built from it.
            allSameBillDataSet.close();
        }
        if (sameBillVOS.isEmpty()) {
            return new HashMap<>(2);
        }
        return processOutputMessage(sameBillVOS, params);
    }

    private Map<Long, List<String>> processOutputMessage(List<SameBillVO> sameBillVOS, Object[] params) {
        Map<Long, List<String>> result = new HashMap<>(64);
        for (Object param : params) {
            List<String> hasSameBillNos = new ArrayList<>(64);
            DynamicObject payApply = (DynamicObject) param;
            Date applyDate = payApply.getDate("applydate");
            long selfApplyId = payApply.getLong("id");
            long settleOrgId = payApply.getLong("settleorg.id");
            long payCurrencyId = payApply.getLong("paycurrency.id");
            long settleCurrencyId = payApply.getLong("settlecurrency.id");
            // Uses the same key format as processSearchData, so org 101 with currencies 1 and 2
            // gives "101_1_2". Both methods must build the key the same way, or the lookup will
            // not find the group.
            String info = String.valueOf(settleOrgId)
                    .concat("_").concat(String.valueOf(payCurrencyId))
                    .concat("_").concat(String.valueOf(settleCurrencyId));
            SameBillVO sameBillVO = SameBillVO.getSameBillByKey(info, sameBillVOS);
            if (sameBillVO != null) {
                // Sums the application's own entry amounts per counterparty master id and skips
                // entries with no counterparty. For example, entries A 100, A 50 and B 20 give
                // {A:150, B:20}.
                Map<Long, BigDecimal> selfAsstAmtMap = new HashMap<>(8);
                DynamicObjectCollection entry = payApply.getDynamicObjectCollection("entry");
                for (DynamicObject detail : entry) {
                    DynamicObject asstact = detail.getDynamicObject("e_asstact");
                    if (asstact == null) {
                        continue;
                    }
                    long asstId = asstact.getLong("masterid");
                    BigDecimal totalAmt = selfAsstAmtMap.getOrDefault(asstId, BigDecimal.ZERO);
                    totalAmt = totalAmt.add(detail.getBigDecimal("e_applyamount"));
                    selfAsstAmtMap.put(asstId, totalAmt);
                }
                Map<Long, Date> bizDateMap = sameBillVO.getBizDateMap();
                if (!bizDateMap.isEmpty() && applyDate != null) {
                    // A candidate counts only if its date falls between this lower bound and the
                    // apply date, both ends inclusive.
                    Date lastMonth = DateUtils.getNextDay(applyDate, -31);
                    for (Map.Entry<Long, Date> entrySet : bizDateMap.entrySet()) {
                        Long sameBillId = entrySet.getKey();
                        Date searchDate = entrySet.getValue();
                        if (searchDate == null) {
                            continue;
                        }
                        if (searchDate.compareTo(lastMonth) >= 0 && searchDate.compareTo(applyDate) <= 0) {
                            // This is never null here, because processSearchData puts an id into
                            // the date map only in the same step that stores its amount map.
                            Map<Long, BigDecimal> asstacAmtMap = sameBillVO.getBillAsstactAmtMap().get(sameBillId);
                            // A candidate matches only with the same set of master ids and equal
                            // totals. compareTo ignores scale, so 150 and 150.00 match, while
                            // {A:150} against {A:150, B:20} is skipped on size.
                            if (asstacAmtMap.size() != selfAsstAmtMap.size()) {
                                continue;
                            }
                            boolean isSame = true;
                            for (Map.Entry<Long, BigDecimal> selfAsstEntrySet : selfAsstAmtMap.entrySet()) {
                                Long selfAssMasterId = selfAsstEntrySet.getKey();
                                BigDecimal assAmt = asstacAmtMap.get(selfAssMasterId);
                                if (assAmt == null || assAmt.compareTo(selfAsstEntrySet.getValue()) != 0) {
                                    isSame = false;
                                    break;
                                }
                            }
                            if (isSame) {
                                String sameBillNo = sameBillVO.getBillNoMap().get(sameBillId);
                                if (sameBillNo != null) {
                                    hasSameBillNos.add(sameBillNo);
                                }
                            }
                        }
                    }
                    // The query can return this application itself, so any number equal to its own
                    // bill number is dropped before the list is recorded.
                    hasSameBillNos.removeIf(str -> payApply.getString("billno").equals(str));
                    if (!hasSameBillNos.isEmpty()) {
                        result.put(selfApplyId, hasSameBillNos);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Builds one SameBillVO per org-and-currency key from rows that hold one line per entry. It
     * sums each bill's entry amounts per counterparty master id and records the number and apply
     * date of every counted bill.
     */
    private List<SameBillVO> processSearchData(Map<Long, DynamicObject> asstactMap, DataSet allSameBillDataSet) {
        List<SameBillVO> sameBillVOS = new ArrayList<>(64);
        for (Row applyRow : allSameBillDataSet) {
            Long applyId = applyRow.getLong("id");
            Long settleOrgId = applyRow.getLong("settleorg");
            Long payCurrencyId = applyRow.getLong("paycurrency");
            Long settleCurrencyId = applyRow.getLong("settlecurrency");
            String info = String.valueOf(settleOrgId)
                    .concat("_").concat(String.valueOf(payCurrencyId))
                    .concat("_").concat(String.valueOf(settleCurrencyId));
            SameBillVO sameBillVO = SameBillVO.getSameBillByKey(info, sameBillVOS);
            boolean isNull = sameBillVO == null;
            if (isNull) {
                sameBillVO = new SameBillVO();
                sameBillVO.setBillInfo(info);
            }
            Map<Long, Map<Long, BigDecimal>> billAsstactAmtMap = sameBillVO.getBillAsstactAmtMap();
            // A fresh map is stored back only when a row is counted, so a bill whose entries all
            // lack a counterparty never enters any of the VO's maps.
            Map<Long, BigDecimal> asstactAmtMap = billAsstactAmtMap.getOrDefault(applyId, new HashMap<>(8));
            Long asstactId = applyRow.getLong("e_asstact");
            String asstactType = applyRow.getString("e_asstacttype");
            if (ObjectUtils.isEmpty(asstactType) || ObjectUtils.isEmpty(asstactId)) {
                continue;
            }
            // Rows carry the counterparty's own id. Its master id is loaded once through the cache
            // and kept in asstactMap, and rows whose object cannot be loaded are skipped.
            DynamicObject asstact = asstactMap.get(asstactId);
            if (asstact == null) {
                asstact = BusinessDataServiceHelper.loadSingleFromCache(asstactId, asstactType, "id,masterid");
                if (asstact == null) {
                    continue;
                }
                asstactMap.put(asstactId, asstact);
            }
            long masterId = asstact.getLong("masterid");
            BigDecimal totalAmt = asstactAmtMap.getOrDefault(masterId, BigDecimal.ZERO);
            totalAmt = totalAmt.add(applyRow.getBigDecimal("e_applyamount"));
            asstactAmtMap.put(masterId, totalAmt);
            billAsstactAmtMap.put(applyId, asstactAmtMap);
            sameBillVO.getBillNoMap().put(applyId, applyRow.getString("billno"));
            sameBillVO.getBizDateMap().put(applyId, applyRow.getDate("applydate"));
            // The new VO is added only after one of its rows is counted, so a group with no usable
            // row is never kept.
            if (isNull) {
                sameBillVOS.add(sameBillVO);
            }
        }
        return sameBillVOS;
    }

    /**
     * Queries every payment application that could match any argument and leaves the exact pairing
     * to processOutputMessage.
     */
    private DataSet getAllSameBillDataSet(Object... params) {
        Set<Long> settleOrgIds = new HashSet<>(64);
        Set<Long> payCurrencyIds = new HashSet<>(64);
        Set<Long> settleCurrencyIds = new HashSet<>(64);
        // Starts from the current time, so the lower bound comes from the earliest non-null apply
        // date that is not later than now.
        Date earlyDate = new Date();
        for (Object param : params) {
            DynamicObject payApply = (DynamicObject) param;
            Date applyDate = payApply.getDate("applydate");
            if (applyDate != null && earlyDate.compareTo(applyDate) > 0) {
                earlyDate = payApply.getDate("applydate");
            }
            long settleOrgId = payApply.getLong("settleorg.id");
            settleOrgIds.add(settleOrgId);
            long payCurrencyId = payApply.getLong("paycurrency.id");
            payCurrencyIds.add(payCurrencyId);
            long settleCurrencyId = payApply.getLong("settlecurrency.id");
            settleCurrencyIds.add(settleCurrencyId);
        }
        QFilter filter = new QFilter("applydate", ">=", DateUtils.getNextDay(earlyDate, -31));
        // Each id list is filtered on its own with "in", so a row may mix the org of one argument
        // with the currency of another. The per-key lookup later ignores any combination that no
        // argument has.
        filter.and(new QFilter("settleorg", "in", settleOrgIds));
        filter.and(new QFilter("paycurrency", "in", payCurrencyIds));
        filter.and(new QFilter("settlecurrency", "in", settleCurrencyIds));
        String selector = "id,applydate,settleorg,paycurrency,settlecurrency,billno,"
                + "entry.e_asstact e_asstact,entry.e_asstacttype e_asstacttype,entry.e_applyamount e_applyamount";
        // Rows are sorted by apply date.
        return QueryServiceHelper.queryDataSet("getAllSameBillDataSet",
                "ap_payapply",
                selector,
                new QFilter[]{filter},
                "applydate");
    }

}
