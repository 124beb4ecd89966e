/*
 * List adapter for two-step verification entries. Each row shows the issuer and user name, the
 * stored PIN, and a progress bar for how far the current second is into a 30-second period. Count
 * and items come from the list given to the constructor instead of from ArrayAdapter's own
 * storage.
 */
package com.telnobex.galaxkeyandroid;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filterable;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telnobex.galaxkeyandroid.GreenDAO.TwoStep;

import java.util.ArrayList;
import java.util.List;

public class QRDetailsListAdapter extends ArrayAdapter implements Filterable {

    private LayoutInflater mInflater;
    /**
     * This is the caller's list itself, so the caller's edits change what the adapter reports.
     */
    ArrayList<TwoStep> maindata = null;
    List<String> number = null;
    Context context;
    /**
     * Period length in seconds; also used as the progress bar maximum.
     */
    int mPeriod = 30;


    public QRDetailsListAdapter(Context ctx, ArrayList<TwoStep> arr) {
        // The superclass gets only the layout and no data, so these overrides supply the count and
        // items.
        super(ctx, R.layout.row_qrdetails_list);
        this.mInflater = LayoutInflater.from(ctx);
        this.maindata = arr;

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
        // The position doubles as the id, so ids shift when items move.
        return (long) position;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // Reuses a recycled row when one is passed in and inflates a new one otherwise.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.row_qrdetails_list, parent, false);

        }

        TwoStep qrItems = (TwoStep) this.maindata.get(position);
        if (qrItems != null) {
            TextView summary = (TextView) convertView.findViewById(R.id.textViewSummary);
            TextView number = (TextView) convertView.findViewById(R.id.textViewGenerate);
            ProgressBar objProgressBar = (ProgressBar) convertView.findViewById(R.id.progressBarOTP);

            // Epoch seconds 1,000,000,045 give 25, so the bar shows 25 of 30; the bar only moves
            // when getView runs again.
            long currenttime = System.currentTimeMillis() / 1000;
            long progress = mod(currenttime, mPeriod);
            objProgressBar.setMax(mPeriod);
            objProgressBar.setProgress((int) progress);
            objProgressBar.getProgressDrawable().setColorFilter(
                    Color.parseColor("#cf3535"), android.graphics.PorterDuff.Mode.SRC_IN);

            String data = qrItems.getIssuer() + "(" + qrItems.getUserName() + ")";
            summary.setText(data);

            // The PIN is shown as stored in the entry; it is not computed here.
            number.setText(qrItems.getStrPin());

        }

        return convertView;
    }

    /**
     * Keeps the result in 0 to y-1 even when x is negative, e.g. -7 with y 30 gives -7 + 30 = 23.
     */
    private long mod(long x, int y) {
        long result = x % y;
        return result < 0 ? result + y : result;
    }
}
