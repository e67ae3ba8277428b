/*
 * Holds one process-wide LRU memory cache of bitmaps keyed by cache-key strings, weighed in
 * kilobytes against an eighth of the maximum heap, plus helpers around it. decodeSampled and
 * decodeFile read image files, and loadThumbnail shrinks one to a 100-pixel square. saveToDisk
 * writes a bitmap as a private JPEG named after its key and, when compression succeeds, puts it in
 * the memory cache. setAvatarInList later looks that key up through AppUtils.toCacheKey and shows
 * the bitmap, or the user icon from DrawableCache, in the list row tagged with the matching id.
 */
package com.ralnovio.reversiworld.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.collection.LruCache;

import com.ralnovio.reversiworld.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapCache {
    private static final String JPG_EXTENSION = ".jpg";

    /**
     * Read once when the single instance is built; these instance fields are set before the
     * constructor body runs, so cacheSize is ready when the cache is created.
     */
    final int maxCacheKb = (int) (Runtime.getRuntime().maxMemory() / 1024);

    // Use 1/8th of the available memory for this memory cache.
    final int cacheSize = maxCacheKb / 8;

    /**
     * Static but assigned by the private constructor, which runs only from the static block, so
     * every caller shares this one cache.
     */
    private static LruCache<String, Bitmap> bitmapCache;

    private static final BitmapCache instance;

    private static final int THUMB_SIZE = 100;

    static {
        instance = new BitmapCache();
    }

    private BitmapCache() {
        bitmapCache = new LruCache<String, Bitmap>(
                cacheSize) {
            // Weighs each entry in kilobytes to match cacheSize; for example, a 100x100 ARGB_8888
            // bitmap has 400 row bytes, so 400 * 100 / 1024 = 39.
            @Override
            protected int sizeOf(String key,
                                 Bitmap value) {
                return value.getRowBytes()
                        * value.getHeight() / 1024;
            }
        };
    }

    /**
     * Decodes in two passes: the first reads only the dimensions, and the second decodes with a
     * power-of-two sample size so the longer side lands near THUMB_SIZE. Returns null when the
     * file cannot be opened or read, and when decodeStream finds no image.
     */
    public static Bitmap decodeSampled(final File imageFile) {
        Bitmap decoded = null;
        try {
            // Decode image size
            BitmapFactory.Options options;
            options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            FileInputStream fis;
            fis = new FileInputStream(imageFile);
            BitmapFactory
                    .decodeStream(fis, null, options);
            fis.close();

            // The exponent is log base 2 of the longer side over THUMB_SIZE, rounded, so the
            // result is the nearest power of two. For example, 800 gives exponent 3, scale 8 and a
            // 100-pixel side, while 300 gives 1.58 rounded to 2, scale 4 and a 75-pixel side.
            int scale = 1;
            if (options.outHeight > THUMB_SIZE || options.outWidth > THUMB_SIZE) {
                scale = (int) Math.pow(
                        2,
                        Math.round(Math.log(THUMB_SIZE
                                / (double) Math.max(
                                options.outHeight,
                                options.outWidth))
                                / Math.log(0.5)));
            }

            // Decode with inSampleSize
            BitmapFactory.Options sampledOptions;
            sampledOptions = new BitmapFactory.Options();
            sampledOptions.inSampleSize = scale;
            fis = new FileInputStream(imageFile);
            decoded = BitmapFactory.decodeStream(fis,
                    null, sampledOptions);
            fis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return decoded;
    }

    public static BitmapCache getInstance() {
        return instance;
    }

    public Bitmap loadThumbnail(final Context context,
                                final String imageFileName, String filepath) {
        Bitmap decoded = decodeSampled(new File(
                filepath));
        // A missing or undecodable file gives no thumbnail.
        if (decoded == null) {
            return null;
        }
        // Each side is scaled on its own, so any input becomes THUMB_SIZE square without keeping
        // the aspect ratio. For example, 400x200 scales by 0.25 and 0.5.
        int bitmapWidth = decoded.getWidth();
        int bitmapHeight = decoded.getHeight();
        int width = THUMB_SIZE;
        int height = THUMB_SIZE;

        float scaleWidth = ((float) width)
                / bitmapWidth;
        float scaleHeight = ((float) height)
                / bitmapHeight;
        // CREATE A MATRIX FOR THE
        // MANIPULATION
        Matrix matrix = new Matrix();
        // RESIZE THE BIT MAP
        matrix.postScale(scaleWidth, scaleHeight);

        // RECREATE THE NEW BITMAP
        decoded = Bitmap.createBitmap(decoded,
                0, 0, bitmapWidth, bitmapHeight, matrix,
                true);
        return decoded;
    }

    /**
     * Decodes the whole file at full resolution with no sampling, so a large image costs its full
     * size in memory; null when the file cannot be opened or decoded.
     */
    public Bitmap decodeFile(File file){
        Bitmap bitmap = null;
        try {
            FileInputStream fis;
            fis = new FileInputStream(file);
            bitmap = BitmapFactory.decodeStream(fis, null, null);
            fis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    public void clearCache() {
        bitmapCache.evictAll();
    }

    /**
     * Updates only the first child whose tag equals currId; RankingRowViews sets that tag to the
     * player's email. The avatar side is 60 dp times a screen-size factor, so density 2.0 on an
     * extra-large screen gives 2.0 * 60 * 1.2 = 144 pixels.
     */
    public void setAvatarInList(Activity activity, LinearLayout listLayout, String currId) {
        DisplayMetrics dm = AppUtils.getDisplayMetrics(activity);
        int size = 60;
        double scale = 1.0;
        if (listLayout == null) return;
        for (int i = 0; i < listLayout.getChildCount(); ++i) {
            View row = listLayout.getChildAt(i);
            String rowId = (String) row.getTag();
            if (rowId != null && rowId.equals(currId)) {
                final ImageView iconImage = (ImageView) row
                        .findViewById(R.id.image);
                if (iconImage != null) {
                    ViewGroup.LayoutParams lp = iconImage.getLayoutParams();

                    if (AppUtils.isExtraLarge(activity)) {
                        scale = 1.2;
                    } else if (AppUtils.isLarge(activity)) {
                        scale = 1.1;
                    }
                    lp.height = (int) ((dm.density
                            * size) * scale);
                    lp.width = (int) ((dm.density
                            * size) * scale);
                    iconImage.setLayoutParams(lp);
                    // Uses AppUtils.toCacheKey(currId), the key form ImageLoader caches under, and
                    // falls back to the shared user icon.
                    Bitmap avatar = BitmapCache
                            .getInstance()
                            .getFromCache(
                                    AppUtils.toCacheKey(currId));
                    if (avatar != null) {
                        iconImage.setImageBitmap(avatar);
                    } else {
                        iconImage.setImageDrawable(DrawableCache.getInstance().getDrawable(activity, DrawableCache.userIcon));
                    }
                    iconImage.requestFocus();
                }
                break;
            }
        }
    }

    public void removeFromCache(String cacheKey) {
        bitmapCache.remove(cacheKey);
    }

    public void putInCache(String cacheKey, Bitmap bitmap) {
        bitmapCache.put(cacheKey, bitmap);
    }

    /**
     * Writes a full-quality JPEG named cacheKey plus .jpg in the app's private files, the name
     * ImageLoader.loadImage reads back. Returns false only when an exception or OutOfMemoryError
     * is thrown.
     */
    public boolean saveToDisk(Context context, String cacheKey, Bitmap bitmap) {
        try {
            FileOutputStream fos = context.openFileOutput(cacheKey+JPG_EXTENSION, Context.MODE_PRIVATE);
            if (bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)) {
                BitmapCache.getInstance().putInCache(
                        cacheKey, bitmap);
            }

            fos.close();
            return true;
        } catch (Exception e) {
            return false;
        } catch (OutOfMemoryError ex) {
            return false;
        }
    }

    public Bitmap getFromCache(String cacheKey) {
        return bitmapCache.get(cacheKey);
    }
}
