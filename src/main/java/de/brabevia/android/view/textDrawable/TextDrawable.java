package de.brabevia.android.view.textDrawable;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.RectShape;

/**
 * A coloured shape with a short text, usually a name's first letter, centred on it in white. It
 * stands in for a picture, for example before a user's picture is loaded. The text size follows
 * the bounds: half of the shorter side.
 */
public class TextDrawable extends ShapeDrawable {

    private final String text;
    private final Paint textPaint;

    private TextDrawable(boolean round, String text, int color) {
        super(round ? new OvalShape() : new RectShape());
        getPaint().setColor(color);
        this.text = text;

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public static IBuilder builder() {
        return new Builder();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        Rect bounds = getBounds();
        textPaint.setTextSize(Math.min(bounds.width(), bounds.height()) / 2f);
        // The baseline is moved down by half the text height, so the text is centred vertically.
        float baseline = bounds.exactCenterY() - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText(text, bounds.exactCenterX(), baseline, textPaint);
    }

    /**
     * No size of its own, so an ImageView stretches it over the whole view (with ShapeDrawable's
     * size 0 an ImageView draws nothing).
     */
    @Override
    public int getIntrinsicWidth() {
        return -1;
    }

    @Override
    public int getIntrinsicHeight() {
        return -1;
    }

    public interface IBuilder {
        /**
         * Drawables built afterwards are circles instead of rectangles.
         */
        IBuilder round();

        TextDrawable build(String text, int color);
    }

    /**
     * One builder may build many drawables; each gets its own shape, because a shape is resized
     * to the bounds of the drawable that holds it.
     */
    private static class Builder implements IBuilder {

        private boolean round;

        @Override
        public IBuilder round() {
            round = true;
            return this;
        }

        @Override
        public TextDrawable build(String text, int color) {
            return new TextDrawable(round, text, color);
        }
    }
}
