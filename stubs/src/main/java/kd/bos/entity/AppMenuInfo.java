/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.entity;

/**
 * A menu of an application: its shortcut icon.
 */
public class AppMenuInfo {

    private final String shortcutIcon;

    public AppMenuInfo(String shortcutIcon) {
        this.shortcutIcon = shortcutIcon;
    }

    public String getShortcutIcon() {
        return shortcutIcon;
    }
}
