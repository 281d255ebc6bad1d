/*
 * Rebuilds the plan receipt or payment entries (planentity) of receivable and payable financial
 * bills from plan rows computed by FinPlanRowService. finArBillPlanAmtHelp and
 * finApBillPlanAmtHelp read the base and original currency amount precisions, get the rows and
 * pass them to updateFinBillPlanEntity or updateFin; the payable path first fills termsdate if it
 * is empty. Both writers clear the entries, round each row, convert it to base currency with the
 * bill's exchange rate and keep running totals. The last row absorbs any rounding difference
 * against the header totals. When duedate is empty, both also set it to the latest plan due date.
 */
package kd.fi.arapcommon.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.ext.fi.plugin.ArApConvert.Plan.FinPlanRowService;
import kd.bos.ext.fi.plugin.ArApConvert.Plan.PlanRow;

/**
 * @Desc 计划收款/付款段金额计算帮助类
 * 
 * 按原币、本位币金额精度计算，最后一行做尾差调整，使计划金额之和等于表头金额
 * 
 *
 */
@Deprecated
public class ArApPlanAmtHelp {
	
	
	
	/**
	 * @Desc 应收单 计划收款金额计算帮助类
	 * 
	 * @param finArBill 应收单DynamicObject
	 */
	public static void finArBillPlanAmtHelp(DynamicObject finArBill) {
		
		// A null bill is ignored. A non-null bill must carry basecurrency, which is read below
		// without a null check.
		if (finArBill == null) {
			return ;
		}
		
		// ——————本位币字段——————
		DynamicObject bascur = finArBill.getDynamicObject("basecurrency");     	// ——————币别——————
		int baseprecision = bascur.getInt("amtprecision");    // ——————本位币精度——————
		// ——————原币币字段——————
		int precision = finArBill.getInt("currency.amtprecision");    // ——————原币精度——————
		

		// Receivable bills compute rows from the bill alone, without a terms date.
		List<PlanRow> planList = new FinPlanRowService().calculatePlanRows(finArBill);
		updateFinBillPlanEntity(planList, finArBill, baseprecision, precision);
	
	}
	



	/**
	 * @Desc 应付单 计划付款金额计算帮助类
	 * 
	 * @param finApBill 应付单DynamicObject
	 */
	public static void finApBillPlanAmtHelp(DynamicObject finApBill) {
		
		if (finApBill == null) {
			return ;
		}
		
		// ——————本位币字段——————
		DynamicObject bascur = finApBill.getDynamicObject("basecurrency");     	// ——————币别——————
		int baseprecision = bascur.getInt("amtprecision");    // ——————本位币精度——————
		// ——————原币币字段——————
		int precision = finApBill.getInt("currency.amtprecision");    // ——————原币精度——————
		
		FinPlanRowService planRowService = new FinPlanRowService();
		
		// 获取termsdate，为空时由计划行服务计算并回写
		Date termsDate = finApBill.getDate("termsdate");
		// The computed terms date is written back to the bill, and the same date is passed to
		// calculatePlanRows.
		if (termsDate == null) {
			termsDate = planRowService.getTermsDate(finApBill);
			finApBill.set("termsdate", termsDate);
		}
		
		List<PlanRow> planList = planRowService.calculatePlanRows(finApBill, termsDate) ;
		updateFin(planList, finApBill, baseprecision, precision);
	
	}
	
