/*
 * Checks how the page's file input gets pictures. The chrome client that WebFragment or
 * NewTabActivity installs asks for storage and camera permission. It then starts a chooser for a
 * gallery pick, plus a camera shot when the camera is allowed, and hands the page's callback the
 * picked URI. Media-store content URIs with a file path become file URIs, and other URIs arrive
 * unchanged. A refusal, a cancel or a non-image type gives the page nothing. The helpers stand in
 * for the system: they answer permission requests, serve the media provider and find the started
 * chooser.
 */
package gnnt.MEBS.JSBridge.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import cn.com.cydetor.H5_Container.AppTestBase;
import gnnt.MEBS.JSBridge.R;
import gnnt.MEBS.JSBridge.plugin.NewTabActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BiFunction;

public class PickImageWebChromeClientTest extends AppTestBase {
    /**
     * Every request in these tests asks for exactly these two permissions, in this order, which
     * answerPermissions asserts.
     */
    private static final String[] STORAGE_AND_CAMERA = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
    /**
     * delivered[0] keeps the last value the page callback got, null included; called tells a null
     * delivery apart from no callback at all.
     */
    private final Uri[][] delivered = new Uri[1][];
    private boolean called;
    private final ValueCallback<Uri[]> pageInput = value -> {
        called = true;
        delivered[0] = value;
    };

    /**
     * A file input in open mode that accepts just the given MIME type and asks for no capture.
     */
    private static WebChromeClient.FileChooserParams accept(String type) {
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{type}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
    }

    /** Answers the pending permission request of the activity (for its fragment or itself). */
    private static void answerPermissions(Activity host, int... results) {
        // Requests made by a fragment are recorded on its host activity, so the last request is
        // read there whichever made it.
        ShadowActivity.PermissionsRequest request = shadowOf(host).getLastRequestedPermission();
        assertArrayEquals(STORAGE_AND_CAMERA, request.requestedPermissions);
        // The results are matched to the permissions by position.
        answerPermissions(host, STORAGE_AND_CAMERA, results);
    }

