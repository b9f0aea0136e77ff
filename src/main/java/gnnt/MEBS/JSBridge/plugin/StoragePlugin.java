/*
 * Gives JS a small key-value store backed by a private SharedPreferences file. Each request
 * carries a type, either "get" or "set", a key and, for set, a value. The request is dispatched to
 * getValue or setValue, and each builds a success response whose params echo the key and type,
 * plus the stored value for a get.
 */
package gnnt.MEBS.JSBridge.plugin;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.webkit.WebView;

import gnnt.MEBS.JSBridge.core.JSEventWebClient;
import gnnt.MEBS.JSBridge.core.JSPlugin;
import gnnt.MEBS.JSBridge.model.JSRequest;
import gnnt.MEBS.JSBridge.model.JSResponse;
import gnnt.MEBS.JSBridge.util.JsonUtil;

/**
 * JSBridge 储存插件 提供储存功能 用于和JS进行交互通信
 */

public class StoragePlugin extends JSPlugin {

    /**
     * Name of the preferences file that holds every read and write; changing it would leave
     * existing stored values unreachable.
     */
    private final static String STORAGE_SPACE = "STORAGE_SPACE";
    /**
     * Type strings from JS are matched case-sensitively through TextUtils.equals, so "SET" is
     * rejected.
     */
    private final static String TYPE_SET = "set";
    private final static String TYPE_GET = "get";

    @Override
    public JSResponse handleActionRequest(WebView view, @NonNull JSEventWebClient client, JSRequest request) {
        //获取参数
        Params params = JsonUtil.parseFromJson(request.params, Params.class);
        if (params == null) {
            return new JSResponse(request.action, JSResponse.CODE_ERROR, "请求参数解析失败");
        }
        //参数正确性检查
        if (TextUtils.isEmpty(params.key)) {
            // A null or empty key is rejected before any storage access.
            return new JSResponse(request.action, JSResponse.CODE_ERROR, "key 不能为空");
        }
        //获取上下文
        Context context = view.getContext();
        if (context == null) {
            return new JSResponse(request.action, JSResponse.CODE_ERROR, "上下文为空");
        }
        // A null or unrecognised type falls through to the error below, whose message includes the
        // type, for example "无效的type:null".
        if (TextUtils.equals(params.type, TYPE_GET)) {
            return getValue(context, params.key);
        } else if (TextUtils.equals(params.type, TYPE_SET)) {
            return setValue(context, params.key, params.value);
        }
        return new JSResponse(request.action, JSResponse.CODE_ERROR, "无效的type:" + params.type);
    }

    private JSResponse getValue(Context context, String key) {
        // A missing key returns an empty string, so JS cannot tell an absent key from a stored "".
        String value = context.getSharedPreferences(STORAGE_SPACE, Context.MODE_PRIVATE).getString(key, "");
        //构造返回结果
        JSResponse response = new JSResponse(getActionName(), JSResponse.CODE_SUCCESS, "");
        // The result reuses Params, so JS receives key, type and value as the response params.
        Params params = new Params();
        params.key = key;
        params.type = TYPE_GET;
        params.value = value;
        response.params = params;
        return response;
    }

    private JSResponse setValue(Context context, String key, String value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(STORAGE_SPACE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // A null value passed to putString removes the key from SharedPreferences.
        editor.putString(key, value);
        // apply updates memory at once and writes to disk in the background, so a following get
        // already sees the new value.
        editor.apply();
        //构造返回结果
        JSResponse response = new JSResponse(getActionName(), JSResponse.CODE_SUCCESS, "");
        Params params = new Params();
        params.key = key;
        params.type = TYPE_SET;
        // A set response carries no value, only the key and type.
        response.params = params;
        return response;
    }

    @Override
    public String getActionName() {
        return PluginList.PLUGIN_STORAGE;
    }


    /**
     * 参数
     * 具备类型 键 和 值
     */
    private static class Params {
        /**
         * 操作标识
         * {@link #TYPE_SET}(写) 和 {@link #TYPE_GET} (读)
         */
        protected String type;
        protected String key;
        protected String value;
    }
}
