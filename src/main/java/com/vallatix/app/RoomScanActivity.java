/*
 * Records a back-camera video while turning the phone's orientation into floor coordinates, in one
 * of two modes chosen by the guide extra. In room mode the user enters the lens height, aims the
 * crosshair at wall-floor corners, and gets back one closed wall polygon plus a compass flag. In
 * whole mode a guided sequence (outside the door, entering, walking to a room, three sweeps per
 * room) is driven by buttons, on-device voice commands and heading changes, and each room is saved
 * with an offset chained through doorway marks. The sensor callback keeps the shared rotation
 * matrix current; floorPoint, recordCorner and roomWalls read it through the corners list. Calls
 * run surface, camera permission, openCamera, startVideo, then makePlan or finishWhole, which
 * stops the recorder, checks the file and sets the result; any interruption ends the activity with
 * a SCAN_ERROR message.
 */
package com.vallatix.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.CamcorderProfile;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.system.ErrnoException;
import android.system.Os;
import android.text.InputType;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Camera-ray room capture. A corner is only recorded where the view ray

 meets the floor plane at the entered camera height. */

public final class RoomScanActivity extends Activity implements SurfaceHolder.Callback, SensorEventListener {

    /**
     * Intent extra keys shared with the caller, both for the launch extras (guide, room name) and
     * for the result and per-room bundles.
     */
    static final String SCAN_ERROR = "scanError";

    static final String ROOM_NAME = "roomName";

    static final String WALLS = "walls";

    static final String MAGNETIC_NORTH = "magneticNorth";

    static final String GUIDE = "guide";

    static final String ROOMS = "rooms";

    static final String SHARED_DOOR = "sharedDoor";

    static final String OFFSET = "offset";

    static final String NOTES = "notes";

    private static final int CAMERA_REQUEST = 1;

    private static final int VOICE_REQUEST = 2;


    private SurfaceHolder holder;

    private Camera camera;

    private int cameraId;

    private MediaRecorder recorder;

    private File videoFile;

    private boolean recording;

    /**
     * Set when the audio permission dialog returns, so startVideo is retried once the camera is
     * open.
     */
    private boolean startAfterPermission;

    /**
     * Ensures the audio permission is requested at most once; without it startVideo would loop
     * back into the dialog every time it is denied.
     */
    private boolean askedVoicePermission;

    private String guide;

    private boolean whole;

    /**
     * Whole-mode phase: 0 outside the entrance, 1 crossing the threshold, 2 walking to a room, 3
     * inside a room.
     */
    private int guideIndex;

    /**
     * Step within phase 3: 0 left sweep, 1 right sweep, 2 walk the walls and measure corners.
     */
    private int roomSweep;

    private long guideShownAt;

    private int roomNumber;

    private String roomName;

    private final ArrayList<String> notes = new ArrayList<>();

    private final ArrayList<Bundle> rooms = new ArrayList<>();

    /**
     * Exit doorway of the last linked room in the shared plan frame; null when the chain is
     * broken, which disables the entrance mark.
     */
    private float[] previousExit;

    /**
     * Floor points marked in the current room's own frame, cleared after each room is saved.
     */
    private float[] entrance;

    private float[] exit;

    private CaptureGuideOverlay overlay;

    private Button close;

    private TextToSpeech speech;

    private boolean speechReady;

    private SpeechRecognizer recognizer;

    private boolean listening;

    private long recordingStarted;

    private ToneGenerator tones;

    private SensorManager sensors;

    private Sensor orientation;

    /**
     * Row-major 3x3 device-to-world rotation matrix, refreshed by every sensor event and read by
     * floorPoint and updateCameraDirection.
     */
    private final float[] rotation = new float[9];

    private boolean orientationReady;

    /**
     * True only while the magnetometer-based rotation vector reports at least medium accuracy; the
     * game rotation vector has no magnetic reference.
     */
    private boolean compassReliable;

    /**
     * Metres from lens to floor; zero until a valid height is accepted, so floorPoint returns null
     * before then.
     */
    private float cameraHeight;

    private boolean measurementsOpen;

    /**
     * Heading in degrees at which the current sweep began; NaN means the next sensor event
     * captures it.
     */
    private float sweepStart = Float.NaN;

    /**
     * Uptime in milliseconds when the heading first became steady or reached its target; zero
     * means not yet.
     */
    private long stableSince;

    private LinearLayout doorControls;

    private Button entranceButton;

    private Button exitButton;

    private Button measurementToggle;

    /**
     * Cleared as soon as any corner is marked while the compass is unreliable, and returned as
     * MAGNETIC_NORTH.
     */
    private boolean allCornersAligned;

    /**
     * Floor points as {x, y} in metres relative to the standing position, in marking order; capped
     * at 32 by the add button.
     */
    private final List<float[]> corners = new ArrayList<>();

    private TextView status;

    private EditText heightInput;

    private LinearLayout measurementControls;

    private TextView phaseLabel;

    private Button voice;

    private Button nextGuide;

    private Button start;

    private Button finish;

    private Button addCorner;

    private Button undoCorner;



    @Override protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // A guide of "whole" selects the multi-room walkthrough; any other value, including null,
        // selects single-room mode.
        guide = getIntent().getStringExtra(GUIDE);

        roomName = getIntent().getStringExtra(ROOM_NAME);

