package kd.fi.arapcommon.excecontrol;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.arapcommon.model.BillModel;
import kd.fi.arapcommon.model.BillModelFactory;

/**
 * 执行规则插件为执行控制服务（{@link IExecCtrlService}）时的校验器：对本次操作的每张单据，按服务约定的参数调用服务，
 * 服务抛出的业务异常、返回的提示（List）作为该单据的错误信息，返回的相同单据（Map：单据id -> 单据编号）作为提示信息。
 */
public class ExecCtrlServiceValidator extends AbstractExecControlValidator {

    private final IExecCtrlService<Object> service;

    /** 执行规则的业务对象 */
    private final String entityName;

    public ExecCtrlServiceValidator(IExecCtrlService<Object> service, String entityName) {
        this.service = service;
        this.entityName = entityName;
    }

    @Override
    public Set<String> preparePropertys() {
        Set<String> selectors = new HashSet<>(16);
        if (isSameBillService()) {
            selectors.addAll(Arrays.asList("billno", "bizdate", "org", "currency", "asstacttype", "asstact",
                    "pricetaxtotal", "recamount", "billtype", "applydate", "settleorg", "paycurrency", "settlecurrency",
                    "e_asstact", "e_applyamount"));
        } else if (service instanceof OriginalBill2FinArCheckCtrlService) {
            selectors.add(BillModelFactory.getModel(entityName).E_COREBILLNO);
        }
        return selectors;
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            Object result;
            try {
                result = service.execute(getParams(bill));
            } catch (KDBizException e) {
                this.addErrorMessage(dataEntity, e.getMessage());
                continue;
            }
            if (result instanceof List) {
                for (Object message : (List<?>) result) {
                    this.addErrorMessage(dataEntity, String.valueOf(message));
                }
            } else if (result instanceof Map) {
                List<String> sameBillNos = (List<String>) ((Map<?, ?>) result).get(bill.getLong("id"));
                if (sameBillNos != null) {
                    this.addWarningMessage(dataEntity, getSameBillMessage(sameBillNos));
                }
            }
        }
    }

    /**
     * 服务约定的参数：相同单据提示服务取单据本身；核销检查取实体与单据id；核心单据检查取分录的核心单据编号；
     * 数量超额服务取单据id列表；其余取单据id集合。
     */
    private Object[] getParams(DynamicObject bill) {
        Long id = bill.getLong("id");
        if (isSameBillService()) {
            return new Object[]{bill};
        }
        if (service instanceof VerifyCheckBillCtrlService) {
            return new Object[]{entityName, new HashSet<>(Collections.singleton(id))};
        }
        if (service instanceof OriginalBill2FinArCheckCtrlService) {
            BillModel billModel = BillModelFactory.getModel(entityName);
            Set<String> coreBillNos = new LinkedHashSet<>(8);
            for (DynamicObject row : bill.getDynamicObjectCollection(billModel.ENTRY)) {
                String coreBillNo = row.getString(billModel.E_COREBILLNO);
                if (coreBillNo != null && !coreBillNo.trim().isEmpty()) {
                    coreBillNos.add(coreBillNo);
                }
            }
            return new Object[]{coreBillNos};
        }
        if (service instanceof FinApQtyExcessService || service instanceof BusApQtyExcessService
                || service instanceof RevalBusQtyExcessService) {
            return new Object[]{Collections.singletonList(id)};
        }
        return new Object[]{new HashSet<>(Collections.singleton(id))};
    }

    private boolean isSameBillService() {
        return service instanceof SameApBillWarnCtrlService || service instanceof SameApplyBillWarnCtrlService
                || service instanceof SameArBillWarnCtrlService;
    }

    private String getSameBillMessage(List<String> sameBillNos) {
        if (service instanceof SameApplyBillWarnCtrlService || "ap_finapbill".equals(entityName)) {
            return ExecCtrlHelper.getSameBillMessage(sameBillNos, service instanceof SameApplyBillWarnCtrlService);
        }
        String billName = MetadataServiceHelper.getDataEntityType(entityName).getDisplayName().getLocaleValue();
        return ExecCtrlHelper.getSameBillMessage(sameBillNos, billName);
    }
}
