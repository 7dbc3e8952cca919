/*
 * Starts a single-room scan through openRoom and drives RoomScanActivity with simulated
 * rotation-vector readings and button clicks. It then feeds the result back to HomeActivity and
 * reads the event the page was sent. Corners are floor points east and north of the phone, and aim
 * turns each into the orientation that looks at it from 1.3 m up. The failure cases check the
 * message the page or the status line gets: no orientation sensor, a refused camera, a height out
 * of range, and corners too close together or enclosing too little.
 */
package com.vallatix.app;

import static com.vallatix.app.ScanDevice.aim;
import static com.vallatix.app.ScanDevice.click;
import static com.vallatix.app.ScanDevice.status;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaMetadataRetriever;
import android.widget.EditText;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/** One room scanned from the page's call, and scans that fail. */
@RunWith(RobolectricTestRunner.class)
public class RoomScanTest {
    private static final int HIGH = SensorManager.SENSOR_STATUS_ACCURACY_HIGH;
    /** Floor corners, east and north of the standing point, in metres. */
    private static final float[][] ROOM = {{-1.5f, 2f}, {2.5f, 2f}, {2.5f, -1f}, {-1.5f, -1f}};

    private final HomeActivity home = HomeActivityTest.launch();
    private final HomeActivity.AppScanner bridge = HomeActivityTest.bridge(home);

    private ShadowActivity.IntentForResult openRoom(String name) {
        bridge.openRoom(name);
        // The recorded intent carries the request code that ScanDevice.answer later hands back to
        // HomeActivity.
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(RoomScanActivity.class.getName(),
                started.intent.getComponent().getClassName());
        return started;
    }

    /** Enters the height and presses 「开始录制」 with the phone already read once. */
    private static void startRecording(RoomScanActivity scan, Sensor sensor, String height) {
        aim(sensor, 0f, 2f, 1.3f, HIGH);
        ScanDevice.find(scan.getWindow().getDecorView(), EditText.class, null).setText(height);
        click(scan, "开始录制");
    }

    private static void markCorner(RoomScanActivity scan, Sensor sensor, float[] corner) {
        // Each corner is looked at from 1.3 m, which matches the height typed in scanRoom, so the
        // plan's corners should come back as the same east and north values.
        aim(sensor, corner[0], corner[1], 1.3f, HIGH);
        click(scan, "标记这个墙角");
    }

    private static void keepVideo(RoomScanActivity scan) {
        // The recorder writes no real video here, so the metadata retriever is told that this path
        // has a video track.
        ShadowMediaMetadataRetriever.addMetadata(
                new File(scan.getCacheDir(), "room-scan.mp4").getAbsolutePath(),
                MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, "yes");
    }

    /** Scans ROOM from the started intent and gives the page's native-scan-result detail. */
    private JSONObject scanRoom(ShadowActivity.IntentForResult started, Sensor sensor)
            throws Exception {
        RoomScanActivity scan = ScanDevice.open(started);
        startRecording(scan, sensor, "1.30");
        for (float[] corner : ROOM) markCorner(scan, sensor, corner);
        keepVideo(scan);
        click(scan, "停止录制并生成户型图");
        // answer passes RoomScanActivity's result code and intent to
        // HomeActivity.onActivityResult. The native-scan-result event read next comes from that
        // call.
        ScanDevice.answer(home, started, scan);
        return ScanDevice.eventJson(home, "native-scan-result");
    }

    @Test
    public void aScannedRoomReachesThePage() throws Exception {
        Sensor sensor = ScanDevice.install(Sensor.TYPE_ROTATION_VECTOR);
        ShadowActivity.IntentForResult started = openRoom(" Kitchen ");
        // The room name is trimmed on its way into the intent: " Kitchen " arrives as Kitchen.
        assertEquals("room", started.intent.getStringExtra("guide"));
        assertEquals("Kitchen", started.intent.getStringExtra("roomName"));
        JSONObject detail = scanRoom(started, sensor);
        // TYPE_ROTATION_VECTOR is referenced to magnetic north, so the result reports it, unlike
        // the GAME variant in the last test.
        assertTrue(detail.getBoolean("magneticNorth"));
        JSONArray walls = detail.getJSONArray("walls");
        assertEquals(ROOM.length, walls.length());
        // The plan's y axis runs south, as a screen draws it.
        for (int i = 0; i < ROOM.length; i++) {
            JSONObject wall = walls.getJSONObject(i);
            // Wall i runs from corner i to corner i+1, and the modulo closes the loop. With 4
            // corners, the last wall is (-1.5, -1) to (-1.5, 2), expected as (-1.5, 1) to (-1.5,
            // -2).
            float[] a = ROOM[i], b = ROOM[(i + 1) % ROOM.length];
            assertEquals(a[0], wall.getJSONObject("a").getDouble("x"), 1e-3);
            assertEquals(-a[1], wall.getJSONObject("a").getDouble("y"), 1e-3);
            assertEquals(b[0], wall.getJSONObject("b").getDouble("x"), 1e-3);
            assertEquals(-b[1], wall.getJSONObject("b").getDouble("y"), 1e-3);
        }
    }

