/*
 * Scales a bitmap-backed drawable to an exact width and height, stretching each axis on its own.
 * If the target cannot be created, it falls back to the original bitmap.
 */
package com.lorbevia.fansync.utility;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class BitmapUtil {
    private final static String LOG_TAG = "BitmapUtil";

    public static Bitmap resize(Drawable image, int newWidth, int newHeight) {
        // Any drawable that is not a BitmapDrawable fails this cast with a ClassCastException.
        Bitmap bitmap = ((BitmapDrawable) image).getBitmap();
        Bitmap scaleBitmap;

        try {
            scaleBitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
            float ratioX = newWidth / (float) bitmap.getWidth();
            float ratioY = newHeight / (float) bitmap.getHeight();
            float middleX = newWidth / 2.0f;
            float middleY = newHeight / 2.0f;

            Matrix scaleMatrix = new Matrix();
            scaleMatrix.setScale(ratioX, ratioY, middleX, middleY);

            Canvas canvas = new Canvas(scaleBitmap);
            canvas.setMatrix(scaleMatrix);
            // The source is drawn centred on the target and the matrix scales about that centre,
            // so it fills the target. Example: 100x50 into 200x200 is drawn at (50, 75) and scaled
            // by 2 and 4, covering 0 to 200 on both axes.
            canvas.drawBitmap(bitmap, middleX - bitmap.getWidth() / 2, middleY - bitmap.getHeight() / 2, new Paint(Paint.FILTER_BITMAP_FLAG));
        } catch (IllegalArgumentException e) {
            android.util.Log.i(LOG_TAG, e.getMessage() + " newWidth: " + newWidth + ", newHeight: " + newHeight);
            scaleBitmap = bitmap;
        }
        return scaleBitmap;
    }
}
