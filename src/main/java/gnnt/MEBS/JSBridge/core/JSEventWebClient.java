/*
 * WebChromeClient base that routes prompt calls to JSBridge and lets bridge plugins start
 * activities or request permissions without holding the host strongly. Each delegated request gets
 * a fresh code from one shared counter, and its listener is stored under that code. The host
 * forwards results to handleActivityResult or handleRequestPermissionsResult, which call and
 * remove the matching listener. Subclasses choose how requests are actually started by
 * implementing the two abstract delegates.
 */
package gnnt.MEBS.JSBridge.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.lang.ref.WeakReference;

/**
 * 处理JS交互的WebChromeClient
 */
public abstract class JSEventWebClient extends WebChromeClient {

    public static final String TAG = "JSEventWebClient";

    private boolean mDebug = false;

    private int mCurRequestCode;
    /**
     * Weak references keep this client from holding the context and activity alive, so the getters
     * can return null once those are collected.
     */
    private WeakReference<Context> mContextReference;
    private WeakReference<Activity> mActivityReference;

    private SparseArray<OnActivityResultListener> mActivityRequestMap;
    private SparseArray<OnPermissionResultListener> mPermissionRequestMap;

    public JSEventWebClient(@NonNull Context context, @NonNull Activity activity) {
        // Short.MAX_VALUE * 2 + 1 is 32767 * 2 + 1 = 65535, so the first code handed out is 65534.
        mCurRequestCode = Short.MAX_VALUE * 2 + 1;
        mContextReference = new WeakReference<>(context);
        mActivityReference = new WeakReference<>(activity);
        mActivityRequestMap = new SparseArray<>();
        mPermissionRequestMap = new SparseArray<>();
    }

    public void setDebug(boolean debug) {
        this.mDebug = debug;
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        if (mDebug) {
            String msg = consoleMessage.message();
            int line = consoleMessage.lineNumber();
            String source = consoleMessage.sourceId();
            String info = "";
            String level = consoleMessage.messageLevel().name();
            if (TextUtils.isEmpty(source)) {
                info = "[" + level + "] " + msg;
            } else {
                info = "[" + level + "] " + msg + " at " + source + ":" + line;
            }
            Log.i(TAG, info);
        }
        // Always returns true, marking the message as handled whether or not it was logged.
        return true;
    }


    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue,
                              JsPromptResult result) {
        if (JSBridge.getInstance().handleJSEvent(view, this, url, message, result)) {
            return true;
        } else {
            return super.onJsPrompt(view, url, message, defaultValue, result);
        }
    }

    /**
     * Counts down and wraps: once the counter reaches 1, the next call resets it to 65535 and
     * returns 65534. Codes therefore stay in 1..65534, and activity and permission requests never
     * share a live code until a wrap.
     */
    private int newRequestCode() {
        if (mCurRequestCode <= 1) {
            mCurRequestCode = Short.MAX_VALUE * 2 + 1;
        }
        return --mCurRequestCode;
    }

    public int startActivityForResultDelegate(@NonNull Intent intent, @Nullable OnActivityResultListener listener) {
        int requestCode = newRequestCode();
        // A null listener is stored too; handleActivityResult then finds nothing and reports the
        // result as unhandled.
        mActivityRequestMap.put(requestCode, listener);
        startActivityForResultDelegate(intent, requestCode);
        return requestCode;
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent intent) {
        OnActivityResultListener listener = mActivityRequestMap.get(requestCode);
        if (listener != null) {
            // Removed before the call so each listener runs at most once; an unknown code returns
            // false, leaving the host to handle it.
            mActivityRequestMap.remove(requestCode);
            listener.onActivityResult(requestCode, resultCode, intent);
            return true;
        }
        return false;
    }

    public int requestPermissionsDelegate(@NonNull String[] permissions, @Nullable OnPermissionResultListener listener) {
        int requestCode = newRequestCode();
        mPermissionRequestMap.put(requestCode, listener);
        requestPermissionsDelegate(permissions, requestCode);
        return requestCode;
    }

    public boolean handleRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        OnPermissionResultListener listener = mPermissionRequestMap.get(requestCode);
        if (listener != null) {
            mPermissionRequestMap.remove(requestCode);
            listener.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return true;
        }
        return false;
    }

    public Context getContext() {
        if (mContextReference != null) {
            return mContextReference.get();
        }
        return null;
    }

    public Activity getActivity() {
        if (mActivityReference != null) {
            return mActivityReference.get();
        }
        return null;
    }

    /**
     * Implementations must pass the eventual result to handleActivityResult with this same code
     * for the stored listener to run.
     */
    protected abstract void startActivityForResultDelegate(Intent intent, int requestCode);

    protected abstract void requestPermissionsDelegate(String[] permissions, int requestCode);


    public interface OnActivityResultListener {
        void onActivityResult(int requestCode, int resultCode, Intent intent);
    }


    public interface OnPermissionResultListener {
        void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults);
    }

}
