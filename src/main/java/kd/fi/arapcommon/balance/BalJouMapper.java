/*
 * Holds the mapping from each balance-table field to how its value is obtained from the journal. A
 * field is either copied as a dimension, summed from a journal amount field, or computed by a
 * formula over other balance fields. getMapper creates the mapper for AR or AP, runs load to
 * register fixed mappings, then runs autoBuild to add same-named fields without overwriting them.
 * Calling load afterwards clears everything, including entries added by autoBuild.
 */
package kd.fi.arapcommon.balance;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.AmountProp;
import kd.fi.arapcommon.util.EntityMetadataUtils;

public class BalJouMapper {

	/**
	 * The map is keyed by balance field name, so a later entry for the same key replaces the
	 * earlier one. It is a HashMap, so key order is not insertion order.
	 */
	private Map<String, BalJouMappingInfo> map = new HashMap<>();

	private String balanceEntityKey;

	private String journalEntityKey;

	/**
	 * isAp selects ap_newbalance/ap_journal; otherwise ar_balance/ar_journal is used.
	 */
	public BalJouMapper(boolean isAp) {
		balanceEntityKey = isAp ? "ap_newbalance" : "ar_balance";
		journalEntityKey = isAp ? "ap_journal" : "ar_journal";
	}

	/**
	 * 获取余额字段列表
	 * @return 余额字段列表
	 */
	public List<String> getBalanceFields() {
		// This returns a new list, so changing it does not alter the map. Its order follows
		// HashMap iteration, not the order in which the fields were registered.
		return new LinkedList<>(map.keySet());
	}

	/**
	 * 获取余额字段对应的流水字段
	 * @param balanceField 余额字段
	 * @return 流水字段
	 */
	public String getJournalField(String balanceField) {
		// Returns null when the field is not mapped. It is also null for FORMULA entries, which
		// are registered without a journal field.
		BalJouMappingInfo balJouMappingInfo = map.get(balanceField);
		if (balJouMappingInfo != null) {
			return balJouMappingInfo.getJournalField();
		}
		return null;
	}


	/**
	 * 获取余额字段对应的流水字段的计算类型
	 * @param balanceField 余额字段
	 * @return 计算类型
	 */
	public BalJouMappingInfo.CalculateType getCalculateType(String balanceField) {
		// Returns null for a field that is not mapped.
		BalJouMappingInfo balJouMappingInfo = map.get(balanceField);
		if (balJouMappingInfo != null) {
			return balJouMappingInfo.getCalculateType();
		}
		return null;
	}

	/**
	 * 获取余额字段对应的流水字段的计算公式
	 * @param balanceField 余额字段
	 * @return 计算公式
	 */

	public String getFormula(String balanceField) {
		// Only entries registered by load as FORMULA carry a formula. SUM and DIMENSION entries
		// return null here.
		BalJouMappingInfo balJouMappingInfo = map.get(balanceField);
		if (balJouMappingInfo != null) {
			return balJouMappingInfo.getFormula();
		}
		return null;
	}


	/**
	 * 设置余额字段-流水字段的映射关系
	 */
	private void set(String balanceField,String journalField, BalJouMappingInfo.CalculateType calculateType,
			String formula) {
		BalJouMappingInfo balJouMappingInfo = new BalJouMappingInfo();
		balJouMappingInfo.setBalanceField(balanceField);
		balJouMappingInfo.setJournalField(journalField);
		balJouMappingInfo.setCalculateType(calculateType);
		balJouMappingInfo.setFormula(formula);
		// This overwrites any existing entry for the same balance field.
		map.put(balanceField, balJouMappingInfo);
	}

