/*
 * Sorts a monthly data count into one of three bands through getIntervalByDataCount. Each constant
 * carries display text from its bridge and a fixed int returned by getInterval.
 */
package kd.fi.arapcommon.enums;

/**
 * description: 升级能力月数据量区间 <br/>
 */
public enum UpgradeDataIntervalEnum {

    /**
     * 数据量少于5w
     */
    LITTLE(new MultiLangEnumBridge("月数据量少于5万", "UpgradeDataIntervalEnum_0", "fi-arapcommon"), -1),

    /**
     * 数据量在30w-4w
     */
    @Deprecated
    NORMAL(new MultiLangEnumBridge("月数据量在4万-30万之间", "UpgradeDataIntervalEnum_1", "fi-arapcommon"), 45),

    /**
     * 数据量在5w-50w
     */
    MANY(new MultiLangEnumBridge("月数据量在5万-50万", "UpgradeDataIntervalEnum_2", "fi-arapcommon"), 30),

    /**
     * 数据量大于50W
     */
    OVERMUCH(new MultiLangEnumBridge("月数据量大于50万", "UpgradeDataIntervalEnum_3", "fi-arapcommon"), 10);

    private MultiLangEnumBridge bridge;

    /**
     * Fixed per constant and returned unchanged by getInterval; LITTLE holds -1.
     */
    private int interval;

    UpgradeDataIntervalEnum(MultiLangEnumBridge bridge, int interval) {
        this.bridge = bridge;
        this.interval = interval;
    }

    public String getName() {
        return this.bridge.loadKDString();
    }

    public int getInterval() {
        return interval;
    }

    /**
     * 获取数据量所属的区间
     * @param dataCount 数据量
     * @return 数据量所属的区间
     */
    public static UpgradeDataIntervalEnum getIntervalByDataCount(int dataCount) {
        // Boundaries are inclusive: 50000 gives LITTLE, 50001 through 500000 give MANY, and 500001
        // gives OVERMUCH. Zero and negative counts fall into LITTLE, and NORMAL is never returned.
        if (dataCount <= 50000) {
            return UpgradeDataIntervalEnum.LITTLE;
        } else if (dataCount <= 500000) {
            return UpgradeDataIntervalEnum.MANY;
        } else {
            return UpgradeDataIntervalEnum.OVERMUCH;
        }
    }


}
