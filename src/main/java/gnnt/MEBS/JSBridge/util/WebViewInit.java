package gnnt.MEBS.JSBridge.util;

import android.content.Context;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * WebView 初始化与销毁
 */
public class WebViewInit {

    /**
     * Turns on what the page and the bridge need: JavaScript, which prompt() and
     * JSBridge.response run in, and DOM storage.
     */
    public static void init(WebView webView, Context context) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
    }

    /**
     * Detaches the WebView from its parent before destroying it, as WebView.destroy requires.
     */
    public static void destroy(WebView webView) {
        if (webView == null) {
            return;
        }
        ViewParent parent = webView.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(webView);
        }
        webView.destroy();
    }
}
