/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.unittest;

import org.junit.runner.RunWith;

import kd.bos.unittest.framework.KDAssert;
import kd.bos.unittest.framework.KDTestRunner;
import kd.bos.unittest.rules.KDTimeout;

/**
 * A test plug-in that works on data and services only (no form). Run by {@link KDTestRunner}: one
 * instance, {@link #initData()} once, methods in TestMethod order, each within {@link #timeout}.
 */
@RunWith(KDTestRunner.class)
public abstract class AbstractJUnitTestWithOutFormPlugIn extends KDAssert {

    /** The default limit of a test method: two minutes. */
    public static final long DEFAULT_TIMEOUT = 120_000L;

    /** The limit of the running test method; a test may raise it. */
    public KDTimeout timeout = new KDTimeout(DEFAULT_TIMEOUT);

    /** Prepares the data of the test plug-in; called once before its first test method. */
    public void initData() {
    }
}
