/*
 * Rejects receipt entries whose settlement organization has already closed the accounts-receivable
 * period for the receipt's date. Settlement orgs from every entry are gathered first so each org's
 * current AR date can be loaded from ar_init in one call. Each entry whose receiving type is
 * flagged ispartreceivable then takes either the bill's payee date or its business date, chosen by
 * the org's cash parameter cs104. That date is compared with the org's current date.
 */
package kd.fi.arapcommon.validator;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.excecontrol.IOthersExecCtrlService;
import kd.fi.arapcommon.helper.SystemParameterHelper;
import kd.fi.arapcommon.util.DateUtils;

/**
 * Description	收款行结算组织应收关账及现金参数校验
 */
public class CasRecDateValidator implements IOthersExecCtrlService {
	private static final Log logger = LogFactory.getLog(CasRecDateValidator.class);

	@Override
	public Set<String> preparePropertys() {
		Set<String> selector = new HashSet<String>(8);
		selector.add("id");
		selector.add("billno");
		selector.add("payeedate");
		selector.add("bizdate");
		selector.add("entry.e_settleorg");
		selector.add("entry.e_receivingtype");
		selector.add("entry.seq");
		return selector;
	}

	@Override
	public Map<Long, String> validate(DynamicObject[] others) {
		Map<Long, String> result = new HashMap<Long, String>(others.length);
		//key:结算组织id；val：结算组织名称
		Map<Long,String> orgIdNameMap =  new HashMap<>(8);
		for(DynamicObject info : others) {
			DynamicObjectCollection entryCol = info.getDynamicObjectCollection("entry");
			for (DynamicObject entryInfo : entryCol) {
				DynamicObject orgInfo = entryInfo.getDynamicObject("e_settleorg");
				if (orgInfo != null){
					orgIdNameMap.put(orgInfo.getLong("id"),orgInfo.getString("name"));
				}
			}
		}
		
		//应收系统当前日期
		Map<Long,Date> currentDateMap = new HashMap<>(8);
		DynamicObject[] initInfos = BusinessDataServiceHelper.load(
				"ar_init",
				"org,currentdate",
				new QFilter[] { new QFilter("org", "in", orgIdNameMap.keySet()) });
		for (DynamicObject initInfo : initInfos){
			currentDateMap.put(initInfo.getLong("org.id"),initInfo.getDate("currentdate"));
		}
		
		// Caches cs104 per org across all bills. An empty value is not treated as cached, so it is
		// fetched again for the next entry of that org.
		Map<Long,Object> casParamMap = new HashMap<>(8);
		//校验
		for(DynamicObject info : others) {
			String billNo = info.getString("billno");
			DynamicObjectCollection entryCol = info.getDynamicObjectCollection("entry");
			for (DynamicObject entryInfo : entryCol) {
				//获取业务-收款类型
				DynamicObject e_ReceivingTypeInfo = entryInfo.getDynamicObject("e_receivingtype");
				if (e_ReceivingTypeInfo != null && e_ReceivingTypeInfo.getBoolean("ispartreceivable")){
					Long orgId = entryInfo.getLong("e_settleorg.id");
					Object casParam = casParamMap.get(orgId);
					if (ObjectUtils.isEmpty(casParam)){
						casParam = SystemParameterHelper.getCasParam(orgId, "cs104");
						casParamMap.put(orgId,casParam);
					}
					Date recDate = null;
					// Only the value "2" selects the payee date; any other value, including null,
					// falls back to the business date.
					if (Objects.equals(casParam,"2")){
						//参数值为2时取收款日期
						recDate = info.getDate("payeedate");
					}else {
						recDate = info.getDate("bizdate");
					}
					Date currentDate = currentDateMap.get(orgId);
					// An entry fails when both dates exist and DateUtils.getDiffDays(recDate,
					// currentDate) is positive, so orgs without an ar_init record are never
					// flagged. Errors are keyed by entry id rather than bill id. Once five are
					// recorded, further failing entries are not reported.
					if(recDate != null && currentDate != null && DateUtils.getDiffDays(recDate,currentDate) > 0 && result.size()<5) {
						result.put(entryInfo.getLong("id"),
								String.format(ResManager.loadKDString("单据编号%1$s：收款明细第[%2$s]行结算组织[%3$s]对应的应收期间已经关账，请先在应收系统反关账，再执行操作。", "CasRecDateValidator_0", "fi-arapcommon", new Object[0]),billNo,
										entryInfo.getInt("seq"),
										orgIdNameMap.get(orgId)));
					}
				}
			}
		}
		return result;
	}
	
}
