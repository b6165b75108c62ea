// Stand-in for Capacitor's bridge (not Capacitor's code): the host side. It registers and loads
// plugins, calls their @PluginMethod methods as the web app would, hands Android's permission
// answers to their @PermissionCallback methods and tears them down. No WebView, JavaScript or threads.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class Bridge {
    private final Activity activity;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Map<Integer, Object[]> permissionRequests = new HashMap<>();
    private int nextRequestCode = 1;

    public Bridge(Activity activity) {
        this.activity = activity;
    }

    public Context getContext() {
        return activity;
    }

    public void registerPlugin(Class<? extends Plugin> pluginClass) throws ReflectiveOperationException {
        Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
        plugin.bridge = this;
        plugins.put(pluginClass.getAnnotation(CapacitorPlugin.class).name(), plugin);
        plugin.load();
    }

    /** Calls a plugin method with the given options; the returned call holds its result or error. */
    public PluginCall callPluginMethod(String pluginName, String methodName, JSObject options) {
        PluginCall call = new PluginCall(options);
        try {
            Plugin plugin = plugins.get(pluginName);
            if (plugin == null) {
                throw new IllegalArgumentException("No plugin " + pluginName);
            }
            // Runs at once on the calling thread, so the call is settled when this returns unless
            // the plugin is waiting on a permission answer; Capacitor's bridge posts it to the
            // plugin's handler thread instead.
            Method method = plugin.getClass().getMethod(methodName, PluginCall.class);
            if (!method.isAnnotationPresent(PluginMethod.class)) {
                throw new IllegalArgumentException("No plugin method " + methodName);
            }
            invoke(plugin, method, call);
        } catch (Exception e) {
            call.reject(e.getMessage());
        }
        return call;
    }

    void requestPermissions(Plugin plugin, String[] permissions, PluginCall call, String callbackName) {
        int requestCode = nextRequestCode++;
        permissionRequests.put(requestCode, new Object[] {plugin, call, callbackName});
        activity.requestPermissions(permissions, requestCode);
    }

    /** Android's answer to a permission request, as the Activity receives it. */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Object[] request = permissionRequests.remove(requestCode);
        if (request == null) {
            return;
        }
        Plugin plugin = (Plugin) request[0];
        PluginCall call = (PluginCall) request[1];
        try {
            Method callback = plugin.getClass().getDeclaredMethod((String) request[2], PluginCall.class);
            callback.setAccessible(true);
            invoke(plugin, callback, call);
        } catch (Exception e) {
            call.reject(e.getMessage());
        }
    }

    public void onDestroy() {
        for (Plugin plugin : plugins.values()) {
            plugin.handleOnDestroy();
        }
        plugins.clear();
    }

    private static void invoke(Plugin plugin, Method method, PluginCall call) throws Exception {
        try {
            method.invoke(plugin, call);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }
}
