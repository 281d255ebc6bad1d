/*
 * Configures the inherited write-off fields for receivables by naming the finance and business
 * bill entities and their amount keys, then narrows which finance bills qualify. matchConditions
 * adds an organization parameter check, cached per organization, and excludes transferred bills
 * and one bill type. isScmcBill tests a source entry id against srcEntryIds held by the parent
 * class.
 */
package kd.fi.arapcommon.service.bus;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.arapcommon.consts.BillTypeConsts;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.util.StringUtils;

/**
 * 应收冲回服务。
 */
public class ArWoffService extends AbstractWoffService{

    private final static Log logger = LogFactory.getLog(ArWoffService.class);

    /**
     * 组织ID与系统参数ar_004（是否冲回）的缓存。
     */
    protected Map<Long, Boolean> orgParamMap = new HashMap<>();

    public ArWoffService() {
        /**
         * 单据实体信息设置
         */
        this.finBillKey = "ar_finarbill";
        this.finEntryKey = "entry";
        this.finQuantityKey = "e_quantity";
        this.finSrcIdKey = "e_srcid";
        this.finSrcEntryIdKey = "e_srcentryid";

        this.busEntityKey = "ar_busbill";

        this.woffRuleId = "697561685841434624";

        /**
         * key设置
         */
        this.priceTaxTotalKey = "recamount";
        this.priceTaxTotalLocalKey= "reclocalamt";

        this.e_priceTaxTotalKey = "e_recamount";
        this.e_priceTaxTotalLocalKey = "e_reclocalamt";

        this.amountKey = "amount";

        this.e_amountKey = "e_amount";
        this.e_localAmtKey = "e_localamt";

    }

    /**
     * 在父类条件基础上，校验组织的冲回系统参数及财务单类型。
     *
     * @param finBill
     */
    @Override
    public boolean matchConditions(DynamicObject finBill){
        boolean isMatch = super.matchConditions(finBill);
        if(!isMatch){
            return false;
        }
        // 校验参数
        Long orgPk = (Long) finBill.getDynamicObject("org").getPkValue();
        boolean enabled = false;
        // Only the first bill of each organization queries the parameter. Later bills reuse the
        // cached value, including a cached false.
        if (!orgParamMap.containsKey(orgPk)) {
            enabled = getBizParam(orgPk, "ar_004");
            orgParamMap.put(orgPk, enabled);
        } else {
            enabled = orgParamMap.get(orgPk);
        }
        if (!enabled) {
            logger.info("组织ID：%d 系统参数不冲回。", orgPk);
            return false;
        }
        // A bill is rejected when istransfer is set or its bill type id equals
        // BillTypeConsts.ARFIN_BORROW. Here compareTo returning 0 tests equality of the Long
        // values.
        boolean flag = finBill.getBoolean("istransfer")||BillTypeConsts.ARFIN_BORROW.compareTo((Long) finBill.getDynamicObject("billtype").getLong("id")) == 0;
        if(flag){
            logger.info(finBill.getString("billno")+"财务单不满足冲回条件，可能原因源单是财务单，包括债权转移、借贷项调整，冲销单特殊处理。");
            return false;
        }
        return true;
    }

    /**
     * An empty value gives false, a Boolean is used as is, and a String counts as true only when
     * it is exactly "1". For example, "0" and "true" both give false, and any other type gives
     * false.
     */
    public boolean getBizParam(Object orgPk, String param) {
        boolean result = false;
        Object value = ArApHelper.getParameter(orgPk, param, true);
        if (ObjectUtils.isEmpty(value)) {
            return result;
        }
        if (value instanceof Boolean) {
            result = (boolean) value;
        } else if (value instanceof String) {
            result = "1".equals(value);
        }
        return result;
    }

    @Override
    protected boolean isScmcBill(boolean isAr, String sourceBillType, DynamicObject entryInfo) {
        boolean isScmc = false;
        if(isAr){
            Long srcEntryId = entryInfo.getLong("e_srcentryid");
            // This check runs only when isAr is true. Entries with no source bill type, or with a
            // null or zero source entry id, are never treated as such; otherwise membership in
            // srcEntryIds decides.
            if (!(StringUtils.isEmpty(sourceBillType) || srcEntryId == null || srcEntryId == 0)){ // 源单不存在或者无分录id或者分录ID为0的数据无需校验
                isScmc = srcEntryIds.contains(srcEntryId);
            }
        }
        return isScmc;
    }
}
