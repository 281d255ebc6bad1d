/*
 * Declares automatic settlement on bills: settling one bill, reversing settlement for one or
 * several bills, and batch settlement, whose two default overloads do nothing unless an
 * implementation overrides them.
 */
package kd.fi.arapcommon.service;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * 自动结算服务接口
 *
 */
public interface IAutoSettleService {

    /**
     * 单据自动结算
     */
    void autoSettle(DynamicObject dy, boolean copyNo) throws KDBizException;

    /**
     * 反自动结算
     */
    @Deprecated
    void unAutoSettle(DynamicObject dy, boolean flag) throws KDBizException;

    /**
     * Reverses automatic settlement for several bills in one call.
     */
    void unAutoSettle(DynamicObject[] dys) throws KDBizException;

    default void batchAutoSettle(DynamicObject[] objArr, boolean isMain) throws KDBizException {
    }

    /**
     * 批量自动结算
     *
     * @param mainIds 主方单据ID
     * @param asstEntity 辅方单据实体
     * @param asstIds 辅方单据ID
     * @param scheme 结算方案
     */
    default void batchAutoSettle(Set<Long> mainIds, String asstEntity, Set<Long> asstIds, SettleSchemeVO scheme) {
    }
}
