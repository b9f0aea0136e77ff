package gnnt.MEBS.JSBridge.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * 图片下载与保存
 */
public class ImageDownloaUtil {

    private static final int TIMEOUT = 15000;

    /**
     * Downloads and decodes the image; blocks, so it runs off the main thread. Returns null when
     * the download (an HTTP error status included) or the decoding fails.
     */
    public static Bitmap parseUrlToBitmap(String url) {
        try {
            URLConnection connection = new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            InputStream in = connection.getInputStream();
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Saves the picture as a new JPEG in the public Pictures folder, named from name plus a unique
     * part so that saves never overwrite each other, and has the media scanner add it to the
     * gallery.
     */
    public static void saveBitmapToPhoto(Context context, Bitmap bitmap, String name) throws IOException {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("can not create " + dir);
        }
        File file = File.createTempFile(name + "_", ".jpg", dir);
        OutputStream out = new FileOutputStream(file);
        try {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
                throw new IOException("can not write " + file);
            }
        } finally {
            out.close();
        }
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, new String[]{"image/jpeg"}, null);
    }
}
