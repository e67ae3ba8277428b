/*
 * Computes a bitmap's pixel memory as row stride times row count.
 */
package app.util;

import android.graphics.Bitmap;

public class BitmapSize {
    public static int sizeOf(Bitmap bitmap) {
        return bitmap.getRowBytes() * bitmap.getHeight();
    }
}
