package com.vallatix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.CamcorderProfile;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

/**
 * The phone's part of a scan, through Robolectric's shadows: a back camera with a video profile, an
 * orientation sensor aimed by rotation-vector readings, and the page's side of the scan's result.
 */
final class ScanDevice {
    private ScanDevice() {}

    static Sensor install(int sensorType) {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_LOW,
                ShadowCamcorderProfile.createProfile(30, 2, 0, 2, 500_000, 30, 320, 240,
                        3, 64_000, 44_100, 1));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        return addSensor(sensorType);
    }

    static Sensor addSensor(int sensorType) {
        Sensor sensor = ShadowSensor.newInstance(sensorType);
        shadowOf(sensors()).addSensor(sensor);
        return sensor;
    }

    static SensorManager sensors() {
        return (SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE);
    }

    /** The bridge call's started intent, built into RoomScanActivity with its preview surface made. */
    static RoomScanActivity open(ShadowActivity.IntentForResult started) {
        RoomScanActivity scan = Robolectric.buildActivity(RoomScanActivity.class, started.intent)
                .setup().get();
        SurfaceView preview = find(scan.getWindow().getDecorView(), SurfaceView.class, null);
        if (preview != null) {
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : holder.getCallbacks())
                callback.surfaceCreated(holder);
        }
        return scan;
    }

    /**
     * Turns the phone so that the back camera, held at height metres above the floor, looks at the
     * floor point (east, north) and sends that reading. The reading is the unit quaternion turning
     * the screen's normal onto the opposite of the view direction.
     */
    static void aim(Sensor sensor, float east, float north, float height, int accuracy) {
        double length = Math.sqrt(east * east + north * north + height * height);
        double vx = -east / length, vy = -north / length, vz = height / length;
        double norm = Math.sqrt((1 + vz) * (1 + vz) + vy * vy + vx * vx);
        float[] quaternion = {(float) (-vy / norm), (float) (vx / norm), 0f,
                (float) ((1 + vz) / norm)};
        shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensor).setValues(quaternion).setAccuracy(accuracy)
                .setTimestamp(System.nanoTime()).build());
    }

    static void aimAhead(Sensor sensor, float headingDegrees) {
        double heading = Math.toRadians(headingDegrees);
        aim(sensor, (float) Math.sin(heading) * 3, (float) Math.cos(heading) * 3, 1.3f,
                SensorManager.SENSOR_STATUS_ACCURACY_HIGH);
    }

    static void click(Activity activity, String text) {
        TextView button = find(activity.getWindow().getDecorView(), TextView.class, text);
        assertNotNull(text, button);
        button.performClick();
    }

    static String status(RoomScanActivity scan) {
        return ReflectionHelpers.<TextView>getField(scan, "status").getText().toString();
    }

    /** The first view of the type, with the text when one is given, in the tree's order. */
    static <T extends View> T find(View root, Class<T> type, String text) {
        if (type.isInstance(root) && (text == null
                || text.equals(((TextView) root).getText().toString()))) return type.cast(root);
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Hands the finished scan's answer to HomeActivity under the request code it was started with. */
    static void answer(HomeActivity home, ShadowActivity.IntentForResult started,
                       RoomScanActivity scan) {
        assertTrue(scan.isFinishing());
        home.onActivityResult(started.requestCode, shadowOf(scan).getResultCode(),
                shadowOf(scan).getResultIntent());
    }

    /** The detail of the event that the page was last given, after checking its name. */
    static String eventDetail(HomeActivity home, String event) {
        String script = shadowOf(HomeActivityTest.site(home)).getLastEvaluatedJavascript();
        String head = "document.dispatchEvent(new CustomEvent('" + event + "',{detail:";
        assertNotNull(script);
        assertEquals(head, script.substring(0, Math.min(head.length(), script.length())));
        return script.substring(head.length(), script.length() - 3);
    }

    static JSONObject eventJson(HomeActivity home, String event) throws Exception {
        return new JSONObject(eventDetail(home, event));
    }
}
