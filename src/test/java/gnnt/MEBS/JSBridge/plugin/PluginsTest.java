/*
 * Sends requests to the storage, toast, alert and statusBar plugins through helpers inherited from
 * AppTestBase, then checks both the JSON reply and the effect on screen. Plugins that answer at
 * once are checked on the object that call returns. The alert answers only after a click or a
 * cancel, so it is fired with send and its answer is read as the last JavaScript string the bridge
 * produced. A returnCode of 0 means success and -1 a rejected request.
 */
package gnnt.MEBS.JSBridge.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import cn.com.cydetor.H5_Container.AppTestBase;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class PluginsTest extends AppTestBase {

    @Test
    public void storageSetsAndGetsStringsByKey() throws Exception {
        // Both keys are stored before either is read, so each get shows that values are kept per
        // key and not as one last value.
        assertEquals(0, call("storage", "{\"type\":\"set\",\"key\":\"a\",\"value\":\"one\"}").getInt("returnCode"));
        assertEquals(0, call("storage", "{\"type\":\"set\",\"key\":\"b\",\"value\":\"two\"}").getInt("returnCode"));
        assertEquals("one", call("storage", "{\"type\":\"get\",\"key\":\"a\"}").getJSONObject("params").getString("value"));
        assertEquals("two", call("storage", "{\"type\":\"get\",\"key\":\"b\"}").getJSONObject("params").getString("value"));

        // A get without a key and a request of type remove are both expected to fail with -1.
        assertEquals(-1, call("storage", "{\"type\":\"get\"}").getInt("returnCode"));
        assertEquals(-1, call("storage", "{\"type\":\"remove\",\"key\":\"a\"}").getInt("returnCode"));
    }

    @Test
    public void toastShowsTheMessageAtTheGivenGravity() throws Exception {
        // Each row pairs the gravity text that is sent with the Gravity constant the toast should
        // carry, held as text so that one String table can hold both; the empty text expects the
        // bottom default.
        String[][] cases = {{"top", "" + Gravity.TOP}, {"center", "" + Gravity.CENTER}, {"", "" + Gravity.BOTTOM}};
        for (String[] c : cases) {
            JSONObject reply = call("toast", "{\"message\":\"at " + c[0] + "\",\"gravity\":\"" + c[0] + "\"}");
            assertEquals(0, reply.getInt("returnCode"));
            assertEquals("at " + c[0], ShadowToast.getTextOfLatestToast());
            assertEquals(Integer.parseInt(c[1]), ShadowToast.getLatestToast().getGravity());
        }
        // A toast without a message is rejected even when its gravity is valid.
        assertEquals(-1, call("toast", "{\"gravity\":\"top\"}").getInt("returnCode"));
    }

    @Test
    public void alertShowsTheButtonsAndAnswersWithTheClickType() {
        send("alert", "{\"title\":\"T\",\"message\":\"M\",\"positiveText\":\"Yes\",\"negativeText\":\"No\",\"neutralText\":\"Later\"}");
        // Idling the main looper runs any posted work, so the dialog exists before ShadowDialog is
        // asked for it.
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("T", ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("M", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals("Yes", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("Later", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        // A negative click must produce a callback script for request s1 with an empty message and
        // clickType negative in params.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals("javascript:JSBridge.response('s1','{\\\"action\\\":\\\"alert\\\",\\\"returnCode\\\":0,"
                + "\\\"message\\\":\\\"\\\",\\\"params\\\":{\\\"clickType\\\":\\\"negative\\\"}}')", lastJs());

        send("alert", "{\"message\":\"M2\"}");
        ShadowLooper.idleMainLooper();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // With no button texts given, the positive button falls back to the app's alert_positive
        // string and the negative button is hidden.
        assertEquals(activity.getString(cn.com.cydetor.H5_Container.R.string.alert_positive),
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        // Cancelling the dialog rather than clicking a button is reported as clickType cancel.
        dialog.cancel();
        assertTrue(lastJs().contains("clickType\\\":\\\"cancel"));

        // An alert with a title but no message fails with -1, and assertSame shows that no new
        // dialog was opened.
        send("alert", "{\"title\":\"empty\"}");
        assertTrue(lastJs().contains("returnCode\\\":-1"));
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void statusBarSetsTheColorAndTextMode() throws Exception {
        Window window = activity.getWindow();
        // #FF0000 parses to Color.RED, and isDarkText true must set the light status bar flag,
        // which gives dark icons.
        assertEquals(0, call("statusBar", "{\"color\":\"#FF0000\",\"isDarkText\":true}").getInt("returnCode"));
        assertEquals(Color.RED, window.getStatusBarColor());
        assertTrue(lightStatusBar(window));

        assertEquals(0, call("statusBar", "{\"color\":\"#00FF00\"}").getInt("returnCode"));
        assertEquals(Color.GREEN, window.getStatusBarColor());
        assertFalse(lightStatusBar(window));

        // An unparsable colour returns -1 and leaves the green colour and the cleared flag from
        // the previous call as they were.
        assertEquals(-1, call("statusBar", "{\"color\":\"greenish\",\"isDarkText\":true}").getInt("returnCode"));
        assertEquals(Color.GREEN, window.getStatusBarColor());
        assertFalse(lightStatusBar(window));
    }

    /**
     * True when the decor view's system UI flags include the light status bar bit, tested by
     * masking that single bit.
     */
    private static boolean lightStatusBar(Window window) {
        return (window.getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0;
    }
}
