/*
 * Stand-in for the AP application (see README.md): the pay settle API, finance payables (main) against
 * payment bills (asst), loaded by id and handed to the pay settle template. The settle APIs of the other
 * relations are this one with their own relation: its bill entities as SettleSides.entities gives them,
 * its template as SettleServiceFactory names it.
 */
package kd.fi.ap.mservice.api.settle;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.ap.mservice.SettleSides;
import kd.fi.arapcommon.api.param.AssignSettleParam;
import kd.fi.arapcommon.api.param.BaseSettleParam;
import kd.fi.arapcommon.api.param.SettleDetailParam;
import kd.fi.arapcommon.api.settle.AbstractSettleService;
import kd.fi.arapcommon.factory.SettleServiceFactory;
import kd.fi.arapcommon.service.AbstractSettleTemplate;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

public class ApPaySettleServiceImpl extends AbstractSettleService {

    @Override
    protected String getMainEntity() {
        return SettleSides.entities(getSettleRelation()).get(0);
    }

    /** Public: the manual settle services read it to know the relation's prepayments. */
    @Override
    public String getAsstEntity() {
        return SettleSides.entities(getSettleRelation()).get(1);
    }

    protected String getSettleRelation() {
        return "appaysettle";
    }

    /** A red-blue offset (a relation that settles a bill entity against itself) settles blue main against red asst. */
    @Override
    protected void checkAssignParam(AssignSettleParam param) {
        super.checkAssignParam(param);
        if (getMainEntity().equals(getAsstEntity())) {
            checkAssignAmtDirection(param);
        }
    }

    @Override
    protected DynamicObject[] getMainBills(BaseSettleParam settleParam, Set<Long> mainBillIds) {
        return SettleSides.load(getMainEntity(), mainBillIds);
    }

    @Override
    protected DynamicObject[] getAsstBills(BaseSettleParam settleParam, Set<Long> asstBillIds) {
        // the caller's asst entity: a manual or import settle of prepayments alone names ap_paidbill / ar_receivedbill
        return SettleSides.load(settleParam.getAsstEntity(), asstBillIds, settleParam.isContainPre());
    }

    @Override
    protected void processMainBillByDetailParam(AssignSettleParam param, DynamicObject[] bills, List<SettleDetailParam> detailParamList, int settleModel) {
        SettleSides.process(getMainEntity(), param, bills, detailParamList, settleModel);
    }

    @Override
    protected void processAsstBillByDetailParam(AssignSettleParam param, DynamicObject[] bills, List<SettleDetailParam> detailParamList, int settleModel) {
        SettleSides.process(param.getAsstEntity(), param, bills, detailParamList, settleModel);
    }

    @Override
    protected List<BillSettleVO> getMainSettleVOList(DynamicObject[] bills, SettleSchemeVO scheme) {
        return SettleSides.getListVO(getMainEntity(), bills, scheme, true);
    }

    @Override
    protected List<BillSettleVO> getAsstSettleVOList(DynamicObject[] bills, SettleSchemeVO scheme) {
        return SettleSides.getListVO(getAsstEntity(), bills, scheme, false);
    }

    @Override
    protected AbstractSettleTemplate getService() {
        return SettleServiceFactory.getService(getSettleRelation());
    }
}
