/*
 * Blocks confirming receivables from an invoicing application when a sales outbound bill already
 * carries any of the given core bill numbers in an entry. The single argument is a Set of core
 * bill numbers. Every matching number is collected, duplicates collapse in the set, and one
 * exception lists them all, joined by 、. Nothing is thrown and null is returned when no outbound
 * entry matches.
 */
package kd.fi.arapcommon.excecontrol;

import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 相同核心单据下已存在销售出库单时，不允许通过开票申请确认应收
 */
public class OriginalBill2FinArCheckCtrlService implements IExecCtrlService<Object>{

    @Override
    public Object execute(Object... param) {
        if (param == null || param.length != 1) {
            return null;
        }
        Set<String> coreBillNos = (Set<String>) param[0];
        Set<String> errMsgSet = new HashSet<>(8);

        DataSet salOutBills = QueryServiceHelper.queryDataSet("OriginalBill2FinArCheckCtrlService", "im_saloutbill", "billentry.mainbillnumber"
                , new QFilter[]{new QFilter("billentry.mainbillnumber", "in", coreBillNos)}, null);
        for (Row salOutBill : salOutBills) {
            String coreNo = salOutBill.getString("billentry.mainbillnumber");
            errMsgSet.add(coreNo);
        }
        // The data set is closed before any exception is thrown.
        salOutBills.close();
        if(!errMsgSet.isEmpty()){
            throw new KDBizException(String.format(ResManager.loadKDString("存在相同核心单据%s的销售出库单，不允许通过开票申请确认应收。","OriginalBill2FinArCheckCtrlService_0","fi-arapcommon", new Object[0]),
                    String.join("、", errMsgSet)));
        }
        return null;
    }
}
