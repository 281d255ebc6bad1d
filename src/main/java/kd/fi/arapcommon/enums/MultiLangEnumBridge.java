/*
 * Holds a default text, a resource ID and a project name for an enum label and resolves the label
 * on demand through ResManager.loadKDString. The language is therefore chosen at each call, not
 * when the enum is loaded.
 */
package kd.fi.arapcommon.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 枚举多语言桥接：保存默认文本、资源编码和资源所在项目，取名称时按当前语言加载
 */
public class MultiLangEnumBridge {

    private final String description;

    private final String resourceID;

    private final String systemType;

    public MultiLangEnumBridge(String description, String resourceID, String systemType) {
        this.description = description;
        this.resourceID = resourceID;
        this.systemType = systemType;
    }

    /**
     * 加载当前语言的文本，资源中没有时为默认文本
     */
    public String loadKDString() {
        return ResManager.loadKDString(description, resourceID, systemType);
    }
}
