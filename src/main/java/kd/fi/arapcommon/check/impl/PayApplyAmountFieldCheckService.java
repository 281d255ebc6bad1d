/*
 * Checks the amount fields of pay-apply bills in entity ap_payapply. getFilter limits candidate
 * bills to one settlement org and an inclusive apply-date range. doCheck loads the given ids and
 * runs PayApplyBillCheckHelper.checkAmountField on each bill. Every AmountCheckExecption becomes
 * an AbnormalBillInfo that carries the exception message.
 */
package kd.fi.arapcommon.check.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.check.base.AbnormalBillInfo;
import kd.fi.arapcommon.check.helper.PayApplyBillCheckHelper;
import kd.fi.arapcommon.check.interf.AbstractDataCheckService;
import kd.fi.arapcommon.check.param.DataCheckTaskParam;
import kd.fi.arapcommon.exception.AmountCheckExecption;

public class PayApplyAmountFieldCheckService extends AbstractDataCheckService {

    /**
     * 具体检查逻辑
     */
    @Override
    protected List<AbnormalBillInfo> doCheck(DataCheckTaskParam param, List<Long> idList) {
        List<AbnormalBillInfo> abnormalBillList = new ArrayList<>(10);
        // Only the listed header and entry fields are loaded, so every field the helper reads must
        // appear in this selector string.
        DynamicObject[] bills = BusinessDataServiceHelper.load("ap_payapply", "billno,applyamount,approvalamount,e_payamount,paycurrency,settlecurrency,e_applyamount,e_approvedamt,e_paidamt,lockedamt,e_approvedseleamt",
                new QFilter[]{new QFilter("id", "in", idList),});
        for (DynamicObject bill : bills) {
            try {
                PayApplyBillCheckHelper.checkAmountField(bill);
            } catch (AmountCheckExecption e) {
                AbnormalBillInfo billInfo = new AbnormalBillInfo(bill.getLong("id"), bill.getString("billno"), param.getEntity(), e.getMessage());
                abnormalBillList.add(billInfo);
            }
        }
        return abnormalBillList;
    }


    /**
     * 检查单据过滤条件
     */
    @Override
    protected QFilter getFilter(DataCheckTaskParam param) {
        long orgId = param.getOrgId();
        Date beginDate = param.getBeginDate();
        Date endDate = param.getEndDate();
        QFilter filter = new QFilter("settleorg", "=", orgId);
        // Both bounds are inclusive, so bills dated exactly on beginDate or endDate are included.
        filter.and("applydate", ">=", beginDate);
        filter.and("applydate", "<=", endDate);
        return filter;
    }
}
