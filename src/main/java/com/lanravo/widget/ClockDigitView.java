package com.lanravo.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Pair;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

/**
 * Custom view that flips between two {@link com.lanravo.widget.ClockDigitView.Digit}s. Progress runs from 0 to 1; setting progress
 * to 0 or 1 will set the drawable to the first or second digit respectively.
 */
public class ClockDigitView extends FrameLayout implements Comparable<ClockDigitView> {
    /**
     * first is the drawable resource for the upper half and second for the lower half. Equality
     * comes from Pair, so two Digits with the same resources are equal.
     */
    public static class Digit extends Pair<Integer, Integer> {
        /**
         * Drawables are cached per Digit and shared by every view that uses the same instance.
         */
        private final Drawable[] mDrawables = new Drawable[2]; // Index 0 is top, 1 is bottom.

        public Digit(int upper, int lower) {
            super(upper, lower);
        }

        public Drawable getDrawableUpper(Resources resources) {
            if (mDrawables[0] == null) {
                return mDrawables[0] = resources.getDrawable(first);
            } else {
                // The cached drawable may still carry the shade filter from an earlier frame, so
                // it is cleared before reuse.
                mDrawables[0].clearColorFilter();
                return mDrawables[0];
            }
        }

        public Drawable getDrawableLower(Resources resources) {
            if (mDrawables[1] == null) {
                return mDrawables[1] = resources.getDrawable(second);
            } else {
                mDrawables[1].clearColorFilter();
                return mDrawables[1];
            }
        }
    }

    private Resources mResources;
    private float mAngle;
    private int mShadowColor, mShadowValue;
    private boolean  mCurrentTop;
    private Drawable mCurrentFlap;
    private Digit mStartDigit, mEndDigit;
    private Rect mBounds = new Rect();
    private PointF mCenter = new PointF();
    private Camera mCamera = new Camera();
    private Matrix mMatrix = new Matrix();
    private Rect mBoundsUpper, mBoundsLower;

    public ClockDigitView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public ClockDigitView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public ClockDigitView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void init() {
        mBoundsUpper = new Rect();
        mBoundsLower = new Rect();
        mResources = getResources();
        // Moves the camera back along z so the 3D flip stays inside the view instead of being
        // clipped or overly distorted.
        mCamera.setLocation(0, 0, -7);
        setBackgroundColor(Color.TRANSPARENT);
    }

    public void setProgress(float progress) {
        // Progress 0..1 maps to 0..180 degrees; for example 0.25 gives 45. A negative progress
        // such as -0.25 becomes 135.
        mAngle = progress * 180f;
        if (mAngle < 0) mAngle += 180;
        invalidate();
    }

    public boolean setNextDigit(Digit digit) {
        // No change when the digit is already fully shown, avoiding a needless restart of the
        // flip.
        if (digit.equals(mEndDigit) && mAngle == 180f) return false;
        if (digit.equals(mStartDigit) && mAngle == 0f) return false;
        // The digit currently visible becomes the new start: before 90 degrees that is still the
        // start digit, past it the end digit. A view that shows no digit yet starts from the new one.
        setDigits(mStartDigit == null ? digit : mAngle < 90f ? mStartDigit : mEndDigit, digit);
        setProgress(0f);
        // Returns whether an animation is needed, meaning the start and end differ.
        return !mEndDigit.equals(mStartDigit);
    }

    public void setDigits(Digit start, Digit end) {
        if (start == null || end == null) return;
        // Unchanged pairs are skipped; either digit being null leaves the old pair in place.
        if (start.equals(mStartDigit) && end.equals(mEndDigit)) return;
        mStartDigit = start;
        mEndDigit = end;
    }

    private Drawable getUpperBack() {
        Drawable drawable = mEndDigit.getDrawableUpper(mResources);
        drawable.setBounds(mBoundsUpper);
        return drawable;
    }

    private Drawable getLowerBack() {
       Drawable drawable = mStartDigit.getDrawableLower(mResources);
        drawable.setBounds(mBoundsLower);
        return drawable;
    }

    private Drawable getUpperFlap() {
        Drawable drawable = mStartDigit.getDrawableUpper(mResources);
        drawable.setBounds(mBoundsUpper);
        return drawable;
    }

    private Drawable getLowerFlap() {
        Drawable drawable = mEndDigit.getDrawableLower(mResources);
        drawable.setBounds(mBoundsLower);
        return drawable;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            int w = right - left;
            int h = bottom - top;
            mBounds.set(0, 0, w, h);
            mCenter.set(w / 2f, h / 2f);
            // Top and bottom halves split at the integer center line; with height 101 the split is
            // at row 50.
            mBoundsUpper.set(0, 0, mBounds.width(), (int) mCenter.y);
            mBoundsLower.set(0, (int) mCenter.y, mBounds.width(), mBounds.height());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Below 90 degrees the upper flap of the old digit is falling; from 90 on, the lower flap
        // of the new digit is settling.
        mCurrentTop = mAngle < 90f;

        // At 0 the old upper face covers everything, so the new upper back is skipped.
        if (mAngle != 0) { // Draw back of upper (new value)
            Drawable backOfUpper = getUpperBack();
            if (mCurrentTop) {
                // Example: at 45 degrees the value is 63 + 128 = 191, dimming the exposed half
                // until the flap clears it.
                mShadowValue = (int) (mAngle / 90f * 127f) + 128; // Shade brightens from 128 towards 255 as the flap turns
                mShadowColor = Color.argb(255, mShadowValue, mShadowValue, mShadowValue);
                backOfUpper.setColorFilter(mShadowColor, PorterDuff.Mode.MULTIPLY);
            }
            backOfUpper.draw(canvas);
        }

        // At 180 the new lower flap covers everything, so the old lower back is skipped.
        if (mAngle != 180f) { // Draw back of lower (old value)
            Drawable backOfLower = getLowerBack();
            if (!mCurrentTop) {
                mShadowValue = (int) ((180f - mAngle) / 90f * 127f) + 128; // Shade brightens from 128 towards 255 as the flap turns
                mShadowColor = Color.argb(255, mShadowValue, mShadowValue, mShadowValue);
                backOfLower.setColorFilter(mShadowColor, PorterDuff.Mode.MULTIPLY);
            }
            backOfLower.draw(canvas);
        }

        mCamera.save();
        // The upper flap turns from 0 to -90; the lower flap arrives from 90 to 0, so it is drawn
        // upright at 180.
        mCamera.rotateX(mCurrentTop ? -mAngle : 180f - mAngle);
        mCamera.getMatrix(mMatrix);
        // Pre and post translation make the rotation pivot on the view center, the hinge between
        // the halves.
        mMatrix.preTranslate(-mCenter.x, -mCenter.y);
        mMatrix.postTranslate(mCenter.x, mCenter.y);
        canvas.save();
        canvas.concat(mMatrix);

        mCurrentFlap = mCurrentTop ? getUpperFlap() : getLowerFlap();
        mCurrentFlap.draw(canvas);

        // The camera and the canvas matrix are both restored, so the rest of this draw (the
        // children) is not rotated.
        canvas.restore();
        mCamera.restore();
    }

    @Override
    public int compareTo(@NonNull ClockDigitView another) {
        // Orders digit views left to right by their on-screen position.
        return getLeft() - another.getLeft();
    }
}
