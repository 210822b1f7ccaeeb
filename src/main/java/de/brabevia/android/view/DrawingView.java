package de.brabevia.android.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import de.brabevia.android.util.UiHelper;

/**
 * A white surface the user draws on with a finger, in black strokes, for example a signature.
 * Finished strokes are kept in a bitmap; the stroke being drawn is a path on top of it. The
 * background is painted in onDraw, so the drawing cache comes out white where nothing was drawn
 * (a JPEG made from a transparent cache would be black).
 */
public class DrawingView extends View {

    private static final int STROKE_WIDTH_DP = 3;

    private final Paint strokePaint;
    private final Paint bitmapPaint = new Paint(Paint.DITHER_FLAG);
    private final Path currentPath = new Path();

    private Bitmap strokesBitmap;
    private Canvas strokesCanvas;
    private float lastX;
    private float lastY;

    public DrawingView(Context context, AttributeSet attrs) {
        super(context, attrs);

        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setColor(Color.BLACK);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeWidth(UiHelper.convertDpToPixel(STROKE_WIDTH_DP, context));
    }

    /**
     * A new size gets a new bitmap; strokes drawn so far are copied into it at the same place.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w <= 0 || h <= 0) {
            return;
        }

        Bitmap newBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas newCanvas = new Canvas(newBitmap);
        if (strokesBitmap != null) {
            newCanvas.drawBitmap(strokesBitmap, 0, 0, bitmapPaint);
            strokesBitmap.recycle();
        }
        strokesBitmap = newBitmap;
        strokesCanvas = newCanvas;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Color.WHITE);
        if (strokesBitmap != null) {
            canvas.drawBitmap(strokesBitmap, 0, 0, bitmapPaint);
        }
        canvas.drawPath(currentPath, strokePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                currentPath.reset();
                currentPath.moveTo(x, y);
                lastX = x;
                lastY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                // A quadratic curve through the midpoints smooths the line between touch samples.
                currentPath.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
                lastX = x;
                lastY = y;
                break;
            case MotionEvent.ACTION_UP:
                // With the round cap, a tap without movement still leaves a dot.
                currentPath.lineTo(x, y);
                if (strokesCanvas != null) {
                    strokesCanvas.drawPath(currentPath, strokePaint);
                }
                currentPath.reset();
                break;
            case MotionEvent.ACTION_CANCEL:
                currentPath.reset();
                break;
            default:
                return false;
        }

        invalidate();
        return true;
    }
}
