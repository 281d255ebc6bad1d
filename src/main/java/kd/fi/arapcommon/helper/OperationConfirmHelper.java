/*
 * Opens the modal confirmation form ap_operationconfirm and passes titles, a flag and an optional
 * HTML message block to it as custom parameters. Each overload applies the same base settings,
 * then adds one to three titles, a link or a caller-chosen callback id. When the form closes, its
 * result goes to the plugin given in the constructor under the callback id. That id is
 * "operationConfirm" unless an actionId is passed. Every method uses both the view and the plugin
 * supplied at construction.
 */
package kd.fi.arapcommon.helper;

import java.util.List;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;

public class OperationConfirmHelper {

	/**
	 * Form view that shows the dialog; set once by the constructor.
	 */
	private IFormView view = null;
	/**
	 * Receives the close callback, so the confirm form's result reaches this plugin rather than
	 * the view.
	 */
	private IFormPlugin plugin = null;

	private static final String OPERATIONCONFIRM = "ap_operationconfirm";

	public OperationConfirmHelper(IFormView iFormView, IFormPlugin plugin) {
		view = iFormView;
		this.plugin = plugin;
	}

	public void openOperationConfirm(String title, List<String> msgs,
			boolean isnexthide) {
		// The plugin's close handler must check for the action id "operationConfirm" to recognise
		// this dialog.
		CloseCallBack closeCallBack = new CloseCallBack(this.plugin,
				"operationConfirm");

		FormShowParameter parameters = new FormShowParameter();
		// The dialog is modal and hides the form's own title bar; the titles travel as custom
		// parameters for the form to render.
		parameters.getOpenStyle().setShowType(ShowType.Modal);
		parameters.setFormId(OPERATIONCONFIRM);
		parameters.setShowTitle(false);
		parameters.setCustomParam("title", title);
		// Boxed so the custom parameter holds a Boolean object.
		parameters.setCustomParam("isnexthide", Boolean.valueOf(isnexthide));
		parameters.setCloseCallBack(closeCallBack);
		// With a null or empty list, the errorMsg parameter is left out entirely rather than set
		// to an empty block.
		if ((msgs == null) || (msgs.size() < 1)) {
			view.showForm(parameters);
			return;
		}
		// Each message is followed by a line break inside one scrolling, wrapping div. For
		// ["A","B"] the value is the div start tag, then "A<br/>B<br/>", then "</div>".
		StringBuilder buf = new StringBuilder();
		buf.append(
				"<div style='overflow:auto;word-wrap:break-word;word-break:break-all;width:100%'>");
		for (int i = 0; i < msgs.size(); i++) {
			buf.append(msgs.get(i)).append("<br/>");
		}
		parameters.setCustomParam("errorMsg",
				buf.append("</div>").toString().trim());

		view.showForm(parameters);
	}

	public void openOperationConfirm(String title, String title1,
			List<String> msgs, boolean isnexthide) {
		CloseCallBack closeCallBack = new CloseCallBack(this.plugin,
				"operationConfirm");

		FormShowParameter parameters = new FormShowParameter();
		parameters.getOpenStyle().setShowType(ShowType.Modal);
		parameters.setFormId(OPERATIONCONFIRM);
		parameters.setShowTitle(false);
		parameters.setCustomParam("title", title);
		// The only difference from the single-title overload is this second title parameter.
		parameters.setCustomParam("title1", title1);
		parameters.setCustomParam("isnexthide", Boolean.valueOf(isnexthide));
		parameters.setCloseCallBack(closeCallBack);
		if ((msgs == null) || (msgs.size() < 1)) {
			view.showForm(parameters);
			return;
		}
		StringBuilder buf = new StringBuilder();
		buf.append(
				"<div style='overflow:auto;word-wrap:break-word;word-break:break-all;width:100%'>");
		for (int i = 0; i < msgs.size(); i++) {
			buf.append(msgs.get(i)).append("<br/>");
		}
		parameters.setCustomParam("errorMsg",
				buf.append("</div>").toString().trim());
		view.showForm(parameters);
	}

