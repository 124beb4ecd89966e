/*
 * Binds each forward-permission request to a row showing its recipients, sender and date, reading
 * from the list given at construction.
 */
package com.telnobex.galaxkeyandroid.Adapters;

import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telnobex.galaxkeyandroid.POJO.pojo_ReqForwardPermission;
import com.telnobex.galaxkeyandroid.R;

import java.util.List;

public class RequestAdapter extends RecyclerView.Adapter<RequestAdapter.ViewHolder>{

    private List<pojo_ReqForwardPermission> requestList;

    public RequestAdapter(List<pojo_ReqForwardPermission> contactsList) {
        this.requestList = contactsList;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_req_listitem, parent, false);

        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        pojo_ReqForwardPermission contacts = requestList.get(position);
        String s=null;
        // RECIPIENTS is split on commas; String.split drops trailing empty pieces, so "a,b,"
        // yields two pieces.
        String[] split = contacts.getRECIPIENTS().split(",");
        for (int i = 0; i < split.length; i++) {
            // The first piece starts both the HTML-styled text and s; each later piece is appended
            // to both.
            if (s == null){
                holder.tv_RECIPIENTS.setText(Html.fromHtml("<p style=\"border-radius: 15px;background: #73AD21;padding: 5px;\">"+split[i]+"</p>"));
                Log.d("html", "Html String=" + "<p style=\"border-radius: 15px;background: #73AD21;padding: 5px;\">"+split[i]+"</p>");
                s = split[i];
            }
            else{
                holder.tv_RECIPIENTS.setText(Html.fromHtml(holder.tv_RECIPIENTS.getText().toString())+" " +Html.fromHtml("<p style=\"border-radius: 15px;background: #73AD21;padding: 5px;\">"+split[i]+"</p>"));
                s = s + ","+ split[i];
            }
        }


        // The row finally shows s, the pieces joined again with single commas, e.g. "a@x,b@y"
        // shows "a@x,b@y"; this plain text takes the place of the styled text built in the loop.
        holder.tv_RECIPIENTS.setText(s);
        holder.tv_SENDER.setText(contacts.getSENDER());

        holder.tv_DATE.setText(contacts.getDATE());
    }

    @Override
    public int getItemCount() {
        return requestList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public TextView tv_RECIPIENTS, tv_SENDER, tv_DATE;


        public ViewHolder(View view) {
            super(view);
            tv_RECIPIENTS = (TextView) view.findViewById(R.id.textView_Rec);
            tv_SENDER = (TextView) view.findViewById(R.id.textView_ReqTo);
            tv_DATE = (TextView) view.findViewById(R.id.tv_date);


        }
    }
}
