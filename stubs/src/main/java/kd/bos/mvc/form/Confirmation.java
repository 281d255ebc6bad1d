/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.mvc.form;

import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;

/**
 * A confirmation a view showed, waiting for (or given) the user's answer.
 */
public class Confirmation {

    private final String message;
    private final String detail;
    private final MessageBoxOptions options;
    private final ConfirmTypes confirmType;
    private final ConfirmCallBackListener listener;
    private final String customValue;
    private MessageBoxResult answer;

    public Confirmation(String message, String detail, MessageBoxOptions options, ConfirmTypes confirmType,
            ConfirmCallBackListener listener, String customValue) {
        this.message = message;
        this.detail = detail;
        this.options = options;
        this.confirmType = confirmType;
        this.listener = listener;
        this.customValue = customValue;
    }

    public String getMessage() {
        return message;
    }

    public String getDetail() {
        return detail;
    }

    public MessageBoxOptions getOptions() {
        return options;
    }

    public ConfirmTypes getConfirmType() {
        return confirmType;
    }

    public ConfirmCallBackListener getListener() {
        return listener;
    }

    public String getCallBackId() {
        return listener == null ? null : listener.getCallBackId();
    }

    public String getCustomValue() {
        return customValue;
    }

    /** The answer, or null while the confirmation is open. */
    public MessageBoxResult getAnswer() {
        return answer;
    }

    public void setAnswer(MessageBoxResult answer) {
        this.answer = answer;
    }

    @Override
    public String toString() {
        return "confirm " + getCallBackId() + ": " + message + (answer == null ? "" : " -> " + answer);
    }
}
