/*
 * Connects the web layer to NativeTemplateBackgroundManager. Web calls to show and hide are
 * checked and forwarded to the shared manager, which reports playback back through the static
 * notify methods. Those methods find the loaded plugin through a weak reference set in load, and
 * each turns its arguments into a JS event, with null fields replaced by empty strings.
 */
package com.fenvetor.tvplayer;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.ref.WeakReference;

@CapacitorPlugin(name = "NativeTemplateBackground")
public class NativeTemplateBackgroundPlugin extends Plugin {
    /**
     * Weak, so this static field does not keep a plugin alive; when it is empty, the notify
     * methods drop their events.
     */
    private static WeakReference<NativeTemplateBackgroundPlugin> activeInstance = new WeakReference<>(null);

    @Override
    public void load() {
        super.load();
        // The most recently loaded instance wins and receives all later events.
        activeInstance = new WeakReference<>(this);
    }

    public static void notifyBackgroundReady(String templateId, String url, String sessionId) {
        NativeTemplateBackgroundPlugin plugin = activeInstance.get();
        if (plugin == null) {
            return;
        }

        JSObject data = new JSObject();
        data.put("templateId", templateId == null ? "" : templateId);
        data.put("url", url == null ? "" : url);
        data.put("sessionId", sessionId == null ? "" : sessionId);
        // The true flag asks Capacitor to keep the event for listeners that register after it
        // fires.
        plugin.notifyListeners("backgroundReady", data, true);
    }

    public static void notifyBackgroundError(String templateId, String url, String sessionId, String message) {
        NativeTemplateBackgroundPlugin plugin = activeInstance.get();
        if (plugin == null) {
            return;
        }

        JSObject data = new JSObject();
        data.put("templateId", templateId == null ? "" : templateId);
        data.put("url", url == null ? "" : url);
        data.put("sessionId", sessionId == null ? "" : sessionId);
        // A null message falls back to fixed text, so the event always has a message field.
        data.put("message", message == null ? "Unknown background error" : message);
        plugin.notifyListeners("backgroundError", data, true);
    }

    public static void notifyBackgroundHidden(String sessionId) {
        NativeTemplateBackgroundPlugin plugin = activeInstance.get();
        if (plugin == null) {
            return;
        }

        JSObject data = new JSObject();
        data.put("sessionId", sessionId == null ? "" : sessionId);
        plugin.notifyListeners("backgroundHidden", data, true);
    }

    @PluginMethod
    public void isAvailable(PluginCall call) {
        JSObject result = new JSObject();
        // Always true here; a web caller can use it to detect that this native plugin is present.
        result.put("available", true);
        call.resolve(result);
    }

    @PluginMethod
    public void show(PluginCall call) {
        // The cast requires the host activity to be MainActivity, which the manager uses to reach
        // the bridge.
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null) {
            call.reject("NativeTemplateBackground requiere una actividad activa");
            return;
        }

        String videoUrl = call.getString("videoUrl", "").trim();
        if (videoUrl.isEmpty()) {
            call.reject("No se recibio videoUrl para el fondo nativo");
            return;
        }

        String templateId = call.getString("templateId", "");
        String sessionId = call.getString("sessionId", "");
        // Muted unless the caller passes false.
        boolean muted = call.getBoolean("muted", true);

        NativeTemplateBackgroundManager.getInstance().show(
            activity,
            templateId,
            videoUrl,
            sessionId,
            muted);
        // Resolves once the work is posted, before playback starts; readiness and failure arrive
        // later as backgroundReady and backgroundError events.
        call.resolve();
    }

    @PluginMethod
    public void hide(PluginCall call) {
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            NativeTemplateBackgroundManager.getInstance().hide(activity);
        }
        // Also resolves when there is no activity, in which case nothing is hidden and no
        // backgroundHidden event is sent.
        call.resolve();
    }
}
