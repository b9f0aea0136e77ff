/*
 * Lets JS set the status bar colour and text mode of the Activity hosting the WebView. The request
 * params are parsed first and the Activity is required. A colour is applied only when one is
 * given, and an unparseable colour returns an error before the text mode is touched. The text mode
 * is applied on every successful call, so omitting isDarkText switches to dark mode.
 */
package gnnt.MEBS.JSBridge.plugin;

import android.app.Activity;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.webkit.WebView;

import gnnt.MEBS.JSBridge.core.JSEventWebClient;
import gnnt.MEBS.JSBridge.core.JSPlugin;
import gnnt.MEBS.JSBridge.model.JSRequest;
import gnnt.MEBS.JSBridge.model.JSResponse;
import gnnt.MEBS.JSBridge.util.JsonUtil;
import gnnt.MEBS.JSBridge.util.StatusBarUtils;

/**
 * JSBridge Plugin Plugin for control status bar color and mode
 * <p>
 *
 */

public class StatusBarPlugin extends JSPlugin {

    @Override
    public JSResponse handleActionRequest(@Nullable WebView view, @NonNull JSEventWebClient client, @NonNull JSRequest request) throws Exception {
        Params params = JsonUtil.parseFromJson(request.params, Params.class);
        if (params == null) {
            return new JSResponse(request.action, JSResponse.CODE_ERROR, "请求参数解析失败");
        }
        Activity activity = client.getActivity();
        if (activity == null) {
            return new JSResponse(request.action, JSResponse.CODE_ERROR, "当前引用的 activity 不存在");
        }
        //进行转换
        if (!TextUtils.isEmpty(params.color)) {
            try {
                // Color.parseColor accepts "#RRGGBB", "#AARRGGBB" or a colour name such as "red",
                // and throws IllegalArgumentException for anything else.
                int color = Color.parseColor(params.color);
                StatusBarUtils.setStatusBar(activity.getWindow(), color);
            } catch (IllegalArgumentException e) {
                return new JSResponse(request.action, JSResponse.CODE_ERROR, "未知的颜色值");
            }
        }
        // isDarkText true calls statusBarLightMode, while false or absent calls statusBarDarkMode,
        // so every successful request resets the mode.
        if (params.isDarkText) {
            StatusBarUtils.statusBarLightMode(activity.getWindow());
        } else {
            StatusBarUtils.statusBarDarkMode(activity.getWindow());
        }
        return new JSResponse(request.action, JSResponse.CODE_SUCCESS);
    }

    @Override
    public String getActionName() {
        return PluginList.PLUGIN_STATUS_BAR;
    }

    /**
     * 请求参数
     */
    public static class Params {
        /**
         * 状态栏颜色
         */
        public String color;
        /**
         * 状态栏字体是否黑色
         */
        public boolean isDarkText = false;
    }
}
