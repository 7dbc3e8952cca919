/*
 * Runs the guided whole-home walkthrough end to end. openGuide('whole') starts RoomScanActivity,
 * and the test steps through its phases with clicks, sensor readings, looper time and speech
 * results. It then hands the result to HomeActivity and checks the native-guide-finished event and
 * the saved recording. Every test starts with startWalkthrough, and the helpers must follow the
 * guide's order: door, room, sweep, corners, doorway, next room. A room is placed relative to the
 * previous one only through a matching exit and entrance.
 */
package com.vallatix.app;

import static com.vallatix.app.ScanDevice.aim;
import static com.vallatix.app.ScanDevice.aimAhead;
import static com.vallatix.app.ScanDevice.click;
import static com.vallatix.app.ScanDevice.status;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Looper;
import android.speech.SpeechRecognizer;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.util.ReflectionHelpers;

/** The guided whole-home recording, from the page's call back to the page. */
@RunWith(RobolectricTestRunner.class)
public class WholeGuideTest {
    private static final int HIGH = SensorManager.SENSOR_STATUS_ACCURACY_HIGH;
    /** The first room's corners and its exit, east and north of where the phone stands in it. */
    private static final float[][] BEDROOM = {{-1.5f, 2f}, {2.5f, 2f}, {2.5f, -1f}, {-1.5f, -1f}};
    private static final float[] BEDROOM_EXIT = {2.5f, 0.5f};
    /** The second room, stood in 4.5 m east and 0.5 m north of the first standing point. */
    private static final float[][] STUDY = {{-2f, 1.5f}, {2f, 1.5f}, {2f, -1.5f}, {-2f, -1.5f}};
    /**
     * BEDROOM_EXIT minus STUDY_ENTRANCE is (2.5 - -2, 0.5 - 0) = (4.5, 0.5), the study's standing
     * point.
     */
    private static final float[] STUDY_ENTRANCE = {-2f, 0f};

    private final HomeActivity home = HomeActivityTest.launch();
    /**
     * install also grants CAMERA, so every test here runs with the camera allowed.
     */
    private final Sensor sensor = ScanDevice.install(Sensor.TYPE_ROTATION_VECTOR);
    private ShadowActivity.IntentForResult started;
    private RoomScanActivity scan;

    /** openGuide('whole') from the page, RoomScanActivity from its intent, and 「开始拍摄」. */
    private void startWalkthrough() {
        // Audio permission and on-device recognition are set before the guide opens, so say can
        // later answer a SpeechRecognizer.
        shadowOf(home.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true);
        HomeActivityTest.bridge(home).openGuide("whole");
        started = shadowOf(home).getNextStartedActivityForResult();
        assertEquals("whole", started.intent.getStringExtra("guide"));
        scan = ScanDevice.open(started);
        click(scan, "开始拍摄");
    }

    private static void wait(int millis) {
        // idleFor advances the looper's clock and runs tasks delayed until then, so timed guide
        // steps happen without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Holds the phone still outside the door until the guide moves on by itself. */
    private void passTheDoor() {
        aimAhead(sensor, 0);
        // The same heading, read before and after 4 s of looper time, moves the guide on to the
        // door phase without a click.
        wait(4000);
        aimAhead(sensor, 0);
        assertEquals("进入大门", phase());
        click(scan, "已进门");
    }

    /** Walks into the next room and turns through its left and right sweeps. */
    private void enterRoom() {
        click(scan, "已到房间");
        // The sweep turns 60° left, then from -60° to 50° right. Each turn repeats its end heading
        // after 400 ms.
        turn(0, -60);
        turn(-60, 50);
        assertTrue(status(scan).startsWith("请沿墙慢走"));
        click(scan, "测墙角");
    }

    private void turn(float from, float to) {
        aimAhead(sensor, from);
        aimAhead(sensor, to);
        wait(400);
        aimAhead(sensor, to);
    }

    private void mark(float[] point, String button) {
        aim(sensor, point[0], point[1], 1.3f, HIGH);
        click(scan, button);
    }

    private void measure(float[][] corners) {
        // The height is typed for each room. 1.30 matches the 1.3 m that mark aims from, so
        // corners map back to their given coordinates.
        ScanDevice.find(scan.getWindow().getDecorView(), EditText.class, null).setText("1.30");
        for (float[] corner : corners) mark(corner, "标记这个墙角");
    }

    private void say(String words) {
        click(scan, "说一句");
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION,
                new ArrayList<>(List.of(words)));
        // say clicks first so a recognizer exists. The shadow then hands the words to the
        // activity's listener as if they were spoken.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
    }

    private String phase() {
        return ReflectionHelpers.<TextView>getField(scan, "phaseLabel").getText().toString();
    }

    /** The recorder writes no file here, so the recording is put where it would have written it. */
    private byte[] record() throws Exception {
        // Calling record before 结束拍摄 is what separates the finishing tests from the last one,
        // which ends with the error.
        File file = new File(scan.getNoBackupFilesDir(), "recording.tmp.mp4");
        byte[] video = "whole-home video".getBytes(StandardCharsets.US_ASCII);
        Files.write(file.toPath(), video);
        ShadowMediaMetadataRetriever.addMetadata(file.getAbsolutePath(),
                MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, "yes");
        return video;
    }

