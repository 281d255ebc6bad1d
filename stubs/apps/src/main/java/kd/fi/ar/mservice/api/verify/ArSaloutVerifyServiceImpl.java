/*
 * Stand-in for the AR application (see README.md): its sales-out verify service, named as a string in
 * ArApServiceAPIFactory (VerifyRelationEnum.ARSALOUT), the concrete side of AbstractVerifyService.
 */
package kd.fi.ar.mservice.api.verify;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.api.verify.AbstractVerifyService;
import kd.fi.arapcommon.service.AbstractVerifyTemplate;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * Verifies sales-out bills (main side, im_saloutbill) against revenue confirmation bills (assistant side,
 * ar_revcfmbill) with {@link ArSaloutVerifyTemplate}.
 */
public class ArSaloutVerifyServiceImpl extends AbstractVerifyService {

    @Override
    protected DynamicObject[] getMainBills(Set<Long> mainBillIds) {
        return BusinessDataServiceHelper.load(mainBillIds.toArray(), EntityMetadataCache.getDataEntityType("im_saloutbill"));
    }

    @Override
    protected DynamicObject[] getAsstBills(Set<Long> asstBillIds) {
        return BusinessDataServiceHelper.load(asstBillIds.toArray(), EntityMetadataCache.getDataEntityType("ar_revcfmbill"));
    }

    @Override
    protected AbstractVerifyTemplate getService() {
        return new ArSaloutVerifyTemplate();
    }

    @Override
    protected List<BillSettleVO> getMainSettleVOList(DynamicObject[] mainBills, SettleSchemeVO settleSchemeVO) {
        return new ArrayList<>(new ArSaloutVerifyTemplate().mainRows(mainBills));
    }

    @Override
    protected List<BillSettleVO> getAsstSettleVOList(DynamicObject[] asstBills, SettleSchemeVO settleSchemeVO) {
        return new ArrayList<>(new ArSaloutVerifyTemplate().asstRows(asstBills));
    }
}
