/*
 * Feeds prompt() messages to the WebView's chrome client and checks how the bridge answers each
 * kind. The kinds are a sync plugin, an async plugin, an unknown action, a failing plugin, and
 * prompts that are not bridge requests.
 */
package gnnt.MEBS.JSBridge.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;

import cn.com.cydetor.H5_Container.AppTestBase;

import org.json.JSONObject;
import org.junit.Test;

public class JSBridgeTest extends AppTestBase {

    @Test
    public void promptIsDispatchedToThePluginNamedByItsAction() throws Exception {
        assertTrue(shadowOf(webView).getJavascriptInterface("NativeApi") instanceof JSBridge.NativeApi);

        JSONObject sync = call("toast", "{\"message\":\"hi\"}");
        assertEquals("toast", sync.getString("action"));
        assertEquals(0, sync.getInt("returnCode"));

        // An async plugin confirms the prompt at once with no string; its reply comes later
        // through JavaScript.
        JsPromptResult async = send("alert", "{\"message\":\"m\"}");
        assertTrue(async.getResult());
        assertNull(async.getStringResult());

        JSONObject unknown = call("nope", "{}");
        assertEquals(-1, unknown.getInt("returnCode"));
        assertEquals("Not found the 'nope' plugin", unknown.getString("message"));

        // Array params make the storage plugin throw, and the bridge turns that into returnCode -1
        // with a message starting "plugin error:".
        JSONObject failed = call("storage", "[1]");
        assertEquals(-1, failed.getInt("returnCode"));
        assertTrue(failed.getString("message").startsWith("plugin error:"));
    }

    @Test
    public void promptThatIsNoBridgeRequestIsLeftToTheWebView() {
        WebChromeClient client = shadowOf(webView).getWebChromeClient();
        // Plain text, JSON with no action, and an empty message all return false and leave the
        // prompt unconfirmed, so the WebView shows its own prompt dialog.
        for (String message : new String[]{"What is your name?", "{\"sid\":\"1\"}", ""}) {
            JsPromptResult result = new JsPromptResult(r -> { });
            assertFalse(client.onJsPrompt(webView, INDEX, message, "", result));
            assertFalse(result.getResult());
        }
    }
}
