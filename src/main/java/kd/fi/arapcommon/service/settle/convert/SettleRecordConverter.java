/*
 * Converts between settlement record VOs and settlement record dynamic objects of the AR or AP
 * entity. convertVO2Dyn builds one new header object per SettleRecordVO, copies the fixed header
 * fields, applies extension fields that match existing properties, and then appends one entry
 * object per SettleRecordEntryVO with a running seq. convertDyn2VO goes the other way for a single
 * saved record and restores only the amounts, ids, types and settle-entry fields it lists. The two
 * directions are not symmetric: bill number, dates and counterparty are written but not read back.
 */
package kd.fi.arapcommon.service.settle.convert;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.util.EntityMetadataUtils;
import kd.fi.arapcommon.vo.SettleRecordEntryVO;
import kd.fi.arapcommon.vo.SettleRecordVO;

/**
 * 结算记录转换工具类
 */
public class SettleRecordConverter {

	private static final Log logger = LogFactory.getLog(SettleRecordConverter.class);

    /**
     * 转换结算记录VO为DY对象
     *
     * @param resultList 结算记录VO,一批(也就是一个单据一条)
     * @return DynamicObject[]
     */
    public static DynamicObject[] convertVO2Dyn(final List<SettleRecordVO> resultList, boolean isAr) {
    	logger.info("SettleRecordConverter convertVO2Dyn start");

        // The output array is indexed like the input list, so resultArr[i] always holds the object
        // built from resultList.get(i).
        final DynamicObject[] resultArr = new DynamicObject[resultList.size()];
        DynamicObjectType dt = null;
        
		// isAr picks the target entity: true writes ar_settlerecord and false writes
		// ap_settlerecord.
		final String settleRecordEntity = isAr ? "ar_settlerecord" : "ap_settlerecord";//应收结算记录、应付结算记录
		// Org ids are gathered into a set so that each org is loaded once in a single cache call.
		// For example, records with orgs 7, 7 and 9 load only 7 and 9.
		Set<Long> orgIds = new HashSet<>(2);
		resultList.forEach(settleRecordVO -> orgIds.add(settleRecordVO.getOrgId()));
		Map<Object, DynamicObject> orgs = BusinessDataServiceHelper.loadFromCache(orgIds.toArray(), "bos_org");

		final int size = resultList.size();
        for (int i = 0; i < size; i++) {
            final SettleRecordVO sr = resultList.get(i);
            final DynamicObject result = BusinessDataServiceHelper.newDynamicObject(settleRecordEntity);
            // 分录类型只取一次
            if(dt == null){
            	// The entry item type is read from the first new object's metadata and reused for
            	// every later record. This works because all records in one call use the same
            	// entity.
            	EntryProp prop = (EntryProp) EntityMetadataCache.getDataEntityType(result.getDataEntityType().getName())
						.findProperty("entry");
            	dt = prop.getDynamicCollectionItemPropertyType();
            }
            result.set("billstatus", "B");
            // The org field receives the loaded org object looked up by the VO's org id, not a raw
            // id.
            result.set("org", orgs.get(sr.getOrgId()));
            result.set("creator", sr.getCreatorId());
            result.set("billno", sr.getBillNo());
            result.set("mainbizdate", sr.getBillDate());
            result.set("mainbilltype", sr.getBillType());
            result.set("mainasstacttype", sr.getAsstActType());
            result.set("mainasstactid", sr.getAsstActId());
            result.set("mainasstact", sr.getAsstActName());
            // 物料+费用项目
            result.set("material", sr.getMaterialId());
            result.set("expenseitem", sr.getExpenseItemId());
            result.set("maincurrency", sr.getCurrencyId());
            result.set("mainpayableamt", sr.getMainPayableAmt());
            result.set("quotation", sr.getQuotation());// 汇率方法
            result.set("exchangerate", sr.getExchangeRate());
            result.set("totalsettleamt", sr.getTotalSettleAmt());
            result.set("localtotalsettleamt", sr.getLocalTotalSettleamt());
            result.set("swappl", sr.getSwapPL());
            // 结算单结算关系
            result.set("settlerelation", sr.getSettleRela());
            result.set("settledate", sr.getSettleDate());
            result.set("settletype", sr.getSettleType());
            // 结算序号
            result.set("settleseq", sr.getSettleSeq());
            result.set("mainbillid", sr.getMainBillId());
            result.set("mainbillentryid", sr.getMainBillEntryId());
            result.set("corebillid", sr.getCorebillId());
            result.set("corebillentryid", sr.getCorebillEntryId());
            result.set("settlelogentryid", sr.getSettleLogEntryId());
            // 预计到期日
            result.set("planduedate", sr.getPlanDueDate());
            // 结算分录
            result.set("settleentry", sr.getSettleEntry());
            result.set("billentity", sr.getBillEntity());
            // 收付属性
            result.set("paypropertytype", sr.getPayPropertyType());
            result.set("paypropertyfield", sr.getPayPropertyField());
            // 自动核销方式
            result.set("autosettletype", sr.getAutoSettleType());
            
            // 结算VO可扩展字段
            Map<String, Object> mapExtData = sr.getExtFields();
            // Extension fields are applied after the fixed fields, so a key naming an existing
            // property such as billno overwrites the value set above. Keys with no matching
            // property are ignored.
            if (mapExtData != null) {
            	mapExtData.forEach((k, v) -> {
            		if (EntityMetadataUtils.isExistProperty(result, k)) {
            			result.set(k, v);
            		}
                });
            }
            
            final List<SettleRecordEntryVO> srEntrys = sr.getEntrys();
            // seq restarts at 1 for each record, so a record with three entry VOs gets seq 1, 2
            // and 3.
            int seq = 1;
            for (final SettleRecordEntryVO srEntry : srEntrys) {
                // Every entry is built from the cached type dt, which the first record's iteration
                // has already set.
                final DynamicObject resultEntry = new DynamicObject(dt);

                resultEntry.set("seq", seq);
                resultEntry.set("billnum", srEntry.getBillNum());
                resultEntry.set("billdate", srEntry.getBillDate());
                resultEntry.set("billtype", srEntry.getBillType());
                resultEntry.set("currency", srEntry.getCurrencyId());
                resultEntry.set("asstacttype", srEntry.getAsstActType());
                resultEntry.set("asstactid", srEntry.getAsstActId());
                resultEntry.set("asstact", srEntry.getAsstAct());
                // 分录增加物料费用项目
                resultEntry.set("e_material", srEntry.getMaterialId());
                resultEntry.set("e_expenseitem", srEntry.getExpenseItemId());

                resultEntry.set("payableamt", srEntry.getPayableAmt());
                resultEntry.set("e_quotation", srEntry.getQuotation());
                resultEntry.set("e_exchangerate", srEntry.getExchangeRate());
                resultEntry.set("settleamt", srEntry.getSettleAmt());
                resultEntry.set("localsettleamt", srEntry.getLocalSettleAmt());
                resultEntry.set("e_swappl", srEntry.getSwapPL());

                resultEntry.set("billid", srEntry.getBillId());
                resultEntry.set("billentryid", srEntry.getBillEntryId());

                // 预计到期日
                resultEntry.set("e_planduedate", srEntry.getPlanDueDate());
                // 结算分录
                resultEntry.set("e_settleentry", srEntry.getSettleEntry());
                resultEntry.set("e_billentity", srEntry.getBillEntity());
                // 收付属性
                resultEntry.set("e_paypropertytype", srEntry.getPayPropertyType());
                resultEntry.set("e_paypropertyfield", srEntry.getPayPropertyField());
                
                // 结算单分录记录可扩展字段
                Map<String, Object> mapExtDataEntry = srEntry.getExtFields();
                if (mapExtDataEntry != null) {
                	mapExtDataEntry.forEach((k, v) -> {
                		// Entry extension keys get the e_ prefix before lookup. A key quotation
                		// would target e_quotation and overwrite the value set above, and keys
                		// without a matching property are dropped.
                		String key = "e_" + k;
                		if (EntityMetadataUtils.isExistProperty(resultEntry, key)) {
                			resultEntry.set(key, v);
                		}
                    });
                }
                
                // Entries are appended in list order, which keeps them aligned with their seq
                // values.
                result.getDynamicObjectCollection("entry").add(resultEntry);
                seq++;
            }
            resultArr[i] = result;
        }

    	logger.info("SettleRecordConverter convertVO2Dyn end");
        return resultArr;
    }

