package delivery.shell;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Locale;

/**
 * The in-page barcode scanner: a panel laid over the host view that shows the back camera's preview and hands its
 * frames to a {@link CodeReader}. Torch, zoom button and pinch zoom sit on top of the preview.
 */
final class ScanPanel implements TextureView.SurfaceTextureListener {

    /** A camera keeps this many frames in flight. */
    private static final int FRAMES_IN_FLIGHT = 2;

    /** Failed reads in a row before the panel gives up. */
    private static final int FAILURES_IN_A_ROW = 3;

    /** Frames are taken at the largest size within this budget. */
    private static final int MAX_FRAME_WIDTH = 1920;
    private static final int MAX_FRAME_HEIGHT = 1080;

    private final Activity activity;
    private final ViewGroup host;
    private final Listener listener;

    private final Handler main = new Handler(Looper.getMainLooper());

    private View root;
    private TextureView preview;
    private TextView status;
    private Button zoomButton;
    private Size frameSize;
    private int sensorOrientation;
    private boolean front;
    private int orientationBefore;

    private String cameraId;
    /** The sensor's active area, in sensor pixels; the zoom crops within it. */
    private Rect activeArray;
    /** Digital zoom the camera can give, from 1 (none). */
    private float maxZoom = 1;
    /** Digital zoom asked for, from 1 (the whole frame) up to {@link #maxZoom}. */
    private float zoom = 1;
    /** Whether the camera offers continuous autofocus. */
    private boolean afContinuous;

    private HandlerThread cameraThread;
    private Handler cameraHandler;
    private CameraDevice camera;
    private CameraCaptureSession session;
    private CaptureRequest.Builder request;
    private ImageReader frames;

    /** Finds codes in the camera frames. */
    private CodeReader reader;
    private int failuresInARow;
    /** One frame goes to the reader at a time; the camera keeps a spare until it is done. */
    private boolean reading;
    private boolean torchOn;
    private boolean closed;

    interface Listener {
        /** A code was read. */
        void read(String code, String format);
        /** The camera or the reader failed; {@code note} says which. */
        void cannotRead(String note);
        /** The person tapped the close button. */
        void closedByPerson();
    }

    ScanPanel(Activity activity, ViewGroup host, Listener listener) {
        this.activity = activity;
        this.host = host;
        this.listener = listener;
    }

    /** Adds the panel to the host and starts the camera. */
    void open(boolean inARow) {
        root = LayoutInflater.from(activity).inflate(R.layout.scan_panel, host, false);
        host.addView(root);
        root.setKeepScreenOn(true);
        preview = root.findViewById(R.id.scan_preview);
        status = root.findViewById(R.id.scan_status);
        zoomButton = root.findViewById(R.id.scan_zoom);
        status.setText(inARow ? R.string.scan_hint_in_a_row : R.string.scan_hint_once);
        root.findViewById(R.id.scan_close).setOnClickListener(view -> listener.closedByPerson());
        // Keep the screen's current turn while the camera runs; each frame is turned by frameTurn().
        orientationBefore = activity.getRequestedOrientation();
        // The orientation asked for before is restored in close().
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        // chooseCamera() looks up the torch button under root, so the panel must be inflated
        // first; it also sets maxZoom, which the reader and prepareControls() both need.
        if (!chooseCamera()) {
            // The failure is posted, so the listener hears it only after open() has returned.
            main.post(() -> listener.cannotRead("no camera"));
            return;
        }
        try {
            reader = new MlKitReader(maxZoom, zoomRatio -> {
                main.post(() -> setZoom(zoomRatio));
                return true;
            });
        } catch (RuntimeException | LinkageError ignored) {
            main.post(() -> listener.cannotRead("failed"));
            return;
        }
        prepareControls();
        cameraThread = new HandlerThread("scan-camera");
        cameraThread.start();
        cameraHandler = new Handler(cameraThread.getLooper());
        preview.setSurfaceTextureListener(this);
        // A surface that is already available gets no listener callback, so the camera is started
        // by hand.
        if (preview.isAvailable()) {
            onSurfaceTextureAvailable(preview.getSurfaceTexture(), preview.getWidth(), preview.getHeight());
        }
    }

    /** Shows a handed-over code in the status line. */
    void showHanded(int handedCount, String lastCode) {
        if (status != null) {
            status.setText(activity.getString(R.string.scan_handed, handedCount, lastCode));
        }
    }

    boolean isOpen() {
        return root != null && !closed;
    }