	public void openOperationConfirm(String title, String title1, String title2,
			List<String> msgs, boolean isnexthide) {
		CloseCallBack closeCallBack = new CloseCallBack(this.plugin,
				"operationConfirm");
		FormShowParameter parameters = new FormShowParameter();
		parameters.getOpenStyle().setShowType(ShowType.Modal);
		parameters.setFormId(OPERATIONCONFIRM);
		parameters.setShowTitle(false);
		parameters.setCustomParam("title", title);
		parameters.setCustomParam("title1", title1);
		// Adds a third title; message handling matches the other overloads.
		parameters.setCustomParam("title2", title2);
		parameters.setCustomParam("isnexthide", Boolean.valueOf(isnexthide));
		parameters.setCloseCallBack(closeCallBack);
		if ((msgs == null) || (msgs.size() < 1)) {
			view.showForm(parameters);
			return;
		}
		StringBuilder buf = new StringBuilder();
		buf.append(
				"<div style='overflow:auto;word-wrap:break-word;word-break:break-all;width:100%'>");
		for (int i = 0; i < msgs.size(); i++) {
			buf.append(msgs.get(i)).append("<br/>");
		}
		parameters.setCustomParam("errorMsg",
				buf.append("</div>").toString().trim());
		view.showForm(parameters);
	}

	public void openOperateConfirmByActionId(String title, String title1,
			List<String> msgs, boolean isnexthide, String actionId) {
		// The callback id comes from the caller, so several dialogs opened from one plugin can be
		// told apart in its close handler.
		CloseCallBack closeCallBack = new CloseCallBack(this.plugin, actionId);
		FormShowParameter parameters = new FormShowParameter();
		parameters.getOpenStyle().setShowType(ShowType.Modal);
		parameters.setFormId(OPERATIONCONFIRM);
		parameters.setShowTitle(false);
		parameters.setCustomParam("title", title);
		parameters.setCustomParam("title1", title1);
		parameters.setCustomParam("isnexthide", Boolean.valueOf(isnexthide));
		parameters.setCloseCallBack(closeCallBack);
		if ((msgs == null) || (msgs.size() < 1)) {
			view.showForm(parameters);
			return;
		}
		StringBuilder buf = new StringBuilder();
		buf.append(
				"<div style='overflow:auto;word-wrap:break-word;word-break:break-all;width:100%'>");
		for (int i = 0; i < msgs.size(); i++) {
			buf.append(msgs.get(i)).append("<br/>");
		}
		parameters.setCustomParam("errorMsg",
				buf.append("</div>").toString().trim());
		view.showForm(parameters);
	}

	public void openOperateConfirmByActionId(String title, String title1,
			List<String> msgs, boolean isnexthide, String actionId, String url) {
		CloseCallBack closeCallBack = new CloseCallBack(this.plugin, actionId);
		FormShowParameter parameters = new FormShowParameter();
		parameters.getOpenStyle().setShowType(ShowType.Modal);
		parameters.setFormId(OPERATIONCONFIRM);
		parameters.setShowTitle(false);
		parameters.setCustomParam("title", title);
		parameters.setCustomParam("title1", title1);
		parameters.setCustomParam("isnexthide", Boolean.valueOf(isnexthide));
		// The url is passed through unchanged as linkurl for the form to use.
		parameters.setCustomParam("linkurl", url);

		parameters.setCloseCallBack(closeCallBack);
		if ((msgs == null) || (msgs.size() < 1)) {
			view.showForm(parameters);
			return;
		}
		StringBuilder buf = new StringBuilder();
		buf.append(
				"<div style='overflow:auto;word-wrap:break-word;word-break:break-all;width:100%'>");
		for (int i = 0; i < msgs.size(); i++) {
			buf.append(msgs.get(i)).append("<br/>");
		}
		parameters.setCustomParam("errorMsg",
				buf.append("</div>").toString().trim());
		view.showForm(parameters);
	}
}
