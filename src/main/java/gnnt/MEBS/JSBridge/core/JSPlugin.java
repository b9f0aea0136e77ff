/*
 * Base for bridge plugins, each of which answers one action name. JSBridge calls synchronous
 * plugins directly. Asynchronous ones override isAsync and run through asyncHandleActionRequest,
 * which allows one pending request per plugin and posts it to getAsyncHandler. The pending
 * runnable stays in mAsyncRunnable until a non-null response is sent, so a handler may return null
 * and reply later through callback. After onStop the plugin rejects new requests and drops
 * replies.
 */
package gnnt.MEBS.JSBridge.core;

import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.webkit.WebView;

import gnnt.MEBS.JSBridge.model.JSRequest;
import gnnt.MEBS.JSBridge.model.JSResponse;
import gnnt.MEBS.JSBridge.plugin.PluginList;

import java.lang.ref.WeakReference;

/**
 * 定义JS Bridge的所有Plugin规则.&br/>
 * Plugin的定义步骤:
 * <ul>
 * <li>1.实现Plugin</li>
 * <li>2.将该Plugin注册到PluginList中</li>
 * </ul>
 */

public abstract class JSPlugin implements PluginList {

    public static final String TAG = "JSPlugin";

    private AsyncRequestRunnable mAsyncRunnable;

    private boolean mIsStop = false;

    public boolean isRunning() {
        // Running means a request has been posted and no response has been sent yet; a null
        // response keeps the plugin in this state.
        return mAsyncRunnable != null;
    }

    public boolean isStop() {
        return mIsStop;
    }

    public boolean isAsync() {
        return false;
    }

    public void asyncHandleActionRequest(@NonNull WebView webView, @NonNull JSEventWebClient client, @NonNull JSRequest request) {
        // A second request while one is pending is rejected with -1 rather than queued.
        if (isStop() || isRunning()) {
            JSBridge.callbackJS(webView, request.sid, new JSResponse(getActionName(), JSResponse.CODE_ERROR, "Plugin is running or stop"));
            Log.w(TAG, "Plugin is running or stop");
            return;
        }
        Handler handler = getAsyncHandler();
        if (handler == null) {
            JSBridge.callbackJS(webView, request.sid, new JSResponse(getActionName(), JSResponse.CODE_ERROR, "getAsyncHandler return null"));
            Log.w(TAG, "getAsyncHandler return null");
            return;
        }
        mAsyncRunnable = new AsyncRequestRunnable(webView, client, request);
        handler.post(mAsyncRunnable);
    }

    /**
     * Defaults to the bridge's main handler, so async work runs on the UI thread unless a subclass
     * returns another handler.
     */
    protected Handler getAsyncHandler() {
        return JSBridge.getInstance().getExecutor().getMainHandler();
    }


    public class AsyncRequestRunnable implements Runnable {
        protected WeakReference<WebView> webViewReference;
        protected WeakReference<JSEventWebClient> clientReference;
        protected JSRequest request;

        public AsyncRequestRunnable(@NonNull WebView webView, @NonNull JSEventWebClient client, @NonNull JSRequest request) {
            this.webViewReference = new WeakReference<>(webView);
            this.clientReference = new WeakReference<>(client);
            this.request = request;
        }

        @Override
        public void run() {
            JSResponse response = null;
            try {
                // The WebView and client are weakly held, so either may be null here if it was
                // collected.
                response = handleActionRequest(webViewReference.get(), clientReference.get(), request);
            } catch (Exception e) {
                Log.w("tag", "plugin error:" + e.getMessage());
                response = new JSResponse(getActionName(), JSResponse.CODE_ERROR, "plugin error:" + e.getMessage());
            }
            callback(response);
        }

        public void callback(@Nullable JSResponse response) {
            if (isStop() || response == null) {
                return;
            }
            JSBridge.callbackJS(webViewReference.get(), request.sid, response);
            // Cleared only after a real response, which frees the plugin for its next request.
            mAsyncRunnable = null;
        }
    }

    public void onStop() {
        mIsStop = true;
        // Removes the request if it has not run yet. One that is already running still finishes,
        // but the stop check drops its reply.
        if (getAsyncHandler() != null && mAsyncRunnable != null) {
            getAsyncHandler().removeCallbacks(mAsyncRunnable);
        }
    }

    /**
     * Lets a plugin whose handleActionRequest returned null deliver its result later; does nothing
     * when no request is pending.
     */
    public void callback(JSResponse response) {
        if (mAsyncRunnable != null) {
            mAsyncRunnable.callback(response);
        }
    }

    public abstract String getActionName();

    public abstract JSResponse handleActionRequest(@NonNull WebView webView, @NonNull JSEventWebClient client, @NonNull JSRequest request) throws Exception;


}