        if (roomName == null || roomName.isEmpty()) roomName = "当前房间";

        whole = "whole".equals(guide);

        LinearLayout panel = new LinearLayout(this); panel.setOrientation(LinearLayout.VERTICAL);

        HomeActivity.fitSystemBars(panel);

        FrameLayout preview = new FrameLayout(this); preview.setBackgroundColor(Color.BLACK);

        SurfaceView view = new SurfaceView(this);

        preview.addView(view, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        TextView cross = new TextView(this); cross.setText("＋"); cross.setTextColor(Color.WHITE);

        cross.setTextSize(32); cross.setShadowLayer(3, 0, 0, Color.BLACK);

        // Whole mode overlays the guide view on a full-screen preview; room mode stacks the
        // preview with a crosshair above the controls.
        if (whole) {

            overlay = new CaptureGuideOverlay(this);

            preview.addView(overlay, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        } else {

            preview.addView(cross, new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER));

            panel.addView(preview, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));

        }

        LinearLayout controls = new LinearLayout(this); controls.setOrientation(LinearLayout.VERTICAL);

        // Converts 12 dp to pixels, e.g. at density 3.0 this gives 36 px.
        int pad = Math.round(12 * getResources().getDisplayMetrics().density);

        controls.setPadding(pad, pad, pad, pad);

        status = new TextView(this);

        status.setText("请进入" + roomName + "，选一个看得清墙脚的位置。填镜头离地高度，点「开始录制」。");

        if (whole) status.setText("站在入户门外，把门框放进取景线，再点「开始拍摄」。");

        controls.addView(status);

        measurementControls = new LinearLayout(this);

        measurementControls.setOrientation(LinearLayout.VERTICAL);

        heightInput = new EditText(this); heightInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

        heightInput.setHint("镜头离地高度（米，如 1.30）"); heightInput.setSingleLine(true);

        measurementControls.addView(heightInput);

        controls.addView(measurementControls);

        // Start stays disabled until openCamera succeeds, so startVideo is never reached without a
        // camera.
        start = addButton(controls, whole ? "开始拍摄" : "开始录制", this::startVideo); start.setEnabled(false);

        addCorner = addButton(measurementControls, "标记这个墙角", this::recordCorner); addCorner.setEnabled(false);

        undoCorner = addButton(measurementControls, "撤销上一个墙角", this::undoCorner); undoCorner.setEnabled(false);

        if (whole) {

            controls.setBackgroundColor(Color.argb(210, 22, 31, 26));

            status.setTextColor(Color.WHITE); status.setTextSize(16); status.setPadding(0, 0, 0, pad / 2);

            heightInput.setTextColor(Color.WHITE); heightInput.setHintTextColor(Color.LTGRAY);

            // Corner measuring stays hidden in whole mode until the wall step and the toggle show
            // it.
            measurementControls.setVisibility(View.GONE);

            measurementToggle = addButton(controls, "测墙角", this::toggleMeasurements);

            measurementToggle.setVisibility(View.GONE);

            LinearLayout actions = new LinearLayout(this);

            nextGuide = addAction(actions, "下一步", this::advanceGuide); nextGuide.setEnabled(false);

            voice = addAction(actions, "说一句", this::listen); voice.setEnabled(false);

            finish = addAction(actions, "结束拍摄", this::makePlan); finish.setEnabled(false);

            controls.addView(actions);

            doorControls = new LinearLayout(this);

            entranceButton = addAction(doorControls, "标记进门处", () -> markDoor(true));

            exitButton = addAction(doorControls, "标记出门处", () -> markDoor(false));

            measurementControls.addView(doorControls);

            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,

                    WindowManager.LayoutParams.FLAG_FULLSCREEN);

            HomeActivity.fitSystemBars(preview);

