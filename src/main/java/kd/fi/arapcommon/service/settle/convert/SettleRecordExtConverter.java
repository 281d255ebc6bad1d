/*
 * Builds a map of settle-record field values from a bill, following each configured key pair.
 * Header keys are read from the bill and all other keys from the entry. Entry keys are put only
 * when the entry has that property, while header keys get no such check. A repeated settle-record
 * key keeps the last value.
 */
package kd.fi.arapcommon.service.settle.convert;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.service.ext.SettleRecordExtDataListKeyVO;
import kd.fi.arapcommon.util.EntityMetadataUtils;

/**
 * 按扩展字段配置，从单据头或分录取值转换为结算记录自定义字段
 */
public class SettleRecordExtConverter {
	public static Map<String, Object> convert(DynamicObject bill, DynamicObject entry, List<SettleRecordExtDataListKeyVO> extKeys) {
		Map<String, Object> extFields = new HashMap<>(10);
		extKeys.forEach(v -> {
			if ("head".equals(v.getKeyPlace())) {
				extFields.put(v.getSettleRecordKey(), bill.get(v.getBillKey()));
			} else {
				String billKey = v.getBillKey();
				if(EntityMetadataUtils.isExistProperty(entry, billKey)){
					extFields.put(v.getSettleRecordKey(), entry.get(billKey));
				}
			}
		});
		return extFields;
	}
}
