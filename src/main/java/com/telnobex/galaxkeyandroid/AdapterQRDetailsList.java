/*
 * Shows one row per TwoStep entry with its issuer, user name and current PIN, plus a progress bar
 * for time elapsed in the current OTP period. Each getView call computes seconds since the epoch
 * modulo mPeriod. It animates the bar from the last value drawn to the new one and stores the
 * value for fnGetProgress.
 */
package com.telnobex.galaxkeyandroid;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ArrayAdapter;
import android.widget.Filterable;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telnobex.galaxkeyandroid.GreenDAO.TwoStep;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class AdapterQRDetailsList extends ArrayAdapter implements Filterable {
    Context context;
    String DEBUG_STRING = this.getClass().getName();
    ArrayList<TwoStep> maindata = null;
    ObjectAnimator animation;
    /**
     * Length of one OTP period in seconds; it is also the progress bar's maximum.
     */
    int mPeriod = 30;
    long progress;
    /**
     * Value drawn by the previous getView call, for any row; the next animation starts from it.
     */
    long lProgress = 0;

    private LayoutInflater mInflater;

    public AdapterQRDetailsList(Context context, ArrayList<TwoStep> data) {
        super(context, R.layout.row_qrdetails_list);
        mInflater = LayoutInflater.from(context);
        maindata = data;
    }

    @Override
    public int getCount() {
        return maindata.size();
    }

    @Override
    public Object getItem(int position) {
        return maindata.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

        // Recycled row views are reused, and only a missing one is inflated.
        if (convertView == null) {

            convertView = mInflater.inflate(R.layout.row_qrdetails_list, parent, false);
        }

        TwoStep item = (TwoStep) maindata.get(position);
        if (item != null) {
            TextView tvSummary = (TextView) convertView.findViewById(R.id.textViewSummary);
            TextView tvGenerateOTP = (TextView) convertView.findViewById(R.id.textViewGenerate);
            ProgressBar pb = (ProgressBar) convertView.findViewById(R.id.progressBarOTP);
            // Seconds elapsed in the current OTP period
            Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            long milli = (long) (c.getTimeInMillis() / 1000L);

            // For example, 1000000007 seconds mod 30 gives 17, so the bar shows 17 of 30.
            progress = mod(milli, mPeriod);
            pb.setMax(mPeriod);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // On Honeycomb and later the bar animates over one second; on older versions it
                // jumps straight to the value.
                animation = ObjectAnimator.ofInt(pb,
                        "progress", (int) lProgress, (int) progress);
                animation.setDuration(1 * 1000);
                animation.setInterpolator(new DecelerateInterpolator());
                animation.start();
            } else {
                pb.setProgress((int) progress);
            }
            lProgress = progress;
            tvSummary.setText(Html.fromHtml(
                    "<font color='#cf3535'><b>"
                            + item.getIssuer() + " : " + "</b></font> "
                            + item.getUserName()));

            tvGenerateOTP.setText(item.getStrPin());
        }
        return convertView;
    }

    /**
     * Returns the elapsed seconds from the most recent getView call, or 0 before any row has been
     * drawn.
     */
    public long fnGetProgress() {
        return progress;
    }

    /**
     * Normalizes Java's remainder into 0..y-1, because % keeps the sign of x.
     */
    private long mod(long x, int y) {
        long result = x % y;
        return result < 0 ? result + y : result;
    }
}