    /** Has the media provider answer each query with the cursor that rows gives for its URI and projection. */
    private static void serveMedia(BiFunction<Uri, String[], Cursor> rows) {
        ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
            public boolean onCreate() { return true; }
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
                return rows.apply(uri, projection);
            }
            public String getType(Uri uri) { return null; }
            public Uri insert(Uri uri, ContentValues values) { return null; }
            public int delete(Uri uri, String selection, String[] args) { return 0; }
            public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
        });
    }

    /** The chooser that was started for result, past the recorded permission requests. */
    private static Intent startedChooser(Activity host) {
        // Permission requests are recorded as started-for-result intents too, so the loop consumes
        // them until it reaches the chooser.
        ShadowActivity.IntentForResult started;
        do {
            started = shadowOf(host).getNextStartedActivityForResult();
        } while (!Intent.ACTION_CHOOSER.equals(started.intent.getAction()));
        return started.intent;
    }

    @Test
    public void fragmentAsksPermissionThenHandsThePickedPictureToThePage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        WebChromeClient client = shadowOf(webView).getWebChromeClient();
        assertTrue(client.onShowFileChooser(webView, pageInput, accept("image/*")));
        // Granting on the application makes later permission checks pass; the answer then delivers
        // the callback the client waits for.
        shadowOf(activity.getApplication()).grantPermissions(STORAGE_AND_CAMERA);
        answerPermissions(activity, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED);

        // With the camera allowed, the chooser wraps a second intent. That intent holds the
        // GET_CONTENT pick and, as its first initial intent, a capture whose output URI is a
        // camera path under the app's file provider.
        Intent chooser = startedChooser(activity);
        Intent withCamera = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) withCamera.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        Parcelable[] initial = withCamera.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        Uri output = ((Intent) initial[0]).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("cn.com.cydetor.H5_Container.fileprovider", output.getAuthority());
        assertEquals("camera", output.getPathSegments().get(0));

        // The media provider answers any query with one row holding the path in the single column
        // asked for.
        serveMedia((uri, projection) -> {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{"/sdcard/DCIM/picked.jpg"});
            return cursor;
        });
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/5")));
        assertArrayEquals(new Uri[]{Uri.parse("file:///sdcard/DCIM/picked.jpg")}, delivered[0]);

        // An empty accept type is served as well, and cancelling the chooser hands the page null.
        assertTrue(client.onShowFileChooser(webView, pageInput, accept("")));
        shadowOf(activity).receiveResult(startedChooser(activity), Activity.RESULT_CANCELED, null);
        assertNull(delivered[0]);
    }

    @Test
    public void aContentUriWithNoFilePathReachesThePageUnchanged() {
        // Only storage is granted, and each round's answer denies the camera.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The provider chooses a case from the URI's last segment: notFound gives no rows,
        // noDataColumn gives a row without the path column, and any other segment gives a row
        // whose path is null.
        serveMedia((uri, projection) -> {
            String kind = uri.getLastPathSegment();
            MatrixCursor cursor = new MatrixCursor(kind.equals("noDataColumn") ? new String[]{"_id"} : projection);
            if (!kind.equals("notFound")) {
                cursor.addRow(new Object[]{null});
            }
            return cursor;
        });
        // A documents provider for the downloads authority is registered so that
        // DocumentsContract.isDocumentUri treats the downloads URI as a document URI.
        ResolveInfo downloads = new ResolveInfo();
        downloads.providerInfo = new ProviderInfo();
        downloads.providerInfo.authority = "com.android.providers.downloads.documents";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(DocumentsContract.PROVIDER_INTERFACE), downloads);

        WebChromeClient client = shadowOf(webView).getWebChromeClient();
        for (String picked : new String[]{"content://media/external/images/media/notFound",
                "content://media/external/images/media/noDataColumn", "content://media/external/images/media/nullData",
                "content://com.android.providers.downloads.documents/document/42"}) {
            Uri uri = Uri.parse(picked);
            assertTrue(client.onShowFileChooser(webView, pageInput, accept("image/*")));
            answerPermissions(activity, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED);
            shadowOf(activity).receiveResult(startedChooser(activity), Activity.RESULT_OK, new Intent().setData(uri));
            // Every case ends with the picked content URI reaching the page as it was; the URI
            // string labels a failing case.
            assertArrayEquals(picked, new Uri[]{uri}, delivered[0]);
        }
    }

    @Test
    public void refusedPermissionOrAFileThatIsNoImageGivesThePageNothing() {
        WebChromeClient client = shadowOf(webView).getWebChromeClient();
        // A non-image type is refused at once: the client returns false, never calls the page
        // back, and shows the unsupported-type toast.
        assertFalse(client.onShowFileChooser(webView, pageInput, accept("application/pdf")));
        assertFalse(called);
        assertEquals(activity.getString(R.string.unsupport_file_type), ShadowToast.getTextOfLatestToast());

        // An image type is accepted, but with both permissions denied the page gets null and the
        // user gets a hint toast.
        assertTrue(client.onShowFileChooser(webView, pageInput, accept("image/png")));
        answerPermissions(activity, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED);
        assertTrue(called);
        assertNull(delivered[0]);
        assertEquals(activity.getString(R.string.select_image_permission_hint), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void newTabActivityPicksThroughItsOwnRequests() {
        // NewTabActivity installs its own chrome client, so its permission requests and its
        // chooser are recorded on the tab, not on the main activity.
        NewTabActivity tab = Robolectric.buildActivity(NewTabActivity.class,
                NewTabActivity.newIntent(activity, "t", "https://h5.example/tab")).setup().get();
        WebView tabWebView = tab.findViewById(R.id.webView);
        assertTrue(shadowOf(tabWebView).getWebChromeClient().onShowFileChooser(tabWebView, pageInput, accept("image/*")));
        shadowOf(tab.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        answerPermissions(tab, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED);

        // Without the camera, the chooser's EXTRA_INTENT is the GET_CONTENT pick itself with no
        // wrapping intent, and a file URI comes back to the page unchanged.
        Intent chooser = startedChooser(tab);
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        Uri picked = Uri.parse("file:///sdcard/DCIM/tab.jpg");
        shadowOf(tab).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, delivered[0]);
    }
}
