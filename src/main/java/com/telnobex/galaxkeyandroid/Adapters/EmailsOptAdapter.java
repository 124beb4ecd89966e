/*
 * Shows a fixed array of email option labels as a RecyclerView list, one single_item_layout row
 * per string. Rows at positions 0 and 1 get an inbox or sent-items icon on the left and a
 * navigation arrow on the right. Every row gets a white background, a normal typeface and 10 px of
 * drawable padding.
 */
package com.telnobex.galaxkeyandroid.Adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telnobex.galaxkeyandroid.R;

public class EmailsOptAdapter extends RecyclerView.Adapter<EmailsOptAdapter.EmailViewHolder> {

    private LayoutInflater inflater;
    private Context context;
    /**
     * Labels in display order; their length sets the item count, so the array must not be null.
     */
    String[] options;




    public  EmailsOptAdapter(Context context, String[] options){
        inflater = LayoutInflater.from(context);//Inflating the layout
        this.context = context;
        this.options = options;

    }

    @NonNull
    @Override
    public EmailViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = inflater.inflate(R.layout.single_item_layout,parent,false);//Inflating the single_item_layout for each item of RecyclerView in this case.
        EmailViewHolder viewHolder = new EmailViewHolder(view);
        return viewHolder;

    }

    @Override
    public void onBindViewHolder(@NonNull EmailViewHolder holder, int position) {
        // Icons depend only on position, so the options array must list inbox first and sent items
        // second.
        if (position == 0){
            holder.menuname.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_inbox,0,R.drawable.ic_right_nav,0);
        }
        if (position == 1){
            holder.menuname.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_sent_item,0,R.drawable.ic_right_nav,0);
        }
        holder.menuname.setCompoundDrawablePadding(10);
        holder.menuname.setBackgroundColor(Color.WHITE);
        holder.menuname.setTypeface(null, Typeface.NORMAL);
        holder.menuname.setText(options[position]);

    }

    @Override
    public int getItemCount() {

        return options.length;//Returns total number of items in the data set held by the adapter
    }

    class EmailViewHolder extends RecyclerView.ViewHolder {

        TextView menuname;

        public EmailViewHolder(@NonNull View itemView) {
            super(itemView);
            menuname = (TextView) itemView.findViewById(R.id.singleItem);
        }
    }
}
