/*
 * Hands out profile bitmaps by key, first from BitmapCache and then from a private JPEG file, and
 * queues keys whose copy is missing, unreadable or older than CACHE_HOURS. One DownloadTask at a
 * time drains the queue on a background thread through ProfileImageLoader.fetchImage. It saves
 * each result with BitmapCache.saveToDisk, which also fills the memory cache, and then tells the
 * listener. The queue, per-key fetch times, loading flag and lastLoadTime are shared between
 * loadImage on the caller's thread and the task; raw keys are queued and fetched, while
 * AppUtils.toCacheKey forms name cache entries and files.
 */
package com.ralnovio.reversiworld.utils;

import static com.ralnovio.reversiworld.AppConstants.LOGGING_ENABLED;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.ralnovio.reversiworld.api.ProfileImageLoader;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImageLoader {
    public static final String JPG_EXTENSION = ".jpg";
    private static final String TAG = "i";
    /**
     * Age in hours after which a cached or saved image is fetched again, and also the minimum gap
     * between two batches started for stale keys.
     */
    private static final double CACHE_HOURS = 12;
    private final Context context;
    private ImageLoadListener listener = null;
    /**
     * Maps a raw key to the start time of the batch that last tried to fetch it, recorded even
     * when the fetch returned nothing.
     */
    private final Map<String, Long> timestamps = Collections.synchronizedMap(new HashMap<String, Long>());
    private final List<String> pendingNames = Collections.synchronizedList(new ArrayList<String>());
    protected boolean loading = false;
    private long lastLoadTime = 0;

    /**
     * Taken from the default shared preference enable_encryption, true when unset, and passed to
     * every fetch.
     */
    private boolean encryptionEnabled = true;

    public interface ImageLoadListener {
        void onImageLoaded(String key);
        void onImageFailed(String key);
    }

    public ImageLoader(Context context) {
        this.context = context;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        encryptionEnabled = sp.getBoolean("enable_encryption", true);
    }

    public ImageLoader(Context context, ImageLoadListener listener) {
        this.context = context;
        this.listener = listener;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        encryptionEnabled = sp.getBoolean("enable_encryption", true);
    }

    /**
     * While a task runs, loading makes this return at once and a newly queued key waits for the
     * running or a later batch. For example, after a batch started at 10:00, a stale key queued at
     * 15:00 is 5 hours in and waits.
     */
    private void scheduleDownload() {
        synchronized (this) {
            if (loading) return;
            loading = true;
            if (lastLoadTime > 0) {
                long currTime = System.currentTimeMillis();
                long diff = currTime - lastLoadTime;
                double hours = diff / (double) (1000 * 60 * 60);
                // Within CACHE_HOURS of the last batch stale keys wait; a first-seen key resets
                // lastLoadTime in loadImage to start at once.
                if (hours < CACHE_HOURS) {
                    loading = false;
                    return;
                }
            }
            // This batch start time also becomes the timestamp stored for every key the task
            // fetches.
            lastLoadTime = DateUtils.utcCalendar().getTimeInMillis();
            new DownloadTask(this).execute();
        }
    }

    private void notifyLoaded(String key) {
        if (listener != null) {
            listener.onImageLoaded(key);
        }
    }

    private void notifyFailed(String key) {
        if (listener != null) {
            listener.onImageFailed(key);
        }
    }

    /**
     * Returns a usable bitmap or null; a stale bitmap from memory is still returned while its
     * refresh is queued, and the listener gets onImageLoaded once a new copy is saved.
     */
    public Bitmap loadImage(String cacheKey) {
        String cleanCacheKey = AppUtils.toCacheKey(cacheKey);
        Bitmap bitmap = BitmapCache.getInstance().getFromCache(
                cleanCacheKey);
        if (bitmap != null) {
            // With neither a recorded fetch time nor a file, this default lies far more than
            // CACHE_HOURS before any current clock, so the bitmap counts as stale.
            Long modTime = 999999999L;
            if (timestamps.containsKey(cacheKey)) {
                modTime = timestamps.get(cacheKey);
            } else {
                File fileLoc = context.getFileStreamPath(cleanCacheKey+JPG_EXTENSION);
                if (fileLoc != null && fileLoc.exists()) {
                    modTime = fileLoc.lastModified();
                }
            }
            Date mod = new Date(modTime);
            long diff =
                    System.currentTimeMillis() - mod.getTime();
            double hours = diff
                    / (double) (1000 * 60 * 60);
            if (hours >= CACHE_HOURS) {
                if (LOGGING_ENABLED) Log.d(TAG, "it's old");
                if (!pendingNames.contains(cacheKey)) {
                    pendingNames.add(cacheKey);
                }
            } else {
                return bitmap;
            }
        } else {

            File fileLoc = context.getFileStreamPath(cleanCacheKey+JPG_EXTENSION);
            if (fileLoc != null && fileLoc.exists()) {
                Long modTime = fileLoc.lastModified();
                Date mod = new Date(modTime);
                long diff =
                        System.currentTimeMillis()
                                - mod.getTime();
                double hours = diff / (double) (1000 * 60 * 60);
                if (hours >= CACHE_HOURS) {
                    // A key already queued returns null without scheduling again, leaving its
                    // queue entry to the running or a later batch.
                    if (pendingNames.contains(cacheKey)) {
                        return null;
                    }
                    pendingNames.add(cacheKey);
                } else {
                    try {
                         bitmap = BitmapFactory.decodeFile(fileLoc.getAbsolutePath());
                    } catch (OutOfMemoryError ex) {
                        if (LOGGING_ENABLED) ex.printStackTrace();
                    }
                    if (bitmap != null) {
                        BitmapCache.getInstance().putInCache(cleanCacheKey, bitmap);
                        return bitmap;
                    } else {
                        if (!pendingNames.contains(cacheKey)) {
                            pendingNames.add(cacheKey);
                        }
                    }
                }
            } else {
                if (pendingNames.contains(cacheKey)) {
                    return null;
                }

                // Clearing lastLoadTime lifts the wait in scheduleDownload, though a batch still
                // running blocks a new one.
                lastLoadTime = 0;
                pendingNames.add(cacheKey);
            }
        }
        scheduleDownload();

        return bitmap;
    }

    /**
     * Holds the loader only weakly, so a queued or running task does not keep it alive; once it is
     * collected the task does nothing.
     */
    private static class DownloadTask extends AsyncTask<String, String, String> {
        private final WeakReference<ImageLoader> owner;

        public DownloadTask(ImageLoader owner) {
            this.owner = new WeakReference<ImageLoader>(owner);
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... strings) {
            ImageLoader owner = this.owner.get();
            if (owner == null) {
                return null;
            }

            if (LOGGING_ENABLED) Log.d(TAG, "Start Load images in background");
            // Takes keys oldest first and checks the size again on each pass, so keys queued while
            // the loop runs join this batch.
            while (owner.pendingNames.size() > 0) {
                String cacheKey = owner.pendingNames.remove(0);
                Bitmap bitmap = ProfileImageLoader
                        .getInstance().fetchImage(cacheKey, owner.encryptionEnabled);
                owner.timestamps.remove(cacheKey);
                owner.timestamps.put(cacheKey, owner.lastLoadTime);
                if (bitmap != null) {
                    if (LOGGING_ENABLED) Log.d(TAG, "Server image found");
                    // The listener is called here on the background thread, and only after a
                    // successful save; a null fetch leaves the old file and memory entry
                    // unchanged.
                    if (BitmapCache.getInstance().saveToDisk(owner.context, AppUtils.toCacheKey(cacheKey), bitmap)) {
                        owner.notifyLoaded(cacheKey);
                    }
                }
            }
            owner.loading = false;
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            ImageLoader owner = this.owner.get();
            if (owner == null) {
                return;
            }
            // Cleared again on the main thread once the batch has ended.
            owner.loading = false;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
        }
    }
}
