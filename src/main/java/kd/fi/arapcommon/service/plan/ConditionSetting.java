/*
 * Holds a fixed table that maps a payment or receipt condition type and a calculate-time alias to
 * the bill type and date field that give the base date for term calculation. The static list is
 * filled once when the class loads and is read through the lookup methods. Each lookup returns the
 * first match in insertion order, or null when nothing matches.
 */
package kd.fi.arapcommon.service.plan;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * 条件计算方式设置,主要在计算账期日时使用的是哪个单据的哪个字段
 */
public class ConditionSetting {

	/**
	 * 条件单据标识
	 */
	private final String conditionType;

	/**
	 * 用来计算的单据标识
	 */
	private final String entityKey;

	/**
	 * 使用的日期属性
	 */
	private final String dateProp;

	/**
	 * 计算日期的类型
	 */
	private final String alias;

	public ConditionSetting(String conditionType, String entityKey, String dateProp, String alias) {
		this.conditionType = conditionType;
		this.entityKey = entityKey;
		this.dateProp = dateProp;
		this.alias = alias;
	}

	public String getConditionType() {
		return conditionType;
	}

	public String getEntityKey() {
		return entityKey;
	}

	public String getDateProp() {
		return dateProp;
	}

	public String getAlias() {
		return alias;
	}

	/**
	 * The list is returned directly by getSettings, so anything a caller adds to it changes what
	 * every later lookup sees; 16 is only the initial capacity.
	 */
	private static final List<ConditionSetting> settings = new ArrayList<>(16);

	public static List<ConditionSetting> getSettings() {
		return settings;
	}

	public static ConditionSetting getSettingByEntityKey(String entityKey) {
		List<ConditionSetting> settings = getSettings();
		// equals is called on the stored key, so a null argument matches nothing and the method
		// returns null. Each entity key appears once in the table, e.g. ap_busbill gives the row
		// with alias D and field bizdate.
		List<ConditionSetting> collect = settings.stream().filter(item -> item.getEntityKey().equals(entityKey))
				.collect(Collectors.toList());
		return collect.isEmpty() ? null : collect.get(0);
	}

	public static ConditionSetting getSettingByConditionTypeAndCalculateType(String conditonType,
			String calculateType) {
		List<ConditionSetting> settings = getSettings();
		ConditionSetting result = null;
		for (ConditionSetting setting : settings) {
			// Both the condition type and the alias must match, and the first such entry in list
			// order wins. For example, bd_reccondition with B gives im_saloutbill and its biztime
			// field.
			if (setting.getConditionType().equals(conditonType) && setting.getAlias().equals(calculateType)) {
				result = setting;
				break;
			}
		}
		return result;
	}

	static {
		// 应付条件
		settings.add(new ConditionSetting("bd_paycondition", "pm_purorderbill", "biztime", "A"));
		// Payable aliases A to D follow the purchase chain from order to receipt to inbound bill
		// to payable bill; D is shared by both payable bill types.
		settings.add(new ConditionSetting("bd_paycondition", "im_purreceivebill", "biztime", "B"));
		settings.add(new ConditionSetting("bd_paycondition", "im_purinbill", "biztime", "C"));
		settings.add(new ConditionSetting("bd_paycondition", "ap_finapbill", "bizdate", "D"));
		settings.add(new ConditionSetting("bd_paycondition", "ap_busbill", "bizdate", "D"));
		// 应收条件
		settings.add(new ConditionSetting("bd_reccondition", "sm_salorder", "bizdate", "A"));
		settings.add(new ConditionSetting("bd_reccondition", "im_saloutbill", "biztime", "B"));
		settings.add(new ConditionSetting("bd_reccondition", "ar_finarbill", "bizdate", "C"));
		settings.add(new ConditionSetting("bd_reccondition", "ar_busbill", "bizdate", "C"));
	}

}
