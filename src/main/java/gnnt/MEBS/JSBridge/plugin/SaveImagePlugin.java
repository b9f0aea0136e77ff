/*
 * Downloads an image from a URL that JS supplies and saves it to the device's photos, after the
 * base class has secured write access to external storage. If that permission is refused, a hint
 * toast is shown and the request ends with the base class's missing-permission reply. The download
 * and save run in handleActionRequest on the handler taken from the bridge executor.
 */
package gnnt.MEBS.JSBridge.plugin;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.webkit.WebView;
import android.widget.Toast;

import gnnt.MEBS.JSBridge.R;
import gnnt.MEBS.JSBridge.core.JSBridge;
import gnnt.MEBS.JSBridge.core.JSEventWebClient;
import gnnt.MEBS.JSBridge.model.JSRequest;
import gnnt.MEBS.JSBridge.model.JSResponse;
import gnnt.MEBS.JSBridge.util.ImageDownloaUtil;
import gnnt.MEBS.JSBridge.util.JsonUtil;

import java.util.List;

/**
 * 图片保存插件
 *
 */

public class SaveImagePlugin extends PermissionJSPlugin {

    @Override
    protected String[] getNeedPermissions() {
        return new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
    }

    @Override
    protected boolean isContinue(JSEventWebClient client, List<String> grantPermissions) {
        // The toast is skipped if the context is gone; returning false in every case means a
        // refusal never lets the save proceed.
        if (client.getContext() != null)
            Toast.makeText(client.getContext(), client.getContext().getString(R.string.save_image_permission_hint), Toast.LENGTH_SHORT).show();
        return false;
    }

    @Override
    protected Handler getAsyncHandler() {
        // Uses the handler shared from the JSBridge executor rather than one owned by this plugin.
        return JSBridge.getInstance().getExecutor().getAsyncHandler();
    }

    @Override
    public JSResponse handleActionRequest(@Nullable WebView view, @NonNull JSEventWebClient client, @NonNull JSRequest request) throws Exception {
        Context context = client.getContext();
        // The context can be released while the permission dialog or the async dispatch is
        // pending.
        if (context == null) {
            return new JSResponse(request.action, JSResponse.CODE_ERROR, "上下文已回收");
        }
        //获取请求参数
        Params params = JsonUtil.parseFromJson(request.params, Params.class);
        // Null when the request's params JSON cannot be parsed into Params.
        if (params == null) {
            return new JSResponse(request.action, JSResponse.CODE_ERROR, "请求参数为空");
        }
        //地址为空
        if (TextUtils.isEmpty(params.imgUrl)) {
            return new JSResponse(request.action, JSResponse.CODE_ERROR, "传入图片地址为空");
        }
        //下载
        Bitmap bitmap = ImageDownloaUtil.parseUrlToBitmap(params.imgUrl);
        // A null bitmap means the download or decoding failed.
        if (bitmap == null) {
            return new JSResponse(request.action, JSResponse.CODE_ERROR, "图片下载失败");
        }
        // Success is reported once this call returns without throwing; the saved image is given
        // the name "temp".
        ImageDownloaUtil.saveBitmapToPhoto(context, bitmap, "temp");
        return new JSResponse(request.action, JSResponse.CODE_SUCCESS);
    }

    @Override
    public String getActionName() {
        return PluginList.PLUGIN_SAVE_IMAGE;
    }

    /**
     * JSON request parameters; only imgUrl is read.
     */
    public static class Params {
        /**
         * 图片地址
         */
        public String imgUrl;
    }
}
