/*
 * Applies the proportional different-currency settlement separately within each group of rows that
 * share the same "matchkey" extension field value. Main and assistant rows are bucketed by that
 * key. Each main bucket that has an assistant bucket with the same key goes through the parent
 * doBuild, and the resulting records are concatenated.
 */
package kd.fi.arapcommon.service.settle.settlerecord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleRecordVO;

/**
 * 异币种下的分币别核销
 *
 */
public class DiffCurrencyMatchSettleRecordBuilder extends DiffCurrencySettleRecordBuilder {

    @Override
    protected List<SettleRecordVO> doBuild(List<BillSettleVO> mainList, List<BillSettleVO> asstList) {
        List<SettleRecordVO> result = new ArrayList<>(16);
        Map<String, List<BillSettleVO>> mainVoGroupByMatchCondition =new HashMap<>(16);
        Map<String, List<BillSettleVO>> asstVpGroupByMatchCondition =new HashMap<>(16);
        for (BillSettleVO mainVo : mainList) {
            Map<String, Object> extFields = mainVo.getExtFields();
            // A missing key groups the row under null, which HashMap accepts, so such main rows
            // still pair with assistant rows that also lack the key.
            String matchCondtion = (String) extFields.get("matchkey");
            List<BillSettleVO> mainVos = mainVoGroupByMatchCondition.get(matchCondtion);
            if(mainVos == null) {
                mainVos = new ArrayList<>(2);
                mainVos.add(mainVo);
                mainVoGroupByMatchCondition.put(matchCondtion, mainVos);
            }else {
                mainVos.add(mainVo);
            }
        }
        for (BillSettleVO asstVo : asstList) {
            Map<String, Object> extFields = asstVo.getExtFields();
            String matchCondtion = (String) extFields.get("matchkey");
            List<BillSettleVO> asstVos = asstVpGroupByMatchCondition.get(matchCondtion);
            if(asstVos == null) {
                asstVos = new ArrayList<>(16);
                asstVos.add(asstVo);
                asstVpGroupByMatchCondition.put(matchCondtion, asstVos);
            }else {
                asstVos.add(asstVo);
            }
        }
        for (Map.Entry<String, List<BillSettleVO>> entry : mainVoGroupByMatchCondition.entrySet()) {
            String matchCondition = entry.getKey();
            List<BillSettleVO> mainVos = entry.getValue();
            List<BillSettleVO> asstVos = asstVpGroupByMatchCondition.get(matchCondition);
            // A main group without assistant rows produces no records, and an assistant group
            // without main rows is never read; record order follows HashMap iteration, not input
            // order.
            if(asstVos != null){
                result.addAll(super.doBuild(mainVos, asstVos));
            }
        }
        return result;
    }
}
