/*
 * Shows a modal HSV colour chooser built from one custom view. onCreate wraps the caller's
 * listener so that a swatch tap reports the colour under the dialog's own key and then dismisses.
 * ColorPickerView keeps the colour as an HSV triple, lays out four rectangles from its size, draws
 * them, and maps touches on the strip and field back into hue, saturation and value. Dragging only
 * redraws; only a tap released on a swatch ends the dialog.
 */
package com.telnobex.galaxkeyandroid.Adapters;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.telnobex.galaxkeyandroid.R;

/**
 * Colour chooser. A hue strip on top, below it a field for saturation (left to right) and
 * brightness (top to bottom) of that hue, and at the bottom two swatches: the colour picked so far
 * (starting at initialColor) and defaultColor. Tapping a swatch reports that colour under key to
 * the listener and closes the dialog.
 */
public class ColorPickerDialog extends Dialog {

    public interface OnColorChangedListener {
        void colorChanged(String key, int color);
    }

    private OnColorChangedListener mListener;
    private String mKey;
    private int mInitialColor;
    private int mDefaultColor;

    public ColorPickerDialog(Context context, OnColorChangedListener listener, String key, int initialColor, int defaultColor) {
        super(context);
        mListener = listener;
        mKey = key;
        mInitialColor = initialColor;
        mDefaultColor = defaultColor;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The key the view passes is ignored: this wrapper reports mKey instead and then closes
        // the dialog, so every swatch pick ends it.
        OnColorChangedListener l = new OnColorChangedListener() {
            public void colorChanged(String key, int color) {
                mListener.colorChanged(mKey, color);
                dismiss();
            }
        };
        setContentView(new ColorPickerView(getContext(), l, mInitialColor, mDefaultColor));
        setTitle(R.string.clr_dlg_title);
    }

    private static class ColorPickerView extends View {

        /**
         * Seven stops spread evenly from left to right, starting and ending at red. Hue 0 and 360
         * meet at the two ends of the strip, and each stop covers 60 degrees of hue.
         */
        private static final int[] HUE_COLORS = new int[]{Color.RED, Color.YELLOW, Color.GREEN,
                Color.CYAN, Color.BLUE, Color.MAGENTA, Color.RED};

        private final OnColorChangedListener mListener;
        private final int mDefaultColor;
        /**
         * Holds the picked colour as hue from 0 up to but not including 360, saturation 0 to 1 and
         * value 0 to 1. All drawing and touch handling read and write this array.
         */
        private final float[] mHsv = new float[3];
        private final float mDensity;

        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint mMarkerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        private final RectF mHueRect = new RectF();
        private final RectF mFieldRect = new RectF();
        private final RectF mCurrentRect = new RectF();
        private final RectF mDefaultRect = new RectF();

        // Where the finger went down, so a drag stays on the part it started on
        private RectF mTracking;

