/*
 * Robolectric tests that drive the WebViewInterface plugin through a fully created MainActivity
 * and the same Cordova plugin manager the app uses. Before each test, the static FileProvider
 * cache is cleared and a fresh activity is built, and the plugin instance is fetched from that
 * activity's web view. call() then runs an action the way the bridge does, captures its first
 * result and drains the main looper, so that dialogs and started activities are visible to the
 * assertions. The tests cover receiver registration across the lifecycle, download requests and
 * their validation, the permission flow, completion handling, file sharing and cookie flushing.
 */
package com.android.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.util.Pair;
import android.webkit.CookieManager;

import androidx.core.content.FileProvider;

import com.mibetra.main.MainActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class WebViewInterfaceTest {

    private static final String PDF_URL = "https://example.org/docs/report.pdf";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private CordovaWebView webView;
    private WebViewInterface plugin;

    @Before
    public void startApp() throws Exception {
        // FileProvider keeps the roots it read in a static map; each test has other folders
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // The field is private, so reflection must open it; the cache is cleared before the
        // activity is built so that no earlier test's roots are reused.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();

        // setup() runs create, start and resume, so the plugin is initialized and its receivers
        // are registered before any test body runs.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The engine's view yields the CordovaWebView, whose plugin manager holds the single
        // plugin instance the app uses.
        webView = ((SystemWebView) activity.findViewById(100)).getCordovaWebView();
        plugin = (WebViewInterface) webView.getPluginManager().getPlugin("WebViewInterface");
    }

    /** Calls an action as Cordova's bridge does and waits for its answer. */
    private PluginResult call(String action, Object... args) throws Exception {
        // A blocking queue hands over the result even if the plugin answers from another thread.
        final BlockingQueue<PluginResult> results = new LinkedBlockingQueue<>();
        // execute must return true for a recognized action; the overridden sendPluginResult routes
        // answers into the queue instead of the web view, and call("getAppInfo") passes an empty
        // array.
        assertTrue(plugin.execute(action, new JSONArray(args), new CallbackContext("1", webView) {
            @Override
            public void sendPluginResult(PluginResult result) {
                results.add(result);
            }
        }));
        // Only the first result is kept; after 10 seconds poll returns null, so an action that
        // never answers fails later with a null result.
        PluginResult result = results.poll(10, TimeUnit.SECONDS);
        // Runs main-thread work the plugin posted, such as showing a dialog or starting an
        // activity, before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    private static String errorMessage(PluginResult result) throws Exception {
        // The status is checked first so that an unexpected success fails here rather than while
        // parsing the message.
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        return new JSONObject(result.getMessage()).getString("message");
    }

    private DownloadManager downloadManager() {
        return (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    private void grantStorage() {
        // With the permission granted at the application level, the plugin's permission check
        // passes and the download path is reached.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void startInitializesPluginAndDestroyReleasesIt() {
        Intent complete = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // Exactly one receiver for download completion exists after start, and none remain after
        // destroy, so the plugin must unregister when it is torn down.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(complete).size());

        controller.pause().stop().destroy();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(complete).isEmpty());
    }

    @Test
    public void getAppInfoAnswersFromInstalledPackage() throws Exception {
        PluginResult result = call("getAppInfo");

        JSONObject info = new JSONObject(result.getMessage());
        assertEquals("com.mibetra.main", info.getString("packageName"));
        // Name, version and build come from the installed package as Robolectric reads it from the
        // app manifest.
        assertEquals("3.8.37", info.getString("version"));
        assertEquals(308370, info.getInt("build"));
    }

    @Test
    public void downloadFileEnqueuesRequestWithCookies() throws Exception {
        grantStorage();
        // The cookie stored for the URL is expected to reappear as a Cookie header on the request.
        CookieManager.getInstance().setCookie(PDF_URL, "session=abc");

        PluginResult result = call("downloadFile", PDF_URL, "report.pdf");

        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        DownloadManager.Request request = shadowOf(downloadManager()).getRequest(0);
        assertEquals(Uri.parse(PDF_URL), shadowOf(request).getUri());
        // The destination is the app-specific external downloads folder joined with the given file
        // name.
        File expected = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "report.pdf");
        assertEquals(expected.getPath(), shadowOf(request).getDestination().getPath());
        assertTrue(shadowOf(request).getRequestHeaders().contains(Pair.create("Cookie", "session=abc")));
    }

    @Test
    public void downloadFileRejectsBadArgumentsAndEscapingNames() throws Exception {
        // A single argument triggers the argument-count error.
        assertEquals("Expected arguments array: [url, filename].", errorMessage(call("downloadFile", PDF_URL)));

        grantStorage();
        // A name that climbs out of the folder is refused once permission is granted.
        assertEquals("Invalid filename.", errorMessage(call("downloadFile", PDF_URL, "../report.pdf")));
        // A blob URL is refused, and the error names the URL.
        String message = errorMessage(call("downloadFile", "blob:https://example.org/1", "report.pdf"));
        assertTrue(message, message.contains("blob:https://example.org/1"));
        // None of the refused calls reached the download manager.
        assertEquals(0, shadowOf(downloadManager()).getRequestCount());
    }

    @Test
    public void downloadFileWithoutPermissionRequestsIt() throws Exception {
        // Without a grant and without a rationale, the error comes back at once and the permission
        // is requested directly, with no dialog.
        assertEquals("Permission denied.", errorMessage(call("downloadFile", PDF_URL, "report.pdf")));

        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void downloadFileExplainsPermissionBeforeRequesting() throws Exception {
        // When a rationale is requested, a dialog must come first and the permission request waits
        // for the positive button.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);

        assertEquals("Permission denied.", errorMessage(call("downloadFile", PDF_URL, "report.pdf")));

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("הרשאת כתיבה", shadowOf(dialog).getTitle().toString());
        assertNull(shadowOf(activity).getLastRequestedPermission());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void finishedDownloadOpensOnlyItsOwnFile() throws Exception {
        grantStorage();
        // The test expects this enqueued download to carry id 0, so the completion for id 99 is
        // ignored and the one for id 0 opens the file.
        call("downloadFile", PDF_URL, "report.pdf");

        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 99L));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());

        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // The file is exposed through the provider's external_files root, the pdf extension yields
        // the MIME type, and read permission is granted to the viewer.
        assertEquals("content://com.mibetra.main.provider/external_files/Download/report.pdf", opened.getDataString());
        assertEquals("application/pdf", opened.getType());
        assertTrue((opened.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void sendLocalFileSharesProviderUri() throws Exception {
        File file = new File(activity.getFilesDir(), "photo.jpg");

        // A file URI under the app's files folder is expected to be shared as a content URI under
        // the provider's files root with an image MIME type.
        PluginResult result = call("sendLocalFile", Uri.fromFile(file).toString());

        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(Uri.parse("content://com.mibetra.main.provider/files/photo.jpg"), sent.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("image/jpeg", sent.getType());
    }

    @Test
    public void sendLocalFileReportsBadArgumentsAndForeignFiles() throws Exception {
        assertEquals("Expected arguments array: [url].", errorMessage(call("sendLocalFile")));

        // A path outside every provider root is refused, the error names the path, and no activity
        // is started.
        String message = errorMessage(call("sendLocalFile", "file:///etc/hosts"));
        assertTrue(message, message.contains("/etc/hosts"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void flushCookiesAnswersSuccess() throws Exception {
        // Only the OK status is checked for flushCookies.
        assertEquals(PluginResult.Status.OK.ordinal(), call("flushCookies").getStatus());
    }
}
