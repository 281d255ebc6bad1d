/*
 * Upgrade handler used by the upgrade test: its query filter picks AP finance bills numbered
 * today's date plus _prepare_0_, and upgrade writes today's date into the remark of each given
 * bill id with one batch update.
 */
package kd.fi.arapcommon.unittest.scene.upgrade;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DB;
import kd.fi.arapcommon.consts.DBRouteConst;
import kd.fi.arapcommon.service.upgrade.AbstractUpgradeHandle;
import kd.fi.arapcommon.util.DateUtils;

public class ArApUpgradeConfigDemoTest_0 extends AbstractUpgradeHandle {

	@Override
	protected void upgrade(List<Long> dataIds) {
		if(ObjectUtils.isEmpty(dataIds)) {
			return;
		}
		List<Object[]> list =  new ArrayList<>(16);
		String remark = DateUtils.formatString(new Date(), "yyyy-MM-dd");
		// Each row binds the remark first and the id second, matching the order of the two
		// placeholders in the update statement.
		for(Long id : dataIds) {
			Object[] objects = new Object[2];
			objects[0] = remark;
			objects[1] = id;
			list.add(objects);
		}
        DB.executeBatch(DBRouteConst.AP, "update t_ap_finapbill set fremark = ? where fid = ?;", list);
	}
	
	@Override
	public String getQueryFilter() {
		String billNo = DateUtils.formatString(new Date(), "yyyy-MM-dd")+"_prepare_0_%";
		return "fbillno like '"+billNo+"'";
	}



}
