/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.dataentity.entity;

import java.util.Map;

/**
 * A text in several languages.
 */
public interface ILocaleString extends Map<String, String> {

    String getLocaleValue();

    void setLocaleValue(String value);

    /** The text in simplified Chinese. */
    String getLocaleValue_zh_CN();
}
