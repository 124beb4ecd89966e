/*
 * A custom View that draws three dots centred horizontally at y=50. startLoading schedules a task
 * every 300 ms on a Timer thread. Each run recolours the three Paints according to count and calls
 * postInvalidate, so the UI thread redraws the view through onDraw. stopLoading cancels and drops
 * the Timer so that a later startLoading can create a new one.
 */
package com.telnobex.galaxkeyandroid.util;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.telnobex.galaxkeyandroid.R;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Three-dot loading indicator. A Timer highlights one dot at a time, left to right, in the
 * telnobex_red color, while the other dots stay light gray.
 */
public class ThreeDotsLoader extends View {
    Context mContext;
    Paint dot1, dot2, dot3;
    int defaultColor;
    int highlightColor;

    Timer timer;
    TimerTask task;

    public ThreeDotsLoader(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        defaultColor = Color.LTGRAY;
        highlightColor = getResources().getColor(R.color.telnobex_red);
        initPaint();
    }

    boolean animationStarted = false;
    /**
     * count steps through 1, 2, 3 and back to 1. stopLoading does not reset it, so a restart
     * continues from where the cycle stopped.
     */
    int count = 1;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Dot size and spacing depend on the screen size class. Normal screens get radius 15 and
        // 50 px spacing; every other class gets radius 10 and 30 px. For example, a 400 px wide
        // canvas on a normal screen puts the dot centres at x=150, 200 and 250.
        if ((getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK)
                == Configuration.SCREENLAYOUT_SIZE_LARGE) {
            canvas.drawCircle((canvas.getWidth() / 2) - 30, 50, 10, dot1);
            canvas.drawCircle(canvas.getWidth() / 2, 50, 10, dot2);
            canvas.drawCircle((canvas.getWidth() / 2) + 30, 50, 10, dot3);
        } else if ((getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK)
                == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
            canvas.drawCircle((canvas.getWidth() / 2) - 50, 50, 15, dot1);
            canvas.drawCircle(canvas.getWidth() / 2, 50, 15, dot2);
            canvas.drawCircle((canvas.getWidth() / 2) + 50, 50, 15, dot3);
        } else if ((getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK)
                == Configuration.SCREENLAYOUT_SIZE_SMALL)
        {
            canvas.drawCircle((canvas.getWidth() / 2) - 30, 50, 10, dot1);
            canvas.drawCircle(canvas.getWidth() / 2, 50, 10, dot2);
            canvas.drawCircle((canvas.getWidth() / 2) + 30, 50, 10, dot3);
        } else {
            canvas.drawCircle((canvas.getWidth() / 2) - 30, 50, 10, dot1);
            canvas.drawCircle(canvas.getWidth() / 2, 50, 10, dot2);
            canvas.drawCircle((canvas.getWidth() / 2) + 30, 50, 10, dot3);
        }
    }

    /**
     * Each dot has its own Paint so its colour can change independently. All three begin in the
     * default colour as anti-aliased fills.
     */
    private void initPaint() {
        dot1 = new Paint();
        dot1.setColor(defaultColor);
        dot1.setStyle(Paint.Style.FILL);
        dot1.setAntiAlias(true);

        dot2 = new Paint();
        dot2.setColor(defaultColor);
        dot2.setStyle(Paint.Style.FILL);
        dot2.setAntiAlias(true);

        dot3 = new Paint();
        dot3.setColor(defaultColor);
        dot3.setStyle(Paint.Style.FILL);
        dot3.setAntiAlias(true);
    }

    /**
     * 小圓點開始作動
     */
    public void startLoading() {

        // A new task is built on every call but is only scheduled when no Timer exists, so calling
        // startLoading again while it is running keeps a single animation going.
        task = new TimerTask() {
            @Override
            public void run() {
                switch (count) {
                    case 1:
                        dot1.setColor(highlightColor);
                        dot2.setColor(defaultColor);
                        dot3.setColor(defaultColor);
                        ++count;
                        break;
                    case 2:
                        dot1.setColor(defaultColor);
                        dot2.setColor(highlightColor);
                        dot3.setColor(defaultColor);
                        ++count;
                        break;
                    case 3:
                        dot1.setColor(defaultColor);
                        dot2.setColor(defaultColor);
                        dot3.setColor(highlightColor);
                        count = 1;
                        break;
                }
                animationStarted = true;
                // run executes on the Timer thread, where invalidate may not be called, so
                // postInvalidate queues the redraw on the UI thread instead.
                postInvalidate();

            }
        };

        if (timer == null) {
            timer = new Timer();
            // Zero delay highlights the first dot at once. At a fixed 300 ms rate, one full cycle
            // of three dots takes about 900 ms.
            timer.scheduleAtFixedRate(task, 0, 300);
        }
    }

    /**
     * 小圓點停止作動
     */
    public void stopLoading(){
        try {
            if (timer != null) {
                animationStarted = false;
                // Cancelling discards the Timer's scheduled tasks. A cancelled Timer cannot
                // schedule again, so clearing the field lets startLoading create a fresh one.
                timer.cancel();
                timer = null;
                if (task != null) {
                    task.cancel();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
