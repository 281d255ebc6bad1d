/*
 * A single pair test that every match rule implements; returning false rejects the pair within a
 * matcher chain.
 */
package kd.fi.arapcommon.service.settle.match.base;

import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

public interface ISettleMatch {
    boolean match(BillSettleVO main, BillSettleVO asst, SettleSchemeVO scheme);
}
