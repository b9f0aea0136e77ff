/*
 * Lets a WebView page pick one image, either from the gallery or as a new camera photo, and hands
 * the result back through WebView's file-chooser callbacks. A pick starts in one of two places:
 * openFileChooser keeps a single-Uri callback, and onShowFileChooser keeps a Uri[] callback. The
 * callback stays in its field until the pick finishes. accessStorage builds the chooser and
 * launches it through the subclass's delegate; when camera access is granted, it first sets a temp
 * file path for the photo. onActivityResult picks either the returned URI or that temp file and
 * turns a MediaStore content URI into a file URI when it can. callbackResult then answers
 * whichever callback is pending and clears it.
 */
package gnnt.MEBS.JSBridge.core;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import gnnt.MEBS.JSBridge.R;

import java.io.File;

/**
 * 处理WebView选择图片
 * <p>
 * 重写onShowFileChooser方法，选择后回调结果
 */
public abstract class PickImageWebChromeClient extends JSEventWebClient implements JSEventWebClient.OnActivityResultListener, JSEventWebClient.OnPermissionResultListener {

    /**
     * Chooser title; the constructor replaces a null or empty value with the pick_image string.
     */
    private String mTitle;
    private Context mContext;

    /**
     * Pending callbacks from the two chooser entry points; each is set when a pick starts and
     * reset to null by callbackResult once answered.
     */
    private ValueCallback<Uri> mUploadMessage;
    private ValueCallback<Uri[]> mUploadMessageArray;

    /**
     * Absolute path the camera intent writes to; set by createCameraIntent and cleared in
     * onActivityResult after it has been checked.
     */
    private String mTempPhoto;
    private static final String ACCEPT_TYPE = "image/*";

    /**
     * 构造函数
     *
     * @param context  上下文(Activity)
     * @param activity Activity（对外提供支持的Activity）
     * @param title    Chooser标题
     */
    public PickImageWebChromeClient(@NonNull Context context, @NonNull Activity activity, @Nullable String title) {
        super(context, activity);
        this.mContext = context;
        this.mTitle = title;
        if (TextUtils.isEmpty(this.mTitle)) {
            this.mTitle = context.getString(R.string.pick_image);
        }
    }