            preview.addView(controls, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM));

            LinearLayout header = new LinearLayout(this);

            header.setPadding(pad, pad, pad, 0); header.setGravity(Gravity.CENTER_VERTICAL);

            phaseLabel = new TextView(this); phaseLabel.setText("入户门");

            phaseLabel.setTextColor(Color.WHITE); phaseLabel.setTextSize(18);

            phaseLabel.setShadowLayer(4, 0, 1, Color.BLACK);

            header.addView(phaseLabel, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));

            close = addButton(header, "返回", this::finish);

            preview.addView(header, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.TOP));

        } else {

            finish = addButton(controls, "停止录制并生成户型图", this::makePlan); finish.setEnabled(false);

            addButton(controls, "返回阳宅", this::finish);

            panel.addView(controls);

        }

        sensors = (SensorManager) getSystemService(SENSOR_SERVICE);

        orientation = sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);

        if (orientation == null) orientation = sensors.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR);

        // Room mode cannot place corners without orientation, so it ends here; whole mode still
        // records video and simply never shows the wall step.
        if (orientation == null && !whole) {

            endWithError("此手机缺少可用的姿态传感器，无法用镜头取点。可以拍摄或导入已有户型图。"); return;

        }

        view.getHolder().addCallback(this);

        setContentView(whole ? preview : panel);

        try { tones = new ToneGenerator(AudioManager.STREAM_MUSIC, 70); }

        catch (RuntimeException unavailable) { /* Spoken guidance still works. */ }

        // The init callback is posted to the UI thread; speechReady turns true only when an
        // offline Chinese voice is accepted, otherwise announce falls back to tones.
        speech = new TextToSpeech(this, initStatus -> runOnUiThread(() -> {

            if (initStatus != TextToSpeech.SUCCESS || speech == null || isFinishing()) return;

            if (speech.getVoices() == null) return;

            for (Voice candidate : speech.getVoices())

                if (Locale.CHINESE.getLanguage().equals(candidate.getLocale().getLanguage())

                        && !candidate.isNetworkConnectionRequired()

                        && speech.setVoice(candidate) == TextToSpeech.SUCCESS) {

                    speechReady = true;

                    return;

                }

        }));

    }



    private Button addButton(LinearLayout panel, String text, Runnable action) {

        Button button = new Button(this); button.setText(text);

        button.setOnClickListener(v -> action.run()); panel.addView(button); return button;

    }



    /**
     * Like addButton, but with a zero width and weight 1 so buttons in one row share its width
     * equally.
     */
    private Button addAction(LinearLayout panel, String text, Runnable action) {

        Button button = addButton(panel, text, action);

        button.setLayoutParams(new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));

        button.setAllCaps(false); return button;

    }



    private void toggleMeasurements() {

        measurementsOpen = !measurementsOpen;

        if (measurementsOpen && cameraHeight <= 0) {

            status.setText("填写镜头离地高度。保持同一站位，对准墙脚后标记墙角。");

        }

        updateMeasurementControls();

    }



    /**
     * Only reached in whole mode, where the toggle and door buttons exist. The wall step is phase
     * 3, sweep 2, and needs an orientation sensor; adding stops at 32 corners.
     */
    private void updateMeasurementControls() {

        boolean wallPlanStep = whole && guideIndex == 3 && roomSweep == 2 && orientation != null;

        measurementToggle.setVisibility(wallPlanStep ? View.VISIBLE : View.GONE);

        measurementToggle.setText(measurementsOpen ? "收起测量" : "测墙角");

        measurementControls.setVisibility(wallPlanStep && measurementsOpen

                ? View.VISIBLE : View.GONE);

        boolean hasHeight = cameraHeight > 0;

        addCorner.setEnabled(wallPlanStep && corners.size() < 32);

        undoCorner.setEnabled(wallPlanStep && !corners.isEmpty());

        doorControls.setVisibility(hasHeight ? View.VISIBLE : View.GONE);

        // An entrance only has meaning when a previous room left an exit to match it against.
        entranceButton.setEnabled(previousExit != null);

    }



    /**
     * QUEUE_FLUSH drops any guidance still being spoken, so only the newest message plays; a 170
     * ms tone replaces speech when no voice is ready or speak fails.
     */
    private void announce(String text, int fallbackTone) {

        if (speechReady && speech.speak(text, TextToSpeech.QUEUE_FLUSH, null, "room-guide")

                == TextToSpeech.SUCCESS) return;

        if (tones != null) tones.startTone(fallbackTone, 170);

    }



    @Override protected void onResume() {

        // onPause released the camera and sensor listener, so both are restored here when the
        // surface still exists.
        super.onResume(); if (orientation != null) sensors.registerListener(this, orientation, SensorManager.SENSOR_DELAY_GAME);

        if (holder != null && camera == null && !isFinishing()

                && checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)

            openCamera();

    }



    /**
     * The camera opens only once a preview surface exists; on first use the permission result path
     * calls openCamera instead.
     */
    @Override public void surfaceCreated(SurfaceHolder holder) {

        this.holder = holder;

        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)

            requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_REQUEST);

        else openCamera();

    }



    @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}



    @Override public void surfaceDestroyed(SurfaceHolder holder) {

        // Losing the surface mid-recording invalidates the video, so the scan is abandoned rather
        // than resumed.
        if (recording) {

            stopVideo();

            endWithError("录制已中断。请重新打开扫描。");

        }

        releaseCamera(); this.holder = null;

    }



    @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] grants) {

        super.onRequestPermissionsResult(request, permissions, grants);

        // The audio permission result is not checked: startVideo continues either way, and listen
        // later refuses if audio is denied.
        if (request == VOICE_REQUEST) {

            startAfterPermission = true;

            if (camera != null) resumeCaptureAfterPermission();

            return;

        }

        if (request != CAMERA_REQUEST) return;

        if (grants.length > 0 && grants[0] == PackageManager.PERMISSION_GRANTED) openCamera();

        else endWithError("相机权限未开启。请在系统设置的象数宗应用权限里允许使用相机。");

    }



    private void openCamera() {

        // Guards against double opening, since both surfaceCreated and onResume can call this.
        if (holder == null || camera != null || isFinishing()) return;

        try {

            CameraInfo info = new CameraInfo();

            // Picks the first back-facing camera; when none exists the loop leaves cameraId equal
            // to the camera count, which the next check catches.
            for (cameraId = 0; cameraId < Camera.getNumberOfCameras(); cameraId++) {

                Camera.getCameraInfo(cameraId, info);

                if (info.facing == CameraInfo.CAMERA_FACING_BACK) break;

            }

            if (cameraId >= Camera.getNumberOfCameras()) {

                endWithError("找不到后置相机。"); return;

            }

            camera = Camera.open(cameraId);

            camera.setDisplayOrientation(info.orientation);

            camera.setPreviewDisplay(holder);

            camera.startPreview();

            start.setEnabled(true);

            // Resumes a start that was paused for the audio permission dialog.
            resumeCaptureAfterPermission();

        } catch (IOException | RuntimeException unavailable) {

            releaseCamera();

            endWithError("无法打开后置相机。请检查相机权限，或关闭正在使用相机的应用。");

        }

    }



    private void resumeCaptureAfterPermission() {

        if (!startAfterPermission) return;

        startAfterPermission = false; startVideo();

    }



    private void startVideo() {

        if (camera == null || recording) return;

        // Whole mode asks for the microphone once before recording when offline recognition
        // exists, then returns; the permission callback calls startVideo again.
        if (whole && supportsLocalVoice() && !askedVoicePermission

                && checkSelfPermission(Manifest.permission.RECORD_AUDIO)

                != PackageManager.PERMISSION_GRANTED) {

            askedVoicePermission = true;

            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, VOICE_REQUEST);

            return;

        }

        if (!whole) {

            try {

                float height = Float.parseFloat(heightInput.getText().toString().trim()

                        .replace(',', '.'));

                cameraHeight = height;

                // Negated comparisons also reject NaN, which parseFloat accepts from the text
                // "NaN"; e.g. 0.4 or 3 is refused, 1.30 passes.
                if (!(height >= 0.5f) || !(height <= 2.5f)) {

                    status.setText("请输入 0.5 到 2.5 米之间的镜头离地高度。");

                    return;

                }

            } catch (NumberFormatException invalid) {

                status.setText("请填写镜头离地高度（米）。");

                announce("请先填写镜头离地的高度。", ToneGenerator.TONE_PROP_NACK);

                return;

            }

            // Room mode needs at least one rotation reading before corners can be aimed.
            if (!whole && !orientationReady) {

                status.setText("等待手机姿态传感器就绪，请轻轻移动手机。");

                return;

            }

        }

        try {

            // The whole-mode file is a temporary name, renamed on success in finishWhole.
            videoFile = whole ? new File(getNoBackupFilesDir(), "recording.tmp.mp4")

                    : new File(getCacheDir(), "room-scan.mp4");

            CamcorderProfile profile = CamcorderProfile.get(cameraId,

                    CamcorderProfile.QUALITY_LOW);

            if (profile == null) throw new IOException("No video profile");

            CameraInfo info = new CameraInfo();

            Camera.getCameraInfo(cameraId, info);

            recorder = new MediaRecorder();

            // The camera must be unlocked before MediaRecorder can take it over; releaseRecorder
            // locks it again. The setters below follow the order MediaRecorder requires: source,
            // format, encoder settings, output, then prepare.
            camera.unlock();

            recorder.setCamera(camera);

            recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);

            recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);

            recorder.setVideoSize(profile.videoFrameWidth, profile.videoFrameHeight);

            recorder.setVideoFrameRate(profile.videoFrameRate);

            // Keeps at least 300 kbit/s even when the low-quality profile asks for less.
            recorder.setVideoEncodingBitRate(Math.max(300_000, profile.videoBitRate));

            recorder.setOrientationHint(info.orientation);

            recorder.setOutputFile(videoFile.getAbsolutePath());

            recorder.setPreviewDisplay(holder.getSurface());

            recorder.prepare(); recorder.start(); recording = true; start.setEnabled(false);

            if (whole) {

                // Each whole recording restarts the walkthrough and drops any door chain from an
                // earlier attempt.
                guideIndex = 0; roomNumber = 0; previousExit = null; entrance = null; exit = null;

                recordingStarted = SystemClock.elapsedRealtime();

                start.setVisibility(View.GONE); close.setVisibility(View.GONE);

                nextGuide.setEnabled(true); voice.setEnabled(true); finish.setEnabled(true);

                showGuide();

            } else {

                corners.clear();

                allCornersAligned = true;

                heightInput.setEnabled(false);

                addCorner.setEnabled(true);

                status.setText("第 2 步：把准星对准起点（例如门左侧最近的墙角与地面交点），点「标记这个墙角」。");

                announce("开始录制" + roomName + "。站定后，请把准星对准第一个墙角的墙脚，然后点标记。",

                        ToneGenerator.TONE_PROP_ACK);

            }

        } catch (IOException | RuntimeException unavailable) {

            // Releasing the recorder also relocks the camera, so a half-configured recorder does
            // not keep it.
            releaseRecorder();

            endWithError("录像启动失败。请退出后重新打开扫描。");

        }

    }



    /**
     * Resets timing and stability so automatic advance measures from this message, then sets the
     * label, speech, button text and overlay for the current phase.
     */
    private void showGuide() {

        guideShownAt = SystemClock.elapsedRealtime();

        stableSince = 0;

        String message;

        switch (guideIndex) {

            case 0:

                phaseLabel.setText("入户门外");

                // Entering phase 0 makes the next sensor event take a fresh reference heading.
                sweepStart = Float.NaN;

                message = "请把入户门放入取景线，保持镜头稳定。";

                break;

            case 1:

                phaseLabel.setText("进入大门");

                message = "请缓慢跨过门槛，拍到门两侧和地面。进门后点已进门，或说下一步。";

                break;

            case 2:

                phaseLabel.setText("前往房间");

                message = "请沿通道走到第" + (roomNumber + 1) + "间房，站稳后点已到房间。";

                break;

            default:

                phaseLabel.setText(roomName);

                if (roomSweep == 0) {

                    message = "请向左慢转，沿墙走几步，拍到墙面与地面交界。";

                } else if (roomSweep == 1) {

                    message = "请慢慢转向右侧，拍到另一侧的墙面和地面。";

                } else {

                    message = "请沿墙慢走，补拍背后的墙和门框，再点准备下一间或结束拍摄。";

                }

        }

        status.setText(message);

        announce(message, ToneGenerator.TONE_PROP_ACK);

        nextGuide.setText(guideIndex == 1 ? "已进门" : guideIndex == 2 ? "已到房间"

                : guideIndex == 3 && roomSweep == 2 ? "准备下一间" : "下一步");

        // The overlay gets -1 for the left sweep, 1 for the right and 0 otherwise; the second
        // value is 1 only during the wall walk.
        overlay.update(guideIndex == 3 && roomSweep < 2 ? (roomSweep == 0 ? -1 : 1) : 0,

                guideIndex == 3 && roomSweep == 2 ? 1 : 0, true);

        updateMeasurementControls();

    }



    /**
     * Moves the walkthrough forward: sweeps 0 to 2 inside a room, then saving the room and going
     * back to phase 2 for the next room; phases 0 to 2 just step by one.
     */
    private void advanceGuide() {

        if (!recording) return;

        if (guideIndex == 3 && roomSweep < 2) {

            roomSweep++; sweepStart = Float.NaN; showGuide(); return;

        }

        if (guideIndex == 3) {

            saveCurrentRoom();

            // Returning to phase 2 makes the next advance land in phase 3 again, which starts a
            // new room below.
            guideIndex = 2;

            measurementsOpen = false;

            // floorPoint locks the height once a point is taken; unlocking lets each room use its
            // own standing height.
            heightInput.setEnabled(true);

        } else guideIndex++;

        if (guideIndex == 3) {

            // Each room entry replaces any spoken name with a numbered default, e.g. the second
            // room becomes 第2间房.
            roomNumber++; roomName = "第" + roomNumber + "间房";

            roomSweep = 0; sweepStart = Float.NaN;

            allCornersAligned = true;

        }

        showGuide();

    }



    private void finishWhole() {

        // The room in progress is saved before stopping, so ending from the wall walk keeps its
        // corners.
        if (guideIndex == 3) saveCurrentRoom();

        if (!stopVideo() || !hasVideoFrame()) {

            endWithError("整屋录像未完成，请重新录制。");

            return;

        }

        try {

            // Moves the temporary file to the final name; onPause deletes only the temporary path,
            // so the moved file remains.
            Os.rename(videoFile.getAbsolutePath(),

                    new File(getNoBackupFilesDir(), "whole-scan.mp4").getAbsolutePath());

        } catch (ErrnoException failed) {

            endWithError("录像未能保存，请检查手机剩余空间。");

            return;

        }

        setResult(RESULT_OK, new Intent().putExtra(GUIDE, guide)

                .putStringArrayListExtra(NOTES, notes).putParcelableArrayListExtra(ROOMS, rooms));

        finish();

    }



    /**
     * Converts the current corners into a room bundle when they form a polygon, and places it in
     * the shared frame through its doorway marks.
     */
    private void saveCurrentRoom() {

        float[] walls = roomWalls();

        float[] currentExit = null;

        if (walls != null && rooms.size() < 48) {

            Bundle room = new Bundle();

            room.putString(ROOM_NAME, roomName);

            room.putFloatArray(WALLS, walls);

            // The first saved room defines the frame origin; later rooms get an offset only
            // through a shared door.
            float[] offset = rooms.isEmpty() ? new float[]{0f, 0f} : null;

            if (previousExit != null && entrance != null

                    && nearBoundary(entrance, walls)) {

                // The entrance is in this room's frame and previousExit in the shared frame, so
                // their difference moves this room onto that doorway, e.g. previousExit (3, 1) and
                // entrance (0.2, 0.1) give offset (2.8, 0.9).
                offset = new float[]{previousExit[0] - entrance[0],

                        previousExit[1] - entrance[1]};

                room.putFloatArray(SHARED_DOOR, previousExit);

            }

            if (offset != null) {

                room.putFloatArray(OFFSET, offset);

                // A room's exit carries forward only when the room itself is placed and the exit
                // lies within 0.6 m of a wall.
                if (exit != null && nearBoundary(exit, walls))

                    currentExit = new float[]{offset[0] + exit[0], offset[1] + exit[1]};

            }

            rooms.add(room);

        }

        // Always overwritten, so a room that could not be placed or linked breaks the chain for
        // the next one.
        previousExit = currentExit;

        entrance = null;

        exit = null;

        corners.clear();

    }



    /**
     * Walls hold four floats per segment (x1, y1, x2, y2). For each, the point is projected onto
     * the segment line, clamped to the ends, and accepted within 0.6 m; zero-length segments are
     * skipped to avoid dividing by zero.
     */
    private static boolean nearBoundary(float[] point, float[] walls) {

        for (int i = 0; i < walls.length; i += 4) {

            float dx = walls[i + 2] - walls[i], dy = walls[i + 3] - walls[i + 1];

            float lengthSquared = dx * dx + dy * dy;

            if (lengthSquared == 0) continue;

            float ratio = ((point[0] - walls[i]) * dx + (point[1] - walls[i + 1]) * dy)

                    / lengthSquared;

            // Clamping measures distance to the nearest end point beyond a segment, e.g. a ratio
            // of 1.4 becomes 1.
            ratio = Math.max(0f, Math.min(1f, ratio));

            if (Math.hypot(point[0] - walls[i] - ratio * dx,

                    point[1] - walls[i + 1] - ratio * dy) <= 0.6) return true;

        }

        return false;

    }



    private void markDoor(boolean entranceMark) {

        // Only valid inside a room while recording; an entrance also needs a linked previous exit.
        // Another mark of the same kind replaces the earlier one.
        if (!whole || !recording || guideIndex != 3 || entranceMark && previousExit == null)

            return;

        float[] point = floorPoint();

        if (point == null) {

            status.setText("请站定并往下对准门槛中点，再标记这个门口。");

            announce("请对准门槛中点。", ToneGenerator.TONE_PROP_NACK);

            return;

        }

        if (entranceMark) entrance = point;

        else exit = point;

        String message = entranceMark ? "进门处已记下。保持镜头位置，再标记墙角。"

                : "出门处已记下。进入相邻房间站定后，请标记同一个门槛。";

        status.setText(message);

        announce(message, ToneGenerator.TONE_PROP_ACK);

    }



    private boolean supportsLocalVoice() {

        // On-device recognition only exists from Android 12 (API S) and even then only when the
        // device reports it.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S

                && SpeechRecognizer.isOnDeviceRecognitionAvailable(this);

    }



    private void listen() {

        if (!recording || listening) return;

        if (!supportsLocalVoice()

                || checkSelfPermission(Manifest.permission.RECORD_AUDIO)

                != PackageManager.PERMISSION_GRANTED) {

            status.setText("此设备当前无法使用离线语音输入。可用屏幕按钮继续拍摄。");

            return;

        }

        // Stops the spoken guidance before the microphone opens.
        if (speech != null) speech.stop();

        try {

            // The recognizer and its listener are created once and reused; onDestroy destroys it.
            if (recognizer == null) {

                recognizer = SpeechRecognizer.createOnDeviceSpeechRecognizer(this);

                recognizer.setRecognitionListener(new RecognitionListener() {

                    @Override public void onReadyForSpeech(Bundle params) {

                        status.setText("请说房间名称，或说「下一步」「结束拍摄」。");

                    }

                    @Override public void onResults(Bundle results) {

                        endListening();

                        ArrayList<String> matches = results

                                .getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);

                        // Only the top result is used, and it is ignored if recording stopped
                        // while listening.
                        if (recording && matches != null && !matches.isEmpty())

                            handleSpeech(matches.get(0));

                    }

                    @Override public void onError(int error) {

                        endListening();

                        if (recording) status.setText("这句话没有识别到。可点「说一句」重试，或使用屏幕按钮。");

                    }

                    @Override public void onBeginningOfSpeech() {}

                    @Override public void onRmsChanged(float rmsdB) {}

                    @Override public void onBufferReceived(byte[] buffer) {}

                    @Override public void onEndOfSpeech() {}

                    @Override public void onPartialResults(Bundle partialResults) {}

                    @Override public void onEvent(int eventType, Bundle params) {}

                });

            }

            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)

                    .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,

                            RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)

                    .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "zh-CN")

                    .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);

            // Voice is disabled while a recognition is pending; endListening re-enables it only
            // while still recording.
            listening = true; voice.setEnabled(false); recognizer.startListening(intent);

        } catch (RuntimeException unavailable) {

            endListening();

            status.setText("本机离线语音未就绪。可用屏幕按钮继续。");

        }

    }



    private void endListening() {

        listening = false; if (voice != null) voice.setEnabled(recording);

    }



    private void handleSpeech(String spoken) {

        String command = spoken.trim();

        // Strips spaces and common Chinese and ASCII punctuation so commands match exactly, e.g.
        // "下一步。" becomes 下一步.
        String compact = command.replaceAll("[\\s，。？?！!、,.]", "");

        if ("下一步".equals(compact) || "下一间".equals(compact)) {

            advanceGuide(); return;

        }

        if ("结束录制".equals(compact) || "结束拍摄".equals(compact)) {

            finishWhole(); return;

        }

        // Any other utterance becomes a note: cut to 120 characters, prefixed with whole seconds
        // since recording began, and kept only up to 80 notes.
        if (command.isEmpty()) return;

        if (command.length() > 120) command = command.substring(0, 120);

        long elapsed = (SystemClock.elapsedRealtime() - recordingStarted) / 1000;

        if (notes.size() < 80) notes.add(elapsed + " 秒 · " + command);

        // In a room, speech starting with 这是 renames it with up to 24 following characters, e.g.
        // 这是主卧 gives 主卧.
        if (guideIndex == 3 && compact.startsWith("这是") && compact.length() > 2) {

            roomName = compact.substring(2, Math.min(26, compact.length()));

        }

        status.setText("收到，已识别：" + command);

        announce("收到，" + command, ToneGenerator.TONE_PROP_ACK);

    }



    private void recordCorner() {

        // In whole mode corners are accepted only during the wall walk (phase 3, sweep 2).
        if (!recording || !orientationReady || whole && (guideIndex != 3 || roomSweep < 2)) return;

        float[] point = floorPoint();

        if (point == null) {

            // A null point means either no height yet or a view that is too level, so the prompt
            // tells which one to fix.
            if (!(cameraHeight > 0)) {

                status.setText("请先填写镜头离地高度（米）。");

                announce("请先填写镜头离地高度。", ToneGenerator.TONE_PROP_NACK);

                return;

            }

            status.setText("请将相机往下对准墙脚，直到准星落在墙角与地面的交点。");

            announce("请把镜头往下移，对准墙角的墙脚。", ToneGenerator.TONE_PROP_NACK);

            return;

        }

        // Rejects a point within 0.2 m of any marked corner, which catches double taps on the same
        // corner.
        for (float[] corner : corners) {

            if (Math.hypot(corner[0] - point[0], corner[1] - point[1]) < 0.2) {

                status.setText("这个点与已标记的墙角太近。请对准下一个墙角。");

                announce("这个墙角太近。请对准下一个墙角。", ToneGenerator.TONE_PROP_NACK);

                return;

            }

        }

        corners.add(point);

        if (whole) updateMeasurementControls();

        undoCorner.setEnabled(true);

        // One unreliable compass reading during any corner clears the flag for the whole polygon
        // until undo empties the list.
        allCornersAligned &= compassReliable;

        // Room mode needs three corners before a polygon can be produced.
        if (!whole) finish.setEnabled(corners.size() >= 3);

        addCorner.setEnabled(corners.size() < 32);

        status.setText("已标记 " + corners.size() + " 个墙角。保持镜头的位置和高度，朝同一方向慢慢转到下一个墙角。最后一个标完后，点「停止录制并生成户型图」。");

        String spoken = "已标记第" + corners.size() + "个墙角。";

        if (corners.size() >= 2) {

            float[] previous = corners.get(corners.size() - 2);

            // Speaks the length of the segment just closed, e.g. corners (0, 0) then (3, 4) give
            // 5.0 m.
            spoken += String.format(Locale.SIMPLIFIED_CHINESE, "这一段约%.1f米。",

                    Math.hypot(point[0] - previous[0], point[1] - previous[1]));

        }

        announce(spoken + "请原地转向下一个墙角。", ToneGenerator.TONE_PROP_ACK);

    }



    private float[] floorPoint() {

        // Whole mode reads the height field on every call while it is still editable; an invalid
        // entry keeps the previous height.
        if (whole && heightInput.isEnabled()) {

            try {

                float height = Float.parseFloat(heightInput.getText().toString().trim()

                        .replace(',', '.'));

                if (height >= 0.5f && height <= 2.5f) cameraHeight = height;

            } catch (NumberFormatException ignored) { /* Existing measured height is still valid. */ }

        }

        // Project the view ray onto the floor plane, camera height metres below the lens.

        float down = rotation[8];

        // rotation[8] is how steeply the lens points down; below 0.12 the ray meets the floor too
        // far away, e.g. 1.3 m / 0.12 is about 10.8 m.
        if (!orientationReady || !(cameraHeight > 0) || down < 0.12f) return null;

        heightInput.setEnabled(false);

        // Scales the view direction's horizontal parts by height over steepness, e.g. height 1.3
        // and down 0.5 give 2.6, so rotation[2] = -0.5 places x at 1.3 m.
        float scale = cameraHeight / down;

        // x comes from the negated rotation[2], y from rotation[5], both in metres from the point
        // below the lens.
        return new float[]{-rotation[2] * scale, rotation[5] * scale};

    }



    private void undoCorner() {

        if (!recording || corners.isEmpty()) return;

        corners.remove(corners.size() - 1);

        if (corners.isEmpty()) allCornersAligned = true;

        undoCorner.setEnabled(!corners.isEmpty());

        // After removing one, the count is below 32 again, so adding is always possible.
        addCorner.setEnabled(true);

        if (!whole) finish.setEnabled(corners.size() >= 3);

        status.setText("已撤销上一个墙角。请对准正确的墙脚后重新标记。");

        announce("已撤销上一个墙角。请重新标记。", ToneGenerator.TONE_PROP_ACK);

    }



    /**
     * Closes the corners into a polygon, each corner joined to the next and the last back to the
     * first, and sums the shoelace terms to measure the enclosed area.
     */
    private float[] roomWalls() {

        if (corners.size() < 3) return null;

        int count = corners.size();

        float[] walls = new float[count * 4];

        float twiceArea = 0;

        for (int i = 0; i < count; i++) {

            float[] start = corners.get(i), end = corners.get((i + 1) % count);

            twiceArea += start[0] * end[1] - end[0] * start[1];

            int offset = i * 4;

            System.arraycopy(start, 0, walls, offset, 2);

            System.arraycopy(end, 0, walls, offset + 2, 2);

        }

        // Rejects area under 0.3 m², which also covers corners that lie on one line; e.g. (0,0),
        // (2,0), (0,2) gives twiceArea 4 and is kept.
        return Math.abs(twiceArea) < 0.6 ? null : walls;

    }



    private void makePlan() {

        if (whole) {

            finishWhole(); return;

        }

        // Walls are checked before stopping, so a too-small outline leaves recording running to
        // add corners.
        float[] walls = roomWalls();

        if (walls == null) {

            status.setText("墙角围成的范围太小。请按同一个方向标出房间边界。");

            return;

        }

        if (!stopVideo() || !hasVideoFrame()) {

            endWithError("本次录像未能完成。请重新录制。");

            return;

        }

        setResult(RESULT_OK, new Intent().putExtra(WALLS, walls)

                .putExtra(MAGNETIC_NORTH, allCornersAligned));

        finish();

    }



    private boolean hasVideoFrame() {

        // A recording can stop cleanly yet hold no usable track, so the file is opened and checked
        // for a video stream.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {

            retriever.setDataSource(videoFile.getAbsolutePath());

            return "yes".equals(retriever.extractMetadata(

                    MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO));

        } catch (RuntimeException damaged) {

            return false;

        } finally {

            // release declares IOException on newer API levels, so it needs its own catch here.
            try { retriever.release(); } catch (IOException ignored) {}

        }

    }



    private boolean stopVideo() {

        if (!recording) return false;

        // Cleared before stop so later calls see no active recording even if stop throws.
        recording = false;

        // MediaRecorder.stop throws when too little was recorded; that counts as failure, and the
        // finally block still frees the recorder.
        try { recorder.stop(); } catch (RuntimeException shortVideo) { return false; }

        finally { releaseRecorder(); }

        return true;

    }



    private void releaseRecorder() {

        if (recorder == null) return;

        recorder.release();

        recorder = null;

        if (camera != null) try { camera.lock(); } catch (RuntimeException ignored) {}

    }



    private void releaseCamera() {

        if (camera == null) return;

        camera.release();

        camera = null;

    }



    private void endWithError(String message) {

        // The caller reads the message from SCAN_ERROR on a cancelled result.
        setResult(RESULT_CANCELED, new Intent().putExtra(SCAN_ERROR, message));

        finish();

    }



    @Override protected void onPause() {

        if (speech != null) speech.stop();

        if (recognizer != null) recognizer.cancel();

        if (sensors != null) sensors.unregisterListener(this);

        // Readings are not trusted across a pause; the first event after resume sets this again.
        orientationReady = false;

        if (recording) {

            stopVideo();

            // A pause from finish() is expected; any other pause while recording abandons the
            // scan.
            if (!isFinishing()) endWithError("录制被中断，请重新打开扫描。");

        }

        releaseCamera();

        // Whole-mode video is kept only by the rename in finishWhole, so the temporary file is
        // removed whenever recording has stopped.
        if (whole && videoFile != null && !recording) videoFile.delete();

        super.onPause();

    }



    @Override protected void onDestroy() {

        if (recognizer != null) recognizer.destroy();

        if (speech != null) speech.shutdown();

        if (tones != null) tones.release();

        super.onDestroy();

    }



    @Override public void onSensorChanged(SensorEvent event) {

        SensorManager.getRotationMatrixFromVector(rotation, event.values);

        orientationReady = true;

        // The magnetic rotation vector only counts as reliable at medium accuracy or better; every
        // event rebuilds the matrix and may trigger automatic guide advance.
        compassReliable = event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR

                && event.accuracy >= SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM;

        updateCameraDirection();

    }



    @Override public void onAccuracyChanged(Sensor sensor, int accuracy) {}



    /**
     * Advances the whole-mode guide from heading alone, in phase 0 and the two room sweeps, but
     * not while voice input is listening.
     */
    private void updateCameraDirection() {

        if (!whole || !recording || listening) return;

        if (guideIndex != 0 && !(guideIndex == 3 && roomSweep < 2)) return;

        double horizontal = Math.hypot(rotation[2], rotation[5]);

        // Skips headings while the lens points mostly up or down, where the horizontal direction
        // is unstable.
        if (horizontal < 0.45) return;

        // Compass-style heading of the lens direction in degrees, 0 along the world y axis and
        // increasing toward x.
        float heading = (float) Math.toDegrees(Math.atan2(-rotation[2], -rotation[5]));

        if (Float.isNaN(sweepStart)) sweepStart = heading;

        // Wraps the change to -180 to 180 degrees, e.g. start 350 and heading 10 give (200 % 360)
        // - 180 = 20.
        float sweep = ((heading - sweepStart + 540f) % 360f) - 180f;

        long now = SystemClock.elapsedRealtime();

        if (guideIndex == 0) {

            // Any drift over 5 degrees restarts the steadiness timer from the new heading.
            if (Math.abs(sweep) > 5f) {

                sweepStart = heading;

                stableSince = 0;

            } else if (stableSince == 0) stableSince = now;

            // Progress reaches 1 after 1.4 s steady; advance also waits until the message has been
            // shown 3.5 s.
            float done = stableSince == 0 ? 0 : Math.min(1, (now - stableSince) / 1400f);

            overlay.update(0, done, true);

            if (done >= 1 && now - guideShownAt >= 3500) advanceGuide();

            return;

        }

        float direction = roomSweep == 0 ? -1 : 1;

        // The left sweep must turn 55 degrees and the right 105, each measured from the heading at
        // the sweep's start, e.g. -30 degrees on the left sweep is 30/55 ≈ 0.55.
        float target = roomSweep == 0 ? 55f : 105f;

        float done = Math.max(0, Math.min(1, sweep * direction / target));

        overlay.update(direction, done, true);

        if (done >= 1) {

            if (stableSince == 0) stableSince = now;

            // The target must hold for 350 ms; dropping below it resets the timer.
            if (now - stableSince >= 350) advanceGuide();

        } else stableSince = 0;

    }

}
