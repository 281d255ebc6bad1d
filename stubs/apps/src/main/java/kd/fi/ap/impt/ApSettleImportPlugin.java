/*
 * Stand-in for the AP application (see README.md): the AP settle import plug-in (ap_settleimport), the
 * concrete side of the project's BaseSettleImportPlugin. It allows the AP settle relations and checks each row
 * with the base class's checks: main and asst bills exist under the org in the right status, the same
 * counterparty, amounts of one sign within what the bills can settle.
 */
package kd.fi.ap.impt;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.fi.arapcommon.impt.BaseSettleImportPlugin;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.vo.ImportSettleVo;

public class ApSettleImportPlugin extends BaseSettleImportPlugin {

    @Override
    public String getEntityName() {
        return "ap_settleimport";
    }

    @Override
    public List<String> getSettleRelation() {
        return Arrays.asList("appaysettle", "apself", "payself", "aparsettle", "payrecsettle", "aprecsettle");
    }

    @Override
    public String checkDataInfo(JSONObject data, String mainBillNo, List<String> asstBillNos,
            Map<String, ImportSettleVo> asstSettleVoMap, ImportSettleVo mainBillVo, List<ImportSettleVo> asstBillVos,
            String settleRelation, String currentOrgNumber, String mainEntity, String asstEntity) {
        String message = existsBillNo(mainBillVo, currentOrgNumber, mainEntity, mainBillNo);
        if (message == null) {
            message = checkAsstBillNo(asstBillNos, asstSettleVoMap, currentOrgNumber, asstEntity);
        }
        if (message == null) {
            message = asstactCheck(mainBillVo, asstBillVos, settleRelation);
        }
        if (message == null) {
            message = checkDirection(mainBillVo, asstBillVos, settleRelation);
        }
        if (message == null) {
            message = checkCanSettleAmt(data, settleRelation, mainBillVo, asstBillVos,
                SettleRelationEnum.getNameByValue(settleRelation));
        }
        return message;
    }
}
