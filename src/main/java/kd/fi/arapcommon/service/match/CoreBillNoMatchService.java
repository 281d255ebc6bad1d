/*
 * Matches entries through core bill numbers, adding currency equality, and uses otherMatch to
 * require the same accounting item. coreMatch tries three rules, and any rule that succeeds makes
 * the result true; nothing sets it back to false.
 */
package kd.fi.arapcommon.service.match;

import java.util.Map;

import kd.bos.dataentity.utils.ObjectUtils;
import kd.fi.arapcommon.enums.SettleEntryEnum;
import kd.fi.arapcommon.util.StringUtils;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

public class CoreBillNoMatchService extends AbstractMatchService {

    @Override
    public boolean coreMatch(BillSettleVO main, BillSettleVO asst, SettleSchemeVO schemeVO) {
        boolean match = false;
//       核心单据信息
        String coreBillNo = main.getEntryCoreBillNum();
        String coreBillSeq = main.getEntryCoreBillseq();

        String asstCoreNo = asst.getEntryCoreBillNum();
        String asstCoreSeq = asst.getEntryCoreBillseq();

        String mainBillNo = main.getBillNo();
        String asstCoreType = asst.getEntryCoreBillType();
        String mainEntrySeq = main.getEntrySeq();
        //辅方核心单据为主方应收单时，按结算分录参数、核心单据分录序号匹配
        if ("ar_finarbill".equals(asstCoreType) && mainBillNo.equals(asstCoreNo)) {
            if (SettleEntryEnum.PLAN.getValue() == schemeVO.getSettleEntryParam()) {
                match = true;
                schemeVO.setConfirmLogo(true);
            } else if ("0".equals(asstCoreSeq)) {
                match = true;
                schemeVO.setConfirmLogo(true);
            } else if (mainEntrySeq.equals(asstCoreSeq)) {
                match = true;
                schemeVO.setConfirmLogo(true);
            }
        }
        // With equal core bill numbers, an empty sequence on either side, or "0" on the auxiliary,
        // matches any entry. For example, sequences "2" and "3" fail this rule.
        if (!ObjectUtils.isEmpty(coreBillNo) && coreBillNo.equals(asstCoreNo)) {
            if (ObjectUtils.isEmpty(coreBillSeq) || ObjectUtils.isEmpty(asstCoreSeq) || "0".equals(asstCoreSeq)) {
                match = true;
            } else if (coreBillSeq.equals(asstCoreSeq)) {
                match = true;
            }
        }
        //主方核心单据编号包含辅方核心单据编号时，按扩展字段中的核心单据编号匹配
        else if (main.getCoreBillNum().contains(asstCoreNo)) {
            Map<String, Object> extFields = main.getExtFields();
            Object planCoreBillNo = extFields.get("corebillno");
            if (planCoreBillNo == null || !StringUtils.isNotEmpty((String) planCoreBillNo)) {
                match = true;
            } else if (planCoreBillNo.equals(asstCoreNo)) {
                match = true;
            }
        }

        // Even a match on core bill numbers fails if the currencies differ.
        return match && currencyMatch(main, asst, schemeVO);
    }


    @Override
    protected boolean otherMatch(BillSettleVO main, BillSettleVO asst, SettleSchemeVO schemeVO) {
        // Both sides must have the same accounting item type and nonzero ids. Suppliers and
        // customers compare the master ids found in the scheme's map, so two different ids with
        // the same master match. Other types compare the raw ids.
        Map<Long, Long> asstTypeToMasterIdMap = schemeVO.getAsstactIdToMasterIdMap();
        //核算项目匹配
        if (main.getAsstActType().equals(asst.getAsstActType()) && main.getAsstActId() != 0L && asst.getAsstActId() != 0) {
            boolean isSupplierOrCustomer = "bd_supplier".equals(main.getAsstActType()) || "bd_customer".equals(main.getAsstActType());
            if(isSupplierOrCustomer) {
                 if (asstTypeToMasterIdMap.get(main.getAsstActId()).equals(asstTypeToMasterIdMap.get(asst.getAsstActId()))) {
                    return true;
                }
            }else if(main.getAsstActId() == asst.getAsstActId()) {
                return true;
            }
        }
        return false;
    }
}
