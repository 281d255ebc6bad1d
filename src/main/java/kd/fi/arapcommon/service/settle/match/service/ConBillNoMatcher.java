/*
 * Matches by contract number. After the base chain it requires compatible amount signs and the
 * same counterparty, then compares contract numbers and line sequences.
 */
package kd.fi.arapcommon.service.settle.match.service;

import java.util.Map;

import kd.bos.dataentity.utils.ObjectUtils;
import kd.fi.arapcommon.service.settle.match.base.AmtDirectionMatch;
import kd.fi.arapcommon.service.settle.match.base.AsstactMatch;
import kd.fi.arapcommon.service.settle.match.base.ISettleMatch;
import kd.fi.arapcommon.util.StringUtils;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * 合同号匹配器
 */
public class ConBillNoMatcher extends AbstractSettleMatcher {

    @Override
    protected void addMatchHandlers() {
        matchHandlers.add(new AmtDirectionMatch());
        matchHandlers.add(new AsstactMatch());
        ISettleMatch handlerImpl = (main, asst, scheme) -> {
            boolean match = false;
            String conBillNo = main.getEntryConBillNum();
            String conBillSeq = main.getEntryConBillseq();
            String asstconNo = asst.getEntryConBillNum();
            String asstconSeq = asst.getEntryConBillseq();
            // When main has no entry contract number or it differs from the assistant's, fall back
            // to main's header contract numbers, which must contain the assistant's number as a
            // substring.
            if (ObjectUtils.isEmpty(conBillNo) || !conBillNo.equals(asstconNo)) {
                if (main.getConBillNum().contains(asstconNo)) {
                    Map<String, Object> extFields = main.getExtFields();
                    Object planconBillNo = extFields.get("conbillnumber");
                    // A nonempty plan contract number in the ext fields narrows this check to
                    // exact equality, e.g. header "C1,C12" contains "C1", but plan "C12" rejects
                    // it.
                    if (planconBillNo != null && StringUtils.isNotEmpty((String) planconBillNo)) {
                        if (planconBillNo.equals(asstconNo)) {
                            match = true;
                        }
                    } else {
                        match = true;
                    }
                }
            } else if (!ObjectUtils.isEmpty(conBillSeq) && !ObjectUtils.isEmpty(asstconSeq) && !"0".equals(asstconSeq)) {
                if (conBillSeq.equals(asstconSeq)) {
                    match = true;
                }
            } else {
                match = true;
            }
            return match;
        };
        matchHandlers.add(handlerImpl);
    }
}
