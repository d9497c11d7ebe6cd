/*
 * Draws a crop guide over whatever lies beneath it. It draws either a red outline around a centred
 * rectangle of the current crop size, or a translucent black shade over everything outside that
 * rectangle. The style is fixed at construction, the size arrives through set, and nothing is
 * drawn while no size has been set.
 */
package dk.melrenor.helmut;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import dk.melrenor.filmimageprocessing.capture.CropSize;

public class GuidelineView extends View {

    public enum GuidelineType { RED_BORDER, DARK_OVERLAY }

    private CropSize cropSize;
    private Paint paint = new Paint();
    private GuidelineType guidelineType;

    public GuidelineView(Context context, GuidelineType guidelineType) {

        super(context);

        this.guidelineType = guidelineType;

        if (guidelineType == GuidelineType.RED_BORDER) {
            paint.setColor(Color.RED);
            paint.setStrokeWidth(5);

        } else if (guidelineType == GuidelineType.DARK_OVERLAY) {

            paint.setColor(Color.BLACK);
            // An alpha of 100 out of 255 leaves the picture below visible through the shade.
            paint.setAlpha(100);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {

        if (cropSize != null) {

            // The rectangle is centred, so a 1080 by 1920 view with an 800 by 600 crop gives left
            // 140 and top 660.
            int left = (getWidth() - cropSize.getWidth()) / 2;
            int top = (getHeight() - cropSize.getHeight()) / 2;

            if (guidelineType == GuidelineType.RED_BORDER) {

                canvas.drawLine(left, top, left + cropSize.getWidth(), top, paint);
                canvas.drawLine(left, top + cropSize.getHeight(), left + cropSize.getWidth(), top + cropSize.getHeight(), paint);
                canvas.drawLine(left, top, left, top + cropSize.getHeight(), paint);
                canvas.drawLine(left + cropSize.getWidth(), top, left + cropSize.getWidth(), top + cropSize.getHeight(), paint);

            } else if (guidelineType == GuidelineType.DARK_OVERLAY) {

                // The left and right strips run the full height. The top and bottom pieces fill
                // only the crop's columns between them, so no area is shaded twice.
                canvas.drawRect(0, 0,            left,      getHeight(),      paint);
                canvas.drawRect(left + cropSize.getWidth(), 0, getWidth(), getHeight(), paint);
                canvas.drawRect(left, 0, left + cropSize.getWidth(),     top,       paint);
                canvas.drawRect(left, top + cropSize.getHeight(), left + cropSize.getWidth(), getHeight(), paint);
            }
        }
    }

    /**
     * The new size takes effect the next time the view draws.
     */
    public void set(CropSize cropSize) {
        this.cropSize = cropSize;
    }


}
