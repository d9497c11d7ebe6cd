// Replaces CropImageView of the unserved com.theartofdev.edmodo.cropper library; own code written
// from its callers.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Shows a picture with a crop window over it. A touch moves the window's edge nearest to it.
 */
public class CropImageView extends ImageView {

    /**
     * Accepted for the callers; this view draws no guidelines.
     */
    public enum Guidelines {
        OFF
    }

    private Bitmap bitmap;
    // in the bitmap's pixels
    private final RectF window = new RectF();
    private int edge;
    private final Paint dim = new Paint();
    private final Paint frame = new Paint();

    public CropImageView(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
        dim.setColor(Color.argb(160, 0, 0, 0));
        frame.setColor(Color.WHITE);
        frame.setStyle(Paint.Style.STROKE);
        frame.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    /**
     * Shows the bitmap with a crop window inset by paddingRatio of its width and height.
     */
    public void setImage(Bitmap bitmap, float paddingRatio) {
        this.bitmap = bitmap;
        setImageBitmap(bitmap);
        float dx = bitmap.getWidth() * paddingRatio;
        float dy = bitmap.getHeight() * paddingRatio;
        window.set(dx, dy, bitmap.getWidth() - dx, bitmap.getHeight() - dy);
    }

    public Bitmap getCroppedImage() {
        int left = Math.round(window.left);
        int top = Math.round(window.top);
        return Bitmap.createBitmap(bitmap, left, top, Math.round(window.right) - left, Math.round(window.bottom) - top);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        RectF shown = new RectF(window);
        getImageMatrix().mapRect(shown);
        canvas.drawRect(0, 0, getWidth(), shown.top, dim);
        canvas.drawRect(0, shown.bottom, getWidth(), getHeight(), dim);
        canvas.drawRect(0, shown.top, shown.left, shown.bottom, dim);
        canvas.drawRect(shown.right, shown.top, getWidth(), shown.bottom, dim);
        canvas.drawRect(shown, frame);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Matrix toBitmap = new Matrix();
        getImageMatrix().invert(toBitmap);
        float[] point = {event.getX(), event.getY()};
        toBitmap.mapPoints(point);
        float x = Math.max(0, Math.min(bitmap.getWidth(), point[0]));
        float y = Math.max(0, Math.min(bitmap.getHeight(), point[1]));
        // edges: 0 left, 1 top, 2 right, 3 bottom
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            float[] distances = {Math.abs(x - window.left), Math.abs(y - window.top), Math.abs(x - window.right), Math.abs(y - window.bottom)};
            edge = 0;
            for (int i = 1; i < distances.length; i++) {
                if (distances[i] < distances[edge]) {
                    edge = i;
                }
            }
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // The window keeps at least a tenth of the picture each way.
            float minWidth = bitmap.getWidth() / 10f;
            float minHeight = bitmap.getHeight() / 10f;
            if (edge == 0) {
                window.left = Math.min(x, window.right - minWidth);
            } else if (edge == 1) {
                window.top = Math.min(y, window.bottom - minHeight);
            } else if (edge == 2) {
                window.right = Math.max(x, window.left + minWidth);
            } else {
                window.bottom = Math.max(y, window.top + minHeight);
            }
            invalidate();
        }
        return true;
    }
}
