/*
 * Freezes or, when freeze is false, unfreezes the bills described by params.
 */
package kd.fi.arapcommon.api.freeze;

import java.util.List;

import kd.fi.arapcommon.api.param.FreezeParam;

/**
 * 冻结解冻
 */
public interface IFreezeService {

    void freeze(List<FreezeParam> params, boolean freeze);
}
