/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.schedule.form;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import com.alibaba.fastjson.JSON;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.mvc.form.FormView;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;

/**
 * Dispatches a job from a form. Here the task runs at once in this process, with the current
 * request context; then the job's progress form is shown from the view (form id
 * {@value #JOB_FORM_ID}, recorded by the view) and, the task being over, closes at once: the
 * opener's plug-in that the close callback names hears closedCallBack with the return data
 * {"taskinfo": task info as JSON (status, progress, and in "data" the custom data the task fed back,
 * as JSON)}.
 */
public final class JobForm {

    /** The form id of the job progress form. */
    public static final String JOB_FORM_ID = "jobform";

    private JobForm() {
    }

    /** Runs the job's task and shows its progress form from the view; returns the task's info. */
    public static TaskInfo dispatch(JobFormInfo formInfo, IFormView view) {
        // The schedule service keeps the job as JSON: the task reads its parameters back from it.
        JobInfo job = formInfo.getJobInfo();
        job.setParams(JSON.parseObject(JSON.toJSONString(job.getParams())));
        TaskInfo info = run(job);
        if (view != null) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId(JOB_FORM_ID);
            parameter.setCaption(formInfo.getJobInfo().getName());
            parameter.setCloseCallBack(formInfo.getCloseCallBack());
            parameter.setCustomParams(returnData(info));
            view.showForm(parameter);
            if (formInfo.getCloseCallBack() != null && view instanceof FormView) {
                ((FormView) view).closedCallBack(formInfo.getCloseCallBack(), returnData(info));
            }
        }
        return info;
    }

    /** The data the job form returns when it closes: {"taskinfo": task info as JSON}. */
    public static Map<String, Object> returnData(TaskInfo info) {
        Map<String, Object> data = new HashMap<>();
        data.put("taskinfo", JSON.toJSONString(info));
        return data;
    }

    /**
     * Creates the task class, runs it with the job's parameters and returns how it ended: COMPLETED,
     * STOPPED (it ended on checkIsStop) or FAILED (it threw; the reason is the exception's message). A task run is a
     * request of its own: the thread cache is emptied first.
     */
    public static TaskInfo run(JobInfo job) {
        TaskInfo info = new TaskInfo();
        info.setJobId(job.getId() == null ? UUID.randomUUID().toString() : job.getId());
        info.setId(UUID.randomUUID().toString());
        AbstractTask task;
        try {
            task = (AbstractTask) Class.forName(job.getTaskClassname()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | RuntimeException e) {
            info.setStatus(TaskInfo.FAILED);
            info.setFailureReason("Cannot create task " + job.getTaskClassname() + ": " + e);
            return info;
        }
        task.setTaskId(info.getId());
        ThreadCache.clear();
        try {
            task.execute(RequestContext.get(), job.getParams());
            info.setStatus(TaskInfo.COMPLETED);
            task.feedbackProgress(100);
        } catch (AbstractTask.StopTaskException e) {
            info.setStatus(TaskInfo.STOPPED);
        } catch (RuntimeException e) {
            info.setStatus(TaskInfo.FAILED);
            info.setFailureReason(e.getMessage() == null ? e.toString() : e.getMessage());
        }
        info.setProgress(task.getProgress());
        info.setDesc(task.getProgressDesc());
        info.setData(JSON.toJSONString(task.getCustomData()));
        return info;
    }
}
