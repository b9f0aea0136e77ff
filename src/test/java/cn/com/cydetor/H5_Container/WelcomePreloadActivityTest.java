/*
 * Drives WelcomePreloadActivity after the shared launch in AppTestBase and checks what the user
 * sees and can do. It covers the welcome layer over a hidden page that is already loading, and the
 * switch to that page. It checks back presses, which walk web history before a later press exits.
 * It checks which links stay in the WebView, and how pausing and destroying reach the WebView and
 * the bridge.
 */
package cn.com.cydetor.H5_Container;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebViewClient;

import gnnt.MEBS.JSBridge.core.JSBridge;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

public class WelcomePreloadActivityTest extends AppTestBase {

    private boolean touchBlocked() {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0;
    }

    @Test
    public void launchShowsWelcomeThenFadesToTheLoadedPage() {
        View welcome = activity.findViewById(R.id.layout_welcome);
        View container = activity.findViewById(R.id.layout_container);
        ShadowWebView shadow = shadowOf(webView);
        // Right after setup the page is already loading behind the welcome layer, and touches are
        // blocked.
        assertEquals(View.VISIBLE, welcome.getVisibility());
        assertEquals(View.INVISIBLE, container.getVisibility());
        assertEquals(INDEX, shadow.getLastLoadedUrl());
        assertTrue(touchBlocked());

        // Advancing the main looper by 2100 ms runs the delayed switch from the welcome layer to
        // the page container.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals(View.VISIBLE, container.getVisibility());
        assertEquals(View.GONE, welcome.getVisibility());

        // The page's finish unblocks touches and clears the WebView history.
        shadow.getWebViewClient().onPageFinished(webView, INDEX);
        assertFalse(touchBlocked());
        assertTrue(shadow.wasClearHistoryCalled());
    }

    @Test
    public void backWalksWebHistoryThenExitsOnASecondPress() {
        ShadowWebView shadow = shadowOf(webView);
        // Two history entries let the first back press go back one page instead of prompting to
        // exit.
        shadow.pushEntryToHistory(INDEX);
        shadow.pushEntryToHistory(INDEX + "/detail");
        activity.onBackPressed();
        assertEquals(1, shadow.getGoBackInvocations());
        assertNull(ShadowToast.getLatestToast());

        // With the history walked back, the next press shows the exit hint without finishing, and
        // the press after it finishes.
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.click_to_exit_app), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void webLinksStayAndOtherSchemesGoToAnAppThatResolvesThem() {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(webView, "http://h5.example/a"));
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://h5.example/b"));

        // The tel: link is taken from the WebView even when no app resolves it, and in that case
        // nothing is started.
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:10086"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        ResolveInfo dialer = new ResolveInfo();
        dialer.activityInfo = new ActivityInfo();
        dialer.activityInfo.packageName = "com.example.dialer";
        dialer.activityInfo.name = "Dial";
        // Once a dialer resolves ACTION_VIEW for that URI, the same link starts an ACTION_VIEW
        // intent with the URI as its data.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("tel:10086")), dialer);
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:10086"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("tel:10086", started.getDataString());
    }

    @Test
    public void lifecyclePausesResumesAndTearsDownWebViewAndBridge() {
        ShadowWebView shadow = shadowOf(webView);
        JSBridge bridge = JSBridge.getInstance();
        // Setup resumed the WebView along with the activity; pausing the activity pauses the
        // WebView too.
        assertTrue(shadow.wasOnResumeCalled());
        assertFalse(shadow.wasOnPauseCalled());
        controller.pause();
        assertTrue(shadow.wasOnPauseCalled());

        // An alert request sent while paused leaves a dialog whose reply is still pending when the
        // activity is destroyed.
        send("alert", "{\"message\":\"pending\"}");
        ShadowLooper.idleMainLooper();
        controller.stop().destroy();
        assertTrue(shadow.wasDestroyCalled());
        assertNull(webView.getParent());
        // Destroying detaches and destroys the WebView and drops the bridge singleton, so
        // getInstance returns a new one.
        assertNotSame(bridge, JSBridge.getInstance());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming the old dialog afterwards evaluates no JavaScript: the dropped bridge's
        // pending reply is discarded.
        assertNull(lastJs());
    }
}
