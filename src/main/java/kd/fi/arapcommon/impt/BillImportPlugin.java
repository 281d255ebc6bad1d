/*
 * Validates imported bill rows before passing the remaining ones to the base batch save. Each
 * row's settlement org is resolved by number, or by name through a lookup. The org is checked
 * against the authorized org ids for the current user and must have an AR or AP initialization
 * record; results are cached per org number for the batch. Next the bill type is matched against
 * the types registered for the form, then a subclass hook runs. Failing rows are logged and
 * removed. Helpers for subclasses check required values and a switch conflict, and resolve
 * operator and group ids into the row data.
 */
package kd.fi.arapcommon.impt;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.enums.BillSrcTypeEnum;
import kd.fi.arapcommon.helper.InitHelper;
import kd.fi.arapcommon.helper.OrgHelper;
import kd.fi.arapcommon.util.StringUtils;

/**
 * Subclasses pass isAr to choose between the receivable and payable variants, and can override
 * bizCheck to add row checks.
 */
public abstract class BillImportPlugin extends BatchImportPlugin
{

	private static Log log = LogFactory.getLog(BillImportPlugin.class);

	/**
	 * Assigned at the start of each save call and read by getOperatoeFilter, so operator checks
	 * run from bizCheck see the current form id.
	 */
	protected String entityKey;
	/**
	 * True selects the "ar_init" initialization entity and sales and receivable wording; false
	 * selects "ap_init" and purchase and payable wording.
	 */
	private boolean isAr = false;

	public BillImportPlugin(boolean isAr)
	{
		this.isAr = isAr;
	}

