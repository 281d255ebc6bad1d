/*
 * Groups bills that share one key string and keeps per-bill maps of business date, bill number and
 * per-counterparty amounts; groups are found in a list by that key.
 */
package kd.fi.arapcommon.vo;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 疑似重复单据分组：关键信息（组织、币别、金额等拼成的键）相同的单据
 */
public class SameBillVO {

    /**
     * 分组的关键信息
     */
    private String billInfo;

    /**
     * 单据 id -> 业务日期
     */
    private Map<Long, Date> bizDateMap = new HashMap<>(8);

    /**
     * 单据 id -> 单据编号
     */
    private Map<Long, String> billNoMap = new HashMap<>(8);

    /**
     * 单据 id -> （往来户 -> 金额）
     */
    private Map<Long, Map<Long, BigDecimal>> billAsstactAmtMap = new HashMap<>(8);

    /**
     * 在分组列表中按关键信息找分组
     *
     * @return 分组，没有时为 null
     */
    public static SameBillVO getSameBillByKey(String billInfo, List<SameBillVO> sameBillVOS) {
        // A null key or a null list yields null rather than throwing.
        if (billInfo == null || sameBillVOS == null) {
            return null;
        }
        // Linear scan that returns the first group whose billInfo equals the key; with groups
        // keyed A, B, A and key A, the first group is returned, and a group whose billInfo is null
        // never matches.
        for (SameBillVO sameBillVO : sameBillVOS) {
            if (billInfo.equals(sameBillVO.billInfo)) {
                return sameBillVO;
            }
        }
        return null;
    }

    public String getBillInfo() {
        return billInfo;
    }

    public void setBillInfo(String billInfo) {
        this.billInfo = billInfo;
    }

    /**
     * The maps have no setters, so callers fill them through these returned live references.
     */
    public Map<Long, Date> getBizDateMap() {
        return bizDateMap;
    }

    public Map<Long, String> getBillNoMap() {
        return billNoMap;
    }

    public Map<Long, Map<Long, BigDecimal>> getBillAsstactAmtMap() {
        return billAsstactAmtMap;
    }
}
