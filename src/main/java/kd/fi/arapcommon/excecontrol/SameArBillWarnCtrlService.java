/*
 * Warns when a receivable bill looks like a duplicate of another bill of the same entity. Two
 * bills match when organization, counterparty, currency, receivable amount and bill type number
 * all agree, and the other bill's business date lies in a window that ends on this bill's date.
 * execute runs one query for all given bills, groups the rows into SameBillVO entries by that
 * combined key, and then looks each bill up by the same key. The result maps each bill id to the
 * numbers of the bills it duplicates.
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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.util.DateUtils;
import kd.fi.arapcommon.vo.SameBillVO;

public class SameArBillWarnCtrlService implements IExecCtrlService<Object> {
    @Override
    public Map<Long, List<String>> execute(Object... params) {
        if (params == null || params.length == 0) {
            return new HashMap<>(2);
        }
        DataSet allSameBillDataSet = getAllSameBillDataSet(params);
        List<SameBillVO> sameBillVOS;
        try {
            if (!allSameBillDataSet.hasNext()) {
                return new HashMap<>(2);
            }
            sameBillVOS = processSearchData(allSameBillDataSet);
        } finally {
            allSameBillDataSet.close();
        }
        if (sameBillVOS.isEmpty()) {
            return new HashMap<>(2);
        }
        return processOutputMessage(sameBillVOS, params);
    }

    private DataSet getAllSameBillDataSet(Object... params) {
        Set<Long> orgIds = new HashSet<>(32);
        Set<Long> asstactIds = new HashSet<>(32);
        Set<Long> currencyIds = new HashSet<>(32);
        Set<BigDecimal> priceTaxTotals = new HashSet<>(32);
        // The queried entity is the type name of the last argument, with this value as the
        // fallback, so all arguments are expected to share one type.
        String billNum = "ar_finarbill";
        Date earlyDate = new Date();
        for (Object param : params) {
            DynamicObject finBill = (DynamicObject) param;
            billNum = finBill.getDynamicObjectType().getName();
            long orgId = finBill.getLong("org.id");
            long asstMasterId = finBill.getLong("asstact.id");
            // A bill with no counterparty takes no part: it adds nothing to the filter sets or the
            // earliest date, and processOutputMessage skips it as well.
            if (0L == asstMasterId) {
                continue;
            }
            // Starts from now, so the lower bound comes from the earliest business date that is
            // not later than the current time.
            if (earlyDate.compareTo(finBill.getDate("bizdate")) > 0) {
                earlyDate = finBill.getDate("bizdate");
            }
            long currencyId = finBill.getLong("currency.id");
            BigDecimal priceTaxTotal = finBill.getBigDecimal("recamount");
            orgIds.add(orgId);
            asstactIds.add(asstMasterId);
            currencyIds.add(currencyId);
            priceTaxTotals.add(priceTaxTotal);
        }
        QFilter filter = new QFilter("bizdate", ">=", DateUtils.getNextDay(earlyDate, -31));
        filter.and(new QFilter("org", "in", orgIds));
        filter.and(new QFilter("currency", "in", currencyIds));
        filter.and(new QFilter("asstact.id", "in", asstactIds));
        filter.and(new QFilter("recamount", "in", priceTaxTotals));
        // Only these two bill type numbers are candidates. A bill of any other type builds a key
        // that no group carries, so it gets no warning.
        filter.and(new QFilter("billtype.number", "in", new String[]{"arfin_other_BT_S", "ar_busbill_other_BT_S"}));
        return QueryServiceHelper.queryDataSet("getAllSameBillDataSet",
                billNum,
                "id,billno,bizdate,org,currency,asstacttype,asstact.id,recamount,billtype.number",
                new QFilter[]{filter},
                "");
    }

    private List<SameBillVO> processSearchData(DataSet allSameBillDataSet) {
        List<SameBillVO> sameBillVOS = new ArrayList<>(64);
        for (Row row : allSameBillDataSet) {
            Long billId = row.getLong("id");
            Long org = row.getLong("org");
            Long masterId = row.getLong("asstact.id");
            String billTypeNum = row.getString("billtype.number");
            if (masterId == null || 0 == masterId) {
                continue;
            }
            Long currency = row.getLong("currency");
            BigDecimal priceTaxTotal = row.getBigDecimal("recamount");
            // The key joins org, counterparty, currency and amount with underscores and appends
            // the bill type number directly, as in "1_7_2_500arfin_other_BT_S".
            // processOutputMessage must build it the same way for the lookup to work.
            String key = String.valueOf(org)
                    .concat("_")
                    .concat(String.valueOf(masterId))
                    .concat("_")
                    .concat(String.valueOf(currency))
                    .concat("_")
                    .concat(String.valueOf(priceTaxTotal))
                    .concat(billTypeNum);
            SameBillVO sameBillVO = SameBillVO.getSameBillByKey(key, sameBillVOS);
            boolean isNull = sameBillVO == null;
            if (isNull) {
                sameBillVO = new SameBillVO();
                sameBillVO.setBillInfo(key);
            }
            // No per-entry amounts are needed here, because every compared field is a header field
            // and the key alone decides the group.
            sameBillVO.getBizDateMap().put(billId, row.getDate("bizdate"));
            sameBillVO.getBillNoMap().put(billId, row.getString("billno"));
            if (isNull) {
                sameBillVOS.add(sameBillVO);
            }
        }
        return sameBillVOS;
    }

    private Map<Long, List<String>> processOutputMessage(List<SameBillVO> sameBillVOS, Object[] params) {
        Map<Long, List<String>> result = new HashMap<>(32);
        for (Object param : params) {
            List<String> hasSameBillNos = new ArrayList<>(64);
            DynamicObject finBill = (DynamicObject) param;
            long selfApplyId = finBill.getLong("id");
            Date bizDate = finBill.getDate("bizdate");
            long orgId = finBill.getLong("org.id");
            long asstMasterId = finBill.getLong("asstact.id");
            if (0L == asstMasterId) {
                continue;
            }
            long currencyId = finBill.getLong("currency.id");
            BigDecimal priceTaxTotal = finBill.getBigDecimal("recamount");
            String billTypeNum = finBill.getString("billtype.number");
            String info = String.valueOf(orgId)
                    .concat("_").concat(String.valueOf(asstMasterId))
                    .concat("_").concat(String.valueOf(currencyId))
                    .concat("_").concat(String.valueOf(priceTaxTotal))
                    .concat(billTypeNum);
            SameBillVO sameBillVO = SameBillVO.getSameBillByKey(info, sameBillVOS);
            if (sameBillVO != null) {
                // The window runs from this bound to the bill's business date, both ends
                // inclusive.
                Date lastMonth = DateUtils.getNextDay(bizDate, -31);
                for (Map.Entry<Long, Date> entry : sameBillVO.getBizDateMap().entrySet()) {
                    Long sameBillId = entry.getKey();
                    Date searchDate = entry.getValue();
                    if (searchDate != null && searchDate.compareTo(lastMonth) >= 0 && searchDate.compareTo(bizDate) <= 0) {
                        String sameBillNo = sameBillVO.getBillNoMap().get(sameBillId);
                        if (sameBillNo != null) {
                            hasSameBillNos.add(sameBillNo);
                        }
                    }
                }
                // The bill itself can be among the query results, so entries equal to its own bill
                // number are removed.
                hasSameBillNos.removeIf(str -> finBill.getString("billno").equals(str));
                if (!hasSameBillNos.isEmpty()) {
                    result.put(selfApplyId, hasSameBillNos);
                }
            }
        }
        return result;
    }
}
