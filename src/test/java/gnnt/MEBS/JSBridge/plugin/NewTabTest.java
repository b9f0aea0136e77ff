/*
 * Opens NewTabActivity the way the page does, through the newTab plugin, and checks the tab's
 * title bar and buttons against its WebView. A given title stays after the page loads, and a
 * missing one shows a loading text until the page title arrives. The back button walks history or
 * closes, refresh reloads and close finishes, while a request with no url opens nothing.
 */
package gnnt.MEBS.JSBridge.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import cn.com.cydetor.H5_Container.AppTestBase;
import gnnt.MEBS.JSBridge.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

public class NewTabTest extends AppTestBase {

    /**
     * The plugin answers 0 and starts NewTabActivity; the tab is then built from exactly that
     * intent, so its extras are what the plugin put in.
     */
    private NewTabActivity open(String params) throws Exception {
        assertEquals(0, call("newTab", params).getInt("returnCode"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(NewTabActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(NewTabActivity.class, intent).setup().get();
    }

    @Test
    public void newTabShowsTheGivenTitleAndItsControlsWalkHistoryReloadAndClose() throws Exception {
        NewTabActivity tab = open("{\"title\":\"News\",\"url\":\"https://h5.example/news\"}");
        TextView title = tab.findViewById(R.id.tv_title);
        WebView tabWebView = tab.findViewById(R.id.webView);
        ShadowWebView shadow = shadowOf(tabWebView);
        assertEquals("https://h5.example/news", shadow.getLastLoadedUrl());
        assertEquals("News", title.getText().toString());
        // A title given in the params is kept when the page finishes.
        shadow.getWebViewClient().onPageFinished(tabWebView, "https://h5.example/news");
        assertEquals("News", title.getText().toString());

        // With two history entries, back walks the web history instead of closing the tab.
        shadow.pushEntryToHistory("https://h5.example/news");
        shadow.pushEntryToHistory("https://h5.example/news/1");
        tab.findViewById(R.id.imgBtn_back).performClick();
        assertEquals(1, shadow.getGoBackInvocations());
        assertFalse(tab.isFinishing());
        tab.findViewById(R.id.imgBtn_refresh).performClick();
        assertEquals(1, shadow.getReloadInvocations());
        tab.findViewById(R.id.imgBtn_close).performClick();
        assertTrue(tab.isFinishing());
    }

    @Test
    public void newTabWithoutTitleShowsLoadingThenThePageTitle() throws Exception {
        NewTabActivity tab = open("{\"url\":\"https://h5.example/page\"}");
        TextView title = tab.findViewById(R.id.tv_title);
        assertEquals(tab.getString(R.string.new_tab_title_loading), title.getText().toString());
        WebView tabWebView = tab.findViewById(R.id.webView);
        shadowOf(tabWebView).getWebViewClient().onPageFinished(tabWebView, "https://h5.example/page");
        assertEquals(tabWebView.getTitle(), title.getText().toString());

        // A mailto link is taken from the tab's WebView, while an https link stays in it.
        assertTrue(shadowOf(tabWebView).getWebViewClient().shouldOverrideUrlLoading(tabWebView, "mailto:a@h5.example"));
        assertFalse(shadowOf(tabWebView).getWebViewClient().shouldOverrideUrlLoading(tabWebView, "https://h5.example/next"));
        // With no history, back closes the tab.
        tab.findViewById(R.id.imgBtn_back).performClick();
        assertTrue(tab.isFinishing());
    }

    @Test
    public void newTabWithoutUrlAnswersAnErrorAndOpensNothing() throws Exception {
        assertEquals(-1, call("newTab", "{\"title\":\"x\"}").getInt("returnCode"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
