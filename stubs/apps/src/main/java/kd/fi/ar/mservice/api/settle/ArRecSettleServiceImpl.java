/*
 * Stand-in for the AR application (see README.md): the receive settle API, finance receivables (main)
 * against receipts (asst), loaded by id and handed to the receive settle template.
 */
package kd.fi.ar.mservice.api.settle;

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
import kd.fi.arapcommon.service.helper.FinArBillHandleHelper;
import kd.fi.arapcommon.service.helper.RecBillHandlerHelper;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

public class ArRecSettleServiceImpl extends AbstractSettleService {

    @Override
    protected String getMainEntity() {
        return "ar_finarbill";
    }

    @Override
    protected String getAsstEntity() {
        return "cas_recbill";
    }

    @Override
    protected DynamicObject[] getMainBills(BaseSettleParam settleParam, Set<Long> mainBillIds) {
        return FinArBillHandleHelper.load(new QFilter[]{new QFilter("id", "in", mainBillIds)});
    }

    @Override
    protected DynamicObject[] getAsstBills(BaseSettleParam settleParam, Set<Long> asstBillIds) {
        return RecBillHandlerHelper.loadRec(new QFilter[]{new QFilter("id", "in", asstBillIds)});
    }

    @Override
    protected void processMainBillByDetailParam(AssignSettleParam param, DynamicObject[] bills, List<SettleDetailParam> detailParamList, int settleModel) {
        FinArBillHandleHelper.processBillByDetailParam(param, bills, detailParamList, settleModel);
    }

    @Override
    protected void processAsstBillByDetailParam(AssignSettleParam param, DynamicObject[] bills, List<SettleDetailParam> detailParamList, int settleModel) {
        RecBillHandlerHelper.processBillByDetailParam(param, bills, detailParamList);
    }

    @Override
    protected List<BillSettleVO> getMainSettleVOList(DynamicObject[] bills, SettleSchemeVO scheme) {
        return FinArBillHandleHelper.getMainListVO(bills, scheme);
    }

    @Override
    protected List<BillSettleVO> getAsstSettleVOList(DynamicObject[] bills, SettleSchemeVO scheme) {
        return RecBillHandlerHelper.getAsstListVO(bills);
    }

    @Override
    protected AbstractSettleTemplate getService() {
        return SettleServiceFactory.getService("recsettle");
    }
}
