/*
 * Supplies received-bill rows from the "ar_receivedbill" entity; RecBillDataProvider appends these
 * to its own results. The selector maps this entity's fields onto the same aliases as receipt
 * bills, so the combined rows share one column layout. The query filter is first built with
 * receipt-bill field names such as itempayer and entry.e_settleorg. replaceFilterProp then
 * rewrites those names to this entity's fields, including extension fields configured for
 * "cas_recbill". The settle-relation sign logic matches RecBillDataProvider.
 */
package kd.fi.arapcommon.service.settleconsole;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.helper.BaseDataHelper;
import kd.fi.arapcommon.service.ext.SettleExtDataFilterKeyVO;
import kd.fi.arapcommon.service.ext.SettleExtDataLoader;

/**
 * 预收单
 *
 */
public class RecedBillDataProvider extends AbstractBillDataProvider {

    public RecedBillDataProvider(BillDataProviderParam param) {
        super(param);
    }

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("id");
        selector.add("billno");
        selector.add("bizdate");
        // The receive type comes from the header rectype, whereas receipt bills take it from the
        // entry.
        selector.add("rectype receivetype");
        selector.add("'" + getEntityNumber() + "' billtype");
        selector.add("asstacttype asstacttype");
        selector.add("asstact");
        selector.add("asstacttype asstacttypeenum");
        selector.add("asstact.name asstactname");
        selector.add("currency");
        selector.add("quotation");
        selector.add("exchangerate");

        // In total display, the entry amount goes to pricetaxtotal and e_pricetaxtotal is 0.
        // Detail display swaps these and adds material, expense item and core bill number. Unlike
        // receipt bills, the detail branch selects no separate receive type.
        if (param.isTotalDisplay()) {//合计显示
            selector.add("entry.e_amount pricetaxtotal");
            selector.add("entry.id entryid");
            selector.add("0 e_pricetaxtotal");
            selector.add("entry.e_unsettledamt unsettleamt");
            selector.add("entry.e_unsettledamt enableamt"); // 表体预收未结算金额
            selector.add("entry.e_unsettledamt cursettleamt");
        } else {
            selector.add("0 pricetaxtotal");
            selector.add("entry.id entryid");
            selector.add("entry.e_material material");
            selector.add("entry.e_expenseitem expenseitem");
            selector.add("entry.e_amount e_pricetaxtotal");
            selector.add("entry.e_unsettledamt unsettleamt");
            selector.add("entry.e_unsettledamt enableamt");	// 表体预收未结算金额
            selector.add("entry.e_unsettledamt cursettleamt");
            selector.add("entry.e_corebillno corebillno");	
        }

        return selector;
    }

    @Override
    public QFilter getQueryFilter() {
        // The org is matched on the header here, not the entry settle org used for receipt bills.
        QFilter filter = new QFilter("org", "=", param.getOrgPk());
        if (param.getGridFilter() != null) {
            filter.and(param.getGridFilter());
        }

        // 如果是主档左列
        if (param.isMain()) {
            // Counterparty filtering by id happens only in main mode, either by the selected id or
            // by the main-file set. In non-main mode it applies only when asstandcur is chosen and
            // an id is selected.
            filter.and("asstacttype", "=", param.getAsstactype());
            if (!StringUtils.isEmpty(param.getAsstactId())) {// 选中了右列的某一个往来单位或组织
                filter.and("itempayer", "in", BaseDataHelper.getBaseDataIds(param.getAsstactype(), Long.parseLong(param.getAsstactId())));
            } else if (!ObjectUtils.isEmpty(param.getMainAsstactIdSet())) {// 没有选中往来单位或组织,只过滤主档[不用拿具体值,不关心]
                Map<Object, DynamicObject> asstactMap = BusinessDataServiceHelper.loadFromCache(param.getAsstactype(), "id,name", new QFilter[]{new QFilter("masterid", "in", param.getMainAsstactIdSet())});
                filter.and("itempayer", "in", asstactMap.keySet());
            }
        } else {
            if ("asstandcur".equals(param.getMatchCondition()) && !StringUtils.isEmpty(param.getAsstactId())) {
                filter.and("itempayer", "in", BaseDataHelper.getBaseDataIds(param.getAsstactype(), Long.parseLong(param.getAsstactId())));
            }
        }

        //替换过滤字段
        replaceFilterProp("txt_description", "description", filter);

        // [往来类型]:我们这里的值就是[往来对象]的类型
        replaceFilterProp("itempayertype", "asstacttype", filter);
        // The itempayer conditions added above are renamed to asstact here, so they must be added
        // before these replacements run.
        replaceFilterProp("itempayer", "asstact", filter);

        // 往来对象(多选)
        replaceFilterPropForMulti("itempayer", "asstact", filter);

        // Amount and org names from the receipt bill, including any in the grid filter, are mapped
        // to this entity's fields.
        replaceFilterProp("actrecamt", "recamount", filter);
        replaceFilterProp("entry.e_unlockamt", "entry.e_unsettledamt", filter);
        replaceFilterProp("entry.e_settleorg", "org", filter);

        // Extension keys are loaded for "cas_recbill", since the filter is still written in
        // receipt-bill terms.
        List<SettleExtDataFilterKeyVO> vos = SettleExtDataLoader.loadManualSettleFilterInfo("cas_recbill");
        for (SettleExtDataFilterKeyVO vo : vos) {
            String matchFieldKey = vo.getMatchFieldKey();
            if (StringUtils.isNotEmpty(matchFieldKey)) {
                // The key's first segment is looked up on the receipt-bill entity. If it is not a
                // header property, "entry." is prefixed to the full key; for example "abc" becomes
                // "entry.abc". Entries with an empty match key are skipped.
                String filedKey = vo.getFiledKey().split("\\.")[0];
                DynamicProperty property = EntityMetadataCache.getDataEntityType("cas_recbill").getProperty(filedKey);
                filedKey = vo.getFiledKey();
                if (property == null) {
                    filedKey = "entry." + filedKey;
                }
                replaceFilterProp(filedKey, matchFieldKey, filter);
            }
        }

        // Same sign rule as the receipt bill: nonzero by default, RECSELF positive in main mode
        // and negative otherwise, RECCLEARINGSETTLE positive.
        String sign = "<>";
        if (SettleRelationEnum.RECSELF.getValue().equals(param.getSettleRelation())) {
            if (param.isMain()) {//主档匹配
                sign = ">";
            } else {//往来会计
                sign = "<";
            }
        }

        if (SettleRelationEnum.RECCLEARINGSETTLE.getValue().equals(param.getSettleRelation())) {//清算收款单
            sign = ">";
        }

        // Here the status value is "C" and the partial-receivable flag is read from the header
        // rectype.
        filter.and("billstatus", "=", "C").
                and("rectype.ispartreceivable", "=", Boolean.TRUE)
                .and("entry.e_unsettledamt", sign, 0);

        return filter;
    }

    @Override
    public String getEntityNumber() {
        return "ar_receivedbill";
    }

    @Override
    public List<String> getTreeSelector() {
        List<String> selector = new ArrayList<>(64);
        // In detail display, entry.seq is added so tree rows are per entry.
        selector.add("id");
        selector.add("asstacttype");
        selector.add("asstact");
        if (!param.isTotalDisplay()) {//非合计显示
            selector.add("entry.seq");
        }
        return selector;
    }

    @Override
    public FilterCondition getDefaultFilter() {
        // No default filter is supplied for received bills.
        return null;
    }

    @Override
    protected String getAsstactKey() {
        // Asstact is the field the base class uses as the counterparty key for this entity.
        return "asstact";
    }
}
