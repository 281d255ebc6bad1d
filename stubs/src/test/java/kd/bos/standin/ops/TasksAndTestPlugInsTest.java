/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.standin.ops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.form.unittest.TestMethod;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.form.JobForm;
import kd.bos.unittest.AbstractJUnitTestWithOutFormPlugIn;

/**
 * Tasks run by a job, and test plug-ins run by their runner.
 */
public class TasksAndTestPlugInsTest {

    /** Doubles the parameter "n" and feeds it back. */
    public static class DoubleTask extends AbstractTask {
        @Override
        public void execute(RequestContext requestContext, Map<String, Object> params) {
            feedbackProgress(50);
            checkIsStop();
            feedbackCustomdata(Collections.singletonMap("result", (Integer) params.get("n") * 2));
        }
    }

    @Test
    public void jobRunsItsTaskAndReportsItsData() {
        JobInfo job = new JobInfo();
        job.setTaskClassname(DoubleTask.class.getName());
        job.setParams(new java.util.HashMap<>(Collections.singletonMap("n", 21)));
        TaskInfo info = JobForm.run(job);
        assertTrue(info.isTaskEnd());
        assertEquals(TaskInfo.COMPLETED, info.getStatus());
        JSONObject back = JSON.parseObject((String) JSON.parseObject((String) JobForm.returnData(info).get("taskinfo"))
                .get("data"));
        assertEquals(42, back.getIntValue("result"));
    }

    /** A test plug-in whose methods depend on order and on one shared instance. */
    public static class OrderedPlugIn extends AbstractJUnitTestWithOutFormPlugIn {
        static final List<String> SEEN = new ArrayList<>();
        private int initCount;
        private String state = "";

        @Override
        public void initData() {
            initCount++;
        }

        @Test
        @TestMethod(2)
        public void second() {
            SEEN.add("second:" + state + ":" + initCount);
        }

        @Test
        @TestMethod(1)
        public void first() {
            state = "set";
            SEEN.add("first:" + initCount);
            assertEquals(1, 1);
        }
    }

    @Test
    public void testPlugInsRunInOrderOnOneInstance() {
        OrderedPlugIn.SEEN.clear();
        Result r = JUnitCore.runClasses(OrderedPlugIn.class);
        assertTrue(r.getFailures().toString(), r.wasSuccessful());
        assertEquals(List.of("first:1", "second:set:1"), OrderedPlugIn.SEEN);
    }
}
