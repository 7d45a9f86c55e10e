/*
 * Exposes native actions to the Cordova web layer: reporting the app's package name and version,
 * downloading a URL into the app's external Downloads folder, sharing a local file, and flushing
 * WebView cookies. execute dispatches on the action string, and every action except getAppInfo
 * runs on Cordova's thread pool and answers through the CallbackContext. Downloads are enqueued
 * with DownloadManager and their ids are kept in a shared list. A broadcast receiver, registered
 * in pluginInitialize and removed in onDestroy, matches completion broadcasts against that list
 * and opens the finished file through the FileProvider authority formed from the package name plus
 * ".provider".
 */
package com.android.plugins;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebViewInterface extends CordovaPlugin {

    private static final String ACTION_GET_APP_INFO = "getAppInfo";
    private static final String ACTION_DOWNLOAD_FILE = "downloadFile";
    private static final String ACTION_SEND_LOCAL_FILE = "sendLocalFile";
    private static final String ACTION_FLUSH_COOKIES = "flushCookies";

    /**
     * Ids of downloads enqueued by this plugin. Thread-pool workers add to it and the receiver
     * reads and removes from it, hence the synchronized wrapper; completions whose id is not
     * listed are ignored.
     */
    private List<Long> downloadingIds = Collections.synchronizedList(new ArrayList<Long>());
    private BroadcastReceiver onDownloadComplete;

    public WebViewInterface() {
        onDownloadComplete = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Defaults to -1 when the broadcast carries no id, which then matches nothing
                // unless -1 was stored.
                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

                if (downloadingIds.contains(downloadId)) {
                    // The long autoboxes to Long, so this resolves to remove(Object) and drops the
                    // id by value, not by index; each tracked download is opened at most once.
                    downloadingIds.remove(downloadId);

                    try {
                        //Look up the local file of the finished download and open it

                        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                        DownloadManager.Query query = new DownloadManager.Query();
                        query.setFilterById(downloadId);
                        Cursor cursor = downloadManager.query(query);

                        String downloadedUri = null;
                        // An id DownloadManager no longer knows yields an empty cursor, leaving
                        // downloadedUri null so the handler returns without opening anything.
                        if (cursor.moveToFirst()) {
                            downloadedUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                        }

                        cursor.close();

                        if (downloadedUri == null) return;

                        // COLUMN_LOCAL_URI holds a file URI; its path gives the File that
                        // FileProvider turns into a content URI another app can be granted access
                        // to.
                        File destinationFile = new File(Uri.parse(downloadedUri).getPath());
                        // Throws if the file lies outside the provider's configured paths; the
                        // catch below drops it silently, so nothing opens.
                        Uri outputUri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", destinationFile);
                        String mimeType = WebViewInterface.this.cordova.getActivity().getContentResolver().getType(outputUri);

                        Intent openIntent = new Intent(Intent.ACTION_VIEW);
                        openIntent.setDataAndType(outputUri, mimeType);
                        // Without this grant the viewing app could not read the content URI.
                        openIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        WebViewInterface.this.cordova.getActivity().startActivity(openIntent);
                    } catch (Exception ex) {
                        //Ignore
                    }
                }
            }
        };
    }

//<-------------------------------------------------- Overridden Methods -------------------------------------------------->

    @Override
    public void pluginInitialize() {
        super.pluginInitialize();

        // Registration and the unregister in onDestroy must stay paired; unregistering a receiver
        // that was never registered throws.
        cordova.getActivity().registerReceiver(onDownloadComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        cordova.getActivity().unregisterReceiver(onDownloadComplete);
    }

    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        if (ACTION_GET_APP_INFO.equals(action)) {
            try {
                PackageManager manager = this.cordova.getActivity().getPackageManager();
                JSONObject info = new JSONObject();

                info.put("packageName", this.cordova.getActivity().getPackageName());
                // Both values come from the app's own package info; flags 0 asks for no extra
                // data.
                info.put("version", manager.getPackageInfo(this.cordova.getActivity().getPackageName(), 0).versionName);
                info.put("build", manager.getPackageInfo(this.cordova.getActivity().getPackageName(), 0).versionCode);

                callbackContext.success(info);
            } catch (PackageManager.NameNotFoundException e) {
                callbackContext.error("Exception thrown.");
            }
            return true;
        } else if (ACTION_DOWNLOAD_FILE.equals(action)) {
            this.cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    // Exactly two arguments are required; null or any other count fails with an
                    // {error, message} object before anything is enqueued.
                    if (args == null || args.length() != 2) {
                        JSONObject obj = new JSONObject();
                        addProperty(obj, "error", ACTION_DOWNLOAD_FILE);
                        addProperty(obj, "message", "Expected arguments array: [url, filename].");

                        callbackContext.error(obj);
                        return;
                    }

                    try {
                        String url = args.getString(0);
                        String filename = args.getString(1);

                        downloadFile(url, filename, callbackContext);
                    } catch (JSONException | IllegalArgumentException ex) {
                        JSONObject obj = new JSONObject();
                        addProperty(obj, "error", ACTION_DOWNLOAD_FILE);
                        addProperty(obj, "message", ex.getMessage());

                        callbackContext.error(obj);
                    }
                }
            });

            return true;
        } else if (ACTION_SEND_LOCAL_FILE.equals(action)) {
            this.cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    // Exactly one argument, the file URL, is required.
                    if (args == null || args.length() != 1) {
                        JSONObject obj = new JSONObject();
                        addProperty(obj, "error", ACTION_SEND_LOCAL_FILE);
                        addProperty(obj, "message", "Expected arguments array: [url].");

                        callbackContext.error(obj);
                        return;
                    }

                    try {
                        String url = args.getString(0);

                        sendLocalFile(url, callbackContext);
                    } catch (JSONException ex) {
                        JSONObject obj = new JSONObject();
                        addProperty(obj, "error", ACTION_SEND_LOCAL_FILE);
                        addProperty(obj, "message", ex.getMessage());

                        callbackContext.error(obj);
                    }
                }
            });
            return true;
        } else if (ACTION_FLUSH_COOKIES.equals(action)) {
            this.cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    // Writes in-memory cookies to persistent storage before reporting success.
                    webView.getCookieManager().flush();
                    callbackContext.success();
                }
            });
            return true;
        }

        return false;
    }