	/**
	 * Writes payable plan entries, with the last row balanced against pricetaxtotal and
	 * pricetaxtotalbase. An empty row list leaves planentity empty and duedate untouched.
	 */
	private static void updateFin(List<PlanRow> planRows, DynamicObject finAPBill,int  baseprecision,int amtprecision) {
        
        Date planMaxDuedate = null;

        DynamicObject settlementType =finAPBill.getDynamicObject("settlementtype");

        BigDecimal amt =BigDecimal.ZERO;
        BigDecimal amtLoc =BigDecimal.ZERO;
        BigDecimal rate = finAPBill.getBigDecimal("exchangerate"); // 汇率
        String quotation =finAPBill.getString("quotation");    // 报价标识，为空默认间接标价法
        DynamicObjectCollection planEntryDatas = finAPBill.getDynamicObjectCollection("planentity");
        // Existing entries are dropped first, so repeated calls replace the rows rather than
        // appending to them.
        planEntryDatas.clear();                     //计划收款/付款 必须清空
        
        for (int i =0; i < planRows.size(); i++) {

            EntryProp prop = (EntryProp) EntityMetadataCache.getDataEntityType("ap_finapbill").findProperty("planentity");

            // Each entry is created from the planentity item type of ap_finapbill.
            DynamicObjectType dt = prop.getDynamicCollectionItemPropertyType();
            DynamicObject planEntry = new DynamicObject(dt);

            PlanRow planRow = planRows.get(i);
            Date palnDuedate = planRow.getDueDate();
            BigDecimal planAmtLoc=BigDecimal.ZERO;
            // Rounds half up to the original currency precision; for example, 33.333 at precision
            // 2 becomes 33.33.
            BigDecimal planAmt =planRow.getPlanAmt().setScale(amtprecision, RoundingMode.HALF_UP); // 计划金额
            // Quotation "0" multiplies by the rate; any other value, null included, divides at
            // base precision. For example, 100.00 at rate 7 gives 700.00 by multiplying, or 14.29
            // by dividing at precision 2. A zero rate in the dividing branch throws
            // ArithmeticException.
            if("0".equals(quotation)){
                // 乘汇率
                planAmtLoc=planAmt.multiply(rate).setScale(baseprecision, RoundingMode.HALF_UP);
            }else {
                // 除以汇率
                planAmtLoc = planAmt.divide(rate,baseprecision, RoundingMode.HALF_UP);
            }
            
            // planAmt and planAmtLoc already have these scales, so the running totals add them
            // unchanged.
            amt = amt.add(planAmt.setScale(amtprecision, 4)); //原币金额
            amtLoc = amtLoc.add(planAmtLoc.setScale(baseprecision, 4));

            //尾数调整
            if (i == planRows.size()-1){
               //合计原币金额
                BigDecimal pricetaxtotal =finAPBill.getBigDecimal("pricetaxtotal");
                //合计本币金额
                BigDecimal pricetaxtotalbase =finAPBill.getBigDecimal("pricetaxtotalbase");

                //调整原币金额
                if (amt.compareTo(pricetaxtotal) > 0){
                    // The last row takes the whole gap to the header total. A header of 100.00
                    // split into three rows of 33.33 sums to 99.99, so the last row becomes 33.34;
                    // an excess is subtracted the same way.
                    BigDecimal price =amt.subtract(pricetaxtotal);
                    planAmt =planAmt.subtract(price);

                }else if (amt.compareTo(pricetaxtotal) < 0){
                    BigDecimal price =pricetaxtotal.subtract(amt);
                    planAmt =planAmt.add(price);
                }
                //调整本币金额
                if (amtLoc.compareTo(pricetaxtotalbase)> 0){
                    // Base currency is balanced against pricetaxtotalbase on its own, separately
                    // from the original currency adjustment.
                    BigDecimal priceLoc =amtLoc.subtract(pricetaxtotalbase);
                    planAmtLoc =planAmtLoc.subtract(priceLoc);
                }else if (amtLoc.compareTo(pricetaxtotalbase)< 0){
                    BigDecimal priceLoc =pricetaxtotalbase.subtract(amtLoc);
                    planAmtLoc =planAmtLoc.add(priceLoc);
                }
            }
            
            planEntry.set("seq", i+1);             // ——————序号——————

            planEntry.set("planpricetax",planAmt);  // ——————计划金额——————

            // The unlocked and unsettled amounts start equal to the full plan amount, as do their
            // base currency counterparts.
            planEntry.set("unplanlockamt",planAmt); // 未锁定金额

            planEntry.set("unplansettleamt",planAmt); // 未结算金额
            
            planEntry.set("planpricetaxloc",planAmtLoc); // 计划金额本位币

            planEntry.set("unplansettlelocamt",planAmtLoc); // 未结算本位币金额

            planEntry.set("planduedate",palnDuedate);     // ——————计划到期日——————
            
            planEntry.set("plansettletype",settlementType);     // ——————计划结算类型——————
            // Payable entries start unfrozen.
            planEntry.set("e_freezestate","unfreeze");   // ——————冻结状态——————

            // Keeps the latest non-null due date. A null date never replaces a found date, and a
            // null first date is replaced by the next non-null one.
            if(planMaxDuedate==null){
                planMaxDuedate=palnDuedate;
            }else{
                if(palnDuedate!=null){
                    planMaxDuedate=palnDuedate.after(planMaxDuedate)?palnDuedate:planMaxDuedate;
                }
            }
            
            planEntryDatas.add(planEntry);
        }

        // A due date already on the bill is kept.
        if(planMaxDuedate!=null && finAPBill.getDate("duedate") == null) {
            finAPBill.set("duedate", planMaxDuedate);
        }
        
    }

