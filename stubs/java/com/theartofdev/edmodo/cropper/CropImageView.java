/*
 * Stand-in for Android Image Cropper's CropImageView (com.theartofdev.edmodo.cropper, not served),
 * with the members the app calls. The view shows a bitmap with a crop window of a fixed aspect ratio, as large as the
 * image allows and centred; dragging moves the window, and getCroppedImage cuts it out.
 */
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class CropImageView extends View {

    /** ON draws the rule-of-thirds lines in the crop window (the only value called). */
    public enum Guidelines {
        ON
    }

    /** The Uri of the cropped image. */
    public static class CropResult {
        /**
         * Only the Uri is kept here, whereas the library's CropResult also carries the cropped
         * bitmap, any error, the crop rectangle and the rotation.
         */
        private final Uri uri;

        CropResult(Uri uri) {
            this.uri = uri;
        }

        public Uri getUri() {
            return uri;
        }
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap bitmap;
    /** The crop window in bitmap pixels. */
    private final Rect crop = new Rect();
    private int aspectX = 1;
    private int aspectY = 1;
    private boolean guidelines;
    private float lastX;
    private float lastY;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        resetCrop();
    }

    /**
     * The window here always keeps an aspect ratio, 1:1 until this is called, whereas the
     * library's window has a free ratio unless it is fixed.
     */
    void setAspectRatio(int x, int y) {
        aspectX = x;
        aspectY = y;
        resetCrop();
    }

    void setGuidelines(boolean on) {
        guidelines = on;
        invalidate();
    }

    /** The part of the image inside the crop window. */
    Bitmap getCroppedImage() {
        return Bitmap.createBitmap(bitmap, crop.left, crop.top, crop.width(), crop.height());
    }

    private void resetCrop() {
        if (bitmap != null) {
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            int cw = Math.min(w, (int) ((long) h * aspectX / aspectY));
            int ch = Math.min(h, (int) ((long) cw * aspectY / aspectX));
            crop.set((w - cw) / 2, (h - ch) / 2, (w - cw) / 2 + cw, (h - ch) / 2 + ch);
        }
        invalidate();
    }

    /** Bitmap-to-view scale that fits the whole image in the view. */
    private float scale() {
        return Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        float s = scale();
        float dx = (getWidth() - bitmap.getWidth() * s) / 2;
        float dy = (getHeight() - bitmap.getHeight() * s) / 2;
        RectF image = new RectF(dx, dy, dx + bitmap.getWidth() * s, dy + bitmap.getHeight() * s);
        RectF window = new RectF(dx + crop.left * s, dy + crop.top * s, dx + crop.right * s, dy + crop.bottom * s);
        canvas.drawBitmap(bitmap, null, image, paint);
        paint.setColor(0x99000000);
        canvas.drawRect(image.left, image.top, image.right, window.top, paint);
        canvas.drawRect(image.left, window.bottom, image.right, image.bottom, paint);
        canvas.drawRect(image.left, window.top, window.left, window.bottom, paint);
        canvas.drawRect(window.right, window.top, image.right, window.bottom, paint);
        paint.setColor(0xFFFFFFFF);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        canvas.drawRect(window, paint);
        if (guidelines) {
            paint.setStrokeWidth(1);
            for (int i = 1; i < 3; i++) {
                canvas.drawLine(window.left + window.width() * i / 3, window.top, window.left + window.width() * i / 3, window.bottom, paint);
                canvas.drawLine(window.left, window.top + window.height() * i / 3, window.right, window.top + window.height() * i / 3, paint);
            }
        }
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Dragging here only moves the window and keeps it inside the bitmap, whereas the library also
     * lets the user resize it by its corners and edges.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) {
            return false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            float s = scale();
            int moveX = (int) ((event.getX() - lastX) / s);
            int moveY = (int) ((event.getY() - lastY) / s);
            moveX = Math.max(-crop.left, Math.min(bitmap.getWidth() - crop.right, moveX));
            moveY = Math.max(-crop.top, Math.min(bitmap.getHeight() - crop.bottom, moveY));
            crop.offset(moveX, moveY);
            lastX += moveX * s;
            lastY += moveY * s;
            invalidate();
        } else if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            lastX = event.getX();
            lastY = event.getY();
        }
        return true;
    }
}