	/**
	 * Filters rowdatas in place: each row that fails a check is logged with its start index and
	 * removed, and only the remaining rows reach super.save.
	 */
	@Override
	protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger)
	{

		entityKey = this.getBillFormId();
		// Caches the authorization result per org number for this save call, so each distinct org
		// is checked once. A later row with a cached failing org is dropped through isAuth without
		// a new check.
		Map<String, Boolean> orgMap = new HashMap<>();
		// 同一业务时只使用该一次权限校验
		String appId = ctx.getCheckRightAppId();
		log.info("---appId----"+appId);
		// The permitted org id list is fetched once per batch and shared by every row's
		// checkMainOrg call.
		List<Long> permOrgs = OrgHelper.getAuthorizedBankOrgIds(Long.valueOf(RequestContext.get().getCurrUserId()), appId, this.entityKey, "47156aff000000ac", "fisaccounting");
		log.info("----permOrgs----"+permOrgs);

		String entityName = this.mainEntityType.getDisplayName().getLocaleValue();

		// Bill types are loaded only when the entity has a bill type property; otherwise billTypes
		// stays null and the bill type check is skipped for all rows.
		IDataEntityProperty billTypeProp = this.mainEntityType.findProperty(((BillEntityType) (Object) this.mainEntityType).getBillType());
		DynamicObject[] billTypes = null;
		if (billTypeProp != null)
		{
			QFilter qFilter = new QFilter("billformid", "=", this.entityKey);
			Map<Object, DynamicObject> billTypeMap = BusinessDataServiceHelper.loadFromCache("bos_billtype", "id, number, name", new QFilter[] { qFilter });

			billTypes = billTypeMap.values().toArray(new DynamicObject[0]);
		}

		Iterator<ImportBillData> iterator = rowdatas.iterator();
		while (iterator.hasNext())
		{
			ImportBillData rowdata = iterator.next();
			JSONObject data = rowdata.getData();

			// The org cell is a map that may carry "number" and/or "name"; an empty or absent map
			// leaves both null.
			Map<String, Object> orgData = (Map<String, Object>) data.get("org");
			String message = null;
			String orgNum = null;
			String orgName = null;

			if (!ObjectUtils.isEmpty(orgData))
			{
				orgNum = (String) orgData.get("number");
				orgName = (String) orgData.get("name");
			}

			boolean isAuth = false;
			if (StringUtils.isEmpty(orgNum) && StringUtils.isEmpty(orgName))
			{
				message = ResManager.loadKDString("请补充结算组织。", "BillImportPlugin_0", "fi-arapcommon");
			}
			else
			{

				DynamicObject org = null;
				// With only a name, the org is looked up by name and its number fills orgNum for
				// the cache key. The loaded org is passed on so checkMainOrg does not load it
				// again; with a number given, org stays null and checkMainOrg loads it.
				if (StringUtils.isEmpty(orgNum))
				{
					QFilter qFilter = new QFilter("name", "=", orgName);
					org = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "id, number, name", new QFilter[] { qFilter });

					if (ObjectUtils.isEmpty(org))
					{
						message = String.format(ResManager.loadKDString("【结算组织】数据不存在：名称“%s”", "BillImportPlugin_1", "fi-arapcommon"), orgName);
					}
					else
					{
						orgNum = org.getString("number");
					}
				}

				if (message == null)
				{
					if (!orgMap.containsKey(orgNum))
					{
						message = checkMainOrg(orgNum, permOrgs, entityName, org);
						// A null message from checkMainOrg means the org exists, is permitted and
						// is initialized.
						isAuth = message == null;

						orgMap.put(orgNum, isAuth);
					}
					else
					{
						isAuth = orgMap.get(orgNum);
					}
				}
			}

			// The bill type is checked only after the org passes, so each row reports at most one
			// message: org, then bill type, then bizCheck.
			if (message == null && !ObjectUtils.isEmpty(billTypes))
			{
				message = checkBillType(data.get(billTypeProp.getName()), billTypeProp.getDisplayName().getLocaleValue(), entityName, billTypes);
			}

			if (message == null)
			{
				message = bizCheck(data);
			}

			// isAuth is still false whenever the org stage set a message. Removal goes through the
			// iterator so the list can shrink during the loop.
			if (!isAuth || message != null)
			{
				logger.log(rowdata.getStartIndex(), message).fail();
				iterator.remove();
			}
			else
			{
				// 导入的单据未指定单据来源时标记为导入
				if (!data.containsKey("billsrctype"))
				{
					data.put("billsrctype", BillSrcTypeEnum.IMPORT.getValue());
				}
			}
		}
		// Rows removed above are not saved; the base class receives the shortened list and the
		// same logger.
		return super.save(rowdatas, logger);
	}

	/**
	 * Value is a JSONObject whose "importprop" names the key holding the entered value. For
	 * example {"importprop":"number","number":"B1"} is compared with each loaded type's number.
	 * When importprop is "name", the localized names are compared instead. Returns null on a
	 * match.
	 */
	protected String checkBillType(Object value, String name, String entityName, DynamicObject[] objs)
	{
		String message = null;
		if (ObjectUtils.isEmpty(value))
		{
			message = String.format(ResManager.loadKDString("请补充“%s”。", "BillImportPlugin_2", "fi-arapcommon"), name);
			return message;
		}

		JSONObject vData = (JSONObject) value;

		String importprop = vData.getString("importprop");
		String propValue = vData.getString(importprop);

		if (StringUtils.isEmpty(propValue))
		{
			message = String.format(ResManager.loadKDString("请补充“%s”。", "BillImportPlugin_2", "fi-arapcommon"), name);
		}
		else
		{

			List<String> billTypes = null;

			if ("name".equals(importprop))
			{
				// Names are localized fields, so the locale value is compared rather than the raw
				// stored string.
				billTypes = Stream.of(objs).map(b -> b.getLocaleString(importprop).getLocaleValue()).collect(Collectors.toList());
			}
			else
			{
				billTypes = Stream.of(objs).map(b -> b.getString(importprop)).collect(Collectors.toList());
			}

			if (!billTypes.contains(propValue))
			{
				message = String.format(ResManager.loadKDString("【%1$s】不存在%2$s的%3$s。", "BillImportPlugin_3", "fi-arapcommon"), entityName, propValue, name);
			}
		}
		return message;
	}

	/**
	 * Returns null when the org exists, its id is in permOrgs and it has an initialization record;
	 * otherwise returns the first failing reason.
	 */
	protected String checkMainOrg(String orgNum, List<Long> permOrgs, String entityName, DynamicObject org)
	{
		String message = null;

		if (org == null)
		{
			// Reached when the row supplied a number, so the org is loaded by that number.
			org = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "id, number, name", new QFilter("number", "=", orgNum).toArray());
		}

		if (ObjectUtils.isEmpty(org))
		{
			message = String.format(ResManager.loadKDString("“结算组织”数据不存在，错误编码：%s。", "BillImportPlugin_4", "fi-arapcommon"), orgNum);
		}
		else
		{
			long orgPk = org.getLong("id");
			String orgName = org.getLocaleString("name").getLocaleValue();

			if (!permOrgs.contains(orgPk))
			{
				message = String.format(ResManager.loadKDString("组织“%1$s(%2$s)”，没有“%3$s”的新增权限。", "BillImportPlugin_5", "fi-arapcommon"), orgName, orgNum, entityName);
			}
			else
			{
				// 判断是否已经初始化
				InitHelper init = new InitHelper(orgPk, isAr ? "ar_init" : "ap_init");
				// An empty init id means no initialization record exists for this org under the AR
				// or AP entity chosen by isAr.
				if (ObjectUtils.isEmpty(init.getInitId()))
				{
					message = String.format(ResManager.loadKDString("组织“%1$s(%2$s)”，没有进行初始化设置。", "BillImportPlugin_6", "fi-arapcommon"), orgName, orgNum);
				}
			}
		}

		return message;
	}

	/**
	 * Hook that runs only for rows that passed the org and bill type checks; a non-null return
	 * rejects the row with that text.
	 */
	protected String bizCheck(JSONObject data)
	{
		return null;
	}

	protected void checkNull(Object value, String name)
	{
		// isNull returns true when the value holds usable content, so a false result means the
		// field is missing and the import stops with an exception.
		if (!isNull(value, name))
		{
			throw new KDBizException(String.format(ResManager.loadKDString("请补充“%s”。", "BillImportPlugin_2", "fi-arapcommon"), name));
		}
	}

	protected void checkEntryNull(Object value, String name, int seq)
	{
		if (!isNull(value, name))
		{
			// seq is placed in the message so the user can find the entry row.
			throw new KDBizException(String.format(ResManager.loadKDString("单据第%1$s行：请补充“%2$s”。", "BillImportPlugin_7", "fi-arapcommon"), seq, name));
		}
	}

	/**
	 * Counts a value as present when it is non-empty and is a String, BigDecimal or Double, or a
	 * Map with text under its importprop key or under "number" or "name". Any other type, for
	 * example an Integer, counts as missing.
	 */
	private boolean isNull(Object value, String name)
	{
		boolean notNull = false;
		if (!ObjectUtils.isEmpty(value))
		{
			// 多行文本有值，获取不是onject。
			if (value instanceof Map)
			{
				Map<String, Object> vData = (Map<String, Object>) value;
				String importprop = (String) vData.get("importprop");
				if (StringUtils.isNotEmpty(importprop) && StringUtils.isNotEmpty((String) vData.get(importprop)))
				{
					notNull = true;
				}
				else
				{
					String vNum = (String) vData.get("number");
					String vName = (String) vData.get("name");

					if (!StringUtils.isEmpty(vNum) || !StringUtils.isEmpty(vName))
					{
						notNull = true;
					}
				}
			}
			if (value instanceof String)
			{
				notNull = true;
			}
			if (value instanceof BigDecimal)
			{
				notNull = true;
			}
			if (value instanceof Double)
			{
				notNull = true;
			}
		}

		return notNull;
	}

	/**
	 * 检查微调金额与微调价税合计开关是否同时打开
	 */
	protected void checkIsFx(boolean isFx, boolean isFxPriceTaxTotal)
	{
		// Throws only when both switches are on; either one alone passes.
		if (isFx && isFxPriceTaxTotal)
		{
			throw new KDBizException(isAr ? ResManager.loadKDString("微调金额与微调应收金额开关不可同时打开，请修改后重新导入。", "BillImportPlugin_8", "fi-arapcommon")
					: ResManager.loadKDString("微调金额与微调应付金额开关不可同时打开，请修改后重新导入。", "BillImportPlugin_9", "fi-arapcommon"));
		}

	}

	/**
	 * 校验操作员和操作组是否存在，并获取操作员和操作组id
	 */
	protected String checkOperatorAndgroup(JSONObject data, String operatorFiled, String groupFiled)
	{
		// The same label fills both placeholders, so the messages read as sales or purchase
		// depending on isAr.
		String tipName = isAr ? ResManager.loadKDString("销售", "BillImportPlugin_12", "fi-arapcommon") : ResManager.loadKDString("采购", "BillImportPlugin_13", "fi-arapcommon");
		Map<String, String> operator = (Map<String, String>) data.get(operatorFiled);
		Object operatorGroup = (Map) data.get(groupFiled);
		if (operatorGroup != null)
		{
			String groupNumber = (String) ((Map) operatorGroup).get("number");
			String groupName = (String) ((Map) operatorGroup).get("name");
			if (StringUtils.isNotEmpty(groupNumber) || StringUtils.isNotEmpty(groupName))
			{
				// A group entered without an operator number or name cannot be matched, so it is
				// rejected at once.
				if ((operator == null) || (!StringUtils.isNotEmpty(operator.get("operatornumber"))) && (!StringUtils.isNotEmpty(operator.get("operatorname"))))
				{
					return String.format(ResManager.loadKDString("%1$s组未在%2$s员的关联范围内，请修改。", "BillImportPlugin_10", "fi-arapcommon"), new Object[] { tipName, tipName });
				}
				// Loads the operator record that satisfies both the operator and group criteria
				// from getOperatoeFilter.
				DynamicObject operBill = BusinessDataServiceHelper.loadSingleFromCache("bd_operator", "operatorgrpid,opergrpnumber,opergrpname",
						new QFilter[] { getOperatoeFilter(operator, (Map<String, String>) operatorGroup) });
				boolean isNotMatch = false;
				if (operBill != null)
				{
					String opNumber = operBill.getString("opergrpnumber");
					String opName = operBill.getString("opergrpname");
					// The group is compared by number when a number was entered and by name
					// otherwise, against the group stored on the matched operator record.
					isNotMatch = StringUtils.isNotEmpty(groupNumber) ? !groupNumber.equals(opNumber) : !groupName.equals(opName);
				}
				if ((operBill == null) || isNotMatch)
				{
					return String.format(ResManager.loadKDString("%1$s组未在%2$s员的关联范围内，请修改。", "BillImportPlugin_10", "fi-arapcommon"), new Object[] { tipName, tipName });
				}
			}
		}
		if (operator != null)
		{
			String operatorNumber = operator.get("operatornumber");
			String operatorName = operator.get("operatorname");
			// With neither operator number nor name entered there is nothing to resolve, and the
			// row passes unchanged.
			if (!StringUtils.isNotEmpty(operatorNumber))
			{
				if (!StringUtils.isNotEmpty(operatorName))
				{
					return null;
				}
			}
			DynamicObject operBill = BusinessDataServiceHelper.loadSingleFromCache("bd_operator", "operatorgrpid,opergrpnumber", new QFilter[] { getOperatoeFilter(operator, (Map<String, String>) operatorGroup) });

			if (operBill == null)
			{
				return ResManager.loadKDString("不存在对应的%s员。", "BillImportPlugin_11", "fi-arapcommon", new Object[] { tipName, tipName });
			}
			String grpId = operBill.getString("operatorgrpid");
			// Writes the resolved operator id back into the row so the save step uses it. The
			// group map receives the operator's group id; when no group was entered, a new group
			// object with id and number is built.
			operator.put("id", operBill.getString("id"));
			data.put(operatorFiled, operator);
			if (operatorGroup != null)
			{
				((Map<String, String>) operatorGroup).put("id", grpId);
			}
			else
			{
				JSONObject groupObj = new JSONObject();
				groupObj.put("id", grpId);
				groupObj.put("number", operBill.getString("opergrpnumber"));
				operatorGroup = groupObj;
			}
			data.put(groupFiled, operatorGroup);
		}
		return null;
	}

	private QFilter getOperatoeFilter(Map<String, String> operator, Map<String, String> operatorGroup)
	{
		String operatorNumber = operator.get("operatornumber");
		String operatorName = operator.get("operatorname");

		// The always-present "id != 0" condition gives a base filter that the optional conditions
		// can be chained onto with and().
		QFilter operNum = new QFilter("id", "!=", 0);
		if (StringUtils.isNotEmpty(operatorNumber))
		{
			operNum.and("operatornumber", "=", operatorNumber);
		}
		if (StringUtils.isNotEmpty(operatorName))
		{
			operNum.and("operatorname", "=", operatorName);
		}
		// Only these two payable form ids use group type "CGZ"; every other entityKey uses "XSZ".
		if ("ap_busbill".equals(this.entityKey) || "ap_finapbill".equals(this.entityKey))
		{
			operNum.and("opergrptype", "=", "CGZ");
		}
		else
		{
			operNum.and("opergrptype", "=", "XSZ");
		}
		if (operatorGroup != null)
		{
			String groupNumber = operatorGroup.get("number");
			String groupName = operatorGroup.get("name");
			if (StringUtils.isNotEmpty(groupNumber))
			{
				operNum.and("opergrpnumber", "=", groupNumber);
			}
			if (StringUtils.isNotEmpty(groupName))
			{
				operNum.and("opergrpname", "=", groupName);
			}
		}
		return operNum;
	}
}
