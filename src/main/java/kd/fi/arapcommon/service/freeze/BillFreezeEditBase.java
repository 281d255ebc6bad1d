/*
 * Handles freeze and unfreeze on the edit form of a single bill. After a successful operation it
 * packs the open bill into a FreezeVO and passes it to the inherited freezeDispose. Entry-level
 * operations first check the selected entry rows, then add their ids to the same VO. A toolbar
 * click on the log item opens the freeze log for this bill. Subclasses supply the entry toolbar
 * key and any extra validation message.
 */
package kd.fi.arapcommon.service.freeze;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.fi.arapcommon.service.freeze.template.AbstractBillFreezeBase;
import kd.fi.arapcommon.service.freeze.vo.FreezeVO;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 * 付款申请单应付单收款单付款单 冻结形态表单基类
 *
 */
@Deprecated
public abstract class BillFreezeEditBase extends AbstractBillFreezeBase {

	@Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both toolbars are registered so that itemClick also receives clicks from the log button
        // and the entry toolbar.
        this.addItemClickListeners(getBarSearchLogEntity());
        this.addItemClickListeners(getEntryToolEntity());
	}

    /**
     * 主表工具栏点击事件
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        IDataModel model = this.getModel();
        DynamicObject bill = model.getDataEntity();
        if (getBarSearchLogEntity().equals(key)) {
            // The log lookup takes string ids, so the bill's id is read as a string and wrapped in
            // a one-element list.
            searchFreezeLog(Collections.singletonList(bill.getString("id")));
        }
    }

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);

        // A missing or failed result ends the method here, so an operation that did not succeed
        // produces no freeze record and opens no dialog.
        if (args.getOperationResult() == null || !args.getOperationResult().isSuccess()) {
            return;
        }

		String key = args.getOperateKey();

        IDataModel model = this.getModel();
		DynamicObject bill = model.getDataEntity();

		// 是否选择明细
		boolean isEntryFreeze = false;
		// 是否启用明细
		boolean isEntryShow = false;

		// Only the payment application entity turns on entry display; every other entity keeps it
		// false.
		if ("ap_payapply".equals(this.getView().getEntityId())) {
			isEntryShow = true;
		}

        // These VO fields serve both whole-bill and entry-level operations; enrtyFreeze later
        // overrides the two entry flags.
        FreezeVO freezeVO = new FreezeVO();
        freezeVO.setEntryFreeze(isEntryFreeze);
        freezeVO.setFreezeOpKey(key);
        freezeVO.setEntryShow( isEntryShow);
        freezeVO.setPkIds(Collections.singletonList(bill.getLong("id")));
        freezeVO.setEntryEntity(getEntryEntity());
        freezeVO.setOpType("manual");
        freezeVO.setBillEntity(this.getView().getEntityId());
        // The org id is read through a dotted path; for example, if getOrgEntity returns "org",
        // the property read is "org.id".
        freezeVO.setOrgId(bill.getLong(getOrgEntity() + ".id"));

        if ("freeze".equals(key)) {
			// 冻结
			freezeDispose(freezeVO);
		}
		if ("unfreeze".equals(key)) {
			// 解冻
			freezeDispose(freezeVO);

		}

		// 反审核后单据自动解冻，给出解冻提示信息。
		if ("unaudit".equals(key) && EmptyUtils.isNotEmpty(args.getOperationResult().getMessage())) {
            // The notification stays for 5 * 1000 = 5000 ms, and the refresh then reloads the bill
            // so the form shows the unfrozen state.
            this.getView().showSuccessNotification(args.getOperationResult().getMessage(), 5 * 1000);
			this.getView().invokeOperation("refresh");
		}

		if ("m_freeze".equals(key) || "m_unfreeze".equals(key)) {
			// 明细级冻结解冻
			enrtyFreeze(freezeVO);
		}
	}

    /**
     * 明细级冻结解冻
     */
    private void enrtyFreeze(FreezeVO freezeVO) {
        // The validator shows its own tip message before returning false, so nothing more is shown
        // here.
        if (!entryValidator(freezeVO.getFreezeOpKey())) {
            return;
        }
        EntryGrid entryGrid = this.getControl(getEntryEntity());
        int[] selectRows = entryGrid.getSelectRows();
        IDataModel model = this.getModel();
        // Selected row indexes are turned into entry ids in selection order; for example, selected
        // rows {0, 2} give the ids of the first and third entries.
        List<Long> entryIds = new ArrayList<>(selectRows.length);
        for (int i = 0; i < selectRows.length; i++) {
            DynamicObject row = model.getEntryRowEntity(getEntryEntity(), selectRows[i]);
            entryIds.add(row.getLong("id"));
        }

        // This replaces the false entry flags set in afterDoOperation, so the VO now marks an
        // entry-level operation.
        freezeVO.setEntryShow(true);
        freezeVO.setEntryFreeze(true);
        freezeVO.setEntryIds(entryIds);
        freezeDispose(freezeVO);
    }

	/**
     *  明细级操作选择校验
     *
     */
    private boolean entryValidator(String opKey) {
        EntryGrid entryGrid = this.getControl(getEntryEntity());
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一条明细行数据。", "BillFreezeEditBase_0", "fi-arapcommon"));
            return false;
        }
        String msg = onAddValidators(opKey);
        // A null or empty message from the subclass lets the operation go on; any other text is
        // shown as a tip and blocks it.
        if (EmptyUtils.isEmpty(msg)) {
            return true;
        }
        this.getView().showTipNotification(msg);
        return false;
    }

    /**
     * 返回明细实体标识
     *
     * @return 明细工具栏实体标识
     */
    protected abstract String getEntryToolEntity();

	/**
	 * 返回自定义校验提示消息
	 *
	 * @param opKey 操作类型
	 * @return java.lang.String
	 */
	protected abstract String onAddValidators(String opKey);

}
