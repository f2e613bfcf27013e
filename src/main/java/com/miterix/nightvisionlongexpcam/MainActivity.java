/*
 * Runs a full-screen camera screen that shows the live preview through a GPUImage filter chain and
 * saves filtered photos or records filtered video. Each onResume builds a fresh GPUImageView,
 * opens the camera through the inner CameraLoader, and installs a filter group whose exposure and
 * saturation stages are driven by seek bars. onPause undoes this in reverse: it stops any
 * recording, releases the camera and removes the view. Taps trigger autofocus, an orientation
 * listener animates the controls to follow device rotation, and one Timer ticks the recording
 * clock. Capture and record check storage and audio permissions first and retry once they are
 * granted.
 */
package com.miterix.nightvisionlongexpcam;

import android.Manifest;
import android.animation.Animator;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.miterix.nightvisionlongexpcam.utils.CameraHelper;
import com.miterix.nightvisionlongexpcam.utils.FileManager;
import com.miterix.nightvisionlongexpcam.utils.GPUImageFilterTools;
import com.miterix.nightvisionlongexpcam.utils.GPUImageMonochromeFilter;
import com.miterix.nightvisionlongexpcam.widgets.RotateImageViewN;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.cyberagent.android.gpuimage.GPUImageExposureFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageGammaFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageMovieWriter;
import jp.co.cyberagent.android.gpuimage.GPUImageSaturationFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageView;

/**
 * The activity is its own seek bar and click listener, so onProgressChanged and onClick each tell
 * their sources apart by view id.
 */
