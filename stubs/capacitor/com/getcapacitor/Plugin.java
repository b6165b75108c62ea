// Stand-in for Capacitor's bridge (not Capacitor's code): the base of a native plugin. Permission
// aliases are read from the plugin's @CapacitorPlugin and asked of Android through the Activity.
package com.getcapacitor;

import android.content.Context;
import android.content.pm.PackageManager;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

public class Plugin {
    Bridge bridge;

    public void load() {
    }

    public Context getContext() {
        return bridge.getContext();
    }

    protected void handleOnDestroy() {
    }

    /**
     * A permission never asked for reads as DENIED here, where Capacitor would report a prompt
     * state.
     */
    public PermissionState getPermissionState(String alias) {
        for (String permission : permissionStrings(alias)) {
            if (getContext().checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return PermissionState.DENIED;
            }
        }
        return PermissionState.GRANTED;
    }

    protected void requestPermissionForAlias(String alias, PluginCall call, String callbackName) {
        bridge.requestPermissions(this, permissionStrings(alias), call, callbackName);
    }

    private String[] permissionStrings(String alias) {
        for (Permission permission : getClass().getAnnotation(CapacitorPlugin.class).permissions()) {
            if (permission.alias().equals(alias)) {
                return permission.strings();
            }
        }
        throw new IllegalArgumentException("No permission alias " + alias);
    }
}
