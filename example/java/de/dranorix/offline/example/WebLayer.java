package de.dranorix.offline.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginResult;

import de.dranorix.offline.MainActivity;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * Plays the app's web layer (the JS side, not part of this repository) under Robolectric: starts
 * MainActivity, sends plugin calls through the bridge as the JS does, and collects every answer and
 * event by the call's callback id. Android itself is played by Robolectric and its shadows.
 */
public class WebLayer extends MessageHandler {
    public final ActivityController<MainActivity> activity;
    public final Bridge bridge;
    private final Map<String, BlockingQueue<JSObject>> messages = new ConcurrentHashMap<>();
    private final AtomicInteger nextCallbackId = new AtomicInteger();

    private WebLayer(ActivityController<MainActivity> activity) {
        super(activity.get().getBridge(), activity.get().getBridge().getWebView(), null);
        this.activity = activity;
        this.bridge = activity.get().getBridge();
    }

    /** Starts MainActivity; Android's part is a WebView provider, which Robolectric lacks. */
    public static WebLayer start() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webView);
        return new WebLayer(Robolectric.buildActivity(MainActivity.class).setup());
    }

    /** Sends a call as the JS does and returns its callback id at once. */
    public String send(String pluginId, String method, String json) {
        String callbackId = String.valueOf(nextCallbackId.incrementAndGet());
        messages.put(callbackId, new LinkedBlockingQueue<>());
        try {
            bridge.callPluginMethod(pluginId, method, new PluginCall(this, pluginId, callbackId, method, new JSObject(json)));
        } catch (JSONException e) {
            throw new IllegalArgumentException("Kein JSON: " + json, e);
        }
        return callbackId;
    }

    /** Sends a call and waits for its answer or rejection. */
    public JSObject call(String pluginId, String method, String json) {
        return next(send(pluginId, method, json));
    }

    /** Registers for an event and waits until the plugin holds the listener; its callback id then collects each event. */
    public String listen(String pluginId, String event) {
        String callbackId = send(pluginId, "addListener", "{\"eventName\":\"" + event + "\"}");
        try {
            while (bridge.getSavedCall(callbackId) == null) {
                idle();
                Thread.sleep(5);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return callbackId;
    }

    /** The next message for a callback id, idling the main looper meanwhile; null after 8 s. */
    public JSObject next(String callbackId) {
        return next(callbackId, 8000);
    }

    public JSObject next(String callbackId, long timeoutMs) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        BlockingQueue<JSObject> queue = messages.get(callbackId);
        try {
            do {
                idle();
                JSObject msg = queue.poll(10, TimeUnit.MILLISECONDS);
                if (msg != null) return msg;
            } while (System.currentTimeMillis() < deadline);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return null;
    }

    /** Messages that have arrived for a callback id and not yet been taken. */
    public int pending(String callbackId) {
        idle();
        return messages.get(callbackId).size();
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Override
    public void sendResponseMessage(PluginCall call, PluginResult successResult, PluginResult errorResult) {
        JSObject msg = new JSObject();
        msg.put("callbackId", call.getCallbackId());
        msg.put("pluginId", call.getPluginId());
        msg.put("methodName", call.getMethodName());
        msg.put("success", errorResult == null);
        try {
            PluginResult result = errorResult != null ? errorResult : successResult;
            msg.put(errorResult != null ? "error" : "data", new JSObject(result != null ? result.toString() : "{}"));
        } catch (JSONException ignored) {
            // PluginResult always holds JSON.
        }
        messages.computeIfAbsent(call.getCallbackId(), id -> new LinkedBlockingQueue<>()).add(msg);
        super.sendResponseMessage(call, successResult, errorResult);
    }
}
