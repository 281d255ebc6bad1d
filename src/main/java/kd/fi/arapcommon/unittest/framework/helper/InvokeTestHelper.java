package kd.fi.arapcommon.unittest.framework.helper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.unittest.AbstractJUnitTestPlugIn;

/**
 * 模拟前端请求：按前端发出的控件方法调用报文驱动表单。
 * <p>
 * A request is a JSON array of actions, each
 * {@code {"key": control key, "methodName": method, "args": [...], "postData": [{control key: client state}, [...]]}}.
 * The client state of a grid (its "selRows" and focused "row") is applied first, then the control's public
 * method of that name and argument count runs with the arguments converted to its parameter types. A
 * toolbar's itemClick that is not cancelled then runs the item's operation (the second argument), as the
 * host does after the click.
 */
public class InvokeTestHelper {

    /**
     * 在测试插件的表单上执行前端请求
     *
     * @param params 请求报文
     * @param plugin 测试插件，请求在其表单（getView()）上执行
     */
    public static void invokeAction(String params, AbstractJUnitTestPlugIn plugin) {
        invokeAction(plugin.getView(), params, plugin);
    }

    /**
     * 在指定表单上执行前端请求
     *
     * @param view 表单（测试插件的表单或其打开的页面）
     * @param params 请求报文
     * @param plugin 发起请求的测试插件
     */
    public static void invokeAction(IFormView view, String params, AbstractJUnitTestPlugIn plugin) {
        // Actions run in array order on the same view, so a later action sees the state left by
        // earlier ones.
        JSONArray actions = JSON.parseArray(params);
        for (int i = 0; i < actions.size(); i++) {
            JSONObject action = actions.getJSONObject(i);
            String key = action.getString("key");
            String methodName = action.getString("methodName");
            // A missing "args" means a call with no arguments, which matches a zero-parameter
            // method.
            JSONArray args = action.getJSONArray("args") == null ? new JSONArray() : action.getJSONArray("args");
            // The selection is applied before the call, so handlers such as itemClick read the
            // rows of this request.
            applyPostData(view, action.getJSONArray("postData"));

            Control control = view.getControl(key);
            Object result = invokeMethod(control, methodName, args);
            // Only an explicit false cancels. A void method returns null and still lets the
            // operation run. At least two arguments are needed, since the second one is the
            // operation key.
            if ("itemClick".equals(methodName) && !Boolean.FALSE.equals(result) && args.size() > 1) {
                String operationKey = args.getString(1);
                if (operationKey != null && !operationKey.isEmpty()) {
                    view.invokeOperation(operationKey);
                }
            }
        }
    }

    /**
     * Applies the client state of the grids: the selected rows ("selRows") with the focused row ("row"),
     * through the grid's selectRows(int[], int); controls without it are left as they are.
     */
    private static void applyPostData(IFormView view, JSONArray postData) {
        // Only the first element, a map from control key to state, is read. Any later elements are
        // ignored.
        if (postData == null || postData.isEmpty() || !(postData.get(0) instanceof JSONObject)) {
            return;
        }
        for (Map.Entry<String, Object> state : postData.getJSONObject(0).entrySet()) {
            if (!(state.getValue() instanceof JSONObject)) {
                continue;
            }
            JSONObject gridState = (JSONObject) state.getValue();
            JSONArray selRows = gridState.getJSONArray("selRows");
            if (selRows == null) {
                continue;
            }
            int[] rows = new int[selRows.size()];
            for (int i = 0; i < rows.length; i++) {
                rows[i] = selRows.getIntValue(i);
            }
            // The focus falls back to the first selected row, or to -1 when "selRows" is empty and
            // no "row" is given.
            int focusRow = gridState.containsKey("row") ? gridState.getIntValue("row") : (rows.length == 0 ? -1 : rows[0]);
            Control grid = view.getControl(state.getKey());
            // A control that keeps no row selection (no selectRows) takes no client state.
            if (findMethod(grid, "selectRows", 2) != null) {
                invokeMethod(grid, "selectRows", new Object[]{rows, focusRow});
            }
        }
    }

    private static Object invokeMethod(Control control, String methodName, JSONArray args) {
        return invokeMethod(control, methodName, args.toArray());
    }

    /**
     * Runs the control's public method of the name and argument count, converting each argument to the
     * parameter's type (JSON arrays to lists or arrays, numbers and strings to the declared type).
     */
    private static Object invokeMethod(Control control, String methodName, Object[] args) {
        // The first public method with that name and parameter count wins. Overloads sharing a
        // count are picked in getMethods order, which Java does not fix.
        Method method = findMethod(control, methodName, args.length);
        if (method == null) {
            throw new IllegalStateException(String.format("控件[%s]（%s）没有可由前端调用的方法 %s（%d 个参数）",
                    control.getKey(), control.getClass().getSimpleName(), methodName, args.length));
        }
        Type[] types = method.getGenericParameterTypes();
        Object[] values = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            // The generic parameter type is used so that a JSON array can become a List of the
            // declared element type.
            values[i] = TypeUtils.cast(args[i], types[i], ParserConfig.getGlobalInstance());
        }
        try {
            return method.invoke(control, values);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } catch (InvocationTargetException e) {
            // The reflection wrapper is removed so the test sees the control's own exception.
            // Checked causes are wrapped instead.
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new IllegalStateException(cause);
        }
    }

    /** The control's public method of the name and parameter count, or null. */
    private static Method findMethod(Control control, String methodName, int parameterCount) {
        // getMethods includes inherited public methods, but no protected or private ones.
        for (Method method : control.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == parameterCount) {
                return method;
            }
        }
        return null;
    }
}