	/**
	 * 载入基础映射，基于约定
	 */
	public void load() {
		// Clearing first makes repeated calls start fresh, but it also discards anything autoBuild
		// added earlier.
		map.clear();
	    //维度命名一致
		set("org", "org", BalJouMappingInfo.CalculateType.DIMENSION,null);
		set("asstacttype", "asstacttype", BalJouMappingInfo.CalculateType.DIMENSION,null);
		set("asstact", "asstact", BalJouMappingInfo.CalculateType.DIMENSION,null);
		set("currency", "currency", BalJouMappingInfo.CalculateType.DIMENSION,null);
		set("basecurrency", "basecurrency", BalJouMappingInfo.CalculateType.DIMENSION,null);

		// The branch is chosen by string comparison, so any balanceEntityKey other than
		// "ar_balance" falls into the AP mappings below, including a key changed through
		// setBalanceEntityKey.
		if ("ar_balance".equals(balanceEntityKey)) {
			//期初，基于上一期期末
			set("periodfinamt",null, BalJouMappingInfo.CalculateType.FORMULA, "previous(finbalance)");
			set("localperiodfinamt", null, BalJouMappingInfo.CalculateType.FORMULA, "previous(localfinbalance)");
			set("periodbusamt", null, BalJouMappingInfo.CalculateType.FORMULA, "previous(busbalance)");
			set("localperiodbusamt", null, BalJouMappingInfo.CalculateType.FORMULA, "previous(localbusbalance)");
			set("periodbusnotaxamt", null, BalJouMappingInfo.CalculateType.FORMULA, "previous(busnotaxbalance)");
			set("localperiodbusnotaxamt", null, BalJouMappingInfo.CalculateType.FORMULA, "previous(localbusnotaxbalance)");
			set("periodreceivedamt", null, BalJouMappingInfo.CalculateType.FORMULA, "previous(receivedbalance)");
			set("localperiodreceivedamt", null, BalJouMappingInfo.CalculateType.FORMULA, "previous(localreceivedbalance)");
			//发生
			set("finamt", "receivableamt", BalJouMappingInfo.CalculateType.SUM, null);
			set("localfinamt", "localreceivableamt", BalJouMappingInfo.CalculateType.SUM, null);
			set("busamt", "estimatedamt", BalJouMappingInfo.CalculateType.SUM, null);
			set("localbusamt", "localestimatedamt", BalJouMappingInfo.CalculateType.SUM, null);
			set("busnotaxamt", "estimatednotaxamt", BalJouMappingInfo.CalculateType.SUM, null);
			set("localbusnotaxamt", "localestimatednotaxamt", BalJouMappingInfo.CalculateType.SUM, null);
			set("receivedamt", "receivedamt", BalJouMappingInfo.CalculateType.SUM, null);
			set("localreceivedamt", "localreceivedamt", BalJouMappingInfo.CalculateType.SUM, null);
			//期末
			set("finbalance",null, BalJouMappingInfo.CalculateType.FORMULA, "periodfinamt+finamt");
			set("localfinbalance", null, BalJouMappingInfo.CalculateType.FORMULA, "localperiodfinamt+localfinamt");
			set("busbalance", null, BalJouMappingInfo.CalculateType.FORMULA, "periodbusamt+busamt");
			set("localbusbalance", null, BalJouMappingInfo.CalculateType.FORMULA, "localperiodbusamt+localbusamt");
			set("busnotaxbalance", null, BalJouMappingInfo.CalculateType.FORMULA, "periodbusnotaxamt+busnotaxamt");
			set("localbusnotaxbalance", null, BalJouMappingInfo.CalculateType.FORMULA, "localperiodbusnotaxamt+localbusnotaxamt");
			set("receivedbalance", null, BalJouMappingInfo.CalculateType.FORMULA, "periodreceivedamt+receivedamt");
			set("localreceivedbalance", null, BalJouMappingInfo.CalculateType.FORMULA, "localperiodreceivedamt+localreceivedamt");
		}else {
			//期初
			set("periodfinamt", null, BalJouMappingInfo.CalculateType.FORMULA, "previous(finbalance)");
			set("localperiodfinamt", null, BalJouMappingInfo.CalculateType.FORMULA, "previous(localfinbalance)");
			set("periodbusamt", null, BalJouMappingInfo.CalculateType.FORMULA, "previous(busbalance)");
			set("localperiodbusamt", null, BalJouMappingInfo.CalculateType.FORMULA, "previous(localbusbalance)");
			set("periodbusnotaxamt", null, BalJouMappingInfo.CalculateType.FORMULA, "previous(busnotaxbalance)");
			set("localperiodbusnotaxamt", null, BalJouMappingInfo.CalculateType.FORMULA, "previous(localbusnotaxbalance)");
			set("periodprepaidamt", null, BalJouMappingInfo.CalculateType.FORMULA, "previous(prepaidbalance)");
			set("localperiodprepaidamt", null, BalJouMappingInfo.CalculateType.FORMULA, "previous(localprepaidbalance)");
			//发生
			set("finamt", "payableamt", BalJouMappingInfo.CalculateType.SUM, null);
			set("localfinamt", "localpayableamt", BalJouMappingInfo.CalculateType.SUM, null);
			set("busamt", "estimatedamt", BalJouMappingInfo.CalculateType.SUM, null);
			set("localbusamt", "localestimatedamt", BalJouMappingInfo.CalculateType.SUM, null);
			set("busnotaxamt", "estimatednotaxamt", BalJouMappingInfo.CalculateType.SUM, null);
			set("localbusnotaxamt", "localestimatednotaxamt", BalJouMappingInfo.CalculateType.SUM, null);
			set("prepaidamt", "prepaidamt", BalJouMappingInfo.CalculateType.SUM, null);
			set("localprepaidamt", "localprepaidamt", BalJouMappingInfo.CalculateType.SUM, null);
			//期末
			set("finbalance", null, BalJouMappingInfo.CalculateType.FORMULA, "periodfinamt+finamt");
			set("localfinbalance", null, BalJouMappingInfo.CalculateType.FORMULA, "localperiodfinamt+localfinamt");
			set("busbalance", null, BalJouMappingInfo.CalculateType.FORMULA, "periodbusamt+busamt");
			set("localbusbalance", null, BalJouMappingInfo.CalculateType.FORMULA, "localperiodbusamt+localbusamt");
			set("busnotaxbalance", null, BalJouMappingInfo.CalculateType.FORMULA, "periodbusnotaxamt+busnotaxamt");
			set("localbusnotaxbalance", null, BalJouMappingInfo.CalculateType.FORMULA, "localperiodbusnotaxamt+localbusnotaxamt");
			set("prepaidbalance", null, BalJouMappingInfo.CalculateType.FORMULA, "periodprepaidamt+prepaidamt");
			set("localprepaidbalance", null, BalJouMappingInfo.CalculateType.FORMULA, "localperiodprepaidamt+localprepaidamt");
		}
	}


