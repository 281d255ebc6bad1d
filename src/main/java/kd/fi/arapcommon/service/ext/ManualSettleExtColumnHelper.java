/*
 * Shows or hides every preset extension column of both manual settle lists in one setVisible call
 * on the view.
 */
package kd.fi.arapcommon.service.ext;

import kd.bos.form.IFormView;

/**
 * 手工结算界面扩展字段列：主方列表 ext_field0..n、辅方列表 asst_ext_field0..n
 */
public class ManualSettleExtColumnHelper {

    /** 界面预置的扩展字段列数 */
    public static final int EXT_COLUMN_COUNT = 10;

    private static final String MAIN_PREFIX = "ext_field";

    private static final String ASST_PREFIX = "asst_ext_field";

    private ManualSettleExtColumnHelper() {
    }

    /**
     * 统一设置全部扩展字段列的可见性
     *
     * @param view 界面
     * @param visible 是否可见
     */
    public static void visibleAllExtColumns(IFormView view, boolean visible) {
        // Main keys fill indexes 0 to 9 and assistant keys indexes 10 to 19. For example, i = 3
        // puts ext_field3 at index 3 and asst_ext_field3 at index 13.
        String[] keys = new String[EXT_COLUMN_COUNT * 2];
        for (int i = 0; i < EXT_COLUMN_COUNT; i++) {
            keys[i] = MAIN_PREFIX + i;
            keys[EXT_COLUMN_COUNT + i] = ASST_PREFIX + i;
        }
        view.setVisible(visible, keys);
    }
}