    /**
     * 选择文件（单个结果回调）
     *
     * @param uploadMsg ValueCallback<Uri> 接收上传的照片或其他文件
     * @param acceptType accept类型（"" 表示所有，image/* 表示任意image类型）
     */
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
        // An empty accept type means any type and is let through. Otherwise a type passes only if
        // it contains "image", so "image/png" passes and "video/mp4" is answered with null at
        // once.
        if (!TextUtils.isEmpty(acceptType) && !acceptType.contains("image")) {
            uploadMsg.onReceiveValue(null);
            Toast.makeText(mContext, mContext.getString(R.string.unsupport_file_type), Toast.LENGTH_SHORT).show();
        } else {
            mUploadMessage = uploadMsg;
            // No permission request here, unlike onShowFileChooser; accessStorage still offers the
            // camera only when that permission is already held.
            accessStorage();
        }
    }

    @Override
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
        // The capture hint is ignored; the chooser offers camera and gallery the same way.
        openFileChooser(uploadMsg, acceptType);
    }

    /**
     * 5.0及以上调用
     *
     * @param filePathCallback ValueCallback<Uri[]> 接收上传的照片或其他文件
     * @param params           FileChooserParams 文件选择参数(包含accept信息)
     */
    @Override
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams params) {
        if (params != null && params.getAcceptTypes() != null) {
            for (String acceptType : params.getAcceptTypes()) {
                if (TextUtils.isEmpty(acceptType) || acceptType.contains("image")) {
                    mUploadMessageArray = filePathCallback;
                    if (checkPermission()) {
                        accessStorage();
                    } else {
                        // Both permissions are asked for together with this client as listener, so
                        // the answer comes back to onRequestPermissionsResult below.
                        requestPermissionsDelegate(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, this);
                    }
                    // Returning true tells WebView this client will answer filePathCallback, which
                    // happens later in callbackResult.
                    return true;
                }
            }
        }
        // Reached when params or its accept types are null, or when no entry names an image;
        // returning false hands the request back to WebView without calling the callback.
        Toast.makeText(mContext, mContext.getString(R.string.unsupport_file_type), Toast.LENGTH_SHORT).show();
        return false;
    }

    /**
     * 检查权限
     *
     * @return 是否有足够的权限
     */
    private boolean checkPermission() {
        int select = ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_EXTERNAL_STORAGE);
        int camera = ContextCompat.checkSelfPermission(mContext, Manifest.permission.CAMERA);
        // Both must be granted; with either missing, onShowFileChooser asks for them first.
        return select == PackageManager.PERMISSION_GRANTED && camera == PackageManager.PERMISSION_GRANTED;
    }

    // 对外方法，通知权限申请结果，由对外方法调用
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the first grant result is checked, which for the request above is storage; camera
        // is checked again separately inside accessStorage.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            accessStorage();
        } else {
            // A denial still answers the pending callback with null, so the page's chooser request
            // ends.
            callbackResult(null);
            Toast.makeText(mContext, mContext.getString(R.string.select_image_permission_hint), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 选择文件的点击事件
     */
    private void accessStorage() {
        Intent content = new Intent(Intent.ACTION_GET_CONTENT);
        content.addCategory(Intent.CATEGORY_OPENABLE);
        content.setType(ACCEPT_TYPE);

        // With camera access, the gallery intent is nested in a chooser whose initial intent is
        // the camera capture, so both are offered; without it only the gallery appears.
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            Intent camera = createCameraIntent();
            Intent chooser = createChooserIntent(camera);
            chooser.putExtra(Intent.EXTRA_INTENT, content);

            content = chooser;
        }
        // The outer createChooser adds the title again and launches through the subclass's
        // delegate, with this client as result listener.
        startActivityForResultDelegate(Intent.createChooser(content, mTitle), this);

    }

    /**
     * 开启Intent Chooser，可以选择拍照或者打开图库
     *
     * @param intents 需要开启的列表
     * @return Intent
     */
    private Intent createChooserIntent(Intent... intents) {
        final Intent chooser = new Intent(Intent.ACTION_CHOOSER);
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents);
        chooser.putExtra(Intent.EXTRA_TITLE, mTitle);
        return chooser;
    }

    /**
     * 创建拍照Intent
     *
     * @return 拍照Intent
     */
    private Intent createCameraIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File externalDataDir = mContext.getExternalCacheDir();
        // Name is the current time in milliseconds followed by "temp.png", e.g.
        // <cacheDir>/123temp.png.
        mTempPhoto = externalDataDir.getAbsolutePath() + File.separator + System.currentTimeMillis() + "temp.png";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {//7.0增加
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".fileprovider", new File(mTempPhoto)));
        } else {
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(mTempPhoto)));
        }
        return takePictureIntent;
    }


    // 对外方法，通知Activity回调，由对外方法调用
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Nothing is pending, e.g. callbackResult has already answered.
        if (mUploadMessage == null && mUploadMessageArray == null) {
            return;
        }

        // Cancelled results and results without an Intent start out as null.
        Uri result = (data == null || resultCode != Activity.RESULT_OK) ? null : data.getData();
        if (resultCode == Activity.RESULT_OK) {
            boolean isUriNull = result == null;
            // Camera apps given EXTRA_OUTPUT usually return no data URI, so the temp photo file
            // stands in when it exists.
            if (isUriNull) {
                File f = new File(mTempPhoto);
                if (f.isFile()) {
                    result = Uri.fromFile(f);
                    isUriNull = false;
                }
                // Cleared so a later pick does not reuse this photo.
                mTempPhoto = "";
            }

            if (!isUriNull && result.toString().startsWith("content")) {
                String filePath = uri2filePath(result, mContext);
                // Without a file path the page gets the content URI itself.
                if (!TextUtils.isEmpty(filePath)) {
                    result = Uri.fromFile(new File(filePath));
                }
            }
        }
        // A non-OK result arrives here as null, which ends the page's pick with no file.
        callbackResult(result);
    }

    /**
     * Answers whichever callback is pending and clears it, so a second call does nothing; the
     * array form gets null or a one-element array.
     */
    public void callbackResult(Uri result) {
        if (mUploadMessage != null) {
            mUploadMessage.onReceiveValue(result);
            mUploadMessage = null;
        }

        if (mUploadMessageArray != null) {
            if (result == null) {
                mUploadMessageArray.onReceiveValue(null);
            } else {
                mUploadMessageArray.onReceiveValue(new Uri[]{result});
            }
            mUploadMessageArray = null;
        }
    }

    /**
     * Reads the MediaStore DATA column for the URI. Returns "" when no row or column is found, and
     * null when the DATA value is null.
     */
    public static String uri2filePath(Uri contentUri, Context context) {
        String picturePath = "";
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor;
        // Document URIs are resolved through their document id against the images table; any other
        // URI is queried directly for its DATA column.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, contentUri)) {
            if (DocumentsContract.isDocumentUri(context, contentUri)) {
                //如果是document类型的 uri, 则通过document id来进行处理
                final String documentId = DocumentsContract.getDocumentId(contentUri);
                // An id without ':' (e.g. from the downloads provider) is no media id.
                if (!documentId.contains(":")) {
                    return picturePath;
                }
                // 使用':'分割
                final String id = documentId.split(":")[1];

                // 查询数据 content://media/external/images/media 字段为_id=value
                // 如 content://media/external/images/media/195
                final String selection = MediaStore.Images.Media._ID + "=?";
                final String[] selectionArgs = {id};
                cursor = context.getContentResolver().query(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        proj,
                        selection,
                        selectionArgs,
                        null
                );
                // A null cursor means the query could not run; "" tells the caller there is no
                // path.
                if (cursor == null) {
                    return "";
                }
                try {
                    int columnIndex = cursor.getColumnIndex(proj[0]);
                    // 获取到位置后取出对应数据
                    if (cursor.moveToFirst()) {
                        // Stays "" when no row matches; the column value itself may be null.
                        picturePath = cursor.getString(columnIndex);
                    }
                } finally {
                    cursor.close();
                }
            }
        } else {
            //content://media/external/images/media
            cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            if (cursor == null) {
                return "";
            }
            try {
                int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                // getColumnIndex returns -1 when the provider has no DATA column, and the path
                // then stays "".
                if (column_index >= 0 && cursor.moveToFirst()) {
                    picturePath = cursor.getString(column_index);
                }
            } finally {
                //还是要关闭cursor
                cursor.close();
            }
        }

        return picturePath;
    }

}
