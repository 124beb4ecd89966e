/*
 * Supplies user-history rows to a list or dropdown, each showing a user name and a logo chosen by
 * the user's mode, and filters them by name prefix. getCount, getItem, getView and
 * fnCheckIsAvailabeAndGet all read the shown list mList. nameFilter always searches mListAll, a
 * copy taken at construction, so both narrowing and widening the prefix work from the full set.
 * Filter results replace the shown rows through ArrayAdapter's clear and add.
 */
package com.telnobex.galaxkeyandroid.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telnobex.galaxkeyandroid.POJO.pojo_User_History;
import com.telnobex.galaxkeyandroid.R;

import java.util.ArrayList;
import java.util.List;

public class UserHistoryAdapter extends ArrayAdapter<pojo_User_History> {
    List<pojo_User_History> mList;
    List<pojo_User_History> mListAll;
    Context context;
    int resource;
    int textViewResourceId;

    public UserHistoryAdapter(Context context, int resource, int textViewResourceId, List<pojo_User_History> objects) {
        super(context, resource, textViewResourceId, objects);
        this.context = context;
        this.resource = resource;
        this.textViewResourceId = textViewResourceId;
        this.mList = objects;
        // Separate copy, so later changes to the shown list do not shrink the set that filtering
        // searches.
        this.mListAll = new ArrayList<>(objects);
    }

    @Override
    public pojo_User_History getItem(int position) {
        return mList.get(position);

    }

    /**
     * Scans the shown, possibly filtered, rows in order and returns the first whose user equals
     * userName exactly, case-sensitively, or null when none does.
     */
    public pojo_User_History fnCheckIsAvailabeAndGet(String userName){
        for(int i=0;i < mList.size();  i++){
            pojo_User_History temp = mList.get(i);
            if(temp.getUser().equals(userName)){
                return temp;
            }
        }
        return null;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The mode logo is set each time a row is bound, so a reused convertView shows the logo
        // of its current user. Mode 0 or -1
        // selects the plain logo, 1 the _ad logo, 2 the _okta logo, and any other mode sets none.
        View view = convertView;
        if(view == null){
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.user_list_item, parent, false);
        }



            TextView textView = (TextView)view.findViewById(R.id.singleItem);
            ImageView imageView = (ImageView)view.findViewById(R.id.iv_mode);

            textView.setText(mList.get(position).getUser());
            if(mList.get(position).getUserMode() ==0 || mList.get(position).getUserMode() ==-1){
                imageView.setImageResource(R.drawable.logo_horizontal_new);
            }else if(mList.get(position).getUserMode() ==1){
                imageView.setImageResource(R.drawable.logo_horizontal_new_ad);
            }else if(mList.get(position).getUserMode() ==2){
                imageView.setImageResource(R.drawable.logo_horizontal_new_okta);
            }else{
                imageView.setImageDrawable(null);
            }

        pojo_User_History model = mList.get(position);
        if(model != null){
            textView = (TextView)view.findViewById(R.id.singleItem);
            if(textView != null){
                textView.setText(model.getUser());
            }
        }
        return view;
    }

    @Override
    public Filter getFilter() {
        return nameFilter;
    }


    Filter nameFilter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults oReturn = new FilterResults();
            // A null constraint leaves the results empty with count 0, which publishResults treats
            // as no match.
            if(constraint!= null){
                List<pojo_User_History> filteredUser = new ArrayList<>();
                for (pojo_User_History user : mListAll) {
                    String temp = user.getUser();
                    // Case-sensitive prefix match: "jo" keeps "john@x" but not "John@x"; an empty
                    // constraint keeps every user.
                    if(temp.startsWith((constraint.toString()))){
                        filteredUser.add(user);
                    }
                }
                oReturn.values = filteredUser;
                oReturn.count = filteredUser.size();
            }
            return oReturn;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            List<pojo_User_History> filteredList = (List<pojo_User_History>) results.values;
            // With at least one match the shown rows are replaced and the view refreshed; with
            // none, the current rows stay and the view is only invalidated.
            if(results != null && results.count > 0){
                clear();
                for (pojo_User_History c : filteredList) {
                    add(c);
                }
                notifyDataSetChanged();
                notifyDataSetInvalidated();
            }else{
                notifyDataSetInvalidated();
            }
        }
    };



}
