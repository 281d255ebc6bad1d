/*
 * Checks that InitHelper.checkInit throws a KDBizException naming the org when the org has no init
 * settings.
 */
package kd.fi.arapcommon.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

import kd.bos.exception.KDBizException;
import kd.bos.standin.Runner;

/**
 * InitHelper's check of an org's init settings.
 */
public class InitHelperTest {

    @Test
    public void orgWithoutInitGetsTheSettingsMessage() {
        // The scenario loads only org 100 and runs no steps, so no init record exists for it.
        Runner.runText("{\"data\": {\"bos_org\": [{\"id\": 100, \"number\": \"ORG-100\", \"name\": \"华东公司\"}]}, \"steps\": []}");
        KDBizException e = assertThrows(KDBizException.class, () -> new InitHelper(100L, "ap_init").checkInit());
        assertEquals("组织：华东公司初始化设置字段业务主币种、汇率表、期间类型错误，请到应付应用下检查初始化设置。", e.getMessage());
    }
}
