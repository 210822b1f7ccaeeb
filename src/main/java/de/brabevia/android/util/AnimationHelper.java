/*
 * Static view animations. Expand and collapse change a view's layout height frame by frame, blink
 * plays an XML animation resource, and the two move methods bounce a view along translationY.
 */
package de.brabevia.android.util;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.BounceInterpolator;
import android.view.animation.Transformation;

import de.brabevia.android.R;

public class AnimationHelper {

    public static void expand(final View v) {
        // Measuring with the parent's exact width and an unspecified height gives the height the
        // view wants when fully shown, which becomes the target. The parent must already be laid
        // out for its width to be meaningful.
        int matchParentMeasureSpec = View.MeasureSpec.makeMeasureSpec(((View) v.getParent()).getWidth(), View.MeasureSpec.EXACTLY);
        int wrapContentMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        v.measure(matchParentMeasureSpec, wrapContentMeasureSpec);
        final int targetHeight = v.getMeasuredHeight();

        v.getLayoutParams().height = 0;
        v.setVisibility(View.VISIBLE);
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // Height grows linearly with interpolated time; for example, a target of 300 at
                // 0.5 gives 150. The last frame switches to WRAP_CONTENT so the view can later
                // resize with its content.
                v.getLayoutParams().height = interpolatedTime == 1
                        ? ViewGroup.LayoutParams.WRAP_CONTENT
                        : (int) (targetHeight * interpolatedTime);
                v.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        a.setInterpolator(new AccelerateDecelerateInterpolator());
        a.setDuration(200);
        v.startAnimation(a);
    }

    public static void collapse(final View v) {
        // The duration comes from this height divided by density: 300 px at density 2.0 gives 150
        // ms.
        final int initialHeight = v.getMeasuredHeight();

        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // The final frame sets GONE instead of height 0, so the view takes no space
                // afterwards.
                if (interpolatedTime == 1) {
                    v.setVisibility(View.GONE);
                } else {
                    v.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                    v.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // Collapse speed of 1dp/ms
        a.setDuration((int) (initialHeight / v.getContext().getResources().getDisplayMetrics().density));
        v.startAnimation(a);
    }

    public static void blink(Context mContext, View mView) {
        mView.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.blink_anim));
    }

    /**
     * Only translationY is animated, from 0 to pos over 500 ms with a bounce; fadeOutAndMove runs
     * the same path in reverse, from pos back to 0.
     */
    public static void fadeInAndMove(View target, float pos) {
        ObjectAnimator translateAnimation = ObjectAnimator.ofFloat(target, "translationY", 0, pos);
        translateAnimation.setInterpolator(new BounceInterpolator());
        translateAnimation.setDuration(500);
        translateAnimation.start();
    }

    public static void fadeOutAndMove(View target, float pos) {
        ObjectAnimator translateAnimation = ObjectAnimator.ofFloat(target, "translationY", pos, 0);
        translateAnimation.setInterpolator(new BounceInterpolator());
        translateAnimation.setDuration(500);
        translateAnimation.start();
    }
}
