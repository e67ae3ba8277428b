/*
 * Hosts a full-screen ad that can show a live camera preview under the ad's own view and save
 * photos merged with that view to the device gallery. onCreate takes the ad from the static
 * AdConfig.current, attaches it and its video plugin, and shows an AdFetcher view inside a
 * FrameLayout. openCamera then opens a camera through the inner CameraProxy, builds the preview,
 * starts a periodic autofocus timer and moves the ad view on top of a square preview. takePicture
 * sends the JPEG to onPictureTaken, which combines photo and overlay and hands the result to
 * saveRotatedImage. onStop always calls release, which tears the ad down, clears AdConfig.current
 * and finishes the activity.
 */
package ads.core;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import ad.banner.AdFetcher;
import ad.banner.DeviceInfo2;
import ad.banner.Logger;
import ad.banner.ThreadUtil;
import sdk.ads.api.internal.camera.CameraPreview;
import sdk.ads.api.internal.camera.DefaultImageProcessor;
import sdk.ads.api.internal.camera.ImageProcessor;
import app.video.plugin.FullscreenVideoPlugin;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public final class CameraActivity extends Activity implements Camera.PictureCallback {
    private AdFetcher adView;
    private FrameLayout container;
    private AdConfig ad;
    private FullscreenVideoPlugin controller;
    private CameraPreview preview;
    private CameraProxy cameraProxy;
    private ImageProcessor imageProcessor;
    private Timer timer;
    /**
     * -1 marks that no orientation has been broadcast to the ad yet.
     */
    private int lastOrientation = -1;
    /**
     * Set from the request in openCamera, then reset to whether the camera actually opened has id
     * 1; passed to the image processor.
     */
    private boolean frontCamera = false;

    /**
     * Holds the opened camera and the id it was opened with, so the preview and the caller share
     * one camera.
     */
    private class CameraProxy {
        private Camera camera;
        private static final int FACING_FRONT = 0;
        private static final int FACING_BACK = 0;
        private int cameraId = 0;

        /**
         * On API 9 and later, id 1 is chosen only when a front camera is asked for and the device
         * reports one, otherwise id 0; older APIs use the no-argument open. Any exception is
         * logged and null returned.
         */
        public Camera openCamera(boolean front) {
            DeviceInfo2 deviceinfo = DeviceInfo2.getInstance(getApplicationContext());
            try{
                if(Integer.parseInt(android.os.Build.VERSION.SDK) >= android.os.Build.VERSION_CODES.GINGERBREAD){
                    if(front && deviceinfo.supportsFrontCamera())
                        cameraId = 1;
                    else
                        cameraId = 0;
                    camera = Camera.open(cameraId);
                } else {
                    camera = Camera.open();
                    cameraId = 0;
                    if(camera == null)
                        return null;
                }
                return camera;
            }catch(Exception exception){
                Logger.logError((new StringBuilder("CameraProxy.openCamera() failed due to ")).append(exception.getMessage()).toString());
                return null;
            }
        }

        /**
         * Only writes debug log lines, one per camera, by facing.
         */
        public void logCameras() {
            int count = Camera.getNumberOfCameras();
            for(int id = 0; id < count; id++) {
                android.hardware.Camera.CameraInfo camerainfo = new android.hardware.Camera.CameraInfo();
                Camera.getCameraInfo(id, camerainfo);
                switch(camerainfo.facing){
                case Camera.CameraInfo.CAMERA_FACING_FRONT:
                    Logger.debug("Has front camera");
                    break;

                case Camera.CameraInfo.CAMERA_FACING_BACK:
                    Logger.debug("Has back camera");
                    break;

                default:
                    Logger.debug("Has no camera?");
                    break;
                }
            }
        }

        /**
         * Does nothing if no camera is open; only the JPEG callback is set, so shutter and raw
         * data are not delivered.
         */
        public void takePicture(Camera.PictureCallback picturecallback) {
            if(camera != null)
                camera.takePicture(null, null, picturecallback);
        }

        /**
         * Logs when no camera is open but still returns the last chosen id.
         */
        public int getCameraId() {
            if(camera == null) {
                Logger.logError("Camera is null");
            }
            return cameraId;
        }

        public CameraProxy(){ }
    }

    public CameraActivity(){ }

    /**
     * Inserts the bitmap into the gallery and, when that succeeds, requests a media scan rooted at
     * external storage.
     */
    private void saveToMediaStore(Bitmap bitmap) {
        String imageUrl = MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, "sample-sdk", "hello");
        if(imageUrl != null)
            sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri.parse((new StringBuilder("file://")).append(Environment.getExternalStorageDirectory()).toString())));
    }

    /**
     * On a successful insert, broadcasts a media scan and reads the EXIF orientation using the
     * returned string; for 90, 180 or 270 degrees a rotated, mutable copy is inserted as a second
     * entry. notifyImageSaved runs once per successful insert, even after an IOException; if the
     * insert returns null nothing else happens.
     */
    private void saveRotatedImage(Bitmap bitmap) {
        String imageUrl = MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, "sample-sdk", "hello");
        if(imageUrl != null) {
            sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri.parse((new StringBuilder("file://")).append(Environment.getExternalStorageDirectory()).toString())));
            try {
                int degrees;
                switch((new ExifInterface(imageUrl)).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)){
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        degrees = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        degrees = 270;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        degrees = 180;
                        break;
                    default:
                        degrees = 0;
                        break;
                }
                if(degrees != 0) {
                    Matrix matrix = new Matrix();
                    matrix.preRotate(degrees);
                    // Rotating by 90 or 270 swaps the sides, e.g. 1080x1920 becomes 1920x1080.
                    Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
                    saveToMediaStore(rotated.copy(android.graphics.Bitmap.Config.ARGB_8888, true));
                }
            }
            catch(IOException ioexception) {
                Logger.logError(ioexception.getMessage());
            }
            ad.notifyImageSaved();
        }
    }

    /**
     * The timer is stopped first so no autofocus task runs during teardown. Both AdConfig.current
     * and the local ad views are hidden and cleared; nulling AdConfig.current makes the next
     * onCreate finish at once unless it is set again, and nulling ad makes updateOrientation
     * return early.
     */
    private void release() {
        if(timer != null){
            timer.cancel();
            timer.purge();
        }
        adView.stop();
        adView.setVisibility(View.GONE);
        controller.detach();
        ad.stop();
        ad.release();
        AdConfig.current.getAdView().setVisibility(View.GONE);
        AdConfig.current.getAdView().clearView();
        AdConfig.current = null;
        ad.getAdView().setVisibility(View.GONE);
        ad.getAdView().clearView();
        ad = null;
        finish();
    }

    /**
     * Sends an orientationchange event into the ad view only when the ad's orientation differs
     * from the last one sent.
     */
    private void updateOrientation() {
        if(ad == null)
            return;
        int orientation = ad.getOrientation();
        if(orientation != lastOrientation) {
            ad.getAdView().evaluate((new StringBuilder("EventHandler.broadcastEvent('orientationchange', ")).append(ad.getOrientation()).append(");").toString());
            lastOrientation = orientation;
        }
    }

    /**
     * Maps display rotation to a screen orientation, using the pixel sizes to tell the device's
     * natural orientation. Example: a phone at ROTATION_90 with 1920x1080 has width > height, so
     * the first switch gives LANDSCAPE; a tablet at ROTATION_90 reporting 800x1280 fails both
     * tests and the second switch gives PORTRAIT.
     */
    private int computeOrientation() {
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int width = displaymetrics.widthPixels;
        int height = displaymetrics.heightPixels;
        // Device whose natural orientation is portrait
        if((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && height > width
            || (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && width > height)
            switch(rotation) {
                case Surface.ROTATION_0:
                    return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                case Surface.ROTATION_90:
                    return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                case Surface.ROTATION_180:
                    return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                case Surface.ROTATION_270:
                    return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                default:
                    return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            }
        // Device whose natural orientation is landscape
        switch(rotation) {
            case Surface.ROTATION_0:
                return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            case Surface.ROTATION_90:
                return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            case Surface.ROTATION_180:
                return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            case Surface.ROTATION_270:
                return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
            default:
                return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        }
    }

    /**
     * Runs on the main thread because it changes the view tree. applyRotation is called last so
     * the orientation is locked once the preview is in place.
     */
    private void layoutPreview() {
        ThreadUtil.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Square preview, sized from the screen width
                int width = getResources().getDisplayMetrics().widthPixels;
                // For a 1080-pixel-wide screen the preview is 1080x1080, centred.
                int height = getResources().getDisplayMetrics().widthPixels;
                // A view can have only one parent, so adView must leave the container before
                // joining the new layout.
                container.removeView(adView);
                RelativeLayout relativelayout = new RelativeLayout(CameraActivity.this);
                RelativeLayout.LayoutParams layoutparams = new RelativeLayout.LayoutParams(width, height);
                layoutparams.addRule(RelativeLayout.CENTER_IN_PARENT);
                relativelayout.addView(preview, layoutparams);
                // The ad view, added after the preview, is drawn on top of it
                // across the whole area.
                layoutparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                relativelayout.addView(adView, layoutparams);
                container.addView(relativelayout);
                applyRotation();
            }

        });
    }

    /**
     * Hands orientation back to the sensor.
     */
    private void unlockOrientation() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    /**
     * Locks the requested orientation to the one the screen is in now.
     */
    public void applyRotation() {
        setRequestedOrientation(computeOrientation());
    }

    /**
     * After requesting the new orientation, broadcasts it to the ad if it changed.
     */
    public void setOrientation(int orientation) {
        setRequestedOrientation(orientation);
        updateOrientation();
    }

    /**
     * If the camera cannot be opened the method returns early, leaving preview null and no timer,
     * so nothing is shown and takePicture does nothing.
     */
    public void openCamera(boolean front) {
        frontCamera = front;
        cameraProxy = new CameraProxy();
        Camera camera = cameraProxy.openCamera(frontCamera);
        if(camera == null)
            return;
        // Falls back to false when a front camera was asked for but id 0 was opened.
        frontCamera = cameraProxy.getCameraId() == 1;
        preview = new CameraPreview(this, camera, cameraProxy.getCameraId());
        timer = new Timer();
        // Runs on the Timer's own thread: first after 500 ms, then every 2000 ms until release or
        // onBackPressed cancels it.
        timer.scheduleAtFixedRate(new TimerTask() {

            @Override
            public void run() {
                if(preview != null)
                    preview.autoFocus();
            }
        }, 500L, 2000L);
        imageProcessor = new DefaultImageProcessor();
        layoutPreview();
    }

    /**
     * The JPEG result arrives in onPictureTaken.
     */
    public void takePicture() {
        if(cameraProxy != null)
            cameraProxy.takePicture(this);
    }

    /**
     * Stops autofocus, leaves fullscreen and closes the ad; super is not called, so the activity
     * is not finished here.
     */
    @Override
    public void onBackPressed() {
        if(timer != null){
            timer.cancel();
            timer.purge();
        }
        controller.exitFullscreen();
        ad.close();
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        updateOrientation();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        // The theme is set before super.onCreate so it applies to the window being created.
        setTheme(android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        super.onCreate(bundle);
        if(AdConfig.current == null) {
            finish();
            return;
        }
        ad = AdConfig.current;
        controller = ad.videoPlugin;
        ad.attach(this);
        controller.attach(this);
        adView = new AdFetcher(this, ad);
        container = new FrameLayout(this);
        updateOrientation();
        // FLAG_HARDWARE_ACCELERATED is available from API 11.
        if(Integer.parseInt(android.os.Build.VERSION.SDK) >= android.os.Build.VERSION_CODES.HONEYCOMB)
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        // The ad view sits in the container before the video plugin receives it and before it
        // becomes the content view.
        container.addView(adView);
        controller.setContainer(container);
        setContentView(container);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Undoes the orientation lock set by applyRotation.
     */
    @Override
    protected void onPause() {
        super.onPause();
        unlockOrientation();
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        try{
            camera.startPreview();
        }catch(Exception exception){
            exception.printStackTrace();
            onBackPressed();
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        bitmap = imageProcessor.process(bitmap, frontCamera, getResources().getConfiguration().orientation);
        // The ad's root view is captured from its drawing cache as the overlay.
        View view = adView.getRootView();
        Bitmap viewBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(viewBitmap);
        view.draw(canvas);
        view.setDrawingCacheEnabled(true);
        Bitmap overlay = Bitmap.createBitmap(view.getDrawingCache());
        view.setDrawingCacheEnabled(false);
        // Stretched to the overlay's size without keeping aspect, e.g. a 3264x2448 photo becomes
        // 1080x1920.
        Bitmap photo = Bitmap.createScaledBitmap(bitmap, overlay.getWidth(), overlay.getHeight(), true);
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        Bitmap combined = Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        Canvas combinedCanvas = new Canvas(combined);
        Matrix matrix = new Matrix();
        // The photo is drawn first and the overlay on top, both at the origin.
        combinedCanvas.drawBitmap(photo, matrix, null);
        combinedCanvas.drawBitmap(overlay, matrix, null);
        saveRotatedImage(combined);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if(!ad.isActive())
            ad.close();
        release();
    }


}
