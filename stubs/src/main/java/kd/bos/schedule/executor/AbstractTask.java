/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.schedule.executor;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.api.MessageHandler;

/**
 * A task that a job runs ({@code kd.bos.schedule.form.JobForm} runs it in the same process). It
 * reports progress and custom data back, and checks whether a stop was asked for.
 */
public abstract class AbstractTask {

    protected String taskId;
    private volatile boolean stopRequested;
    private volatile int progress;
    private volatile String progressDesc;
    private Map<String, Object> customData = new HashMap<>();

    public abstract void execute(RequestContext requestContext, Map<String, Object> params) throws KDException;

    /** The handler of messages sent to the running task; none by default. */
    public MessageHandler getMessageHandle() {
        return null;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public void feedbackProgress(int progress) {
        this.progress = progress;
    }

    public void feedbackProgress(int progress, String desc, Map<String, Object> data) {
        this.progress = progress;
        this.progressDesc = desc;
        if (data != null) {
            customData.putAll(data);
        }
    }

    /** The data the task hands back to whoever dispatched it. */
    public void feedbackCustomdata(Map<String, Object> data) {
        this.customData = data == null ? new HashMap<>() : data;
    }

    public int getProgress() {
        return progress;
    }

    public String getProgressDesc() {
        return progressDesc;
    }

    public Map<String, Object> getCustomData() {
        return customData;
    }

    /** Asks the task to stop at its next check. */
    public void stop() {
        stopRequested = true;
    }

    public boolean isStop() {
        return stopRequested;
    }

    /** Ends the task with {@link StopTaskException} when a stop was asked for. */
    public void checkIsStop() {
        if (stopRequested) {
            throw new StopTaskException(taskId);
        }
    }

    /** Thrown by {@link #checkIsStop()} to end a task that was asked to stop. */
    public static class StopTaskException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public StopTaskException(String taskId) {
            super("Task " + taskId + " stopped");
        }
    }
}
