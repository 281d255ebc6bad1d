/*
 * Declares the script-callable verification entry points: source-bill and core-bill matching by id
 * set or by a single id pair, plus settle for prepared data with a caller-supplied scheme.
 */
package kd.fi.arapcommon.api.verify;

import java.util.Set;

import kd.bos.script.annotations.KSMethod;
import kd.fi.arapcommon.api.param.NoAssignSettleParam;
import kd.fi.arapcommon.api.param.SettleResult;
import kd.fi.arapcommon.vo.SettleSchemeVO;

public interface IVerifyService {

    /**
     * 按照源单核销
     */
    @KSMethod
    SettleResult verifyByBotp(Set<Long> mainBillIds, Set<Long> asstBillIds);

    /**
     * AbstractVerifyService returns null for this single-pair overload.
     */
    @KSMethod
    SettleResult verifyByBotp(long mainbillId, long asstbillId);

    /**
     * 按照核心单据核销
     */
    @KSMethod
    SettleResult verifyByCore(Set<Long> mainBillIds, Set<Long> asstBillIds);

    /**
     * 按照核心单据核销
     */
    @KSMethod
    SettleResult verifyByCore(long mainBillId, long asstbillId);

    /**
     * 对已经处理好的数据，进行核销，核销完生成结算记录
     */
    @KSMethod
    SettleResult settle(NoAssignSettleParam settleParam,SettleSchemeVO settleSchemeVO);


}
