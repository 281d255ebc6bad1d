/*
 * Scheduled health-check job that re-runs a set of ap_healthcheck records and stores each one's
 * outcome. execute reads the record ids, a JSON filter and an org id from the job parameters,
 * loads the records and resets their report fields from the filter. It then submits one worker per
 * record to the pool shared with DataCheckHandler and waits for all of them. Each worker holds a
 * per-record mutex while it runs a check through DataCheckUtils, writes status, detail and
 * abnormal-bill entry rows, and saves the record. size and currentIndex are shared by all workers
 * for progress reporting.
 */
package kd.fi.arapcommon.check.base;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.botp.CRCondition;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.MessageHandler;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.fi.arapcommon.enums.CheckStatusEnum;
import kd.fi.arapcommon.enums.ExecutionStatusEnum;
import kd.fi.arapcommon.helper.MutexLockHelper;
import kd.fi.arapcommon.util.DataCheckUtils;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.InstantUtils;
import kd.fi.arapcommon.util.JsonUtils;

/**
 * 健康巡查任务
 *
 */
public class DataCheckTask extends AbstractTask {

	private static final Log LOG = LogFactory.getLog(DataCheckTask.class);
	private int size;// 总条数
	/**
	 * Counts records finished or skipped; it is atomic because workers on pool threads increment
	 * it concurrently.
	 */
	private AtomicInteger currentIndex = new AtomicInteger(0);

