/*
 * Matches two rows on counterparty. Both need the same type and nonzero IDs; suppliers and
 * customers then compare master IDs from the scheme map, and other types compare raw IDs.
 */
package kd.fi.arapcommon.service.settle.match.base;

import java.util.Map;

import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 *
 * 往来单位匹配，供应商和客户按主数据ID比较
 */
public class AsstactMatch implements ISettleMatch {

	@Override
	public boolean match(BillSettleVO main, BillSettleVO asst, SettleSchemeVO scheme) {
		boolean match = false;
		Map<Long, Long> asstTypeToMasterIdMap = scheme.getAsstactIdToMasterIdMap();
		// A zero ID on either side fails the pair outright.
		if(main.getAsstActType().equals(asst.getAsstActType()) && main.getAsstActId() != 0 && asst.getAsstActId() != 0){
			boolean isSupplierOrCustomer = "bd_supplier".equals(main.getAsstActType()) || "bd_customer".equals(main.getAsstActType());
			if (isSupplierOrCustomer) {
				// Two supplier IDs mapped to one master ID, say 11 and 12 both to 10, still match.
				if(asstTypeToMasterIdMap.get(main.getAsstActId()).equals(asstTypeToMasterIdMap.get(asst.getAsstActId()))){
					match = true;
				}
			} else {
				if(main.getAsstActId() == asst.getAsstActId()){
					match = true;
				}
			}
		}
		return match;
	}
}