public class MainActivity extends AppCompatActivity implements SeekBar.OnSeekBarChangeListener
    , View.OnClickListener {

    /**
     * Passed to getOutputMediaFile to choose between the IMG_ .jpg and VID_ .mp4 naming.
     */
    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;

    private static final long AdInterval = 1000 * 60 * 1 + 1000 * 30;

    private ImageView imgFocus;
    /**
     * Drives the exposure filter of the group now on the view; setFilter and setGreenFilter
     * replace it each time they build a new group.
     */
    private GPUImageFilterTools.FilterAdjuster mFilterAdjuster;
    /**
     * Drives the saturation filter; it is assigned only in setFilter, the chain that contains a
     * saturation stage.
     */
    private GPUImageFilterTools.FilterAdjuster mFilterAdjusterColor;
    private GPUImageFilter mFilter;
    private SeekBar seekBarColor;
    private SeekBar seekBarZoom;
    private SeekBar seekBarExposure;
    private RelativeLayout layRoot;
    private View layColor;
    private View layZoom;
    private View layExp;
    private ImageView btnFlash;
    private View layChangeCameraType;
    private ImageView btnCapture;
    private ImageView btnRecord;
    private TextView txtVideo;
    private TextView txtPhoto;
    private ImageView btnSwitchCamera;
    /**
     * Last member of the current filter group, so it receives frames after every other stage; a
     * new writer is created with each filter group.
     */
    private GPUImageMovieWriter mMovieWriter;
    /**
     * Flipped only by record(); onPause reads it to stop a recording that is still running.
     */
    private boolean mIsRecording = false;
    /**
     * Created anew on every onResume and removed from the layout in onPause; it stays null until
     * the first onResume.
     */
    private GPUImageView mGPUImageView;
    private RotateImageViewN imgGallery;
    private CameraHelper mCameraHelper;
    /**
     * Owns the open android.hardware.Camera; most camera calls here go through its
     * mCameraInstance, which is null while no camera is open.
     */
    private CameraLoader mCamera;
    /**
     * Display size in pixels, filled by initScreenSize; used as the video frame size in record()
     * and as the clamp bound in calculateTapArea.
     */
    private int screenWidth;
    private int screenHeight;
    private OrientationEventListener myOrientationEventListener;
    /**
     * Device rotation reduced to 0, 90 or 270 by the orientation listener; passed as the rotation
     * when saving pictures and starting a recording.
     */
    private int screenDegree = 0;
    private View viewAnim;
    private TextView txtInfo;
    private TextView txtPercent;
    private View layInfo;
    private ImageView imgAnim;
    private TextView txtDuration;
    private TextView txtZoom;
    private View topBar;
    private View bottomBar;
    /**
     * Gates single-finger tap focusing; it is set back to true on every finger lift.
     */
    private boolean canFocus = true;
    /**
     * Filled once in onCreate from the system flash feature; the flash button checks it before
     * touching the camera.
     */
    private boolean hasFlash  ;
    private boolean isFlashOn;
    /**
     * Elapsed recording seconds, incremented by the timer task and reset to 0 by stopTimer.
     */
    private long duration = 0;
    /**
     * One Timer, and so one background thread, for the activity's lifetime: created in onCreate
     * and cancelled in onDestroy.
     */
    private Timer timer;
    /**
     * The currently scheduled clock task, or null when no clock is running; stopTimer uses null as
     * its "nothing to stop" signal.
     */
    private TimerTask tTask;

    private GPUImageExposureFilter exposureFilter;
    private GPUImageSaturationFilter saturationFilter;
    private TextView txtFlash;
    private long lastAdShown;
    /**
     * Portrait resting positions of the three slider panels, captured after the first layout;
     * rotateViews returns to them at 0 degrees and does nothing while they are still null.
     */
    private PointF pointColor;
    private PointF pointExp;
    private PointF pointZoom;
    float mDist = 0;

    /**
     * Reads the default display's pixel size into screenWidth and screenHeight; onCreate calls it
     * before anything uses those fields.
     */
    public void initScreenSize() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;
    }

    /**
     * Converts dp to px using the physical horizontal density xdpi rather than the logical
     * density; for example, with xdpi 320, 32 dp gives round(32 * 320 / 160) = 64 px.
     */
    public int dpToPx(int dp) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        return Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_main);
        initScreenSize();

        layInfo = findViewById(R.id.layInfo);
        txtInfo = findViewById(R.id.txtInfo);
        txtPercent = findViewById(R.id.txtPercent);
        txtDuration = findViewById(R.id.txtDuration);
        viewAnim = findViewById(R.id.viewAnim);
        layRoot = findViewById(R.id.layRoot);
        layColor = findViewById(R.id.layColor);
        layZoom = findViewById(R.id.layZoom);
        layExp = findViewById(R.id.layExp);
        imgFocus = findViewById(R.id.imgFocus);
        btnFlash = findViewById(R.id.btnFlash);
        txtFlash = findViewById(R.id.txtFlash);
        btnCapture = findViewById(R.id.btnCapture);
        btnRecord = findViewById(R.id.btnRecord);
        layChangeCameraType = findViewById(R.id.layChangeCameraType);
        txtPhoto = findViewById(R.id.txtPhoto);
        txtVideo = findViewById(R.id.txtVideo);
        imgGallery = findViewById(R.id.imgGallery);
        imgAnim = findViewById(R.id.imgAnim);
        topBar = findViewById(R.id.topBar);
        bottomBar = findViewById(R.id.bottomBar);

        btnFlash.setOnClickListener(this);
        txtFlash.setOnClickListener(this);
        btnCapture.setOnClickListener(this);
        btnRecord.setOnClickListener(this);
        layChangeCameraType.setOnClickListener(this);
        imgGallery.setOnClickListener(this);

        seekBarExposure  = findViewById(R.id.seekBarExposure);
        seekBarExposure.setOnSeekBarChangeListener(this);
        seekBarColor = findViewById(R.id.seekBarColor);
        seekBarColor.setOnSeekBarChangeListener(this);

        txtZoom = findViewById(R.id.txtZoom);
        seekBarZoom = findViewById(R.id.seekBarZoom);
        seekBarZoom.setOnSeekBarChangeListener(this);

        // The CameraLoader is only constructed here; no camera is opened until onResume.
        mCameraHelper = new CameraHelper(this);
        mCamera = new CameraLoader();

        btnSwitchCamera = findViewById(R.id.btnSwitchCamera);
        btnSwitchCamera.setOnClickListener(this);
        // The switch button is hidden unless the device reports both a front and a back camera.
        if (!mCameraHelper.hasFrontCamera() || !mCameraHelper.hasBackCamera()) {
            btnSwitchCamera.setVisibility(View.GONE);
        }

        // Converts sensor degrees into screenDegree: 45 to 134 gives 90, 225 to 314 gives 270, and
        // everything else, upside down included, gives 0. For example, a reading of 100 becomes 90
        // and a reading of 180 becomes 0.
        myOrientationEventListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
                //检查方向
                if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
                    // The listener reports ORIENTATION_UNKNOWN when the device lies close to flat;
                    // the last screenDegree is then kept.
                    return;
                }
                if (orientation < 315 && orientation >= 45) {
                    if (orientation >= 45 && orientation < 135) {
                        screenDegree = 90;
                    } else if (orientation >= 135 && orientation < 225) {
                        screenDegree = 0;
                    } else if (orientation >= 225 && orientation < 315) {
                        screenDegree = 270;
                    }
                } else {
                    screenDegree = 0;
                }
                // Called on every sensor event; rotateViews itself ignores a degree equal to the
                // last one applied.
                rotateViews(screenDegree);
            }
        };

        // Widths and heights are zero before layout, so the panels are placed in a one-shot global
        // layout callback that removes itself on its first run.
        layColor.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // removeOnGlobalLayoutListener exists from API 16; older releases only have the
                // deprecated removeGlobalOnLayoutListener.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    layColor.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    layColor.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                // X = -width/2 + 32 dp puts the colour panel's horizontal centre 32 dp from the
                // left edge. For example, with width 600 and 64 px for 32 dp, x = -236, and the
                // centre falls at -236 + 300 = 64.
                layColor.setX(-layColor.getWidth() / 2 + dpToPx(32));
                layColor.setY((mGPUImageView.getHeight() - layZoom.getHeight() - bottomBar.getHeight()) / 2);
                // The mirror of the colour panel: the zoom panel's centre sits 32 dp inside the
                // right edge, measured by the top bar's width.
                layZoom.setX(topBar.getWidth() - layZoom.getWidth() / 2 -dpToPx(32));
                layZoom.setY((mGPUImageView.getHeight() - layZoom.getHeight() - bottomBar.getHeight()) / 2);
                // Sets each button's height to its laid-out width so it is square.
                btnSwitchCamera.getLayoutParams().height = btnSwitchCamera.getWidth();
                layChangeCameraType.getLayoutParams().height = layChangeCameraType.getWidth();

                // These snapshots are taken after the positioning above, so the 0-degree branch of
                // rotateViews restores exactly this layout.
                pointColor = new PointF(layColor.getX(), layColor.getY());
                pointExp = new PointF(layExp.getX(), layExp.getY());
                pointZoom = new PointF(layZoom.getX(), layZoom.getY());
            }
        });

        hasFlash = getApplicationContext().getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
        // The photo/video switch is hidden below API 18, which leaves such devices in photo mode
        // only.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)  {
            layChangeCameraType.setVisibility(View.GONE);
        }

        // The adjusters are still null here, so onProgressChanged can only update labels;
        // setFilter applies the bar values to the filters later.
        seekBarColor.setProgress(50);
        seekBarExposure.setProgress(0);
        timer = new Timer();
    }

    /**
     * Last orientation applied by rotateViews; it starts at 0, matching the portrait layout from
     * the XML.
     */
    private int lastDegree = 0;

    /**
     * Animates the controls over 300 ms when the device turns. Icon-like views rotate against the
     * device so they stay upright, while the top bar and slider panels also move to the screen
     * edges for 90 and 270 degrees.
     */
    private void rotateViews(int degree) {
        // Before the first layout there are no resting positions. lastDegree is not updated in
        // that case, so a later call with the same degree still applies.
        if (pointColor == null) {
            return;
        }
        if (degree == lastDegree) {
            return;
        }
        lastDegree = degree;
        // Views turn opposite to the device, so the degree is negated. -270 becomes 90, so the
        // animation takes a quarter turn instead of three: device 270 gives 90, and device 90
        // gives -90.
        degree = -degree;
        if (degree == -270) {
            degree = 90;
        }

        layChangeCameraType.animate().rotation(degree).setDuration(300).setInterpolator(new LinearInterpolator()).start();
        imgGallery.animate().rotation(degree).setDuration(300).setInterpolator(new LinearInterpolator()).start();
        // The slider panels keep an extra 270-degree offset over the other controls in every
        // orientation.
        layColor.animate().rotation(degree + 270).setDuration(300).setInterpolator(new LinearInterpolator()).start();
        layZoom.animate().rotation(degree + 270).setDuration(300).setInterpolator(new LinearInterpolator()).start();
        layExp.animate().rotation(degree).setDuration(300).setInterpolator(new LinearInterpolator()).start();
        topBar.animate().rotation(degree).setDuration(300).setInterpolator(new LinearInterpolator()).start();

        // For 270, x = width/2 - height/2 puts the rotated top bar's centre at width - height/2,
        // so it runs along the right edge. For example, width 1080 and height 120 give x = 480 and
        // a centre at 1020. The exposure panel goes to the left edge 8 dp in, colour to the top
        // and zoom just above the bottom bar.
        if (lastDegree == 270) {
            topBar.animate().x(topBar.getWidth() / 2 - topBar.getHeight() / 2)
                    .setDuration(300).setInterpolator(new LinearInterpolator()).start();
            topBar.animate().y((mGPUImageView.getHeight() - topBar.getHeight() - bottomBar.getHeight()) / 2)
                    .setDuration(300).setInterpolator(new LinearInterpolator()).start();
            layExp.animate().x(-layExp.getWidth() / 2 +layExp.getHeight() / 2 + dpToPx(8))
                    .setDuration(300).setInterpolator(new LinearInterpolator()).start();
            layExp.animate().y((mGPUImageView.getHeight() - layExp.getHeight() - bottomBar.getHeight()) / 2)
                    .setDuration(300).setInterpolator(new LinearInterpolator()).start();
            layColor.animate().y(dpToPx(8))
                    .setDuration(300).setInterpolator(new LinearInterpolator()).start();
            layColor.animate().x((mGPUImageView.getWidth() - layColor.getWidth()) / 2)
                    .setDuration(300).setInterpolator(new LinearInterpolator()).start();
            layZoom.animate().y(bottomBar.getY() - layZoom.getHeight() - dpToPx(8))
                    .setDuration(300).setInterpolator(new LinearInterpolator()).start();
            layZoom.animate().x((mGPUImageView.getWidth() - layZoom.getWidth()) / 2)
                    .setDuration(300).setInterpolator(new LinearInterpolator()).start();
        } else if (lastDegree == 90) {
            topBar.animate().x(-topBar.getWidth() / 2 + topBar.getHeight() / 2)
                    .setDuration(300).setInterpolator(new LinearInterpolator()).start();
            topBar.animate().y((mGPUImageView.getHeight() - topBar.getHeight() - bottomBar.getHeight()) / 2)
                    .setDuration(300).setInterpolator(new LinearInterpolator()).start();
            layExp.animate().x(mGPUImageView.getWidth() - layExp.getWidth() / 2 -layExp.getHeight() / 2 - dpToPx(8))
                    .setDuration(300).setInterpolator(new LinearInterpolator()).start();
            layExp.animate().y((mGPUImageView.getHeight() - layExp.getHeight() - bottomBar.getHeight()) / 2)
                    .setDuration(300).setInterpolator(new LinearInterpolator()).start();
            layZoom.animate().y(dpToPx(8))
                    .setDuration(300).setInterpolator(new LinearInterpolator()).start();
            layZoom.animate().x((mGPUImageView.getWidth() - layZoom.getWidth()) / 2)
                    .setDuration(300).setInterpolator(new LinearInterpolator()).start();
            layColor.animate().y(bottomBar.getY() - layColor.getHeight() - dpToPx(8))
                    .setDuration(300).setInterpolator(new LinearInterpolator()).start();
            layColor.animate().x((mGPUImageView.getWidth() - layColor.getWidth()) / 2)
                    .setDuration(300).setInterpolator(new LinearInterpolator()).start();
        } else {
            // 0 degrees returns every panel to the position captured after the first layout and
            // puts the top bar back at the origin.
            layColor.animate().x(pointColor.x).setDuration(300).setInterpolator(new LinearInterpolator()).start();
            layColor.animate().y(pointColor.y).setDuration(300).setInterpolator(new LinearInterpolator()).start();
            layZoom.animate().x(pointZoom.x).setDuration(300).setInterpolator(new LinearInterpolator()).start();
            layZoom.animate().y(pointZoom.y).setDuration(300).setInterpolator(new LinearInterpolator()).start();
            layExp.animate().x(pointExp.x).setDuration(300).setInterpolator(new LinearInterpolator()).start();
            layExp.animate().y(pointExp.y).setDuration(300).setInterpolator(new LinearInterpolator()).start();
            topBar.animate().x(0).setDuration(300).setInterpolator(new LinearInterpolator()).start();
            topBar.animate().y(0).setDuration(300).setInterpolator(new LinearInterpolator()).start();
        }
    }

    /**
     * A new GPUImageView is made on each resume and inserted at child index 0. Lower indices draw
     * first in a RelativeLayout, so every control stays drawn over the preview.
     */
    void initGpuImageView() {
        mGPUImageView = new GPUImageView(this);

        layRoot.addView(mGPUImageView, 0, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));

        mGPUImageView.setOnTouchListener(new View.OnTouchListener() {
            private float startX;
            private float startY;
            // Maximum movement, in pixels along each axis, for a touch to still count as a tap.
            private int CLICK_ACTION_THRESHHOLD = 200;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false with no open camera leaves the touch unconsumed.
                if (mCamera == null || mCamera.mCameraInstance == null) {
                    return false;
                }
                // One finger pressed and lifted counts as a tap if it moved at most the threshold
                // along both axes. For example, down at (100,100) and up at (250,180) gives dx 150
                // and dy 80, which is a tap and leads to autoFocus.
                if (event.getPointerCount() == 1 && canFocus) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            startX = event.getX();
                            startY = event.getY();
                            break;
                        case MotionEvent.ACTION_UP:
                            float endX = event.getX();
                            float endY = event.getY();
                            if (isAClick(startX, endX, startY, endY)) {
                                autoFocus(event);
                            }
                            break;
                    }
                }
                // Every lift re-enables tap focusing, whatever the pointer count.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    canFocus = true;
                }

                Camera.Parameters params = mCamera.mCameraInstance.getParameters();
                int action = event.getAction();
                // Only a move with two or more fingers on a camera that supports zoom is forwarded
                // to handleZoom.
                if (event.getPointerCount() > 1 && action == MotionEvent.ACTION_MOVE && params.isZoomSupported()) {
                    handleZoom(event, params);
                }
                // Consuming the event is what makes the later MOVE and UP events of the same
                // gesture arrive here.
                return true;
            }

            // The bound is inclusive: moving exactly 200 px still counts as a tap.
            private boolean isAClick(float startX, float endX, float startY, float endY) {
                float differenceX = Math.abs(startX - endX);
                float differenceY = Math.abs(startY - endY);
                return !(differenceX > CLICK_ACTION_THRESHHOLD || differenceY > CLICK_ACTION_THRESHHOLD);
            }

            // Straight-line distance between the first two pointers; it needs at least two
            // pointers in the event.
            private float getFingerSpacing(MotionEvent event) {
                float x = event.getX(0) - event.getX(1);
                float y = event.getY(0) - event.getY(1);
                return (float) Math.sqrt(x * x + y * y);
            }

            // pinch zoom is not supported; zoom is set through the seek bar
            private void handleZoom(MotionEvent event, Camera.Parameters params) {
            }
        });
    }

    /**
     * Shows the focus ring centred on the touch, switches to FOCUS_MODE_AUTO and runs one
     * autofocus. The ring then shows success or failure and is hidden 1 s later through
     * focusHandler.
     */
    void autoFocus(final MotionEvent e) {
        if (mCamera == null || mCamera.mCameraInstance == null) {
            return;
        }
        // Drops a pending hide from an earlier tap, so that tap's timer cannot hide the new ring
        // early.
        focusHandler.removeCallbacks(focusRunnable);

        imgFocus.setX(e.getX() - imgFocus.getWidth() / 2);
        imgFocus.setY(e.getY() - imgFocus.getHeight() / 2);
        imgFocus.setImageResource(R.drawable.focus);
        imgFocus.setVisibility(View.VISIBLE);

        Camera cameraInstance = mCamera.mCameraInstance;
        cameraInstance.cancelAutoFocus();
        Camera.Parameters params = cameraInstance.getParameters();
        // Camera.autoFocus performs a single focus scan in FOCUS_MODE_AUTO, so the mode is forced
        // before the call.
        if (params.getFocusMode().contentEquals(Camera.Parameters.FOCUS_MODE_AUTO) == false) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }
        try {
            cameraInstance.cancelAutoFocus();
            cameraInstance.setParameters(params);
            cameraInstance.startPreview();
            cameraInstance.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera camera) {
                    // After the scan, the photo or video mode is reapplied, with selected meaning
                    // video. This puts a continuous focus mode back in place of the tap's AUTO
                    // mode and refreshes the mode labels.
                    if (layChangeCameraType.isSelected()) {
                        changeToVideo();
                    } else {
                        changeToPhoto();
                    }
                    imgFocus.setImageResource(success ? R.drawable.focus_succeed : R.drawable.focus_failed);
                    focusHandler.postDelayed(focusRunnable, 1000);
                }
            });
        } catch (Exception exception) {
            // If any camera call throws, the ring shows failure and is still hidden after 1 s.
            exception.printStackTrace();
            imgFocus.setImageResource(R.drawable.focus_failed);
            focusHandler.postDelayed(focusRunnable, 1000);
        }
    }

    /**
     * Created during construction on the UI thread, so the no-arg Handler posts focusRunnable to
     * the main looper.
     */
    private Handler focusHandler = new Handler();
    private Runnable focusRunnable = new Runnable() {
        @Override
        public void run() {
            imgFocus.setVisibility(View.GONE);
        }
    };

    /**
     * The square's side is getMaxNumFocusAreas() times the coefficient, truncated, and it is
     * clamped to stay on screen. For example, with 1 area and coefficient 300 the side is 300, and
     * a tap at (50,50) gives left = clamp(-100, 0, screenWidth - 300) = 0. It needs an open
     * camera.
     */
    private Rect calculateTapArea(float x, float y, float coefficient) {
        Camera.Parameters param;
        param = mCamera.mCameraInstance.getParameters();
        int areaSize = Float.valueOf(param.getMaxNumFocusAreas() * coefficient).intValue();
        int left = clamp((int) x - areaSize / 2, 0, screenWidth - areaSize);
        int top = clamp((int) y - areaSize / 2, 0, screenHeight - areaSize);
        RectF rectF = new RectF(left, top, left + areaSize, top + areaSize);
        return new Rect(Math.round(rectF.left), Math.round(rectF.top), Math.round(rectF.right), Math.round(rectF.bottom));
    }

    /**
     * Limits x to [min, max]; max is tested first, so when max < min the result is max. For
     * example, clamp(-5, 0, 100) = 0 and clamp(120, 0, 100) = 100.
     */
    private int clamp(int x, int min, int max) {
        if (x > max) {
            return max;
        }
        if (x < min) {
            return min;
        }
        return x;
    }


    /**
     * Builds the normal chain of exposure, saturation and movie writer from new instances, so the
     * adjusters and mMovieWriter point into the group now on the view. keepProgress true replays
     * the current bar values into the new filters; false resets the bars to 50 and 0 instead.
     */
    private void setFilter(boolean keepProgress) {
        // The colour bar is shown because this chain has a saturation stage for it to drive.
        layColor.setVisibility(View.VISIBLE);

        List<GPUImageFilter> list = new LinkedList<>();
        list.add(exposureFilter = new GPUImageExposureFilter(0.0f));
        list.add(saturationFilter = new GPUImageSaturationFilter(1.0f));
        // GPUImageFilterGroup runs its filters in list order, so the writer records frames after
        // exposure and saturation have been applied.
        list.add(mMovieWriter = new GPUImageMovieWriter());

        mFilterAdjusterColor = new GPUImageFilterTools.FilterAdjuster(saturationFilter);
        mFilterAdjuster = new GPUImageFilterTools.FilterAdjuster(exposureFilter);

        mFilter = new GPUImageFilterGroup(list);
        mGPUImageView.setFilter(mFilter);
        if (keepProgress) {
            // fromUser false marks these as programmatic updates; onProgressChanged treats them
            // the same as user changes.
            onProgressChanged(seekBarColor, seekBarColor.getProgress(), false);
            onProgressChanged(seekBarExposure, seekBarExposure.getProgress(), false);
        } else {
            // setProgress reaches onProgressChanged only when the value actually changes, so a bar
            // already at its reset value leaves the new filter at its constructor default.
            seekBarColor.setProgress(50);
            seekBarExposure.setProgress(0);
        }
    }

    /**
     * Builds the green variant: monochrome, exposure, a gamma of 1.0 (which leaves tones
     * unchanged) and the movie writer. The colour bar is hidden because this chain has no
     * saturation stage.
     */
    private void setGreenFilter(boolean keepProgress) {
        layColor.setVisibility(View.GONE);

        List<GPUImageFilter> list = new LinkedList<>();
        list.add(new GPUImageMonochromeFilter(1f, new float[]{0f, 1f, 0f, 1f}));
        list.add(exposureFilter = new GPUImageExposureFilter(0.0f));
        list.add(new GPUImageGammaFilter(1.0f));
        list.add(mMovieWriter = new GPUImageMovieWriter());

        mFilterAdjuster = new GPUImageFilterTools.FilterAdjuster(exposureFilter);

        mFilter = new GPUImageFilterGroup(list);
        mGPUImageView.setFilter(mFilter);
        if (keepProgress) {
            onProgressChanged(seekBarColor, seekBarColor.getProgress(), false);
            onProgressChanged(seekBarExposure, seekBarExposure.getProgress(), false);
        } else {
            seekBarColor.setProgress(50);
            seekBarExposure.setProgress(0);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }


    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * The order matters: the flash is turned off while the camera is still open, a running
     * recording is stopped and saved, and the clock is stopped. Only then are the camera released
     * and the GL view paused and removed.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // turnOffFlash needs mCameraInstance; once releaseCamera has run it would return without
        // changing anything.
        turnOffFlash();
        if (mIsRecording) {
            // record() toggles, so while recording this call stops the writer and registers the
            // file.
            record();
        }
        stopTimer();

        mCamera.onPause();
        if (mGPUImageView != null) {
            mGPUImageView.onPause();
        }

        // The view is removed because onResume adds a fresh one; keeping it would stack two
        // previews.
        layRoot.removeView(mGPUImageView);
        myOrientationEventListener.disable();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The timer's thread lives as long as the timer, so it is ended with the screen.
        timer.cancel();
    }

    @Override
    protected void onResume() {
        super.onResume();
        imgFocus.setVisibility(View.GONE);
        // Without camera permission, this screen hands over to PermissionsActivity and closes
        // itself before touching the camera.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_DENIED) {
            startActivity(new Intent(this, PermissionsActivity.class));
            finish();
            return;
        }

        // The view must exist before mCamera.onResume, because setUpCamera hands the camera to
        // mGPUImageView.getGPUImage(). setFilter then installs the chain and replays the current
        // bar values.
        initGpuImageView();
        mCamera.onResume();
        setFilter(true);
        if (myOrientationEventListener.canDetectOrientation()) {
            myOrientationEventListener.enable();
        }
        // Refreshes the gallery thumbnail without the shutter flash.
        displayImage(false);
        FileManager.getInstance().initPhotosPaths();

        // A camera that could not be opened, e.g. one held by another app, leaves no zoom to set.
        if (mCamera.mCameraInstance == null) {
            return;
        }
        Camera.Parameters param = mCamera.mCameraInstance.getParameters();
        // The zoom panel is shown only when zoom is supported. The bar's progress is used directly
        // as the Camera zoom index, from 0 to getMaxZoom().
        layZoom.setVisibility(param.isZoomSupported() ? View.VISIBLE : View.GONE);
        if (param.isZoomSupported()) {
            seekBarZoom.setMax(param.getMaxZoom());
        }
    }

    /**
     * Loads the newest file's URI from FileManager into the thumbnail via Universal Image Loader.
     * With showAnim, it also fades viewAnim to full opacity over 200 ms and then snaps it back to
     * transparent as a shutter flash.
     */
    private void displayImage(boolean showAnim) {
        String url = FileManager.getInstance().getLastPhotoUri();
        // A null URI, such as when there are no files yet, leaves the thumbnail as it was.
        if (url != null) {
            ImageLoader.getInstance().displayImage(url,  imgGallery);
        }
        if (showAnim) {
            viewAnim.animate().alpha(1)
                    .setDuration(200).setInterpolator(new AccelerateInterpolator())
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            // Resetting alpha at the end lets the next flash animate from
                            // transparent again.
                            viewAnim.setAlpha(0f);
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {

                        }
                    }).start();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnSwitchCamera:
                // The torch is turned off while the old camera is still open; switchCamera then
                // releases it and opens the next one.
                if (isFlashOn) {
                    turnOffFlash();
                }
                mCamera.switchCamera();
                break;
            case R.id.imgGallery:
                // Opens the gallery and, when at least one file exists, stacks PhotoViewActivity
                // on top at the last index.
                startActivity(new Intent(MainActivity.this, GalleryActivity.class));
                if (FileManager.getInstance().getFilesCount() > 0) {
                    Intent intent = new Intent(MainActivity.this, PhotoViewActivity.class);
                    intent.putExtra("pos", FileManager.getInstance().getFilesCount() - 1);
                    startActivity(intent);
                }
                break;
            case R.id.btnCapture:
                capture();
                break;
            case R.id.btnRecord:
                record();
                break;
            case  R.id.btnFlash:
            case  R.id.txtFlash:
                // Devices without a flash unit get a toast and no camera call.
                if (!hasFlash) {
                    Toast.makeText(NVApplication.getContext(), "Sorry, your device doesn't support flash light!",
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                if (isFlashOn) {
                    turnOffFlash();
                } else {
                    turnOnFlash();
                }
                break;
            case R.id.layChangeCameraType:
                // The selected state of this view is the mode flag: selected means video and
                // unselected means photo. autoFocus reads the same flag.
                layChangeCameraType.setSelected(!layChangeCameraType.isSelected());
                if (layChangeCameraType.isSelected()) {
                    changeToVideo();
                } else {
                    changeToPhoto();
                }
                break;
        }
    }

    /**
     * Sets torch mode when it is off and a camera is open. isFlashOn is set only after
     * setParameters succeeds, so a thrown exception leaves the flag false.
     */
    private void turnOnFlash() {
        try {
            if (!isFlashOn) {
                if (mCamera.mCameraInstance == null) {
                    return;
                }
                Camera.Parameters parameters = mCamera.mCameraInstance.getParameters();
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                mCamera.mCameraInstance.setParameters(parameters);
                isFlashOn = true;

                toggleButtonImage();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Acts only while the flag is set; with no open camera it returns and leaves the flag as it
     * was.
     */
    private void turnOffFlash() {
        if (isFlashOn) {
            if (mCamera.mCameraInstance == null) {
                return;
            }

            Camera.Parameters parameters = mCamera.mCameraInstance.getParameters();
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            mCamera.mCameraInstance.setParameters(parameters);
            isFlashOn = false;

            toggleButtonImage();
        }
    }

    /**
     * The label strings are padded to the same three characters, and yellow marks the on state.
     */
    private void toggleButtonImage() {
        if (isFlashOn) {
            txtFlash.setText("ON ");
            txtFlash.setTextColor(Color.YELLOW);
        } else {
            txtFlash.setText("OFF");
            txtFlash.setTextColor(Color.WHITE);
        }
    }

    /**
     * Cancels any earlier task and schedules a new one on the shared Timer: first tick after 1 s,
     * then every second. Counting happens on the timer thread and the label update on the UI
     * thread.
     */
    void startTimer() {
        txtDuration.setVisibility(View.VISIBLE);
        if (tTask != null) {
            tTask.cancel();
        }

        tTask = new TimerTask() {
            @Override
            public void run() {
                duration++;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // For example, duration 3725 gives hours 1, mins (3725 - 3600) / 60 = 2
                        // and secs 3725 - 3720 = 5, shown as 01:02:05. Duration 75 gives 01:15.
                        long hours = duration / 3600;
                        long mins = (duration - 3600 * hours) / 60;
                        long secs = duration - (3600 * hours + 60 * mins);
                        String min = mins < 10 ? String.format(Locale.US, "0%d", mins) : String.valueOf(mins);
                        String sec = secs < 10 ? String.format(Locale.US, "0%d", secs) : String.valueOf(secs);
                        String text;
                        if (hours == 0) {
                            text = min + ":" + sec;
                            txtDuration.setText(text);
                        } else {
                            text = "0" + hours + ":" + min + ":" + sec;
                            txtDuration.setText(text);
                        }
                        // Flipping visibility on each tick makes the recording indicator blink
                        // once per second.
                        if (imgAnim.getVisibility() != View.VISIBLE) {
                            imgAnim.setVisibility(View.VISIBLE);
                        } else {
                            imgAnim.setVisibility(View.GONE);
                        }
                    }
                });

            }
        };
        timer.schedule(tTask, 1000, 1000);
    }

    /**
     * Does nothing when no task is scheduled. Otherwise it resets the count and label, hides the
     * indicator and cancels the task, which stops its future runs.
     */
    void stopTimer() {
        if(tTask == null)
            return;
        duration = 0;
        String text = "00:00:00";
        txtDuration.setText(text);
        imgAnim.setVisibility(View.GONE);
        tTask.cancel();
        tTask = null;
    }

    /**
     * Without storage permission it requests it and returns, and onRequestPermissionsResult
     * retries capture after a grant. In continuous-picture mode it shoots at once; otherwise it
     * autofocuses first and shoots in the callback whether or not focus succeeded.
     */
    private void capture() {
        if (!checkPermissionsForCapture()) {
            return;
        }

        if (mCamera.mCameraInstance == null) {
            // getCameraInstance returns null on failure, hence the second check below.
            mCamera.mCameraInstance = mCamera.getCameraInstance(mCamera.mCurrentCameraId);
        }
        if (mCamera.mCameraInstance != null) {
            Camera.Parameters parameters = mCamera.mCameraInstance.getParameters();
            if (parameters.getFocusMode().equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                takePicture();
            } else {
                try {
                    mCamera.mCameraInstance.autoFocus(new Camera.AutoFocusCallback() {
                        @Override
                        public void onAutoFocus(boolean success, Camera camera) {
                            takePicture();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    // If autofocus itself throws, the picture is taken without focusing.
                    takePicture();
                }
            }
        }
    }

    /**
     * Toggles recording. Starting creates a VID_ file, starts the writer with the screen size and
     * current screenDegree, starts the clock and disables the gallery, mode and switch buttons.
     * Stopping reverses this, registers the file and refreshes the thumbnail with a flash, then
     * again 1 s later.
     */
    private void record() {
        if (!checkPermissionsForRecord()) {
            return;
        }

        if (mIsRecording) {
            mIsRecording = false;
            mMovieWriter.stopRecording();
            FileManager.getInstance().addVideo(recordFile);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    displayImage(false);
                }
            }, 1000);
            displayImage(true);
            stopTimer();
            imgGallery.setEnabled(true);
            layChangeCameraType.setEnabled(true);
            btnSwitchCamera.setEnabled(true);
        } else {
            mIsRecording = true;
            recordFile = getOutputMediaFile(MEDIA_TYPE_VIDEO);
            // The writer is the one in the filter group on the view, so the recording holds the
            // filtered frames; the rotation is fixed when recording starts.
            mMovieWriter.startRecording(recordFile.getAbsolutePath(),
                    screenWidth, screenHeight, screenDegree);
            imgGallery.setEnabled(false);
            layChangeCameraType.setEnabled(false);
            btnSwitchCamera.setEnabled(false);
            startTimer();
        }
    }

    /**
     * Saves the filtered preview as a picture in the app's folder.
     */
    private void takePicture() {

        // Saves the current filtered frame into the app folder under the millisecond timestamp
        // plus .jpg, rotated by screenDegree. Once saved, the file is registered with FileManager
        // and the thumbnail flashes.
        mGPUImageView.saveToPictures(getString(R.string.folder_name), System.currentTimeMillis()
                + ".jpg", screenDegree, new GPUImageView.OnPictureSavedListener() {
            @Override
            public void onPictureSaved(File f) {
                FileManager.getInstance().addPhoto(f);
                displayImage(true);
            }
        });
    }

    /**
     * mode Video
     */
    private void changeToVideo() {
        // Swaps the capture button for the record button, sets continuous video focus and restyles
        // the labels so Video is highlighted.
        btnCapture.setVisibility(View.INVISIBLE);
        btnRecord.setVisibility(View.VISIBLE);

        mCamera.changeToVideo();

        txtPhoto.setTextColor(Color.parseColor("#9C9C9C"));
        txtPhoto.setTypeface(Typeface.DEFAULT);
        txtPhoto.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        txtVideo.setTextColor(Color.WHITE);
        txtVideo.setTypeface(Typeface.DEFAULT_BOLD);
        txtVideo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

        txtDuration.setVisibility(View.VISIBLE);
    }

    /**
     * The reverse of changeToVideo: shows the capture button, sets continuous picture focus,
     * highlights Photo and hides the clock.
     */
    private void changeToPhoto() {
        btnCapture.setVisibility(View.VISIBLE);
        btnRecord.setVisibility(View.INVISIBLE);

        mCamera.changeToPhoto();

        txtPhoto.setTextColor(Color.WHITE);
        txtPhoto.setTypeface(Typeface.DEFAULT_BOLD);
        txtPhoto.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        txtVideo.setTextColor(Color.parseColor("#9C9C9C"));
        txtVideo.setTypeface(Typeface.DEFAULT);
        txtVideo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);

        txtDuration.setVisibility(View.GONE);
    }


    /**
     * The video file being recorded; set when recording starts and handed to FileManager when it
     * stops.
     */
    File recordFile;
    /**
     * Builds a timestamped path in a folder under the public Pictures directory and creates the
     * folder if needed. It returns null when the folder cannot be created or the type is neither
     * image nor video.
     */
    private File getOutputMediaFile(int type) {

        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), getString(R.string.folder_name));
        if (! mediaStorageDir.exists()){
            if (! mediaStorageDir.mkdirs()){
                Log.d("MyCameraApp", "failed to create directory");
                return null;
            }
        }

        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File mediaFile;
        if (type == MEDIA_TYPE_IMAGE) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator +
                    "IMG_" + timeStamp + ".jpg");
        } else if(type == MEDIA_TYPE_VIDEO) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator +
                    "VID_" + timeStamp + ".mp4");
        } else {
            return null;
        }

        return mediaFile;
    }

    /**
     * Routes by bar id: exposure drives mFilterAdjuster, colour drives the saturation adjuster,
     * and any other bar is the zoom bar. The zoom branch sets the Camera zoom index and shows
     * getZoomRatios(), which the Camera API gives in hundredths, so 150 shows as "x 1.5". Zoom
     * errors, such as no open camera, are caught and printed.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (seekBar.getId() == R.id.seekBarExposure) {
            // The label never shows 0: progress 0 reads "1%", and 40 reads "40%".
            String text = "" + (progress == 0 ? 1 : progress) + "%";
            txtPercent.setText(text);
            if (mFilterAdjuster != null) {
                mFilterAdjuster.adjust(progress);
            }
        } else if (seekBar.getId() == R.id.seekBarColor) {
            if (mFilterAdjusterColor != null) {
                mFilterAdjusterColor.adjust(progress);
            }
        } else {
            try {
                Camera.Parameters param = mCamera.mCameraInstance.getParameters();
                param.setZoom(progress);
                mCamera.mCameraInstance.setParameters(param);
                int zoom = param.getZoomRatios().get(progress);
                String text = String.format(Locale.US, "x %.1f", zoom / 100F);
                txtZoom.setText(text);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Request code 100 is the capture code that onRequestPermissionsResult uses to retry capture.
     */
    private boolean checkPermissionsForCapture() {
        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (result != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
            }, 100);
            return false;
        }
        return  true;
    }

    /**
     * Both storage and audio are needed; request code 200 makes onRequestPermissionsResult retry
     * record.
     */
    private boolean checkPermissionsForRecord() {
        int result0 = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int result1 = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
        if (result0 != PackageManager.PERMISSION_GRANTED || result1 != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.RECORD_AUDIO,
            }, 200);
            return false;
        }
        return  true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The request counts as granted only if every result is granted. An empty result array
        // leaves granted true, because the loop never runs.
        boolean granted = true;
        for (int r : grantResults) {
            if (r != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                break;
            }
        }
        switch (requestCode) {
            case 100: {
                if (granted) {
                    // The retry runs 1 s later, and only once a preview view has been created.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mGPUImageView != null) {
                                capture();
                            }
                        }
                    },1000);
                } else {
                    // When permission is refused, the info panel explains why; back closes it and
                    // btnTurnOn_Click opens the app's settings.
                    txtInfo.setText(getString(R.string.capture_permission));
                    layInfo.setVisibility(View.VISIBLE);
                }
                break;
            }
            case 200: {
                if (granted) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mGPUImageView != null) {
                                record();
                            }
                        }
                    },1000);
                } else {
                    txtInfo.setText(getString(R.string.record_permission));
                    layInfo.setVisibility(View.VISIBLE);
                }
                break;
            }
        }
    }

    /**
     * Hides the info panel and opens the system details screen for this package, where the user
     * can grant the refused permissions.
     */
    public void btnTurnOn_Click(View v) {
        layInfo.setVisibility(View.GONE);
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

    /**
     * Holds the single open Camera and the index of the camera in use; every path that opens a
     * camera releases the previous one first.
     */
    private class CameraLoader {
        private int mCurrentCameraId = 0;
        private Camera mCameraInstance;

        void onResume() {
            setUpCamera(mCurrentCameraId);
        }

        void onPause() {
            releaseCamera();
        }

        void switchCamera() {
            releaseCamera();
            // Cycles through the camera indices modulo the count: with two cameras, 0 goes to 1
            // and back to 0.
            mCurrentCameraId = (mCurrentCameraId + 1) % mCameraHelper.getNumberOfCameras();
            setUpCamera(mCurrentCameraId);
        }

        /**
         * Releases and reopens the same camera index.
         */
        void refreshCamera() {
            releaseCamera();
            setUpCamera(mCurrentCameraId);
        }

        /**
         * Opens the camera and selects continuous picture focus when supported. It computes the
         * display orientation for this camera and hands the camera to GPUImage, which then drives
         * the preview into mGPUImageView. On open failure it leaves mCameraInstance null and
         * returns.
         */
        private void setUpCamera(final int id) {
            mCameraInstance = getCameraInstance(id);
            if (mCameraInstance == null) {
                return;
            }
            Camera.Parameters parameters = mCameraInstance.getParameters();
            parameters.get("iso-values");

            if (parameters.getSupportedFocusModes().contains(
                    Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
            mCameraInstance.setParameters(parameters);
            int orientation = mCameraHelper.getCameraDisplayOrientation(MainActivity.this, mCurrentCameraId);
            CameraHelper.CameraInfo2 cameraInfo = new CameraHelper.CameraInfo2();
            mCameraHelper.getCameraInfo(mCurrentCameraId, cameraInfo);
            // Front-facing frames are flipped horizontally so the preview behaves like a mirror.
            boolean flipHorizontal = cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
            mGPUImageView.getGPUImage().setUpCamera(mCameraInstance, orientation, flipHorizontal, false);
        }

        /**
         * Returns null instead of throwing when the camera cannot be opened, for example because
         * another app holds it.
         */
        private Camera getCameraInstance(final int id) {
            Camera c = null;
            try {
                c = mCameraHelper.openCamera(id);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return c;
        }

        /**
         * Detaches the preview callback, releases the camera and nulls the field, so the later
         * null checks all see that no camera is open.
         */
        void releaseCamera() {
            if(mCameraInstance != null){
                mCameraInstance.setPreviewCallback(null);
                mCameraInstance.release();
                mCameraInstance = null;
            }
        }

        /**
         * Selects continuous video focus when supported. Passing null to setFocusAreas hands focus
         * areas back to the camera driver; that call is made only on devices that support focus
         * areas.
         */
        void changeToVideo() {
            if (mCameraInstance == null) {
                return;
            }
            Camera.Parameters parameters = mCameraInstance.getParameters();

            if (parameters.getSupportedFocusModes().contains(
                    Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            }

            if (parameters.getMaxNumFocusAreas() > 0) {
                parameters.setFocusAreas(null);
            }

            mCameraInstance.setParameters(parameters);
        }

        /**
         * The photo counterpart: continuous picture focus when supported, and focus areas handed
         * back to the driver.
         */
        void changeToPhoto() {
            if (mCameraInstance == null) {
                return;
            }
            Camera.Parameters parameters = mCameraInstance.getParameters();

            if (parameters.getSupportedFocusModes().contains(
                    Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }

            if (parameters.getMaxNumFocusAreas() > 0) {
                parameters.setFocusAreas(null);
            }

            mCameraInstance.setParameters(parameters);
        }
    }

    /**
     * Back first closes an open info panel; only when the panel is hidden does it leave the
     * screen.
     */
    @Override
    public void onBackPressed() {
        if (layInfo.getVisibility() == View.VISIBLE) {
            layInfo.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }
}
