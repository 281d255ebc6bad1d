/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IClientViewProxy;

/**
 * Queues the actions a form sends to the browser (kept in order, for the runner to show).
 */
public class ClientViewProxy implements IClientViewProxy {

    private final List<Object[]> actions = new ArrayList<>();

    @Override
    public void addAction(String actionName, Object param) {
        actions.add(new Object[] {actionName, param});
    }

    @Override
    public void invokeControlMethod(String key, String methodName, Object... args) {
        actions.add(new Object[] {"invokeControlMethod", new Object[] {key, methodName, args}});
    }

    @Override
    public List<Object[]> getActions() {
        return actions;
    }
}
