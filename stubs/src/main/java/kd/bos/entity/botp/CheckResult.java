/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.entity.botp;

import java.util.ArrayList;
import java.util.List;

/**
 * The outcome of checking a rule condition: passed, or the messages that say what is wrong.
 */
public class CheckResult {

    private final List<String> messages = new ArrayList<>();

    public boolean isPass() {
        return messages.isEmpty();
    }

    public List<String> getMessages() {
        return messages;
    }

    public void addMessage(String message) {
        messages.add(message);
    }
}
