package kd.fi.arapcommon.unittest.framework.helper;

import java.util.List;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.unittest.AbstractJUnitTestPlugIn;
import kd.bos.unittest.framework.KDAssert;

/**
 * 表单信息辅助类
 */
public class ViewInfoTestHelper {

    /**
     * 执行前端请求，返回该请求打开的子页面的页面id。
     * The page is read from the "showForm" actions the view sends to the client while the request runs;
     * when it opens several, the last one is returned. The test fails when none is opened.
     *
     * @param view 发起请求的表单
     * @param params 请求报文（见 InvokeTestHelper）
     * @param plugin 测试插件
     * @return 子页面id
     */
    public static String getChildPageId(IFormView view, String params, AbstractJUnitTestPlugIn plugin) {
        IClientViewProxy proxy = view.getService(IClientViewProxy.class);
        // Actions already queued are counted first, so only those added by this request are
        // scanned.
        int sent = proxy.getActions().size();
        InvokeTestHelper.invokeAction(view, params, plugin);
        List<Object[]> actions = proxy.getActions();
        // Scans from the newest action back to the pre-request count, so the last page opened
        // wins.
        for (int i = actions.size() - 1; i >= sent; i--) {
            Object[] action = actions.get(i);
            if ("showForm".equals(action[0]) && action[1] instanceof FormShowParameter) {
                return ((FormShowParameter) action[1]).getPageId();
            }
        }
        KDAssert.fail("请求没有打开子页面：" + params);
        // Reached only if the failure call returns.
        return null;
    }
}
