/*
 * Simulates user actions on a test plugin's form and the pages it opens: it sends client requests,
 * clicks toolbar buttons and selects all list rows. Every request goes through InvokeTestHelper
 * using the plugin held by the instance. A button click returns the child page it opened, after
 * its data has been loaded through the plugin.
 */
package kd.fi.arapcommon.unittest.framework.helper;

import kd.bos.form.IFormView;
import kd.bos.list.IListView;
import kd.bos.unittest.AbstractJUnitTestPlugIn;

/**
 * 模拟用户操作的辅助类：在测试插件的表单（及其打开的页面）上执行前端请求、点击工具栏按钮并取得打开的子页面
 */
public class SimulatorTestHelper {

    /** 列表工具栏 */
    private static final String LIST_TOOLBAR = "toolbarap";

    /** 列表表格 */
    private static final String BILL_LIST = "billlistap";

    /**
     * The test plugin that runs every request and loads and returns the child views.
     */
    private final AbstractJUnitTestPlugIn junit;

    /**
     * One instance is tied to one plugin for its whole life.
     */
    public SimulatorTestHelper(AbstractJUnitTestPlugIn junit) {
        this.junit = junit;
    }

    /**
     * 在测试插件的表单上执行前端请求（见 InvokeTestHelper）
     */
    public void invokeAction(String params) {
        // Sends the request to the plugin's own form.
        InvokeTestHelper.invokeAction(params, junit);
    }

    /**
     * 在指定表单（含列表）上执行前端请求（见 InvokeTestHelper）
     */
    public void invokeAction(IFormView view, String params) {
        // Sends the request to the given view, still run through the stored plugin.
        InvokeTestHelper.invokeAction(view, params, junit);
    }

    /**
     * 点击列表工具栏的按钮，返回按钮操作打开的页面（数据已加载）
     *
     * @param listView 列表
     * @param itemKey 按钮标识
     * @param operationKey 按钮绑定的操作
     */
    public IFormView clickBarItemReturnChildView(IListView listView, String itemKey, String operationKey) {
        // Uses the list toolbar key "toolbarap" as the toolbar.
        return clickBarItemReturnChildView(listView, LIST_TOOLBAR, itemKey, operationKey);
    }

    /**
     * 点击表单工具栏的按钮，返回按钮操作打开的页面（数据已加载）
     *
     * @param view 表单
     * @param toolbarKey 工具栏标识
     * @param itemKey 按钮标识
     * @param operationKey 按钮绑定的操作
     */
    public IFormView clickBarItemReturnChildView(IFormView view, String toolbarKey, String itemKey, String operationKey) {
        // Builds an itemClick request for the toolbar control, with the button key and the
        // operation key as its arguments.
        String params = String.format("[{\"key\":\"%s\",\"methodName\":\"itemClick\",\"args\":[\"%s\",\"%s\"],\"postData\":[{},[]]}]",
                toolbarKey, itemKey, operationKey);
        // Runs the click and finds the id of the page it opened; the test fails if no page opens.
        String pageId = ViewInfoTestHelper.getChildPageId(view, params, junit);
        // Data is loaded before the view is taken, so the returned view already shows its data.
        junit.loadData(pageId);
        return junit.getView(pageId);
    }

    /**
     * 选中测试插件列表的全部行
     */
    public void selectAllRows() {
        // Calls selectAllRows on the "billlistap" list grid of the plugin's own form.
        invokeAction("[{\"key\":\"" + BILL_LIST + "\",\"methodName\":\"selectAllRows\",\"args\":[],\"postData\":[{},[]]}]");
    }
}
