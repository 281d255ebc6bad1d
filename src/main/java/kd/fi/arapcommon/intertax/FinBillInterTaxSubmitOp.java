/*
 * Checks the international-tax detail of financial bills at submit. The check applies to bills
 * with isintertax set whose counterparty type is customer or supplier. For each detail row with a
 * material, TaxRuleService.query gives the expected tax group for that material and counterparty,
 * and that group is compared with the row's own tax group. When both are present, the row's tax
 * sub-entries are matched against the group's tax entries from InterTaxServiceHelper by count, tax
 * category and tax amount. onPreparePropertys loads every field the validator reads, picking field
 * keys by the bill's entity name.
 */
package kd.fi.arapcommon.intertax;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;

public class FinBillInterTaxSubmitOp extends AbstractOperationServicePlugIn {

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.addValidator(new AbstractValidator() {

			@Override
			public void validate() {
				ExtendedDataEntity[] datas = getDataEntities();
				// The entity name decides which entry and material keys are read below, and must
				// agree with the keys loaded in onPreparePropertys.
				String entityId = FinBillInterTaxSubmitOp.this.billEntityType.getName();
				for (ExtendedDataEntity data : datas) {
					DynamicObject finBill = data.getDataEntity();
					// 是国际税就要校验
					if (finBill.getBoolean("isintertax")) {
						String asstacttype = finBill.getString("asstacttype");
						// The counterparty type code passed to the query is "1" for a supplier and
						// "2" for a customer; any other counterparty type skips the whole bill.
						String asstactTypeCode = "1";
						if ("bd_customer".equals(asstacttype)) {
							asstactTypeCode = "2";
						} else if (!"bd_supplier".equals(asstacttype)) {
							continue;
						}
						DynamicObject asstact = finBill.getDynamicObject("asstact");
						if (!ObjectUtils.isEmpty(asstact)) {
							// ap_finapbill keeps its details in "detailentry" with "material",
							// while other bills use "entry" and "e_material".
							String entryKey = "ap_finapbill".equals(entityId) ? "detailentry" : "entry";
							DynamicObjectCollection detialColls = finBill.getDynamicObjectCollection(entryKey);
							for (int entryIndex = 0; entryIndex < detialColls.size(); entryIndex++) {
								DynamicObject detial = detialColls.get(entryIndex);
								String materialKey = "ap_finapbill".equals(entityId) ? "material" : "e_material";
								DynamicObject material = detial.getDynamicObject(materialKey);
								if (!ObjectUtils.isEmpty(material)) {
									String groupid = TaxRuleService.query(String.valueOf(material.getPkValue()),
											asstactTypeCode, String.valueOf(asstact.getPkValue()));
									// 物料有相符合的税组，但是明细税组为空，报错。
									DynamicObject taxGroup = detial.getDynamicObject("e_taxgroup");
									// There are four cases on the row's tax group and the queried
									// group. Only the queried group set gives an error, only the
									// row's group set gives an error, neither set skips the row,
									// and both set runs the full comparison. Messages show
									// entryIndex + 1, so the first row reads as row 1.
									if (ObjectUtils.isEmpty(taxGroup) && !ObjectUtils.isEmpty(groupid)) {
										addErrorMessage(data,
												String.format(
														ResManager.loadKDString(
																"%s行物料有对应税组，而单据中没有选择税组。",
																"FinBillInterTaxSubmitOp_0", "fi-arapcommon"),
														entryIndex + 1));
									}
									// 物料无相符合的税组，但是明细中填写了，报错。
									else if (!ObjectUtils.isEmpty(taxGroup) && ObjectUtils.isEmpty(groupid)) {
										addErrorMessage(data,
												String.format(
														ResManager.loadKDString(
																"%s行物料没有对应税组，而单据中选择了税组。",
																"FinBillInterTaxSubmitOp_1", "fi-arapcommon"),
														entryIndex + 1));
									}
									// 都为空继续走
									else if (ObjectUtils.isEmpty(taxGroup) && ObjectUtils.isEmpty(groupid)) {
										continue;
									} else {
										// 全不为空，开始校验是否完全匹配
										boolean taxroundrule = finBill.getBoolean("taxroundrule");
										// The bill currency's amtprecision is the scale handed to
										// the tax calculation, and groupid must parse as a long at
										// this point.
										int scale = finBill.getDynamicObject("currency").getInt("amtprecision");
										perfectMatch(data, entityId, taxroundrule, scale, detial, Long.valueOf(groupid));
									}
								}
							}
						}
					}

				}
			}

			/**
			 * 校验国际税分录是否完全对应
			 */
			private void perfectMatch(ExtendedDataEntity data, String entityId, boolean taxroundrule, int scale,
					DynamicObject detial, Long groupid) {
				// The sub-entry type is passed so the expected rows share it; the map is later
				// looked up by tax category id.
				DynamicObjectCollection taxsubColls = detial.getDynamicObjectCollection("subentryentity");
				Map<Long, DynamicObject> taxRowMap = InterTaxServiceHelper
						.getAllTaxEntry(taxsubColls.getDynamicObjectType(), groupid);
				// When only one side is empty, a single error is raised for this row and no
				// further comparison is done.
				if (ObjectUtils.isEmpty(taxsubColls) && !ObjectUtils.isEmpty(taxRowMap)) {
					addErrorMessage(data, ResManager.loadKDString("物料有对应国际税明细，而单据中没有维护。",
							"FinBillInterTaxSubmitOp_2", "fi-arapcommon"));
					return;
				} else if (!ObjectUtils.isEmpty(taxsubColls) && ObjectUtils.isEmpty(taxRowMap)) {
					addErrorMessage(data, ResManager.loadKDString("物料没有对应国际税明细，而单据中维护了。",
							"FinBillInterTaxSubmitOp_3", "fi-arapcommon"));
					return;
				}
				// 否则，均为空
				if (ObjectUtils.isEmpty(taxsubColls) && ObjectUtils.isEmpty(taxRowMap)) {
					return;
				}
				// The count is checked before matching. For example, two entered sub-entries
				// against three expected entries stop with one error.
				if (taxsubColls.size() != taxRowMap.size()) {
					addErrorMessage(data, ResManager.loadKDString("物料对应国际税明细与单据录入个数不同。",
							"FinBillInterTaxSubmitOp_4", "fi-arapcommon"));
					return;
				}
				// 验证分录是否相符，税率等是否满足
				InterTaxServiceHelper.calculateTaxEntry(entityId, taxroundrule, scale, detial, false,
						taxRowMap.values());
				for (DynamicObject taxsub : taxsubColls) {
					DynamicObject taxcategory = taxsub.getDynamicObject("s_taxcategory");
					if (ObjectUtils.isEmpty(taxcategory)) {
						// A missing tax category is reported with the sub-entry's seq and checking
						// moves to the next sub-entry, so one row can yield several errors.
						addErrorMessage(data,
								String.format(ResManager.loadKDString("%s行税种为空。", "FinBillInterTaxSubmitOp_5",
										"fi-arapcommon"), taxsub.getInt("seq")));
						continue;
					}
					BigDecimal s_tax = taxsub.getBigDecimal("s_tax");
					DynamicObject taxRow = taxRowMap.get(taxcategory.getLong("id"));
					if (ObjectUtils.isEmpty(taxRow)) {
						addErrorMessage(data,
								String.format(ResManager.loadKDString("第%s行：税种在查询结果中不存在。",
										"FinBillInterTaxSubmitOp_6", "fi-arapcommon"), taxsub.getInt("seq")));
						continue;
					} else if (s_tax.compareTo(taxRow.getBigDecimal("s_tax")) != 0
							&& s_tax.negate().compareTo(taxRow.getBigDecimal("s_tax")) != 0) {
						addErrorMessage(data,
								String.format(ResManager.loadKDString("%s行税额与查询结果不等。",
										"FinBillInterTaxSubmitOp_7", "fi-arapcommon"), taxsub.getInt("seq")));
					}
				}
			}
		});
	}

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		// Only fields added here are loaded on the validated bills, so a new field read by the
		// validator must also be added here.
		List<String> list = e.getFieldKeys();
		list.add("isintertax");
		list.add("asstacttype");
		list.add("asstact");
		list.add("currency");
		list.add("taxroundrule");
		String entityId = billEntityType.getName();
		if ("ap_finapbill".equals(entityId)) {
			list.add("discountmode");
			list.add("discountrate");
			list.add("quantity");
			list.add("price");
			list.add("material");
		} else {
			list.add("e_discountmode");
			list.add("e_discountrate");
			list.add("e_quantity");
			list.add("e_unitprice");
			list.add("e_material");
		}
		list.add("e_taxgroup");
		list.add("subentryentity");
		list.add("subentryentity.seq");
		list.add("s_taxcategory");
		list.add("s_isinpricetax");
		// The receivable bills ar_busbill and ar_finarbill load s_isoutputtax, and every other
		// bill loads s_isinputtax.
		if ("ar_busbill".equals(entityId) || "ar_finarbill".equals(entityId)) {
			list.add("s_isoutputtax");
		} else {
			list.add("s_isinputtax");
		}
		list.add("s_taxrateid");
		list.add("s_taxrate");
		list.add("s_taxtime");
		list.add("s_includetail");
		list.add("s_includediscount");
		list.add("s_includevat");
		list.add("s_taxbasetype");
		list.add("s_taxbase");
		list.add("s_tax");
		list.add("s_candeductible");
		list.add("s_deductionrate");
		list.add("s_deductible");
		list.add("s_nondeductible");
		list.add("entity.seq");
	}

}