        ColorPickerView(Context context, OnColorChangedListener listener, int color, int defaultColor) {
            super(context);
            mListener = listener;
            mDefaultColor = defaultColor;
            // Scales every size below from dp to pixels; for example, 10 dp of padding is 20 px at
            // density 2.
            mDensity = context.getResources().getDisplayMetrics().density;
            Color.colorToHSV(color, mHsv);
            mMarkerPaint.setStyle(Paint.Style.STROKE);
            mMarkerPaint.setStrokeWidth(2 * mDensity);
            // ComposeShader of two gradients is drawn in software
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Asks for 276 by 366 dp; resolveSize lets an exact or smaller parent size win.
            int width = (int) (276 * mDensity);
            int height = (int) (366 * mDensity);
            setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            // Lays out, from the top: padding, a 30 dp hue strip, a gap, the field taking all
            // remaining height, a gap, 40 dp swatches, padding. At 276x366 dp the field is 276-20
            // = 256 dp wide and 366-10-30-10-10-40-10 = 256 dp high. The two swatches split the
            // width around a 10 dp gap at the centre.
            float pad = 10 * mDensity;
            float gap = 10 * mDensity;
            float hueHeight = 30 * mDensity;
            float swatchHeight = 40 * mDensity;
            mHueRect.set(pad, pad, w - pad, pad + hueHeight);
            mFieldRect.set(pad, mHueRect.bottom + gap, w - pad, h - pad - swatchHeight - gap);
            mCurrentRect.set(pad, h - pad - swatchHeight, w / 2f - gap / 2, h - pad);
            mDefaultRect.set(w / 2f + gap / 2, h - pad - swatchHeight, w - pad, h - pad);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Hue strip
            mPaint.setShader(new LinearGradient(mHueRect.left, 0, mHueRect.right, 0, HUE_COLORS, null, Shader.TileMode.CLAMP));
            canvas.drawRect(mHueRect, mPaint);
            // The marker x is the hue's share of 360 across the strip; hue 120, the green stop,
            // sits one third of the way in.
            float hueX = mHueRect.left + mHsv[0] / 360f * mHueRect.width();
            mMarkerPaint.setColor(Color.BLACK);
            canvas.drawLine(hueX, mHueRect.top, hueX, mHueRect.bottom, mMarkerPaint);

            // Saturation / brightness field of the current hue
            int pureHue = Color.HSVToColor(new float[]{mHsv[0], 1f, 1f});
            Shader saturation = new LinearGradient(mFieldRect.left, 0, mFieldRect.right, 0, Color.WHITE, pureHue, Shader.TileMode.CLAMP);
            Shader brightness = new LinearGradient(0, mFieldRect.top, 0, mFieldRect.bottom, Color.WHITE, Color.BLACK, Shader.TileMode.CLAMP);
            // Multiplying a white-to-hue horizontal gradient by a white-to-black vertical one
            // gives each point the colour for its saturation (x) and value (y). The top left is
            // white, the top right is the pure hue and the bottom edge is black.
            mPaint.setShader(new ComposeShader(saturation, brightness, PorterDuff.Mode.MULTIPLY));
            canvas.drawRect(mFieldRect, mPaint);
            float fieldX = mFieldRect.left + mHsv[1] * mFieldRect.width();
            // Value runs upward, so value 1 is at the top edge and 0 at the bottom; the touch code
            // uses the same inversion.
            float fieldY = mFieldRect.top + (1f - mHsv[2]) * mFieldRect.height();
            // The ring switches to white on darker colours so it stays visible.
            mMarkerPaint.setColor(mHsv[2] > 0.5f ? Color.BLACK : Color.WHITE);
            canvas.drawCircle(fieldX, fieldY, 6 * mDensity, mMarkerPaint);

            // Swatches: picked colour and default colour
            mPaint.setShader(null);
            mPaint.setColor(Color.HSVToColor(mHsv));
            canvas.drawRect(mCurrentRect, mPaint);
            mPaint.setColor(mDefaultColor);
            canvas.drawRect(mDefaultRect, mPaint);
            mMarkerPaint.setColor(Color.GRAY);
            canvas.drawRect(mCurrentRect, mMarkerPaint);
            canvas.drawRect(mDefaultRect, mMarkerPaint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX();
            float y = event.getY();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // The part under the finger is chosen only at touch down. A touch outside all
                    // four rectangles leaves mTracking null, and the gesture then does nothing.
                    mTracking = null;
                    if (mHueRect.contains(x, y)) mTracking = mHueRect;
                    else if (mFieldRect.contains(x, y)) mTracking = mFieldRect;
                    else if (mCurrentRect.contains(x, y)) mTracking = mCurrentRect;
                    else if (mDefaultRect.contains(x, y)) mTracking = mDefaultRect;
                    // fall through
                case MotionEvent.ACTION_MOVE:
                    // Down and move share this code, so a single tap on the strip or field already
                    // sets the colour. Moves keep updating even after the finger leaves the
                    // rectangle, with values clamped to its edges.
                    if (mTracking == mHueRect) {
                        mHsv[0] = clamp((x - mHueRect.left) / mHueRect.width()) * 360f;
                        // A drag to the right edge gives 360, which is stored as 0 so the hue
                        // stays below 360.
                        if (mHsv[0] >= 360f) mHsv[0] = 0f;
                        invalidate();
                    } else if (mTracking == mFieldRect) {
                        mHsv[1] = clamp((x - mFieldRect.left) / mFieldRect.width());
                        mHsv[2] = 1f - clamp((y - mFieldRect.top) / mFieldRect.height());
                        invalidate();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // A swatch fires only if the finger both went down and came up inside it;
                    // sliding off before lifting cancels. The picked swatch sends the HSV colour
                    // and the other sends the unchanged default.
                    if (mTracking == mCurrentRect && mCurrentRect.contains(x, y)) {
                        mListener.colorChanged("", Color.HSVToColor(mHsv));
                    } else if (mTracking == mDefaultRect && mDefaultRect.contains(x, y)) {
                        mListener.colorChanged("", mDefaultColor);
                    }
                    mTracking = null;
                    break;
            }
            // Consuming every event keeps the move and up events of a gesture coming to this view.
            return true;
        }

        private static float clamp(float value) {
            // Keeps a fraction within 0..1, so touches past an edge pin to that edge.
            return Math.max(0f, Math.min(1f, value));
        }
    }
}
