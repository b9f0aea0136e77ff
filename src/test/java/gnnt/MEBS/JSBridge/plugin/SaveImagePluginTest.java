/*
 * Tests the saveImage plugin against a local HTTP server that serves a generated 3x2 PNG. When
 * storage permission is granted, each save must add a new file to the public Pictures directory
 * and hand its path to the media scanner, and bad URLs must fail with -1. Without the permission,
 * the plugin must ask for it, answer -2 with a hint toast when it is denied, and go on to save
 * once it is granted.
 */
package gnnt.MEBS.JSBridge.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import cn.com.cydetor.H5_Container.AppTestBase;
import gnnt.MEBS.JSBridge.R;
import gnnt.MEBS.JSBridge.core.JSBridge;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;

import javax.imageio.ImageIO;

/**
 * Native graphics mode lets BitmapFactory decode the real PNG, so the size checks see 3 and 2.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SaveImagePluginTest extends AppTestBase {
    private HttpServer server;
    private String imageUrl;

    @Before
    public void serveImage() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", png);
        // Port 0 lets the system pick a free port, which is read back when imageUrl is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/img.png", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        imageUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/img.png";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Lets the bridge's background thread finish, then returns the reply the page got. */
    private String save(String url) {
        send("saveImage", "{\"imgUrl\":\"" + url + "\"}");
        return reply();
    }

    private String reply() {
        // Idling the looper behind the executor's async handler runs the queued download before
        // the reply is read.
        shadowOf(JSBridge.getInstance().getExecutor().getAsyncHandler().getLooper()).idle();
        return lastJs();
    }

    private File[] saved() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
    }

    @Test
    public void saveImageDownloadsTheUrlIntoThePhotos() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(save(imageUrl).contains("returnCode\\\":0"));
        File[] files = saved();
        assertEquals(1, files.length);
        Bitmap bitmap;
        try (FileInputStream in = new FileInputStream(files[0])) {
            bitmap = BitmapFactory.decodeStream(in);
        }
        assertEquals(3, bitmap.getWidth());
        assertEquals(2, bitmap.getHeight());
        // The media scanner must have been handed the path of the file that was just written.
        assertEquals(files[0].getPath(), ShadowMediaScannerConnection.getSavedPaths().iterator().next());

        // The query string makes the URL different, and the count of two shows that a save writes
        // a new file rather than replacing the first.
        assertTrue(save(imageUrl + "?again").contains("returnCode\\\":0"));
        assertEquals(2, saved().length);
        // A 404 path and an empty URL both fail with -1, and the final count shows that neither
        // writes a file.
        assertTrue(save(imageUrl.replace("img.png", "missing.png")).contains("returnCode\\\":-1"));
        assertTrue(save("").contains("returnCode\\\":-1"));
        assertEquals(2, saved().length);
    }

    @Test
    public void saveImageAsksForStoragePermissionThroughTheFragment() {
        String[] write = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        send("saveImage", "{\"imgUrl\":\"" + imageUrl + "\"}");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Without a grant, the request asks for write permission instead of downloading.
        assertEquals(write[0], request.requestedPermissions[0]);
        answerPermissions(activity, write, PackageManager.PERMISSION_DENIED);
        // The denial is read without idling the background looper, since no download takes place.
        assertTrue(lastJs().contains("returnCode\\\":-2"));
        assertEquals(activity.getString(R.string.save_image_permission_hint), ShadowToast.getTextOfLatestToast());

        send("saveImage", "{\"imgUrl\":\"" + imageUrl + "\"}");
        // The application is granted the permission before the granted result is delivered, so its
        // permission state agrees with the answer.
        shadowOf(activity.getApplication()).grantPermissions(write);
        answerPermissions(activity, write, PackageManager.PERMISSION_GRANTED);
        // On the granted path the download runs in the background, so reply idles it before the
        // return code is checked.
        assertTrue(reply().contains("returnCode\\\":0"));
        assertEquals(1, saved().length);
    }
}
