/*
 * Finds possible duplicate payable bills and returns, per bill id, the numbers of other bills that
 * look the same. The first parameter bill drives one query for bills of the same entity that match
 * it on org, counterparty master, currency and price-tax total, dated from 31 days before the
 * earlier of today and its bizdate. The rows are grouped by a string key, and every parameter bill
 * is then matched to its group by the same key. Only group members dated within 31 days up to that
 * bill's own bizdate are reported. For ap_busbill, both the query and the key are also limited by
 * bill type.
 */
package kd.fi.arapcommon.excecontrol;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.util.DateUtils;
import kd.fi.arapcommon.vo.SameBillVO;

import org.apache.commons.lang.StringUtils;

public class SameApBillWarnCtrlService implements IExecCtrlService<Object> {

    /**
     * This flag is set only in getAllSameBillData and never reset to false; processSearchData and
     * processOutputMessage read it to decide whether the bill type joins the key.
     */
    private boolean isBus = false;


    @Override
    public Map<Long, List<String>> execute(Object... params) {

        if (params == null || params.length == 0) {
            return new HashMap<>(2);
        }

        // Only the first bill shapes the query, but processOutputMessage casts and checks every
        // parameter, so all parameters must be DynamicObjects.
        DynamicObject bill = (DynamicObject) params[0];

        // 查询出全部可能是同一张单据的数据
        DataSet allSameBillData = getAllSameBillData(bill);
        if (allSameBillData == null) {
            return new HashMap<>(2);
        }
        List<SameBillVO> sameBillVOS;
        try {
            if (!allSameBillData.hasNext()) {
                return new HashMap<>(2);
            }

            // 处理查询数据
            sameBillVOS = processSearchData(allSameBillData);
        } finally {
            allSameBillData.close();
        }

        if (sameBillVOS.isEmpty()) {
            return new HashMap<>(2);
        }

        // 处理并输出数据
        return processOutputMessage(sameBillVOS, params);
    }

    /**
     * @description 查询出组织、往来户、币别、价税合计相同的单据
     * @param bill 单据数据
     * @return DataSet
     */
    private DataSet getAllSameBillData(DynamicObject bill) {
        long orgId = bill.getLong("org.id");
        long asstMasterId = bill.getLong("asstact.masterid");
        long currencyId = bill.getLong("currency.id");
        // A missing org, counterparty master or currency returns null here, which execute turns
        // into an empty map.
        if (0 == orgId || 0 == asstMasterId || 0 == currencyId) {
            return null;
        }
        BigDecimal priceTaxTotal = bill.getBigDecimal("pricetaxtotal");
        String entityName = bill.getDynamicObjectType().getName();
        if ("ap_busbill".equals(entityName)) {
            this.isBus = true;
        }
        // The lower bound uses the earlier of now and bizdate, so a future-dated bill still
        // searches back from today, and a past-dated one from its own date.
        Date earlyDate = new Date();
        Date bizdate = bill.getDate("bizdate");
        if (null != bizdate && earlyDate.compareTo(bizdate) > 0) {
            earlyDate = bizdate;
        }
        QFilter filter = new QFilter("bizdate", ">=", DateUtils.getNextDay(earlyDate, -31));
        filter.and(new QFilter("org", "=", orgId));
        filter.and(new QFilter("currency", "=", currencyId));

        // All counterparty records of the bill's counterparty type that share its master id are
        // loaded, and any of their ids match.
        Map<Object, DynamicObject> asstactMap = BusinessDataServiceHelper.loadFromCache(bill.getString("asstacttype"), "id", new QFilter[]{new QFilter("masterid", "=", asstMasterId)});
        filter.and(new QFilter("asstact.id", "in", asstactMap.keySet()));
        filter.and(new QFilter("pricetaxtotal", "=", priceTaxTotal));
        List<String> selectors = getSelector();

        if (this.isBus) {
            filter.and(new QFilter("billtype.number", "in", new String[]{"ap_busbill_purfee_BT_S", "ap_busbill_salefee_BT_S"}));
            selectors.add("billtype.number");
        }
        // Rows come back ordered by bizdate, and a saved bill appears among its own results; it is
        // removed again in processOutputMessage.
        return QueryServiceHelper.queryDataSet("queryDataSet", entityName, StringUtils.join(selectors.toArray(), ","), new QFilter[]{filter}, "bizdate");
    }

