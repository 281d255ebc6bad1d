/*
 * Supplies the settlement console with rows from the paid bill entity ap_paidbill, where payee and
 * payeetype fill the asstact and asstacttype aliases. getQueryFilter starts from the organization
 * and the grid filter and narrows by payee depending on the side. It then renames condition keys
 * through replaceFilterProp, including keys from the manual settle extension settings. Finally it
 * applies a sign test on the entry unsettled amount, chosen by the settle relation.
 * PayBillDataProvider builds this provider from its own param and merges in its rows and counts.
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

public class PaidBillDataProvider extends AbstractBillDataProvider {

    public PaidBillDataProvider(BillDataProviderParam param) {
        super(param);
    }

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("id");
        selector.add("billno");
        selector.add("bizdate");
        selector.add("paymenttype");
        // The bill type column carries the entity number as a quoted string literal, so every row
        // from this provider reads ap_paidbill there.
        selector.add("'" + getEntityNumber() + "' billtype");
        selector.add("payeetype asstacttype");
        selector.add("payee asstact");
        selector.add("payeetype asstacttypeenum");
        selector.add("payee.name asstactname");
        selector.add("currency");
        selector.add("quotation");
        selector.add("exchangerate");

        // 合计行只取合计行数据
        if (param.isTotalDisplay()) {
            // Total mode puts the entry actual amount under pricetaxtotal with e_pricetaxtotal at
            // 0. Detail mode below swaps them and adds material, expense item and core bill
            // number.
            selector.add("entry.e_actamt pricetaxtotal");
            selector.add("entry.id entryid");
            selector.add("0 e_pricetaxtotal");
            selector.add("entry.e_unsettledamt unsettleamt");
            // 交易可用
            selector.add("entry.e_unsettledamt enableamt");
            selector.add("entry.e_unsettledamt cursettleamt");
        } else {  // 分录行只取分录数据
            selector.add("0 pricetaxtotal");
            selector.add("entry.id entryid");
            selector.add("entry.e_material material");
            selector.add("entry.e_expenseitem expenseitem");
            selector.add("entry.e_actamt e_pricetaxtotal");
            selector.add("entry.e_unsettledamt unsettleamt");
            // 交易可用
            selector.add("entry.e_unsettledamt enableamt");
            selector.add("entry.e_unsettledamt cursettleamt");
            selector.add("entry.e_corebillno corebillno");
        }

        return selector;
    }

    @Override
    public QFilter getQueryFilter() {
        QFilter filter = new QFilter("org", "=", param.getOrgPk());
        if(param.getGridFilter() != null){
            filter.and(param.getGridFilter());
        }
        if (param.isMain()) {
            filter.and("payeetype", "=", param.getAsstactype());
            if (!StringUtils.isEmpty(param.getAsstactId())) {
                filter.and("payee", "in", BaseDataHelper.getBaseDataIds(param.getAsstactype(), Long.parseLong(param.getAsstactId())));
            } else if (!ObjectUtils.isEmpty(param.getMainAsstactIdSet())) {
                Map<Object, DynamicObject> asstactMap = BusinessDataServiceHelper.loadFromCache(param.getAsstactype(), "id,name",
                        new QFilter[] {new QFilter("masterid", "in", param.getMainAsstactIdSet())});
                filter.and("payee", "in", asstactMap.keySet());
            }
        } else if ("asstandcur".equals(param.getMatchCondition()) && !StringUtils.isEmpty(param.getAsstactId())) {
            filter.and("payee", "in", BaseDataHelper.getBaseDataIds(param.getAsstactype(), Long.parseLong(param.getAsstactId())));
        }

        //部分付款用途是包含
        this.replaceFilterProp("description", "usage", filter);
        //自定义条件单独处理
        this.replaceFilterProp("itempayeetype", "payeetype", filter);
        this.replaceFilterProp("itempayee", "payee", filter);
        // itempayee goes through replaceFilterPropForMulti as well as replaceFilterProp. All of
        // these calls run after the grid filter is ANDed in, so they see its conditions.
        this.replaceFilterPropForMulti("itempayee", "payee", filter);
        this.replaceFilterProp("entry.e_unlockamt", "entry.e_unsettledamt", filter);
        this.replaceFilterProp("entry.e_settleorg", "org", filter);
        //自定义结算条件替换
        List<SettleExtDataFilterKeyVO> vos = SettleExtDataLoader.loadManualSettleFilterInfo("cas_paybill");
        //替换扩展手工结算条件字段
        for (SettleExtDataFilterKeyVO vo : vos) {
            // Settings without a match field key are skipped. The settings are read for
            // cas_paybill, and the key's first segment is looked up as a property of that entity.
            // If no such property exists, the whole key gets an entry prefix, so abc.name becomes
            // entry.abc.name.
            String matchFieldKey = vo.getMatchFieldKey();
            if (StringUtils.isNotEmpty(matchFieldKey)) {
                String filedKey = vo.getFiledKey().split("\\.")[0];
                DynamicProperty property = EntityMetadataCache.getDataEntityType("cas_paybill").getProperty(filedKey);
                filedKey = vo.getFiledKey();
                if (property == null) {
                    filedKey = "entry." + filedKey;
                }
                this.replaceFilterProp(filedKey, matchFieldKey, filter);
            }
        }
        // The default sign keeps any nonzero unsettled amount. Under PAYSELF the main side keeps
        // positive amounts and the other side negative ones. PAYCLEARINGSETTLE is checked last and
        // forces positive on both sides. For example, a non-main PAYSELF query keeps an entry with
        // -100 unsettled and drops one with 100.
        String sign = "<>";
        if (SettleRelationEnum.PAYSELF.getValue().equals(param.getSettleRelation())) {
            if (param.isMain()) {//付款结算主动态
                sign = ">";
            } else {//付款结算被动态
                sign = "<";
            }
        }
        if (SettleRelationEnum.PAYCLEARINGSETTLE.getValue().equals(param.getSettleRelation())) {
            sign = ">";
        }
        // Only bills in status C whose payment type allows partial payment remain, and the sign
        // chosen above is applied per entry.
        filter.and("billstatus", "=", "C")
                .and("paymenttype.ispartpayment", "=", Boolean.TRUE)
                .and("entry.e_unsettledamt", sign, 0);
        return filter;
    }

    @Override
    public String getEntityNumber() {
        return "ap_paidbill";
    }

    @Override
    public List<String> getTreeSelector() {
        List<String> selector = new ArrayList<>(64);
        selector.add("id");
        selector.add("payeetype");
        selector.add("payee");
        if (!param.isTotalDisplay()) {
            // 明细
            selector.add("entry.seq");
        }
        return selector;
    }

    @Override
    public FilterCondition getDefaultFilter() {
        // No default filter rows are offered for this entity; null is returned rather than an
        // empty condition.
        return null;
    }

    @Override
    protected String getAsstactKey() {
        return "payee";
    }

}
