/*
 * Supplies ar_receivedbill rows to the manual settlement selection grid, mainly loaded by
 * ManualSettleRecBillProvider with the same param and gridFilter. It has no default filter or
 * filter field keys of its own. It maps its columns onto the receipt-bill aliases so both row sets
 * share one grid layout. Its query filter first adds its own org and counterparty conditions. It
 * then rewrites receipt-bill field keys, including configured extension keys, into this entity's
 * keys before adding the status and amount conditions.
 */
package kd.fi.arapcommon.service.manualsettle;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.fi.arapcommon.helper.BaseDataHelper;
import kd.fi.arapcommon.service.ext.SettleExtDataFilterKeyVO;
import kd.fi.arapcommon.service.ext.SettleExtDataLoader;

/**
 * 收款退款单信息提供者
 */
public class ManualSettleRecedBillProvider extends AbstractSettleBillProvider {

    public ManualSettleRecedBillProvider(ManualProviderParam param) {
        super(param);
    }

    // 【手工核销选择单据页】过滤字段
    @Override
    public List<String> getFilterFieldKeys() {
        // Returning null here means this provider offers no filter fields of its own.
        return null;
    }

    // 【手工核销选择单据页】无默认过滤。
    @Override
    public FilterCondition getDefaultFilter() {
        return null;
    }

    // 【手工核销选择单据页】汇总和明细Grid数据加载列字段。
    @Override
    public List<String> getSelector(boolean totalDisplay) {
        // Header fields rectype, asstacttype and asstact are given the same aliases the
        // receipt-bill provider uses, so merged rows line up column by column.
        List<String> selector = super.getSelector(totalDisplay);
        selector.add("id");
        selector.add("billno");
        selector.add("bizdate");
        selector.add("rectype paymenttype");
        selector.add("'" + getEntityNumber() + "' billtype");
        selector.add("asstacttype");
        selector.add("asstact");
        selector.add("asstacttype asstacttypeenum");
        selector.add("asstact.name asstactname");
        selector.add("currency");
        selector.add("quotation");
        selector.add("exchangerate");
        if (totalDisplay) {
            // The amount comes from entry e_amount: summary mode puts it in pricetaxtotal and
            // zeroes e_pricetaxtotal, detail mode swaps them.
            selector.add("entry.e_amount pricetaxtotal");
            selector.add("entry.id entryid");

            selector.add("0 e_pricetaxtotal"); // 汇总模式下置零
            selector.add("entry.e_unsettledamt unsettleamt"); // 待核销金额
            selector.add("entry.e_unsettledamt enableamt"); // 待核销金额
            selector.add("entry.e_unsettledamt cursettleamt"); // 待核销金额
        } else {
            selector.add("0 pricetaxtotal");
            selector.add("entry.id entryid");
            selector.add("entry.e_material material");
            selector.add("entry.e_expenseitem expenseitem");
            selector.add("entry.e_amount e_pricetaxtotal");
            selector.add("entry.e_unsettledamt unsettleamt"); // 待核销金额
            selector.add("entry.e_unsettledamt enableamt"); // 待核销金额
            selector.add("entry.e_unsettledamt cursettleamt"); // 待核销金额
            selector.add("entry.e_corebillno corebillno"); // 核心单据编号
        }
        return selector;
    }

    // 【手工核销选择单据页】设置数据过滤条件。
    @Override
    public QFilter getQueryFilter(QFilter gridFilter) {
        // Here the settle org is the header field org, not the entry-level settle org.
        QFilter filter = new QFilter("org", "=", orgPk); // 结算组织
        if (gridFilter != null) {
            filter.and(gridFilter);
        }
        // The counterparty is matched through every base-data id that shares its masterid.
        if (asstact != null) {
            // 过滤往来单位
            filter.and("asstact", "in", BaseDataHelper.getBaseDataIds(asstact.getDataEntityType().getName(), asstact.getLong("masterid")));

        }
        // 收款单与本单的收款说明、往来类型和往来单位等字段标识不同，这里需要映射下。
        replaceFilterProp("txt_description", "description", filter);
        replaceFilterProp("itempayertype", "asstacttype", filter);
        replaceFilterPropForMulti("itempayer", "asstact", filter);

        // The receipt-bill amount, lock amount and settle org keys are renamed as well. A grid
        // condition on entry.e_unlockamt ends up testing this entity's unsettled amount.
        replaceFilterProp("actrecamt", "recamount", filter);
        replaceFilterProp("entry.e_unlockamt", "entry.e_unsettledamt", filter);
        replaceFilterProp("entry.e_settleorg", "org", filter);

        // 如果有扩展的过滤条件字段要映射一下。
        List<SettleExtDataFilterKeyVO> vos = SettleExtDataLoader.loadManualSettleFilterInfo("cas_recbill");
        for (SettleExtDataFilterKeyVO vo : vos) {
            String matchFieldKey = vo.getMatchFieldKey();
            if (StringUtils.isNotEmpty(matchFieldKey)) {
                // Only the first path segment is checked against cas_recbill header properties.
                // For example, a key "xyz.name" looks up "xyz"; if that is not a header property,
                // "entry.xyz.name" is replaced.
                String filedKey = vo.getFiledKey().split("\\.")[0];
                DynamicProperty property = EntityMetadataCache.getDataEntityType("cas_recbill").getProperty(filedKey);
                filedKey = vo.getFiledKey();
                if (property == null) {
                    filedKey = "entry." + filedKey;
                }
                replaceFilterProp(filedKey, matchFieldKey, filter);
            }

        }

        // Same filterType mapping as the receipt-bill provider: 0 means nonzero, 1 means positive,
        // anything else means negative.
        String sign = filterType == 0 ? "<>" : (filterType == 1 ? ">" : "<");
        // These conditions are added after the renaming and already use this entity's keys. Status
        // here is C, and the partial-receipt flag is read from the header rectype.
        filter.and("billstatus", "=", "C") // 单据状态
              .and("rectype.ispartreceivable", "=", true) // 允许部分执行
              .and("entry.e_unsettledamt", sign, 0); // 可用核销金额
        return filter;
    }

    /**
     * Returns null, so no amount column header is supplied by this provider.
     */
    @Override
    public LocaleString getAmtColumnName() {
        return null;
    }

    @Override
    public String getEntityNumber() {
        return "ar_receivedbill";
    }

    /**
     * No servlet filter is built for received bills.
     */
    @Override
    public FilterCondition getServletFilter(DynamicObject finarbill) {
        return null;
    }

}
