package kd.fi.arapcommon.form.handler;

/**
 * @Description 界面事件分派：控件或菜单标识与期望标识相同时执行对应处理
 */
public class Handler {

    private Handler() {
    }

    /**
     * Runs the action when the key of the clicked control or item is the expected one.
     */
    public static void handle(String expectedKey, String key, Runnable action) {
        // expectedKey must not be null. A null key simply skips the action.
        if (expectedKey.equals(key)) {
            action.run();
        }
    }
}