    @Test
    public void aPhoneWithoutAnOrientationSensorTellsThePage() {
        // Only an accelerometer is installed, so the scan finishes at once, without any click.
        ScanDevice.install(Sensor.TYPE_ACCELEROMETER);
        ShadowActivity.IntentForResult started = openRoom("");
        RoomScanActivity scan = ScanDevice.open(started);
        ScanDevice.answer(home, started, scan);
        // JSONObject.quote builds the expected detail as a JSON string literal, the form
        // eventDetail returns.
        assertEquals(JSONObject.quote("此手机缺少可用的姿态传感器，无法用镜头取点。可以拍摄或导入已有户型图。"),
                ScanDevice.eventDetail(home, "native-scan-unavailable"));
    }

    @Test
    public void aRefusedCameraTellsThePage() {
        ScanDevice.install(Sensor.TYPE_ROTATION_VECTOR);
        // install grants CAMERA, so the denial must come after it to take effect.
        shadowOf(home.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        ShadowActivity.IntentForResult started = openRoom("Kitchen");
        RoomScanActivity scan = ScanDevice.open(started);
        ShadowActivity.PermissionsRequest asked = shadowOf(scan).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        scan.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        ScanDevice.answer(home, started, scan);
        assertEquals(JSONObject.quote("相机权限未开启。请在系统设置的象数宗应用权限里允许使用相机。"),
                ScanDevice.eventDetail(home, "native-scan-unavailable"));
    }

    @Test
    public void heightMustBeANumberFromHalfAMetreToTwoAndAHalf() {
        Sensor sensor = ScanDevice.install(Sensor.TYPE_ROTATION_VECTOR);
        RoomScanActivity scan = ScanDevice.open(openRoom("Kitchen"));
        // 0.4 and 2.6 lie just outside 0.5 to 2.5 m. After each refusal, the same activity takes
        // the next attempt.
        for (String height : new String[]{"0.4", "2.6"}) {
            startRecording(scan, sensor, height);
            assertEquals("请输入 0.5 到 2.5 米之间的镜头离地高度。", status(scan));
        }
        startRecording(scan, sensor, "");
        assertEquals("请填写镜头离地高度（米）。", status(scan));
        // A comma as the decimal separator is accepted rather than refused, and the status moves
        // on to the second step.
        startRecording(scan, sensor, "2,5");
        assertTrue(status(scan).startsWith("第 2 步"));
    }

    @Test
    public void cornersAreMarkedApartUndoneAndMustEncloseARoom() {
        Sensor sensor = ScanDevice.install(Sensor.TYPE_ROTATION_VECTOR);
        RoomScanActivity scan = ScanDevice.open(openRoom("Kitchen"));
        startRecording(scan, sensor, "1.30");
        markCorner(scan, sensor, new float[]{0f, 1f});
        markCorner(scan, sensor, new float[]{0.1f, 1.1f});
        // (0.1, 1.1) is about 0.14 m from (0, 1), so it is refused. (0.5, 1), 0.5 m away, is
        // accepted next.
        assertEquals("这个点与已标记的墙角太近。请对准下一个墙角。", status(scan));
        markCorner(scan, sensor, new float[]{0.5f, 1f});
        markCorner(scan, sensor, new float[]{3f, 3f});
        // Undo drops (3, 3), leaving (0, 1) and (0.5, 1). Adding (0, 1.5) gives a triangle of
        // 0.125 m², which stopping refuses while the activity stays open.
        click(scan, "撤销上一个墙角");
        assertEquals("已撤销上一个墙角。请对准正确的墙脚后重新标记。", status(scan));
        markCorner(scan, sensor, new float[]{0f, 1.5f});
        keepVideo(scan);
        click(scan, "停止录制并生成户型图");
        assertEquals("墙角围成的范围太小。请按同一个方向标出房间边界。", status(scan));
        assertFalse(scan.isFinishing());
        // A fourth corner at (-2, 3) widens the area enough for stopping to succeed and finish the
        // activity.
        markCorner(scan, sensor, new float[]{-2f, 3f});
        click(scan, "停止录制并生成户型图");
        assertTrue(scan.isFinishing());
    }

    @Test
    public void aCornerMarkedWithoutCompassClearsTheNorthFlag() throws Exception {
        // TYPE_GAME_ROTATION_VECTOR has no magnetic reference, so a scan made with it reports
        // magneticNorth false.
        Sensor sensor = ScanDevice.install(Sensor.TYPE_GAME_ROTATION_VECTOR);
        assertFalse(scanRoom(openRoom("Kitchen"), sensor).getBoolean("magneticNorth"));
    }
}