    /** Stops the camera and removes the panel. */
    void close() {
        // A second close() does nothing.
        if (closed) {
            return;
        }
        closed = true;
        if (session != null) {
            session.close();
            session = null;
        }
        if (camera != null) {
            camera.close();
            camera = null;
        }
        // While a read is in flight, the reader and the frames are still in use; that read's done
        // callback releases them instead.
        if (!reading) {
            releaseReader(); // the reader gives its native resources back
        } // an in-flight read releases them when it finishes
        // quitSafely() lets messages already queued on the camera thread run before it stops.
        if (cameraThread != null) {
            cameraThread.quitSafely();
            cameraThread = null;
        }
        if (root != null) {
            host.removeView(root);
        }
        // Give the screen its earlier orientation back.
        activity.setRequestedOrientation(orientationBefore);
    }

    // --- the camera: choosing, opening, reading ---

    private boolean chooseCamera() {
        CameraManager manager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        if (manager == null) {
            return false;
        }
        try {
            String chosen = null;
            for (String id : manager.getCameraIdList()) {
                CameraCharacteristics look = manager.getCameraCharacteristics(id);
                Integer facing = look.get(CameraCharacteristics.LENS_FACING);
                // The first camera listed is taken and any back camera found later replaces it, so
                // the last back camera listed wins, else the first camera.
                if (chosen == null || (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK)) {
                    chosen = id; // any camera will do; a back one is preferred
                }
            }
            if (chosen == null) {
                return false;
            }
            CameraCharacteristics look = manager.getCameraCharacteristics(chosen);
            StreamConfigurationMap map = look.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            if (map == null) {
                return false;
            }
            Size[] sizes = map.getOutputSizes(ImageFormat.YUV_420_888);
            frameSize = largestWithin(sizes);
            if (frameSize == null) {
                return false;
            }
            Integer turn = look.get(CameraCharacteristics.SENSOR_ORIENTATION);
            // An orientation the camera does not report is taken as 90.
            sensorOrientation = turn == null ? 90 : turn;
            front = Integer.valueOf(CameraCharacteristics.LENS_FACING_FRONT)
                    .equals(look.get(CameraCharacteristics.LENS_FACING));
            activeArray = look.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            Float available = look.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
            // Without an active array there is nothing to crop from, so zoom stays at 1. A
            // reported value below 1 is raised to 1.
            maxZoom = activeArray != null && available != null ? Math.max(1, available) : 1;
            Boolean flash = look.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
            root.findViewById(R.id.scan_torch).setVisibility(Boolean.TRUE.equals(flash) ? View.VISIBLE : View.GONE);
            int[] afModes = look.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
            afContinuous = afModes != null && contains(afModes, CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            cameraId = chosen;
            return true;
        } catch (CameraAccessException | RuntimeException ignored) {
            return false; // a phone whose camera cannot even describe itself is a phone with no camera
        }
    }

    /** The largest size within the frame budget. */
    private static Size largestWithin(Size[] sizes) {
        Size best = null;
        // A null size list gives null. Ties keep the first size found, and areas are compared as
        // long. For example, 2048x1536 is skipped while 1920x1080 fits.
        for (Size candidate : sizes == null ? new Size[0] : sizes) {
            if (candidate.getWidth() > MAX_FRAME_WIDTH || candidate.getHeight() > MAX_FRAME_HEIGHT) {
                continue;
            }
            if (best == null || ((long) candidate.getWidth() * candidate.getHeight()
                    > (long) best.getWidth() * best.getHeight())) {
                best = candidate;
            }
        }
        return best;
    }

    private static boolean contains(int[] modes, int wanted) {
        for (int mode : modes) {
            if (mode == wanted) {
                return true;
            }
        }
        return false;
    }

    // --- torch and zoom ---

    private void prepareControls() {
        root.findViewById(R.id.scan_torch).setOnClickListener(view -> {
            torchOn = !torchOn;
            view.setSelected(torchOn);
            applySettings();
        });
        zoomButton.setVisibility(maxZoom > 1 ? View.VISIBLE : View.GONE);
        zoomButton.setOnClickListener(view -> setZoom(nextZoomStep()));
        showZoom();
        // Pinching the preview zooms.
        ScaleGestureDetector pinch = new ScaleGestureDetector(activity,
            new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override
                public boolean onScale(ScaleGestureDetector detector) {
                    setZoom(zoom * detector.getScaleFactor());
                    return true;
                }
            });
        // Every touch is consumed so the pinch sees the whole gesture; the lift still reaches
        // click handling.
        preview.setOnTouchListener((view, event) -> {
            pinch.onTouchEvent(event);
            // A lift is reported as a click.
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                view.performClick();
            }
            return true;
        });
    }

    private static final float[] ZOOM_STEPS = {1, 2, 4};

    /** The next step above the current zoom that the camera gives, else back to the whole frame. */
    private float nextZoomStep() {
        for (float step : ZOOM_STEPS) {
            // The 0.05 margin skips a step that the zoom already sits on after rounding. A pinch
            // that ends at 1.97 skips 2 and goes to 4 when the camera gives it. With maxZoom 3,
            // zoom 2 goes back to 1.
            if (step > zoom + 0.05f && step <= maxZoom) {
                return step;
            }
        }
        return 1;
    }

    private void setZoom(float wanted) {
        if (closed) {
            return;
        }
        // Zoom is kept between 1 and maxZoom. Calls posted from the reader can land after close(),
        // so the closed panel ignores them.
        zoom = Math.max(1, Math.min(maxZoom, wanted));
        showZoom();
        applySettings();
    }

    private void showZoom() {
        // Locale.ROOT keeps the decimal point a period, as in "2.0", whatever the device language.
        zoomButton.setText(activity.getString(R.string.scan_zoom, String.format(Locale.ROOT, "%.1f", zoom)));
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        // This is also called directly from open(). The guards skip a second open, a closed panel,
        // and an open() that returned before the camera thread started.
        if (closed || camera != null || cameraHandler == null) {
            return;
        }
        fitPreview(width, height);
        CameraManager manager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        try {
            manager.openCamera(cameraId, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice opened) {
                    // Camera callbacks arrive on the camera thread. They are posted to the main
                    // thread so that camera, session and closed are only touched there. A camera
                    // that opens after close() is shut at once.
                    main.post(() -> {
                        if (closed) {
                            opened.close();
                        } else {
                            camera = opened;
                            startSession();
                        }
                    });
                }

                @Override
                public void onDisconnected(CameraDevice opened) {
                    opened.close();
                    main.post(() -> fail());
                }

                @Override
                public void onError(CameraDevice opened, int errorCode) {
                    opened.close();
                    main.post(() -> fail());
                }
            }, cameraHandler);
        } catch (CameraAccessException | SecurityException | IllegalArgumentException ignored) {
            fail();
        }
    }

    private void startSession() {
        try {
            SurfaceTexture texture = preview.getSurfaceTexture();
            // The preview buffer matches the frame size, which is what fitPreview() scales from.
            texture.setDefaultBufferSize(frameSize.getWidth(), frameSize.getHeight());
            Surface previewSurface = new Surface(texture);
            frames = ImageReader.newInstance(frameSize.getWidth(), frameSize.getHeight(),
                ImageFormat.YUV_420_888, FRAMES_IN_FLIGHT);
            frames.setOnImageAvailableListener(this::onFrame, cameraHandler);
            request = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            request.addTarget(previewSurface);
            request.addTarget(frames.getSurface());
            camera.createCaptureSession(Arrays.asList(previewSurface, frames.getSurface()),
                new CameraCaptureSession.StateCallback() {
                    @Override
                    public void onConfigured(CameraCaptureSession configured) {
                        main.post(() -> {
                            if (closed) {
                                configured.close();
                            } else {
                                session = configured;
                                applySettings();
                            }
                        });
                    }

                    @Override
                    public void onConfigureFailed(CameraCaptureSession configured) {
                        main.post(() -> fail());
                    }
                }, cameraHandler);
        } catch (CameraAccessException | IllegalStateException | IllegalArgumentException ignored) {
            fail();
        }
    }

    /** Sets focus, exposure, torch and zoom on the repeating request. */
    private void applySettings() {
        if (session == null || request == null || closed) {
            return;
        }
        // The whole request is rewritten on every torch, zoom or session change. The new repeating
        // request replaces the running one.
        request.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
        request.set(CaptureRequest.CONTROL_AF_MODE, afContinuous
                ? CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE
                : CaptureRequest.CONTROL_AF_MODE_AUTO);
        request.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
        request.set(CaptureRequest.FLASH_MODE, torchOn
                ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF);
        if (activeArray != null) {
            // The crop is the active array shrunk by the zoom and centred, measured from its own
            // origin. With a 4000x3000 array and zoom 2, the crop is 2000x1500 at left 1000, top
            // 750.
            int width = Math.round(activeArray.width() / zoom);
            int height = Math.round(activeArray.height() / zoom);
            int left = (activeArray.width() - width) / 2;
            int top = (activeArray.height() - height) / 2;
            request.set(CaptureRequest.SCALER_CROP_REGION, new Rect(left, top, left + width, top + height));
        }
        try {
            session.setRepeatingRequest(request.build(), null, cameraHandler);
        } catch (CameraAccessException | IllegalStateException ignored) {
            fail();
        }
    }

    // --- reading frames ---

    private void onFrame(ImageReader source) {
        Image image;
        try {
            // Older queued frames are dropped, so reading always uses the newest one. This throws
            // while the ImageReader is being closed.
            image = source.acquireLatestImage();
        } catch (IllegalStateException ignored) {
            return; // the reader is being torn down around us
        }
        if (image == null) {
            return;
        }
        main.post(() -> {
            // A frame that arrives while another is being read is closed at once; this keeps the
            // spare buffer free for the camera.
            if (closed || reading) {
                image.close();
                return;
            }
            reading = true;
            // The image is closed once the reader is done with it.
            reader.read(image, frameTurn(), this::found, this::readFailed, () -> {
                image.close();
                reading = false;
                if (closed) {
                    releaseReader(); // the panel closed while this frame was read
                }
            });
        });
    }

    private void found(String value, String format) {
        failuresInARow = 0;
        if (!closed) { // a read may finish after the panel closed
            listener.read(value, format);
        }
    }

    private void readFailed() {
        // From the third failure in a row, each further failure is reported until a found code
        // resets the count.
        if (++failuresInARow >= FAILURES_IN_A_ROW) {
            fail();
        }
    }

    private void fail() {
        if (!closed) {
            listener.cannotRead("failed");
        }
    }

    private void releaseReader() {
        if (frames != null) {
            frames.close();
            frames = null;
        }
        if (reader != null) {
            reader.close();
            reader = null;
        }
    }

    // --- turning the frames ---

    private int frameTurn() {
        // Adding 360 keeps the result non-negative. A back sensor at 90 with the screen at 270
        // gives (90 - 270 + 360) % 360 = 180; a front sensor turns the other way, (270 + 270) % 360.
        if (front) return (sensorOrientation + screenDegrees()) % 360;
        return (sensorOrientation - screenDegrees() + 360) % 360;
    }

    private int screenDegrees() {
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            case Surface.ROTATION_0:
            default:
                return 0;
        }
    }

    /** Turns the preview to the screen and centre-crops it to fill the view without stretching. */
    private void fitPreview(int viewWidth, int viewHeight) {
        // A view of zero size has no scale to compute.
        if (frameSize == null || viewWidth == 0 || viewHeight == 0) {
            return;
        }
        int turn = screenDegrees();
        Matrix matrix = new Matrix();
        float centerX = viewWidth / 2f;
        float centerY = viewHeight / 2f;
        if (turn == 90 || turn == 270) {
            RectF viewRect = new RectF(0, 0, viewWidth, viewHeight);
            RectF bufferRect = new RectF(0, 0, frameSize.getHeight(), frameSize.getWidth());
            bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
            matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
            float scale = Math.max(
                (float) viewHeight / frameSize.getHeight(),
                (float) viewWidth / frameSize.getWidth());
            matrix.postScale(scale, scale, centerX, centerY);
            matrix.postRotate(turn == 90 ? -90 : 90, centerX, centerY);
        } else {
            // Here the buffer is taken as upright, with its short side across. A 1920x1080 buffer
            // in a 1080x2340 view scales by max(1.0, 1.21875). That gives x 1.21875 and y 1.0, so
            // the sides overflow and are cropped instead of stretched.
            float bufferWidth = Math.min(frameSize.getWidth(), frameSize.getHeight());
            float bufferHeight = Math.max(frameSize.getWidth(), frameSize.getHeight());
            float scale = Math.max(viewWidth / bufferWidth, viewHeight / bufferHeight);
            matrix.setScale(scale * bufferWidth / viewWidth, scale * bufferHeight / viewHeight,
                centerX, centerY);
            if (turn == 180) {
                matrix.postRotate(180, centerX, centerY);
            }
        }
        preview.setTransform(matrix);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        fitPreview(width, height);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        // Returning true lets the view release the SurfaceTexture.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
        // Every preview frame lands here; detection runs from the reader's stream instead.
    }
}
