/*
 * Sends JavaScript requests to native plugins and returns their results to the page. A page prompt
 * reaches handleJSEvent through JSEventWebClient.onJsPrompt, and the action named in its JSON
 * message selects a registered plugin. Synchronous plugins answer at once through the prompt
 * result. Asynchronous ones confirm the prompt with no value and reply later through callbackJS,
 * which calls JSBridge.response in the page with the request's sid. The singleton owns the
 * executor and plugin manager; destroy stops both and drops the instance so the next getInstance
 * starts fresh.
 */
package gnnt.MEBS.JSBridge.core;

import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import com.google.gson.JsonSyntaxException;

import gnnt.MEBS.JSBridge.excutor.Executor;
import gnnt.MEBS.JSBridge.model.JSRequest;
import gnnt.MEBS.JSBridge.model.JSResponse;
import gnnt.MEBS.JSBridge.plugin.PluginList;
import gnnt.MEBS.JSBridge.util.JsonUtil;

/**
 * JS Bridge
 */

public class JSBridge {

    private static final String TAG = "JSBridge";

    /**
     * Both arguments sit inside single-quoted JavaScript strings, which is why escapeJsString
     * escapes quotes and line terminators.
     */
    private static final String CALL_JS_FORMAT = "javascript:JSBridge.response('%s','%s')";

    private Executor mExecutor;

    private JSPluginManager mJSPluginManager;

    private static volatile JSBridge sInstance;

    public static JSBridge getInstance() {
        if (sInstance == null) {
            synchronized (JSBridge.class) {
                if (sInstance == null) {
                    sInstance = new JSBridge();
                }
            }
        }
        return sInstance;
    }


    private JSBridge() {
        mExecutor = new Executor();
        mJSPluginManager = new JSPluginManager();
        init();
    }

    /**
     * Called once from the constructor. A plugin class that cannot be instantiated is logged and
     * skipped, and the remaining plugins still register.
     */
    public void init() {
        mExecutor.start();
        for (Class<? extends JSPlugin> pluginClass : PluginList.PluginClassList) {
            try {
                mJSPluginManager.registerPlugin(pluginClass.newInstance());
            } catch (InstantiationException e) {
                Log.w(TAG, "init plugin " + pluginClass.getSimpleName() + " error:" + e.getMessage());
            } catch (IllegalAccessException e) {
                Log.w(TAG, "init plugin " + pluginClass.getSimpleName() + " error:" + e.getMessage());
            }
        }
    }

    public Executor getExecutor() {
        return mExecutor;
    }

    public JSPluginManager getJSPluginManager() {
        return mJSPluginManager;
    }

    /**
     * Returns true once the message parses to a request with an action, and in that case the
     * prompt result is always confirmed. False means the message was not a bridge request, so the
     * caller falls back to the default prompt.
     */
    public boolean handleJSEvent(WebView webView, JSEventWebClient client, String url, String message, JsPromptResult result) {
        if (!TextUtils.isEmpty(message)) {
            JSRequest request = null;
            try {
                // Malformed JSON leaves request null, so the message is treated as an ordinary
                // prompt.
                request = JsonUtil.parseFromJson(message, JSRequest.class);
            } catch (JsonSyntaxException e) {
            }
            if (request != null && !TextUtils.isEmpty(request.action)) {
                JSPlugin plugin = getJSPluginManager().getPlugin(request.action);
                if (plugin != null) {
                    if (plugin.isAsync()) {
                        plugin.asyncHandleActionRequest(webView, client, request);
                        // Async plugins confirm with no value; their result arrives later through
                        // callbackJS.
                        result.confirm();
                    } else {
                        JSResponse response = null;
                        try {
                            response = plugin.handleActionRequest(webView, client, request);
                        } catch (Exception e) {
                            // A plugin exception becomes a -1 response instead of escaping into
                            // the WebView callback.
                            response = new JSResponse(request.action, JSResponse.CODE_ERROR, "plugin error:" + e.getMessage());
                        }
                        if (response != null) {
                            result.confirm(JsonUtil.toJson(response));
                        } else {
                            // A null response is reported as success with code 0, so the page
                            // always gets a JSON reply.
                            result.confirm(JsonUtil.toJson(new JSResponse(request.action, JSResponse.CODE_SUCCESS)));
                        }
                    }
                } else {
                    String errorMsg = "Not found the '" + request.action + "' plugin";
                    result.confirm(JsonUtil.toJson(new JSResponse(request.action, JSResponse.CODE_ERROR, errorMsg)));
                    Log.w(TAG, errorMsg);
                }
                return true;
            }
        }
        return false;
    }

    public static void callbackJS(@NonNull final WebView webView, @NonNull final String callbackID, @NonNull final JSResponse response) {
        if (webView == null) {
            Log.w(TAG, "The webView is null when callbackJS execute.");
            return;
        }
        if (callbackID == null || response == null) {
            return;
        }
        // Posted to the main handler because evaluateJavascript must run on the WebView's UI
        // thread, while callers such as async plugins may be on other threads.
        getInstance().getExecutor().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                String jsonResponse = JsonUtil.toJson(response);
                final String callback = String.format(CALL_JS_FORMAT, escapeJsString(callbackID), escapeJsString(jsonResponse));
                webView.evaluateJavascript(callback, null);
            }
        });
    }


    private static String escapeJsString(String value) {
        StringBuilder sb = new StringBuilder(value.length() + 16);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\') {
                sb.append("\\\\");
            } else if (c == '\'') {
                sb.append("\\'");
            } else if (c == '"') {
                sb.append("\\\"");
            } else if (c < 0x20 || c == 0x2028 || c == 0x2029 || c == '<' || c == '>') {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    public static void destroy() {
        if (sInstance != null) {
            sInstance.mExecutor.stop();
            sInstance.mJSPluginManager.clear();
        }
        sInstance = null;
    }

    /**
     * registerToJavascript exposes this to the page under the name NativeApi; its only method does
     * nothing when called.
     */
    public static class NativeApi {
        /**
         * js是否允许调用原生方法
         */
        @JavascriptInterface
        public void enableJSBridge() {
        }
    }


    public void registerToJavascript(WebView webView) {
        webView.addJavascriptInterface(new NativeApi(), "NativeApi");
    }
}
