/*
 * Chooses the data provider for a settlement console bill from its entity name and the red flag,
 * and passes the same parameter object to whichever provider it builds. Four entities have a
 * normal and a red variant. Three have a single provider that ignores isRed. An unknown name
 * throws.
 */
package kd.fi.arapcommon.service.settleconsole;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * 结算控制台单据数据提供类工厂：按单据实体及是否红字（退款）取数据提供类
 */
public class BillDataProviderFactory {

    private BillDataProviderFactory() {
    }

    /**
     * 获取单据数据提供类
     *
     * @param entityName 单据实体
     * @param isRed 是否红字单据（应收付款结算、应付收款结算）：财务单取红字单据，收付款单取退款可用数据
     * @param param 参数
     * @return 数据提供类
     */
    public static IBillDataProvider getBillProvider(String entityName, boolean isRed, BillDataProviderParam param) {
        // Names are compared with the SettleConsoleViewModel constants as receivers, so a null
        // name reaches the exception. For example, PAYBILL with isRed true gives
        // PayFundBillDataProvider.
        if (SettleConsoleViewModel.FINAPBILL.equals(entityName)) {
            return isRed ? new FinApRedBillDataProvider(param) : new FinApBillDataProvider(param);
        } else if (SettleConsoleViewModel.FINARBILL.equals(entityName)) {
            return isRed ? new FinArRedBillDataProvider(param) : new FinArBillDataProvider(param);
        } else if (SettleConsoleViewModel.PAYBILL.equals(entityName)) {
            return isRed ? new PayFundBillDataProvider(param) : new PayBillDataProvider(param);
        } else if (SettleConsoleViewModel.RECBILL.equals(entityName)) {
            return isRed ? new RecFundBillDataProvider(param) : new RecBillDataProvider(param);
        } else if (SettleConsoleViewModel.PAIDBILL.equals(entityName)) {
            return new PaidBillDataProvider(param);
        } else if (SettleConsoleViewModel.RECEDBILL.equals(entityName)) {
            return new RecedBillDataProvider(param);
        } else if (SettleConsoleViewModel.LOSSBILL.equals(entityName)) {
            return new LossBillDataProvider(param);
        }
        throw new KDBizException(String.format(ResManager.loadKDString("%s没有对应的单据数据提供类。", "BillDataProviderFactory_0",
            "fi-arapcommon"), entityName));
    }
}