	@Override
	public MessageHandler getMessageHandle() {
		return null;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void execute(RequestContext requestContext, Map<String, Object> map) {
		feedbackProgress(0, ResManager.loadKDString("“健康巡查”正在执行。", "DataCheckTask_0",
				"fi-arapcommon"), null);
		List<Long> taskBills = (List<Long>) map.get("taskBillIds");
		HealthCheckFilter checkFilter = JsonUtils.jsonToObj(map.get("filter").toString(), HealthCheckFilter.class);
		List<DynamicObject> taskBillList = listHealthCheck(taskBills);
		long orgId = Long.parseLong(map.get("orgId").toString());
		// Set before the records are reset and before submission, and the same context is handed
		// to each pool task.
		requestContext.setOrgId(orgId);
		// An empty id list or no loaded records ends with full progress and a business exception,
		// which also guarantees that initBillInfo's get(0) has an element.
		if (EmptyUtils.isEmpty(taskBillList)) {
			feedbackProgress(100);
			throw new KDBizException(ResManager.loadKDString("未找到“健康巡查”。", "DataCheckTask_1", "fi-arapcommon"));
		}
		this.size = taskBillList.size();
		
		// 更新任务集对应的任务集明细的日期和机构
		initBillInfo(taskBillList, checkFilter);
		// 并发执行多个任务集
		List<Future<Boolean>> result = executeTask(taskBillList,checkFilter, requestContext);
		// Blocks until every submitted worker finishes; a failed future is only logged, so one
		// record's failure does not stop the wait for the others.
		for (Future<Boolean> future : result) {
			try {
				future.get();
			} catch (Exception e) {
				LOG.error("thread future error :" + future);
				LOG.error("thread error :" + e);
			}
		}
	}
	
	private List<Future<Boolean>> executeTask(List<DynamicObject> taskBillList,HealthCheckFilter checkFilter ,RequestContext requestContext) {
		QFilter filter = DataCheckUtils.getQFilter(checkFilter);
		ThreadPool threadPool = DataCheckHandler.getDefaultThreadPool();
		List<Future<Boolean>> result = new ArrayList<>(16);
		for (DynamicObject bill : taskBillList) {
			// The lock is taken before the stop check, so an acquired lock must be released when
			// the job is stopped. A record locked elsewhere is skipped but still counted toward
			// progress.
			boolean lock = MutexLockHelper.requireMutex("ap_healthcheck", Long.toString(bill.getLong("id")), "dataCheck");
			// Stopping breaks the loop, so later records are neither submitted nor counted, while
			// workers already submitted keep running.
			if (isStop()) {
				if (lock) {
					MutexLockHelper.releaseMutex("ap_healthcheck", Long.toString(bill.getLong("id")), "dataCheck");
				}
				feedbackProgress(100, ResManager.loadKDString("健康检查终止完成", "DataCheckTask_2", "fi-arapcommon"), null);
				break;
			}
			if (!lock) {
				LOG.info("health check is running : " + bill.getString("billno"));
				updateProcess();
				continue;
			}
			result.add(threadPool.submit(()->executeTask(bill, filter), requestContext));		
		}
		
		return result;
	}
	
	private void updateProcess() {
		// Integer percentage with the last record forced to 100; for example, size 3 yields 33,
		// 66, then 100.
		int process = currentIndex.incrementAndGet() * 100 / size ;
		if (currentIndex.intValue() == size )
			process = 100;
		feedbackProgress(process);
	}

	/**
	 * Only the success path advances progress. On an exception the failure fields are set and
	 * saved.
	 */
	private boolean executeTask(DynamicObject bill, QFilter filter) {
		try {
			CheckResult checkResult = DataCheckUtils.getCheckResult(bill, filter);
			setBillInfo(bill, checkResult);
			// Saves the record with its new status, detail and entry rows before progress
			// advances, using the same percentage rule as updateProcess.
			SaveServiceHelper.save(new DynamicObject[] { bill });
			int process = currentIndex.incrementAndGet() * 100 / size;
			if(currentIndex.intValue() == size) 
				process = 100;
			feedbackProgress(process);
		} catch (Exception e) {
			bill.set("executestatus", ExecutionStatusEnum.FAIL.getValue());
			bill.set("checkstatus", CheckStatusEnum.ABNORMAL.getValue());
			// Only the exception's class name is stored as detail.
			bill.set("detail", e.getClass().getName());
			SaveServiceHelper.save(new DynamicObject[] { bill });
		} finally {
			// Releases in every case the mutex taken in the submitting loop, since workers are
			// only submitted for records whose lock was acquired.
			MutexLockHelper.releaseMutex("ap_healthcheck", Long.toString(bill.getLong("id")), "dataCheck");
		}
		return true;
	}
	
	private void initBillInfo(List<DynamicObject> billList, HealthCheckFilter checkFilter) {
		// The org row type comes from the first record's mulorgs collection, so the list must be
		// non-empty. Each record then gets new rows wrapping every org loaded for the filter's org
		// ids.
		DynamicObjectType tarType = billList.get(0).getDynamicObjectCollection("mulorgs").getDynamicObjectType();
		DynamicObject[] orgCollection = BusinessDataServiceHelper.load("bos_org", "id,number,name",
				new QFilter[] { new QFilter("id", "in", checkFilter.getOrgIds()) });
		for (DynamicObject bill : billList) {
			bill.set("checktime", new Date());
			// Clears abnormal-bill rows from a previous run before the new check fills them.
			bill.getDynamicObjectCollection("entry").clear();
			bill.set("detail", "");
			bill.set("startdate", checkFilter.getStartDate());
			bill.set("enddate", checkFilter.getEndDate());
			String moreFilerVal = checkFilter.getMoreFilterVal();
			if(EmptyUtils.isNotEmpty(moreFilerVal)) {
				CRCondition condition = SerializationUtils.fromJsonString(moreFilerVal, CRCondition.class);
				String exprDesc = condition.getExprDesc();
				// Stores the readable expression cut to 255 characters; for example, a
				// 300-character description keeps its first 255. The raw JSON goes to
				// morefilterval_tag.
				bill.set("morefilterval", exprDesc.length() > 255 ? exprDesc.substring(0, 255) : exprDesc);
			}else {
				bill.set("morefilterval", "");
			}
			bill.set("morefilterval_tag", moreFilerVal);
			DynamicObjectCollection orgs = new DynamicObjectCollection();
			for (DynamicObject org : orgCollection) {
				DynamicObject obj = new DynamicObject(tarType);
				obj.set("fbasedataid", org);
				orgs.add(obj);
			}
			bill.set("mulorgs", orgs);
		}
	}
	
	private void setBillInfo(DynamicObject bill, CheckResult checkResult) {

		// A message on the result marks the check itself as failed, so no entry rows are written
		// and the entries stay as cleared by initBillInfo.
		if (EmptyUtils.isNotEmpty(checkResult.getMessage())) {
			bill.set("executestatus", ExecutionStatusEnum.FAIL.getValue());
			bill.set("checkstatus", CheckStatusEnum.ABNORMAL.getValue());
			bill.set("detail", checkResult.getMessage());
			return;
		}

		bill.set("executestatus", ExecutionStatusEnum.SUCCESS.getValue());
		bill.set("checkstatus", CheckStatusEnum.NORMAL.getValue());

		if (EmptyUtils.isEmpty(checkResult.getBills()))
			return;

		// 插入报告列表明细
		DynamicObjectCollection errorCollection = new DynamicObjectCollection();
		DynamicObjectType type = bill.getDynamicObjectCollection("entry").getDynamicObjectType();
		for (AbnormalBillInfo abnormalBillInfo : checkResult.getBills()) {
			DynamicObject rowEntry = new DynamicObject(type);
			rowEntry.set("e_billid", abnormalBillInfo.getBillId());
			rowEntry.set("e_billno", abnormalBillInfo.getBillNo());
			rowEntry.set("e_billtype", abnormalBillInfo.getBillEntity());
			rowEntry.set("e_errormessage", abnormalBillInfo.getErrorMessage());
			errorCollection.add(rowEntry);
		}
		bill.set("entry", errorCollection);

		int errorCount = checkResult.getBills().size();
		bill.set("checkstatus", CheckStatusEnum.ABNORMAL.getValue());
		// 截止日期可能为空
		Instant deadLine = EmptyUtils.isEmpty(bill.getDate("enddate"))? Instant.now() : bill.getDate("enddate").toInstant();
		String detailMessage = String.format(ResManager.loadKDString("截止“%1$s”，已存在%2$s张%3$s。", "DataCheckTask_3", "fi-arapcommon"),
				InstantUtils.getInstantString(deadLine, "yyyy-MM-dd HH:mm:ss"), errorCount,
				bill.getString("checkitem.tips"));
		bill.set("detail", detailMessage);
	}
	
	private List<DynamicObject> listHealthCheck(List<Long> taskBills) {
		// An empty id list gives an empty list, which makes execute throw.
		if (EmptyUtils.isEmpty(taskBills)) {
			return Collections.emptyList();
		}
		DynamicObjectType type = BusinessDataServiceHelper.newDynamicObject("ap_healthcheck").getDynamicObjectType();
		DynamicObject[] result = BusinessDataServiceHelper.load(taskBills.toArray(), type);
		return Arrays.asList(result);
	}
}