    /**
     * @description 返回查询字段
     * @return List<String>
     */
    private List<String> getSelector() {
        List<String> selector = new ArrayList<>(10);
        selector.add("id");
        selector.add("billno");
        selector.add("bizdate");
        selector.add("org");
        selector.add("currency");
        selector.add("asstacttype");
        selector.add("asstact.masterid");
        selector.add("pricetaxtotal");

        return selector;
    }

    /**
     * @description 处理可能有相同单据的数据
     * @return List<SameBillVO>
     */
    private List<SameBillVO> processSearchData(DataSet allSameBillData) {
        List<SameBillVO> sameBillVOS = new ArrayList<>(64);

        Iterator<Row> iterator = allSameBillData.iterator();

        Row sameBill;
        while (iterator.hasNext()) {
            sameBill = iterator.next();

            long billId = sameBill.getLong("id");
            long org = sameBill.getLong("org");
            Long currency = sameBill.getLong("currency");
            BigDecimal priceTaxTotal = sameBill.getBigDecimal("pricetaxtotal");

            // The counterparty is left out of the key because the query already fixed it; this key
            // must be built the same way as the one in processOutputMessage, or no bill will find
            // its group.
            String key = String.valueOf(org).concat("_").concat("_").concat(String.valueOf(currency)).concat("_").concat(String.valueOf(priceTaxTotal));
            if (this.isBus) {
                String billTypeNum = sameBill.getString("billtype.number");
                key = key.concat("_").concat(billTypeNum);
            }

            // An existing group is reused when the key matches; a new one is filled first and then
            // appended to the list.
            SameBillVO sameBillVO = SameBillVO.getSameBillByKey(key, sameBillVOS);

            boolean isNull = sameBillVO == null;

            if (isNull) {
                sameBillVO = new SameBillVO();
                sameBillVO.setBillInfo(key);
            }

            // 关键信息加入单据map
            sameBillVO.getBizDateMap().put(billId, DateUtils.getDataFormat(sameBill.getDate("bizdate"), true));
            sameBillVO.getBillNoMap().put(billId, sameBill.getString("billno"));

            if (isNull) {
                sameBillVOS.add(sameBillVO);
            }

        }

        return sameBillVOS;

    }

    /**
     * @description 返回最终的输出数据
     * @param sameBillVOS 已经对同一张单据进行分组过的数据
     * @param params params
     * @return Map<Long, List<String>>
     */
    private Map<Long, List<String>> processOutputMessage(List<SameBillVO> sameBillVOS, Object[] params) {
        Map<Long, List<String>> result = new HashMap<>(32);

        // Each parameter bill is matched on its own fields, so bills that do not share the first
        // bill's org, currency or total find no group and are skipped.
        for (Object param : params) {
            List<String> hasSameBillNos = new ArrayList<>(64);
            DynamicObject finBill = (DynamicObject) param;
            // 需要查询的单据id
            long selfApplyId = finBill.getLong("id");
            Date bizDate = finBill.getDate("bizdate");
            long orgId = finBill.getLong("org.id");
            long currencyId = finBill.getLong("currency.id");
            BigDecimal priceTaxTotal = finBill.getBigDecimal("pricetaxtotal");
            String info = String.valueOf(orgId).concat("_").concat("_").concat(String.valueOf(currencyId)).concat("_").concat(String.valueOf(priceTaxTotal));

            if (isBus) {
                String billTypeNum = finBill.getString("billtype.number");
                info = info.concat("_").concat(billTypeNum);
            }

            SameBillVO sameBillVO = SameBillVO.getSameBillByKey(info, sameBillVOS);

            if (sameBillVO == null || bizDate == null) {
                continue;
            }

            // 开始时间
            Date lastMonth = DateUtils.getNextDay(bizDate, -31);

            for (Map.Entry<Long, Date> entry : sameBillVO.getBizDateMap().entrySet()) {
                Long sameBillId = entry.getKey();
                Date searchDate = entry.getValue();

                if (searchDate == null || searchDate.compareTo(lastMonth) < 0 || searchDate.compareTo(bizDate) > 0) {
                    continue;
                }

                String sameBillNo = sameBillVO.getBillNoMap().get(sameBillId);
                if (sameBillNo == null) {
                    continue;
                }
                hasSameBillNos.add(sameBillNo);
            }

            // Entries are removed by bill number, so the bill never lists itself, and a bill with
            // no other match gets no entry in the result.
            hasSameBillNos.removeIf(str -> finBill.getString("billno").equals(str));

            if (!hasSameBillNos.isEmpty()) {
                result.put(selfApplyId, hasSameBillNos);
            }
        }
        return result;
    }
}
