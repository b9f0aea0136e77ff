/*
 * Posts a system notification for a JavaScript request and lets the host pass the notification's
 * data back to the page. The constructor stores the icon resources and creates the notification
 * channel if it does not exist. handleActionRequest checks the params, fills in a default title
 * and calls notify. notify builds a notification whose tap reopens the host activity's class, with
 * params and newTab as extras. callbackToJavascript is the way back: it escapes a string and calls
 * JSBridge.onNotificationClick with it in the given WebView.
 */
package gnnt.MEBS.JSBridge.plugin;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.webkit.WebView;

import gnnt.MEBS.JSBridge.R;
import gnnt.MEBS.JSBridge.core.JSEventWebClient;
import gnnt.MEBS.JSBridge.core.JSPlugin;
import gnnt.MEBS.JSBridge.model.JSRequest;
import gnnt.MEBS.JSBridge.model.JSResponse;
import gnnt.MEBS.JSBridge.util.JsonUtil;

/**
 * 通知插件<br/>
 * <p>
 * 接受到Request后发送系统Notification
 */
public class NotificationPlugin extends JSPlugin {
    /**
     * The %s sits inside single quotes, which is why callbackToJavascript escapes its argument
     * first.
     */
    private static final String CALL_BACK_JS = "javascript:JSBridge.onNotificationClick('%s')";
    private int mSmallIconRes;
    private int mLargeIconRes;
    public static final String DEFAULT_CHANNEL = "NotificationPlugin";
    public static final String EXTRA_NEW_TAB = "newTab";
    public static final String EXTRA_PARAMS = "extraParams";

    /**
     * channelName is used only when the channel does not exist yet.
     */
    public NotificationPlugin(Context context, String channelName, int smallIconRes, int largeIconRes) {
        mSmallIconRes = smallIconRes;
        mLargeIconRes = largeIconRes;
        createChannel(context, channelName);
    }

    @Override
    public JSResponse handleActionRequest(@NonNull WebView webView, @NonNull JSEventWebClient client, @NonNull JSRequest request) throws Exception {
        RequestParams params = JsonUtil.parseFromJson(request.params, RequestParams.class);

        if (params == null) {
            return new JSResponse(request.action, JSResponse.CODE_ERROR, "请求参数解析失败");
        }

        if (TextUtils.isEmpty(params.message)) {
            return new JSResponse(request.action, JSResponse.CODE_ERROR, "message 不能为空");
        }

        // An empty title falls back to a string resource, so every notification has one.
        if (TextUtils.isEmpty(params.title)) {
            params.title = client.getContext().getString(R.string.notification_default_title);
        }

        // 构建通知栏
        notify(client, params);

        return new JSResponse(request.action, JSResponse.CODE_SUCCESS);
    }

    /**
     * Backslashes are doubled before quotes and line breaks are escaped, so the added backslashes
     * are not doubled again: it's becomes it\'s. A null argument is formatted as the text null.
     */
    public void callbackToJavascript(@NonNull WebView webView, String params) {
        // 转义后放入JS单引号字符串
        String escaped = params == null ? null : params.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
        webView.evaluateJavascript(String.format(CALL_BACK_JS, escaped), null);
    }

    private void notify(JSEventWebClient client, @NonNull RequestParams params) {
        Context context = client.getContext();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, DEFAULT_CHANNEL);

        // 通知被点击时打开的页面
        Intent intent = new Intent(context, client.getActivity().getClass());
        // CLEAR_TOP brings an existing instance of the activity forward and closes the ones above
        // it in the task, instead of stacking a copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // 传递的参数
        intent.putExtra(EXTRA_PARAMS, params.params);
        intent.putExtra(EXTRA_NEW_TAB, params.newTab);

        // The request code keys the PendingIntent: with FLAG_UPDATE_CURRENT, a second notification
        // with the same code replaces the extras of the first, while different codes keep their
        // own.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, params.getRequestCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // 构建通知栏
        Notification build = builder
                .setTicker(params.title)
                .setDefaults(Notification.DEFAULT_ALL)
                .setContentTitle(params.title)
                .setContentText(params.message)
                .setSmallIcon(mSmallIconRes)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), mLargeIconRes))
                .setWhen(System.currentTimeMillis())
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build();

        // 发送通知
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            // Tag "plugin" plus the request code identify the notification, so a repeated code
            // updates the earlier notification instead of adding one.
            manager.notify("plugin", params.getRequestCode(), build);
        }
    }

    private void createChannel(Context context, String channelName) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android 8.0; earlier versions ignore the builder's channel id.
        if (manager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = manager.getNotificationChannel(DEFAULT_CHANNEL);
            // An existing channel is kept as is, so a different channelName passed later does not
            // rename it.
            if (channel != null) {
                // 已创建
                return;
            }

            channel = new NotificationChannel(DEFAULT_CHANNEL, channelName, NotificationManager.IMPORTANCE_HIGH);
            channel.enableLights(true);
            channel.enableVibration(true);

            manager.createNotificationChannel(channel);
        }
    }

    @Override
    public String getActionName() {
        return PluginList.PLUGIN_NOTIFICATION;
    }

    private static class RequestParams {
        public String title;
        public String message;
        public String params;
        /**
         * Kept as a string and turned into an int by getRequestCode.
         */
        public String requestCode = "1";
        public boolean newTab;

        /**
         * Returns 1 when requestCode is null or not a whole number, e.g. "7" gives 7 and "abc"
         * gives 1.
         */
        public int getRequestCode() {
            int rc = 1;
            try {
                rc = Integer.parseInt(requestCode);
            } catch (NumberFormatException e) {
                // 解析失败时使用默认值
            }
            return rc;
        }

    }

}
