/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.unittest.framework;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.Statement;

import kd.bos.form.unittest.TestMethod;
import kd.bos.unittest.AbstractJUnitTestPlugIn;
import kd.bos.unittest.AbstractJUnitTestWithOutFormPlugIn;
import kd.bos.unittest.rules.KDTimeout;

/**
 * Runs a test plug-in as its host does: one instance for all its test methods (later methods see
 * what earlier ones left in fields), initData once before the first method, methods in the order of
 * their {@link TestMethod} numbers (unnumbered ones last, by name), and each method within the
 * plug-in's timeout as it stands when the method ends.
 */
public class KDTestRunner extends BlockJUnit4ClassRunner {

    private Object instance;

    public KDTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected List<FrameworkMethod> computeTestMethods() {
        List<FrameworkMethod> methods = new ArrayList<>(super.computeTestMethods());
        methods.sort(Comparator.comparingInt((FrameworkMethod m) -> order(m)).thenComparing(FrameworkMethod::getName));
        return methods;
    }

    private static int order(FrameworkMethod m) {
        TestMethod t = m.getAnnotation(TestMethod.class);
        return t == null ? Integer.MAX_VALUE : t.value();
    }

    @Override
    protected Object createTest() throws Exception {
        if (instance == null) {
            instance = super.createTest();
            if (instance instanceof AbstractJUnitTestPlugIn) {
                ((AbstractJUnitTestPlugIn) instance).initData();
            } else if (instance instanceof AbstractJUnitTestWithOutFormPlugIn) {
                ((AbstractJUnitTestWithOutFormPlugIn) instance).initData();
            }
        }
        return instance;
    }

    @Override
    protected Statement methodInvoker(FrameworkMethod method, Object test) {
        Statement run = super.methodInvoker(method, test);
        return new Statement() {
            @Override
            public void evaluate() throws Throwable {
                long start = System.currentTimeMillis();
                run.evaluate();
                long took = System.currentTimeMillis() - start;
                KDTimeout limit = timeoutOf(test);
                if (limit != null && took > limit.getMillis()) {
                    throw new AssertionError(String.format("%s took %d ms, over its timeout of %d ms",
                            method.getName(), took, limit.getMillis()));
                }
            }
        };
    }

    private static KDTimeout timeoutOf(Object test) {
        if (test instanceof AbstractJUnitTestPlugIn) {
            return ((AbstractJUnitTestPlugIn) test).timeout;
        }
        if (test instanceof AbstractJUnitTestWithOutFormPlugIn) {
            return ((AbstractJUnitTestWithOutFormPlugIn) test).timeout;
        }
        return null;
    }
}
