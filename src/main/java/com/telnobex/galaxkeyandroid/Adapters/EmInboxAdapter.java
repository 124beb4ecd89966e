/*
 * Binds each mail row in a RecyclerView list: subject, sender or recipients, a letter avatar or
 * contact photo, a revoked marker for sent mail, and a relative date. onBindViewHolder picks the
 * counterpart by mail mode. It looks that counterpart up in the phone book held by TelnobexApp and
 * loads a round photo with Glide when one is found; otherwise it colors the initial letter with a
 * random dark color remembered per counterpart in clr. filterList swaps the backing list and
 * redraws every row. The clr map and the scratch fields live as long as the adapter and are shared
 * by all binds.
 */
package com.telnobex.galaxkeyandroid.Adapters;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.telnobex.galaxkeyandroid.TelnobexApp;
import com.telnobex.galaxkeyandroid.POJO.pojo_Contacts;
import com.telnobex.galaxkeyandroid.POJO.pojo_EmInbox;
import com.telnobex.galaxkeyandroid.R;
import com.telnobex.galaxkeyandroid.navbar.CircleTransform;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class EmInboxAdapter extends RecyclerView.Adapter<EmInboxAdapter.ViewHolder> {

    private List<pojo_EmInbox> list;
    String loggedInUser = null;
    Context mContext;
    Random rnd = new Random();
    int color = 0;
    /**
     * Maps a trimmed sender or recipient string to the first color drawn for it, so the same
     * counterpart keeps its initial's color across rebinds and scrolling for this adapter's
     * lifetime.
     */
    Map<String, Integer> clr = new HashMap<>();
    Uri uri = null;
    /**
     * Scratch values reused by each bind; they only hold meaning inside onBindViewHolder.
     */
    private Date dateTime, today;
    TelnobexApp app;

    public EmInboxAdapter(Context mContext, List<pojo_EmInbox> list, String loggedInUser) {
        this.list = list;
        this.loggedInUser = loggedInUser;
        this.mContext = mContext;
        // The application context must be a TelnobexApp, or this cast throws.
        app = (TelnobexApp) mContext.getApplicationContext();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.listitem_email_inbox, parent, false);

        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        pojo_EmInbox sch = list.get(position);
        // Any exception in this block, such as charAt(0) on an empty subject when the counterpart
        // is also empty, is printed and the rest of this block's row setup is skipped, while the
        // date block below still runs.
        try {

            holder.tv_subject.setText(Html.fromHtml(sch.getSubject().toString()));

            holder.tv_subject.getText().toString();
            // The raw date string is shown first so it remains when the date block below cannot
            // parse it.
            holder.tv_date.setText(sch.getDate().toString());

            if (sch.getMail_mode().equalsIgnoreCase("INBOX")) {
                holder.tv_from.setText(sch.getFrom().toString());
                // A blank sender hides the name but keeps its space (INVISIBLE) and takes the
                // avatar letter from the subject instead; e.g. sender " bob@x " gives "B".
                if(sch.getFrom().toString().trim().length()!=0){
                    holder.tv_from.setVisibility(View.VISIBLE);
                    holder.tv_icon.setText(String.valueOf(sch.getFrom().toString().trim().toUpperCase().charAt(0)));
                }else{
                    holder.tv_from.setVisibility(View.INVISIBLE);
                    holder.tv_icon.setText(String.valueOf(sch.getSubject().toString().trim().toUpperCase().charAt(0)));
                }


                if (app != null) {
                    // Contacts are compared by address, case-insensitively; each non-matching
                    // contact shows the letter and hides the photo, and a match with a picture URI
                    // loads it and stops the loop, so the row ends in the state set by the last
                    // contact examined.
                    for (int i = 0; i < app.mListEmailPhoneBook.size(); i++) {
                        uri = null;
                        pojo_Contacts co = app.mListEmailPhoneBook.get(i);


                        if (co.get_ADDRESS().toLowerCase().equals(sch.getFrom().toString().toLowerCase())) {
                            uri = co.get_PIC_URI();
                            if (uri != null) {
                                holder.iv_profile.setVisibility(View.VISIBLE);

                                // Both Glide caches are skipped, so the picture is read from its
                                // URI on each bind, and CircleTransform crops it to the round
                                // avatar.
                                Glide.with(mContext).load(uri).crossFade().thumbnail(0.5f).bitmapTransform(new CircleTransform(mContext))
                                        .diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into(holder.iv_profile);
                                holder.tv_icon.setVisibility(View.GONE);
                                break;
                            }
                        } else {
                            holder.iv_profile.setVisibility(View.GONE);
                            holder.tv_icon.setVisibility(View.VISIBLE);


                        }

                    }
                }

                // Draws random opaque colors until one is dark: a is one minus the weighted
                // luminance over 255, kept when at least 0.5. E.g. (30,60,90) gives luminance
                // 54.45 and a of about 0.79, accepted; (200,200,200) gives about 0.22, redrawn.
                while (true) {
                    color = Color.argb(255, rnd.nextInt(256), rnd.nextInt(256), rnd.nextInt(256));

                    double a = 1.0 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
                    if (a >= 0.5)
                        break; // dark colors only
                }
                // add random color to map
                if (clr.containsKey(sch.getFrom().toString().trim())) {
                    holder.tv_icon.setTextColor(clr.get(sch.getFrom().toString().trim()));
                } else {
                    clr.put(sch.getFrom().toString().trim(), color);
                    holder.tv_icon.setTextColor(color);
                }
            } else if (sch.getMail_mode().equalsIgnoreCase("SENTITEMS")) {
                String x = sch.getRecpts().toString();
                // Removes the logged-in address from the recipient list, with its trailing
                // semicolon first so none is left behind; e.g. "me@x;bob@y" with user "me@x"
                // becomes "bob@y".
                x = x.replace(loggedInUser + ";", "");
                x = x.replace(loggedInUser, "");

                if (x == null)
                    x = "";
                holder.tv_from.setText(x);


                if (x.trim().length() != 0) {
                    holder.tv_from.setVisibility(View.VISIBLE);
                    holder.tv_icon.setText(String.valueOf(x.toString().toUpperCase().charAt(0)));
                    if(sch.getIsRevoked() == true){
                        holder.tv_revoked.setVisibility(View.VISIBLE);
                    }else{
                        holder.tv_revoked.setVisibility(View.GONE);
                    }

                }else{
                    holder.tv_from.setVisibility(View.INVISIBLE);
                    holder.tv_icon.setText(String.valueOf(sch.getSubject().toString().toUpperCase().charAt(0)));
                }

                if (app != null) {
                    for (int i = 0; i < app.mListEmailPhoneBook.size(); i++) {

                        uri = null;
                        pojo_Contacts co = app.mListEmailPhoneBook.get(i);


                        // Here the match is against the whole remaining recipient string, so a
                        // list of several recipients is compared as one text against each contact
                        // address.
                        if (co.get_ADDRESS().toLowerCase().equals(x.toString().toLowerCase())) {
                            uri = co.get_PIC_URI();
                            if (uri != null) {
                                holder.iv_profile.setVisibility(View.VISIBLE);

                                Glide.with(mContext).load(uri).crossFade().thumbnail(0.5f).bitmapTransform(new CircleTransform(mContext))
                                        .diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into(holder.iv_profile);
                                holder.tv_icon.setVisibility(View.GONE);
                                break;
                            }
                        } else {
                            holder.iv_profile.setVisibility(View.GONE);
                            holder.tv_icon.setVisibility(View.VISIBLE);


                        }
                    }
                }

                while (true) {
                    color = Color.argb(255, rnd.nextInt(256), rnd.nextInt(256), rnd.nextInt(256));

                    double a = 1.0 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
                    if (a >= 0.5)
                        break; // dark colors only
                }
                // add random color to map
                if (clr.containsKey(x.toString().trim())) {
                    holder.tv_icon.setTextColor(clr.get(x.toString().trim()));
                } else {
                    clr.put(x.toString().trim(), color);
                    holder.tv_icon.setTextColor(color);
                }
            } else {
                // Any other mail mode hides the avatar letter and leaves the name, photo and color
                // untouched.
                holder.tv_icon.setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            today = Calendar.getInstance().getTime();
            // Only text in the "dd/MM/yyyy HH:mm" pattern parses; anything else throws
            // ParseException, is printed, and the raw text set earlier stays.
            dateTime = new SimpleDateFormat("dd/MM/yyyy HH:mm").parse(sch.getDate().toString());
            SimpleDateFormat formattedDate;
            // Date.getYear, getMonth and getDate compare year, month and day of month in local
            // time. The same day shows "Today" and the time; the same month and the same Calendar
            // week of month shows the weekday name; otherwise within the year shows day and short
            // month; another year drops the time.
            if (dateTime.getYear() == today.getYear()) {
                if (dateTime.getMonth() == today.getMonth()) {
                    if (dateTime.getDate() == today.getDate()) {
                        formattedDate = new SimpleDateFormat("'Today'\nHH:mm");
                    } else {
                        Calendar calSelectedDate = Calendar.getInstance();
                        Calendar calToday = Calendar.getInstance();
                        calSelectedDate.setTime(dateTime);
                        calToday.setTime(today);
                        if (calSelectedDate.get(Calendar.WEEK_OF_MONTH) == calToday.get(Calendar.WEEK_OF_MONTH)) {
                            formattedDate = new SimpleDateFormat("E\nHH:mm");

                        } else {
                            formattedDate = new SimpleDateFormat("dd MMM\nHH:mm");

                        }
                    }
                } else {
                    formattedDate = new SimpleDateFormat("dd MMM\nHH:mm");
                }
            } else {

                formattedDate = new SimpleDateFormat("dd MMM yyyy");
            }

            String datestamp = formattedDate.format(dateTime);
            holder.tv_date.setText(datestamp);
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public pojo_EmInbox getItem(int position) {
        return list.get(position);

    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Replaces the backing list by reference, not by copy, and redraws all rows; getItem and
     * positions then refer to the new list.
     */
    public void filterList(List<pojo_EmInbox> filteredTaskList) {
        list = filteredTaskList;
        notifyDataSetChanged();
    }

    /**
     * Looks up the row's views once when it is inflated, so later binds reuse them.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        public TextView tv_from, tv_subject, tv_date, tv_icon, tv_revoked;
        public ImageView iv_profile;
        public ImageView img_revoked;


        public ViewHolder(View view) {
            super(view);
            tv_from = (TextView) view.findViewById(R.id.tv_from);
            tv_subject = (TextView) view.findViewById(R.id.tv_subject);
            tv_date = (TextView) view.findViewById(R.id.tv_date);
            tv_icon = (TextView) view.findViewById(R.id.tv_icon);

            tv_revoked = (TextView) view.findViewById(R.id.tv_revoked);
            img_revoked= (ImageView) view.findViewById(R.id.img_revoked);
            iv_profile = (ImageView) view.findViewById(R.id.iv_profile);

        }
    }

}