	/**
	 * 根据余额字段和流水字段的名称相同，自动生成映射
	 */
	public void autoBuild() {

		// Both property lists come from entity metadata, so the result depends on which fields the
		// two entities define at runtime.
		List<IDataEntityProperty> balanceProperties = EntityMetadataUtils.getProperties(balanceEntityKey);
		List<IDataEntityProperty> journalProperties = EntityMetadataUtils.getProperties(journalEntityKey);

		for (IDataEntityProperty bp : balanceProperties) {
			String balanceField = bp.getName();
			// Fields already registered by load are skipped so the fixed mappings win. The id
			// field and names ending in _id are also never auto-mapped.
			if (map.containsKey(balanceField) || "id".equals(balanceField) || balanceField.endsWith("_id")){
				continue;
			}
			// A match requires an identical property name on the journal entity.
			IDataEntityProperty matchedJournalProp = matchProp(bp,journalProperties);
			if (matchedJournalProp != null) {
				BalJouMappingInfo balJouMappingInfo = new BalJouMappingInfo();
				balJouMappingInfo.setBalanceField(balanceField);
				// The journal property's type decides the mapping: an AmountProp gives SUM and
				// anything else gives DIMENSION. No formula is set either way.
				if (matchedJournalProp instanceof AmountProp){
					balJouMappingInfo.setCalculateType(BalJouMappingInfo.CalculateType.SUM);
				}else{
					balJouMappingInfo.setCalculateType(BalJouMappingInfo.CalculateType.DIMENSION);
				}
				balJouMappingInfo.setJournalField(matchedJournalProp.getName());
				map.put(balanceField, balJouMappingInfo);
			}
		}
	}

	/**
	 * This is a linear scan that returns the first journal property with the same name, or null
	 * when none matches.
	 */
	private IDataEntityProperty matchProp(IDataEntityProperty prop,List<IDataEntityProperty> sourceBillProps){
		for (IDataEntityProperty sourceProp : sourceBillProps) {
			if (prop.getName().equals(sourceProp.getName())){
				return sourceProp;
			}
		}
		return null;
	}


	public String getJournalEntityKey() {
		return journalEntityKey;
	}


	/**
	 * The new key only affects autoBuild calls made after the change; getMapper has already run
	 * both steps with the constructor's keys.
	 */
	public void setJournalEntityKey(String journalEntityKey) {
		this.journalEntityKey = journalEntityKey;
	}


	public String getBalanceEntityKey() {
		return balanceEntityKey;
	}


	/**
	 * Changing this key also changes which branch load takes on its next call.
	 */
	public void setBalanceEntityKey(String balanceEntityKey) {
		this.balanceEntityKey = balanceEntityKey;
	}


	/**
	 * load must run before autoBuild. In the reverse order, load's clear would drop the auto-built
	 * entries.
	 */
	public static BalJouMapper getMapper(boolean isAp) {
		BalJouMapper balJouMapper = new BalJouMapper(isAp);
		balJouMapper.load();
		balJouMapper.autoBuild();
		return balJouMapper;
	}



}
