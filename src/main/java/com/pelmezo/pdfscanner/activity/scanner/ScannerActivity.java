/*
 * Runs a document-scanning camera screen: CameraX streams a preview, a still-capture use case and
 * an analysis use case, and each analysis frame is converted and passed to DocumentDetector. The
 * detected quadrilateral is drawn on the overlay and judged by size and skew, and one hint task is
 * then posted to the UI thread. Control starts in onCreate, which waits for the preview's first
 * layout, obtains the camera provider through CameraProviderViewModel and binds use cases in
 * setCameraProvider. Captured or gallery-picked images become pages of the Scan held in
 * scanDocument, which the mini editor may replace on return. The public flags isSaving,
 * isHintSuppressed and isDetectionPaused are read and written by the analysis thread, UI callbacks
 * and the hint tasks, and they decide what each frame may do.
 */
package com.pelmezo.pdfscanner.activity.scanner;

import app.util.AppUtils;

import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.media.ExifInterface;
import android.media.Image;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.util.Rational;
import android.util.Size;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.MeteringPoint;
import androidx.camera.core.Preview;
import androidx.camera.core.SurfaceOrientedMeteringPointFactory;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModelProvider;

import com.google.common.util.concurrent.ListenableFuture;

import com.pelmezo.pdfscanner.R;
import com.pelmezo.pdfscanner.ScanApp;
import com.pelmezo.pdfscanner.activity.settings.AppLockActivity;
import com.pelmezo.pdfscanner.util.ocr.GraphicOverlayView;

