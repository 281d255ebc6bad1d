/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.mvc.form;

/**
 * A message a view showed: its kind (message, tip, error, success, loading), text, detail and type.
 */
public class ViewMessage {

    private final String kind;
    private final String text;
    private final String detail;
    private final String type;

    public ViewMessage(String kind, String text, String detail, String type) {
        this.kind = kind;
        this.text = text;
        this.detail = detail;
        this.type = type;
    }

    public String getKind() {
        return kind;
    }

    public String getText() {
        return text;
    }

    public String getDetail() {
        return detail;
    }

    public String getType() {
        return type;
    }

    @Override
    public String toString() {
        return kind + ": " + text + (detail == null || detail.isEmpty() ? "" : " (" + detail + ")");
    }
}
