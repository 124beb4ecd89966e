/*
 * Shows a list of File records as rows of R.layout.row_file_list, with folders and files drawn
 * differently, and narrows the rows by a text query. The constructor sorts the given list in place
 * and stores it as both the shown list (mlistofItems) and the full list (mOriginalItems), so the
 * two start as the same object. FilesFilter searches mOriginalItems, then publishResults replaces
 * mlistofItems and calls notifyDataSetChanged, which sorts both lists before the view refreshes.
 * getView, getCount and getItem all read mlistofItems, so filtering changes what they return while
 * the full list stays intact.
 */
package com.telnobex.galaxkeyandroid;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telnobex.galaxkeyandroid.GreenDAO.File;
import com.telnobex.galaxkeyandroid.Utility.LocalizationFormatter;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class GSSListAdapter extends ArrayAdapter implements  Filterable{

    private Context mContext;
    /**
     * Created on the first getFilter call and reused after that.
     */
    Filter fileFilter;
    /**
     * Rows currently shown. publishResults replaces it with the filter output, and resetData
     * points it back at the full list.
     */
    public List<File> mlistofItems;
    private List<File> mOriginalItems;
    /**
     * Owner name shown under every file row when it is non-empty. Folder rows take their owner
     * from the path instead.
     */
    private String mStrSharedBy;

    public GSSListAdapter(Context context, List<File> lst, String strSharedBy) {
        super(context, R.layout.row_file_list, R.id.text1, lst);
        mContext = context;
        mlistofItems = lst;
        mStrSharedBy = strSharedBy;
        mOriginalItems =  lst;

        // Sorts the caller's list in place using File's natural ordering, so both fields see the
        // new order.
        Collections.sort(mlistofItems);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base adapter inflates or reuses the row and fills text1 from its own list. That text
        // is always overwritten below from mlistofItems.
        View iconrow = super.getView(position, convertView, parent);
        ImageView icon = (ImageView) iconrow.findViewById(R.id.icon1);
        TextView textItem = (TextView) iconrow.findViewById(R.id.text1);
        TextView sharedText = (TextView)iconrow.findViewById(R.id.shared_summary);
        TextView filesize = (TextView)iconrow.findViewById(R.id.filesize);
        TextView last_modif = (TextView)iconrow.findViewById(R.id.last_modif);
        ImageView iconTick = (ImageView)iconrow.findViewById(R.id.icon_tick);
        LinearLayout layoutsize =  iconrow.findViewById(R.id.layoutsize);
        LinearLayout parentLayout = iconrow.findViewById(R.id.parentLayout);
        File objFile = mlistofItems.get(position);
        // Recycled rows may still have views hidden by the Emails case, so they are made visible
        // again before binding.
        sharedText.setText("");
        parentLayout.setVisibility(View.VISIBLE);
        textItem.setVisibility(View.VISIBLE);
        icon.setVisibility(View.VISIBLE);
        sharedText.setVisibility(View.VISIBLE);
        filesize.setVisibility(View.VISIBLE);
        if (objFile.getIsDirectory() == true) {

            //FOLDER
            if((objFile.getPath().equals("Emails/")) || (objFile.getPath().equals("Emails"))){
                parentLayout.setBackgroundResource(0);
                parentLayout.setVisibility(View.GONE);
                iconrow.findViewById(R.id.bgcard).setBackgroundResource(0);
                textItem.setVisibility(View.GONE);
                icon.setVisibility(View.GONE);
                sharedText.setVisibility(View.GONE);
                iconTick.setVisibility(View.GONE);
                last_modif.setVisibility(View.GONE);
                filesize.setVisibility(View.GONE);
                layoutsize.setVisibility(View.GONE);

            }

            icon.setImageResource(R.drawable.ic_folder_icon);
            // Every slash is removed from the folder name, e.g. "Reports/" becomes "Reports".
            textItem.setText(objFile.getPath().replace("/",""));

            // This replaces the text set above, e.g. "~GShare/Docs" becomes the localized
            // shared_for_me string followed by "Docs".
            if(objFile.getPath().contains("~GShare")){
                textItem.setText(objFile.getPath().replace("~GShare/",getContext().getString(R.string.shared_for_me)));
            }

            layoutsize.setVisibility(View.GONE);

            // A path such as "owner#Reports/" is split on '#'. arrSplit[1] ("Reports/", slash
            // kept) becomes the name and arrSplit[0] ("owner") fills the shared_by line.
            if(objFile.getPath().contains("#")){
                String strSplit = objFile.getPath();
                String[] arrSplit = strSplit.split("#");
                textItem.setText(strSplit.replace(strSplit, arrSplit[1]));

                String strText = LocalizationFormatter.fnGetString(getContext(), R.string.shared_by,arrSplit[0]);
                sharedText.setText(strText);
            }


        } else {
            //FILE
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The URI is used only to derive the extension and to query apps. The file itself is
            // never opened.
            Uri uri = Uri.fromFile(new java.io.File(objFile.getPath()));
            intent.setData(uri);
            String mime = null;
            String url = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            // The generic file icon is the fallback, kept when no MIME type is found or no app
            // matches.
            icon.setImageResource(R.drawable.ic_file_icon);

            if(url != null) {
                MimeTypeMap mimeMap = MimeTypeMap.getSingleton();
                mime = mimeMap.getMimeTypeFromExtension(url);
            }

            if(mime != null)
            {
                // The extension is taken with its dot, e.g. "/a/b.pdf" gives ".pdf". The switch
                // compares it case-sensitively against the lowercase cases below.
                String strextension = uri.toString().substring(uri.toString().lastIndexOf("."));

                switch (strextension)
                {
                    case ".doc":
                    case ".dot":
                    case ".wbk":
                    case ".docx":
                    case ".docm":
                    case ".dotx":
                    case ".dotm":
                    case ".docb":
                    case ".odt":
                        icon.setImageResource(R.drawable.ic_word);
                        break;
                    case ".xls":
                    case ".xlt":
                    case ".xlm":
                    case ".xlsx":
                    case ".xlsm":
                    case ".xltx":
                    case ".xltm":
                    case ".xlsb":
                    case ".xla":
                    case ".xlam":
                    case ".xll":
                    case ".xlw":
                        icon.setImageResource(R.drawable.ic_excel);
                        break;
                    case ".ppt":
                    case ".pot":
                    case ".pps":
                    case ".pptx":
                    case ".pptm":
                    case ".potx":
                    case ".potm":
                    case ".ppam":
                    case ".ppsx":
                    case ".ppsm":
                    case ".sldx":
                    case ".sldm":
                        icon.setImageResource(R.drawable.ic_powerpoint);
                        break;
                    case ".accdb":
                    case ".accde":
                    case ".accdt":
                    case ".accdr":
                        icon.setImageResource(R.drawable.ic_access);
                        break;
                    case ".pdf":
                        icon.setImageResource(R.drawable.ic_pdf);
                        break;
                    case ".zip":
                    case ".rar":
                    case ".tar":
                    case ".jar":
                        icon.setImageResource(R.drawable.ic_zip);
                        break;
                    case ".gxk":
                        icon.setImageResource(R.drawable.ic_gxk);
                        break;
                    case ".txt":
                        icon.setImageResource(R.drawable.ic_text);
                        break;
                    default:
                        // setType clears the data URI set earlier, so queryIntentActivities
                        // matches apps by MIME type alone.
                        intent.setType(mime);
                        List<ResolveInfo> matches = mContext.getPackageManager().queryIntentActivities(intent, 0);
                        // Use the icon of the first app that can open this type
                        for (ResolveInfo info : matches) {
                            Drawable icon1 = info.loadIcon(mContext.getPackageManager());
                            icon.setImageDrawable(icon1);
                            break;
                        }
                        break;
                }
            }
            // Files show their full path as the name, while folder names have their slashes
            // stripped.
            textItem.setText(objFile.getPath());
            layoutsize.setVisibility(View.VISIBLE);
            try {
                // lastModified is parsed as "dd/MM/yyyy HH:mm" and shown as date only, dropping
                // the time. If parsing fails, the stack trace is printed and this method sets no
                // date text for the row.
                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
                Date date = sdf.parse(objFile.getlastModified());
                sdf = new SimpleDateFormat("dd/MM/yyyy");
                last_modif.setText(sdf.format(date));
                last_modif.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Sizes use binary units, e.g. 1536 bytes gives 1536/1024 = "1.50 KB", 512 bytes gives
            // "0.50 KB", and 5242880 bytes gives "5.00 MB". A size of 1024^4 bytes or more matches
            // no branch, so the string stays empty.
            DecimalFormat df = new DecimalFormat("0.00");
            float sizeKb = 1024.0f;
            float sizeMb = sizeKb * sizeKb;
            float sizeGb = sizeMb * sizeKb;
            float sizeTerra = sizeGb * sizeKb;
            long size  = objFile.getSize();
            String filesizeInString = "";
            if(size < sizeMb)
                filesizeInString = df.format(size / sizeKb)+ " KB";
            else if(size < sizeGb)
                filesizeInString = df.format(size / sizeMb) + " MB";
            else if(size < sizeTerra)
                filesizeInString = df.format(size / sizeGb) + " GB";

            // The constructor's sharedBy name applies to every file row alike. Without one, the
            // shared line is hidden.
            if(mStrSharedBy!=null && mStrSharedBy.length()>0) {

                String strText = LocalizationFormatter.fnGetString(getContext(),R.string.shared_by, mStrSharedBy);

                sharedText.setText(strText);
                filesize.setText(filesizeInString);
            }
            else{
                sharedText.setVisibility(View.GONE);
                filesize.setText(filesizeInString);
            }



        }

        // Views left without text are collapsed. The size row goes away only when both the size
        // and the date are empty.
        if(sharedText.getText().toString().isEmpty()){
            sharedText.setVisibility(View.GONE);
        }
        if(last_modif.getText().toString().isEmpty()){
            last_modif.setVisibility(View.GONE);
        }
        if(filesize.getText().toString().isEmpty() && last_modif.getText().toString().isEmpty()){
            layoutsize.setVisibility(View.GONE);
        }

        // The tick shows for records with a location on disk. Resource 0 clears the image so a
        // recycled row shows no stale tick.
        if(objFile.getLocationOnDisk()!=null){
            iconTick.setVisibility(View.VISIBLE);
            iconTick.setImageResource(R.drawable.tickmark);
        }
        else{
            iconTick.setImageResource(0);
            iconTick.setVisibility(View.GONE);
        }
        return iconrow;
    }

    @Override
    public int getCount() {
        // A null list (possible if publishResults receives null values) reports zero rows instead
        // of throwing.
        return mlistofItems != null ? mlistofItems.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return mlistofItems.get(position);
    }


    /**
     * Only the reference is swapped. The caller must call notifyDataSetChanged for the rows to
     * redraw.
     */
    public void resetData() {
        mlistofItems = mOriginalItems;
    }

    @Override
    public void notifyDataSetChanged() {
        // Both lists are sorted before every refresh, so filtered results appear in the same order
        // as the full list.
        Collections.sort(mlistofItems);
        Collections.sort(mOriginalItems);
        super.notifyDataSetChanged();
    }

    @Override
    public Filter getFilter() {
        if (fileFilter == null)
            fileFilter = new FilesFilter();
        return fileFilter;
    }

    private class FilesFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Filter runs this on a worker thread, reading mOriginalItems while the UI thread may
            // still bind rows from mlistofItems.
            FilterResults results = new FilterResults();
            // We implement here the filter logic
            if (constraint == null || constraint.length() == 0) {
                // No filter implemented we return all the list

                results.values = mOriginalItems;
                // An empty query returns the full list object itself, so afterwards the shown and
                // full lists are the same object again.
                results.count = mOriginalItems.size();
            }
            else {
                // We perform filtering operation
                List<File> fCustomers = new ArrayList<>();

                // Matching is case-insensitive against two forms of the path. With "Team/Plans/",
                // the first form is "teamplans", so "teamplans" matches. "team/plans" matches only
                // the second form, which keeps slashes and swaps "~GShare/" for the localized
                // label.
                for (int i = 0; i < mOriginalItems.size(); i++)
                {
                    File objFile = mOriginalItems.get(i);
                    if (objFile.getPath().replace("/","").toLowerCase().contains(constraint.toString().toLowerCase()))
                    {
                        // matched
                        fCustomers.add(objFile);
                    }
                    else if(objFile.getPath().replace("~GShare/",getContext().getString(R.string.shared_for_me)).toLowerCase().contains(constraint.toString().toLowerCase())){
                        fCustomers.add(objFile);
                    }
                }
                results.values = fCustomers;
                results.count = fCustomers.size();

            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {

            // Only values is used; results.count is ignored. The following notifyDataSetChanged
            // sorts the new list in place and redraws.
            mlistofItems = ( List<File>) results.values;
            // Let the adapter know about the updated list
            notifyDataSetChanged();
        }

    }
}