import app.scanner.tasks.ScannerMoveAwayHintTask;
import app.scanner.tasks.ScannerHoldStillTask;
import app.scanner.tasks.ScannerAwaitDocumentTask;
import app.scanner.tasks.CardRadiusLayoutListener;
import app.scanner.tasks.CardRadiusLayoutListenerAlt;
import app.scanner.tasks.ScannerHideFocusTask;
import app.scanner.tasks.ScannerAwaitDocumentHintTask;
import app.scanner.tasks.ScannerAddPathTask;
import app.scanner.tasks.ScannerMoveAwayHintAltTask;
import app.scanner.tasks.ScannerMoveCloserHintTask;
import app.scanner.tasks.ScannerMoveAwayHintSecondTask;
import app.scanner.tasks.ScannerMoveAwayHintThirdTask;
import app.scanner.tasks.camera.CameraProviderViewModel;
import app.folder.ScanPage;
import app.folder.Scan;
import app.image.MarkupEdit;
import app.image.ColorEdit;
import app.image.BrightnessEdit;
import app.image.ContrastEdit;
import app.image.RotateEdit;
import app.ocr.CancellableExecutor;
import app.util.ocr.detection.DocumentDetection;
import app.util.ocr.detection.DetectionOutput;
import app.util.ocr.detection.DocumentDetector;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class ScannerActivity extends AppCompatActivity {

    /**
     * Request codes that route results back: 160 goes to onRequestPermissionsResult, while 11 and
     * 10 select the two branches of onActivityResult.
     */
    private static final int PERMISSION_REQUEST_CODE = 160;
    private static final int PICK_IMAGE_REQUEST_CODE = 11;
    private static final int MINI_EDITOR_REQUEST_CODE = 10;
    /**
     * Values of scanMode. In manual mode analysis still draws outlines and posts size and skew
     * hints, but it never posts ScannerHoldStillTask.
     */
    public static final int AUTO_MODE = 1;
    public static final int MANUAL_MODE = 2;
    /**
     * Values of gridState. With NO_FRAME_GRID analysis skips detection entirely and the four
     * static camera frame views are shown; with FRAME_GRID detection runs and those frames are
     * hidden.
     */
    private static final int FRAME_GRID = 1;
    private static final int NO_FRAME_GRID = 2;

    /**
     * Ends any pending hold-still countdown. Clearing isDetectionPaused lets the next well-placed
     * detection in analyzeImage post ScannerHoldStillTask again, and cancelling and nulling
     * hintTimer stops a stale countdown from firing. It is static and takes the activity as an
     * argument, so callers holding only a reference can use it.
     */
    public static void cancelHintTimer(ScannerActivity activity) {
        activity.isDetectionPaused = false;
        if (activity.hintTimer != null) {
            activity.hintTimer.cancel();
            activity.hintTimer = null;
        }
    }

    /**
     * hasCameraPermissions requires both entries, so the gallery import is also gated on the
     * camera permission, not only on storage.
     */
    public final String[] REQUIRED_PERMISSIONS = {"android.permission.CAMERA", "android.permission.READ_EXTERNAL_STORAGE"};
    /**
     * Set by capturePhoto in auto mode for 2.5 seconds; while it is true analyzeImage drops every
     * frame without converting it.
     */
    public boolean isHintSuppressed = false;
    public byte scanMode = AUTO_MODE;
    public byte gridState = FRAME_GRID;
    /**
     * Display rotation in degrees (0, 90, 180 or 270) recorded in onCreate; the orientation
     * listener adds it to the sensor angle.
     */
    public int deviceRotation = 0;
    /**
     * Rotation in degrees (0, -90, 90, 180 or -180) derived by the orientation listener; onCreate
     * applies it to the buttons and cards.
     */
    public int sheetRotation = 0;
    /**
     * True once ScannerHoldStillTask has been posted for the current steady detection. It blocks
     * reposting until a lost or out-of-range document, or cancelHintTimer, clears it.
     */
    public boolean isDetectionPaused = false;
    /**
     * True while a capture or gallery import is being stored. It makes the grid toggle, mode
     * labels, capture, gallery and back navigation show a toast, makes openMiniEditor return
     * early, and makes analyzeImage clear the overlay.
     */
    public boolean isSaving = false;
    public ProgressBar savingProgress;
    public ImageButton makePhotoButton;
    public ImageButton pickPhotoButton;
    public ImageButton changeMethodButton;
    public ImageButton torchButton;
    public ImageButton closeButton;
    public CardView scanHintCard;
    public TextView scanHintText;
    public CardView pagesCountCard;
    public TextView pagesCountText;
    public View cameraFrame1;
    public View cameraFrame2;
    public View cameraFrame3;
    public View cameraFrame4;
    public View emptyRotatedSheet;
    public View emptySheet;
    public TextView autoModeText;
    public TextView manualModeText;
    public View autoModeSelector;
    public View manualModeSelector;
    public PreviewView previewView;
    public View focusView;
    public boolean torchOn = false;
    /**
     * Starts true so the first onStart after creation skips the app-lock check; it is set again
     * before opening the gallery so the return from it also skips the check.
     */
    public boolean skipNextStart = true;
    public Toast toast;
    /**
     * The scan being built. Imports and captures add pages to it, and a result from the mini
     * editor may replace it outright.
     */
    public Scan scanDocument;
    /**
     * Read from the launching intent, where -1 means the extra was absent; only values other than
     * -1 are forwarded to the mini editor.
     */
    public int insertNodeId;
    public int saveDestNodeId;
    public ProcessCameraProvider cameraProvider;
    public ImageAnalysis imageAnalysis;
    public Preview preview;
    public Camera camera;
    public OrientationEventListener orientationListener;
    public TimerTask autoCancelTask;
    public Animation focusAnimation;
    public Timer autoCancelTimer;
    public ImageCapture imageCapture;
    public CameraSelector cameraSelector;
    public GraphicOverlayView overlayView;
    /**
     * Measurements of the last frame that contained a document, rebuilt on each such frame; its
     * area and edge fields drive the choice of hint.
     */
    public DocumentDetection detectionResult;
    /**
     * Corners, in preview-view pixels, of the last detection that passed every size and skew
     * check; null when no document is found, the grid is off or analysis is rebound.
     */
    public Point topLeft;
    public Point topRight;
    public Point bottomLeft;
    public Point bottomRight;
    /**
     * hintTimer is only cancelled here, through cancelHintTimer; hideHintTimer runs the 2.5-second
     * hint suppression started by capturePhoto.
     */
    public CountDownTimer hintTimer, hideHintTimer;

    /**
     * Analyzer for each camera frame, run on the single background thread set up in
     * bindImageAnalysis. It rebuilds an NV21 array from the frame's three planes, turns it through
     * JPEG into an upright Bitmap, converts that back to NV21 for OpenCV, runs detection and posts
     * at most one hint task to the UI thread. Every exit closes imageProxy, since with
     * STRATEGY_KEEP_ONLY_LATEST CameraX delivers no further frame until the current one is closed.
     */
    public void analyzeImage(ImageProxy imageProxy) {
        // Frames that arrive during the post-capture suppression window are dropped before any
        // conversion work.
        if (ScannerActivity.this.isHintSuppressed) {
            imageProxy.close();
            return;
        }
        // With the frame grid off no detection runs; clearing the corners keeps stale points from
        // an earlier frame from being used.
        if (ScannerActivity.this.gridState == NO_FRAME_GRID) {
            ScannerActivity.this.overlayView.clear();
            ScannerActivity.this.topLeft = ScannerActivity.this.topRight = ScannerActivity.this.bottomLeft = ScannerActivity.this.bottomRight = null;
            // The overlay's data is cleared on this thread, but invalidate is posted to the UI
            // thread because views may only be invalidated there.
            ScannerActivity.this.runOnUiThread(() -> ScannerActivity.this.overlayView.invalidate());
        } else {
            int imageWidth = imageProxy.getWidth();
            int imageHeight = imageProxy.getHeight();

            // Degrees the frame must turn clockwise to be upright; the bitmap is rotated by this
            // amount below so detection works in display orientation.
            int rotation = imageProxy.getImageInfo().getRotationDegrees();

            Image.Plane[] planes = imageProxy.getImage().getPlanes();

            int imageWidth2 = imageProxy.getWidth();
            int imageHeight2 = imageProxy.getHeight();
            // NV21 holds a full-size Y plane followed by interleaved V and U samples at quarter
            // resolution, so a 640x480 frame needs 307200 + 76800 * 2 = 460800 bytes.
            int ySize = imageWidth2 * imageHeight2;
            byte[] nv21 = new byte[ySize * 1 + ySize / 4 * 2];

            ByteBuffer uBuffer = planes[1].getBuffer();
            ByteBuffer vBuffer = planes[2].getBuffer();
            // Probes whether the U and V planes are two views of one interleaved buffer. Moving V
            // one byte forward and dropping U's last byte makes both cover the same bytes when
            // chroma is stored as V U V U. For 640x480 the shifted V must then hold 153600 - 2 =
            // 153598 bytes and compare equal to the trimmed U. Position and limit are restored at
            // once, because both buffers are read again below.
            int vPos = vBuffer.position();
            int uLim = uBuffer.limit();
            vBuffer.position(vPos + 1);
            uBuffer.limit(uLim - 1);
            boolean planesareInterleaved = vBuffer.remaining() == 2 * ySize / 4 - 2 && vBuffer.compareTo(uBuffer) == 0;
            vBuffer.position(vPos);
            uBuffer.limit(uLim);

            // Interleaved case: the Y plane is copied whole, then the first V byte goes to
            // nv21[ySize], and the U buffer, which already runs U V U V, fills the rest from ySize
            // + 1. The result is V U V U in 2 * ySize / 4 bytes.
            if (planesareInterleaved) {
                ByteBuffer yBuffer = planes[0].getBuffer();

                yBuffer.get(nv21, 0, ySize);

                uBuffer = planes[1].getBuffer();
                vBuffer = planes[2].getBuffer();

                vBuffer.get(nv21, ySize, 1);
                uBuffer.get(nv21, ySize + 1, 2 * ySize / 4 - 1);
            } else {
                // Separate planes are unpacked one by one; the offsets passed put V at ySize and U
                // at ySize + 1, matching NV21's V-first order.
                AppUtils.unpackPlane(planes[0], imageWidth2, imageHeight2, nv21, 0, 1);
                AppUtils.unpackPlane(planes[1], imageWidth2, imageHeight2, nv21, ySize + 1, 2);
                AppUtils.unpackPlane(planes[2], imageWidth2, imageHeight2, nv21, ySize, 2);
            }

            ByteBuffer buffer = ByteBuffer.wrap(nv21);
            buffer.rewind();
            byte[] imageInBuffer = new byte[buffer.limit()];
            buffer.get(imageInBuffer, 0, imageInBuffer.length);

            Bitmap bitmap = null;
            try {
                // Compressing to JPEG at quality 80 and decoding again turns the YUV frame into an
                // ARGB Bitmap. The bitmap is then rotated by the frame's rotation, so a 640x480
                // frame with rotation 90 becomes 480x640.
                YuvImage yuvImage = new YuvImage(imageInBuffer, ImageFormat.NV21, imageWidth, imageHeight, null);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                yuvImage.compressToJpeg(new Rect(0, 0, imageWidth, imageHeight), 80, out);
                byte[] imageBytes = out.toByteArray();
                bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                out.close();
                Matrix matrix = new Matrix();
                matrix.postRotate(rotation);
                matrix.postScale(1, 1);
                Bitmap newBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                // createBitmap may return its source unchanged, so the original is recycled only
                // when a new object came back.
                if (newBitmap != bitmap) {
                    bitmap.recycle();
                    bitmap = newBitmap;
                }
            } catch (Exception e) {
                Log.e("VisionProcessorBase", "Error: " + e.getMessage());
                bitmap = null;
            }

            // Any failure in decoding leaves bitmap null, and the frame is closed and skipped.
            if (bitmap == null) {
                imageProxy.close();
                return;
            }

            // Factors that map bitmap pixels to preview-view pixels; a 480x640 bitmap in a
            // 1080x1920 view gives 2.25 and 3.0. They stay 1 when the sizes already match.
            float cameraScaleX = 1.0f;
            float cameraScaleY = 1.0f;
            if (bitmap.getWidth() != ScannerActivity.this.previewView.getWidth() || bitmap.getHeight() != ScannerActivity.this.previewView.getHeight()) {
                cameraScaleX = ScannerActivity.this.previewView.getWidth() / (float) bitmap.getWidth();
                cameraScaleY = ScannerActivity.this.previewView.getHeight() / (float) bitmap.getHeight();
            }

            // Prepare ARGB pixels array for the BitMap
            int argb8888_width = bitmap.getWidth();
            int argb8888_height = bitmap.getHeight();
            int[] rgb = new int[argb8888_width * argb8888_height];
            bitmap.getPixels(rgb, 0, argb8888_width, 0, 0, argb8888_width, argb8888_height);

            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int yuv_size = width * height;
            // The detector input is rebuilt as NV21 from the rotated bitmap: width * height luma
            // bytes plus one V, U pair per 2x2 block, rounded up for odd sizes. For 480x640 that
            // is 307200 + 240 * 320 * 2 = 460800 bytes, the 1.5 * height rows the Mat below
            // expects.
            byte[] yuv = new byte[yuv_size + (int) (Math.ceil(width / 2.0) * Math.ceil(height / 2.0)) * 2];
            int y_index = 0;
            int uv_index = yuv_size;
            int R, G, B, Y, U, V;
            int index = 0;
            for (int j = 0; j < height; j++) {
                for (int i = 0; i < width; i++) {
                    R = (rgb[index] & 0xff0000) >> 16;
                    G = (rgb[index] & 0xff00) >> 8;
                    B = (rgb[index] & 0xff) >> 0;

                    // Fixed-point conversion: the coefficients are scaled by 256 and shifted back
                    // with >> 8, with 128 added for rounding, and the offsets put Y at 16 and
                    // chroma at 128. A white pixel (255, 255, 255) gives Y = (220 * 255 + 128) >>
                    // 8 + 16 = 235, and U = V = 128.
                    Y = ((66 * R + 129 * G + 25 * B + 128) >> 8) + 16;
                    U = ((-38 * R - 74 * G + 112 * B + 128) >> 8) + 128;
                    V = ((112 * R - 94 * G - 18 * B + 128) >> 8) + 128;

                    Y = Y < 0 ? 0 : (Y > 255 ? 255 : Y); // clamp
                    yuv[y_index++] = (byte) Y;

                    // Chroma is written once per 2x2 block, on even rows when the running pixel
                    // index is even, with V before U as NV21 requires.
                    if (j % 2 == 0 && index % 2 == 0) {
                        V = V < 0 ? 0 : (V > 255 ? 255 : V); // clamp
                        yuv[uv_index++] = (byte) V;
                        U = U < 0 ? 0 : (U > 255 ? 255 : U); // clamp
                        yuv[uv_index++] = (byte) U;
                    }
                    index++;
                }
            }
            // Detection only runs once bindImageCapture has bound a camera; until then the bitmap
            // is just recycled.
            if (ScannerActivity.this.camera != null) {
                try {
                    Size size = new Size(bitmap.getWidth(), bitmap.getHeight());
                    // A single-byte Mat of width columns and 1.5 * height rows holds the NV21
                    // data; cvtColor turns it into a 4-channel BGRA image of the bitmap's size for
                    // DocumentDetector.
                    Mat mat = new Mat(new org.opencv.core.Size(size.getWidth(), size.getHeight() * 1.5), CvType.CV_8UC1);
                    mat.put(0, 0, yuv);

                    Mat bgra = new Mat(new org.opencv.core.Size(size.getWidth(), size.getHeight()), CvType.CV_8UC4);

                    Imgproc.cvtColor(mat, bgra, Imgproc.COLOR_YUV2BGR_NV21, 4);
                    mat.release();

                    // A null result means no document; otherwise it carries a contour and four
                    // corner points, both in bitmap pixels.
                    DetectionOutput detectionOutput = DocumentDetector.detect(bgra);

                    bgra.size();

                    // Both areas are in preview-view pixels: the contour area is scaled by both
                    // factors, so 20000 bitmap px² becomes 20000 * 2.25 * 3.0 = 135000.
                    int imageArea = ScannerActivity.this.previewView.getWidth() * ScannerActivity.this.previewView.getHeight();
                    double documentArea = detectionOutput == null ? 0.0 : Math.abs(Imgproc.contourArea(detectionOutput.contour)) * cameraScaleX * cameraScaleY;

                    bgra.release();

                    Runnable uiInvoker;
                    if (detectionOutput != null) {

                        org.opencv.core.Point[] detectionPoints = detectionOutput.points;

                        // Corners are scaled in place into preview-view coordinates, so the Path,
                        // the edge lengths and the stored corners all share that space.
                        for (int i = 0; i < detectionPoints.length; i++) {
                            detectionPoints[i].x = detectionPoints[i].x * cameraScaleX;
                            detectionPoints[i].y = detectionPoints[i].y * cameraScaleY;
                        }

                        Path path = new Path();

                        // Corners are joined in order 0 to 3 and closed; the assignments further
                        // down treat them as top-left, top-right, bottom-right and bottom-left.
                        path.moveTo((float) detectionPoints[0].x, (float) detectionPoints[0].y);
                        path.lineTo((float) detectionPoints[1].x, (float) detectionPoints[1].y);
                        path.lineTo((float) detectionPoints[2].x, (float) detectionPoints[2].y);
                        path.lineTo((float) detectionPoints[3].x, (float) detectionPoints[3].y);
                        path.close();

                        // Height is the larger vertical extent of the left and right edges, and
                        // width the larger horizontal extent of the top and bottom edges, so a
                        // tilted shape is measured by its longer side.
                        double heightLeftEdge = Math.abs(detectionPoints[0].y - detectionPoints[3].y);
                        double heightRightEdge = Math.abs(detectionPoints[1].y - detectionPoints[2].y);

                        double detectedDocumentHeight = heightLeftEdge > heightRightEdge ? heightLeftEdge : heightRightEdge;

                        double widthTopEdge = Math.abs(detectionPoints[0].x - detectionPoints[1].x);
                        double widthBottomEdge = Math.abs(detectionPoints[2].x - detectionPoints[3].x);

                        double detectedDocumentWidth = widthBottomEdge > widthTopEdge ? widthBottomEdge : widthTopEdge;

                        ScannerActivity.this.detectionResult = new DocumentDetection(ScannerActivity.this.previewView.getWidth(), ScannerActivity.this.previewView.getHeight(), detectedDocumentWidth, detectedDocumentHeight, imageArea, documentArea, detectionPoints[0], detectionPoints[1], detectionPoints[2], detectionPoints[3]);

                        // While a picture is being stored the detection is still recorded, but no
                        // outline or hint is shown.
                        if (ScannerActivity.this.isSaving) {
                            ScannerActivity.this.overlayView.clear();
                            ScannerActivity.this.runOnUiThread(() -> ScannerActivity.this.overlayView.invalidate());
                            bitmap.recycle();
                            imageProxy.close();
                            return;
                        }

                        // Outside 10% to 95% of the preview area the shape counts as no usable
                        // document: the hold-still state resets and ScannerAwaitDocumentHintTask
                        // is posted. For a 1080x1920 preview (2073600 px²) that means below 207360
                        // or above 1969920.
                        boolean documentFullScreen = ScannerActivity.this.detectionResult.documentArea > ScannerActivity.this.detectionResult.previewArea * 0.95 || ScannerActivity.this.detectionResult.documentArea < ScannerActivity.this.detectionResult.previewArea * 0.10;

                        if (documentFullScreen) {
                            ScannerActivity.this.isDetectionPaused = false;
                            ScannerActivity.this.runOnUiThread(new ScannerAwaitDocumentHintTask(ScannerActivity.this));
                            ScannerActivity.this.overlayView.clear();
                            ScannerActivity.this.runOnUiThread(() -> ScannerActivity.this.overlayView.invalidate());
                            bitmap.recycle();
                            imageProxy.close();
                            return;
                        }

                        // The outline is posted before a hint is chosen, so every in-range
                        // detection is drawn whatever hint follows.
                        ScannerActivity.this.runOnUiThread(new ScannerAddPathTask(ScannerActivity.this, path));

                        // Checks run in priority order and the first match wins: under 15% of the
                        // area, then height over 90% of the preview height, then width over 90% or
                        // area over 90%, then skew. A straight shape covering 12% of the area
                        // passed the 10% cutoff above but still gets ScannerMoveCloserHintTask, or
                        // ScannerMoveAwayHintAltTask if skewed.
                        boolean tooSmall = ScannerActivity.this.detectionResult.documentArea < ScannerActivity.this.detectionResult.previewArea * 0.15;
                        boolean heightOverflow = ScannerActivity.this.detectionResult.documentHeight / ScannerActivity.this.detectionResult.previewHeight > 0.90;
                        boolean widthOverflow = ScannerActivity.this.detectionResult.documentWidth / ScannerActivity.this.detectionResult.previewWidth > 0.90;
                        boolean tooBig = ScannerActivity.this.detectionResult.documentArea > ScannerActivity.this.detectionResult.previewArea * 0.90;
                        if (tooSmall) {
                            uiInvoker = ScannerActivity.this.detectionResult.isSkewed() ? new ScannerMoveAwayHintAltTask(ScannerActivity.this) : new ScannerMoveCloserHintTask(ScannerActivity.this);
                        } else if (heightOverflow) {
                            uiInvoker = new ScannerMoveAwayHintSecondTask(ScannerActivity.this);
                        } else if (widthOverflow || tooBig) {
                            uiInvoker = new ScannerMoveAwayHintThirdTask(ScannerActivity.this);
                        } else if (ScannerActivity.this.detectionResult.isSkewed()) {
                            uiInvoker = new ScannerMoveAwayHintTask(ScannerActivity.this);
                        } else if (!ScannerActivity.this.isHintSuppressed) {

                            // Only a document that passed every size and skew check has its
                            // corners stored.
                            ScannerActivity.this.topLeft = new Point((int) detectionPoints[0].x, (int) detectionPoints[0].y);
                            ScannerActivity.this.topRight = new Point((int) detectionPoints[1].x, (int) detectionPoints[1].y);
                            ScannerActivity.this.bottomRight = new Point((int) detectionPoints[2].x, (int) detectionPoints[2].y);
                            ScannerActivity.this.bottomLeft = new Point((int) detectionPoints[3].x, (int) detectionPoints[3].y);

                            // In manual mode, or while a hold-still step is already running, the
                            // outline stays but nothing new is posted; isDetectionPaused makes
                            // ScannerHoldStillTask post once per steady detection.
                            if (ScannerActivity.this.isDetectionPaused || ScannerActivity.this.scanMode == MANUAL_MODE) {
                                bitmap.recycle();
                                imageProxy.close();
                                return;
                            }

                            ScannerActivity.this.isDetectionPaused = true;
                            uiInvoker = new ScannerHoldStillTask(ScannerActivity.this);

                        } else {
                            bitmap.recycle();
                            imageProxy.close();
                            return;
                        }
                    } else {
                        // No document found: the hold-still state resets, the overlay and corners
                        // are cleared, and ScannerAwaitDocumentTask is posted.
                        ScannerActivity.this.isDetectionPaused = false;
                        ScannerActivity.this.overlayView.clear();
                        ScannerActivity.this.topLeft = ScannerActivity.this.topRight = ScannerActivity.this.bottomLeft = ScannerActivity.this.bottomRight = null;
                        uiInvoker = new ScannerAwaitDocumentTask(ScannerActivity.this);
                    }
                    // Each branch that reaches this point has set exactly one hint task, which is
                    // posted here.
                    ScannerActivity.this.runOnUiThread(uiInvoker);
                } catch (Exception e) {
                    // nothing to do
                }
            }

            // Reached after detection finished or threw, and also when no camera is bound yet.
            bitmap.recycle();
        }
        imageProxy.close();
    }

    /**
     * Observer for the provider LiveData. Preview and capture are bound before analysis because
     * bindImageCapture calls unbindAll when a preview already exists, which would also unbind an
     * analysis use case bound earlier.
     */
    public void setCameraProvider(ProcessCameraProvider cp) {
        ScannerActivity.this.cameraProvider = cp;

        cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA;

        bindImageCapture();
        bindImageAnalysis();
    }

    /**
     * Replaces the analysis use case: it resets the corners and overlay, unbinds and detaches the
     * old analyzer, then builds a new one sized to the preview view with the display rotation and
     * binds it. cameraProvider must be non-null; the null check only guards the unbinding.
     */
    public final void bindImageAnalysis() {
        topLeft = null;
        topRight = null;
        bottomLeft = null;
        bottomRight = null;

        overlayView.clear();

        ProcessCameraProvider provider = cameraProvider;
        if (provider != null && imageAnalysis != null) {
            provider.unbind(imageAnalysis);
            imageAnalysis.clearAnalyzer();
            imageAnalysis = null;
        }
        Size size = new Size(previewView.getWidth(), previewView.getHeight());

        int surfaceRotation = getWindowManager().getDefaultDisplay().getRotation();

        // Keep-only-latest means frames that arrive while analyzeImage runs are dropped, not
        // queued, so slow detection never builds a backlog.
        ImageAnalysis newImageAnalysis = new ImageAnalysis.Builder().setTargetResolution(size)
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).setTargetRotation(surfaceRotation).build();
        imageAnalysis = newImageAnalysis;

        // Each rebinding creates a fresh single-thread executor, so calls to analyzeImage for one
        // analyzer never overlap.
        Executor cameraAnalysisExecutor = new CancellableExecutor(Executors.newSingleThreadExecutor());
        ImageAnalysis.Analyzer cameraAnalyzer = this::analyzeImage;

        newImageAnalysis.setAnalyzer(cameraAnalysisExecutor, cameraAnalyzer);

        cameraProvider.bindToLifecycle(this, cameraSelector, imageAnalysis);
    }

    /**
     * Does nothing without a provider. Otherwise it unbinds everything if a preview existed,
     * creates a preview feeding previewView and a low-latency capture use case both sized to the
     * view, and replaces the orientation listener. It then binds preview and capture and stores
     * the Camera used for the torch, focus and the detection gate in analyzeImage.
     */
    public final void bindImageCapture() {
        ProcessCameraProvider provider = cameraProvider;

        if (provider == null) {
            return;
        }
        if (preview != null) {
            provider.unbindAll();
        }
        // The view size is known because startCameraIfPermitted runs from the preview's first
        // layout pass; before layout it would be 0x0.
        Size size = new Size(previewView.getWidth(), previewView.getHeight());

        Preview newPreview = new Preview.Builder().setTargetResolution(size).build();
        preview = newPreview;

        newPreview.setSurfaceProvider(previewView.getSurfaceProvider());

        Size captureSize = new Size(previewView.getWidth(), previewView.getHeight());

        int captureRotation = getWindowManager().getDefaultDisplay().getRotation();

        ImageCapture newImageCapture = new ImageCapture.Builder().setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                .setTargetResolution(captureSize).setTargetRotation(captureRotation).build();

        imageCapture = newImageCapture;

        // The old listener is disabled before it is replaced, so only one keeps writing
        // sheetRotation.
        if (orientationListener != null) {
            orientationListener.disable();
        }
        orientationListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int orientation) {

                // The sensor angle plus the display rotation, taken modulo 360, is sorted into
                // bands around 90, 180, 270 and 0 degrees. Angles between bands leave
                // sheetRotation unchanged, so small tilts near a boundary do not flip it.
                // Orientation 100 with deviceRotation 0 gives -90, and an unknown orientation (-1)
                // with deviceRotation 0 yields -1, which matches no band.
                int degrees = (orientation + ScannerActivity.this.deviceRotation) % 360;
                if (degrees >= 65 && degrees < 115) {
                    ScannerActivity.this.sheetRotation = -90;
                } else if (degrees >= 155 && degrees < 205) {
                    // Near 180 degrees the sign follows the change-method button's current
                    // rotation: 0 or above gives 180, and a negative rotation gives -180.
                    ScannerActivity.this.sheetRotation = ScannerActivity.this.changeMethodButton.getRotation() >= 0 ? 180 : -180;
                } else if (degrees >= 245 && degrees < 295) {
                    ScannerActivity.this.sheetRotation = 90;
                } else if ((degrees >= 0 && degrees < 25) || (degrees >= 335)) {
                    ScannerActivity.this.sheetRotation = 0;
                }
            }
        };
        orientationListener.enable();

        // bindToLifecycle ties these use cases to this activity's lifecycle, so CameraX stops them
        // when the activity stops.
        camera = cameraProvider.bindToLifecycle(this, cameraSelector, preview, imageCapture);
    }

    /**
     * Flips gridState between frame grid and no grid. Any state other than auto mode with the
     * frame grid cancels the hold-still countdown. While saving, only a toast is shown and the
     * icon, frames and overlay are left as they were; otherwise the four frame views are shown
     * exactly when the grid is off, and the overlay is cleared.
     */
    public void toggleScanMethod(Animation fadeAnimation, View view) {
        view.startAnimation(fadeAnimation);

        if (gridState == NO_FRAME_GRID) {
            gridState = FRAME_GRID;
        } else {
            gridState = NO_FRAME_GRID;
        }

        if (this.scanMode != AUTO_MODE || this.gridState != FRAME_GRID) {
            cancelHintTimer(this);
        }

        if (this.isSaving) {
            if (this.toast != null) {
                this.toast.cancel();
            }
            this.toast = AppUtils.makeToast(ScannerActivity.this, R.string.camera_save_img_in_progress_error, Toast.LENGTH_SHORT);
            this.toast.show();
        } else {
            this.changeMethodButton.setImageDrawable(ContextCompat.getDrawable(this, this.gridState == FRAME_GRID ? R.drawable.ic_camera_no_grid : R.drawable.ic_camera_grid));

            this.cameraFrame1.setVisibility(this.gridState == FRAME_GRID ? View.INVISIBLE : View.VISIBLE);
            this.cameraFrame2.setVisibility(this.gridState == FRAME_GRID ? View.INVISIBLE : View.VISIBLE);
            this.cameraFrame3.setVisibility(this.gridState == FRAME_GRID ? View.INVISIBLE : View.VISIBLE);
            this.cameraFrame4.setVisibility(this.gridState == FRAME_GRID ? View.INVISIBLE : View.VISIBLE);

            this.overlayView.clear();
            this.overlayView.invalidate();
        }
    }

    /**
     * Ignored while saving. It launches ScanMiniEditorActivity with the scan and any node ids that
     * were supplied; the result comes back through onActivityResult under
     * MINI_EDITOR_REQUEST_CODE.
     */
    public void openMiniEditor(Animation alphaAnimation, View view) {
        if (this.isSaving) {
            return;
        }

        ScannerActivity.this.pagesCountCard.startAnimation(alphaAnimation);

        Intent miniEditor = new Intent(ScannerActivity.this, ScanMiniEditorActivity.class);

        if (ScannerActivity.this.insertNodeId != -1) {
            miniEditor.putExtra("node_for_add", ScannerActivity.this.insertNodeId);
        }
        if (ScannerActivity.this.saveDestNodeId != -1) {
            miniEditor.putExtra("node_save_dst", ScannerActivity.this.saveDestNodeId);
        }
        miniEditor.putExtra("node", ScannerActivity.this.scanDocument);

        ScannerActivity.this.startActivityForResult(miniEditor, MINI_EDITOR_REQUEST_CODE);
    }

    /**
     * Tap-to-focus on ACTION_DOWN once both the preview and the camera exist. It centres the focus
     * indicator on the touch, restarts a 5-second timer that runs ScannerHideFocusTask, and sends
     * an autofocus and auto-exposure request at that point. It returns true only for taps it
     * handled.
     */
    public boolean onPreviewTouch(View v, MotionEvent event) {

        if (ScannerActivity.this.preview != null && camera != null && event.getAction() == MotionEvent.ACTION_DOWN) {

            Point point = new Point((int) event.getX(), (int) event.getY());

            ScannerActivity.this.focusView.setX(point.x - (ScannerActivity.this.focusView.getWidth() / 2));
            ScannerActivity.this.focusView.setY(point.y - (ScannerActivity.this.focusView.getHeight() / 2));

            ScannerActivity.this.focusView.setVisibility(View.VISIBLE);
            ScannerActivity.this.focusView.startAnimation(ScannerActivity.this.focusAnimation);

            // A cancelled java.util.Timer cannot schedule again, so the previous one is cancelled
            // and purged and a new one is created; this also stops an earlier tap's task from
            // hiding this tap's indicator.
            try {
                if (ScannerActivity.this.autoCancelTimer != null) {
                    ScannerActivity.this.autoCancelTimer.cancel();
                    ScannerActivity.this.autoCancelTimer.purge();
                }
            } catch (Exception e) {
                // nothing to do
            }

            ScannerActivity.this.autoCancelTask = new ScannerHideFocusTask(ScannerActivity.this);

            ScannerActivity.this.autoCancelTimer = new Timer();
            ScannerActivity.this.autoCancelTimer.schedule(ScannerActivity.this.autoCancelTask, 5000);

            float width = ScannerActivity.this.previewView.getWidth();
            float height = ScannerActivity.this.previewView.getHeight();

            // The touch position becomes fractions of the view, and the factory's 1x1 surface
            // makes those fractions the metering coordinates. A tap at (540, 960) in a 1080x1920
            // view gives (0.5, 0.5); 0.15 is the region's size as a share of the surface.
            PointF meteringPointF = new PointF(event.getX() / width, event.getY() / height);

            MeteringPoint meteringPoint = new SurfaceOrientedMeteringPointFactory(1f, 1f).createPoint(meteringPointF.x, meteringPointF.y, 0.15f);

            FocusMeteringAction.Builder actionBuilder = new FocusMeteringAction.Builder(meteringPoint, FocusMeteringAction.FLAG_AF);
            actionBuilder.addPoint(meteringPoint, FocusMeteringAction.FLAG_AE);

            long autoCancelDuration = 5000;

            TimeUnit timeUnit = TimeUnit.MILLISECONDS;

            // The focus and metering action is cancelled after 5000 ms, the same span as the
            // indicator timer.
            actionBuilder.setAutoCancelDuration(autoCancelDuration, timeUnit);

            FocusMeteringAction action = actionBuilder.build();

            // Start metering
            camera.getCameraControl().startFocusAndMetering(action);

            return true;
        }

        return false;
    }

    /**
     * Reads the target node ids, creates a titled empty Scan, records the display rotation and
     * wires every view and listener. Camera start waits for the preview's first layout.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_camera);

        this.insertNodeId = getIntent().getIntExtra("node_for_add", -1);
        this.saveDestNodeId = getIntent().getIntExtra("node_save_dst", -1);

        // On a new instance the field is still null, so a new Scan named with the new-scan title
        // is created here.
        if (this.scanDocument == null) {
            this.scanDocument = new Scan();
            Scan documentNode = this.scanDocument;
            documentNode.name = getString(R.string.new_scan_title);
        }

        // The display rotation constant is mapped to degrees for the orientation listener; an
        // unexpected value leaves 0.
        int rotation = getWindowManager().getDefaultDisplay().getRotation();

        switch (rotation) {
            case Surface.ROTATION_0:
                this.deviceRotation = 0;
                break;
            case Surface.ROTATION_90:
                this.deviceRotation = 90;
                break;
            case Surface.ROTATION_180:
                this.deviceRotation = 180;
                break;
            case Surface.ROTATION_270:
                this.deviceRotation = 270;
                break;
            default:
                break;
        }

        Animation alphaAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.alpha_blink);

        this.changeMethodButton = findViewById(R.id.btn_change_scan_method);
        this.changeMethodButton.setOnClickListener(v -> ScannerActivity.this.toggleScanMethod(alphaAnimation, v));

        findViewById(R.id.layout_auto_mode).setOnClickListener(v -> {
            ScannerActivity.this.scanMode = AUTO_MODE;
            v.startAnimation(alphaAnimation);
            ScannerActivity.this.updateModeLabels();
        });

        this.autoModeText = findViewById(R.id.textView_auto_mode);
        this.autoModeSelector = findViewById(R.id.view_auto_mode_selector);

        findViewById(R.id.layout_manual_mode).setOnClickListener(v -> {
            ScannerActivity.this.scanMode = MANUAL_MODE;
            v.startAnimation(alphaAnimation);
            ScannerActivity.this.updateModeLabels();
        });

        this.manualModeText = findViewById(R.id.textView_manual_mode);
        this.manualModeSelector = findViewById(R.id.view_manual_mode_selector);
        // Auto mode is the default, so only the auto selector starts visible.
        this.manualModeSelector.setVisibility(View.INVISIBLE);

        this.torchButton = findViewById(R.id.btn_torch_state);

        // The torch toggle only acts once a camera is bound; setTorch then updates both the icon
        // and the hardware.
        this.torchButton.setOnClickListener(v -> {
            if (camera != null) {
                ScannerActivity.this.torchButton.startAnimation(alphaAnimation);
                ScannerActivity.this.torchOn = !ScannerActivity.this.torchOn;
                ScannerActivity.this.setTorch(camera);
            }
        });

        // Without a flash the torch button stays visible but ignores taps.
        if (!getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            this.torchButton.setClickable(false);
        }

        this.scanHintCard = findViewById(R.id.cardView_scan_hint);
        this.scanHintCard.getViewTreeObserver().addOnGlobalLayoutListener(new CardRadiusLayoutListener(this));
        this.scanHintText = findViewById(R.id.textView_scan_hint);
        this.cameraFrame1 = findViewById(R.id.view_camera_frame1);
        this.cameraFrame2 = findViewById(R.id.view_camera_frame2);
        this.cameraFrame3 = findViewById(R.id.view_camera_frame3);
        this.cameraFrame4 = findViewById(R.id.view_camera_frame4);
        this.emptyRotatedSheet = findViewById(R.id.view_empty_rotated_sheet);
        // The sheet sits tilted 10 degrees over emptySheet, and the same +10 offset is kept when
        // sheetRotation is applied below.
        this.emptyRotatedSheet.setRotation(10);
        this.emptyRotatedSheet.setOnClickListener(v -> ScannerActivity.this.openMiniEditor(alphaAnimation, v));

        this.emptySheet = findViewById(R.id.view_empty_sheet);
        // The empty sheets, the page-count card and its text all open the mini editor.
        this.emptySheet.setOnClickListener(v -> ScannerActivity.this.openMiniEditor(alphaAnimation, v));
        this.pagesCountText = findViewById(R.id.textView_pages_count);
        this.pagesCountCard = findViewById(R.id.cardView_pages_count);
        this.pagesCountCard.getViewTreeObserver().addOnGlobalLayoutListener(new CardRadiusLayoutListenerAlt(this));
        this.pagesCountCard.setVisibility(View.INVISIBLE);

        this.pagesCountCard.setOnClickListener(v -> ScannerActivity.this.openMiniEditor(alphaAnimation, v));
        this.pagesCountText.setOnClickListener(v -> ScannerActivity.this.openMiniEditor(alphaAnimation, v));

        this.closeButton = findViewById(R.id.btn_close);
        this.closeButton.setOnClickListener(v -> ScannerActivity.this.onBackPressed());

        this.makePhotoButton = findViewById(R.id.btn_make_photo);
        // A tap during a save shows a toast; otherwise a picture is taken only once the capture
        // use case exists.
        this.makePhotoButton.setOnClickListener(v -> {
            v.startAnimation(alphaAnimation);
            if (ScannerActivity.this.isSaving) {
                if (ScannerActivity.this.toast != null) {
                    ScannerActivity.this.toast.cancel();
                }
                ScannerActivity.this.toast = AppUtils.makeToast(ScannerActivity.this, R.string.camera_save_img_in_progress_error, Toast.LENGTH_SHORT);
                ScannerActivity.this.toast.show();
            } else if (ScannerActivity.this.imageCapture != null) {
                ScannerActivity.this.capturePhoto(ScannerActivity.this.imageCapture);
            }
        });

        this.savingProgress = findViewById(R.id.progressBar_scan_saving);
        this.savingProgress.setVisibility(View.INVISIBLE);

        this.pickPhotoButton = findViewById(R.id.btn_pick_photo);
        this.pickPhotoButton.setOnClickListener(v -> {
            v.startAnimation(alphaAnimation);
            if (ScannerActivity.this.isSaving) {
                if (ScannerActivity.this.toast != null) {
                    ScannerActivity.this.toast.cancel();
                }
                ScannerActivity.this.toast = AppUtils.makeToast(ScannerActivity.this, R.string.camera_save_img_in_progress_error, Toast.LENGTH_SHORT);
                ScannerActivity.this.toast.show();
            } else {
                // The gallery import checks the same two permissions as the camera before opening
                // the picker.
                if (!ScannerActivity.this.hasCameraPermissions()) {
                    if (ScannerActivity.this.toast != null) {
                        ScannerActivity.this.toast.cancel();
                        ScannerActivity.this.toast = null;
                    }
                    ScannerActivity.this.toast = AppUtils.makeToast(ScannerActivity.this, R.string.app_storage_access_error, Toast.LENGTH_SHORT);
                    ScannerActivity.this.toast.show();
                    return;
                }

                Intent choosePictureFromGallery = new Intent(Intent.ACTION_PICK);
                choosePictureFromGallery.setType("image/*");
                // Marks the return from the gallery so onStart skips the app-lock check.
                ScannerActivity.this.skipNextStart = true;
                ScannerActivity.this.startActivityForResult(choosePictureFromGallery, PICK_IMAGE_REQUEST_CODE);
            }
        });

        this.overlayView = findViewById(R.id.view_scan_overlay);
        this.previewView = findViewById(R.id.view_finder);
        this.previewView.setOnTouchListener((View v, MotionEvent event) -> ScannerActivity.this.onPreviewTouch(v, event));
        this.focusView = findViewById(R.id.view_camera_focus);
        this.focusView.setVisibility(View.INVISIBLE);
        this.focusAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.focus_scale);

        // sheetRotation is still 0 at this point, so the controls are only reset when the
        // change-method button had another rotation from the layout.
        if (ScannerActivity.this.sheetRotation != ScannerActivity.this.changeMethodButton.getRotation()) {
            ScannerActivity.this.changeMethodButton.setRotation(ScannerActivity.this.sheetRotation);
            ScannerActivity.this.torchButton.setRotation(ScannerActivity.this.sheetRotation);
            ScannerActivity.this.closeButton.setRotation(ScannerActivity.this.sheetRotation);
            ScannerActivity.this.pickPhotoButton.setRotation(ScannerActivity.this.sheetRotation);
            ScannerActivity.this.scanHintCard.setRotation(ScannerActivity.this.sheetRotation);
            ScannerActivity.this.emptyRotatedSheet.setRotation(ScannerActivity.this.sheetRotation + 10);
            ScannerActivity.this.emptySheet.setRotation(ScannerActivity.this.sheetRotation);
            ScannerActivity.this.pagesCountCard.setRotation(ScannerActivity.this.sheetRotation);
        }

        // Hides the page stack and count for the new, empty scan.
        refreshPageCount();

        // Runs once: the listener removes itself, sizes the overlay to the preview and then starts
        // the camera, since the use-case target sizes come from previewView's measured size.
        ScannerActivity.this.previewView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ScannerActivity.this.previewView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                ScannerActivity.this.overlayView.getLayoutParams().width = ScannerActivity.this.previewView.getWidth();
                ScannerActivity.this.overlayView.getLayoutParams().height = ScannerActivity.this.previewView.getHeight();

                ScannerActivity.this.startCameraIfPermitted();
            }
        });
    }

    /**
     * Stops at the first permission not granted, so an empty result of true means every entry in
     * REQUIRED_PERMISSIONS is granted.
     */
    public final boolean hasCameraPermissions() {
        for (String permission : REQUIRED_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }


    /**
     * Skips the lock check once after creation or a gallery return; otherwise it opens
     * AppLockActivity only when app lock is on and the application's lockRequired flag is set.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (this.skipNextStart) {
            this.skipNextStart = false;
            return;
        }
        ScanApp app = (ScanApp) this.getApplication();
        if (app.isAppLockEnabled() && app.lockRequired) {
            Intent showLockScreen = new Intent(this, AppLockActivity.class);
            showLockScreen.putExtra("android.intent.extra.KEY_EVENT", 0);
            showLockScreen.putExtra("android.intent.extra.INITIAL_INTENTS", 1);
            this.startActivity(showLockScreen);
        }
    }

    /**
     * Switches the torch off when the screen stops and resets torchOn, so the icon shows off when
     * the screen returns.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (camera != null) {
            torchOn = false;
            setTorch(camera);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (orientationListener != null) {
            orientationListener.disable();
        }
    }

    /**
     * An interrupted request arrives with empty arrays and is ignored. The grant results are not
     * read; hasCameraPermissions checks the current state instead. On denial the capture button is
     * disabled and a toast explains why.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (permissions.length == 0) {
            return;
        }
        if (requestCode == PERMISSION_REQUEST_CODE) {
            if (hasCameraPermissions()) {
                startCameraIfPermitted();
            } else {
                makePhotoButton.setEnabled(false);
                if (toast != null) {
                    toast.cancel();
                }
                toast = AppUtils.makeToast(getApplicationContext(), getString(R.string.camera_no_access_error), Toast.LENGTH_SHORT);
                toast.show();
            }
        }
    }

    /**
     * While saving only a toast is shown. With pages present a dialog asks first, and its delete
     * button removes the scan through the application before finishing; an empty scan just goes
     * back.
     */
    @Override
    public void onBackPressed() {
        if (this.isSaving) {
            if (this.toast != null) {
                this.toast.cancel();
            }
            this.toast = AppUtils.makeToast(ScannerActivity.this, R.string.camera_save_img_in_progress_error, Toast.LENGTH_SHORT);
            this.toast.show();
        } else if (this.scanDocument.getPageCount() > 0) {
            AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
            dlgBuilder.setTitle(R.string.camera_not_saved_scan_dialog_title);
            dlgBuilder.setMessage(R.string.camera_not_saved_scan_dialog_message);
            dlgBuilder.setPositiveButton(R.string.general_delete, (dialog, id) -> {
                ScannerActivity.this.scanDocument.delete((ScanApp) ScannerActivity.this.getApplication());
                ScannerActivity.this.finish();
            });
            dlgBuilder.setNegativeButton(R.string.general_cancel, null);

            dlgBuilder.setCancelable(true);

            dlgBuilder.create().show();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK_IMAGE_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // Storage access is rechecked after the picker returns, since both permissions are
            // needed to read the chosen image.
            if (!hasCameraPermissions()) {
                if (toast != null) {
                    toast.cancel();
                    toast = null;
                }
                toast = AppUtils.makeToast(this, R.string.app_storage_access_error, Toast.LENGTH_SHORT);
                toast.show();
                return;
            }
            try {
                // Saving is flagged before the image is read so other controls refuse to act; the
                // finally below resets the flag and the progress bar on every exit from this try,
                // including the early returns.
                this.isSaving = true;
                this.scanHintText.setText(R.string.camera_saving_scan);
                this.savingProgress.setVisibility(View.VISIBLE);

                Uri selectedImageUri = data.getData();
                if (selectedImageUri == null) {
                    return;
                }

                ContentResolver resolver = getContentResolver();
                if (resolver == null) {
                    if (this.toast != null) {
                        this.toast.cancel();
                        this.toast = null;
                    }
                    this.toast = AppUtils.makeToast(this, R.string.camera_save_img_error, Toast.LENGTH_SHORT);
                    this.toast.show();
                    return;
                }

                ParcelFileDescriptor parcelFileDescriptor = resolver.openFileDescriptor(selectedImageUri, "r");
                if (parcelFileDescriptor == null) {
                    if (this.toast != null) {
                        this.toast.cancel();
                        this.toast = null;
                    }
                    this.toast = AppUtils.makeToast(this, R.string.camera_save_img_error, Toast.LENGTH_SHORT);
                    this.toast.show();
                    return;
                }

                // The MediaStore orientation column supplies the picked image's rotation in
                // degrees; 0 is kept when the query returns no row.
                String[] orientationProjection = {android.provider.MediaStore.Images.ImageColumns.ORIENTATION};
                int exifRotation = 0;
                Cursor cursor = resolver.query(selectedImageUri, orientationProjection, null, null, null);
                if (cursor != null && cursor.moveToFirst() && cursor.getColumnCount() > 0) {
                    int columnIndex = cursor.getColumnIndex(orientationProjection[0]);
                    exifRotation = cursor.getInt(columnIndex);
                }
                if (cursor != null) {
                    cursor.close();
                }

                // The file is named after the current time in milliseconds under files/scans, the
                // same scheme capturePhoto uses, and any file already at that path is removed
                // first.
                String fileName = System.currentTimeMillis() + ".jpg";
                File scanDst = new File(this.getFilesDir(), "/scans/" + fileName);
                if (scanDst.exists()) {
                    scanDst.delete();
                }

                FileInputStream in = new FileInputStream(parcelFileDescriptor.getFileDescriptor());
                FileOutputStream out = new FileOutputStream(scanDst);

                try {
                    // The picked bytes are copied whole, then decoded and written back as JPEG at
                    // quality 100, and AppUtils.applyRotation gets the MediaStore orientation. If
                    // decoding returns null the raw copy is left as it is.
                    out.getChannel().transferFrom(in.getChannel(), 0, in.getChannel().size());
                    Bitmap scanBitmap = AppUtils.decodeBitmap(scanDst.getAbsolutePath());

                    out.close();
                    in.close();

                    if (scanBitmap != null) {
                        out = new FileOutputStream(scanDst);

                        scanBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                        AppUtils.applyRotation(scanDst, exifRotation, true);

                        out.close();

                        scanBitmap.recycle();
                    }
                } catch (Exception e) {
                    // On any failure both streams and the descriptor are closed and an error toast
                    // is shown; the finally still clears isSaving.
                    out.close();
                    in.close();
                    parcelFileDescriptor.close();
                    if (this.toast != null) {
                        this.toast.cancel();
                    }
                    this.toast = AppUtils.makeToast(this, R.string.camera_save_img_error, Toast.LENGTH_SHORT);
                    this.toast.show();
                    return;
                }
                parcelFileDescriptor.close();

                // The new page gets default edits: color filter 1, brightness and contrast of 50,
                // normal orientation and empty markup. getBitmap(true) is called before the page
                // is added to the scan.
                ScanPage newPage = new ScanPage(this, fileName);

                newPage.colorFilter = new ColorEdit(1);

                byte defaultBrightness = 50;
                newPage.brightness = new BrightnessEdit(defaultBrightness);

                byte defaultContrast = 50;
                newPage.contrast = new ContrastEdit(defaultContrast);

                newPage.exif = new RotateEdit(ExifInterface.ORIENTATION_NORMAL);
                newPage.watermark = new MarkupEdit();

                newPage.getBitmap(true);

                scanDocument.addPage(newPage);

                this.savingProgress.setVisibility(View.INVISIBLE);
                this.refreshPageCount();
                this.isSaving = false;

            } catch (IOException e) {
                this.savingProgress.setVisibility(View.INVISIBLE);
                this.isSaving = false;
            }
            finally {
                this.savingProgress.setVisibility(View.INVISIBLE);
                this.isSaving = false;
            }
        }
        // A non-negative node_for_edit is passed back to this activity's caller, and the screen
        // finishes; otherwise the returned scan replaces the current one and the count is
        // refreshed.
        if (requestCode == ScannerActivity.MINI_EDITOR_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            int nodeForEdit = data.getIntExtra("node_for_edit", -1);
            if (nodeForEdit >= 0) {
                setResult(Activity.RESULT_OK, data);
                finish();
            } else {
                this.scanDocument = data.getParcelableExtra("node");
                this.refreshPageCount();
            }
        }
    }

    /**
     * Marks saving, shows the hint card with the saving text and progress bar, and writes the
     * picture to files/scans/<millis>.jpg on a new single-thread executor.
     * ScannerActivityFileCallback receives the activity, the file and its name for the result.
     */
    public void capturePhoto(ImageCapture imageCapture) {
        this.isSaving = true;
        this.scanHintCard.setVisibility(View.VISIBLE);
        // In auto mode analysis is muted for 2.5 seconds, and any earlier countdown is cancelled
        // first. The tick interval equals the duration, so only onFinish matters.
        if (this.scanMode == AUTO_MODE) {
            this.isHintSuppressed = true;

            if (this.hideHintTimer != null) {
                this.hideHintTimer.cancel();
                this.hideHintTimer = null;
            }
            this.hideHintTimer = new CountDownTimer(2500, 2500) {
                public void onTick(long millisUntilFinished) {
                    // nothing to do
                }

                public void onFinish() {
                    ScannerActivity.this.isHintSuppressed = false;

                    // When the window ends the hint card is hidden only if the user switched to
                    // manual mode in the meantime.
                    if (ScannerActivity.this.scanMode == ScannerActivity.MANUAL_MODE) {
                        ScannerActivity.this.runOnUiThread(() -> ScannerActivity.this.scanHintCard.setVisibility(View.INVISIBLE));
                    }

                    if (ScannerActivity.this.hideHintTimer != null) {
                        ScannerActivity.this.hideHintTimer.cancel();
                        ScannerActivity.this.hideHintTimer = null;
                    }
                }
            }.start();
        }

        this.savingProgress.setVisibility(View.VISIBLE);
        this.scanHintText.setText(R.string.camera_saving_scan);

        String fileName = System.currentTimeMillis() + ".jpg";
        File scanDst = new File(getFilesDir(), "/scans/" + fileName);

        ImageCapture.OutputFileOptions outputOptions = new ImageCapture.OutputFileOptions.Builder(scanDst).build();
        Executor executor = Executors.newSingleThreadExecutor();

        imageCapture.takePicture(outputOptions, executor, new ScannerActivityFileCallback(this, scanDst, fileName));
    }

    /**
     * Shows the page count, and shows the sheets and count card only when the scan has at least
     * one page.
     */
    public final void refreshPageCount() {
        this.pagesCountText.setText(String.valueOf(this.scanDocument.getPageCount()));
        this.emptyRotatedSheet.setVisibility(this.scanDocument.getPageCount() > 0 ? View.VISIBLE : View.INVISIBLE);
        this.emptySheet.setVisibility(this.scanDocument.getPageCount() > 0 ? View.VISIBLE : View.INVISIBLE);
        this.pagesCountCard.setVisibility(this.scanDocument.getPageCount() > 0 ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * While saving only a toast is shown; otherwise the active mode's label turns white, its
     * selector shows and the hint resets to awaiting a document, with the hint card visible only
     * in auto mode.
     */
    public final void updateModeLabels() {
        if (this.isSaving) {
            if (this.toast != null) {
                this.toast.cancel();
            }
            this.toast = AppUtils.makeToast(ScannerActivity.this, R.string.camera_save_img_in_progress_error, Toast.LENGTH_SHORT);
            this.toast.show();
        } else if (this.scanMode == AUTO_MODE) {
            this.autoModeText.setTextColor(Color.WHITE);
            this.manualModeText.setTextColor(ContextCompat.getColor(this, R.color.color_toolbar_tab_inactive));
            this.autoModeSelector.setVisibility(View.VISIBLE);
            this.manualModeSelector.setVisibility(View.INVISIBLE);
            this.scanHintText.setText(R.string.camera_awaiting_document);
            this.scanHintCard.setVisibility(View.VISIBLE);
        } else {
            this.manualModeText.setTextColor(Color.WHITE);
            this.autoModeText.setTextColor(ContextCompat.getColor(this, R.color.color_toolbar_tab_inactive));
            this.autoModeSelector.setVisibility(View.INVISIBLE);
            this.manualModeSelector.setVisibility(View.VISIBLE);
            this.scanHintText.setText(R.string.camera_awaiting_document);
            this.scanHintCard.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Does nothing once a camera is bound. With permissions it gets CameraProviderViewModel scoped
     * to this activity and observes its provider LiveData, so setCameraProvider runs when the
     * provider arrives, or at once if a value is already held. Without permissions it requests
     * both, and the answer comes back through onRequestPermissionsResult.
     */
    public final void startCameraIfPermitted() {
        if (camera != null) {
            return;
        }

        if (this.hasCameraPermissions()) {
            Application application = getApplication();
            CameraProviderViewModel model = new ViewModelProvider(this, ViewModelProvider.AndroidViewModelFactory.getInstance(application))
                    .get(CameraProviderViewModel.class);
            // The LiveData and the provider future are created only once per ViewModel, so a
            // recreated activity reuses the earlier request.
            if (model.cameraProviderData == null) {
                model.cameraProviderData = new MutableLiveData<>();
                ListenableFuture<ProcessCameraProvider> providerFuture = ProcessCameraProvider.getInstance(model.application);
                Runnable onReady = () -> model.onProviderReady(providerFuture);
                Executor mainExecutor = ContextCompat.getMainExecutor(model.application);
                providerFuture.addListener(onReady, mainExecutor);
            }
            model.cameraProviderData.observe(this, this::setCameraProvider);

        } else {
            ActivityCompat.requestPermissions(this, REQUIRED_PERMISSIONS, PERMISSION_REQUEST_CODE);
        }
    }

    /**
     * Sets the torch icon and the hardware torch from torchOn; the caller must have flipped or
     * reset torchOn first.
     */
    public final void setTorch(Camera camera) {
        if (this.torchOn) {
            this.torchButton.setImageDrawable(getDrawable(R.drawable.ic_torch_on));
            camera.getCameraControl().enableTorch(true);
        } else {
            this.torchButton.setImageDrawable(getDrawable(R.drawable.ic_torch_off));
            camera.getCameraControl().enableTorch(false);
        }
    }
}
