package kd.fi.arapcommon.unittest.scene.upgrade;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DB;
import kd.fi.arapcommon.consts.DBRouteConst;
import kd.fi.arapcommon.service.upgrade.AbstractUpgradeHandle;
import kd.fi.arapcommon.util.DateUtils;

/**
 * Upgrade handler for the "_prepare_" bills (ArApUpgradeConfigTest names it beside
 * ArApUpgradeConfigDemoTest_0, which takes the "_prepare_0_" ones): stamps each selected bill's
 * remark with today's date so the upgrade test can count the updated rows.
 */
public class ArApUpgradeConfigDemoTest extends AbstractUpgradeHandle {

	@Override
	protected void upgrade(List<Long> dataIds) {
		// A null or empty batch updates nothing.
		if(ObjectUtils.isEmpty(dataIds)) {
			return;
		}
		List<Object[]> list =  new ArrayList<>(16);
		// Every bill in the batch gets the same remark, today's date as yyyy-MM-dd.
		String remark = DateUtils.formatString(new Date(), "yyyy-MM-dd");
		for(Long id : dataIds) {
			list.add(new Object[] {remark, id});
		}
		// One batched update on the AP route; each parameter pair is remark, then id, in
		// placeholder order.
		DB.executeBatch(DBRouteConst.AP, "update t_ap_finapbill set fremark = ? where fid = ?;", list);
	}

	@Override
	public String getQueryFilter() {
		String day = DateUtils.formatString(new Date(), "yyyy-MM-dd");
		// Picks bills numbered with today's date plus "_prepare_", leaving the "_prepare_0_" ones
		// to the other handler.
		return "fbillno like '" + day + "_prepare_%' and fbillno not like '" + day + "_prepare_0_%'";
	}
}
