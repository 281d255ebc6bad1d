/*
 * Stand-in for the AP application (see README.md): the pay settle API, finance payables (main) against
 * payment bills (asst), loaded by id and handed to the pay settle template.
 */
package kd.fi.ap.mservice.api.settle;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.fi.arapcommon.api.param.AssignSettleParam;
import kd.fi.arapcommon.api.param.BaseSettleParam;
import kd.fi.arapcommon.api.param.SettleDetailParam;
import kd.fi.arapcommon.api.settle.AbstractSettleService;
import kd.fi.arapcommon.factory.SettleServiceFactory;
import kd.fi.arapcommon.service.AbstractSettleTemplate;
import kd.fi.arapcommon.service.helper.FinApBillHandleHelper;
import kd.fi.arapcommon.service.helper.PayBillHandleHelper;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

public class ApPaySettleServiceImpl extends AbstractSettleService {

    @Override
    protected String getMainEntity() {
        return "ap_finapbill";
    }

    @Override
    protected String getAsstEntity() {
        return "cas_paybill";
    }

    @Override
    protected DynamicObject[] getMainBills(BaseSettleParam settleParam, Set<Long> mainBillIds) {
        return FinApBillHandleHelper.load(new QFilter[]{new QFilter("id", "in", mainBillIds)});
    }

    @Override
    protected DynamicObject[] getAsstBills(BaseSettleParam settleParam, Set<Long> asstBillIds) {
        return PayBillHandleHelper.loadPay(new QFilter[]{new QFilter("id", "in", asstBillIds)});
    }

    @Override
    protected void processMainBillByDetailParam(AssignSettleParam param, DynamicObject[] bills, List<SettleDetailParam> detailParamList, int settleModel) {
        FinApBillHandleHelper.processBillByDetailParam(param, bills, detailParamList, settleModel);
    }

    @Override
    protected void processAsstBillByDetailParam(AssignSettleParam param, DynamicObject[] bills, List<SettleDetailParam> detailParamList, int settleModel) {
        PayBillHandleHelper.processBillByDetailParam(param, bills, detailParamList);
    }

    @Override
    protected List<BillSettleVO> getMainSettleVOList(DynamicObject[] bills, SettleSchemeVO scheme) {
        return FinApBillHandleHelper.getMainListVO(bills, scheme);
    }

    @Override
    protected List<BillSettleVO> getAsstSettleVOList(DynamicObject[] bills, SettleSchemeVO scheme) {
        return PayBillHandleHelper.getAsstListVO(bills);
    }

    @Override
    protected AbstractSettleTemplate getService() {
        return SettleServiceFactory.getService("appaysettle");
    }
}
