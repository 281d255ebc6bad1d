/*
 * Carries the settle scheme into ISettleMatcher.initParam. The shown matchers read the scheme only
 * there, so a later setScheme call reaches only matchers initialized after it.
 */
package kd.fi.arapcommon.service.settle.match.service;

import kd.fi.arapcommon.vo.SettleSchemeVO;

public class SettleMatcherParam {

    private SettleSchemeVO scheme;

    public SettleMatcherParam(SettleSchemeVO scheme) {
        this.scheme = scheme;
    }

    public SettleSchemeVO getScheme() {
        return scheme;
    }

    public void setScheme(SettleSchemeVO scheme) {
        this.scheme = scheme;
    }
}
