/*
 * Before receipt bills (cas_recbill) are pushed down, beforeBuildRowCondition checks each selected
 * receipt against a clearing limit for its settlement organization, and narrows the row filter
 * when an orgId variable is supplied. The selected bills are loaded once and their unsettled
 * amounts are summed per settlement organization. Each sum is compared with that organization's
 * ar_033 application parameter, and a sum above the limit stops the whole conversion with a
 * business exception naming the bill. Any other source type passes through untouched.
 */
package kd.fi.arapcommon.convert;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.helper.SystemParameterHelper;
import kd.fi.arapcommon.util.StringUtils;

public class CasRecBillToLqdBillConvertPlugin extends AbstractConvertPlugIn {

    @Override
    public void beforeBuildRowCondition(BeforeBuildRowConditionEventArgs e) {
        BillEntityType srcMainType = this.getSrcMainType();
        String srcMainTypeName = srcMainType.getExtendName();
        if ("cas_recbill".equals(srcMainTypeName)) {
            Map<String, String> variablesMap = this.getOption().getVariables();
            String orgId = variablesMap.get("orgId");
            List<ListSelectedRow> selectedRows = e.getSelectedRows();
            // Holds the limit for each settlement org across all loaded bills, so ar_033 is
            // fetched once per org unless the stored value is empty.
            Map<Long, BigDecimal> clearRangeAmtOrgMap = new HashMap<>(8);
            Set<Object> downBillIdSet = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet());
            QFilter filter = new QFilter("id", "in", downBillIdSet);
            // With an orgId variable, only bills having an entry settled by that org are loaded.
            // The variable is parsed as a long, so a non-numeric value throws
            // NumberFormatException.
            if (!StringUtils.isEmpty(orgId))
                filter.and(new QFilter("entry.e_settleorg", "=", Long.parseLong(orgId)));
            DynamicObject[] recBillInfos = BusinessDataServiceHelper.load("cas_recbill", "billno,entry.e_unsettledamt,entry.e_settleorg",
                    new QFilter[]{filter});
            for (DynamicObject recBillInfo : recBillInfos) {
                String recBillNo = recBillInfo.getString("billno");
                // This map is rebuilt for each bill, so totals are checked bill by bill and never
                // added across bills.
                Map<Long, BigDecimal> unSettledAmtOrgMap = new HashMap<>(8);
                DynamicObjectCollection entryCol = recBillInfo.getDynamicObjectCollection("entry");
                for (DynamicObject entryInfo : entryCol) {
                    Long entrySettleOrgId = entryInfo.getLong("e_settleorg.id");
                    if (ObjectUtils.isEmpty(clearRangeAmtOrgMap.get(entrySettleOrgId))) {
                        BigDecimal clearRangeAmt = (BigDecimal) SystemParameterHelper.getARAppParameter(entrySettleOrgId, "ar_033");
                        clearRangeAmtOrgMap.put(entrySettleOrgId, clearRangeAmt);
                    }
                    // The first entry for an org seeds its total and later entries add to it. For
                    // example, entries of 300 and 250 for one org give 550, which fails when that
                    // org's ar_033 is 500.
                    if (ObjectUtils.isEmpty(unSettledAmtOrgMap.get(entrySettleOrgId))) {
                        unSettledAmtOrgMap.put(entrySettleOrgId, entryInfo.getBigDecimal("e_unsettledamt"));
                        continue;
                    }
                    BigDecimal unSettledAmt = unSettledAmtOrgMap.get(entrySettleOrgId);
                    unSettledAmtOrgMap.put(entrySettleOrgId, unSettledAmt.add(entryInfo.getBigDecimal("e_unsettledamt")));
                }
                for (Map.Entry<Long, BigDecimal> map : unSettledAmtOrgMap.entrySet()) {
                    Long entrySettleOrgId = map.getKey();
                    BigDecimal unSettleAmtSum = map.getValue();
                    BigDecimal clearRangeAmt = clearRangeAmtOrgMap.getOrDefault(entrySettleOrgId, BigDecimal.ZERO);
                    if (unSettleAmtSum.compareTo(clearRangeAmt) > 0)
                        throw new KDBizException(ResManager.loadKDString("收款单%s清理失败：未结算金额不能大于收款处理的清理范围，如需继续清理，请修改配置工具-系统参数-应收-收款清理范围。", "CasRecBillToLqdBillConvertPlugin_0", "fi-arapcommon", new Object[]{recBillNo}));
                }
            }
            // Limits the selectable rows to entries of the given org whose receiving type allows
            // partial receipt. The same condition is set both as expression text and as a QFilter.
            if (!StringUtils.isEmpty(orgId)) {
                e.setCustFilterExpression("entry.e_settleorg = " + orgId + " and entry.e_receivingtype.ispartreceivable = true");
                QFilter cusFilter = new QFilter("entry.e_settleorg", "=", orgId);
                cusFilter.and(new QFilter("entry.e_receivingtype.ispartreceivable", "=", Boolean.TRUE));
                e.getCustQFilters().add(cusFilter);
            }
        }
    }
}
