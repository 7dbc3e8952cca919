/*
 * Hosts the app's bundled web pages in a WebView and links them to native features: room scans,
 * photo picking or capture for file inputs, playback and export of the stored whole-home
 * recording, and LAN feedback posts. The page calls AppScanner methods through the injected
 * JavaScript object. Results go back by evaluating scripts that dispatch CustomEvents or call
 * window.xsAck. One pending file-chooser callback lives in photoChoice, and completePhoto always
 * answers and clears it. scanOpen stops a second scan, or an export, from starting while a scan is
 * running.
 */
package com.vallatix.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.core.content.FileProvider;
import androidx.webkit.WebViewAssetLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class HomeActivity extends Activity {
    private static final String HOST = "appassets.androidplatform.net";
    /**
     * The request codes tell onActivityResult which launched activity is answering.
     */
    private static final int SCAN = 1;
    private static final int PICK = 2;
    private static final int TAKE_PHOTO = 3;
    private static final int PHOTO_PERMISSION = 4;
    private static final int EXPORT_VIDEO = 11;
    private WebView site;
    private ValueCallback<Uri[]> photoChoice;
    private Uri photoOutput;
    /**
     * Set when a scan activity is launched and cleared only when its SCAN result arrives.
     */
    private boolean scanOpen;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        site = new WebView(this);
        site.getSettings().setJavaScriptEnabled(true);
        site.getSettings().setDomStorageEnabled(true);
        site.getSettings().setAllowFileAccess(false);
        site.getSettings().setAllowContentAccess(true);

        WebViewAssetLoader assets = new WebViewAssetLoader.Builder()
                .addPathHandler("/assets/",
                        new WebViewAssetLoader.AssetsPathHandler(this))
                .build();
        site.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view,
                                                    WebResourceRequest request) {
                // Returning true cancels navigation to any URL outside the bundled asset path, so
                // the WebView never leaves the app's pages.
                return !isBundled(request.getUrl());
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view,
                    WebResourceRequest request) {
                // Requests for anything that is not bundled get an empty text/plain response with
                // no body, so they never reach the network.
                return isBundled(request.getUrl()) ?
                        assets.shouldInterceptRequest(request.getUrl()) :
                        new WebResourceResponse("text/plain", "UTF-8", null);
            }
        });
        site.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView view,
                    ValueCallback<Uri[]> callback, FileChooserParams params) {
                // Always claims the file request; the callback is answered later through
                // completePhoto.
                return choosePhoto(callback, params.createIntent());
            }
        });
        site.addJavascriptInterface(new AppScanner(), "VallaTixAndroid");
        // Pads the WebView by the system window insets, so page content does not sit under the
        // status or navigation bars.
        fitSystemBars(site);
        setContentView(site);
        site.loadUrl("https://" + HOST + "/assets/index.html");
    }

    private static boolean isBundled(Uri uri) {
        return "https".equals(uri.getScheme()) && HOST.equals(uri.getHost()) &&
                uri.getPath() != null && uri.getPath().startsWith("/assets/");
    }

    static void fitSystemBars(View view) {
        view.setOnApplyWindowInsetsListener((v, insets) -> {
            v.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            // The insets are returned unconsumed, so other listeners still see them.
            return insets;
        });
    }

    private File latestVideo() {
        // A fixed file in no-backup storage. This class only checks, plays and exports it, and
        // never writes it.
        return new File(getNoBackupFilesDir(), "whole-scan.mp4");
    }

    private boolean choosePhoto(ValueCallback<Uri[]> callback, Intent picker) {
        // Only one chooser can be pending. An unanswered earlier callback gets null first, so that
        // request is closed before the new one replaces it.
        if (photoChoice != null) photoChoice.onReceiveValue(null);
        photoChoice = callback;
        new AlertDialog.Builder(this)
                .setTitle("添加户型图")
                .setItems(new String[]{"选择已有图片", "拍摄户型图"},
                (dialog, which) -> {
                    // Item 0 launches the picker intent supplied by the page. Any other item
                    // starts camera capture, and first asks for the CAMERA permission when it is
                    // not held.
                    if (which == 0) {
                        try { startActivityForResult(picker, PICK); }
                        catch (ActivityNotFoundException ex) {
                            photoFailure("找不到可以选择图片的应用。");
                        }
                    } else if (checkSelfPermission(Manifest.permission.CAMERA) ==
                            PackageManager.PERMISSION_GRANTED) takePhoto();
                    else requestPermissions(new String[]{Manifest.permission.CAMERA},
                            PHOTO_PERMISSION);
                })
                .setOnCancelListener(dialog -> completePhoto(null))
                .show();
        return true;
    }

    private void takePhoto() {
        // Temporary photos go into cache/plan-photos, and the folder is created on first use.
        File directory = new File(getCacheDir(), "plan-photos");
        try {
            if (!directory.isDirectory() && !directory.mkdirs())
                throw new IOException("cache directory");
            File output = File.createTempFile("floor-plan-", ".jpg", directory);
            // The FileProvider authority <package>.photos lets the camera app write into this
            // private cache file. The URI is kept for the TAKE_PHOTO result, which carries no data
            // URI of its own.
            photoOutput = FileProvider.getUriForFile(this,
                    getPackageName() + ".photos", output);
            Intent capture = new Intent(
                    MediaStore.ACTION_IMAGE_CAPTURE)
                    .putExtra(MediaStore.EXTRA_OUTPUT, photoOutput);
            // The ClipData plus the grant flags pass read and write permission on the URI to the
            // camera app.
            capture.setClipData(ClipData.newRawUri("户型图", photoOutput));
            capture.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(capture, TAKE_PHOTO);
        } catch (IOException | ActivityNotFoundException | SecurityException ex) {
            photoFailure("无法打开相机。可以选择已有户型图。");
        }
    }

    private void photoFailure(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        // Even on failure the callback is answered with null, so the page's file input does not
        // stay pending.
        completePhoto(null);
    }

    private void completePhoto(Uri[] result) {
        if (photoChoice != null) photoChoice.onReceiveValue(result);
        photoChoice = null;
        // photoOutput is cleared as well, so a later TAKE_PHOTO result cannot return an old file.
        photoOutput = null;
    }

    @Override
    public void onRequestPermissionsResult(int request,
            String[] permissions, int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        if (request != PHOTO_PERMISSION) return;
        // An empty results array, as from an interrupted request, counts as denial.
        if (results.length > 0 &&
                results[0] == PackageManager.PERMISSION_GRANTED) takePhoto();
        else photoFailure("相机权限未开启。可以选择已有图片。");
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == EXPORT_VIDEO) {
            // The copy runs on a background thread in 64 KiB chunks from the stored recording to
            // the document the user picked. The document is opened in "w" mode. Any error,
            // including a missing source file, ends with the failure toast.
            if (result == Activity.RESULT_OK && data != null &&
                    data.getData() != null) {
                Uri destination = data.getData();
                new Thread(() -> {
                    try {
                        try (InputStream source = new FileInputStream(latestVideo());
                             OutputStream target = getContentResolver()
                                     .openOutputStream(destination, "w")) {
                            // openOutputStream can return null, and that is treated as a failed
                            // export.
                            if (target == null) throw new IOException();
                            byte[] buffer = new byte[1 << 16];
                            for (int n; (n = source.read(buffer)) != -1;)
                                target.write(buffer, 0, n);
                        }
                        runOnUiThread(() -> Toast.makeText(HomeActivity.this,
                                "录像已导出", Toast.LENGTH_SHORT).show());
                    } catch (Exception ex) {
                        runOnUiThread(() -> Toast.makeText(HomeActivity.this,
                                "导出失败，请检查存储空间", Toast.LENGTH_LONG)
                                .show());
                    }
                }).start();
            }
            return;
        }
        if (request == SCAN) {
            // Cleared for every SCAN result, including a cancel, so another scan can start.
            scanOpen = false;
            if (result == Activity.RESULT_OK && data != null) {
                // A result that carries the guide extra is a guided multi-room result. Otherwise
                // it holds a single room's walls array and a magneticNorth flag.
                if (data.getStringExtra("guide") != null) showGuideResult(data);
                else showWalls(data.getFloatArrayExtra("walls"),
                        data.getBooleanExtra("magneticNorth", false));
            } else if (data != null) {
                String error = data.getStringExtra("scanError");
                // JSONObject.quote turns the error into a quoted JavaScript string literal before
                // it is placed in the script.
                if (error != null) site.evaluateJavascript(
                        "document.dispatchEvent(new CustomEvent('native-scan-" +
                        "unavailable',{detail:" + JSONObject.quote(error) + "}))",
                        null);
            }
        } else if (request == PICK) {
            // parseResult maps the picker result to a Uri array, or to null on cancel.
            completePhoto(WebChromeClient.FileChooserParams.parseResult(
                    result, data));
        } else if (request == TAKE_PHOTO) {
            // Returns the file prepared in takePhoto only when the camera reports RESULT_OK.
            completePhoto(result == Activity.RESULT_OK && photoOutput != null ?
                    new Uri[]{photoOutput} : null);
        }
    }

    public final class AppScanner {
        @JavascriptInterface
        public void submitXS(String host, String body, String id) {
            // The id must be exactly 32 lowercase hex characters, so it cannot contain a quote
            // when it is placed in the ack script. Invalid ids are dropped without any ack.
            if (id != null && id.matches("[a-f0-9]{32}"))
                new Thread(() -> {
                    // The network send runs on its own thread. The result comes back as
                    // window.xsAck(id, true|false) on the UI thread, and is skipped if the
                    // activity is already destroyed.
                    boolean ok = FeedbackSender.send(HomeActivity.this, host,
                            body);
                    runOnUiThread(() -> {
                        if (!isDestroyed()) site.evaluateJavascript(
                                "window.xsAck('" + id + "'," + ok + ")", null);
                    });
                }).start();
        }

        @JavascriptInterface
        public boolean hasCapture() {
            return latestVideo().isFile();
        }

        @JavascriptInterface
        public void exportCapture() {
            runOnUiThread(() -> {
                // Checked again on the UI thread: no export while a scan is open or when no
                // recording file exists.
                if (isDestroyed() || scanOpen || !latestVideo().isFile()) return;
                try {
                    startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                            .addCategory(Intent.CATEGORY_OPENABLE)
                            .setType("video/mp4")
                            .putExtra(Intent.EXTRA_TITLE,
                                    "整屋录像-" + System.currentTimeMillis() + ".mp4"),
                            EXPORT_VIDEO);
                } catch (ActivityNotFoundException ignored) {
                    Toast.makeText(HomeActivity.this, "未找到系统文件管理器",
                            Toast.LENGTH_LONG).show();
                }
            });
        }

        /**
         * Same as a room-mode guide with an empty label.
         */
        @JavascriptInterface public void openScanner() { openGuide("room"); }

        @JavascriptInterface
        public void openGuide(String mode) { launchGuide(mode, ""); }

        @JavascriptInterface
        public void openRoom(String name) {
            // Trims the name and keeps at most 24 characters, and null becomes "". For example, "
            // Kitchen  " becomes "Kitchen".
            String label = (name == null ? "" : name.trim()).substring(0,
                    Math.min(24, name == null ? 0 : name.trim().length()));
            launchGuide("room", label);
        }

        private void launchGuide(String mode, String label) {
            // Only the "whole" and "room" modes launch; any other value is ignored.
            if (!"whole".equals(mode) && !"room".equals(mode)) return;
            runOnUiThread(() -> {
                // Tested and set on the UI thread, so two quick calls cannot both launch a scan.
                if (!scanOpen && !isDestroyed()) {
                    scanOpen = true;
                    startActivityForResult(new Intent(HomeActivity.this,
                            RoomScanActivity.class).putExtra("guide", mode)
                            .putExtra("roomName", label), SCAN);
                }
            });
        }

        @JavascriptInterface
        public void reviewGuide(String mode) {
            if (!"whole".equals(mode)) return;
            runOnUiThread(() -> {
                if (isDestroyed()) return;
                File video = latestVideo();
                // A missing or zero-length recording only shows a toast.
                if (!video.isFile() || video.length() == 0) {
                    Toast.makeText(HomeActivity.this, "没有可回看的录像。",
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                VideoView player = new VideoView(HomeActivity.this);
                player.setMediaController(new MediaController(
                        HomeActivity.this));
                player.setVideoPath(video.getAbsolutePath());
                // Gives the player at least a third of the screen height inside the dialog.
                player.setMinimumHeight(getResources()
                        .getDisplayMetrics().heightPixels / 3);
                AlertDialog dialog = new AlertDialog.Builder(HomeActivity.this)
                        .setTitle("整屋视频").setView(player)
                        .setPositiveButton("关闭", null).create();
                // Closing the dialog stops playback, and playback starts by itself once the video
                // is prepared.
                dialog.setOnDismissListener(d -> player.stopPlayback());
                player.setOnPreparedListener(m -> player.start());
                dialog.show();
            });
        }
    }

    private void showWalls(float[] paired, boolean magneticNorth) {
        // Walls arrive as flat floats, four per wall (ax, ay, bx, by). A null array, or a length
        // that is not a multiple of 4, is ignored without any message.
        if (paired == null || paired.length % 4 != 0) return;
        try {
            JSONObject detail = new JSONObject()
                    .put("walls", wallJson(paired)).put("magneticNorth", magneticNorth);
            // The detail object's JSON text is embedded directly as a JavaScript object literal.
            site.evaluateJavascript(
                    "document.dispatchEvent(new CustomEvent('native-scan-" +
                    "result',{detail:" + detail + "}))", null);
        } catch (JSONException ex) {
            Toast.makeText(this, "无法读取本次墙体数据，请重新扫描。",
                    Toast.LENGTH_LONG).show();
        }
    }

    private static JSONArray wallJson(float[] paired) throws JSONException {
        JSONArray out = new JSONArray();
        // For example, {1,2,3,4} becomes one wall with a at (1,2) and b at (3,4).
        for (int i = 0; i < paired.length; i += 4)
            out.put(new JSONObject()
                    .put("a", new JSONObject().put("x", paired[i])
                            .put("y", paired[i + 1]))
                    .put("b", new JSONObject().put("x", paired[i + 2])
                            .put("y", paired[i + 3])));
        return out;
    }

    private void showGuideResult(Intent data) {
        try {
            JSONArray notes = new JSONArray();
            ArrayList<String> source = data.getStringArrayListExtra("notes");
            if (source != null) for (String item : source) notes.put(item);
            JSONArray rooms = new JSONArray();
            ArrayList<Bundle> values =
                    data.getParcelableArrayListExtra("rooms");
            if (values != null) for (Bundle item : values) {
                float[] paired = item.getFloatArray("walls");
                // A room with missing or malformed walls is skipped, and the other rooms are still
                // sent.
                if (paired == null || paired.length % 4 != 0) continue;
                JSONObject room = new JSONObject()
                        .put("name", item.getString("roomName"))
                        .put("walls", wallJson(paired));
                // offset and sharedDoor are optional. Only their first two values are read, as x
                // and y, and sharedDoor is published under the key "door".
                float[] offset = item.getFloatArray("offset");
                if (offset != null)
                    room.put("offset", new JSONObject().put("x", offset[0])
                            .put("y", offset[1]));
                float[] door = item.getFloatArray("sharedDoor");
                if (door != null)
                    room.put("door", new JSONObject().put("x", door[0])
                            .put("y", door[1]));
                rooms.put(room);
            }
            JSONObject detail = new JSONObject()
                    .put("notes", notes).put("rooms", rooms);
            site.evaluateJavascript(
                    "document.dispatchEvent(new CustomEvent('native-guide-" +
                    "finished',{detail:" + detail + "}))", null);
        } catch (JSONException ex) {
            // Any JSON failure drops the whole guided result and shows this toast instead.
            Toast.makeText(this,
                    "这次测量数据无法打开。录像仍可在本机缓存中保留。",
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onDestroy() {
        // Answers any pending chooser with null, and removes the bridge before the WebView is
        // destroyed.
        completePhoto(null);
        site.removeJavascriptInterface("VallaTixAndroid");
        site.destroy();
        super.onDestroy();
    }
}
