/*
 * Handles freeze and unfreeze on the bill list. Before the operation it cancels when the selected
 * bills belong to more than one org. Afterwards it collects the ids of the bills that succeeded
 * and loads them with the fields the provider's selector names. It then builds a FreezeVO and
 * either opens the reason dialog "ap_freezelist" as a modal form, or writes the freeze state onto
 * headers and entries and saves it. The log button accepts exactly one selected row.
 */
package kd.fi.arapcommon.service.freeze;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.enums.FreezeStateEnum;
import kd.fi.arapcommon.service.freeze.selector.FreezeListFactory;
import kd.fi.arapcommon.service.freeze.selector.IFreezeListProvider;
import kd.fi.arapcommon.service.freeze.template.AbstractBillFreezeBase;
import kd.fi.arapcommon.service.freeze.vo.FreezeVO;

/**
 * 付款申请单应付单收款单付款单 冻结形态列表基类
 *
 */
@Deprecated
public abstract class BillFreezeListBase extends AbstractBillFreezeBase {

	/**
	 * 注册监听事件
	 */
	@Override
    public void registerListener(EventObject e) {
		super.registerListener(e);
        this.addItemClickListeners(getBarSearchLogEntity());
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);

		// The cast requires the operation source to be an AbstractOperate.
		AbstractOperate op = (AbstractOperate) args.getSource();

		String key = op.getOperateKey();

		// 列表校验
		BillList billList = this.getView().getControl("billlistap");
		ListSelectedRowCollection selectedRows = billList.getSelectedRows();
		Object[] pks = selectedRows.getPrimaryKeyValues();

		// The org check runs only when rows are selected and the key is freeze or unfreeze; other
		// operations pass through unchanged.
		if (pks.length > 0 && ("freeze".equals(key) || "unfreeze".equals(key))) {
			// The full bills are loaded because only the primary keys are known from the list
			// selection.
			DynamicObject[] bills = BusinessDataServiceHelper.load(selectedRows.getPrimaryKeyValues(), billList.getEntityType());

			if (bills.length < 1) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据。", "BillFreezeListBase_0", "fi-arapcommon"));
				args.setCancel(true);
				return;
			}