//<-------------------------------------------------- Private Methods -------------------------------------------------->

    private void downloadFile(String url, String filename, CallbackContext callbackContext) {

        // The same request code goes to the rationale dialog and to the direct request.
        int permissionRequestCode = 1;
        int permissionState = ContextCompat.checkSelfPermission(this.cordova.getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);

        //Check if required permissions are granted
        if (permissionState != PackageManager.PERMISSION_GRANTED) {
                        // After an earlier denial, a rationale dialog is shown and its button
                        // issues the request; otherwise the request is made at once. In both cases
                        // this call still fails with "Permission denied." right away, so the web
                        // side must call again once permission is granted.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this.cordova.getActivity(),
                                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            this.showExplanation(
                                    "הרשאת כתיבה",
                                    "על-מנת לשמור את הקובץ יש לאשר הרשאת כתיבה למכשיר",
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                    permissionRequestCode);
                        } else {
                            this.requestPermission(
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                    permissionRequestCode);
            }

            JSONObject obj = new JSONObject();
            addProperty(obj, "error", ACTION_DOWNLOAD_FILE);
            addProperty(obj, "message", "Permission denied.");

            callbackContext.error(obj);
        } else {
            File downloadsDir = this.cordova.getActivity().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            // Rejects names that resolve outside the Downloads folder, such as "../x" or an
            // absolute path. When the folder is unavailable (null), the check is skipped.
            if (downloadsDir != null && !isInsideFolder(downloadsDir, filename)) {
                JSONObject obj = new JSONObject();
                addProperty(obj, "error", ACTION_DOWNLOAD_FILE);
                addProperty(obj, "message", "Invalid filename.");

                callbackContext.error(obj);
                return;
            }

            DownloadManager downloadManager = (DownloadManager) this.cordova.getActivity().getSystemService(Context.DOWNLOAD_SERVICE);

            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            // filename is resolved under the same app-specific Downloads folder that was just
            // checked.
            request.setDestinationInExternalFilesDir(this.cordova.getActivity(), Environment.DIRECTORY_DOWNLOADS, filename);
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // Forwards the WebView's cookies for this URL, so the download carries the same
            // session as the page.
            request.addRequestHeader("Cookie", webView.getCookieManager().getCookie(url));

            // The id is recorded before success is reported, so the completion broadcast can be
            // matched to it.
            final long id = downloadManager.enqueue(request);

            if (!downloadingIds.contains(id)) {
                downloadingIds.add(id);
            }

            callbackContext.success();
        }
    }

    private void sendLocalFile(String url, CallbackContext callbackContext) {
        try {
            // The URL's path must fall under a FileProvider root, or getUriForFile throws and the
            // error is reported to the caller.
            File imageFile = new File(Uri.parse(url).getPath());
            Uri path = FileProvider.getUriForFile(this.cordova.getActivity(), this.cordova.getActivity().getApplicationContext().getPackageName() + ".provider", imageFile);
            String mimeType = this.cordova.getActivity().getContentResolver().getType(path);

            // ACTION_SEND carries the content URI as EXTRA_STREAM, with the MIME type resolved by
            // the provider.
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_STREAM, path);
            sendIntent.setType(mimeType);
            this.cordova.getActivity().startActivity(sendIntent);

            callbackContext.success();
        } catch (Exception ex) {
            JSONObject obj = new JSONObject();
            addProperty(obj, "error", ACTION_SEND_LOCAL_FILE);
            addProperty(obj, "message", ex.getMessage());

            callbackContext.error(obj);
        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links. With folder /d/Download, "a.pdf" gives
     * /d/Download/a.pdf and passes, while "../a" gives /d/a and fails. The appended separator
     * keeps /d/Download2 from matching, and an empty name or "." resolves to the folder itself and
     * is rejected.
     */
    private boolean isInsideFolder(File folder, String name) {
        try {
            String base = folder.getCanonicalPath();
            String target = new File(folder, name).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * Stores JSONObject.NULL for null so the key is still present in the output. A JSONException,
     * for example from a non-finite number, is swallowed and the key is left out.
     */
    private void addProperty(JSONObject obj, String key, Object value) {
        try {
            if (value == null)
                obj.put(key, JSONObject.NULL);
            else
                obj.put(key, value);
        } catch (JSONException ex) {
        }
    }

    private void showExplanation(String title,
                                 String message,
                                 final String permission,
                                 final int permissionRequestCode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.cordova.getActivity());
        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton("אישור", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Tapping the positive button issues the actual permission request.
                        requestPermission(permission, permissionRequestCode);
                    }
                });
        // downloadFile runs on a thread-pool worker, so the dialog has to be shown from the UI
        // thread.
        this.cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                builder.create().show();
            }
        });
    }

    private void requestPermission(String permissionName, int permissionRequestCode) {
        // The user's answer is delivered to the activity's permission-result callback under
        // permissionRequestCode.
        ActivityCompat.requestPermissions(this.cordova.getActivity(),
                new String[]{permissionName},
                permissionRequestCode);
    }
}