	/**
	 * Receivable counterpart of updateFin. Entries use the ar_finarbill planentity type, and the
	 * last row is balanced against recamount and reclocalamt. It sets no freeze state, and it
	 * marks each new entry with setPushChanged(true).
	 */
	private static void updateFinBillPlanEntity(List<PlanRow> planRows, DynamicObject finAPBill, int baseprecision,int amtprecision) {

		Date planMaxDuedate = null;
		
		DynamicObject settlementType =finAPBill.getDynamicObject("settlementtype");  
		BigDecimal amt = BigDecimal.ZERO;
		BigDecimal amtLoc =BigDecimal.ZERO;
		BigDecimal rate = finAPBill.getBigDecimal("exchangerate"); // 汇率
		String quotation =finAPBill.getString("quotation");    // 报价标识，为空默认间接标价法
        DynamicObjectCollection planEntries = finAPBill.getDynamicObjectCollection("planentity");
		// Clearing first means each call replaces all plan rows, and an empty row list leaves
		// none.
		planEntries.clear();                     //计划收款/付款 必须清空
        for (int i =0; i < planRows.size(); i++) {

        	EntryProp prop = (EntryProp) EntityMetadataCache.getDataEntityType("ar_finarbill").findProperty("planentity");
			
    		DynamicObjectType dt = prop.getDynamicCollectionItemPropertyType();
    		DynamicObject planEntry =new DynamicObject(dt);
    		
    		PlanRow planRow = planRows.get(i) ;
    		Date palnDuedate = planRow.getDueDate();
    		BigDecimal planAmtLoc=BigDecimal.ZERO;
    		BigDecimal planAmt =planRow.getPlanAmt().setScale(amtprecision, RoundingMode.HALF_UP); // 计划金额
    		// The same conversion as in updateFin: quotation "0" multiplies, and anything else
    		// divides by the rate at base precision.
    		if("0".equals(quotation)){
    			// 乘汇率
    			planAmtLoc=planAmt.multiply(rate).setScale(baseprecision, RoundingMode.HALF_UP);
    		}else {
    			// 除以汇率
    			planAmtLoc = planAmt.divide(rate,baseprecision, RoundingMode.HALF_UP);
    		}
    		
    	    amt = amt.add(planAmt.setScale(amtprecision, 4)); //原币金额
    	    amtLoc = amtLoc.add(planAmtLoc.setScale(baseprecision, 4));
    	    
    	    //尾数调整
    	    if (i==planRows.size()-1) {
    	       //合计原币金额
    	        BigDecimal pricetaxtotal =finAPBill.getBigDecimal("recamount");
    	        //合计本币金额
    	        BigDecimal planpricetaxloc =finAPBill.getBigDecimal("reclocalamt");

				//调整原币金额
				if (amt.compareTo(pricetaxtotal) > 0) {
    	        	BigDecimal price =amt.subtract(pricetaxtotal);
    	        	planAmt =planAmt.subtract(price);

    	        }else if (amt.compareTo(pricetaxtotal) < 0){
    	        	BigDecimal price =pricetaxtotal.subtract(amt);
    	        	planAmt =planAmt.add(price);
    	        }
				//调整本币金额
    	        if (amtLoc.compareTo(planpricetaxloc)> 0){
					BigDecimal priceLoc =amtLoc.subtract(planpricetaxloc);
					planAmtLoc =planAmtLoc.subtract(priceLoc);
				}else if (amtLoc.compareTo(planpricetaxloc)< 0){
					BigDecimal priceLoc =planpricetaxloc.subtract(amtLoc);
					planAmtLoc =planAmtLoc.add(priceLoc);
				}
    	    }
            
            planEntry.set("seq", i+1);             // ——————序号——————

            planEntry.set("planpricetax",planAmt);  // ——————计划金额——————

            planEntry.set("unplanlockamt",planAmt); // 未锁定金额

            planEntry.set("unplansettleamt",planAmt); // 未结算金额
            
            planEntry.set("planpricetaxloc",planAmtLoc); // 计划金额本位币

            planEntry.set("unplansettlelocamt",planAmtLoc); // 未结算本位币金额

            planEntry.set("planduedate",palnDuedate);     // ——————计划到期日——————
            
            planEntry.set("plansettletype",settlementType);     // ——————计划结算类型——————

            planEntry.getDataEntityState().setPushChanged(true);
    	    if(planMaxDuedate==null) {
    	    	planMaxDuedate=palnDuedate;
    	    }else{
    	    	if(palnDuedate!=null){
    	    		planMaxDuedate=palnDuedate.after(planMaxDuedate)?palnDuedate:planMaxDuedate;
    	    	}
    	    }
    	    
            planEntries.add(planEntry);
        }
        
        // duedate is filled from the latest plan due date only when the bill has none.
        if(planMaxDuedate!=null && finAPBill.getDate("duedate") == null) {

        	finAPBill.set("duedate", planMaxDuedate);
        }
        
    }
}
