/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.entity;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.standin.MetadataFiles;

/**
 * The applications and their menus, from the metadata file of the application (key = the application id,
 * "kind": "app", with "name" and "menus": {menuId: {"icon"}}). Without a file an application is
 * named by its id and its menus have no icon.
 */
public class AppMetadataCache {

    private AppMetadataCache() {
    }

    public static AppInfo getAppInfo(String appId) {
        JSONObject meta = MetadataFiles.get(appId);
        String name = meta != null && meta.containsKey("name") ? meta.getString("name") : appId;
        return new AppInfo(new LocaleString(name));
    }

    public static AppMenuInfo getAppMenuInfo(String appId, String menuId) {
        JSONObject meta = MetadataFiles.get(appId);
        JSONObject menus = meta == null ? null : meta.getJSONObject("menus");
        JSONObject menu = menus == null ? null : menus.getJSONObject(menuId);
        return new AppMenuInfo(menu == null ? null : menu.getString("icon"));
    }
}
