/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.unittest;

import java.util.HashMap;
import java.util.Map;

import org.junit.runner.RunWith;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.IFormView;
import kd.bos.standin.MetadataFiles;
import kd.bos.unittest.framework.KDAssert;
import kd.bos.unittest.framework.KDTestRunner;
import kd.bos.unittest.rules.KDTimeout;

/**
 * A test plug-in that drives a form. Its form is named by {@link #getFormId()}: the "form" of the
 * metadata file {@code metadata/<simple class name>.json} ({"kind": "unittest", "form": form id}).
 * ({@code "list": true} opens the list of that bill). Run by {@link KDTestRunner}: one instance, {@link #initData()} once, methods in TestMethod order,
 * each within {@link #timeout}.
 */
@RunWith(KDTestRunner.class)
public abstract class AbstractJUnitTestPlugIn extends KDAssert {

    /** The default limit of a test method: two minutes. */
    public static final long DEFAULT_TIMEOUT = 120_000L;

    /** Opens forms for test plug-ins; set by the form stand-in. */
    private static volatile ViewProvider viewProvider;

    /** The limit of the running test method; a test may raise it. */
    public KDTimeout timeout = new KDTimeout(DEFAULT_TIMEOUT);

    private IFormView view;
    private final Map<String, IFormView> pages = new HashMap<>();

    /** Opens forms and finds the pages a view opened. */
    public interface ViewProvider {
        /** Opens the form (a list form shows a list view). */
        IFormView open(String formId);

        /** Opens the list of the entity's bills. */
        default IFormView openList(String entity) {
            return open(entity);
        }

        /** The page with the id that the view, or a page it opened, opened; null when none. */
        IFormView findPage(IFormView root, String pageId);

        /** Loads the page's data and raises its load events. */
        void loadData(IFormView page);
    }

    public static void setViewProvider(ViewProvider provider) {
        viewProvider = provider;
    }

    private static ViewProvider provider() {
        if (viewProvider == null) {
            try {
                Class.forName("kd.bos.standin.Forms");
            } catch (ClassNotFoundException e) {
                // no form stand-in on the class path
            }
        }
        if (viewProvider == null) {
            throw new IllegalStateException("No form stand-in is set: AbstractJUnitTestPlugIn.setViewProvider");
        }
        return viewProvider;
    }

    /** Prepares the data of the test plug-in; called once before its first test method. */
    public void initData() {
    }

    /** The form the test drives, from the test's metadata file. */
    public String getFormId() {
        JSONObject meta = MetadataFiles.get(getClass().getSimpleName());
        String form = meta == null ? null : meta.getString("form");
        if (form == null) {
            throw new IllegalStateException("metadata/" + getClass().getSimpleName() + ".json names no \"form\"");
        }
        return form;
    }

    /** The test's form, opened at the first call ({@code "list": true}: the list of the form's bills). */
    public IFormView getView() {
        if (view == null) {
            JSONObject meta = MetadataFiles.get(getClass().getSimpleName());
            view = meta.getBooleanValue("list") ? provider().openList(getFormId()) : provider().open(getFormId());
        }
        return view;
    }

    /** A page that the test's form (or a page it opened) opened. */
    public IFormView getView(String pageId) {
        IFormView page = pages.get(pageId);
        if (page == null) {
            page = provider().findPage(getView(), pageId);
            if (page == null) {
                throw new IllegalStateException("No page " + pageId + " was opened from " + getFormId());
            }
            pages.put(pageId, page);
        }
        return page;
    }

    /** Loads the data of the page (a page opened from the test's form). */
    public void loadData(String pageId) {
        provider().loadData(getView(pageId));
    }
}
