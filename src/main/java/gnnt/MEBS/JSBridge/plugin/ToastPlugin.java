/*
 * Shows a native toast with text sent from JS, placed at the top, centre or bottom of the screen.
 * One Toast is created on the first request and reused, so each later message replaces the text of
 * that same toast before it is shown again.
 */
package gnnt.MEBS.JSBridge.plugin;

import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.Gravity;
import android.webkit.WebView;
import android.widget.Toast;

import gnnt.MEBS.JSBridge.core.JSEventWebClient;
import gnnt.MEBS.JSBridge.core.JSPlugin;
import gnnt.MEBS.JSBridge.model.JSRequest;
import gnnt.MEBS.JSBridge.model.JSResponse;
import gnnt.MEBS.JSBridge.util.JsonUtil;

/**
 * 展示Toast的插件
 *
 */

public class ToastPlugin extends JSPlugin {

    /**
     * Vertical offset in pixels from the top or bottom edge, used for every placement except
     * centre.
     */
    private static int DEFAULT_OFFSET = 100;

    /**
     * Created lazily from the WebView's context and kept for the plugin's lifetime.
     */
    private Toast mToast;

    @Override
    public JSResponse handleActionRequest(WebView view, @NonNull JSEventWebClient client, JSRequest request) {

        Params params = JsonUtil.parseFromJson(request.params, Params.class);
        if (params == null) {
            return new JSResponse(request.action, JSResponse.CODE_ERROR, "请求参数解析失败");
        }
        if (TextUtils.isEmpty(params.message)) {
            return new JSResponse(request.action, JSResponse.CODE_ERROR, "message 不能为空");
        }
        if (mToast == null) {
            mToast = Toast.makeText(view.getContext(), "", Toast.LENGTH_SHORT);
        }
        mToast.setText(params.message);
        // "center" gives a centred toast with no offset, "top" sits 100 px below the top, and any
        // other value, including null or "bottom", sits 100 px above the bottom.
        if (TextUtils.equals(params.gravity, Params.GRAVITY_CENTER)) {
            mToast.setGravity(Gravity.CENTER, 0, 0);
        } else if (TextUtils.equals(params.gravity, Params.GRAVITY_TOP)) {
            mToast.setGravity(Gravity.TOP, 0, DEFAULT_OFFSET);
        } else {
            mToast.setGravity(Gravity.BOTTOM, 0, DEFAULT_OFFSET);
        }
        mToast.show();

        // Success is reported right after show is called, not when the toast disappears.
        return new JSResponse(getActionName(), JSResponse.CODE_SUCCESS);
    }

    @Override
    public String getActionName() {
        return PluginList.PLUGIN_TOAST;
    }

    /**
     * Params for {@link ToastPlugin}
     * <p>
     * Java 对应的参数内部类
     */
    private static class Params {
        /**
         * Compared case-sensitively, so "Top" falls back to the bottom placement.
         */
        static final String GRAVITY_TOP = "top";
        static final String GRAVITY_BOTTOM = "bottom";
        static final String GRAVITY_CENTER = "center";

        /**
         * 提示文本
         */
        protected String message;
        /**
         * 展示的 Gravity 默认是底部
         */
        protected String gravity;
    }
}
