/*
 * Loads the receipt and payment bills whose primary keys arrive in a map, and hands them to
 * JournalService to push and save journals. generateJournal reads two entries: "cas_recbill"
 * (receipts) and "cas_paybill" (payments). Each non-empty key list is loaded with a field list
 * from getRecSelector or getPaySelector, and is further filtered by a receipt-type or payment-type
 * flag. Receipts are processed before payments, and one JournalService instance serves both. Each
 * selector method builds a fixed list of header and entry fields, then appends the
 * settlement-extension keys configured for that bill type.
 */
package kd.fi.arapcommon.eas.service;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.journal.JournalService;
import kd.fi.arapcommon.service.ext.SettleExtDataLoader;
import kd.fi.arapcommon.service.ext.SettleRecordExtDataListKeyVO;

/**
 * 处理eas生成日记账
 */
public class CasJournalGeneratorService {
	
	/**
	 * Shared by every instance. Logs the incoming map and the loaded bill counts.
	 */
	public static final Log logger = LogFactory.getLog(CasJournalGeneratorService.class);

	/**
	 * paramMap is keyed by entity number and must not be null, because get is called on it
	 * directly. Keys other than the two bill entities are ignored.
	 */
	public void generateJournal(Map<String,List<Object>> paramMap){
		//生成日记账
		//1、获取收款单，生成日记账--->按照收款单生成日记账
		//2、获取付款单，生成日记账---->按照付款单生成日记账
		logger.info("CasJournalGeneratorService paramMap:" + JSON.toJSONString(paramMap));
		// Created per call and reused for both bill types, so receipts are pushed and saved before
		// payments are even loaded.
		JournalService journalService = new JournalService();
		List<Object> recPks = paramMap.get("cas_recbill");
		// A missing or empty key list skips the load, so no query runs with an empty id list.
		if(recPks != null && !recPks.isEmpty()){
			//收款单
			String recSelectors = String.join(",",getRecSelector());
			//过滤条件
			DynamicObject[] recBills = BusinessDataServiceHelper.load("cas_recbill",recSelectors,new QFilter[]{new QFilter("id","in",recPks),new QFilter("receivingtype.ispartreceivable","=",true)});
			// Keys whose bill fails the receiving-type ispartreceivable filter are dropped
			// silently. For example, five keys with two qualifying bills log a count of 2.
			logger.info("CasJournalGeneratorService recBills:" + recBills.length);
			// Receives only the bills that passed both filters, loaded with the fields from
			// getRecSelector.
			journalService.pushAndSaveJournals(recBills);
		}
		
		//付款单
		List<Object> payPks = paramMap.get("cas_paybill");
		// Same rule as for receipts: a null or empty list skips the payment pass.
		if(payPks != null && !payPks.isEmpty()){
			//付款单
			String paySelectors = String.join(",", getPaySelector());
			//过滤条件
			DynamicObject[] paymentBills = BusinessDataServiceHelper.load("cas_paybill",paySelectors,new QFilter[]{new QFilter("id","in",payPks),new QFilter("entry.e_paymenttype.ispartpayment","=",true)});
			// The filter here tests the payment type on the entry rows rather than a header field,
			// so the logged count can be lower than payPks.size().
			logger.info("CasJournalGeneratorService paymentBills:" + paymentBills.length);
			journalService.pushAndSaveJournals(paymentBills);
		}
	}
	