    /**
     * 结算记录DY反向生成VO对象
     * @param result DynamicObject往来核销保存的结果DY对象
     * @return SettleRecordVO BO对象
     */
    public static SettleRecordVO convertDyn2VO(final DynamicObject result) {

        // 全局VO 表头VO
        final SettleRecordVO vo = new SettleRecordVO();

        // 单据实体标识（字段存在时才取）
        if(EntityMetadataUtils.isExistProperty(result, "billentity")) {
        	// Read only when the entity has a billentity property; otherwise the VO's bill entity
        	// stays unset.
        	vo.setBillEntity(result.getString("billentity"));
        }

        // 统计必要字段
        vo.setBillType(result.getString("mainbilltype"));
        vo.setMainPayableAmt(result.getBigDecimal("mainpayableamt"));
        vo.setMainBillId(result.getLong("mainbillid"));
        vo.setMainBillEntryId(result.getLong("mainbillentryid"));
        vo.setTotalSettleAmt(result.getBigDecimal("totalsettleamt"));
        vo.setLocalTotalSettleamt(result.getBigDecimal("localtotalsettleamt"));

        vo.setSettleRela(result.getString("settlerelation"));
        vo.setSettleType(result.getString("settletype"));
        vo.setExchangeRate(result.getBigDecimal("exchangerate"));

        vo.setCorebillId(result.getLong("corebillid"));
        vo.setCorebillEntryId(result.getLong("corebillentryid"));

        // 结算分录
        vo.setSettleEntry(result.getInt("settleentry"));
        // 自动核销方式
        vo.setAutoSettleType(result.getString("autosettletype"));

        // 明细VO
        final DynamicObjectCollection dynEntrys = result.getDynamicObjectCollection("entry");
        // One entry VO is made per saved entry row, in collection order.
        for(final DynamicObject dynEntry : dynEntrys){
            final SettleRecordEntryVO entryVO = new SettleRecordEntryVO();
            entryVO.setBillId(dynEntry.getLong("billid"));
            entryVO.setBillEntryId(dynEntry.getLong("billentryid"));
            entryVO.setBillType(dynEntry.getString("billtype"));
            // 分录单据实体标识（字段存在时才取）
            if(EntityMetadataUtils.isExistProperty(dynEntry, "e_billentity")) {
            	// As in the header, the entry bill entity is read only when the e_billentity
            	// property exists.
            	entryVO.setBillEntity(dynEntry.getString("e_billentity"));
            }
            // Currency is read as the id of the entry's currency reference.
            entryVO.setCurrencyId(dynEntry.getLong("currency.id"));
            entryVO.setSettleAmt(dynEntry.getBigDecimal("settleamt"));
            entryVO.setLocalSettleAmt(dynEntry.getBigDecimal("localsettleamt"));
            entryVO.setExchangeRate(dynEntry.getBigDecimal("e_exchangerate"));
            // Settle type and auto settle type come from the header, so every entry of one record
            // carries the same values.
            entryVO.setSettleType(result.getString("settletype"));
            entryVO.setSettleEntry(dynEntry.getInt("e_settleentry"));
            entryVO.setAutoSettleType(result.getString("autosettletype"));

            // 设置明细VO
            vo.getEntrys().add(entryVO);
        }

        return vo;
    }

}
