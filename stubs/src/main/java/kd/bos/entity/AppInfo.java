/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

/**
 * An application: its name.
 */
public class AppInfo {

    private final LocaleString name;

    public AppInfo(LocaleString name) {
        this.name = name;
    }

    public LocaleString getName() {
        return name;
    }
}