    private static void assertPoint(float x, float y, JSONObject point) throws Exception {
        assertEquals(x, point.getDouble("x"), 1e-3);
        assertEquals(y, point.getDouble("y"), 1e-3);
    }

    @Test
    public void aWalkthroughOfTwoRoomsReachesThePage() throws Exception {
        startWalkthrough();
        passTheDoor();
        enterRoom();
        // Said in the first room, this becomes a note prefixed with elapsed seconds, and it also
        // names that room. The unnamed second room gets the default name.
        say("这是主卧");
        measure(BEDROOM);
        mark(BEDROOM_EXIT, "标记出门处");
        click(scan, "准备下一间");
        enterRoom();
        measure(STUDY);
        mark(STUDY_ENTRANCE, "标记进门处");
        byte[] video = record();
        click(scan, "结束拍摄");
        ScanDevice.answer(home, started, scan);

        // The recording ends up at noBackupFilesDir/whole-scan.mp4, where HomeActivityTest's
        // review and export look for it.
        assertArrayEquals(video, Files.readAllBytes(
                new File(home.getNoBackupFilesDir(), "whole-scan.mp4").toPath()));
        JSONObject detail = ScanDevice.eventJson(home, "native-guide-finished");
        JSONArray notes = detail.getJSONArray("notes");
        assertEquals(1, notes.length());
        assertTrue(notes.getString(0), notes.getString(0).matches("\\d+ 秒 · 这是主卧"));
        JSONArray rooms = detail.getJSONArray("rooms");
        assertEquals(2, rooms.length());
        JSONObject bedroom = rooms.getJSONObject(0), study = rooms.getJSONObject(1);
        assertEquals("主卧", bedroom.getString("name"));
        assertEquals(4, bedroom.getJSONArray("walls").length());
        assertPoint(0, 0, bedroom.getJSONObject("offset"));
        // No room leads into the first one, so it has no door and its offset is the origin.
        assertFalse(bedroom.has("door"));
        assertEquals("第2间房", study.getString("name"));
        assertEquals(4, study.getJSONArray("walls").length());
        // The study's walls stay in its own frame: corner (-2, 1.5) comes out as (-2, -1.5),
        // flipped but not shifted by the offset.
        assertPoint(-2f, -1.5f, study.getJSONArray("walls").getJSONObject(0).getJSONObject("a"));
        // The plan's y axis runs south: the study stands 4.5 m east and 0.5 m north.
        assertPoint(4.5f, -0.5f, study.getJSONObject("offset"));
        // door is the previous room's exit in plan coordinates: (2.5, 0.5) becomes (2.5, -0.5).
        assertPoint(2.5f, -0.5f, study.getJSONObject("door"));
    }

    @Test
    public void spokenCommandsMoveTheGuideOnAndFinishIt() throws Exception {
        startWalkthrough();
        // The trailing punctuation in the recognised words does not stop the command from
        // advancing the guide.
        say("下一步。");
        assertEquals("进入大门", phase());
        record();
        // A spoken finish ends the guide with RESULT_OK, as the button does.
        say("结束拍摄");
        assertTrue(scan.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
    }

    @Test
    public void doorwaysOnlyChainRoomsThatTheyLink() throws Exception {
        startWalkthrough();
        passTheDoor();
        enterRoom();
        measure(BEDROOM);
        String before = status(scan);
        // Marking an entrance while no exit exists changes nothing, as the unchanged status shows.
        mark(BEDROOM_EXIT, "标记进门处");
        assertEquals("an entrance needs the previous room's exit", before, status(scan));
        // With the exit at (0.5, 0.5) instead, the study gets neither offset nor door, while the
        // bedroom keeps its offset.
        mark(new float[]{0.5f, 0.5f}, "标记出门处");
        click(scan, "准备下一间");
        enterRoom();
        measure(STUDY);
        mark(STUDY_ENTRANCE, "标记进门处");
        record();
        click(scan, "结束拍摄");
        ScanDevice.answer(home, started, scan);

        JSONArray rooms = ScanDevice.eventJson(home, "native-guide-finished").getJSONArray("rooms");
        assertEquals(2, rooms.length());
        assertTrue(rooms.getJSONObject(0).has("offset"));
        assertFalse(rooms.getJSONObject(1).has("offset"));
        assertFalse(rooms.getJSONObject(1).has("door"));
    }

    @Test
    public void aRecordingWithoutVideoEndsWithTheError() {
        startWalkthrough();
        // Finishing at once, with no recording written, answers native-scan-unavailable instead of
        // native-guide-finished.
        click(scan, "结束拍摄");
        ScanDevice.answer(home, started, scan);
        assertEquals(JSONObject.quote("整屋录像未完成，请重新录制。"),
                ScanDevice.eventDetail(home, "native-scan-unavailable"));
    }
}
