/*
 * Serves as the list plugin for settlement schemes run through RPA; each subclass supplies the
 * scheme entity and the log entity it works on. A license check on the group in groupNumber guards
 * three points: preOpenForm cancels opening the list, setFilter adds a filter that matches no
 * rows, and beforeDoOperation blocks the "new" operation. The "viewlog" toolbar item opens the log
 * list for exactly one selected scheme and passes it that scheme's org ids and primary key. After
 * a successful "settle" operation, a success notice appears only when no selected scheme is
 * disabled.
 */
package kd.fi.arapcommon.form;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;

/**
 *<p>
 *以rpa的方式核销时，给出的方案列表插件
 *</p>
 *
 */
public abstract class AbstractRPASettleSchemeList extends AbstractListPlugin {
    
    private final static Log logger = LogFactory.getLog( AbstractRPASettleSchemeList.class );
    /**
     * License group id passed unchanged to checkPerformGroup in beforeDoOperation, setFilter and
     * preOpenForm.
     */
    private final static String groupNumber = "PRO_ISR";
    
    
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }
    

    
    
    
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        
        String key = evt.getItemKey();
        
        // The log view needs exactly one selected row: zero rows or more than one shows a tip and
        // opens nothing.
        if("viewlog".equals(key)) {
            //核销日志
            BillList list = (BillList) this.getView().getControl("billlistap");
            ListSelectedRowCollection selectedRows = list.getSelectedRows();
            logger.info("选中行selectedRows:"+selectedRows.size());
            
            Object[] primaryKeys = selectedRows.getPrimaryKeyValues();
            logger.info("选中行primaryKeys数组:"+primaryKeys.length);

            if(primaryKeys.length == 0) {
                getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "AbstractRPASettleSchemeList_0",
                    "fi-arapcommon", new Object[0]));
            }else if(primaryKeys.length >1) {
                getView().showTipNotification(ResManager.loadKDString("请选择单条数据联查。", "AbstractRPASettleSchemeList_1",
                    "fi-arapcommon", new Object[0]));
            } else {
                 
                // Only the orgentry.org field is loaded, and the filter holds the single selected
                // key, so index 0 below is that scheme.
                DynamicObject[] rpaSchemes = BusinessDataServiceHelper.load(
                    this.settleSchemeEntity(),"orgentry.org",
                    new QFilter[] {new QFilter("id","in",primaryKeys)});
                
    
                
                DynamicObjectCollection orgEntrys = rpaSchemes[0].getDynamicObjectCollection("orgentry");
               
                // Takes one org id string per org entry row; the list goes to the log form as
                // custom parameter "orgIds", alongside "schemePk".
                List<String> orgIds =
                    orgEntrys.stream().map(orgEntry->orgEntry.getString("org.id")).collect(Collectors.toList());
               
                ListShowParameter listShowParameter = new ListShowParameter();
                
                Map<String, Object> customParams = new HashMap<String,Object>();
                customParams.put("orgIds", orgIds);
                listShowParameter.setCustomParams(customParams);;
                
                listShowParameter.setBillFormId(this.settleLogEntity());
                listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                
                // The cast assumes the row's primary key is a Long; it is the same key used for
                // the load above.
                long pk = (long)selectedRows.get(0).getPrimaryKeyValue();
                listShowParameter.setCustomParam("schemePk", pk);
                
                this.getView().showForm(listShowParameter);
            }
           
            
           
        }
        
    }
    

    
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        
        // Only a successful "settle" operation leads on to the notice; other operations and failed
        // settles do nothing here.
        if("settle".equals(args.getOperateKey()) && args.getOperationResult().isSuccess()) {
            
            BillList list = (BillList) this.getView().getControl("billlistap");
            ListSelectedRowCollection selectedRows = list.getSelectedRows();
            
            if(selectedRows != null) {
                Object[] pks = selectedRows.getPrimaryKeyValues();
                // Schemes are read through the cache by the selected keys; for example, if one of
                // two selected schemes has enable false, the loop returns and no success notice is
                // shown.
                Map<Object, DynamicObject> schemeMap = BusinessDataServiceHelper.loadFromCache(pks, this.settleSchemeEntity());
                
                for(Map.Entry<Object, DynamicObject> entry:schemeMap.entrySet()) { 
                    DynamicObject scheme = entry.getValue();
                    boolean enable = scheme.getBoolean("enable");
                    
                    if(!enable) {
                        return;
                    }
                }
                
                
                
            }
            
            
            
            // Reached when every selected scheme is enabled or when the selection is null.
            this.getView().showSuccessNotification(ResManager.loadKDString("结算方案执行成功。", "AbstractRPASettleSchemeList_2",
                "fi-arapcommon", new Object[0]));
            
        }
    }
    
    /**
     * settleSchemeEntity names the entity loaded for schemes; settleLogEntity is the bill form id
     * of the log list opened by viewlog.
     */
    protected abstract String  settleSchemeEntity();
    protected abstract String  settleLogEntity();
    
    
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        AbstractOperate op = (AbstractOperate)e.getSource();
        String operateKey = op.getOperateKey();
        // Only the "new" operation is license-checked; without the license the message is shown
        // and the operation is cancelled.
        if("new".equals(operateKey)) {
            LicenseCheckResult result = LicenseServiceHelper.checkPerformGroup(groupNumber);
            if (!result.getHasLicense()) {
                this.getView().showMessage(result.getMsg());
                e.setCancel(true);
            }
        }
    }
    
    

    
    
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        
        // 这里的业务权限不是用户有没有访问菜单权限，而是用户是否有这个权益组的权益，如果没有，就不能查询到它可见的结算单据。
         LicenseCheckResult result = LicenseServiceHelper.checkPerformGroup(groupNumber);
         if (!result.getHasLicense()) {
             
             this.getView().showMessage(result.getMsg());
             
             // The condition "1 != 1" is always false, so the list query returns no rows while the
             // message explains why.
             e.getQFilters().add(new QFilter("1", "!=", "1"));
         
         }
    }
    
    
    @Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
		
		LicenseCheckResult result = LicenseServiceHelper.checkPerformGroup(groupNumber);
        // Cancelling here stops the list from opening and shows the license message and the cancel
        // form parameter from the check result.
        if (!result.getHasLicense()) {
            e.setCancel(true);
            e.setCancelMessage(result.getMsg());
           e.setCancelFormShowParameter(result.getCancelFormShowParameter());
        }
		
		
		
	}

}
