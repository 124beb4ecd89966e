/*
 * Binds each secure-sign record to a row showing its title, description, document owner, signing
 * method, status and date, reading from the list given at construction.
 */
package com.telnobex.galaxkeyandroid.Adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telnobex.galaxkeyandroid.POJO.pojo_Secure_Sign;
import com.telnobex.galaxkeyandroid.R;

import java.util.List;

public class SecureSignAdapter extends RecyclerView.Adapter<SecureSignAdapter.ViewHolder> {

    private List<pojo_Secure_Sign> list;


    public SecureSignAdapter(List<pojo_Secure_Sign> secureSignList) {
        this.list = secureSignList;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.listitem_secure_sign, parent, false);

        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Each field is converted with toString(), so a null field throws during binding and
        // nothing here catches it.
        pojo_Secure_Sign sch = list.get(position);

        holder.tv_Title.setText(sch.getTitle().toString());
        holder.tv_desc.setText(sch.getDesc().toString());
        // The document owner goes into the view held as tv_emails.
        holder.tv_emails.setText(sch.getDocOwner().toString());
        holder.tv_signmethod.setText(sch.getSignmethod().toString());
        holder.tv_status.setText(sch.getStatus().toString());
        holder.tv_Date.setText( sch.getDate().toString());
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public TextView tv_Title, tv_desc, tv_emails, tv_Date, tv_signmethod, tv_status;


        public ViewHolder(View view) {
            super(view);
            tv_Title = (TextView) view.findViewById(R.id.tv_title);
            tv_desc = (TextView) view.findViewById(R.id.tv_desc);
            tv_emails = (TextView) view.findViewById(R.id.tv_emails);
            // The date view is the layout's tv_cal1 id.
            tv_Date = (TextView) view.findViewById(R.id.tv_cal1);
            tv_signmethod = (TextView) view.findViewById(R.id.tv_signmethod);
            tv_status = (TextView) view.findViewById(R.id.tv_status);


        }
    }
}
