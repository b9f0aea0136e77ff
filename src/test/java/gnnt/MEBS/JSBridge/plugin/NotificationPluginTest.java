/*
 * Posts notifications through the notification plugin and follows a tap back into the app. The
 * tapped intent reopens WelcomePreloadActivity, and once its page finishes, the notification's
 * params are handed to the page's JSBridge.onNotificationClick, on the first finish only.
 */
package gnnt.MEBS.JSBridge.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.webkit.WebView;

import cn.com.cydetor.H5_Container.AppTestBase;
import cn.com.cydetor.H5_Container.R;
import cn.com.cydetor.H5_Container.WebFragment;
import cn.com.cydetor.H5_Container.WelcomePreloadActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

public class NotificationPluginTest extends AppTestBase {

    @Test
    public void notificationIsPostedAndItsTapHandsTheParamsToTheIndexPageOnce() throws Exception {
        // requestCode "5" becomes notification id 5 under the tag plugin. The notification is
        // posted on the plugin's default channel, whose name comes from the app's string
        // resources.
        assertEquals(0, call("notification", "{\"title\":\"T\",\"message\":\"M\",\"params\":\"{\\\"id\\\":7}\",\"requestCode\":\"5\"}").getInt("returnCode"));
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        Notification posted = shadowOf(manager).getNotification("plugin", 5);
        assertEquals(NotificationPlugin.DEFAULT_CHANNEL, posted.getChannelId());
        assertEquals(activity.getString(R.string.notification_channel_name),
                manager.getNotificationChannel(NotificationPlugin.DEFAULT_CHANNEL).getName().toString());
        assertEquals("T", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("M", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // A missing title falls back to the default title string, while a missing message makes
        // the plugin answer -1 and post nothing.
        call("notification", "{\"message\":\"M\",\"requestCode\":\"6\"}");
        assertEquals(activity.getString(R.string.notification_default_title),
                shadowOf(manager).getNotification("plugin", 6).extras.getString(Notification.EXTRA_TITLE));
        assertEquals(-1, call("notification", "{\"title\":\"T\",\"requestCode\":\"7\"}").getInt("returnCode"));
        assertNull(shadowOf(manager).getNotification("plugin", 7));

        // The tap intent is read from the PendingIntent and started only after the first activity
        // has been destroyed.
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        controller.pause().stop().destroy();
        WelcomePreloadActivity reopened = Robolectric.buildActivity(WelcomePreloadActivity.class, tap).setup().get();
        WebView page = reopened.findViewById(R.id.webView);
        ShadowWebView shadow = shadowOf(page);
        shadow.getWebViewClient().onPageFinished(page, INDEX);
        // The params string is handed on as it was, inside single quotes.
        assertEquals("javascript:JSBridge.onNotificationClick('{\"id\":7}')", shadow.getLastEvaluatedJavascript());

        // A marker script is evaluated and the index reloaded; the second finish evaluates nothing
        // new, so the tap's params are delivered once.
        page.evaluateJavascript("page", null);
        ((WebFragment) reopened.getSupportFragmentManager().getFragments().get(0)).loadIndex();
        shadow.getWebViewClient().onPageFinished(page, INDEX);
        assertEquals("page", shadow.getLastEvaluatedJavascript());
    }
}
