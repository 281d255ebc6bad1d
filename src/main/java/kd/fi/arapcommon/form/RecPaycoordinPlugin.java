/*
 * Completes bills produced by converting between receivable and payable finance bills so that the
 * counterpart organization's copy fits that organization. afterConvert first walks each target
 * bill and loads its source bill. Where the source's counterparty maps to an internal org, it
 * moves the target's org and counterparty over to that org and the matching partner. It then runs
 * batch queries for source base currencies and org init base currencies, and zeroes the exchange
 * rate where the two differ. Payable targets also get payment currency, bank fields, core bill
 * details from the receivable entries and, for supplier counterparties, an invoice business type
 * and tax deduction flag.
 */
package kd.fi.arapcommon.form;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.consts.BillTypeConsts;
import kd.fi.arapcommon.enums.InvoiceBizTypeEnum;
import kd.fi.arapcommon.helper.AsstactHelper;
import kd.fi.arapcommon.helper.BizPartnerHelper;

/**
 * 应收应付协同
 */
public class RecPaycoordinPlugin extends AbstractConvertPlugIn {

	private static final Log logger = LogFactory.getLog(RecPaycoordinPlugin.class);

    /**
     * Business id that an invoice business type must carry in its mulbiz list to be picked up by
     * setTaxdeduction, for both the category match and the default type.
     */
    private static final String bizId = "83bfebc8000002ac";

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);
        // 目标单数据包
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        // 目标单数据包
        ExtendedDataEntity[] entitys = entitySet.FindByEntityKey(getTgtMainType().getName());
        //协同关系标识
        for (ExtendedDataEntity entity : entitys) {
            DynamicObject targetEntity = entity.getDataEntity();
            // Set before the source lookup, so every converted bill is flagged even when no
            // internal org is found for it.
            targetEntity.set("relationpay", Boolean.TRUE);
            // Each source bill is loaded on its own by id, and its counterparty decides which
            // internal org becomes the target org.
            DynamicObject source = BusinessDataServiceHelper.loadSingle(targetEntity.get("sourcebillid"), getSrcMainType().getName());
            //收款业务单元/付款业务单元
            DynamicObject orgObject = BizPartnerHelper.getinternalOrg(source.getDynamicObject("asstact"));
            // When the source counterparty maps to no internal org, the bill keeps the org,
            // counterparty and currencies produced by conversion, and only the batch steps after
            // this loop touch it.
            if (!ObjectUtils.isEmpty(orgObject)) {
                Long tarOrgId = orgObject.getLong("id");
                targetEntity.set("org", orgObject);
                DynamicObject custsupper = null;
                // A payable source means a receivable target, so receiving, sales and customer
                // fields are filled; otherwise payment, purchase and supplier fields are.
                if (getSrcMainType().getName().equals("ap_finapbill")) {
                    //收款业务单元
                    if (ObjectUtils.isEmpty(targetEntity.get("recorg")) && orgObject.getBoolean("fisbankroll")) {
                        targetEntity.set("recorg", orgObject);
                    }
                    //销售组织
                    if (ObjectUtils.isEmpty(targetEntity.get("salesorg")) && orgObject.getBoolean("fissale")) {
                        targetEntity.set("salesorg", orgObject);
                    }
                    // ARFIN_OTR bills look the partner up with getbizPartnerorder and others with
                    // getbizPartner, both from the source org to the new target org as a customer.
                    if (targetEntity.getDynamicObject("billtype").getPkValue().equals(BillTypeConsts.ARFIN_OTR)) {
                        custsupper = BizPartnerHelper.getbizPartnerorder((Long) source.getDynamicObject("org").getPkValue(), tarOrgId, "iscustomer");
                    } else {
                        custsupper = BizPartnerHelper.getbizPartner((Long) source.getDynamicObject("org").getPkValue(), tarOrgId, "iscustomer");
                    }
                } else {
                    //付款业务单元
                    if (ObjectUtils.isEmpty(targetEntity.get("payorg")) && orgObject.getBoolean("fisbankroll")) {
                        targetEntity.set("payorg", orgObject);
                    }
                    //采购组织
                    if (ObjectUtils.isEmpty(targetEntity.get("purorg")) && orgObject.getBoolean("fispurchase")) {
                        targetEntity.set("purorg", orgObject);
                    }
                    if (targetEntity.getDynamicObject("billtypeid").getPkValue().equals(BillTypeConsts.APFIN_OTR)) {
                        custsupper = BizPartnerHelper.getbizPartnerorder((Long) source.getDynamicObject("org").getPkValue(), tarOrgId, "issupplier");
                    } else {
                        custsupper = BizPartnerHelper.getbizPartner((Long) source.getDynamicObject("org").getPkValue(), tarOrgId, "issupplier");
                    }
                    // Only the payable target gets the counterparty name copied from the partner.
                    if (custsupper != null) {
                        targetEntity.set("asstactname", custsupper.getString("name"));
                    }
                }
                // The counterparty type comes from the partner's own entity name, so it always
                // matches the partner object set with it; a null partner leaves both fields as
                // converted.
                if (custsupper != null) {
                    targetEntity.set("asstacttype", custsupper.getDataEntityType().getName());
                    targetEntity.set("asstact", custsupper);
                }
                
				if ("ap_finapbill".equals(getTgtMainType().getName())
						&& targetEntity.get("paymentcurrency") == null) {
					// 应付单付款币别:当付款币别为空时，自动填充供应商对应的“付款币别”（bd_supplier.paymentcurrency），
					// 如果“付款币别”也为空，则把“币别”字段的值遍填充给“付款币别”
					DynamicObject asstact = targetEntity.getDynamicObject("asstact");
					String asstactType = asstact == null ? null : asstact.getDataEntityType().getName();
					// Non-supplier or empty counterparties have no supplier payment currency, so the
					// bill currency is copied directly.
					if (!"bd_supplier".equals(asstactType)) {
						targetEntity.set("paymentcurrency", targetEntity.getDynamicObject("currency"));
					} else {
						Object asstactPk = asstact.getPkValue();

						// Only paymentcurrency is read from the supplier; a supplier without one
						// falls back to the bill's own currency, like a non-supplier counterparty.
						DynamicObject asstactFieldValue = BusinessDataServiceHelper.loadSingle(
								"bd_supplier", "paymentcurrency",
								new QFilter[] { new QFilter("id", "=", asstactPk) });
						DynamicObject paymentCurrency = asstactFieldValue.getDynamicObject("paymentcurrency");
						// 应付单付款币别:当付款币别为空时，自动填充供应商对应的“付款币别”（bd_supplier.paymentcurrency），
						// 如果“付款币别”也为空，则把“币别”字段的值遍填充给“付款币别”
						if (ObjectUtils.isEmpty(paymentCurrency)) {
							targetEntity.set("paymentcurrency", targetEntity.getDynamicObject("currency"));
						} else {
							targetEntity.set("paymentcurrency", paymentCurrency);
						}
					}
				}
            }
		}
		// The flag is true when the target is ap_finapbill, so the source is the ar bill side, and
		// the target org's base currency comes from the ap init table.
		boolean trgIsAr = "ap_finapbill".equals(getTgtMainType().getName());
		// Source ids are parsed from a string on payable targets and read as long otherwise, and
		// the exchange-rate loop below reads them the same way so the map lookups match.
		List<Long> srcIds = new ArrayList<>(16);
		if (trgIsAr) {
			// 应付单
			AsstactHelper.setAccountBankField(entitys, "", "asstacttype", "asstact", "payeebanknum", "bebank");
			srcIds = Arrays.stream(entitys).map(v -> Long.valueOf(v.getDataEntity().getString("sourcebillid")))
					.collect(Collectors.toList());
		} else {
			srcIds = Arrays.stream(entitys).map(v -> v.getDataEntity().getLong("sourcebillid"))
					.collect(Collectors.toList());
		}
		// Org ids are read after the loop, so they are the internal orgs set there where one was
		// found.
		List<Long> orgIds = Arrays.stream(entitys).map(v -> v.getDataEntity().getLong("org.id"))
				.collect(Collectors.toList());
		// <单据Id,单据本位币>
		Map<Long, Long> srcBillBaseCurrencyMap = new HashMap<>(16);
		// org_id => 组织初始化的本位币
		Map<Long, Long> trgOrgBaseCurrencyMap = getTrgOrgBaseCurrency(!trgIsAr, orgIds);
		DynamicObjectCollection srcBills;
		if (trgIsAr) {
			srcBills = QueryServiceHelper.query("ar_finarbill", "id,basecurrency",
					new QFilter[] { new QFilter("id", "in", srcIds) });
		} else {
			srcBills = QueryServiceHelper.query("ap_finapbill", "id,basecurrency",
					new QFilter[] { new QFilter("id", "in", srcIds) });
		}
		// The map key is the source bill id, matching the ids parsed into srcIds.
		for (DynamicObject srcBill : srcBills) {
			srcBillBaseCurrencyMap.put(srcBill.getLong("id"), srcBill.getLong("basecurrency"));
		}
		// 协同补汇率
		for (ExtendedDataEntity entity : entitys) {
			DynamicObject bill = entity.getDataEntity();
			Long orgId = bill.getLong("org.id");
			Long orgBaseCurrencyId = trgOrgBaseCurrencyMap.get(orgId);
			// 组织有初始化本位币且与源单本位币不一致时，汇率置零
			if (orgBaseCurrencyId != null) {
				Long srcBillId = trgIsAr ? Long.parseLong(bill.getString("sourcebillid")) : bill.getLong("sourcebillid");
				Long srcBaseCurrencyId = srcBillBaseCurrencyMap.get(srcBillId);
				if (!orgBaseCurrencyId.equals(srcBaseCurrencyId)) {
					bill.set("exchangerate", BigDecimal.ZERO);
				}
			}
		}
		// Core bill info and tax settings run only for payable targets, after org and counterparty
		// are final.
		if ("ap_finapbill".equals(getTgtMainType().getName())) {
			setCoreBillInfo(entitys);
			// 往来类型为供应商的应付单，设置发票业务类型与纳税申报
			List<DynamicObject> finApBills = Stream.of(entitys).map(ExtendedDataEntity::getDataEntity)
					.filter(v -> "bd_supplier".equals(v.getString("asstactType"))).collect(Collectors.toList());
			setTaxdeduction(finApBills);
		}
    }
    
    /**
	 * 取组织初始化设置中的本位币
	 */
	public Map<Long, Long> getTrgOrgBaseCurrency(boolean isAr, List<Long> orgIds) {
		Map<Long, Long> orgIdToCurrency = new HashMap<>(16);
		QFilter qFilter = new QFilter("org", "in", orgIds);
		if (isAr) {
			DynamicObject[] inits = BusinessDataServiceHelper.load("ar_init", getSelectors() + ", policytype.type",
					new QFilter[] { qFilter });
			for (DynamicObject initInfo : inits) {
				Long orgId = initInfo.getLong("org.id");
				String policytype = initInfo.getString("policytype.type");
				// 主策略直接覆盖，其他策略仅在未设置时填充
				if ("master".equals(policytype)) {
					orgIdToCurrency.put(orgId, initInfo.getDynamicObject("standardcurrency").getLong("id"));
				} else {
					orgIdToCurrency.putIfAbsent(orgId, initInfo.getDynamicObject("standardcurrency").getLong("id"));
				}
			}
		} else {
			// Each ap_init record overwrites the last, so with several records for one org the
			// last one loaded wins.
			DynamicObject[] inits = BusinessDataServiceHelper.load("ap_init", getSelectors(), new QFilter[] { qFilter });
			for (DynamicObject initInfo : inits) {
				orgIdToCurrency.put(initInfo.getLong("org.id"), initInfo.getDynamicObject("standardcurrency").getLong("id"));
			}
		}
		return orgIdToCurrency;
	}

	/**
	 * Comma-joined field list shared by both init loads; the receivable load appends
	 * policytype.type to it.
	 */
	private String getSelectors() {
		List<String> selectors = new ArrayList<>();
		selectors.add("id");
		selectors.add("org");
		selectors.add("standardcurrency");
		selectors.add("exratetable");
		selectors.add("isfinishinit");
		selectors.add("startdate");
		return String.join(",", selectors);
	}
	
	/**
	 * 根据应收单分录带下来核心单据信息，设置到应付单体分录。
	 */
	private void setCoreBillInfo(ExtendedDataEntity[] entitys) {
		// Two passes: the first collects the source receivable entry ids of rows with no core bill
		// so that one query covers all bills, and the second copies the matching entry's core
		// fields.
		Set<Long> srcArEntryIds = new HashSet<>(16);
		for (ExtendedDataEntity entity : entitys) {
			DynamicObject apBill = entity.getDataEntity();
			DynamicObjectCollection entry = apBill.getDynamicObjectCollection("detailentry");
			for (DynamicObject row : entry) {
				Long coreBillId = row.getLong("corebillid");
				// 核心单据为空的情况下，才会再处理
				if (coreBillId == 0) {
					// e_sourcebillentryid is held as a string and parsed here, and both passes
					// parse it the same way so it matches the map keys.
					Long srcEntryId = Long.valueOf(row.getString("e_sourcebillentryid"));
					srcArEntryIds.add(srcEntryId);
				}
			}
		}
		// Returns with no query when every row already has a core bill.
		if (srcArEntryIds.size() == 0) {
			return;
		}
		DynamicObjectCollection srcArBills = QueryServiceHelper.query("ar_finarbill",
				"entry.id,entry.corebillid,entry.corebillentryid,entry.e_corebilltype,entry.e_corebillno,entry.e_corebillentryseq",
				new QFilter[] { new QFilter("entry.id", "in", srcArEntryIds) });
		if (srcArBills.size() == 0) {
			return;
		}
		// Map<应收单分录id, 应收单分录核心单据信息>
		Map<Long, DynamicObject> srcEntryIdToEntry = srcArBills.stream()
				.collect(Collectors.toMap(v -> v.getLong("entry.id"), v -> v));
		for (ExtendedDataEntity entity : entitys) {
			DynamicObject apBill = entity.getDataEntity();
			DynamicObjectCollection entry = apBill.getDynamicObjectCollection("detailentry");
			for (DynamicObject row : entry) {
				Long coreBillId = row.getLong("corebillid");
				// 核心单据为空的情况下，才会再处理
				if (coreBillId == 0) {
					Long srcEntryId = Long.valueOf(row.getString("e_sourcebillentryid"));
					DynamicObject srcEntry = srcEntryIdToEntry.get(srcEntryId);
					// Rows whose source entry was not returned keep their empty core bill.
					if (srcEntry == null) {
						continue;
					}
					// 带入应收单分录的核心单据信息
					row.set("corebillid", srcEntry.getLong("entry.corebillid"));
					row.set("corebillentryid", srcEntry.getLong("entry.corebillentryid"));
					row.set("corebilltype", srcEntry.getString("entry.e_corebilltype"));
					row.set("corebillno", srcEntry.getString("entry.e_corebillno"));
					row.set("corebillentryseq", srcEntry.getInt("entry.e_corebillentryseq"));
				}
			}
		}
	}
	
	/**
	 * 设置纳税申报。
	 * @param finApBills 往来类型为供应商的应付单
	 */
	private void setTaxdeduction(List<DynamicObject> finApBills) {
		// Suppliers for all bills are loaded once from cache, and the returned map is keyed by
		// supplier id.
		List<Long> asstactPks = finApBills.stream().map(v -> v.getLong("asstact.id")).collect(Collectors.toList());
		// 供应商为key
		Map<Object, DynamicObject> asstacts = BusinessDataServiceHelper.loadFromCache("bd_supplier",
				"invoicecategory", new QFilter[] { new QFilter("id", "in", asstactPks) });
		// These are the distinct invoice category ids of those suppliers, used to narrow the
		// business type query.
		Set invoiceCategoryIdSet = asstacts.values().stream().map(t -> {
			// 供应商对应的发票类别(基础资料id，例如电票普票)
			return t.getLong("invoicecategory.id");
		}).collect(Collectors.toSet());
		// 发票类别在invoiceCategoryIdSet中的发票业务类型
		Map<Object, DynamicObject> invoiceBizTypeMap = BusinessDataServiceHelper.loadFromCache("bd_invoicebiztype",
				"number,id,mulinvoicetype", new QFilter[] {
						new QFilter("mulinvoicetype.fbasedataid", "in",
								invoiceCategoryIdSet).and("mulbiz.fbasedataid", "=", bizId)
				});

		// This map goes from supplier id to the invoice business type matched by that supplier's
		// category.
		Map<Object, DynamicObject> invoiceTypeMap = new HashMap<>(8);
		// 默认的发票业务类型
		Map<Object, DynamicObject> specInvoiceTypeMap = BusinessDataServiceHelper.loadFromCache("bd_invoicebiztype",
				"number,id,mulinvoicetype", new QFilter[] {
						new QFilter("id", "=", 1533341968170710016L).and("mulbiz.fbasedataid", "=", bizId)
				});
		for (Map.Entry<Object, DynamicObject> asstactEntry : asstacts.entrySet()) {
			DynamicObject asst = asstactEntry.getValue();
			Long invoiceTypeId = asst.getLong("invoicecategory.id");
			// Suppliers without an invoice category get no mapping here and receive the default
			// type later.
			if (invoiceTypeId == null || invoiceTypeId.longValue() == 0) {
				continue;
			}
			for (Map.Entry<Object, DynamicObject> bizTypeIdEntry : invoiceBizTypeMap.entrySet()) {
				DynamicObject invoiceBizType = bizTypeIdEntry.getValue();
				DynamicObjectCollection mulInvoiceTypes = invoiceBizType
						.getDynamicObjectCollection("mulinvoicetype");
				Set invoiceTypeIds = mulInvoiceTypes.stream().map(t -> {
					return t.get("FBasedataId.id");
				}).collect(Collectors.toSet());
				// Each business type whose invoice type list holds the category overwrites the
				// previous match, so with several matches the last one iterated wins.
				if (invoiceTypeIds.contains(invoiceTypeId)) {
					invoiceTypeMap.put(asst.get("id"), invoiceBizType);
				}
			}
		}

		for (DynamicObject finBill : finApBills) {
			DynamicObject asstact = finBill.getDynamicObject("asstact");
			Long asstactId = asstact.getLong("id");
			DynamicObject invoiceBizType = finBill.getDynamicObject("invoicebiztype");
			// An invoice business type already on the bill is kept. Otherwise the supplier's
			// matched type is used, else the fixed default loaded above, which is null when that
			// record does not carry bizId.
			if (invoiceBizType == null) {
				Object invoiceBizTypeId = invoiceTypeMap.get(asstactId);
				if (invoiceBizTypeId == null) {
					finBill.set("invoicebiztype", specInvoiceTypeMap.get(1533341968170710016L));
				} else {
					finBill.set("invoicebiztype", invoiceBizTypeId);
				}
			}
			String taxPayerType = finBill.getString("org.taxpayertype");

			// Read after the fill so the flag follows the type just set; 0 means the bill has no
			// type.
			long invBizType = finBill.getLong("invoicebiztype.id");

			// An empty or "1" taxpayer type gives true only for no type or SP00002_S, and any
			// other taxpayer type gives false. Example: type "1" with SP00002_S gives true, type
			// "1" with another nonzero type gives false, and type "2" gives false.
			if (StringUtils.isEmpty(taxPayerType)) {
				if ((invBizType != 0) && (InvoiceBizTypeEnum.SP00002_S.getValue() != invBizType)) {
					finBill.set("istaxdeduction", Boolean.FALSE);
				} else {
					finBill.set("istaxdeduction", Boolean.TRUE);
				}
			} else if ("1".equals(taxPayerType)) {
				if (InvoiceBizTypeEnum.SP00002_S.getValue() == invBizType || invBizType == 0) {
					finBill.set("istaxdeduction", Boolean.TRUE);
				} else {
					finBill.set("istaxdeduction", Boolean.FALSE);
				}
			} else {
				finBill.set("istaxdeduction", Boolean.FALSE);
			}
		}
	}
	
	/**
	 * Copies the counterparty's bank account and bank onto payeebanknum and bebank. It reads
	 * supplier or customer bank rows from cache, chosen by the counterparty's entity type, and
	 * changes nothing when there is no counterparty.
	 */
	private void setBankCount4Asst(DynamicObject targetEntity) {
		DynamicObject asstact = targetEntity.getDynamicObject("asstact");
		if (ObjectUtils.isEmpty(asstact)) {
			return;
		}
		Object asstactPk = asstact.getPkValue();
		// 供应商
		boolean isSupplier = "bd_supplier".equals(asstact.getDataEntityType().getName());

		DynamicObject asstactFieldValue = null;
		if (isSupplier) {
			// 供应商
			asstactFieldValue = BusinessDataServiceHelper.loadSingleFromCache("bd_supplier",
					"entry_bank.bankaccount, entry_bank.bank,entry_bank.isdefault_bank",
					new QFilter[] { new QFilter("id", "=", asstactPk) });
		} else {
			// 客户
			asstactFieldValue = BusinessDataServiceHelper.loadSingleFromCache("bd_customer",
					"entry_bank.bankaccount, entry_bank.bank,entry_bank.isdefault_bank",
					new QFilter[] { new QFilter("id", "=", asstactPk) });
		}

		// 如果银行账户分录为1行，则默认带出分录中“银行账号”，“开户银行”
		// 如果银行账户分录为多行，则默认带出默认分录中“银行账号”，“开户银行”的值；如果没有默认分录，则默认带出第一行分录
		DynamicObjectCollection entryBanks = asstactFieldValue.getDynamicObjectCollection("entry_bank");
		DynamicObject defaultBank = null;
		if (!ObjectUtils.isEmpty(entryBanks)) {
			// With several rows the first flagged default wins, and the first row is kept as the
			// fallback when none is flagged. Example: with three rows and the second flagged, the
			// second is used; with none flagged, the first is used.
			if (entryBanks.size() != 1) {
				for (int i = 0; i < entryBanks.size(); i++) {
					if (entryBanks.get(i).getBoolean("isdefault_bank")) {
						defaultBank = entryBanks.get(i);
						break;
					}
					if (i == 0) {
						defaultBank = entryBanks.get(0);
					}
				}
			} else {
				defaultBank = entryBanks.get(0);
			}
		}
		if (defaultBank != null) {
			String acctBank = defaultBank.getString("bankaccount");
			DynamicObject bank = defaultBank.getDynamicObject("bank");
			// An empty account or bank leaves the existing field untouched.
			if (!ObjectUtils.isEmpty(acctBank)) {
				targetEntity.set("payeebanknum", acctBank);
			}
			if (!ObjectUtils.isEmpty(bank)) {
				targetEntity.set("bebank", bank);
			}
		}
	}

}
