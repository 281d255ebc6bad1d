/*
 * Checks, before an AR/AP settlement is reversed, that the fields written back to the bills
 * involved are consistent. The single argument is a list of settlement records. Main bills are
 * grouped by entity and checked first, then the bills on all record entries are checked, again per
 * entity, through ExecCtrlHelper.checkBillAmount. The first failing entity stops the check with a
 * localized KDBizException that embeds the original message; otherwise the method returns null.
 */
package kd.fi.arapcommon.excecontrol;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDBizException;
import kd.fi.arapcommon.exception.AmountCheckExecption;
import kd.fi.arapcommon.vo.SettleRecordEntryVO;
import kd.fi.arapcommon.vo.SettleRecordVO;

/**
 * 应收付反结算的结算检查单反写校验
 */
public class UnSettleCheckBillCtrlService implements IExecCtrlService<Object> {

    @Override
    public Object execute(Object... param) {
        // Anything other than exactly one argument, or an empty list, is ignored and returns null.
        if (param == null || param.length != 1) {
            return null;
        }
        List<SettleRecordVO> settleRecordList = (List<SettleRecordVO>) param[0];
        if (ObjectUtils.isEmpty(settleRecordList)) {
            return null;
        }
        // Grouping by entity lets each entity's ids be checked in one call, and the set collapses
        // duplicate ids.
        Map<String, List<SettleRecordVO>> mainSrMap = settleRecordList.stream().collect(Collectors.groupingBy(SettleRecordVO::getBillEntity));
        mainSrMap.forEach((entity, mainSrs) -> {
            Set<Long> mainBillIds = mainSrs.stream().map(SettleRecordVO::getMainBillId).collect(Collectors.toSet());
            try {
                ExecCtrlHelper.checkBillAmount(entity, mainBillIds);
            } catch (AmountCheckExecption e) {
                String message = e.getMessage();
                throw new KDBizException(ResManager.loadKDString("反结算失败，结算检查单据字段反写异常：%s", "UnSettleCheckBillCtrlService_0", "fi-arapcommon", message));
            }
        });
        List<SettleRecordEntryVO> srEntryList = new ArrayList<>();
        for (SettleRecordVO vo : settleRecordList) {
            srEntryList.addAll(vo.getEntrys());
        }
        // Records without entries have already had their main bills checked above.
        if (ObjectUtils.isEmpty(srEntryList)) {
            return null;
        }
        Map<String, List<SettleRecordEntryVO>> asstSrMap = srEntryList.stream().collect(Collectors.groupingBy(SettleRecordEntryVO::getBillEntity));
        asstSrMap.forEach((entity, asstSrs) -> {
            Set<Long> asstBillIds = asstSrs.stream().map(SettleRecordEntryVO::getBillId).collect(Collectors.toSet());
            try {
                ExecCtrlHelper.checkBillAmount(entity, asstBillIds);
            } catch (AmountCheckExecption e) {
                String message = e.getMessage();
                throw new KDBizException(ResManager.loadKDString("反结算失败，结算检查单据字段反写异常：%s", "UnSettleCheckBillCtrlService_0", "fi-arapcommon", message));
            }
        });
        return null;
    }

}