	//准备付款单字段
	public List<String> getPaySelector(){

		// 64 is only the initial capacity. The list grows if the extension keys push it past that.
		List<String> lst = new ArrayList<>(64);
		// 主表字段
		lst.add("billno");
		// Header fields come first, then the entry-level e_ fields, then the extension keys.
		lst.add("billstatus");
		lst.add("bizdate");
		lst.add("billtype");
		lst.add("paymenttype");
		lst.add("payeetype");
		lst.add("description");
		lst.add("issingle");
		lst.add("org");
		lst.add("payeracctcash");
		lst.add("payeracctbank");
		lst.add("payerbank");
		lst.add("payee");
		lst.add("payeeformid");
		lst.add("payeename");
		lst.add("payeeaccformid");
		lst.add("payeeacctbank");
		lst.add("payeebanknum");
		lst.add("payeebank");
		lst.add("payeebankname");
		lst.add("iscommitbe");
		lst.add("bankpaystatus");
		lst.add("actpayamt");
		lst.add("currency");
		lst.add("payquotation");
		lst.add("exchangerate");
		lst.add("localamt");
		lst.add("settletype");
		lst.add("settletnumber");
		lst.add("fundflowitem");
		lst.add("usage");
		lst.add("expectdealtime");
		lst.add("reccountry");
		lst.add("recprovince");
		lst.add("reccity");
		lst.add("recaccbankname");
		lst.add("recbanknumber");
		lst.add("sourcetype");
		lst.add("sourcebilltype");
		lst.add("sourcebillid");
		lst.add("cashier");
		lst.add("paydate");
		lst.add("bankcheckflag");
		lst.add("entrance");
		// 增加字段e_actamt，实付原币
		lst.add("e_actamt");
		// 增加字段e_localamt，实付本币
		lst.add("e_localamt");
		// 增加字段e_fundflowitem，资金流向项目
		lst.add("e_fundflowitem");
		// 增加字段e_remark，付款说明
		lst.add("e_remark");
		// 增加字段e_payableAmt，应付金额
		lst.add("e_payableAmt");
		// 增加字段e_sourcebillentryid，源单分录ID
		lst.add("e_sourcebillentryid");
		// 增加字段e_unsettledamt，未冲销金额
		lst.add("e_unsettledamt");
		// 增加字段e_settledamt，已冲销金额
		lst.add("e_settledamt");
		// 增加字段e_material，物料
		lst.add("e_material");
		// 增加字段e_expenseitem，费用项目
		lst.add("e_expenseitem");
		// 增加字段e_corebillno，核心源单编号
		lst.add("e_corebillno");
		// 增加字段e_corebillentryseq，核心源单行号
		lst.add("e_corebillentryseq");
		// 增加字段e_sourcebillid，源单ID
		lst.add("e_sourcebillid");
		// 增加字段settleorg，结算组织
		lst.add("settleorg");
		// 增加字段e_paymenttype，付款类型
		lst.add("e_paymenttype");
		//本位币
		lst.add("basecurrency");
		
		//对应付款单的结算扩展
		//获取业务单据的结算扩展数据包含的字段
		List<SettleRecordExtDataListKeyVO> keys = SettleExtDataLoader.loadSettleRecordExtListKeys("cas_paybill");
		// Extension keys are appended after the fixed fields without a duplicate check. A key
		// already in the list appears twice in the joined selector string.
		keys.forEach(v -> lst.add(v.getBillKey()));
		
		// Returns a new mutable list on each call. generateJournal joins it with commas.
		return lst;
		
	}
	
	//准备收款单字段
	public List<String> getRecSelector(){
		// Unlike the payment list, this one adds the entry container "entry" explicitly, and takes
		// the settlement organisation from the entry (e_settleorg) instead of the header.
		List<String> lst = new ArrayList<>(64);
		lst.add("billno");
		lst.add("biztype");
		lst.add("bizdate");
		lst.add("billstatus");
		lst.add("txt_description");
		lst.add("receivingtype");
		lst.add("payertype");
		lst.add("org");
		lst.add("accountbank");
		lst.add("accountcash");
		lst.add("payeebank");
		lst.add("payer");
		lst.add("payerformid");
		lst.add("payeracctbank");
		lst.add("payeraccformid");
		lst.add("payername");
		lst.add("payeracctbanknum");
		lst.add("payerbankname");
		lst.add("f7_payerbank");
		lst.add("cashier");
		lst.add("payeedate");
		lst.add("sourcebillid");
		lst.add("sourcebilltype");
		lst.add("isagent");
		lst.add("accountcash");
		lst.add("actrecamt");
		lst.add("currency");
		lst.add("quotation");
		lst.add("exchangerate");
		lst.add("localamt");
		lst.add("settletype");
		lst.add("settletnumber");
		lst.add("bankcheckflag");
		// 增加分录字段
		lst.add("entry");
		// 增加字段e_actamt，实收原币
		lst.add("e_actamt");
		// 增加字段e_localamt，实收本币
		lst.add("e_localamt");
		//增加字段e_fundflowitem，资金流向项目
		lst.add("e_fundflowitem");
		// 增加字段e_remark，收款说明
		lst.add("e_remark");
		//增加字段realreccompany，收款公司
		lst.add("realreccompany");
		// 增加字段e_receivableamt，应收金额
		lst.add("e_receivableamt");
		// 增加字段e_sourcebillentryid，源单分录ID
		lst.add("e_sourcebillentryid");
		// 增加字段e_unsettledamt，未冲销金额
		lst.add("e_unsettledamt");
		// 增加字段e_settledamt，已冲销金额
		lst.add("e_settledamt");
		// 增加字段e_material，物料
		lst.add("e_material");
		// 增加字段e_expenseitem，费用项目
		lst.add("e_expenseitem");
		// The receipt list includes the core bill type. The payment list carries only the core
		// bill number and row sequence.
		lst.add("e_corebilltype");
		lst.add("e_corebillno");
		lst.add("e_corebillentryseq");
		// Entry-level settlement organisation. The payment list reads settleorg from the header
		// instead.
		lst.add("e_settleorg");
		//本位币
		lst.add("basecurrency");
		//收款类型
		lst.add("e_receivingtype");
		
		//对应收款单的结算扩展
		//获取业务单据的结算扩展数据包含的字段
		List<SettleRecordExtDataListKeyVO> keys = SettleExtDataLoader.loadSettleRecordExtListKeys("cas_recbill");
		// Same extension-key merge as in getPaySelector, looked up for the receipt entity.
		keys.forEach(v -> lst.add(v.getBillKey()));
		
		// Returns a new mutable list, joined with commas by generateJournal.
		return lst;
		
	}
}
