/*
 * Binds contacts to RecyclerView rows that show a name, an address and a round profile picture,
 * and colours each row by whether its address is marked in a shared selection map. The constructor
 * sorts the given list in place, while filterList swaps in another list without sorting. The
 * selection map is keyed by the address text shown in the row and is read and written back on each
 * bind; setSelection and getSelection let the owner exchange it. getCircularBitmapWithWhiteBorder
 * turns each profile image into a circle with a thin white ring.
 */
package com.telnobex.galaxkeyandroid.Adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telnobex.galaxkeyandroid.POJO.pojo_Contacts;
import com.telnobex.galaxkeyandroid.R;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class ContactsAdapter extends RecyclerView.Adapter<ContactsAdapter.ViewHolder> {

    /**
     * Scratch fields that carry the image through the circle conversion within one bind; they are
     * cleared at the end of onBindViewHolder.
     */
    Bitmap bitmap;
    BitmapDrawable drawable;
    private List<pojo_Contacts> list;
    private Context mContext;
    /**
     * Maps each address to its selected flag; every address that gets bound needs an entry.
     */
    private Map<String, Boolean> selection;
    private Date dateTime;
    private Date today;

    public ContactsAdapter(Context mContext, List<pojo_Contacts> list, Map<String, Boolean> selection) {
        this.list = list;
        this.mContext = mContext;
        this.selection = selection;
        setHasStableIds(true);
        // Sorts the caller's own list by the natural order of pojo_Contacts, so the caller sees
        // the new order too.
        Collections.sort(list);

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.itemview_contacts, parent, false);

        return new ViewHolder(view);
    }


    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        pojo_Contacts product = list.get(position);
        try {
            if (product.get_DISPLAY_NAME() != null) {
                holder.tv_pname.setText(product.get_DISPLAY_NAME().toString());
            } else {
                // A contact with no display name is shown as Unknown.
                holder.tv_pname.setText("Unknown");
            }
            holder.tv_pemail.setText(product.get_ADDRESS().toString());

            Uri uri = product.get_PIC_URI();

            if (uri != null) {
                holder.iv_profile.setImageURI(uri);
            }
            // With a picture URI the view now holds that image; without one the default profile
            // drawable is loaded. Either way the drawable is cast to BitmapDrawable and its bitmap
            // is replaced by the circular copy.
            if (holder.iv_profile.getDrawable() != null) {
                drawable = (BitmapDrawable) holder.iv_profile.getDrawable();
                bitmap = drawable.getBitmap();
                holder.iv_profile.setImageBitmap(getCircularBitmapWithWhiteBorder(bitmap, 2));
            } else {
                holder.iv_profile.setImageDrawable(mContext.getResources().getDrawable(R.drawable.default_profile));
                drawable = (BitmapDrawable) holder.iv_profile.getDrawable();
                bitmap = drawable.getBitmap();
                holder.iv_profile.setImageBitmap(getCircularBitmapWithWhiteBorder(bitmap, 2));
            }

            bitmap = null;
            drawable = null;


            // The shown address text is the key. Unboxing a missing entry throws and ends in the
            // catch below. Selected rows get the red background and white text, others white with
            // gray text, and the same flag is put back.
            if (selection.get(holder.tv_pemail.getText().toString()) == true) {
                holder.viewSelcted.setBackgroundColor(mContext.getResources().getColor(R.color.telnobex_red));
                holder.tv_pemail.setTextColor(Color.WHITE);
                holder.tv_pname.setTextColor(Color.WHITE);
                selection.put(holder.tv_pemail.getText().toString(), true);

            } else {
                holder.viewSelcted.setBackgroundColor(Color.WHITE);
                holder.tv_pemail.setTextColor(mContext.getResources().getColor(R.color.textGray));
                holder.tv_pname.setTextColor(mContext.getResources().getColor(R.color.textGray));
                selection.put(holder.tv_pemail.getText().toString(), false);

            }

        } catch (Exception ex) {

            ex.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }


    @Override
    public long getItemId(int position) {
        // Stable ids are declared in the constructor, and each id is simply the row position.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Every position is its own view type, so RecyclerView reuses a holder only for the same
        // position.
        return position;
    }


    public pojo_Contacts getItem(int position) {
        return list.get(position);
    }


    public void filterList(List<pojo_Contacts> filterdNames) {
        // Replaces the list without sorting and redraws every row.
        this.list = filterdNames;
        notifyDataSetChanged();

    }


    public void setSelection(Map<String, Boolean> selection) {
        this.selection = selection;
    }

    public Map<String, Boolean> getSelection() {
        return this.selection;
    }

    /**
     * Method to turn bitmap-image into a circular view
     *
     * @param bitmap the bitmap to convert
     * @param borderWidth width of the border
     * @return the new circular bitmap with border
     */
    public Bitmap getCircularBitmapWithWhiteBorder(Bitmap bitmap, int borderWidth)
    {
        // A null or recycled bitmap yields null, which clears the image view it is set on.
        if (bitmap == null || bitmap.isRecycled())
        {
            return null;
        }

        // The canvas is larger than the source by the border width: a 100x80 bitmap with border 2
        // gives a 102x82 canvas. The CLAMP shader repeats the source's edge pixels into the extra
        // space.
        final int width = bitmap.getWidth() + borderWidth;
        final int height = bitmap.getHeight() + borderWidth;

        Bitmap canvasBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        BitmapShader shader = new BitmapShader(bitmap, BitmapShader.TileMode.CLAMP,
                BitmapShader.TileMode.CLAMP);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setShader(shader);

        Canvas canvas = new Canvas(canvasBitmap);
        // The radius is half the smaller side, 41 in the example, so the circle centred at (51,
        // 41) fits the canvas.
        float radius = width > height ? ((float) height) / 2f : ((float) width) / 2f;
        canvas.drawCircle(width / 2, height / 2, radius, paint);
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(borderWidth);
        // Integer halving keeps the stroke inside the fill: border 2 gives radius 40 and a stroke
        // from 39 to 41.
        canvas.drawCircle(width / 2, height / 2, radius - borderWidth / 2, paint);
        return canvasBitmap;
    }

    /**
     * Holds the row's name, address, picture and background views, looked up once when the holder
     * is created.
     */
    public class ViewHolder extends  RecyclerView.ViewHolder {
        public TextView tv_pname, tv_pemail;
        public ImageView iv_profile;
        public LinearLayout viewSelcted;

        public ViewHolder(View v) {
            super(v);
            tv_pname = (TextView) v.findViewById(R.id.tv_pname);
            tv_pemail = (TextView) v.findViewById(R.id.tv_pemail);
            iv_profile = (ImageView) v.findViewById(R.id.iv_left);
            viewSelcted = (LinearLayout) v.findViewById(R.id.lay_square);
        }
    }
}
