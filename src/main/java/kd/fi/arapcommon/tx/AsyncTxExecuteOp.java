/*
 * Operation plugin that re-runs asynchronous transaction records in the err state. It loads the
 * record fields needed, and a validator rejects any record not in err state. Each record then runs
 * in its own new transaction before the operation's main transaction. On failure, that transaction
 * is rolled back, the error is recorded in another new transaction, and the record's id is later
 * removed from the reported successes.
 */
package kd.fi.arapcommon.tx;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 异步事务处理器，执行err状态的异步事务
 */
@Deprecated
public class AsyncTxExecuteOp extends AbstractOperationServicePlugIn {

	private static final Log logger = LogFactory.getLog(AsyncTxExecuteOp.class);

	/**
	 * Filled in beforeExecuteOperationTransaction and read in afterExecuteOperationTransaction, so
	 * the instance carries it between the two phases of one operation.
	 */
	private List<Object> failedPks = new ArrayList<>();

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		// The validator reads state; the other fields are loaded for the records that parseAsyncTx
		// receives.
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("id");
		fieldKeys.add("group");
		fieldKeys.add("action");
		fieldKeys.add("task");
		fieldKeys.add("xid");
		fieldKeys.add("executeclass");
		fieldKeys.add("params");
		fieldKeys.add("params_tag");
		fieldKeys.add("createtime");
		fieldKeys.add("executetimes");
		fieldKeys.add("state");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		
		AbstractValidator validator = new AbstractValidator() {
			@Override
			public void validate() {
				for (ExtendedDataEntity dataEntity : dataEntities) {
					DynamicObject info = dataEntity.getDataEntity();
					// A null or any other state adds an error for that record.
					if (!"err".equals(info.getString("state"))) {
						this.addErrorMessage(dataEntity, "only err state tx should be executed by schedule");
					}
				}
			}
		};
		e.addValidator(validator); // 限制只能执行err状态的异步事务
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		// Because each record runs in its own new transaction, one failure does not undo records
		// processed before it.
		for(DynamicObject txObj : e.getDataEntities()){ // 只执行选中的记录
			try (TXHandle t = TX.requiresNew()) { // 事务的传播特性修改为“独立事务”，防止业务发生错误后将本次事务回滚
				AsyncTxService asyncTxService = new AsyncTxService();
				AsyncTx asyncTx = asyncTxService.parseAsyncTx(txObj);

				try {
					asyncTxService.execute(asyncTx); // 执行失败时直接抛出异常
					asyncTxService.handleSuccess(asyncTx); // 记录成功状态
				} catch (Exception exc) {
					t.markRollback(); // mark rollback to prevent case that the inner transaction logic commit some thing.
					try (TXHandle errorRecordTx = TX.requiresNew()) { // 事务的传播特性修改为“独立事务”，防止业务发生错误后将本次事务回滚
						// Although this is nested inside the handle marked for rollback, the
						// separate transaction lets the failure record persist.
						asyncTxService.handleException(asyncTx, exc); // 记录失败状态
					}
					// Example: of three records, if the second throws, only its pk is added here,
					// while the first and third still commit.
					failedPks.add(txObj.getPkValue());
				}
			}
		}
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);

		List<Object> successPkIds = this.getOperationResult().getSuccessPkIds();
		// Ids of records whose execution threw are removed, so only records that executed
		// successfully remain reported.
		successPkIds.removeAll(failedPks);	
	}
	
}
