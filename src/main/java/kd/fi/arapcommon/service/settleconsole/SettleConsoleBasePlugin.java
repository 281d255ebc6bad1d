/*
 * Drives a settlement console form: the user picks a settlement organisation, browses bills
 * through a left tree and search box, and settles, clears, queries or reviews them on the right.
 * The plugin registers itself as listener for the tree, search, tab, buttons and grid hyperlinks,
 * and hands most work to two lazily built handlers that receive the view, this plugin and the
 * subclass's entity names. State is shared through the model field "settleorg" and page cache keys
 * such as "org", "node" and "settleseq". Most actions first check that "settleorg" is filled.
 * Creating the record or changing the organisation runs the same sequence: currency, cached org,
 * views and the minimum settlement date.
 */
package kd.fi.arapcommon.service.settleconsole;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.arapcommon.helper.ArApLicenseServiceHelper;
import kd.fi.arapcommon.helper.InitHelper;
import kd.fi.arapcommon.helper.OrgHelper;
import kd.fi.arapcommon.service.helper.CommonSettleServiceHelper;

public abstract class SettleConsoleBasePlugin extends AbstractFormPlugin
    implements TreeNodeClickListener, SearchEnterListener, TabSelectListener {
  /**
   * Created on first use by getLeftTreeHandler and never reassigned, so one instance serves the
   * form for its lifetime.
   */
  private SettleConsoleLeftTreeHandler leftHandler;
  private SettleConsoleRightHandler rightHandler;

  @SuppressWarnings("unchecked")
  public void initialize() {
    super.initialize();
    // 结算组织F7过滤
    final OrgEdit orgCtrl = this.getControl("settleorg");
    orgCtrl.addBeforeF7SelectListener(
        new BeforeF7SelectListener() {

          @Override
          public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
            ListShowParameter showParameter =
                (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();

            // Recomputed on every F7 open. If orgs 1, 2 and 3 are authorized and only 2 has
            // finished initialisation, the lookup is limited to id in (2).
            List<Long> orgIdList = getOrgIdList();

            QFilter qFilter = new QFilter("id", "in", orgIdList);
            List<QFilter> filters = new ArrayList<QFilter>();
            filters.add(qFilter);
            showParameter.getListFilterParameter().getQFilters().addAll(filters);
          }
        });

    // Tree, search and tab are null-checked, so the layout may omit them. The buttons, label and
    // grids below are used without a check, so the form must define them.
    TreeView treeView = this.getControl("treeview");
    if (treeView != null) {
      treeView.addTreeNodeClickListener(this);
    }
    Search search = this.getControl("search");
    if (search != null) {
      search.addEnterListener(this);
    }
    Tab tab = this.getControl("tabap");
    if (tab != null) {
      tab.addTabSelectListener(this);
    }

    Button btn = this.getControl("settle");
    btn.addClickListener(this);
    // Building the right handler here fixes it to this view before it registers its own control
    // listeners.
    this.getRightHandler().addListeners();

    Label label = this.getControl("query");
    label.addClickListener(this);

    Button btn_check = this.getControl("checkverifybill");
    btn_check.addClickListener(this);

    Button btn_findbill = this.getControl("findbill");
    btn_findbill.addClickListener(this);

    Button btn_viewCurrent = this.getControl("viewcurrent");
    btn_viewCurrent.addClickListener(this);

    Button btn_viewHistory = this.getControl("viewhistory");
    btn_viewHistory.addClickListener(this);

    Button btn_refresh = this.getControl("refresh");
    btn_refresh.addClickListener(this);

    Button btn_clearing = this.getControl("clearing");
    btn_clearing.addClickListener(this);

    Button btn_resettle = this.getControl("resettle");
    btn_resettle.addClickListener(this);
    EntryGrid apGrid = this.getControl("mainbill");
    EntryGrid payGrid = this.getControl("asstbill");
    // Only clicks on the bill number column open a bill. The second grid does the same for
    // asst_billno, and billHyperClick tells the grids apart by that field name.
    apGrid.addHyperClickListener(
        new HyperLinkClickListener() {
          public void hyperLinkClick(HyperLinkClickEvent evt) {
            if (!"billno".equals(evt.getFieldName())) {
              return;
            }
            billHyperClick(evt.getFieldName(), evt.getRowIndex());
          }
        });
    payGrid.addHyperClickListener(
        new HyperLinkClickListener() {
          public void hyperLinkClick(HyperLinkClickEvent evt) {
            if (!"asst_billno".equals(evt.getFieldName())) {
              return;
            }
            billHyperClick(evt.getFieldName(), evt.getRowIndex());
          }
        });
  }

  /**
   * Only for app id "dhc", compared case-insensitively. The license is checked for the form's
   * entity under one of two main app ids chosen by isAr. Without a license the form is cancelled,
   * showing the license message and the form it supplies.
   */
  public void preOpenForm(PreOpenFormEventArgs e) {
    super.preOpenForm(e);
    String appId = e.getFormShowParameter().getAppId();
    if ("dhc".equalsIgnoreCase(appId)) {
      String formId = e.getFormShowParameter().getFormId();
      String entityName = FormMetadataCache.getFormConfig(formId).getEntityTypeId();
      String mainAppId = this.isAr() ? "/BBRH+122=39" : "+HKZHSKFXOX";
      LicenseCheckResult checkResult = ArApLicenseServiceHelper.check(mainAppId, entityName);
      if (!checkResult.getHasLicense()) {
        e.setCancel(true);
        e.setCancelMessage(checkResult.getMsg());
        e.setCancelFormShowParameter(checkResult.getCancelFormShowParameter());
      }
    }
  }

  /**
   * "billno" selects the mainbill columns id and billtype and the cache key "mainEntity". Any
   * other field name selects the asst_ columns and "asstEntity". For example, asstbill row 3 with
   * asst_billtype "ar_receivedbill" opens that form for row 3's asst_id, read-only, in a new main
   * tab.
   */
  private void billHyperClick(String operationKey, int index) {
    String entryEntity = "billno".equals(operationKey) ? "mainbill" : "asstbill";
    String formId = "billno".equals(operationKey) ? "mainEntity" : "asstEntity";
    String idEntity = "billno".equals(operationKey) ? "id" : "asst_id";
    String billtype = "billno".equals(operationKey) ? "billtype" : "asst_billtype";
    BillShowParameter param = new BillShowParameter();
    param.setPkId(getModel().getEntryEntity(entryEntity).get(index).get(idEntity));
    param.setStatus(OperationStatus.VIEW);
    param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
    String billTypeEntity =
        getModel().getEntryEntity(entryEntity).get(index).getString(billtype);
    // Paid and received bills open under the form named by the row's own bill type. Other rows use
    // the form id held in the page cache for their grid.
    if ("ap_paidbill".equals(billTypeEntity) || "ar_receivedbill".equals(billTypeEntity)) {
      param.setFormId(getModel().getEntryEntity(entryEntity).get(index).getString(billtype));
    } else {
      param.setFormId(getPageCache().get(formId));
    }
    getView().showForm(param);
  }

  /**
   * If no organisation could be defaulted, loading is skipped and only the clearing button is
   * hidden, which happens either way.
   */
  public void afterCreateNewData(EventObject e) {
    super.afterCreateNewData(e);
    this.setOrgValue();
    if (!this.validateOrgIsInitNull()) {
      this.setStandardCurrenyValue();
      this.setPageCacheAndButton();
      this.loadView();
    }
    getView().setVisible(Boolean.FALSE, new String[] {"clearing"});
  }

  /**
   * Returns true when no settlement organisation is selected; callers use it as the guard before
   * loading or acting.
   */
  private boolean validateOrgIsInitNull() {
    DynamicObject org = (DynamicObject) getModel().getValue("settleorg");
    return org == null;
  }

  public void afterBindData(EventObject e) {
    super.afterBindData(e);
    this.setShortCuts();
    this.lockSettleDate();
  }

  /**
   * The action payload is a list holding one list of shortcut items. The single item asks the
   * client to report ctrl+alt+r on key up, which returns through customEvent as "shortCuts".
   */
  private void setShortCuts() {
    JSONArray arrayItem = new JSONArray();
    JSONObject item = new JSONObject();
    item.put("type", "keyUp");
    item.put("shortCuts", "ctrl+alt+r");
    arrayItem.add(item);
    IFormView formView = this.getView();
    IClientViewProxy clientViewProxy = formView.getService(IClientViewProxy.class);
    JSONArray action = new JSONArray();
    action.add(arrayItem);

    clientViewProxy.addAction("setShortCuts", action);
  }

  public void customEvent(CustomEventArgs e) {
    super.customEvent(e);
    if (e.getEventName().equalsIgnoreCase("shortCuts")) {
      String key = e.getEventArgs();
      switch (key) {
        // The key codes for ctrl, alt and R, as sent back for the registered shortcut.
        case "[17,18,82]":
          long userId = RequestContext.get().getCurrUserId();
          String cacheKey = isAr() ? "ar_manualSettleNextHide" : "ap_manualSettleNextHide";
          // Writing "0" to the per-user setting, keyed separately for AR and AP, is what the
          // success message reports as restoring the settle operation confirmation.
          boolean manualSettleNextHideRes = UserConfigServiceHelper.setSetting(userId, cacheKey, "0");
          if (manualSettleNextHideRes) {
            this.getView().showSuccessNotification(ResManager.loadKDString("“结算操作确认”恢复成功。", "SettleConsoleBasePlugin_0", "fi-arapcommon", new Object[0]));
          } else {
            this.getView().showErrorNotification(ResManager.loadKDString("“结算操作确认”恢复失败。", "SettleConsoleBasePlugin_1", "fi-arapcommon", new Object[0]));
          }
          break;
      }
    }
  }

  /**
   * True only for exactly "ar_init"; any other init entity name is treated as AP.
   */
  protected boolean isAr() {
    return "ar_init".equals(this.getInitEntityName());
  }

  /**
   * The organisation guard comes before the key lookup, so no button acts without an organisation.
   * Keys are lowercased before matching the cases below.
   */
  public void click(EventObject evt) {
    if (this.validateOrgIsInitNull()) {
      this.getView().showTipNotification(ResManager.loadKDString("结算组织条件不能为空。", "SettleConsoleBasePlugin_2", "fi-arapcommon", new Object[0]));
      return;
    }
    Control c = (Control) evt.getSource();
    String key = c.getKey().toLowerCase();

    switch (key) {
      case "settle":
        // The view is reloaded only when the handler reports success; a failed settle or clearing
        // leaves the tree and grids as they were.
        boolean settle = this.getRightHandler().settle();
        if (settle) {
          refreshView();
        }
        break;
      case "clearing":
        boolean clearing = this.getRightHandler().clearing();
        if (clearing) {
          refreshView();
        }
        break;
      case "query":
        this.getRightHandler().query();
        break;
      case "checkverifybill":
        this.getRightHandler().billCheck();
        break;
      case "findbill":
        this.getRightHandler().billCheck();
        break;
      case "refresh":
        refreshView();
        break;
      case "viewcurrent":
        // Uses the cached "org" and "settleseq". A null result means no settlement record matches,
        // which is shown as a tip instead of opening a list.
        ListShowParameter listShowParameter =
            CommonSettleServiceHelper.getViewCurrentSettleRecordParam(this.getSettleRecordEntity(),this.getPageCache().get("org"),this.getPageCache().get("settleseq"));
        if (listShowParameter != null) {
          getView().showForm(listShowParameter);
        } else {
          this.getView().showTipNotification(ResManager.loadKDString("本次结算未生成结算记录。", "SettleConsoleBasePlugin_3", "fi-arapcommon", new Object[0]));
        }
        break;
      case "viewhistory":
        ListShowParameter historyListShowParameter =
            CommonSettleServiceHelper.getViewHistorySettleRecordParam(this.getSettleRecordEntity(),this.getPageCache().get("org"));
        getView().showForm(historyListShowParameter);
        break;
      case "resettle":
        this.openReSettlePage();
        break;
      default:
        break;
    }
  }

  public void propertyChanged(PropertyChangedArgs e) {
    super.propertyChanged(e);
    String name = e.getProperty().getName();
    // Only the first change entry is read, which assumes the event carries at least one.
    ChangeData[] changeData = e.getChangeSet();
    Object newValue = changeData[0].getNewValue();
    Object oldValue = changeData[0].getOldValue();
    switch (name) {
      case "settleorg":
        // Clearing the organisation puts the old value back before currency, cache, date limit and
        // views are recomputed from it.
        this.validateOrg(oldValue, newValue);
        this.setStandardCurrenyValue();
        this.setPageCacheAndButton();
        this.lockSettleDate();
        refreshView();
        break;
      case "pagedisplay":
      case "matchcondition":
      case "issettlable":
        this.refreshView();
        break;
      case "asstactype":
        this.validateAsstactType(oldValue, newValue);
        this.refreshView();
        break;
      // Fields not handled here are passed to the right handler.
      default:
        getRightHandler().propertyChanged(e);
    }
  }

  public void treeNodeClick(TreeNodeEvent evt) {
    String nodeId = evt.getNodeId().toString();
    // The node id is cached under "node" before the right handler recounts, resets its filters and
    // refills the grids.
    getPageCache().put("node", nodeId);
    getRightHandler().setCountValue();
    getRightHandler().resetFilter();
    getRightHandler().fillGridValue();
    // Refilled grids bring new rows, so the clearing tab's per-row disabling is applied again.
    refreshClearingTab();
    this.setButtonVisible();
  }

  public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
    this.getRightHandler().closedCallBack(closedCallBackEvent);
  }

  public void search(SearchEnterEvent evt) {
    if (!this.validateOrgIsInitNull()) {
      this.getLeftTreeHandler().search(evt);
    }
  }

  public void tabSelected(TabSelectEvent evt) {
    evt.getTabKey();
    // Any tab switch reloads the view, and refreshClearingTab then picks the buttons for the
    // selected tab.
    refreshView();
  }

  private SettleConsoleLeftTreeHandler getLeftTreeHandler() {
    if (this.leftHandler == null) {
      this.leftHandler =
          new SettleConsoleLeftTreeHandler(
              this.getView(), this, this.getEntityName(), this.getInitEntityName());
    }
    return this.leftHandler;
  }

  private SettleConsoleRightHandler getRightHandler() {
    if (this.rightHandler == null) {
      this.rightHandler =
          new SettleConsoleRightHandler(
              this.getView(), this, this.getEntityName(), this.getInitEntityName());
    }
    return this.rightHandler;
  }

  private void loadView() {
    refreshView();
  }

  /**
   * Does nothing without an organisation. Entity numbers are cached in the right handler before
   * the tree reloads, and tab-specific visibility is applied last.
   */
  private void refreshView() {
    if (this.validateOrgIsInitNull()) {
      return;
    }
    this.cacheSettleRelation();
    this.getLeftTreeHandler().loadTreeView();
    this.refreshClearingTab();
  }

  private void refreshClearingTab() {
    Tab tab = (Tab) getView().getControl("tabap");
    String currentTab = tab.getCurrentTab();
    // On the two clearing tabs, settle and adv_asstbill are hidden, clearing is shown, and the
    // current settle amounts are locked on every existing mainbill row. Other tabs switch
    // visibility back but leave cell enablement alone.
    if ("recclearing".equals(currentTab) || "payclearing".equals(currentTab)) {
      getView().setVisible(Boolean.FALSE, new String[] {"adv_asstbill", "settle"});
      getView().setVisible(Boolean.TRUE, new String[] {"clearing"});
      int entryRowCount = getModel().getEntryRowCount("mainbill");
      for (int i = 0; i < entryRowCount; i++) {
        getView().setEnable(Boolean.FALSE, i, new String[] {"cursettleamt", "cursettlelocamt"});
      }
    } else {
      getView().setVisible(Boolean.TRUE, new String[] {"adv_asstbill", "settle"});
      getView().setVisible(Boolean.FALSE, new String[] {"clearing"});
    }
  }

  private void cacheSettleRelation() {
    this.getRightHandler().cacheEntityNum();
  }

  /**
   * Prefers the login organisation when it is allowed. With the list [101, 205], org 205 is kept,
   * while org 300 falls back to 101. An empty list leaves "settleorg" unset, so afterCreateNewData
   * skips loading.
   */
  private void setOrgValue() {
    List<Long> orgIdList = getOrgIdList();
    if (orgIdList.size() > 0) {
      long orgId = RequestContext.get().getOrgId();
      if (orgIdList.contains(orgId)) {
        this.getModel().setValue("settleorg", Long.valueOf(orgId));

      } else {
        this.getModel().setValue("settleorg", orgIdList.get(0));
      }
    }
  }

  /**
   * A cleared organisation is restored to the previous value, so the field cannot be emptied by
   * the user.
   */
  private void validateOrg(Object oldValue, Object newValue) {
    if (newValue == null) {
      this.getModel().setValue("settleorg", oldValue);
    }
  }

  /**
   * An empty or null counterparty type is restored to the previous value; the new value is
   * expected to be a String.
   */
  private void validateAsstactType(Object oldValue, Object newValue) {
    if (StringUtils.isEmpty((String) newValue)) {
      this.getModel().setValue("asstactype", oldValue);
    }
  }

  /**
   * Reads the standard currency from the init record of the selected organisation, so "settleorg"
   * must be filled.
   */
  private void setStandardCurrenyValue() {
    DynamicObject org = (DynamicObject) getModel().getValue("settleorg");
    InitHelper init = new InitHelper(org.getLong("id"), this.getInitEntityName());
    this.getModel().setValue("standardcurrency", init.getStandardCurrency());
  }

  /**
   * viewcurrent is hidden whenever the organisation is set. The cached "org" string is what the
   * viewcurrent and viewhistory actions pass to the helper.
   */
  private void setPageCacheAndButton() {
    this.getView().setVisible(Boolean.FALSE, new String[] {"viewcurrent"});
    DynamicObject org = (DynamicObject) getModel().getValue("settleorg");
    getPageCache().put("org", org.getPkValue().toString());
  }

  /**
   * Starts from organisations authorized for app "ap" when the init entity is "ap_init", otherwise
   * "ar". It keeps only those with an init record marked finished. With authorized [1, 2, 3] and
   * finished inits for 2 and 3, the result is [2, 3]. An empty authorized list is returned as it
   * is.
   */
  private List<Long> getOrgIdList() {
    List<Long> orgIds =
        OrgHelper.getAuthorizedBankOrgIds(
            "ap_init".equals(this.getInitEntityName()) ? "ap" : "ar",
            this.getView().getEntityId(),
            "47150e89000000ac");
    if (orgIds.size() > 0) {
      DynamicObjectCollection initOrgs =
          QueryServiceHelper.query(
              this.getInitEntityName(),
              "id,org",
              new QFilter[] {
                new QFilter("isfinishinit", "=", Boolean.TRUE),
                new QFilter("org", "in", orgIds)
              });
      orgIds.clear();
      for (DynamicObject org : initOrgs) {
        orgIds.add(org.getLong("org"));
      }
    }
    return orgIds;
  }

  /**
   * 结算日期不早于当前处理日期（无当前日期时取启用日期）
   */
  public void lockSettleDate() {
    IDataModel m = getModel();
    InitHelper init = null;
    DynamicObject org = (DynamicObject) m.getValue("settleorg");
    if (org != null) {
      // The init entity is chosen by isAr rather than read from getInitEntityName.
      if (this.isAr()) {
        init = new InitHelper(org.getLong("id"), "ar_init");
      } else {
        init = new InitHelper(org.getLong("id"), "ap_init");
      }
      Date currentDate = init.getCurrentDate();
      // Falls back to the start date when no current date is set. Without an organisation no
      // minimum date is applied.
      if (ObjectUtils.isEmpty(currentDate)) {
    	  currentDate = init.getStartDate();
      }
      DateTimeEdit settledate = this.getControl("settledate");
      settledate.setMinDate(currentDate);
    }
  }

  /**
   * Passed to both handlers as the bill entity they work on.
   */
  protected abstract String getEntityName();

  /**
   * Drives the AR/AP choice, the organisation list, the init lookups and the handlers.
   */
  protected abstract String getInitEntityName();

  /**
   * Record entity listed by the viewcurrent and viewhistory actions.
   */
  protected abstract String getSettleRecordEntity();

  /**
   * Runs after each tree node click and collapses the amount and filter panels.
   */
  private void setButtonVisible() {
    Container amountPanel = this.getControl("flexpanelap4");
    amountPanel.setCollapse(true);

    Container filterPanel = this.getControl("fieldsetpanelap");
    filterPanel.setCollapse(true);
  }

  /**
   * Opens the fixed form "ap_resettle" as a modal in add-new state. No close callback is set on
   * the parameter here.
   */
  public void openReSettlePage() {
    FormShowParameter parameter = new FormShowParameter();
    parameter.getOpenStyle().setShowType(ShowType.Modal);
    parameter.setStatus(OperationStatus.ADDNEW);
    parameter.setFormId("ap_resettle");
    this.getView().showForm(parameter);
  }
}
