/*
 * Hosts a single WebView that loads a fixed mobile page and connects it to the JS bridge.
 * onCreateView installs the WebViewClient, a PickImageWebChromeClient whose requests go through
 * this fragment, and the bridge interface. onViewCreated then starts the index load, which blocks
 * window touches until the first page finishes. Activity and permission results that reach the
 * fragment are passed to the chrome client, which matches them to its pending listeners. The host
 * activity calls onBackPressed so that WebView history is walked before the screen is left.
 */
package cn.com.cydetor.H5_Container;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import gnnt.MEBS.JSBridge.core.JSBridge;
import gnnt.MEBS.JSBridge.core.PickImageWebChromeClient;
import gnnt.MEBS.JSBridge.plugin.NotificationPlugin;
import gnnt.MEBS.JSBridge.plugin.PluginList;
import gnnt.MEBS.JSBridge.util.WebViewInit;

import java.util.List;

public class WebFragment extends Fragment {
    private WebView mWebView;
    /**
     * True while the index page is loading. onPageFinished acts only on the first finish after
     * loadIndex sets it, so later page loads leave the touch flag and history alone.
     */
    private boolean mReloading = true;
    private PickImageWebChromeClient mWebChromeClient;
    private String mNotificationParams;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_web, container, false);
        mWebView = view.findViewById(R.id.webView);
        initWebSetting();
        return view;
    }

    private void initWebSetting() {
        mWebView.setWebViewClient(mWebViewClient);
        // Without a context and an activity, the chrome client, the bridge interface and the
        // WebViewInit setup are all skipped, and only the WebViewClient stays installed.
        if (getContext() == null || getActivity() == null) {
            Log.w("WebFragment", "Init PickImageWebChromeClient failed");
            return;
        }
        // The delegates start requests through the fragment rather than the activity, so results
        // come back to this fragment's onActivityResult and onRequestPermissionsResult below.
        mWebChromeClient = new PickImageWebChromeClient(getContext(), getActivity(), null) {
            @Override
            public void startActivityForResultDelegate(Intent intent, int requestCode) {
                WebFragment.this.startActivityForResult(intent, requestCode);
            }

            @Override
            public void requestPermissionsDelegate(String[] permissions, int requestCode) {
                WebFragment.this.requestPermissions(permissions, requestCode);
            }
        };
        mWebChromeClient.setDebug(false);
        mWebView.setWebChromeClient(mWebChromeClient);

        JSBridge.getInstance().registerToJavascript(mWebView);
        JSBridge.getInstance().getJSPluginManager().registerPlugin(new NotificationPlugin(getContext(),
                getString(R.string.notification_channel_name), R.drawable.ic_notification_small, R.drawable.ic_notification_large));
        // Set when a tapped notification opened the host activity; delivered once the index page
        // finishes.
        mNotificationParams = getActivity().getIntent().getStringExtra(NotificationPlugin.EXTRA_PARAMS);
        WebViewInit.init(mWebView, getContext());
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadIndex();
    }

    public void loadIndex() {
        // Touches on the whole window stay blocked from here until onPageFinished clears the flag.
        mReloading = true;
        if (getActivity() != null) {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
        mWebView.loadUrl("https://h5.example/mobile");
    }

    @Override
    public void onResume() {
        super.onResume();
        mWebView.onResume();
        mWebView.resumeTimers();
    }

    @Override
    public void onPause() {
        super.onPause();
        mWebView.onPause();
        // WebView's pauseTimers works process-wide, so it pauses JavaScript timers in every
        // WebView, not only this one.
        mWebView.pauseTimers();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Tears down the shared bridge singleton; the next getInstance call builds a new executor
        // and plugin set.
        JSBridge.destroy();
        WebViewInit.destroy(mWebView);
    }

    private WebViewClient mWebViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false lets the WebView load the URL itself.
            if (isDetached()) {
                return false;
            }
            // Web URLs stay inside the WebView. Any other scheme, for example a tel: link, is
            // handed to an external activity.
            if (url.startsWith("http://") || url.startsWith("https://")) {
                return false;
            }
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The intent is started only when some activity resolves it; otherwise the link is
            // dropped. True is returned in both cases, so the WebView never tries to load a
            // non-web scheme itself.
            List<ResolveInfo> activities = getContext().getPackageManager().queryIntentActivities(intent, 0);
            if (activities != null && !activities.isEmpty()) {
                startActivity(intent);
            }
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (mReloading) {
                if (getActivity() != null) {
                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                }
                mReloading = false;
                // Clearing history here stops the back key from returning to pages visited before
                // this index load.
                mWebView.clearHistory();
                onIndexPageFinished();
            }
        }
    };


    /**
     * Returns true when the key was used to go back in WebView history; false tells the caller the
     * WebView is on its first page.
     */
    public boolean onBackPressed() {
        if (mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        mWebChromeClient.handleRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mWebChromeClient.handleActivityResult(requestCode, resultCode, data);
    }

    private void callbackNotification() {
        // Null or empty params mean there is nothing to deliver.
        if (TextUtils.isEmpty(mNotificationParams)) {
            return;
        }
        NotificationPlugin plugin = (NotificationPlugin) JSBridge.getInstance().getJSPluginManager().getPlugin(PluginList.PLUGIN_NOTIFICATION);
        if (plugin != null) {
            plugin.callbackToJavascript(mWebView, mNotificationParams);
        }
        // Cleared after delivery so the same params are sent only once, even when the plugin was
        // not found.
        mNotificationParams = null;
    }

    public void onIndexPageFinished() {
        callbackNotification();
    }
}
