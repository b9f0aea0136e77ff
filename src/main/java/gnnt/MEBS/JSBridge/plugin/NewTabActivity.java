/*
 * Opens a URL in its own screen, with a title bar and back, close and refresh buttons, for use by
 * NewTabPlugin. newIntent packs the title and URL into extras. onCreate binds the views, installs
 * an image-picking chrome client and a WebViewClient, then reads the extras and loads the page.
 * Links using http or https stay in this WebView; other schemes go to an installed app if one
 * matches. Permission and activity results are passed on to the chrome client so a page's image
 * pick can finish.
 */
package gnnt.MEBS.JSBridge.plugin;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import gnnt.MEBS.JSBridge.R;
import gnnt.MEBS.JSBridge.core.PickImageWebChromeClient;
import gnnt.MEBS.JSBridge.util.WebViewInit;

import java.util.List;

/**
 * 新开Tab的网页
 * <p>
 * 被NewTabPlugin使用
 */
public class NewTabActivity extends AppCompatActivity implements View.OnClickListener {

    public static final String EXTRA_TITLE = "extraTitle";
    public static final String EXTRA_URL = "extraUrl";
    private TextView mTvTitle;
    private WebView mWebView;
    private String mTitle;
    private String mUrl;
    private PickImageWebChromeClient mWebChromeClient;

    /**
     * Rejects an empty url early with IllegalArgumentException; title may be null, in which case
     * the screen shows the page's own title.
     */
    @NonNull
    public static Intent newIntent(@NonNull Context context, @Nullable String title, @NonNull String url) {
        if (TextUtils.isEmpty(url)) {
            throw new IllegalArgumentException("url 不能为空");
        }
        Intent intent = new Intent(context, NewTabActivity.class);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_URL, url);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_tab);

        // Order matters: initView finds mWebView before initWebSetting configures it, and initData
        // runs last so the URL loads only after both clients are in place.
        initView();
        initWebSetting();

        initData();

    }


    private void initView() {
        mWebView = findViewById(R.id.webView);
        mTvTitle = findViewById(R.id.tv_title);
        findViewById(R.id.imgBtn_back).setOnClickListener(this);
        findViewById(R.id.imgBtn_close).setOnClickListener(this);
        findViewById(R.id.imgBtn_refresh).setOnClickListener(this);
    }

    private void initWebSetting() {
        // 处理选择图片的代理类
        mWebChromeClient = new PickImageWebChromeClient(this, this, null) {
            @Override
            public void startActivityForResultDelegate(Intent intent, int requestCode) {
                NewTabActivity.this.startActivityForResult(intent, requestCode);
            }

            @Override
            public void requestPermissionsDelegate(String[] permissions, int requestCode) {
                ActivityCompat.requestPermissions(NewTabActivity.this, permissions, requestCode);
            }
        };
        mWebView.setWebChromeClient(mWebChromeClient);
        mWebView.setWebViewClient(mWebViewClient);
        WebViewInit.init(mWebView, this);
    }

    /**
     * 处理默认行为的代理类
     */
    private WebViewClient mWebViewClient = new WebViewClient() {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // While the activity is finishing, the WebView is left to handle the URL itself.
            if (isFinishing()) {
                return false;
            }
            if (url.startsWith("http://") || url.startsWith("https://")) {
                return false;
            } else {
                // Any other scheme, such as tel: or mailto:, is handed to the system; clearing
                // component and selector leaves only the URL to choose the handler.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                List<ResolveInfo> resolveInfo = getPackageManager().queryIntentActivities(intent, 0);
                // Without a matching app nothing opens, yet true is still returned so the WebView
                // does not try to load a scheme it cannot show.
                if (resolveInfo != null && !resolveInfo.isEmpty()) {
                    //如果本地有能匹配该Url的APP
                    startActivity(intent);
                }
                return true;
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // An explicit title from the intent is kept; otherwise the page's title replaces the
            // loading text, or the text is blanked when the page has no title.
            if (TextUtils.isEmpty(mTitle)) {
                if (view.getTitle() != null) {
                    mTvTitle.setText(view.getTitle());
                } else {
                    mTvTitle.setText("");
                }
            }
        }
    };

    private void initData() {
        Intent intent = getIntent();
        mTitle = intent.getStringExtra(EXTRA_TITLE);
        mUrl = intent.getStringExtra(EXTRA_URL);

        if (TextUtils.isEmpty(mTitle)) {
            mTvTitle.setText(R.string.new_tab_title_loading);
        } else {
            mTvTitle.setText(mTitle);
        }

        // Covers intents not built by newIntent; the screen closes instead of showing an empty
        // page.
        if (TextUtils.isEmpty(mUrl)) {
            finish();
        } else {
            mWebView.loadUrl(mUrl);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.imgBtn_back) {
            // Back walks the page history first and leaves the screen only when there is none.
            onBackPressed();
        } else if (id == R.id.imgBtn_close) {
            finish();
        } else if (id == R.id.imgBtn_refresh) {
            mWebView.reload();
        }
    }

    @Override
    public void onBackPressed() {
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Every permission result is passed on to the chrome client with its request code, since
        // the client's requests go out through this activity.
        mWebChromeClient.handleRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Activity results likewise go to the chrome client, because its chooser was started from
        // this activity through startActivityForResultDelegate.
        mWebChromeClient.handleActivityResult(requestCode, resultCode, data);
    }
}
