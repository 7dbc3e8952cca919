/*
 * Drives HomeActivity as launched from its manifest intent and checks its WebView: which URLs it
 * serves or refuses, the floor-plan file chooser (pick from the gallery, or take a photo after a
 * camera permission round trip), and playing and exporting the whole-home recording. The static
 * helpers here are shared with the other test classes, which reach the page's bridge object and
 * its WebView through them. Results are delivered by calling onActivityResult and
 * onRequestPermissionsResult directly, with the request codes Robolectric recorded. The chooser's
 * answers are collected in answers.
 */
package com.vallatix.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.VideoView;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    /**
     * Pages are served from this host under /assets/. Both another host and another path on this
     * host are refused.
     */
    static final String INDEX = "https://appassets.androidplatform.net/assets/index.html";

    private final HomeActivity home = launch();
    private final HomeActivity.AppScanner bridge = bridge(home);
    /**
     * Each call of the chooser callback appends its Uri array, or null when nothing was chosen, so
     * index 0 is the first answer.
     */
    private final List<Uri[]> answers = new ArrayList<>();

    /** Starts the launcher activity the way the system does, from the manifest's launch intent. */
    static HomeActivity launch() {
        // Resolving through the package manager checks that the manifest makes HomeActivity the
        // launcher. setup then takes the activity through create, start and resume.
        Intent main = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.vallatix.app");
        assertNotNull(main);
        assertEquals(HomeActivity.class.getName(), main.getComponent().getClassName());
        return Robolectric.buildActivity(HomeActivity.class, main).setup().get();
    }

    static WebView site(HomeActivity home) {
        // This works only while the WebView is the first child placed in android.R.id.content.
        return (WebView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The object that the page calls as VallaTixAndroid. */
    static HomeActivity.AppScanner bridge(HomeActivity home) {
        return (HomeActivity.AppScanner)
                shadowOf(site(home)).getJavascriptInterface("VallaTixAndroid");
    }

    /** Runs the main looper until found gives something, for at most millis; else null. */
    static <T> T idleUntil(Supplier<T> found, long millis) throws InterruptedException {
        // The deadline is wall-clock time, not looper time. Each pass runs the queued main-thread
        // tasks, then checks, then sleeps 20 ms so work on other threads has time to post back.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = found.get();
            if (value != null) return value;
            Thread.sleep(20);
        }
        return null;
    }

    static WebResourceRequest request(String url) {
        // The client here looks only at the URL. The request always claims to be a main-frame GET
        // with a gesture and no headers.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void opensTheBundledPageAndRefusesEverythingElse() throws Exception {
        WebView site = site(home);
        assertEquals(INDEX, shadowOf(site).getLastLoadedUrl());
        assertTrue(shadowOf(site).getJavascriptInterface("VallaTixAndroid")
                instanceof HomeActivity.AppScanner);
        WebViewClient client = shadowOf(site).getWebViewClient();

        // The page is read through shouldInterceptRequest, the route the WebView itself uses. The
        // inline openGuide('whole') call shows the real bundled page was served.
        WebResourceResponse page = client.shouldInterceptRequest(site, request(INDEX));
        String html;
        try (InputStream in = page.getData()) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        assertEquals("text/html", page.getMimeType());
        assertTrue(html.contains("VallaTixAndroid.openGuide('whole')"));
        assertFalse(client.shouldOverrideUrlLoading(site, request(INDEX)));

        String outside = "https://example.com/assets/index.html";
        assertTrue(client.shouldOverrideUrlLoading(site, request(outside)));
        assertTrue(client.shouldOverrideUrlLoading(site,
                request("https://appassets.androidplatform.net/other/x.js")));
        // A refused resource gets a text/plain response with no body. Returning null instead would
        // let the WebView load it normally.
        WebResourceResponse empty = client.shouldInterceptRequest(site, request(outside));
        assertEquals("text/plain", empty.getMimeType());
        assertNull(empty.getData());
    }

    /** The page's file input, through the WebChromeClient that HomeActivity sets. */
    private AlertDialog chooseFile(Intent picker) {
        // FileChooserParams is abstract, so the test builds one whose createIntent returns the
        // given picker. The dialog then offers item 0 to pick and item 1 to take a photo.
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return picker; }
        };
        // Returning true means the callback will be answered later; answers::add is that callback.
        assertTrue(shadowOf(site(home)).getWebChromeClient()
                .onShowFileChooser(site(home), answers::add, params));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("添加户型图", shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    private File recording(byte[] video) throws Exception {
        // The recording is looked for at noBackupFilesDir/whole-scan.mp4, so writing bytes there
        // is enough for hasCapture, reviewGuide and exportCapture to find one.
        File file = new File(home.getNoBackupFilesDir(), "whole-scan.mp4");
        Files.write(file.toPath(), video);
        return file;
    }

    @Test
    public void aFloorPlanIsPickedOrTakenForTheFileInput() throws Exception {
        Intent picker = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        shadowOf(chooseFile(picker)).clickOnItem(0);
        ShadowActivity.IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
        assertSame(picker, pick.intent);
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // With no ClipData, the registered ShadowFileChooserParams turns the result's data URI
        // into a one-element array.
        home.onActivityResult(pick.requestCode, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, answers.get(0));

        shadowOf(chooseFile(picker)).clickOnItem(1);
        ShadowActivity.PermissionsRequest asked = shadowOf(home).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, asked.requestedPermissions);
        shadowOf(home.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        home.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult take = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, take.intent.getAction());
        Uri output = take.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        assertEquals("content://com.vallatix.app.photos/", output.toString().substring(0, 34));
        File[] photos = new File(home.getCacheDir(), "plan-photos").listFiles();
        assertEquals(1, photos.length);
        assertTrue(output.getPath().endsWith("/" + photos[0].getName()));
        // A capture with EXTRA_OUTPUT returns no data, so a null intent is answered with the
        // output URI the camera wrote to.
        home.onActivityResult(take.requestCode, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{output}, answers.get(1));
    }

    @Test
    public void aCancelledOrRefusedChoiceAnswersNothing() {
        // Cancelling answers the callback with null once. The looper is idled because the dialog's
        // cancel message is posted rather than run at once.
        chooseFile(new Intent()).cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, answers.size());
        assertNull(answers.get(0));
        shadowOf(chooseFile(new Intent())).clickOnItem(1);
        ShadowActivity.PermissionsRequest asked = shadowOf(home).getLastRequestedPermission();
        // A denied camera permission also answers null, so the page's input still gets a reply.
        home.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(2, answers.size());
        assertNull(answers.get(1));
    }

    @Test
    public void theRecordingIsWatched() throws Exception {
        // With no file, reviewGuide only shows a toast. Once the file exists, it opens a dialog
        // whose VideoView plays that exact path.
        bridge.reviewGuide("whole");
        assertEquals("没有可回看的录像。", ShadowToast.getTextOfLatestToast());
        File video = recording(new byte[]{1, 2, 3});
        bridge.reviewGuide("whole");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("整屋视频", shadowOf(dialog).getTitle().toString());
        VideoView player = ScanDevice.find(dialog.getWindow().getDecorView(), VideoView.class, null);
        assertEquals(video.getAbsolutePath(), shadowOf(player).getVideoPath());
    }

    @Test
    public void theRecordingIsExported() throws Exception {
        byte[] video = new byte[200_000];
        // A fixed seed keeps the 200 000 bytes the same on each run.
        new Random(7).nextBytes(video);
        recording(video);
        assertTrue(bridge.hasCapture());
        bridge.exportCapture();
        ShadowActivity.IntentForResult export = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, export.intent.getAction());
        assertEquals("video/mp4", export.intent.getType());
        File chosen = new File(home.getCacheDir(), "chosen.mp4");
        home.onActivityResult(export.requestCode, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(chosen)));
        // The toast can come after onActivityResult returns, so idleUntil polls for it for up to
        // 10 s before the bytes are compared.
        assertEquals("录像已导出", idleUntil(ShadowToast::getTextOfLatestToast, 10000));
        assertArrayEquals(video, Files.readAllBytes(chosen.toPath()));
    }

    @Test
    public void anExportNeedsARecordingNoOpenScanAndAWritableDestination() throws Exception {
        bridge.exportCapture();
        assertNull(shadowOf(home).getNextStartedActivityForResult());
        recording(new byte[]{1});
        // While the scan started by openGuide is open, exportCapture starts nothing: the scan is
        // the only activity started, and the queue is empty after it.
        bridge.openGuide("whole");
        bridge.exportCapture();
        assertEquals(RoomScanActivity.class.getName(), shadowOf(home)
                .getNextStartedActivityForResult().intent.getComponent().getClassName());
        assertNull(shadowOf(home).getNextStartedActivityForResult());

        // No export was started in this state, so the request code is passed as a literal, which
        // the failure toast shows reaches the export path. The missing parent folder makes the
        // write fail.
        home.onActivityResult(11, Activity.RESULT_OK, new Intent().setData(
                Uri.fromFile(new File(home.getCacheDir(), "missing/chosen.mp4"))));
        assertEquals("导出失败，请检查存储空间", idleUntil(ShadowToast::getTextOfLatestToast, 10000));
    }
}
