/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.entity.list.column;

/**
 * Describes a computed text column of a list.
 */
public class DynamicTextColumnDesc extends AbstractColumnDesc {

    public DynamicTextColumnDesc(String key, String fieldKey) {
        super(key, fieldKey);
    }
}
