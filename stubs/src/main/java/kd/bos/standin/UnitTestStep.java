/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.standin;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.junit.runner.Description;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.notification.Failure;
import org.junit.runner.notification.RunListener;

import kd.bos.unittest.framework.KDTestRunner;

/**
 * The runner's unittest step: {@code {"unittest": "pkg.SomeTest" | "pkg"}} runs a test plug-in class, or every
 * class of a package (and its sub-packages) on the class path, under {@link KDTestRunner}, as the host's test
 * runner does, and prints each test method with its outcome. The step's value maps "Class.method" to
 * "passed" or "failed: message".
 */
final class UnitTestStep {

    private UnitTestStep() {
    }

    static Map<String, String> run(String name, StringBuilder out, String indent) throws Exception {
        Map<String, String> outcomes = new LinkedHashMap<>();
        for (String className : classes(name)) {
            Class<?> type = Class.forName(className);
            if (!isTestClass(type)) {
                continue;
            }
            String simple = type.getSimpleName();
            JUnitCore core = new JUnitCore();
            core.addListener(new RunListener() {
                @Override
                public void testFinished(Description d) {
                    outcomes.putIfAbsent(simple + "." + d.getMethodName(), "passed");
                }

                @Override
                public void testFailure(Failure f) {
                    String method = f.getDescription().getMethodName();
                    outcomes.put(simple + (method == null ? "" : "." + method), "failed: " + f.getMessage());
                }
            });
            core.run(Request.runner(new KDTestRunner(type)));
        }
        int passed = 0;
        for (Map.Entry<String, String> e : outcomes.entrySet()) {
            out.append(indent).append(e.getKey()).append(": ").append(e.getValue()).append('\n');
            passed += "passed".equals(e.getValue()) ? 1 : 0;
        }
        out.append(indent).append(passed).append(" passed, ").append(outcomes.size() - passed).append(" failed\n");
        return outcomes;
    }

    /** A concrete class with a test method (a package also holds bases and helpers). */
    private static boolean isTestClass(Class<?> type) {
        if (java.lang.reflect.Modifier.isAbstract(type.getModifiers())) {
            return false;
        }
        for (java.lang.reflect.Method m : type.getMethods()) {
            if (m.isAnnotationPresent(org.junit.Test.class)) {
                return true;
            }
        }
        return false;
    }

    /** The class itself, or the classes (not inner ones) of the package folder on the class path. */
    private static List<String> classes(String name) throws Exception {
        try {
            Class.forName(name);
            return List.of(name);
        } catch (ClassNotFoundException e) {
            TreeSet<String> found = new TreeSet<>();
            Enumeration<URL> roots = Thread.currentThread().getContextClassLoader().getResources(name.replace('.', '/'));
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                if ("file".equals(root.getProtocol())) {
                    collect(new File(root.toURI()), name, found);
                }
            }
            if (found.isEmpty()) {
                throw new ClassNotFoundException("No test plug-in class or package " + name);
            }
            return new ArrayList<>(found);
        }
    }

    private static void collect(File dir, String pkg, TreeSet<String> found) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                collect(f, pkg + "." + f.getName(), found);
            } else if (f.getName().endsWith(".class") && !f.getName().contains("$")) {
                found.add(pkg + "." + f.getName().substring(0, f.getName().length() - 6));
            }
        }
    }
}
