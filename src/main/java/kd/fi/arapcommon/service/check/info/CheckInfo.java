/*
 * Plain data holder for one check result, with an id, type, content text and a link flag, filled
 * through setters. Fields stay null or false until set, and toString prints all four for logging.
 */
package kd.fi.arapcommon.service.check.info;

/**
 * 单据智能检查结果：一条命中的检查项，交给界面自定义控件展示
 */
public class CheckInfo {

    /** 检查项id */
    private String id;

    /** 检查类型 */
    private String type;

    /** 提示内容 */
    private String content;

    /** 是否可联查 */
    private boolean link;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public boolean isLink() {
        return link;
    }

    public void setLink(boolean link) {
        this.link = link;
    }

    @Override
    public String toString() {
        return "CheckInfo{id=" + id + ", type=" + type + ", content=" + content + ", link=" + link + '}';
    }
}
