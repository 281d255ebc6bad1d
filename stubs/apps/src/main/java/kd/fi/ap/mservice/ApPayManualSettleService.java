/*
 * Stand-in for the AP application (see README.md): the manual pay settle service. The rows the user chose
 * on the manual settle form (finance payables as main, payment bills as asst) become an assigned settle of
 * their current settle amounts, by bill (total display) or by entry row, through the pay settle API. Rows of
 * prepayments (asst_billtype ap_paidbill where the relation's asst entity is cas_paybill, ar_receivedbill where
 * it is cas_recbill) go on as the project's settle import hands them (AbstractImportSettleService): with
 * payments or receipts in the same settle, containPre; alone, the prepayment entity as the asst entity.
 */
package kd.fi.ap.mservice;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.ap.mservice.api.settle.ApPaySettleServiceImpl;
import kd.fi.arapcommon.api.param.AssignSettleParam;
import kd.fi.arapcommon.api.param.SettleDetailParam;
import kd.fi.arapcommon.api.settle.ISettleService;
import kd.fi.arapcommon.enums.SettleDetailTypeEnum;
import kd.fi.arapcommon.enums.SettleTypeEnum;
import kd.fi.arapcommon.factory.ArApServiceAPIFactory;
import kd.fi.arapcommon.service.IManualSettleService;
import kd.fi.arapcommon.vo.ManualSettleParam;

public class ApPayManualSettleService implements IManualSettleService {

    @Override
    public void manualSettle(DynamicObject[] mainRows, DynamicObject[] asstRows, ManualSettleParam param) {
        AssignSettleParam assign = getAssignParam(mainRows, asstRows, param);
        ISettleService service = getSettleService();
        // the prepayments of the relation's asst entity, as the settle API maps them
        String asst = ((ApPaySettleServiceImpl) service).getAsstEntity();
        String pre = "cas_paybill".equals(asst) ? "ap_paidbill" : "cas_recbill".equals(asst) ? "ar_receivedbill" : null;
        long preRows = Arrays.stream(asstRows).filter(row -> pre != null && pre.equals(row.getString("asst_billtype"))).count();
        if (preRows > 0 && preRows < asstRows.length) {
            assign.setContainPre(true);
        } else if (preRows > 0) {
            assign.setAsstEntity(pre);
        }
        service.assignSettle(assign);
    }

    protected ISettleService getSettleService() {
        return ArApServiceAPIFactory.getSettleService(getServiceName());
    }

    protected String getServiceName() {
        return "appaysettle";
    }

    /** The main rows' fields are the grid's own, the asst rows' carry the prefix asst_. */
    public static AssignSettleParam getAssignParam(DynamicObject[] mainRows, DynamicObject[] asstRows, ManualSettleParam param) {
        AssignSettleParam assign = new AssignSettleParam(((Number) param.getOrgPk()).longValue(), SettleTypeEnum.MANUAL.getValue(),
            param.isTotal() ? SettleDetailTypeEnum.BYHEAD.getValue() : SettleDetailTypeEnum.BYENTRY.getValue());
        for (DynamicObject row : mainRows) {
            assign.getMainDetailParamList().add(getDetail(row, "", param.isTotal()));
        }
        for (DynamicObject row : asstRows) {
            assign.getAsstDetailParamList().add(getDetail(row, "asst_", param.isTotal()));
        }
        assign.setSettleDate(param.getSettleDate());
        assign.setDiffCurrencySettle(param.isDiffCurrencySettle());
        // the form holds the settle locks of the bills
        assign.setNotNeedLock(true);
        return assign;
    }

    private static SettleDetailParam getDetail(DynamicObject row, String prefix, boolean total) {
        long billId = row.getLong(prefix + "id");
        return total ? new SettleDetailParam(billId, row.getBigDecimal(prefix + "cursettleamt"))
            : new SettleDetailParam(billId, row.getLong(prefix + "entryid"), row.getBigDecimal(prefix + "cursettleamt"));
    }
}
