package de.brabevia.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.nostra13.universalimageloader.core.assist.ViewScaleType;

/**
 * A user's round picture that doubles as a check box: a click toggles the checked look (a
 * translucent disc with a white tick over the picture) when the view is checkable. The picture is
 * set from outside, a letter drawable or the loaded photo, and is scaled to the view's bounds.
 */
public class ProfilePictureCheckBox extends View {

    private Drawable foregroundImage;
    private boolean checkable = true;
    private boolean checked;
    private final Paint checkedPaint;
    private final Paint tickPaint;

    public ProfilePictureCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);

        checkedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        checkedPaint.setColor(Color.argb(0xb0, 0x00, 0x96, 0x88));

        tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        tickPaint.setColor(Color.WHITE);
        tickPaint.setStyle(Paint.Style.STROKE);
        tickPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setForegroundImage(Drawable drawable) {
        foregroundImage = drawable;
        invalidate();
    }

    public void setViewCheckable(boolean checkable) {
        this.checkable = checkable;
        if (!checkable) {
            setChecked(false);
        }
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
        invalidate();
    }

    public boolean isChecked() {
        return checked;
    }

    /**
     * The image loader scales a loaded picture to fill the view, as an ImageView with centerCrop.
     */
    public ViewScaleType getScaleType() {
        return ViewScaleType.CROP;
    }

    /**
     * The look changes before the click listeners run, so a listener sees the new state.
     */
    @Override
    public boolean performClick() {
        if (checkable) {
            setChecked(!checked);
        }
        return super.performClick();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        if (foregroundImage != null) {
            foregroundImage.setBounds(0, 0, w, h);
            foregroundImage.draw(canvas);
        }
        if (checked) {
            float r = Math.min(w, h) / 2f;
            canvas.drawCircle(w / 2f, h / 2f, r, checkedPaint);
            tickPaint.setStrokeWidth(r / 5f);
            canvas.drawLine(w / 2f - r / 2f, h / 2f, w / 2f - r / 8f, h / 2f + r / 3f, tickPaint);
            canvas.drawLine(w / 2f - r / 8f, h / 2f + r / 3f, w / 2f + r / 2f, h / 2f - r / 3f, tickPaint);
        }
    }
}
