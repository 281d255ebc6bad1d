/*
 * Maps a source bill entity key to the BillHandler subclass that reads that bill for exchange
 * adjustment, and loads extension handlers by class name. getHandler builds a new handler on each
 * call through a string switch and returns null for any key not listed. getExtBillHandler resolves
 * service names to class names through AdjustExchHelper and creates each handler by reflection.
 */
package kd.fi.arapcommon.service.adjustexch;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;

/**
 * 调汇单据处理器工厂类
 */
public class AdjExchBillHandlerFactory {

    public AdjExchBillHandlerFactory() {
    }

    /**
     * 获取单据处理器
     * @param entityKey 单据实体
     * @return 对应的单据处理器
     */
    public BillHandler getHandler(String entityKey) {
        // A null entityKey makes the string switch throw NullPointerException; each case returns a
        // new instance from its no-argument constructor.
        switch (entityKey) {
            // 应付财务工作台
            case "ap_finapbill":
                return new FinApBillHandler();
            // 应付业务工作台
            case "ap_busbill":
                return new BusApBillHandler();
            // 应付付款单
            case "ap_paidbill":
                return new PaidBillHandler();
            // 应收财务工作台
            case "ar_finarbill":
                return new FinArBillHandler();
            // 应收业务工作台
            case "ar_busbill":
                return new BusArBillHandler();
            // 应收收款单
            case "ar_receivedbill":
                return new ReceivedBillHandler();
            // 出纳-付款单
            case "cas_paybill":
                return new PaymentBillHandler();
            // 出纳-收款单
            case "cas_recbill":
                return new RecBillHandler();

        }
        // 其余可通过拓展从调汇计算服务拓展点获取
        return null;
    }

    public static List<BillHandler> getExtBillHandler(Set<String> serviceName){
        List<BillHandler> extHandlers = new ArrayList<>(8);
        // A null or empty set returns an empty list without consulting the extension point.
        if (serviceName == null || serviceName.isEmpty()) {
            return extHandlers;
        }

        // 从调汇拓展点获取单据处理器
        List<String> classNames = AdjustExchHelper.getExtHandlerClassName(serviceName);
        // Names that resolve to no class are an error, and the message embeds the set's string
        // form.
        if (classNames.isEmpty()) {
            throw new RuntimeException(String.format(ResManager.loadKDString("%s\u5bf9\u5e94\u7684\u670d\u52a1\u5b9e\u73b0\u672a\u627e\u5230\u3002", "AdjExchBillHandlerFactory_0", "fi-arapcommon", new Object[0]), serviceName));
        }
        try {
            for (String name : classNames) {
                // Each class needs an accessible no-argument constructor; a class that is not a
                // BillHandler fails the cast with ClassCastException, which the catch below does
                // not wrap.
                extHandlers.add((BillHandler) Class.forName(name).newInstance());
            }
            return extHandlers;
        }catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }
}
