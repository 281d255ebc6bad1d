/*
 * Checks in one batch that each payable financial bill is flagged as vouchered and has exactly one
 * general-ledger voucher. All vouchers whose source bill is one of the inputs and whose source
 * bill type number equals this entity are loaded once. They are then matched to each bill by id,
 * and the result list keeps the input order.
 */
package kd.fi.arapcommon.check;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.check.base.AbstractDataCheck;
import kd.fi.arapcommon.check.base.DataCheckResult;

public class FinArApVoucherDataCheck extends AbstractDataCheck {

	@Override
	public String getEntityName() {
		return "ap_finapbill";
	}

	@Override
	public List<String> listSelector() {
		List<String> selector = new ArrayList<>(16);
		selector.add("id");
		selector.add("billno");
		selector.add("isvoucher");
		return selector;
	}

	@Override
	public QFilter getExtendQFilter() {
		return getBaseFilter();
	}

	@Override
	public boolean isBatch() {
		return true;
	}

	@Override
	public DataCheckResult dataCheck(DynamicObject bill) {
		return null;
	}

	@Override
	public List<DataCheckResult> dataCheck(List<DynamicObject> billList) {
		List<DataCheckResult> results = new ArrayList<>(16);
		List<Long> arBillIds = billList.stream().map(t->t.getLong("id")).collect(Collectors.toList());
		QFilter filter =new QFilter("sourcebill", "in", arBillIds).and("sourcebilltype.number", "=", getEntityName());
		QFilter[] filters = new QFilter[] {filter};
		DynamicObject[] vouChers = BusinessDataServiceHelper.load("gl_voucher", "id,sourcebill,sourcebilltype.number", filters);
		for(DynamicObject bill:billList) {
			DataCheckResult result = new DataCheckResult();
			boolean isVouCher = bill.getBoolean("isvoucher");
			// Scans the whole voucher array for each bill, counting vouchers whose sourcebill
			// equals this bill's id.
			List tarVouChers = Arrays.stream(vouChers).filter(v->v.getLong("sourcebill") == bill.getLong("id")).collect(Collectors.toList());
			// Success needs both the isvoucher flag and exactly one voucher. A missing flag, zero
			// vouchers, or two vouchers all fail; for example, isvoucher true with two vouchers
			// gives an error naming the bill number.
			if(isVouCher && (tarVouChers.size() == 1)) {
				result.setSuccess(true);
			}else {     
				// The message uses the bill type's Chinese display name.
				String billName = bill.getDynamicObjectType().getDisplayName().get("zh_CN");
				result.setSuccess(false);
				String msg = String.format(ResManager.loadKDString("单据编号“%1$s”的%2$s未生成凭证或重复生成凭证，请检查。", "FinArApVoucherDataCheck_0"
						, "fi-arapcommon"), bill.getString("billno"),billName);
				result.setErrorMessage(msg);
			}
			results.add(result);
		}
		return results;
	}

}
