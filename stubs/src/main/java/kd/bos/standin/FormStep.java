/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.standin;

import com.alibaba.fastjson.JSONObject;

/** The runner's form step (being written). */
final class FormStep {

    private FormStep() {
    }

    static void run(JSONObject step, RunResult.Step s, String indent) {
        throw new UnsupportedOperationException("form steps: not yet");
    }
}
