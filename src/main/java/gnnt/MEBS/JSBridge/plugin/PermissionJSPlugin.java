/*
 * Gates a plugin action behind Android runtime permissions, and hands the request to the parent's
 * asynchronous handling only once the permissions are granted or the subclass agrees to go on
 * without them. Subclasses supply the permission list in getNeedPermissions and decide in
 * isContinue whether a refusal still lets the action run. A private flag marks an outstanding
 * permission request, so isRunning reports busy and later requests are answered with an error
 * until the user responds. isAsync is fixed to true for all subclasses.
 */
package gnnt.MEBS.JSBridge.plugin;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.webkit.WebView;

import gnnt.MEBS.JSBridge.core.JSBridge;
import gnnt.MEBS.JSBridge.core.JSEventWebClient;
import gnnt.MEBS.JSBridge.core.JSPlugin;
import gnnt.MEBS.JSBridge.model.JSRequest;
import gnnt.MEBS.JSBridge.model.JSResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * 具备获取权限的插件的抽象类，除了具备一个插件的功能外
 * <p>
 *
 * 需要实现 {@link #getNeedPermissions()} 和 {@link #isContinue(JSEventWebClient, List)} 函数
 * <p>
 * 分别是获取插件需要权限集合 和 权限未通过后是否继续执行该插件
 */

public abstract class PermissionJSPlugin extends JSPlugin {

    /**
     * Set true while a permission request is outstanding, and cleared before the request passes to
     * the parent or when the permission result arrives.
     */
    private boolean isRunning;

    @Override
    public boolean isRunning() {
        // Combines this class's pending-permission flag with the parent's own running state, so a
        // new request is rejected in either case.
        return isRunning || super.isRunning();
    }

    @Override
    public void asyncHandleActionRequest(@NonNull final WebView view, @NonNull final JSEventWebClient client, @NonNull final JSRequest request) {
        final Context context = client.getContext();
        // Still replies to JS with CODE_ERROR under the request's sid, so the page's callback
        // fires even when nothing runs.
        if (context == null || isStop() || isRunning()) {
            //上下问文回收或者插件已经停止工作
            JSBridge.callbackJS(view, request.sid, new JSResponse(getActionName(), JSResponse.CODE_ERROR, "Plugin is running or stop"));
            Log.w(TAG, "Plugin is running or stop");
            return;
        }
        // Set before the check so that a second request arriving while the system permission
        // dialog is open is turned away above.
        isRunning = true;
        //获取该插件需要的权限
        final String[] needPermissions = getNeedPermissions();
        //检查权限
        if (checkPermission(context, needPermissions)) {
            // Cleared before delegating, so this class's flag no longer reports busy once the
            // parent takes over.
            isRunning = false;
            super.asyncHandleActionRequest(view, client, request);
        } else {
            // The client performs the system request, and the listener runs later with the user's
            // answer.
            client.requestPermissionsDelegate(needPermissions, new JSEventWebClient.OnPermissionResultListener() {
                @Override
                public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
                    isRunning = false;
                    //获取成功的权限
                    List<String> grantPermission = new ArrayList<>();
                    // Pairs grantResults[i] with permissions[i]; for example, permissions {A, B}
                    // with results {GRANTED, DENIED} give the list [A].
                    for (int i = 0; i < grantResults.length; i++) {
                        if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                            grantPermission.add(permissions[i]);
                        }
                    }
                    //再次检查
                    if (checkPermission(context, permissions) || isContinue(client, grantPermission)) {
                        //继续执行
                        PermissionJSPlugin.super.asyncHandleActionRequest(view, client, request);
                    } else {
                        // Reached when the permissions are still not all held and the subclass
                        // declines to continue, so JS gets CODE_MISS_PERMISSION.
                        JSBridge.callbackJS(view, request.sid, new JSResponse(getActionName(), JSResponse.CODE_MISS_PERMISSION, "获取文件写入权限失败"));
                    }
                }
            });
        }
    }

    /**
     * 检查权限
     */
    public boolean checkPermission(Context context, String[] needPermissions) {
        // A null or empty list means nothing is required and yields true; otherwise it stops with
        // false at the first permission not granted.
        if (needPermissions != null) {
            for (String permission : needPermissions) {
                if (ContextCompat.checkSelfPermission(context, permission)
                        != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }

        }
        return true;
    }

    /**
     * 获取该插件需要的权限
     */
    protected abstract String[] getNeedPermissions();

    /**
     * getNeedPermissions 如果都不同意(或者再次申请失败) 插件是否应该继续执行
     *
     * @param client           客户端
     * @param grantPermissions 通过的权限
     * @return 是否需要继续执行
     */
    protected abstract boolean isContinue(JSEventWebClient client, List<String> grantPermissions);

    /**
     * Final, so every subclass runs asynchronously, which the later permission callback relies on.
     */
    @Override
    public final boolean isAsync() {
        return true;
    }

}