			// The first bill's org is the reference. For example, orgs 100, 100, 200 stop at the
			// third bill, show the error with the localized operation name and cancel the whole
			// operation.
			long orgId = bills[0].getLong(this.getOrgEntity() + ".id");
			for (DynamicObject bill : bills) {
				if (bill.getLong(this.getOrgEntity() + ".id") != orgId) {
					String msg = "freeze".equals(key) ? ResManager.loadKDString("冻结", "BillFreezeListBase_1", "fi-arapcommon") : ResManager.loadKDString("解冻",
							"BillFreezeListBase_2", "fi-arapcommon");
					this.getView().showErrorNotification(
							String.format(ResManager.loadKDString("请选择相同组织的单据进行%s操作。", "BillFreezeListBase_3", "fi-arapcommon"), msg));
					args.setCancel(true);
					return;
				}
			}

		}
	}

	/**
	 * 列表工具栏点击事件
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);

		String key = evt.getItemKey();

		if (getBarSearchLogEntity().equals(key)) {
			// 冻结解冻记录
            IListView listview = ( IListView ) this.getView();
			ListSelectedRowCollection selectedRows = listview.getSelectedRows();

			// Zero selected rows and more than one selected row are refused with different tips,
			// because the log lookup needs a single bill.
			if (selectedRows.size() == 0) {
                listview.showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "BillFreezeListBase_4", "fi-arapcommon"));
				return;
			} else if (selectedRows.size() != 1) {
                listview.showTipNotification(ResManager.loadKDString("请选择单条数据联查。", "BillFreezeListBase_5", "fi-arapcommon"));
				return;
			}

			// 联查冻结解冻记录
            searchFreezeLog(Collections.singletonList(String.valueOf(selectedRows.get(0).getPrimaryKeyValue())));
            return;
        }
    }

	/**
	 * 列表界面操作完执行方法
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);

		String key = args.getOperateKey();

		if (args.getOperationResult() == null) {
			return;
		}

		if ("freeze".equals(key) || "unfreeze".equals(key)) {
			OperationResult operationResult = args.getOperationResult();
			// When nothing succeeded there is nothing to record, so the method returns.
			if (!operationResult.isSuccess() && operationResult.getSuccessPkIds().size() < 1) {
				return;
			}

            IListView listview = ( IListView ) this.getView();
			ListSelectedRowCollection listSelectedRowCollection = listview.getSelectedRows();
			List<Object> ids = new ArrayList<>(listSelectedRowCollection.size());
			// 是否显示错误消息
			boolean isShowErrorMessage = true;

			// On partial success only the successful primary keys are used and the error message
			// is hidden; on full success every selected row's key is used.
			if (!operationResult.isSuccess() && operationResult.getSuccessPkIds().size() > 0) {// 部分成功
				// 操作提示区域不展示提示信息
				List<Object> sucPKIds = operationResult.getSuccessPkIds();
				for (Object sucPKId : sucPKIds) {
					ids.add(sucPKId);
				}
				isShowErrorMessage = false;
			} else {// 全部成功
				for (ListSelectedRow listSelectedRow : listSelectedRowCollection) {
					ids.add(listSelectedRow.getPrimaryKeyValue());
				}
			}

			// 是否启用明细
			boolean isEntryShow = false;
			// 付款申请单默认启用明细
			if ("ap_payapply".equals(listview.getBillFormId())) {
				isEntryShow = true;
			}

            FreezeVO freezeVO = new FreezeVO();
			freezeVO.setEntryFreeze(false);
			freezeVO.setFreezeOpKey(key);
			freezeVO.setEntryShow(isEntryShow);
			freezeVO.setPkIds(ids);
			freezeVO.setEntryEntity(getEntryEntity());
			freezeVO.setOpType("manual");
            freezeVO.setBillEntity(listview.getBillFormId());
            // The provider is chosen by bill entity id, and its selector fields depend on the
            // entry-freeze flag, which is false here.
            IFreezeListProvider freezeListProvider = FreezeListFactory.getFreezeListProvider(freezeVO.getBillEntity());

            List<String> selector = freezeListProvider.billConvertLogSelector(freezeVO.isEntryFreeze());
            QFilter qFilter = new QFilter("id", "in", freezeVO.getPkIds());
            DynamicObject[] bills = BusinessDataServiceHelper.load(freezeVO.getBillEntity(), String.join(",", selector), new QFilter[]{qFilter});
            // The org comes from the first loaded bill; beforeDoOperation has already required one
            // org for freeze and unfreeze.
            long orgId = bills[0].getLong(getOrgEntity() + ".id");
            freezeVO.setBills(Arrays.asList(bills));
            freezeVO.setOrgId(orgId);

            if ("freeze".equals(key)) {
                // 冻结
                freezeDispose(freezeVO, isShowErrorMessage, operationResult);
            }
            if ("unfreeze".equals(key)) {
                // 解冻
                freezeDispose(freezeVO, isShowErrorMessage, operationResult);
            }
		}

	}

    /**
     * Freeze maps to ALLFREEZE and any other key to UNFREEZE; the reason parameter of the bill's
     * org then decides between the dialog and direct saving.
     */
    private void freezeDispose(FreezeVO freezeVO, boolean isShowErrorMessage, OperationResult operationResult) {

        String freezeState = "freeze".equals(freezeVO.getFreezeOpKey()) ? FreezeStateEnum.ALLFREEZE.getValue() : FreezeStateEnum.UNFREEZE.getValue();

        freezeVO.setFreezeState(freezeState);

		if (("freeze".equals(freezeVO.getFreezeOpKey()) && getFreezeWhySysParam(freezeVO.getOrgId())) ||
				("unfreeze".equals(freezeVO.getFreezeOpKey()) && getUnFreezeWhySysParam(freezeVO.getOrgId()))) {
			// Passing isShowErrorMessage means that on partial success the operation result hides
			// its own message while the dialog is open.
			operationResult.setShowMessage(isShowErrorMessage);

			FormShowParameter fsp = new FormShowParameter();
			fsp.setFormId("ap_freezelist");
			fsp.getOpenStyle().setShowType(ShowType.Modal);
			// The dialog receives the whole VO; the "bar_freeze" close callback returns its result
			// to this plugin.
			fsp.setCustomParam("freezeVO", freezeVO);

			// Only the unfreeze dialog gets a custom caption; the freeze dialog keeps the form's
			// default caption.
			if (FreezeStateEnum.UNFREEZE.getValue().equals(freezeState)) {
				fsp.setCaption(ResManager.loadKDString("解冻信息", "BillFreezeListBase_6", "fi-arapcommon"));
			}

			// 关闭回调
			CloseCallBack closeCallBack = new CloseCallBack(this, "bar_freeze");
			fsp.setCloseCallBack(closeCallBack);

            this.getView().showForm(fsp);
            return;
        }

        // 不启用冻结解冻原因
        for (DynamicObject bill : freezeVO.getBills()) {
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection(getEntryEntity());
            for (DynamicObject entry : entrys) {
                entry.set(getEntryFreezeStateEntity(), freezeState);
            }
            bill.set(getFreezeStateEntity(), freezeState);
        }
        updateBillFreezeState(freezeVO);
    }


}
