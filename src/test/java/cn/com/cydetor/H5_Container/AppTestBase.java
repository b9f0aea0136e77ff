package cn.com.cydetor.H5_Container;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import gnnt.MEBS.JSBridge.core.JSBridge;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app as its launcher does and plays the page: a prompt() goes to the chrome client
 * that WebFragment installed, and async replies are read from the JavaScript the WebView ran.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static final String INDEX = "https://h5.example/mobile";
    protected ActivityController<WelcomePreloadActivity> controller;
    protected WelcomePreloadActivity activity;
    protected WebView webView;

    @Before
    public void launch() {
        controller = Robolectric.buildActivity(WelcomePreloadActivity.class).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webView);
    }

    @After
    public void resetBridge() {
        JSBridge.destroy();
    }

    /** Answers the host's pending permission request as the system does. */
    protected static void answerPermissions(Activity host, String[] permissions, int... results) {
        shadowOf(host).receiveResult(host.getPackageManager().buildRequestPermissionsIntent(permissions), Activity.RESULT_OK,
                new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    /** The prompt's JsPromptResult after the chrome client took it; fails when it did not. */
    protected JsPromptResult send(String action, String params) {
        String message = new JSONObject(new java.util.HashMap<String, Object>() {{
            put("action", action);
            put("sid", "s1");
            put("params", params);
        }}).toString();
        JsPromptResult result = new JsPromptResult(r -> { });
        assertTrue(shadowOf(webView).getWebChromeClient().onJsPrompt(webView, INDEX, message, "", result));
        return result;
    }

    /** The synchronous reply of a plugin, as the page's prompt() receives it. */
    protected JSONObject call(String action, String params) throws Exception {
        return new JSONObject(send(action, params).getStringResult());
    }

    /** Runs what the bridge posted to the main thread; returns the last JavaScript evaluated. */
    protected String lastJs() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(webView).getLastEvaluatedJavascript();
    }
}
