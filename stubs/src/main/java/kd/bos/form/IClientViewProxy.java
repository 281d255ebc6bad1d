/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.form;

import java.util.List;

/**
 * Queues actions for the browser side of a form.
 */
public interface IClientViewProxy {

    void addAction(String actionName, Object param);

    void invokeControlMethod(String key, String methodName, Object... args);

    /** The actions queued so far, each as {name, param}. */
    List<Object[]> getActions();
}
