/*
 * Shows a native alert dialog for a JavaScript request and reports which button the user chose.
 * handleActionRequest parses and checks the request. It answers with an error response straight
 * away when params cannot be parsed or message is empty; otherwise it shows the dialog and returns
 * null. The answer comes later from one of the four listener fields, each sending a success
 * response through callback with a clickType of positive, negative, neutral or cancel. isAsync
 * returns true, matching this deferred reply.
 */
package gnnt.MEBS.JSBridge.plugin;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.webkit.WebView;

import gnnt.MEBS.JSBridge.R;
import gnnt.MEBS.JSBridge.core.JSEventWebClient;
import gnnt.MEBS.JSBridge.core.JSPlugin;
import gnnt.MEBS.JSBridge.model.JSRequest;
import gnnt.MEBS.JSBridge.model.JSResponse;
import gnnt.MEBS.JSBridge.util.JsonUtil;

/**
 * Alert插件<br/>
 *
 * 接受到Request后弹框,并根据点击情况Callback JS
 */
public class AlertPlugin extends JSPlugin {

    @Override
    public JSResponse handleActionRequest(WebView webView, JSEventWebClient client, JSRequest request) {
        RequestParams params = JsonUtil.parseFromJson(request.params, RequestParams.class);

        if (params == null) {
            return new JSResponse(request.action, JSResponse.CODE_ERROR, "请求参数解析失败");
        }

        if (TextUtils.isEmpty(params.message)) {
            return new JSResponse(request.action, JSResponse.CODE_ERROR, "message 不能为空");
        }

        showAlert(webView.getContext(), params);

        // No response yet; the dialog's listeners send it when the user acts.
        return null;
    }

    /**
     * 根据请求参数显示弹框
     *
     * @param context 上下文
     * @param params  请求参数
     */
    private void showAlert(Context context, RequestParams params) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setMessage(params.message);

        // A missing title or positive text falls back to a string resource, so the dialog has a
        // title and a positive button in every case.
        if (TextUtils.isEmpty(params.title)) {
            builder.setTitle(R.string.alert_title);
        } else {
            builder.setTitle(params.title);
        }

        if (TextUtils.isEmpty(params.positiveText)) {
            builder.setPositiveButton(R.string.alert_positive, mPositiveClickListener);
        } else {
            builder.setPositiveButton(params.positiveText, mPositiveClickListener);
        }

        // Negative and neutral buttons appear only when their text is given.
        if (!TextUtils.isEmpty(params.negativeText)) {
            builder.setNegativeButton(params.negativeText, mNegativeClickListener);
        }

        if (!TextUtils.isEmpty(params.neutralText)) {
            builder.setNeutralButton(params.neutralText, mNeutralClickListener);
        }

        // Cancel fires on back press or an outside touch, not on button clicks, so one dialog
        // produces one reply. With cancelable false, the user must press a button.
        builder.setOnCancelListener(mOnCancelListener);

        builder.setCancelable(params.cancelable);

        builder.show();
    }

    @Override
    public String getActionName() {
        return PluginList.PLUGIN_ALERT;
    }

    @Override
    public boolean isAsync() {
        return true;
    }

    /**
     * 点击Positive回调
     */
    DialogInterface.OnClickListener mPositiveClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The action name comes from getActionName rather than the request, so the reply
            // carries the plugin's own name.
            JSResponse response = new JSResponse(getActionName(), JSResponse.CODE_SUCCESS);
            response.params = new ResponseParams(ResponseParams.TYPE_POSITIVE);
            callback(response);
        }
    };

    /**
     * 点击Negative回调
     */
    DialogInterface.OnClickListener mNegativeClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            JSResponse response = new JSResponse(getActionName(), JSResponse.CODE_SUCCESS);
            response.params = new ResponseParams(ResponseParams.TYPE_NEGATIVE);
            callback(response);
        }
    };

    /**
     * 点击Neutral回调
     */
    DialogInterface.OnClickListener mNeutralClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            JSResponse response = new JSResponse(getActionName(), JSResponse.CODE_SUCCESS);
            response.params = new ResponseParams(ResponseParams.TYPE_NEUTRAL);
            callback(response);
        }
    };

    /**
     * 点击Cancel回调
     */
    DialogInterface.OnCancelListener mOnCancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            JSResponse response = new JSResponse(getActionName(), JSResponse.CODE_SUCCESS);
            response.params = new ResponseParams(ResponseParams.TYPE_CANCEL);
            callback(response);
        }
    };

    /**
     * Field names are the JSON keys read by JsonUtil; cancelable starts true, so the dialog can be
     * dismissed unless the request sets it false.
     */
    private static class RequestParams {
        protected String title;
        protected String message;
        protected String positiveText;
        protected String negativeText;
        protected String neutralText;
        protected boolean cancelable = true;
    }

    /**
     * Sent back as the response params; clickType holds one of the four TYPE constants.
     */
    private static class ResponseParams {
        protected String clickType;
        static final String TYPE_CANCEL = "cancel";
        static final String TYPE_POSITIVE = "positive";
        static final String TYPE_NEGATIVE = "negative";
        static final String TYPE_NEUTRAL = "neutral";

        public ResponseParams(String clickType) {
            this.clickType = clickType;
        }

    }

}
