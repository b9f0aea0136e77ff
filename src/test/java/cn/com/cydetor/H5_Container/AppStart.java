/*
 * Launches WelcomePreloadActivity through create, start and resume and prints four things: whether
 * the welcome layer and the page container are shown, the URL the WebView last loaded, and whether
 * the window takes touches. It then moves the main looper's clock on by 2000 ms, fires the page's
 * finish by hand and prints the same four things again.
 */
package cn.com.cydetor.H5_Container;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * Starts the app the way its host does: Robolectric launches WelcomePreloadActivity through its
 * lifecycle, and this prints what came up. Not a test (surefire's default includes skip it); run
 * it with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        WelcomePreloadActivity activity = Robolectric.buildActivity(WelcomePreloadActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.webView);
        report("started", activity, webView);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        // The shadow WebView loads nothing, so onPageFinished never arrives by itself; it is
        // called on the installed client with whatever URL was last loaded.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        report("after the welcome delay and the page's finish", activity, webView);
    }

    private static void report(String when, WelcomePreloadActivity activity, WebView webView) {
        // Touches count as blocked while the window carries FLAG_NOT_TOUCHABLE; only that bit is
        // tested, so other window flags do not matter.
        boolean blocked = (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0;
        System.out.println(when + ": layout_welcome " + visibility(activity.findViewById(R.id.layout_welcome))
                + ", layout_container " + visibility(activity.findViewById(R.id.layout_container))
                + ", WebView loaded " + shadowOf(webView).getLastLoadedUrl()
                + ", touches " + (blocked ? "blocked" : "allowed"));
    }

    private static String visibility(View view) {
        // Any visibility other than VISIBLE or GONE is reported as invisible.
        return view.getVisibility() == View.VISIBLE ? "visible" : view.getVisibility() == View.GONE ? "gone" : "invisible";
    }
}
