/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;

/**
 * A text field in several languages; its value is a LocaleString.
 */
public class MuliLangTextProp extends TextProp {

    public MuliLangTextProp(String name) {
        super(name);
        setPropertyType(LocaleString.class);
        setDefaultValue(new LocaleString());
    }
}
