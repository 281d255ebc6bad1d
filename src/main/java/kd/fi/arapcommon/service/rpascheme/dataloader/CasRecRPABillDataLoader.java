/*
 * Loads receipt bills in the same way as the pay bill loader, but filters on the entry e_settleorg
 * field and asks the receipt-side transaction helper which bills are still unfinished.
 */
package kd.fi.arapcommon.service.rpascheme.dataloader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.fi.arapcommon.service.helper.TxSettleServiceHelper;
import kd.fi.arapcommon.service.rpascheme.entity.RPABillDataParam;
import kd.fi.arapcommon.util.StdConfig;

public class CasRecRPABillDataLoader extends AbstractRPABillDataLoader {

    protected CasRecRPABillDataLoader(RPABillDataParam param) {
        super(param);
    }

    @Override
    protected List<String> billSelector() {
        List<String> selector = new ArrayList<>(32);
        selector.add("id");// 基本字段单据id
        selector.add("org");// 基本字段
        selector.add("billno");// 基本字段
        selector.add("bizdate");// 基本字段
        selector.add("basecurrency");// 基本字段
        selector.add("receivingtype");// 基本字段
        selector.add("biztype");// 基本字段业务类型
        selector.add("payertype");// 基本字段对手方类型 单据头的
        selector.add("entrance");// 基本字段
        selector.add("currency");// 基本字段
        selector.add("payer");// 基本字段对手方
        selector.add("payername");// 基本字段对手方名称
        selector.add("quotation");// 基本字段
        selector.add("exchangerate");// 基本字段
        selector.add("itempayertype");
        // 表体
        selector.add("entry.id");// 表体分录id
        selector.add("entry.e_receivingtype");// 表体收款类型
        selector.add("entry.e_settleorg");// 表体结算组织
        selector.add("entry.e_material");// 表体物料
        selector.add("entry.e_expenseitem");// 表体费用项目
        selector.add("entry.e_receivableamt");// 表体基本金额
        selector.add("entry.e_sourcebillentryid");// 表体基本源单分录id
        selector.add("entry.e_unsettledamt");// 表体未结算金额
        selector.add("entry.e_settledamt");// 表体已结算金额
        selector.add("entry.e_corebillno");// 表体结算核心单据编号
        selector.add("entry.e_corebillentryseq");// 表体结算核心单据分录序号
        selector.add("entry.e_corebilltype");// 表体结算核心单据类型
        return selector;
    }

    @Override
    protected String orgEntityName() {
        // This field name differs from the pay bill loader's entry.settleorg.
        return "entry.e_settleorg";
    }

    @Override
    protected String entityEntryName() {
        return "entry";
    }

    @Override
    protected Map<Long, Long> loadUnfinishedIdMap(List<Map<String, Object>> dataList) {
        Map<Long, Long> unFinishedIdMap = new HashMap<>(1);
        // An empty row list returns at once without calling the service.
        if (dataList.size() == 0) return unFinishedIdMap;
        // The setting is on when absent or exactly "true"; otherwise the map stays empty and
        // nothing is skipped.
        String schemeSettleLoadUnfinishedId = StdConfig.get("SchemeSettleLoadUnfinishedId");
        if (schemeSettleLoadUnfinishedId == null || "true".equals(schemeSettleLoadUnfinishedId)) {
            Set<Long> billIds = new HashSet<>(8);
            for (Map<String, Object> rowData : dataList) {
                billIds.add((Long) rowData.get("id"));
            }
            // Bill ids go out as deduplicated strings and come back as strings that are parsed to
            // Long; a value that is not a number throws.
            List<String> unFinishedIds = TxSettleServiceHelper.loadRecBillSettleUnfinishedTxBillIds(billIds.stream().map(String::valueOf).collect(Collectors.toList()));
            if (!unFinishedIds.isEmpty()) {
                for (String unFinishedId : unFinishedIds) {
                    // The id serves as both key and value; only key presence matters.
                    unFinishedIdMap.put(Long.valueOf(unFinishedId), Long.valueOf(unFinishedId));
                }
            }
        }
        return unFinishedIdMap;
    }
}
