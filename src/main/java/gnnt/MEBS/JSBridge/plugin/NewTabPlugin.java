/*
 * Opens NewTabActivity with the url and optional title from a JavaScript request and replies at
 * once.
 */
package gnnt.MEBS.JSBridge.plugin;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.webkit.WebView;

import gnnt.MEBS.JSBridge.core.JSEventWebClient;
import gnnt.MEBS.JSBridge.core.JSPlugin;
import gnnt.MEBS.JSBridge.model.JSRequest;
import gnnt.MEBS.JSBridge.model.JSResponse;
import gnnt.MEBS.JSBridge.util.JsonUtil;

/**
 * 新开Tab插件<br/>
 *
 * 被JS调用后根据{@code title}和{@code url}打开新的Activity
 *
 */
public class NewTabPlugin extends JSPlugin {

    @Override
    public JSResponse handleActionRequest(@NonNull WebView webView, @NonNull JSEventWebClient client, @NonNull JSRequest request) throws Exception {
        RequestParams params = JsonUtil.parseFromJson(request.params, RequestParams.class);

        if (params == null) {
            return new JSResponse(request.action, JSResponse.CODE_ERROR, "请求参数解析失败");
        }

        // Checked here so the page gets an error response instead of the IllegalArgumentException
        // that newIntent throws for an empty url.
        if (TextUtils.isEmpty(params.url)) {
            return new JSResponse(request.action, JSResponse.CODE_ERROR, "url 不能为空");
        }

        Intent intent = NewTabActivity.newIntent(client.getContext(), params.title, params.url);

        client.getContext().startActivity(intent);

        // Success means the activity was started, not that the page finished loading.
        return new JSResponse(request.action, JSResponse.CODE_SUCCESS, "");
    }

    @Override
    public String getActionName() {
        return PluginList.NEW_TAB;
    }

    /**
     * Field names are the JSON keys read by JsonUtil; title may be absent.
     */
    private static class RequestParams {
        public String title;
        public String url;
    }
}
